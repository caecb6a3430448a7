/*
 * Type annotation, kept at runtime, that records a packet's key, its protocol versions and a
 * description. The shown MtkPkt factory finds classes through its own map, not through this
 * annotation.
 */
package com.valbelia.bluetooth.pkt.mtk;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface KctMtkPkt {
    /**
     * Pkt key. Usually made up of string like "CMD,CMDSubCODE"
     */
    String key();

    double addedInProtocolVersion() default 0;
    String usableProtocolVersion() default "";

    String desc() default "";
}
