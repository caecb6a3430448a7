/*
 * Enumerates item styles, pairing each name with a numeric code, and converts either form back to
 * a constant. from accepts a String, which it upper-cases and matches against the stored names, or
 * an Integer, which it matches against the codes. Both branches scan the constants in declaration
 * order and throw IllegalArgumentException when nothing matches.
 */
package com.obvelio.watchFace.item;

import com.obvelio.watchFace.Null;

public enum Style {
    // enum
    NONE                                ("NONE", 0x00),
    INNER_FONT                          ("INNER_FONT", 0x01),
    OUTER_NUMSTRING                     ("OUTER_NUMSTRING", 0x02),
    INNER_ICON                          ("INNER_ICON", 0x03),
    OUTER_ICON                          ("OUTER_ICON", 0x04),
    // array
    SINGLE_CHAR_SINGLE_STYLE            ("SINGLE_CHAR_SINGLE_STYLE", 0x05),
    SINGLE_CHAR_SINGLE_COLOR            ("SINGLE_CHAR_SINGLE_COLOR", 0x06),
    DYNAMIC_FLUSH                       ("DYNAMIC_FLUSH", 0x07),

    TEMPERATURE                         ("TEMPERATURE", 0x08),
    PROGRESS_BAR                        ("PROGRESS_BAR", 0x09),
    INPUT_TP_DOWN                       ("INPUT_TP_DOWN", 0x0A),
    INPUT_TP_UP                         ("INPUT_TP_UP", 0x0B),
    INPUT_TP_MOVE                       ("INPUT_TP_MOVE", 0x0C),
    INPUT_TP_LONGPRESS                  ("INPUT_TP_LONGPRESS", 0x0D),
    INPUT_KEY_DOWN                      ("INPUT_KEY_DOWN", 0x0E),
    INPUT_KEY_UP                        ("INPUT_KEY_UP", 0x0F),
    INPUT_KEY_LONGPRESS                 ("INPUT_KEY_LONGPRESS", 0x10),
    VALUE_WITH_UINT_NUMSTRING           ("VALUE_WITH_UINT_NUMSTRING", 0x11),
    FLOAT_WITH_UINT_NUMSTRING           ("FLOAT_WITH_UINT_NUMSTRING", 0x12),
    ANALOG_CLOCK_ICON                   ("ANALOG_CLOCK_ICON", 0x13),
    TIME_ZONE                           ("TIME_ZONE", 0x14),
    OUTER_FLOATSTRING                   ("OUTER_FLOATSTRING", 0x15),
    EVENT_DIAL_REFRESH                  ("EVENT_DIAL_REFRESH", 0x16),
    SIMPLE_PROGRESS                     ("SIMPLE_PROGRESS", 0x17),
    FIX_POS_NUMSTRING                   ("FIX_POS_NUMSTRING", 0x18),
    /**
     * The codes skip 0x19, so from(0x19) throws instead of returning a style.
     */
    TEMPERATURE_WITH_UNIT               ("TEMPERATURE_WITH_UNIT", 0x1A),
    FIX_POS_NUMSTRING_WITH_UNIT         ("FIX_POS_NUMSTRING_WITH_UNIT", 0x1B),
    FIX_POS_ANALOG_CLOCK_ICON           ("FIX_POS_ANALOG_CLOCK_ICON", 0x1C),
    SINGLE_ANALOG_CLOCK_ICON            ("SINGLE_ANALOG_CLOCK_ICON", 0x1D),

    FIX_POS_ANALOG_CLOCK_PACKED_16_ICON ("FIX_POS_ANALOG_CLOCK_PACKED_16_ICON", 0x1E),
    FIX_POS_ANALOG_CLOCK_PACKED_8_ICON  ("FIX_POS_ANALOG_CLOCK_PACKED_8_ICON", 0x1F),
    ;
    /**
     * The code that from(Integer) matches; no two constants share one.
     */
    private final int value;
    /**
     * Each entry passes its own identifier here, so this equals the constant's name();
     * from(String) compares against it.
     */
    private final String name;

    Style(String name, int value) {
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
     * from("outer_icon") is upper-cased to OUTER_ICON and returns that constant, and from(4)
     * returns it too. Any other argument, including null or a Long such as 4L, fails both
     * instanceof tests and reaches the last throw.
     */
    public static Style from(Object object) {
        if (object instanceof String) {
            for (Style style : Null.requireNonNull(Style.class.getEnumConstants())) {
                if (style.name.equals(object.toString().toUpperCase())) return style;
            }
            throw new IllegalArgumentException("Unknown Item Style name: "+object);
        } else if (object instanceof Integer) {
            for (Style style : Null.requireNonNull(Style.class.getEnumConstants())) {
                // Unboxes the argument and compares it with each code in turn.
                if (style.value==(Integer)object) return style;
            }
            throw new IllegalArgumentException("Unknown Item Style value: "+object);
        }
        throw new IllegalArgumentException("Unknown Item Style object: "+object);
    }
}
