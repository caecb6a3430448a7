/*
 * Carries the image addresses and starting index for the preview activity's carousel event.
 */
package com.valbelia.fundo.btnotification.newui2.protectionsettings.preview;

import java.io.Serializable;
import java.util.List;

/**
 * 轮播图bean
 */
public class CarouselEntity implements Serializable {

    public int currentSelected;// 当前选中项索引
    public List<String> srcArr;// 轮播图地址
}
