/*
 * Runtime annotation that marks the method MethodUtil calls for one page type, either to read or
 * to write.
 */
package com.valbelia.fundo.btnotification.newui2.analysis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Analysis {

    AnalysisType analysisType() default AnalysisType.DEFAULT;
    /**
     * True marks the method called to store a value, false the one called to read it.
     */
    boolean isSet() default false;

}
