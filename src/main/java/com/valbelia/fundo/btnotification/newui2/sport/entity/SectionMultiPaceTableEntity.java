/*
 * Pace-table entry; the wrapped content supplies the split list and the type is constant.
 */
package com.valbelia.fundo.btnotification.newui2.sport.entity;

import com.chad.library.adapter.base.entity.SectionMultiEntity;
import com.valbelia.fundo.btnotification.newui2.sport.SportMultiSectionAdapter;

/**
 * A header or row of the sport detail's pace table section.
 */
public class SectionMultiPaceTableEntity extends SectionMultiEntity<SectionContentEntity> {

    /**
     * Header: title text only.
     */
    public SectionMultiPaceTableEntity(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public SectionMultiPaceTableEntity(SectionContentEntity entity) {
        super(entity);
    }

    @Override
    public int getItemType() {
        // Tells the adapter to use the table layout for every header and row of this section.
        return SportMultiSectionAdapter.TYPE_PACE_TABLE;
    }
}
