/*
 * Finds and calls the method on an object whose @Analysis annotation matches a page type ordinal
 * and a read or write flag, passing any extra arguments to it. AnalysisLog uses it with false and
 * no arguments to read a page's value, and with true and one String to store one.
 */
package com.valbelia.fundo.btnotification.newui2.analysis;

import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class MethodUtil {

    private static final String TAG = MethodUtil.class.getSimpleName();
    /**
     * Bit values of the JVM synthetic and bridge access flags, which Modifier does not offer as
     * public constants.
     */
    private static final int SYNTHETIC = 0x00001000;
    private static final int BRIDGE = 0x00000040;
    private static final int MODIFIERS_IGNORE = Modifier.ABSTRACT | Modifier.STATIC | BRIDGE | SYNTHETIC;

    /**
     * Considers only public methods that are not abstract, static, bridge or synthetic. It returns
     * the first match's result, or null when object is null, nothing matches, or the call throws;
     * a throw is logged and ends the search.
     */
    public static Object invokeMethod(Object object, int analysisType, boolean isSet, Object... params) {
        if (object == null) {
            return null;
        }

        Method[] methods;
        try {
            methods = object.getClass().getDeclaredMethods();
        } catch (Throwable t) {
            // Falls back to public methods, including inherited ones, when declared methods can't
            // be read.
            methods = object.getClass().getMethods();
        }

        try {
            for (Method method : methods) {
                int modifiers = method.getModifiers();
                if ((modifiers & Modifier.PUBLIC) == 0 || (modifiers & MODIFIERS_IGNORE) != 0) {
                    continue;
                }

                Analysis annotation = method.getAnnotation(Analysis.class);
                if (annotation == null) {
                    continue;
                }

                AnalysisType type = annotation.analysisType();
                boolean methodIsSet = annotation.isSet();
                int ordinal = type.ordinal();
                if (ordinal == analysisType && methodIsSet == isSet) {
                    Object result = method.invoke(object, params);
                    Log.d(TAG, "invokeMethod result=" + result);
                    return result;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "invokeMethod error", e);
        }
        return null;
    }
}
