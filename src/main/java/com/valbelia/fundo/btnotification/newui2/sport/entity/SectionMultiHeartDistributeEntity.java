/*
 * Holds one row or header of the heart-rate zones section, always reporting that section's item
 * type.
 */
package com.valbelia.fundo.btnotification.newui2.sport.entity;

import com.chad.library.adapter.base.entity.SectionMultiEntity;
import com.valbelia.fundo.btnotification.newui2.sport.SportMultiSectionAdapter;

/**
 * A header or row of the sport detail's heart-rate zones section.
 */
public class SectionMultiHeartDistributeEntity extends SectionMultiEntity<SectionContentEntity> {

    /**
     * For the section title; content rows use the other constructor.
     */
    public SectionMultiHeartDistributeEntity(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public SectionMultiHeartDistributeEntity(SectionContentEntity entity) {
        super(entity);
    }

    @Override
    public int getItemType() {
        // The adapter uses this to pick the zone layout for every instance.
        return SportMultiSectionAdapter.TYPE_HEART_DISTRIBUTE;
    }
}
