/*
 * Wraps a SectionContentEntity for the sectioned multi-type list and always reports the altitude
 * item type.
 */
package com.valbelia.fundo.btnotification.newui2.sport.entity;

import com.chad.library.adapter.base.entity.SectionMultiEntity;
import com.valbelia.fundo.btnotification.newui2.sport.SportMultiSectionAdapter;

/**
 * A header or row of the sport detail's altitude section.
 */
public class SectionMultiAltitudeEntity extends SectionMultiEntity<SectionContentEntity> {

    /**
     * Header rows carry only their title text.
     */
    public SectionMultiAltitudeEntity(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public SectionMultiAltitudeEntity(SectionContentEntity entity) {
        super(entity);
    }

    @Override
    public int getItemType() {
        // Fixed type, so every altitude header and row shares one view type.
        return SportMultiSectionAdapter.TYPE_ALTITUDE;
    }
}
