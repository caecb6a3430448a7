/*
 * Converts firmware versions between packed integers and "vX.Y.Z" text, and orders version
 * strings. A code holds one byte per component with the major in bits 16–23, so 0x010203 reads
 * "v1.2.3". parseVersionToCode rebuilds a code from text by taking each run of digits in turn
 * through parseInteger, while versionCompare works on dot-separated tokens instead.
 */
package com.obvelio.utils;

import android.text.TextUtils;

public class VersionUtils {
    public static String firmwareVersionCodeToString(int firmwareVersionCode){
        // -1 marks an unknown version and maps to the empty string.
        if (firmwareVersionCode != -1)
        {
            String majorVersion = String.valueOf(((firmwareVersionCode >> 16) & 0xff));
            String secondVersion = String.valueOf(((firmwareVersionCode >> 8) & 0xff));
            String lastVersion = String.valueOf(firmwareVersionCode & 0xff);
            return "v"+majorVersion+"."+secondVersion+"."+lastVersion;
        }
        return "";
    }

    public static int firmwareVersionStringToCode(String firmwareVersion){
        if(TextUtils.isEmpty(firmwareVersion)){
            return -1;
        }
        return parseVersionToCode(firmwareVersion);
    }

    public static int parseVersionToCode(String version){
        int[] pair = new int[2];
        Integer code = null;
        // Each pass cuts the text after the digit run just read. Example "v1.2.3": 1, then
        // (1<<8)|2 = 258, then (258<<8)|3 = 66051, i.e. 0x010203. Text with no digits yields -1.
        for(Integer n;(n = parseInteger(version, pair)) != null;){
            if(code == null){
                code = n;
            }else{
                code = (code<<8)|(n&0xff);
            }
            version = version.substring(pair[1]);
        }
        return code != null?code:-1;
    }

    /**
     * Returns the value of the first run of decimal digits and stores its start and end in poss.
     * With no digit, both are set to s.length() and null is returned.
     */
    private static Integer parseInteger(String s, int[] poss/*
                                                                ouput [ Integer 的开始位置 (包含) , Integer 结束位置(不包含，可以等于 s.length()) ]
                                                            */){
        poss[0] = -1;
        poss[1] = -1;
        if(s == null || s.isEmpty())return null;
        int v = 0;
        for(int i = 0;i < s.length();i++){
            char c = s.charAt(i);
            if(Character.isDigit(c)){
                if(poss[0] == -1)poss[0] = i;
                v = v*10+Character.digit(c, 10);
            }else if(poss[0] != -1){
                poss[1] = i;
                break;
            }
        }
        if(poss[0] == -1){
            poss[0] = s.length();
            poss[1] = s.length();
        }else{
            // A run reaching the end of s leaves poss[1] at -1, so it is closed at s.length().
            if(poss[1] < poss[0]){
                poss[1] = s.length();
            }
        }
        return poss[1] == poss[0] ? null : v;
    }


    public static int versionCompare(String cmpA, String cmpB){
        // Null sorts before any string and empty before non-empty; the same rule is reapplied
        // after trimming and after removing a leading "v".
        if(cmpA == null && cmpB != null)return -1;
        if(cmpA == null && cmpB == null)return 0;
        if(cmpA != null && cmpB == null)return 1;

        if(cmpA.isEmpty() && !cmpB.isEmpty())return -1;
        if(cmpA.isEmpty() && cmpB.isEmpty())return 0;
        if(!cmpA.isEmpty() && cmpB.isEmpty())return 1;

        // 这里以下的分支逻辑，cmpA/cmpB 不可能为 null

        cmpA = cmpA.trim().toLowerCase();
        cmpB = cmpB.trim().toLowerCase();

        if(cmpA.isEmpty() && !cmpB.isEmpty())return -1;
        if(cmpA.isEmpty() && cmpB.isEmpty())return 0;
        if(!cmpA.isEmpty() && cmpB.isEmpty())return 1;

        // 此时，cmpA/cmpB 不可能为 null/empty

        if(cmpA.startsWith("v"))cmpA = cmpA.substring(1);
        if(cmpB.startsWith("v"))cmpB = cmpB.substring(1);

        if(cmpA.isEmpty() && !cmpB.isEmpty())return -1;
        if(cmpA.isEmpty() && cmpB.isEmpty())return 0;
        if(!cmpA.isEmpty() && cmpB.isEmpty())return 1;

        // 此时，cmpA/cmpB 不可能为 null/empty，且去除了 v prefix; 可能形如（包括但不限于）:
        //      000.001.0021
        //      0.0.0.0.0.010
        //      21
        //      00000
        //      001
        //      1.12.79
        //      32

        final String[] tokenA = cmpA.split("\\.", -1), tokenB = cmpB.split("\\.", -1);
        // Limit -1 keeps empty tokens and empty ones read as 0, so "1..2" compares like "1.0.2".
        for(int i = 0, l = Math.min(tokenA.length, tokenB.length);i < l;i++){
            if(tokenA[i].isEmpty())tokenA[i] = "0";
            if(tokenB[i].isEmpty())tokenB[i] = "0";
            int t;
            try{
                long _t = Long.parseLong(tokenA[i]) - Long.parseLong(tokenB[i]);
                // The difference is clamped to int, so in general only its sign is meaningful;
                // "1.10" vs "1.9" gives 1.
                t = _t < Integer.MIN_VALUE ? Integer.MIN_VALUE
                        : (_t > Integer.MAX_VALUE ? Integer.MAX_VALUE
                        : (int)_t);
            }catch(Throwable e){
                // Tokens that are not plain numbers, such as "2b", fall back to string order.
                t = tokenA[i].compareTo(tokenB[i]);
            }
            if(t != 0)return t;
        }
        // Equal common tokens make the longer list greater, so "1.2" is below "1.2.0".
        if(tokenA.length < tokenB.length)return -1;
        if(tokenA.length > tokenB.length)return 1;
        return 0;
    }

}
