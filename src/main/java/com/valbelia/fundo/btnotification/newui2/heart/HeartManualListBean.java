/*
 * Serializable bundle of one manual heart-rate group: a time string, an average rate and its
 * HearData records.
 */
package com.valbelia.fundo.btnotification.newui2.heart;

import com.pelrinor.weloopbtsmartdevice.data.greendao.HearData;

import java.io.Serializable;
import java.util.List;

public class HeartManualListBean implements Serializable {
    public String time;
    public int avgHeart;
    public List<HearData> manualList;

}
