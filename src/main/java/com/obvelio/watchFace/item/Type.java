/*
 * Lists item types, giving each a name and a numeric code in three ranges: 0x0-0x4 for NONE and
 * static items, 0x401 for input callbacks, and 0x801 upward for dynamic items. from turns an
 * upper-cased String name or an Integer code back into a constant by scanning the constants in
 * order. It throws IllegalArgumentException when none matches, or when the argument is neither a
 * String nor an Integer.
 */
package com.obvelio.watchFace.item;

import com.obvelio.watchFace.Null;

public enum Type {
    /**
     * NONE has code 0, so from(0) returns it instead of throwing.
     */
    NONE                                ("NONE", 0x0),
    // STATIC
    STATIC_PREVIEW                      ("STATIC_PREVIEW", 0x1),
    STATIC_BACKGROUND                   ("STATIC_BACKGROUND", 0x2),
    STATIC_NUMSTRING                    ("STATIC_NUMSTRING", 0x3),
    STATIC_ICON                         ("STATIC_ICON", 0x4),
    // CALLBACK
    CALLBACK_INPUT                      ("CALLBACK_INPUT", 0x401),
    // DYNAMIC
    DYNAMIC_ICON                        ("DYNAMIC_ICON", 0x801),
    DYNAMIC_BATTERY_LEVEL               ("DYNAMIC_BATTERY_LEVEL", 0x802),
    DYNAMIC_BLE_CONNECT                 ("DYNAMIC_BLE_CONNECT", 0x803),
    DYNAMIC_WEATHER_ICON                ("DYNAMIC_WEATHER_ICON", 0x804),
    DYNAMIC_WEATHER_TEMPERATURE         ("DYNAMIC_WEATHER_TEMPERATURE", 0x805),
    DYNAMIC_TEMPERATURE                 ("DYNAMIC_TEMPERATURE", 0x806),
    DYNAMIC_HEART_RATE                  ("DYNAMIC_HEART_RATE", 0x807),
    DYNAMIC_STEPS                       ("DYNAMIC_STEPS", 0x808),
    DYNAMIC_CALS                        ("DYNAMIC_CALS", 0x809),
    DYNAMIC_DISTANCES                   ("DYNAMIC_DISTANCES", 0x80A),
    DYNAMIC_YYYY_MM_DD                  ("DYNAMIC_YYYY_MM_DD", 0x80B),
    DYNAMIC_YYYY_MM                     ("DYNAMIC_YYYY_MM", 0x80C),
    DYNAMIC_MM_DD                       ("DYNAMIC_MM_DD", 0x80D),
    DYNAMIC_YEAR                        ("DYNAMIC_YEAR", 0x80E),
    DYNAMIC_MONTH                       ("DYNAMIC_MONTH", 0x80F),
    DYNAMIC_DAY                         ("DYNAMIC_DAY", 0x810),
    DYNAMIC_WEEKDAY                     ("DYNAMIC_WEEKDAY", 0x811),
    DYNAMIC_HH_MM_SS                    ("DYNAMIC_HH_MM_SS", 0x812),
    DYNAMIC_HH_MM                       ("DYNAMIC_HH_MM", 0x813),
    DYNAMIC_HOUR                        ("DYNAMIC_HOUR", 0x814),
    DYNAMIC_AM_PM_ICON                  ("DYNAMIC_AM_PM_ICON", 0x815),
    DYNAMIC_MINUTE                      ("DYNAMIC_MINUTE", 0x816),
    DYNAMIC_SECOND                      ("DYNAMIC_SECOND", 0x817),
    DYNAMIC_POINT_CLOCK_HMS             ("DYNAMIC_POINT_CLOCK_HMS", 0x818),
    DYNAMIC_POINT_CLOCK_HM              ("DYNAMIC_POINT_CLOCK_HM", 0x819),
    DYNAMIC_POINT_CLOCK_H               ("DYNAMIC_POINT_CLOCK_H", 0x81A),
    DYNAMIC_POINT_CLOCK_M               ("DYNAMIC_POINT_CLOCK_M", 0x81B),
    DYNAMIC_POINT_CLOCK_S               ("DYNAMIC_POINT_CLOCK_S", 0x81C),
    DYNAMIC_AIR_PRESS                   ("DYNAMIC_AIR_PRESS", 0x81D),
    DYNAMIC_ALTITUDE                    ("DYNAMIC_ALTITUDE", 0x81E),
    DYNAMIC_PROGRESS_BAR                ("DYNAMIC_PROGRESS_BAR", 0x81F),
    DYNAMIC_UV_VALUE                    ("DYNAMIC_UV_VALUE", 0x820),
    DYNAMIC_UV_LEVEL                    ("DYNAMIC_UV_LEVEL", 0x821),
    DYNAMIC_TIME_ZONE                   ("DYNAMIC_TIME_ZONE", 0x822),
    DYNAMIC_CALS_UNIT                   ("DYNAMIC_CALS_UNIT", 0x823),
    DYNAMIC_DISTANCES_UNIT              ("DYNAMIC_DISTANCES_UNIT", 0x824),
    DYNAMIC_MULTI_BG                    ("DYNAMIC_MULTI_BG", 0x825),
    DYNAMIC_TEMPERATURE_RANGE           ("DYNAMIC_TEMPERATURE_RANGE", 0x826),
    ;

    /**
     * The code that from(Integer) compares; no two constants share one.
     */
    private final int value;
    /**
     * Each entry passes its own identifier, so getName() gives the same text as name().
     */
    private final String name;

    Type(String name, int value) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * A String is upper-cased before comparing, so "dynamic_hh_mm" yields DYNAMIC_HH_MM, while the
     * Integer 2049 (0x801) yields DYNAMIC_ICON. A null argument passes neither instanceof test and
     * reaches the final throw.
     */
    public static Type from(Object object) {
        if (object instanceof String) {
            for (Type type : Null.requireNonNull(Type.class.getEnumConstants())) {
                if (type.name.equals(object.toString().toUpperCase())) return type;
            }
            throw new IllegalArgumentException("Unknown Item Type name: "+object);
        } else if (object instanceof Integer) {
            for (Type type : Null.requireNonNull(Type.class.getEnumConstants())) {
                // Unboxes the Integer; a code that is not listed, such as 0x400, leaves the loop
                // and throws.
                if (type.value==(Integer)object) return type;
            }
            throw new IllegalArgumentException("Unknown Item Type value: "+object);
        }
        throw new IllegalArgumentException("Unknown Item Type object: "+object);
    }
}
