/*
 * Single-method callback interface; implementers receive onHidden() with no arguments.
 */
package com.valbelia.fundo.btnotification.newui.base;

public interface OnHiddenPageListener {

    void onHidden();
}
