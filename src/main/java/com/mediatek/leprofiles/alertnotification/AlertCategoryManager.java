/*
 * Groups incoming alert messages by category id and turns their changes into alert callbacks.
 * addMessages files each message under an AlertCategory in a SparseArray, prepares it and attaches
 * one shared detector listener. That listener, a CategoryListenerAdapter, routes text and count
 * changes back into dispatchText, updateCount and alertImmediately2. alertImmediately2 checks
 * AlertSettings, reads the category's count and text, and calls AlertListener. release empties the
 * map, so later lookups find nothing and return early.
 */
package com.mediatek.leprofiles.alertnotification;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;

class AlertCategoryManager {

    private static final String TAG = "[BluetoothAns]BluetoothAnsCategoryManager";
    private static final boolean verboseEnabled = true;
    private static final boolean debugEnabled = true;

    public static final int CODE_1001 = 1001;
    public static final int CODE_1002 = 1002;
    public static final int CODE_1003 = 1003;
    public static final int CODE_1004 = 1004;

    /**
     * Built during field initialisation with this instance, so every message added later reports
     * into this manager.
     */
    private final DetectorListener detectorListener = new CategoryListenerAdapter(this);
    /**
     * Keyed by the category id byte widened to int, so an id of -1 is stored under -1; values are
     * AlertCategory.
     */
    private SparseArray categories = new SparseArray();
    private AlertSettings settings;
    private AlertListener listener;

    public AlertCategoryManager(AlertSettings settings, AlertListener listener){
        this.settings = settings;
        this.listener = listener;
    }

    /**
     * Always writes slot 1, the same value alertImmediately2 handles as a new alert; unknown ids
     * are ignored.
     */
    void dispatchText(byte paramCategoryId, String paramText){
        if (null == categories) {  
            return;  
        }  

        AlertCategory localAnswerCategory = (AlertCategory) categories.get(paramCategoryId);  
        if (null == localAnswerCategory)  
            return;  

        localAnswerCategory.updateText(1, paramText);  
    }
    
    final void updateCount(byte paramCategoryId, int paramCount)  
    {  
        if (null == categories) {  
            return;  
        }  

        AlertCategory localAnswerCategory = (AlertCategory) categories.get(paramCategoryId);  
        if (null == localAnswerCategory)  
            return;  

        localAnswerCategory.updateCount(paramCount);
    }

    /**
     * Returns silently if settings disable this category and type or no category is registered;
     * otherwise forwards the category's count and text to the listener.
     */
    public void alertImmediately2(byte paramCategoryId, int paramAlertedForType) {  
        if (debugEnabled)  
            Log.d(TAG, "alertImmediately() categoryId = " + paramCategoryId + ", type = " + paramAlertedForType);

        // Settings are consulted before the null checks, so settings must be non-null or this
        // throws.
        if (!settings.isAlertEnabled(paramCategoryId, paramAlertedForType)) {
            return;
        }
        
        if (null == categories) {
            return;
        }

        AlertCategory localAnswerCategory = (AlertCategory) categories.get(paramCategoryId);
        if (localAnswerCategory == null) {
            return;
        }
        
        // These defaults only survive when no category is found, which already returned above.
        byte count=0;
        String content=null;
                
        if (localAnswerCategory != null) {
            count = localAnswerCategory.getAlertCount(paramAlertedForType);
            content = localAnswerCategory.getContentText(paramAlertedForType);
        }

        if (debugEnabled) {
            Log.d(TAG, "alertImmediately() , alertCount:" + count+", contentText:" + content);
            Log.d(TAG, "alertImmediately() , categoryId = " + paramCategoryId + ", type = " + paramAlertedForType); 
        }

        if (listener != null){
            // Type 2 sends only the count, type 1 sends count and text; any other type produces no
            // callback.
            switch(paramAlertedForType) {
                case 2:
                    if (debugEnabled) {
                        Log.d(TAG, "alertImmediately() UNREAD");
                    }
                    listener.onUnreadAlert(paramCategoryId, count);
                    break;
                case 1:
                    if (debugEnabled) {
                        Log.d(TAG, "alertImmediately() NEW");
                    }
                    listener.onNewAlert(paramCategoryId, count, content);
                    break;
            }

        }          
    }

    /**
     * Each category is released before the map is cleared, so none is left holding resources while
     * unreachable.
     */
    public void release() {  
        if (categories != null) {  
            int length = categories.size();  
            for (int i = 0; i < length; i++) {  
                AlertCategory localAnswerCategory = (AlertCategory) categories.valueAt(i);  
                localAnswerCategory.release();  
            }  
            categories.clear();  
        }  
    }  
    
    public void alertImmediatelyAll(byte paramCategoryId, int paramAlertedForType)  
    {  
        // -1 means every id from settings: ids {0, 3} give alertImmediately2(0, t) then
        // alertImmediately2(3, t), each still passing the settings check.
        if (-1 == paramCategoryId)  
        {  
            byte[] arrayOfByte = settings.getCategoryIds();  
            int size = arrayOfByte.length;  
            for (int i = 0; i < size; i++)  
                alertImmediately2(arrayOfByte[i], paramAlertedForType);  
        }  
        else  
        {  
            alertImmediately2(paramCategoryId, paramAlertedForType);  
        }  
    }  
    
    /**
     * A null list is ignored; messages are grouped by their own category id, and duplicates are
     * simply added again.
     */
    public void addMessages(ArrayList paramArrayList)  
    {  
        if ((paramArrayList == null) || (categories == null))  
            return;  
        
        Iterator localIterator = paramArrayList.iterator();  
        while (true)  
        {  
            if (!localIterator.hasNext())  
                return;  
            AlertMessage localAnswerMessage = (AlertMessage)localIterator.next();  
            byte categoryId = localAnswerMessage.getCategoryId();
        
            // The first message for an id creates its category, so ids only appear after a message
            // arrives.
            AlertCategory category = (AlertCategory) categories.get(categoryId);
            if (category == null) {
                category = new AlertCategory();
                category.addMessage(localAnswerMessage);
                categories.put(categoryId, category);
            } else {
                category.addMessage(localAnswerMessage);
            }

            // Each message is registered in its category before it is prepared and given the
            // shared listener.
            localAnswerMessage.prepare();  
            localAnswerMessage.setDetectorListener(detectorListener);  
        }  
    }
    
}
