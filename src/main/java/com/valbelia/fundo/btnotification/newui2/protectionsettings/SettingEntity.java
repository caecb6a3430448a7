package com.valbelia.fundo.btnotification.newui2.protectionsettings;

/**
 * html按钮【前往设置】
 */
public class SettingEntity {
    /**
     * 品牌
     */
    public String manufacturer;

    /**
     * 前往设置页面
     */
    public String name;
}
