/*
 * Pace section entry that wraps a SectionContentEntity under a constant item type.
 */
package com.valbelia.fundo.btnotification.newui2.sport.entity;

import com.chad.library.adapter.base.entity.SectionMultiEntity;
import com.valbelia.fundo.btnotification.newui2.sport.SportMultiSectionAdapter;

/**
 * A header or row of the sport detail's pace section.
 */
public class SectionMultiPaceEntity extends SectionMultiEntity<SectionContentEntity> {

    /**
     * Builds the section header from its title string.
     */
    public SectionMultiPaceEntity(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public SectionMultiPaceEntity(SectionContentEntity entity) {
        super(entity);
    }

    @Override
    public int getItemType() {
        // The same value for every instance, header or content.
        return SportMultiSectionAdapter.TYPE_PACE;
    }
}
