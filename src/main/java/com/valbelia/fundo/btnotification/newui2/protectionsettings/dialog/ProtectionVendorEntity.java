/*
 * Plain serializable row for the vendor picker; the list adapter displays only name.
 */
package com.valbelia.fundo.btnotification.newui2.protectionsettings.dialog;

import java.io.Serializable;

public class ProtectionVendorEntity implements Serializable {
    public String name;// 商家名称
    public String value;// 商家值
    public boolean currentSelected;// 是否是当前商家
}
