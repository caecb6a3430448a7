/*
 * Static helpers that forward to the Log class from com.valbelia.bluetooth.utils, prefixing every
 * tag with "FunDo->", while i and w also append a running counter.
 */
package com.pelrinor.weloopbtsmartdevice.login;

import com.valbelia.bluetooth.utils.Log;

public class Logg {
    private static final  boolean DEBUG = true;
    
    private static final String FLAG = "FunDo->";

    private static int logCount = 0;
    
    public static void d(String tag,String text)
    {
        Log.d(FLAG + tag,text);
    }

    public static void e(String tag, String text, Throwable e) {
        Log.e(FLAG + tag, text, e);
    }

    public static void e(String tag,String text)
    {
        Log.e(FLAG+tag,text);
    }
    
    public static void i(String tag,String text)
    {
        // Increments before use, so the first i or w call with tag "X" logs under "FunDo->X1".
        Log.i(FLAG+tag + (++logCount),text);
    }
    
    public static void w(String tag,String text)
    {
        Log.w(FLAG+tag + (++logCount),text);
    }
    
}
