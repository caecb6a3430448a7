package com.valbelia.fundo.btnotification.newui.base;

/**
 * 用于定义 全局的一些静态变量
 */
public class PageConfig {

    /**
     * Global switch for showing pages in a ViewPager.
     */
    public static final boolean isUseViewPager = true; //是否使用viewpager 的形式

}
