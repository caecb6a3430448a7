/*
 * Heart-rate section entry; the item type it returns never depends on the wrapped content.
 */
package com.valbelia.fundo.btnotification.newui2.sport.entity;

import com.chad.library.adapter.base.entity.SectionMultiEntity;
import com.valbelia.fundo.btnotification.newui2.sport.SportMultiSectionAdapter;

/**
 * A header or row of the sport detail's heart rate section.
 */
public class SectionMultiHeartEntity extends SectionMultiEntity<SectionContentEntity> {

    /**
     * Header form: title text only, no SectionContentEntity attached.
     */
    public SectionMultiHeartEntity(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public SectionMultiHeartEntity(SectionContentEntity entity) {
        super(entity);
    }

    @Override
    public int getItemType() {
        // Fixed, whether the item is a header or a row.
        return SportMultiSectionAdapter.TYPE_HEART;
    }
}
