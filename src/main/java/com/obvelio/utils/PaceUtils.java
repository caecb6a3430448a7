/*
 * Converts pace values between seconds and text, and summarizes a list of paces as fastest,
 * slowest and average. string2Seconds parses minutes'seconds'', decimal minutes or plain seconds,
 * and seconds2mmss formats the results. Both summary methods return {fastest, slowest, average} as
 * text, or null on unusable input.
 */
package com.obvelio.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PaceUtils {

    //秒转分秒单位
    public static String seconds2mmss(long s) {
        //分
        long m = s / 60;
        //秒
        s = s % 60;

        // E.g. 125 gives m=2 and s=5, formatted as "02'05''". Minutes are not capped at 59.
        return String.format(Locale.ENGLISH, "%1$02d'%2$02d''", m, s);
    }

    //秒转分分单位
    public static String seconds2mmmm(long s) {
        double m = (double) s / 60;
        // Formats decimal minutes, zero-padded to five characters. E.g. 125 s is 2.083 minutes,
        // shown as "02.08".
        return String.format(Locale.ENGLISH, "%1$05.2f", m);
    }

    //分秒单位转秒
    public static long string2Seconds(String paceStr) {
        if (TextUtils.isEmpty(paceStr)) {//将配速转成秒
            return 0;
        }
        try {
            // "5'30''" splits on the quote into ["5", "30"], because split drops trailing empty
            // parts, giving 300 + 30 = 330. "5'" gives 300.
            if (paceStr.contains("'")) {
                String[] split = paceStr.split("'");
                long seconds = Long.parseLong(split[0]) * 60;
                if (split.length >= 2) {
                    seconds += Long.parseLong(split[1].replace("''", ""));
                }
                return seconds;
            } else if (paceStr.contains(".")) {
                double aDouble = Double.parseDouble(paceStr);
                return (long) (aDouble * 60);
            } else {
                return Long.parseLong(paceStr);
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 根据以"&"分隔的配速列表字符串,
     * 获取配速最快值,最慢值,平均值,
     * 计算规则:
     * 最快最慢配速:所有点的最小最大值
     * 平均值:所有大于0的点之和/大于0的点个数
     */
    public static String[] getMaxMinAvgByPaceArray(String paceListStr) {
        if (TextUtils.isEmpty(paceListStr) || paceListStr.equals("0")) {
            return null;
        }
        String[] paceArray = paceListStr.split("&");
        List<Long> sList = new ArrayList<>();
        for (String str : paceArray) {
            // A negative result can only come from a plain negative number such as "-5", and such
            // entries are dropped. A 0 from an unparsable entry is kept.
            if (string2Seconds(str) >= 0)
                sList.add(string2Seconds(str));
        }
        if (sList.isEmpty()) return null;
        if (sList.size() == 1) {//只有一个点
            //最快配速,最慢配速,平均配速,完全一样
            String temp = seconds2mmss(sList.get(0));
            return new String[]{temp, temp, temp};
        }
        // The minimum and maximum include zero entries, so one 0 makes the fastest pace 00'00''.
        long maxS = Collections.max(sList);
        long minS = Collections.min(sList);
        long sum = 0;
        int size = 0;
        for (long temp : sList) {
            if (temp > 0) {
                sum += temp;
                size++;//统计正常的点个数
            }
        }

        long avgS;
        // No positive entries means every kept value is 0, so this formula gives 0.
        if (size == 0) {//没有大于0的点
            avgS = (minS / 2) + maxS;
        } else {
            avgS = sum / size;
        }

        // The order is fastest (fewest seconds), slowest, average. E.g. "300&0&360" gives 00'00'',
        // 06'00'' and 05'30''.
        return new String[]{
                seconds2mmss(minS),
                seconds2mmss(maxS),
                seconds2mmss(avgS)
        };
    }

    /**
     * 根据以"&"分隔的三个配速字符串,
     * 获取配速最快值,最慢值,平均值,
     * 计算规则:
     * 按照 最快 平均 最慢 格式
     */
    public static String[] getMaxMinAvgBy3Pace(String paceListStr) {
        if (TextUtils.isEmpty(paceListStr) || paceListStr.equals("0")) {
            return null;
        }
        String[] paceArray = paceListStr.split("&");

        // The input must be exactly three parts in the order fastest&average&slowest.
        if (paceArray.length != 3) return null;

        List<Long> paceList = new ArrayList<>();
        for (String str : paceArray) {
            paceList.add(string2Seconds(str));
        }
        if (paceList.size() != 3) return null;

        long paceMin = paceList.get(0);
        long paceAvg = paceList.get(1);
        long paceMax = paceList.get(2);

        // Rejects input whose average lies outside the fastest-to-slowest range. Unparsable parts
        // count as 0 in this check.
        if (paceAvg < paceMin || paceAvg > paceMax) return null;

        // Reordered to fastest, slowest, average, the same order getMaxMinAvgByPaceArray returns.
        return new String[]{
                seconds2mmss(paceMin),
                seconds2mmss(paceMax),
                seconds2mmss(paceAvg),
        };
    }
}
