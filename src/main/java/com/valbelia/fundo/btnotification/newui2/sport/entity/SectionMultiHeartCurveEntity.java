/*
 * Wraps a SectionContentEntity and always reports the heart-curve item type, so the adapter picks
 * the chart layout.
 */
package com.valbelia.fundo.btnotification.newui2.sport.entity;

import com.chad.library.adapter.base.entity.SectionMultiEntity;
import com.valbelia.fundo.btnotification.newui2.sport.SportMultiSectionAdapter;

/**
 * A header or row of the sport detail's heart-rate curve section.
 */
public class SectionMultiHeartCurveEntity extends SectionMultiEntity<SectionContentEntity> {

    /**
     * Header constructor: only the section title, no content.
     */
    public SectionMultiHeartCurveEntity(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public SectionMultiHeartCurveEntity(SectionContentEntity entity) {
        super(entity);
    }

    @Override
    public int getItemType() {
        // The same type for every header and row of this section.
        return SportMultiSectionAdapter.TYPE_HEART_CURVE;
    }
}
