/*
 * Bridges detector callbacks from messages to the owning AlertCategoryManager, passing content
 * changes and count changes straight through.
 */
package com.mediatek.leprofiles.alertnotification;

import android.util.Log;

class CategoryListenerAdapter
        implements DetectorListener {

    final AlertCategoryManager manager;

    CategoryListenerAdapter(AlertCategoryManager paramAnswerCategoryManager) {
        manager = paramAnswerCategoryManager;
    }

    @Override
    public void onContentChanged(byte paramCategoryId, String paramString) {
        manager.dispatchText(paramCategoryId, paramString);
    }

    @Override
    public void onCountChanged(byte paramCategoryId, int paramInt) {
        Log.d("[BluetoothAns]BluetoothAnsCategoryManager", "mDetectorListener.onChanged(), " + paramCategoryId + ", " + paramInt);
        manager.updateCount(paramCategoryId, paramInt);
        // The changed value is reused as the alert type, so only counts of 1 or 2 reach the alert
        // listener.
        manager.alertImmediately2(paramCategoryId, paramInt);  
    }
}
