/*
 * Wraps a DialModel for a sectioned list adapter; the first constructor makes a header row and the
 * second makes a dial row.
 */
package com.valbelia.fundo.btnotification.newui2.dialpush;

import com.chad.library.adapter.base.entity.SectionEntity;
import com.valbelia.fundo.entity.DialModel;

/**
 * A row of the dial list: a section header with its title, or a dial.
 */
public class DialPushSection extends SectionEntity<DialModel> {

    public DialPushSection(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public DialPushSection(DialModel dialModel) {
        super(dialModel);
    }
}
