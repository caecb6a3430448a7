/*
 * Converts numeric weather-condition codes into the small codes a watch uses, by fixed lookup
 * tables and by range tests. The static block fills five public maps once, when the class loads.
 * weatherCodeTransform reads only weatherCodeMap1. toWatchCode4HeWeather and
 * toWatchCode4OpenWeather get their result from a switch and integer ranges plus a day/night flag,
 * without reading any map. Codes that are not recognised come back as 1 from the two converters
 * and as 0 from weatherCodeTransform, rather than throwing.
 */
package com.pelrinor.weloopbtsmartdevice.util;

import java.util.HashMap;

public class WeatherCodeDesc {
    /**
     * Log tag for every Log.w and Log.v call in the two toWatchCode methods; it holds the simple
     * class name.
     */
    private static final String TAG = WeatherCodeDesc.class.getSimpleName();
    /**
     * Has the same keys as weatherCodeMapHeFeng0_5. Every value lies between 0 and 46, so
     * weatherCodeTransform always returns something in 0..47. All five maps are public, static and
     * mutable, so a put from any caller changes every later lookup.
     */
    public static HashMap<Integer, Integer> weatherCodeMap1 = new HashMap();
    /**
     * Same keys as weatherCodeMapHeFeng0_5 except 200-213, which are absent, so get on a 2xx code
     * returns null here. Values lie in 0..3; 313 is set to 3 while the other 3xx codes give 2.
     */
    public static HashMap<Integer, Integer> weatherCodeMapHeFeng0_3 = new HashMap();
    /**
     * Values lie in 0..5: 101, 102, 103 and 153 give 5, and every 5xx key gives 4. For each key
     * from 100 to 515 the value equals what toWatchCode4HeWeather returns when isDayTime is true.
     * For 900 this map gives 0, where that method gives 1.
     */
    public static HashMap<Integer, Integer> weatherCodeMapHeFeng0_5 = new HashMap();
    /**
     * Keys are grouped by hundreds (2xx, 3xx, 5xx, 6xx, 7xx, 8xx) with values in 0..3. All 2xx,
     * 3xx and 5xx codes give 2 except 511, which gets the 6xx value 3. The 7xx codes give 1, and
     * 800 and 801 give 0.
     */
    public static HashMap<Integer, Integer> weatherCodeMapOpenWeather0_3 = new HashMap();
    /**
     * Same keys as weatherCodeMapOpenWeather0_3, but values reach 5: 701-762 give 4 instead of 1,
     * and 801-803 give 5. Its 7xx and 8xx entries match toWatchCode4OpenWeather with isDayTime
     * true. 511 differs: this map gives 3, while the method's range test gives 2.
     */
    public static HashMap<Integer, Integer> weatherCodeMapOpenWeather0_5 = new HashMap();

    static {
        // Runs once at class load, before any method below can read the maps. Within one map, a
        // repeated put for the same key would silently replace the earlier value.
        weatherCodeMap1.put(100, 32);
        weatherCodeMap1.put(101, 26);
        weatherCodeMap1.put(102, 30);
        weatherCodeMap1.put(103, 28);
        weatherCodeMap1.put(104, 26);
        weatherCodeMap1.put(150, 31);
        weatherCodeMap1.put(153, 30);
        weatherCodeMap1.put(154, 26);
        weatherCodeMap1.put(200, 24);
        weatherCodeMap1.put(201, 26);
        weatherCodeMap1.put(202, 24);
        weatherCodeMap1.put(203, 24);
        weatherCodeMap1.put(204, 24);
        weatherCodeMap1.put(205, 23);
        weatherCodeMap1.put(206, 23);
        weatherCodeMap1.put(207, 23);
        weatherCodeMap1.put(208, 23);
        weatherCodeMap1.put(209, 2);
        weatherCodeMap1.put(210, 2);
        weatherCodeMap1.put(211, 2);
        weatherCodeMap1.put(212, 0);
        weatherCodeMap1.put(213, 1);
        weatherCodeMap1.put(300, 12);
        weatherCodeMap1.put(301, 11);
        weatherCodeMap1.put(302, 45);
        weatherCodeMap1.put(303, 3);
        weatherCodeMap1.put(304, 35);
        weatherCodeMap1.put(305, 9);
        weatherCodeMap1.put(306, 11);
        weatherCodeMap1.put(307, 12);
        weatherCodeMap1.put(308, 3);
        weatherCodeMap1.put(309, 9);
        weatherCodeMap1.put(310, 3);
        weatherCodeMap1.put(311, 3);
        weatherCodeMap1.put(312, 3);
        weatherCodeMap1.put(313, 10);
        weatherCodeMap1.put(314, 9);
        weatherCodeMap1.put(315, 11);
        weatherCodeMap1.put(316, 12);
        weatherCodeMap1.put(317, 3);
        weatherCodeMap1.put(318, 3);
        weatherCodeMap1.put(399, 9);
        weatherCodeMap1.put(350, 12);
        weatherCodeMap1.put(351, 11);
        weatherCodeMap1.put(400, 16);
        weatherCodeMap1.put(401, 41);
        weatherCodeMap1.put(402, 43);
        weatherCodeMap1.put(403, 43);
        weatherCodeMap1.put(404, 18);
        weatherCodeMap1.put(405, 5);
        weatherCodeMap1.put(406, 46);
        weatherCodeMap1.put(407, 13);
        weatherCodeMap1.put(408, 16);
        weatherCodeMap1.put(409, 41);
        weatherCodeMap1.put(410, 43);
        weatherCodeMap1.put(499, 16);
        weatherCodeMap1.put(456, 46);
        weatherCodeMap1.put(457, 13);
        weatherCodeMap1.put(500, 21);
        weatherCodeMap1.put(501, 20);
        weatherCodeMap1.put(502, 21);
        weatherCodeMap1.put(503, 19);
        weatherCodeMap1.put(504, 19);
        weatherCodeMap1.put(507, 19);
        weatherCodeMap1.put(508, 19);
        weatherCodeMap1.put(509, 20);
        weatherCodeMap1.put(510, 20);
        weatherCodeMap1.put(511, 21);
        weatherCodeMap1.put(512, 21);
        weatherCodeMap1.put(513, 21);
        weatherCodeMap1.put(514, 20);
        weatherCodeMap1.put(515, 20);
        weatherCodeMap1.put(900, 36);
        weatherCodeMap1.put(901, 25);
        weatherCodeMap1.put(999, 26);

        // For the 1xx codes the values here match the night results of toWatchCode4HeWeather: 101
        // and 103 give 1, and 100 and 102 give 0.
        weatherCodeMapHeFeng0_3.put(100, 0);
        weatherCodeMapHeFeng0_3.put(101, 1);
        weatherCodeMapHeFeng0_3.put(102, 0);
        weatherCodeMapHeFeng0_3.put(103, 1);
        weatherCodeMapHeFeng0_3.put(104, 1);
        weatherCodeMapHeFeng0_3.put(150, 0);
        weatherCodeMapHeFeng0_3.put(153, 1);
        weatherCodeMapHeFeng0_3.put(154, 1);
        weatherCodeMapHeFeng0_3.put(300, 2);
        weatherCodeMapHeFeng0_3.put(301, 2);
        weatherCodeMapHeFeng0_3.put(302, 2);
        weatherCodeMapHeFeng0_3.put(303, 2);
        weatherCodeMapHeFeng0_3.put(304, 2);
        weatherCodeMapHeFeng0_3.put(305, 2);
        weatherCodeMapHeFeng0_3.put(306, 2);
        weatherCodeMapHeFeng0_3.put(307, 2);
        weatherCodeMapHeFeng0_3.put(308, 2);
        weatherCodeMapHeFeng0_3.put(309, 2);
        weatherCodeMapHeFeng0_3.put(310, 2);
        weatherCodeMapHeFeng0_3.put(311, 2);
        weatherCodeMapHeFeng0_3.put(312, 2);
        weatherCodeMapHeFeng0_3.put(313, 3);
        weatherCodeMapHeFeng0_3.put(314, 2);
        weatherCodeMapHeFeng0_3.put(315, 2);
        weatherCodeMapHeFeng0_3.put(316, 2);
        weatherCodeMapHeFeng0_3.put(317, 2);
        weatherCodeMapHeFeng0_3.put(318, 2);
        weatherCodeMapHeFeng0_3.put(399, 2);
        weatherCodeMapHeFeng0_3.put(350, 2);
        weatherCodeMapHeFeng0_3.put(351, 2);
        weatherCodeMapHeFeng0_3.put(400, 3);
        weatherCodeMapHeFeng0_3.put(401, 3);
        weatherCodeMapHeFeng0_3.put(402, 3);
        weatherCodeMapHeFeng0_3.put(403, 3);
        weatherCodeMapHeFeng0_3.put(404, 3);
        weatherCodeMapHeFeng0_3.put(405, 3);
        weatherCodeMapHeFeng0_3.put(406, 3);
        weatherCodeMapHeFeng0_3.put(407, 3);
        weatherCodeMapHeFeng0_3.put(408, 3);
        weatherCodeMapHeFeng0_3.put(409, 3);
        weatherCodeMapHeFeng0_3.put(410, 3);
        weatherCodeMapHeFeng0_3.put(499, 3);
        weatherCodeMapHeFeng0_3.put(456, 3);
        weatherCodeMapHeFeng0_3.put(457, 3);
        weatherCodeMapHeFeng0_3.put(500, 1);
        weatherCodeMapHeFeng0_3.put(501, 1);
        weatherCodeMapHeFeng0_3.put(502, 1);
        weatherCodeMapHeFeng0_3.put(503, 1);
        weatherCodeMapHeFeng0_3.put(504, 1);
        weatherCodeMapHeFeng0_3.put(507, 1);
        weatherCodeMapHeFeng0_3.put(508, 1);
        weatherCodeMapHeFeng0_3.put(509, 1);
        weatherCodeMapHeFeng0_3.put(510, 1);
        weatherCodeMapHeFeng0_3.put(511, 1);
        weatherCodeMapHeFeng0_3.put(512, 1);
        weatherCodeMapHeFeng0_3.put(513, 1);
        weatherCodeMapHeFeng0_3.put(514, 1);
        weatherCodeMapHeFeng0_3.put(515, 1);
        weatherCodeMapHeFeng0_3.put(900, 0);
        weatherCodeMapHeFeng0_3.put(901, 1);
        weatherCodeMapHeFeng0_3.put(999, 1);

        weatherCodeMapHeFeng0_5.put(100, 0);
        weatherCodeMapHeFeng0_5.put(101, 5);
        weatherCodeMapHeFeng0_5.put(102, 5);
        weatherCodeMapHeFeng0_5.put(103, 5);
        weatherCodeMapHeFeng0_5.put(104, 1);
        weatherCodeMapHeFeng0_5.put(150, 0);
        weatherCodeMapHeFeng0_5.put(153, 5);
        weatherCodeMapHeFeng0_5.put(154, 1);
        weatherCodeMapHeFeng0_5.put(200, 1);
        weatherCodeMapHeFeng0_5.put(201, 1);
        weatherCodeMapHeFeng0_5.put(202, 1);
        weatherCodeMapHeFeng0_5.put(203, 1);
        weatherCodeMapHeFeng0_5.put(204, 1);
        weatherCodeMapHeFeng0_5.put(205, 1);
        weatherCodeMapHeFeng0_5.put(206, 1);
        weatherCodeMapHeFeng0_5.put(207, 1);
        weatherCodeMapHeFeng0_5.put(208, 1);
        weatherCodeMapHeFeng0_5.put(209, 1);
        weatherCodeMapHeFeng0_5.put(210, 1);
        weatherCodeMapHeFeng0_5.put(211, 1);
        weatherCodeMapHeFeng0_5.put(212, 1);
        weatherCodeMapHeFeng0_5.put(213, 1);
        weatherCodeMapHeFeng0_5.put(300, 2);
        weatherCodeMapHeFeng0_5.put(301, 2);
        weatherCodeMapHeFeng0_5.put(302, 2);
        weatherCodeMapHeFeng0_5.put(303, 2);
        weatherCodeMapHeFeng0_5.put(304, 2);
        weatherCodeMapHeFeng0_5.put(305, 2);
        weatherCodeMapHeFeng0_5.put(306, 2);
        weatherCodeMapHeFeng0_5.put(307, 2);
        weatherCodeMapHeFeng0_5.put(308, 2);
        weatherCodeMapHeFeng0_5.put(309, 2);
        weatherCodeMapHeFeng0_5.put(310, 2);
        weatherCodeMapHeFeng0_5.put(311, 2);
        weatherCodeMapHeFeng0_5.put(312, 2);
        weatherCodeMapHeFeng0_5.put(313, 2);
        weatherCodeMapHeFeng0_5.put(314, 2);
        weatherCodeMapHeFeng0_5.put(315, 2);
        weatherCodeMapHeFeng0_5.put(316, 2);
        weatherCodeMapHeFeng0_5.put(317, 2);
        weatherCodeMapHeFeng0_5.put(318, 2);
        weatherCodeMapHeFeng0_5.put(399, 2);
        weatherCodeMapHeFeng0_5.put(350, 2);
        weatherCodeMapHeFeng0_5.put(351, 2);
        weatherCodeMapHeFeng0_5.put(400, 3);
        weatherCodeMapHeFeng0_5.put(401, 3);
        weatherCodeMapHeFeng0_5.put(402, 3);
        weatherCodeMapHeFeng0_5.put(403, 3);
        weatherCodeMapHeFeng0_5.put(404, 3);
        weatherCodeMapHeFeng0_5.put(405, 3);
        weatherCodeMapHeFeng0_5.put(406, 3);
        weatherCodeMapHeFeng0_5.put(407, 3);
        weatherCodeMapHeFeng0_5.put(408, 3);
        weatherCodeMapHeFeng0_5.put(409, 3);
        weatherCodeMapHeFeng0_5.put(410, 3);
        weatherCodeMapHeFeng0_5.put(499, 3);
        weatherCodeMapHeFeng0_5.put(456, 3);
        weatherCodeMapHeFeng0_5.put(457, 3);
        weatherCodeMapHeFeng0_5.put(500, 4);
        weatherCodeMapHeFeng0_5.put(501, 4);
        weatherCodeMapHeFeng0_5.put(502, 4);
        weatherCodeMapHeFeng0_5.put(503, 4);
        weatherCodeMapHeFeng0_5.put(504, 4);
        weatherCodeMapHeFeng0_5.put(507, 4);
        weatherCodeMapHeFeng0_5.put(508, 4);
        weatherCodeMapHeFeng0_5.put(509, 4);
        weatherCodeMapHeFeng0_5.put(510, 4);
        weatherCodeMapHeFeng0_5.put(511, 4);
        weatherCodeMapHeFeng0_5.put(512, 4);
        weatherCodeMapHeFeng0_5.put(513, 4);
        weatherCodeMapHeFeng0_5.put(514, 4);
        weatherCodeMapHeFeng0_5.put(515, 4);
        weatherCodeMapHeFeng0_5.put(900, 0);
        weatherCodeMapHeFeng0_5.put(901, 1);
        weatherCodeMapHeFeng0_5.put(999, 1);

        // Each block below covers one hundred-group; a code inside a group's range but not listed,
        // such as 205 or 400, gets null from get.
        weatherCodeMapOpenWeather0_3.put(200, 2);
        weatherCodeMapOpenWeather0_3.put(201, 2);
        weatherCodeMapOpenWeather0_3.put(202, 2);
        weatherCodeMapOpenWeather0_3.put(210, 2);
        weatherCodeMapOpenWeather0_3.put(211, 2);
        weatherCodeMapOpenWeather0_3.put(212, 2);
        weatherCodeMapOpenWeather0_3.put(221, 2);
        weatherCodeMapOpenWeather0_3.put(230, 2);
        weatherCodeMapOpenWeather0_3.put(231, 2);
        weatherCodeMapOpenWeather0_3.put(232, 2);
        weatherCodeMapOpenWeather0_3.put(300, 2);
        weatherCodeMapOpenWeather0_3.put(301, 2);
        weatherCodeMapOpenWeather0_3.put(302, 2);

        weatherCodeMapOpenWeather0_3.put(310, 2);
        weatherCodeMapOpenWeather0_3.put(311, 2);
        weatherCodeMapOpenWeather0_3.put(312, 2);
        weatherCodeMapOpenWeather0_3.put(313, 2);
        weatherCodeMapOpenWeather0_3.put(314, 2);
        weatherCodeMapOpenWeather0_3.put(321, 2);

        weatherCodeMapOpenWeather0_3.put(500, 2);
        weatherCodeMapOpenWeather0_3.put(501, 2);
        weatherCodeMapOpenWeather0_3.put(502, 2);
        weatherCodeMapOpenWeather0_3.put(503, 2);
        weatherCodeMapOpenWeather0_3.put(504, 2);
        // 511 is the only 5xx code given the snow-group value 3.
        weatherCodeMapOpenWeather0_3.put(511, 3);
        weatherCodeMapOpenWeather0_3.put(520, 2);
        weatherCodeMapOpenWeather0_3.put(521, 2);
        weatherCodeMapOpenWeather0_3.put(522, 2);
        weatherCodeMapOpenWeather0_3.put(531, 2);

        weatherCodeMapOpenWeather0_3.put(600, 3);
        weatherCodeMapOpenWeather0_3.put(601, 3);
        weatherCodeMapOpenWeather0_3.put(602, 3);
        weatherCodeMapOpenWeather0_3.put(611, 3);
        weatherCodeMapOpenWeather0_3.put(612, 3);
        weatherCodeMapOpenWeather0_3.put(613, 3);
        weatherCodeMapOpenWeather0_3.put(615, 3);
        weatherCodeMapOpenWeather0_3.put(616, 3);
        weatherCodeMapOpenWeather0_3.put(620, 3);
        weatherCodeMapOpenWeather0_3.put(621, 3);
        weatherCodeMapOpenWeather0_3.put(622, 3);

        weatherCodeMapOpenWeather0_3.put(701, 1);
        weatherCodeMapOpenWeather0_3.put(711, 1);
        weatherCodeMapOpenWeather0_3.put(721, 1);
        weatherCodeMapOpenWeather0_3.put(731, 1);
        weatherCodeMapOpenWeather0_3.put(741, 1);
        weatherCodeMapOpenWeather0_3.put(751, 1);
        weatherCodeMapOpenWeather0_3.put(761, 1);
        weatherCodeMapOpenWeather0_3.put(762, 1);
        weatherCodeMapOpenWeather0_3.put(771, 1);
        weatherCodeMapOpenWeather0_3.put(781, 1);

        weatherCodeMapOpenWeather0_3.put(800, 0);
        weatherCodeMapOpenWeather0_3.put(801, 0);

        weatherCodeMapOpenWeather0_3.put(802, 1);
        weatherCodeMapOpenWeather0_3.put(803, 1);
        weatherCodeMapOpenWeather0_3.put(804, 1);

        weatherCodeMapOpenWeather0_5.put(200, 2);
        weatherCodeMapOpenWeather0_5.put(201, 2);
        weatherCodeMapOpenWeather0_5.put(202, 2);
        weatherCodeMapOpenWeather0_5.put(210, 2);
        weatherCodeMapOpenWeather0_5.put(211, 2);
        weatherCodeMapOpenWeather0_5.put(212, 2);
        weatherCodeMapOpenWeather0_5.put(221, 2);
        weatherCodeMapOpenWeather0_5.put(230, 2);
        weatherCodeMapOpenWeather0_5.put(231, 2);
        weatherCodeMapOpenWeather0_5.put(232, 2);
        weatherCodeMapOpenWeather0_5.put(300, 2);
        weatherCodeMapOpenWeather0_5.put(301, 2);
        weatherCodeMapOpenWeather0_5.put(302, 2);

        weatherCodeMapOpenWeather0_5.put(310, 2);
        weatherCodeMapOpenWeather0_5.put(311, 2);
        weatherCodeMapOpenWeather0_5.put(312, 2);
        weatherCodeMapOpenWeather0_5.put(313, 2);
        weatherCodeMapOpenWeather0_5.put(314, 2);
        weatherCodeMapOpenWeather0_5.put(321, 2);

        weatherCodeMapOpenWeather0_5.put(500, 2);
        weatherCodeMapOpenWeather0_5.put(501, 2);
        weatherCodeMapOpenWeather0_5.put(502, 2);
        weatherCodeMapOpenWeather0_5.put(503, 2);
        weatherCodeMapOpenWeather0_5.put(504, 2);
        weatherCodeMapOpenWeather0_5.put(511, 3);
        weatherCodeMapOpenWeather0_5.put(520, 2);
        weatherCodeMapOpenWeather0_5.put(521, 2);
        weatherCodeMapOpenWeather0_5.put(522, 2);
        weatherCodeMapOpenWeather0_5.put(531, 2);

        weatherCodeMapOpenWeather0_5.put(600, 3);
        weatherCodeMapOpenWeather0_5.put(601, 3);
        weatherCodeMapOpenWeather0_5.put(602, 3);
        weatherCodeMapOpenWeather0_5.put(611, 3);
        weatherCodeMapOpenWeather0_5.put(612, 3);
        weatherCodeMapOpenWeather0_5.put(613, 3);
        weatherCodeMapOpenWeather0_5.put(615, 3);
        weatherCodeMapOpenWeather0_5.put(616, 3);
        weatherCodeMapOpenWeather0_5.put(620, 3);
        weatherCodeMapOpenWeather0_5.put(621, 3);
        weatherCodeMapOpenWeather0_5.put(622, 3);

        // Up to 762 the 7xx codes give 4 here, while 771 and 781 keep 1, as in
        // weatherCodeMapOpenWeather0_3.
        weatherCodeMapOpenWeather0_5.put(701, 4);
        weatherCodeMapOpenWeather0_5.put(711, 4);
        weatherCodeMapOpenWeather0_5.put(721, 4);
        weatherCodeMapOpenWeather0_5.put(731, 4);
        weatherCodeMapOpenWeather0_5.put(741, 4);
        weatherCodeMapOpenWeather0_5.put(751, 4);
        weatherCodeMapOpenWeather0_5.put(761, 4);
        weatherCodeMapOpenWeather0_5.put(762, 4);
        weatherCodeMapOpenWeather0_5.put(771, 1);
        weatherCodeMapOpenWeather0_5.put(781, 1);

        weatherCodeMapOpenWeather0_5.put(800, 0);
        // 801, 802 and 803 give 5 and only 804 keeps 1, the same split as the 8xx branch of
        // toWatchCode4OpenWeather by day.
        weatherCodeMapOpenWeather0_5.put(801, 5); /*少云*/
        weatherCodeMapOpenWeather0_5.put(802, 5); /*疏散云层*/

        weatherCodeMapOpenWeather0_5.put(803, 5); /*断云*/ 
        weatherCodeMapOpenWeather0_5.put(804, 1); /*密云*/  
    }

    /**
     * 0..47 的代码原样返回，其它代码按 weatherCodeMap1 转换。
     */
    public static int weatherCodeTransform(int code) {
        // Codes already in 0..47 pass through unchanged; only codes outside that range are looked
        // up in the table.
        int tmpCode = code;
        if ((code < 0) || (code > 47)) {
            try { // 有错误也不要挂掉,全用0来代替
                // For a code that is not a key, get returns null, and unboxing it into the int
                // throws NullPointerException, which the catch below turns into 0. For example,
                // 305 gives 9, while 48 and -1 both give 0.
                tmpCode = weatherCodeMap1.get(code);
            } catch (Exception e) {
                // The stack trace is printed, but the caller only sees 0, which is also a normal
                // result for input 0 or for code 212.
                e.printStackTrace();
                return 0;
            }
        }
        return tmpCode;
    }

    /**
     * 0 晴天 <br>
     * 1多云 <br>
     * 2阵雨 <br>
     * 3雪花 <br>
     */
    public static int toWatchCode4HeWeather(int stdWeatherCode, boolean isDayTime) {
        int watchCode;
        switch (stdWeatherCode) {
        // 100 and 150 give 0 whatever isDayTime is.
        case 100:
            watchCode = 0;
            break;
        case 150:
           watchCode = 0;
            break;
        // 101, 103 and 153 give 5 by day and 1 by night, so day results can be 5 as well as the
        // four values in the doc comment.
        case 101:
        case 103:
        case 153:
            if(isDayTime){
                watchCode = 5;
            }else{
                watchCode = 1;
            }
            break;
        // 102 differs from 101 only at night, where it gives 0 instead of 1.
        case 102:
            if(isDayTime){
                watchCode = 5;
            }else{
                watchCode = 0;
            }            
            break;
        // Remaining codes are bucketed by hundreds in ascending order, so each test needs only an
        // upper bound. Below 300 gives 1 with no warning, which catches 104, 154, the 2xx codes
        // and any negative code. The 3xx codes give 2 and the 4xx codes give 3.
        default:{
            if (stdWeatherCode < 300) {
                watchCode = 1;
                break;
            }
            if (stdWeatherCode < 400) {
                watchCode = 2;
                break;
            }
            if (stdWeatherCode < 500) {
                watchCode = 3;
                break;
            }
            // The 5xx codes give 4 by day and 1 by night; for example, 501 with isDayTime false
            // yields 1.
            if(stdWeatherCode<600){
               if(isDayTime){
                   watchCode = 4;
               }else{
                   watchCode = 1;
               }
               break;
            }
            // Anything from 600 up, including 900, 901 and 999, falls back to 1. This is the only
            // path in the method that logs a warning.
            watchCode = 1;
            com.valbelia.bluetooth.utils.Log.w(TAG, "toWatchCode4HeWeather: cannot recognize he-weather-code: " + stdWeatherCode);
            }
            break;
        }
        // The method has no early return, so every call reaches this log with the chosen value.
        com.valbelia.bluetooth.utils.Log.v(TAG, "toWatchCode4HeWeather: he-weather-code " + stdWeatherCode + " -> " + watchCode);
        return watchCode;
    }
    
    /**
     * 0 晴天 <br>
     * 1多云 <br>
     * 2阵雨 <br>
     * 3雪花 <br>
     */
    public static int toWatchCode4OpenWeather(int stdWeatherCode, boolean isDayTime) {
        // Starts at 0 because one path assigns nothing: code 801 at night passes through the 8xx
        // branch unchanged and returns 0.
        int watchCode = 0;
        // Codes below 200, negatives included, give 1 with a warning.
        if (stdWeatherCode < 200) {
            watchCode = 1;
            com.valbelia.bluetooth.utils.Log.w(TAG, "toWatchCode4OpenWeather: cannot recognize open-weather-code: " + stdWeatherCode);
        }                                    /* 组別 2xx，3xx，5xx: 雷电、细雨、雨  */
        else if (stdWeatherCode < 600) {
            // Covers 200..599, so 4xx codes, which are absent from both OpenWeather maps, also
            // give 2, and so does 511.
            watchCode = 2;
        }                                   /* 组別 6xx: 下雪 */
        else if (stdWeatherCode < 700) {
            // The 6xx codes return 3 directly and skip the log at the end.
            return 3;
        }                                   /* 组別 7xx: 雾、霾  */
        else if (stdWeatherCode < 800) {
            // Codes 771 through 799 return 1 at once, also without the final log. The lower 7xx
            // codes give 4 by day and 1 by night.
            if (stdWeatherCode >= 771) {
               return 1;
            } else if (isDayTime) {
                watchCode = 4;
            } else {
                watchCode = 1;
            }
        }                                   /* 组別 8xx: 晴朗、少云、多云...  */
        else if (stdWeatherCode < 900) {
            // 800 gives 0 and 804 gives 1 at any time of day. 801, 802, 803 and any other 8xx code
            // give 5 by day. At night, 801 keeps the initial 0 and the rest become 1; for example,
            // 802 at night yields 1.
            if (stdWeatherCode == 800) {
                watchCode = 0;
            } else if (stdWeatherCode == 804) {
                watchCode = 1;
            } else {
                if (isDayTime) {
                    watchCode = 5;
                } else if (stdWeatherCode != 801) {
                    watchCode = 1;
                }
            }
        } else
        {
            // Codes of 900 and above fall back to 1 with a warning.
            watchCode = 1;
            com.valbelia.bluetooth.utils.Log.w(TAG, "toWatchCode4OpenWeather: cannot recognize open-weather-code: " + stdWeatherCode);
        }        
        
        // Only paths that assign watchCode reach this log; the 6xx codes and 771..799 have already
        // returned.
        com.valbelia.bluetooth.utils.Log.v(TAG, "toWatchCode4OpenWeather: open-weather-code " + stdWeatherCode + " -> " + watchCode);
        return watchCode;
    }
}
