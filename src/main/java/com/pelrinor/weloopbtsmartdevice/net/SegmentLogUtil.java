/*
 * Writes a long message to the log at a chosen level, cutting it into pieces of at most 3072
 * characters so that no single log call gets more than that. The five public methods differ only
 * in the level they call. Each drops a null or empty tag or message, logs short text unchanged and
 * prefixes every piece of long text with a dashed marker.
 */
package com.pelrinor.weloopbtsmartdevice.net;

import com.valbelia.bluetooth.utils.Log;

public class SegmentLogUtil {

    /**
     * Piece size in UTF-16 chars, the unit that String.length and substring count in.
     */
    private static final int MAX_LOG_RANGE = 3072;
    /**
     * Put before each piece of a split message so pieces can be told apart from whole messages.
     */
    private static String SEGMENT = "-------------------";

    public static void logv(String tag,String logStr){

        if(tag == null || tag.length() == 0
                || logStr == null || logStr.length() == 0)
            return;

        int strLength = logStr.length();
        if (strLength <= MAX_LOG_RANGE) {
            Log.v(tag, logStr);
            return;
        }

        // Ceiling division: for 7000 chars, (7000 + 3071) / 3072 = 3 pieces, covering 0 to 3072,
        // 3072 to 6144 and 6144 to 7000, the last being 856 chars.
        int count = (strLength + MAX_LOG_RANGE - 1) / MAX_LOG_RANGE; //将数据分成N段
        //log分段输出
        int curStart = 0;
        for (int i = 0; i < count; i++) {
            String subLog;
            // Only the last piece ends at strLength, since a fixed end would run past the string.
            if (i == count - 1) {
                subLog = logStr.substring(curStart, strLength);
            } else {
                subLog = logStr.substring(curStart, (i + 1) * MAX_LOG_RANGE);
            }
            // The next piece starts where this one ended, so no chars are lost or repeated.
            curStart = (i + 1) * MAX_LOG_RANGE;
            Log.v(tag, SEGMENT + subLog);
        }

    }

    /**
     * Same splitting as logv, at debug level.
     */
    public static void logd(String tag,String logStr){

        if(tag == null || tag.length() == 0
                || logStr == null || logStr.length() == 0)
            return;

        // MAX_LOG_RANGE是每次Log输出最大范围
        int strLength = logStr.length();
        if (strLength <= MAX_LOG_RANGE) {
            Log.d(tag, logStr);
            return;
        }
        int curStart = 0;
        int count = (strLength + MAX_LOG_RANGE - 1) / MAX_LOG_RANGE; //将数据分成N段
        //log分段输出
        for (int i = 0; i < count; i++) {
            String subLog;
            if (i == count - 1) {
                subLog = logStr.substring(curStart, strLength);
            } else {
                subLog = logStr.substring(curStart, (i + 1) * MAX_LOG_RANGE);
            }
            curStart = (i + 1) * MAX_LOG_RANGE;
            Log.d(tag, SEGMENT + subLog);
        }
    }


    /**
     * Same splitting as logv, at warning level.
     */
    public static void logw(String tag,String logStr){

        if(tag == null || tag.length() == 0
                || logStr == null || logStr.length() == 0)
            return;

        int strLength = logStr.length();
        if (strLength <= MAX_LOG_RANGE) {
            Log.w(tag, logStr);
            return;
        }

        int count = (strLength + MAX_LOG_RANGE - 1) / MAX_LOG_RANGE; //将数据分成N段
        //log分段输出
        int curStart = 0;
        for (int i = 0; i < count; i++) {
            String subLog;
            if (i == count - 1) {
                subLog = logStr.substring(curStart, strLength);
            } else {
                subLog = logStr.substring(curStart, (i + 1) * MAX_LOG_RANGE);
            }
            curStart = (i + 1) * MAX_LOG_RANGE;
            Log.w(tag, SEGMENT + subLog);
        }

    }


    /**
     * Same splitting as logv, at error level.
     */
    public static void loge(String tag, String logStr) {

        if (tag == null || tag.length() == 0
                || logStr == null || logStr.length() == 0)
            return;

        int strLength = logStr.length();
        if (strLength <= MAX_LOG_RANGE) {
            Log.e(tag, logStr);
            return;
        }

        int count = (strLength + MAX_LOG_RANGE - 1) / MAX_LOG_RANGE; //将数据分成N段
        //log分段输出
        int curStart = 0;
        for (int i = 0; i < count; i++) {
            String subLog;
            if (i == count - 1) {
                subLog = logStr.substring(curStart, strLength);
            } else {
                subLog = logStr.substring(curStart, (i + 1) * MAX_LOG_RANGE);
            }
            curStart = (i + 1) * MAX_LOG_RANGE;
            Log.e(tag, SEGMENT + subLog);
        }

    }


    /**
     * Same splitting as logv, through Log.wtf for failures that should never happen.
     */
    public static void logf(String tag, String logStr) {

        if (tag == null || tag.length() == 0
                || logStr == null || logStr.length() == 0)
            return;

        int strLength = logStr.length();
        int start = 0;
        int end = MAX_LOG_RANGE;

        // end is still 3072 here, so this is the short case and the substring is the whole
        // message.
        if (strLength <= end) {
            Log.wtf(tag, logStr.substring(start, strLength));
            return;

        }

        int count = (strLength + MAX_LOG_RANGE - 1) / MAX_LOG_RANGE; //将数据分成N段
        //log分段输出
        int curStart = 0;

        for (int i = 0; i < count; i++) {
            String subLog;
            if (i == count - 1) {
                subLog = logStr.substring(curStart, strLength);
            } else {
                subLog = logStr.substring(curStart, (i + 1) * MAX_LOG_RANGE);
            }
            curStart = (i + 1) * MAX_LOG_RANGE;
            Log.wtf(tag, SEGMENT + subLog);
        }

    }


}
