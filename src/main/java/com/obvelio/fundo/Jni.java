/*
 * Declares native routines implemented in the KCTCommand library, which the static initializer
 * loads when the class is first initialized. If that library cannot be loaded, the error is thrown
 * then. Every routine is an instance method, so package code reaches them through getInstance.
 */
package com.obvelio.fundo;

class Jni {

    private static volatile Jni instance;
    /**
     * Creates the instance under the class lock when none is stored yet; otherwise it returns the
     * stored one.
     */
    static Jni getInstance() {
        if (instance == null) {
            synchronized (Jni.class) {
                instance = new Jni();
            }
        }
        return instance;
    }

    @Deprecated
    native String  getDFUData();
    @Deprecated
    native String  getDFUVersion();
    @Deprecated
    native String  getDFUCommand();
    @Deprecated
    native String  getFlashData();

    native int[] getData0(int x);
    native int[] getData1(int time, int y);

    native  byte[] quant(int[] data, int k, int size, boolean sizeIf500);

    //数据压缩-------------------------------------------------------------------
    native byte[]  cmprs1(byte[] data) throws Exception;
    /**
     * cmprs1 and dcmprs1 are declared to throw Exception, so callers must catch or declare it.
     * dcmprs1 also passes a size to the native side along with the data.
     */
    native   byte[] dcmprs1(byte[] data, int size) throws Exception;
    native   String a(String key, String iv, String cmd, boolean isSend, int packageCounts);
    native   String b(String key, String iv, String cmd, boolean isSend, int packageCounts);
    native   String c(String key, String iv, String cmd, boolean isSend, int packageCounts, String dataType,String subtypeID);
    native   String f(String key, String iv, String cmd, boolean isSend, int packageCounts, String dataType,String subtypeID);
    native   String d(String key, String iv, String cmd, boolean isSend, int packageCounts, String inputStr);
    native   String g(String productNumber, String dial, String deviceType, String versionCode);
    native   String e(String key, String iv, String productNumber, boolean isFirmWware, String projectNumber, String inputStr, Integer versionCode);

    static {
        System.loadLibrary("KCTCommand");
    }

}
