/*
 * Group header for an expandable sport list: it holds date, month and distance text and, through
 * AbstractExpandableItem, child GpsPointDetailData entries, with item type and level both 0.
 */
package com.valbelia.fundo.btnotification.newui.home;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;

public class SportGroupItemEntity extends AbstractExpandableItem<GpsPointDetailData> implements MultiItemEntity {
    public int groupPosition;
    public String sportDate;
    public String sportMonth;
    public String sportDistance;

    @Override
    public int getItemType() {
        return 0;
    }

    @Override
    public int getLevel() {
        return 0;
    }
}
