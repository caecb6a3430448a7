/*
 * Single-method callback interface; BaseFragment implements onLoadPage() as empty.
 */
package com.valbelia.fundo.btnotification.newui.base;

public interface OnLoadPageListener {


    void onLoadPage();

}
