/*
 * Holds one ECG detail row's sample strings.
 */
package com.valbelia.fundo.btnotification.newui2.ecg;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the ECG detail: the samples that HeartPathViewUI2 draws on that row.
 */
public class HeartCheckDetailBean {
    private ArrayList<String> dataList = new ArrayList<>();

    /**
     * Returns the live list, so a caller's changes to it change this row.
     */
    public ArrayList<String> getDataList() {
        return dataList;
    }

    public void setDataList(List<String> dataList) {
        // Copies the argument, so later changes to the caller's list do not reach this row; a null
        // list throws.
        this.dataList = new ArrayList<>(dataList);
    }
}
