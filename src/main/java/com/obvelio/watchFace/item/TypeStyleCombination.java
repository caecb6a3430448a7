/*
 * Builds a fixed lookup table once, when the class loads. For each Magic, it records which Param
 * subclass, version number and regular flag go with each allowed pairing of a Type and a Style.
 * The static block sends every row through the six-argument add, either directly or via the
 * five-argument shorthand. add creates the nested maps on demand and files one immutable
 * TypeStyleCombination under its Magic, Type and Style. get walks the same three levels and
 * returns null at the first missing key. E3FCFA6F is given the very same inner map object as
 * E3FCFA6C, so lookups under either key return identical rows.
 */
package com.obvelio.watchFace.item;

import com.obvelio.watchFace.Magic;
import com.obvelio.watchFace.item.param.Param;
import com.obvelio.watchFace.item.param.ParamDynamicIcon;
import com.obvelio.watchFace.item.param.ParamFixPosAnalogClockIcon;
import com.obvelio.watchFace.item.param.ParamFixPosAnalogClockPacked16Icon;
import com.obvelio.watchFace.item.param.ParamFixPosAnalogClockPacked8Icon;
import com.obvelio.watchFace.item.param.ParamFixPosNumStr;
import com.obvelio.watchFace.item.param.ParamInput;
import com.obvelio.watchFace.item.param.ParamIntegerWithUnit;
import com.obvelio.watchFace.item.param.ParamOuterFloatString;
import com.obvelio.watchFace.item.param.ParamOuterNumberString;
import com.obvelio.watchFace.item.param.ParamSimpleProgressBar;
import com.obvelio.watchFace.item.param.ParamSingleCharSingleColor;
import com.obvelio.watchFace.item.param.ParamSingleCharSingleStyle;
import com.obvelio.watchFace.item.param.ParamString;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances come only from add inside the static block, because the constructor is private. Each
 * one carries its own keys next to its data, so a caller holding just the combination can still
 * see the Type and Style it was filed under.
 */
public class TypeStyleCombination {
    /**
     * Three-level index from Magic to Type to Style. It must stay declared above the static block,
     * because static initializers run in textual order: if it came after, the block's add calls
     * would find Map still null and throw. The field is final but the HashMaps inside are mutable.
     * A put made from outside would change what get returns for every caller, and nothing here
     * locks such writes.
     */
    public final static Map<Magic, Map<Type, Map<Style, TypeStyleCombination>>> Map = new HashMap<>();
    static {
        // Rows for E3FCFA6D. Static items and plain icon states use the base Param class with
        // firstPresentVersion 1. The number is stored exactly as passed and is never checked or
        // compared inside this class.
        add(Magic.E3FCFA6D, Type.STATIC_PREVIEW, Style.OUTER_ICON, Param.class, 1);
        add(Magic.E3FCFA6D, Type.STATIC_BACKGROUND, Style.OUTER_ICON, Param.class, 1);
        add(Magic.E3FCFA6D, Type.STATIC_ICON, Style.OUTER_ICON, Param.class, 1);

        add(Magic.E3FCFA6D, Type.DYNAMIC_BATTERY_LEVEL, Style.OUTER_ICON, Param.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_BATTERY_LEVEL, Style.SIMPLE_PROGRESS, ParamSimpleProgressBar.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_BLE_CONNECT, Style.OUTER_ICON, Param.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_WEATHER_ICON, Style.OUTER_ICON, Param.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_TEMPERATURE, Style.TEMPERATURE, ParamString.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_TEMPERATURE, Style.TEMPERATURE_WITH_UNIT, ParamString.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_TEMPERATURE, Style.FIX_POS_NUMSTRING, ParamFixPosNumStr.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_TEMPERATURE, Style.FIX_POS_NUMSTRING_WITH_UNIT, ParamFixPosNumStr.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_TEMPERATURE_RANGE, Style.TEMPERATURE, ParamString.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_TEMPERATURE_RANGE, Style.TEMPERATURE_WITH_UNIT, ParamString.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_TEMPERATURE_RANGE, Style.FIX_POS_NUMSTRING, ParamFixPosNumStr.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_TEMPERATURE_RANGE, Style.FIX_POS_NUMSTRING_WITH_UNIT, ParamFixPosNumStr.class, 1);

        // Under E3FCFA6D, each numeric Type gets OUTER_NUMSTRING and FIX_POS_NUMSTRING. Heart
        // rate, distances, steps and calories also get SIMPLE_PROGRESS, as battery level does
        // above.
        add(Magic.E3FCFA6D, Type.DYNAMIC_HEART_RATE, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_HEART_RATE, Style.FIX_POS_NUMSTRING, ParamFixPosNumStr.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_HEART_RATE, Style.SIMPLE_PROGRESS, ParamSimpleProgressBar.class, 1);

        add(Magic.E3FCFA6D, Type.DYNAMIC_DISTANCES, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_DISTANCES, Style.FIX_POS_NUMSTRING, ParamFixPosNumStr.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_DISTANCES, Style.SIMPLE_PROGRESS, ParamSimpleProgressBar.class, 1);
        // Passing false makes the row non-regular. Under E3FCFA6D this happens for four rows: this
        // one, the OUTER_FLOATSTRING row for DYNAMIC_CALS, and the OUTER_ICON rows for
        // DYNAMIC_MM_DD and DYNAMIC_HH_MM. add only stores the flag; any effect it has comes from
        // callers reading the regular field.
        add(Magic.E3FCFA6D, Type.DYNAMIC_DISTANCES, Style.OUTER_FLOATSTRING, ParamOuterFloatString.class, 1, false);

        add(Magic.E3FCFA6D, Type.DYNAMIC_STEPS, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_STEPS, Style.FIX_POS_NUMSTRING, ParamFixPosNumStr.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_STEPS, Style.SIMPLE_PROGRESS, ParamSimpleProgressBar.class, 1);

        add(Magic.E3FCFA6D, Type.DYNAMIC_YYYY_MM_DD, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_YYYY_MM_DD, Style.FIX_POS_NUMSTRING, ParamFixPosNumStr.class, 1);

        add(Magic.E3FCFA6D, Type.DYNAMIC_YYYY_MM, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_YYYY_MM, Style.FIX_POS_NUMSTRING, ParamFixPosNumStr.class, 1);

        add(Magic.E3FCFA6D, Type.DYNAMIC_MM_DD, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_MM_DD, Style.FIX_POS_NUMSTRING, ParamFixPosNumStr.class, 1);
        // The Param class is chosen per triple, not per Style. OUTER_ICON maps to Param for most
        // types but to ParamOuterNumberString here and for DYNAMIC_HH_MM. Read the row rather than
        // infer the class from the Style name.
        add(Magic.E3FCFA6D, Type.DYNAMIC_MM_DD, Style.OUTER_ICON, ParamOuterNumberString.class, 1, false);

        add(Magic.E3FCFA6D, Type.DYNAMIC_YEAR, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_YEAR, Style.FIX_POS_NUMSTRING, ParamFixPosNumStr.class, 1);

        add(Magic.E3FCFA6D, Type.DYNAMIC_MONTH, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_MONTH, Style.OUTER_ICON, Param.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_MONTH, Style.FIX_POS_NUMSTRING, ParamFixPosNumStr.class, 1);

        add(Magic.E3FCFA6D, Type.DYNAMIC_DAY, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_DAY, Style.FIX_POS_NUMSTRING, ParamFixPosNumStr.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_WEEKDAY, Style.OUTER_ICON, Param.class, 1);

        add(Magic.E3FCFA6D, Type.DYNAMIC_HH_MM_SS, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_HH_MM_SS, Style.FIX_POS_NUMSTRING, ParamFixPosNumStr.class, 1);

        add(Magic.E3FCFA6D, Type.DYNAMIC_HH_MM, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_HH_MM, Style.FIX_POS_NUMSTRING, ParamFixPosNumStr.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_HH_MM, Style.OUTER_ICON, ParamOuterNumberString.class, 1, false);

        add(Magic.E3FCFA6D, Type.DYNAMIC_HOUR, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_HOUR, Style.FIX_POS_NUMSTRING, ParamFixPosNumStr.class, 1);

        add(Magic.E3FCFA6D, Type.DYNAMIC_MINUTE, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_MINUTE, Style.FIX_POS_NUMSTRING, ParamFixPosNumStr.class, 1);

        add(Magic.E3FCFA6D, Type.DYNAMIC_SECOND, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_SECOND, Style.FIX_POS_NUMSTRING, ParamFixPosNumStr.class, 1);

        add(Magic.E3FCFA6D, Type.DYNAMIC_CALS, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_CALS, Style.FIX_POS_NUMSTRING, ParamFixPosNumStr.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_CALS, Style.SIMPLE_PROGRESS, ParamSimpleProgressBar.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_CALS, Style.OUTER_FLOATSTRING, ParamOuterFloatString.class, 1, false);

        add(Magic.E3FCFA6D, Type.DYNAMIC_CALS_UNIT, Style.OUTER_ICON, Param.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_DISTANCES_UNIT, Style.OUTER_ICON, Param.class, 1);

        add(Magic.E3FCFA6D, Type.DYNAMIC_AM_PM_ICON, Style.OUTER_ICON, Param.class, 1);

        add(Magic.E3FCFA6D, Type.DYNAMIC_POINT_CLOCK_HMS, Style.OUTER_ICON, Param.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_POINT_CLOCK_HM, Style.OUTER_ICON, Param.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_POINT_CLOCK_H, Style.OUTER_ICON, Param.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_POINT_CLOCK_M, Style.OUTER_ICON, Param.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_POINT_CLOCK_S, Style.OUTER_ICON, Param.class, 1);
        // The H, M and S point-clock types each collect several Styles, while
        // DYNAMIC_POINT_CLOCK_HMS and DYNAMIC_POINT_CLOCK_HM have only OUTER_ICON. For example,
        // get(E3FCFA6D, DYNAMIC_POINT_CLOCK_HMS, FIX_POS_ANALOG_CLOCK_ICON) finds the Type map but
        // returns null at the Style level.
        add(Magic.E3FCFA6D, Type.DYNAMIC_POINT_CLOCK_H, Style.FIX_POS_ANALOG_CLOCK_ICON, ParamFixPosAnalogClockIcon.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_POINT_CLOCK_M, Style.FIX_POS_ANALOG_CLOCK_ICON, ParamFixPosAnalogClockIcon.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_POINT_CLOCK_S, Style.FIX_POS_ANALOG_CLOCK_ICON, ParamFixPosAnalogClockIcon.class, 1);

        // From here the firstPresentVersion values vary. DYNAMIC_ICON and DYNAMIC_MULTI_BG stay at
        // 1, SINGLE_ANALOG_CLOCK_ICON uses 3, the packed-16 style 4 and the packed-8 style 5.
        // SINGLE_ANALOG_CLOCK_ICON reuses ParamFixPosAnalogClockIcon rather than a class of its
        // own.
        add(Magic.E3FCFA6D, Type.DYNAMIC_ICON, Style.DYNAMIC_FLUSH, ParamDynamicIcon.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_MULTI_BG, Style.EVENT_DIAL_REFRESH, ParamDynamicIcon.class, 1);
        add(Magic.E3FCFA6D, Type.DYNAMIC_POINT_CLOCK_H, Style.SINGLE_ANALOG_CLOCK_ICON, ParamFixPosAnalogClockIcon.class, 3);
        add(Magic.E3FCFA6D, Type.DYNAMIC_POINT_CLOCK_M, Style.SINGLE_ANALOG_CLOCK_ICON, ParamFixPosAnalogClockIcon.class, 3);
        add(Magic.E3FCFA6D, Type.DYNAMIC_POINT_CLOCK_S, Style.SINGLE_ANALOG_CLOCK_ICON, ParamFixPosAnalogClockIcon.class, 3);
        add(Magic.E3FCFA6D, Type.DYNAMIC_POINT_CLOCK_H, Style.FIX_POS_ANALOG_CLOCK_PACKED_16_ICON, ParamFixPosAnalogClockPacked16Icon.class, 4);
        add(Magic.E3FCFA6D, Type.DYNAMIC_POINT_CLOCK_M, Style.FIX_POS_ANALOG_CLOCK_PACKED_16_ICON, ParamFixPosAnalogClockPacked16Icon.class, 4);
        add(Magic.E3FCFA6D, Type.DYNAMIC_POINT_CLOCK_S, Style.FIX_POS_ANALOG_CLOCK_PACKED_16_ICON, ParamFixPosAnalogClockPacked16Icon.class, 4);
        add(Magic.E3FCFA6D, Type.DYNAMIC_POINT_CLOCK_H, Style.FIX_POS_ANALOG_CLOCK_PACKED_8_ICON, ParamFixPosAnalogClockPacked8Icon.class, 5);
        add(Magic.E3FCFA6D, Type.DYNAMIC_POINT_CLOCK_M, Style.FIX_POS_ANALOG_CLOCK_PACKED_8_ICON, ParamFixPosAnalogClockPacked8Icon.class, 5);
        add(Magic.E3FCFA6D, Type.DYNAMIC_POINT_CLOCK_S, Style.FIX_POS_ANALOG_CLOCK_PACKED_8_ICON, ParamFixPosAnalogClockPacked8Icon.class, 5);

        // Rows for E3FCFA6C, each with firstPresentVersion 0. The same Type and Style can carry a
        // different Param class than under E3FCFA6D. For example, STATIC_PREVIEW with OUTER_ICON
        // is ParamString here but Param there, so the Magic has to be part of every lookup.
        add(Magic.E3FCFA6C, Type.STATIC_PREVIEW, Style.OUTER_ICON, ParamString.class, 0);
        add(Magic.E3FCFA6C, Type.STATIC_BACKGROUND, Style.OUTER_ICON, ParamString.class, 0);
        // STATIC_NUMSTRING and the SINGLE_CHAR_SINGLE_STYLE and SINGLE_CHAR_SINGLE_COLOR styles
        // appear only under this Magic. Looking any of them up with E3FCFA6D returns null.
        add(Magic.E3FCFA6C, Type.STATIC_NUMSTRING, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 0);
        add(Magic.E3FCFA6C, Type.STATIC_NUMSTRING, Style.SINGLE_CHAR_SINGLE_STYLE, ParamSingleCharSingleStyle.class, 0);
        add(Magic.E3FCFA6C, Type.STATIC_NUMSTRING, Style.SINGLE_CHAR_SINGLE_COLOR, ParamSingleCharSingleColor.class, 0);
        add(Magic.E3FCFA6C, Type.STATIC_ICON, Style.OUTER_ICON, ParamString.class, 0);

        // CALLBACK_INPUT exists only in this table, and so also under E3FCFA6F through the sharing
        // below. Its seven input styles all map to ParamInput.
        add(Magic.E3FCFA6C, Type.CALLBACK_INPUT, Style.INPUT_TP_DOWN, ParamInput.class, 0);
        add(Magic.E3FCFA6C, Type.CALLBACK_INPUT, Style.INPUT_TP_UP, ParamInput.class, 0);
        add(Magic.E3FCFA6C, Type.CALLBACK_INPUT, Style.INPUT_TP_MOVE, ParamInput.class, 0);
        add(Magic.E3FCFA6C, Type.CALLBACK_INPUT, Style.INPUT_TP_LONGPRESS, ParamInput.class, 0);
        add(Magic.E3FCFA6C, Type.CALLBACK_INPUT, Style.INPUT_KEY_DOWN, ParamInput.class, 0);
        add(Magic.E3FCFA6C, Type.CALLBACK_INPUT, Style.INPUT_KEY_UP, ParamInput.class, 0);
        add(Magic.E3FCFA6C, Type.CALLBACK_INPUT, Style.INPUT_KEY_LONGPRESS, ParamInput.class, 0);

        add(Magic.E3FCFA6C, Type.DYNAMIC_BATTERY_LEVEL, Style.OUTER_ICON, ParamString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_BLE_CONNECT, Style.OUTER_ICON, ParamString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_WEATHER_ICON, Style.OUTER_ICON, ParamString.class, 0);
        // DYNAMIC_WEATHER_TEMPERATURE, and DYNAMIC_AIR_PRESS further down, have rows only under
        // this Magic.
        add(Magic.E3FCFA6C, Type.DYNAMIC_WEATHER_TEMPERATURE, Style.OUTER_ICON, ParamString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_WEATHER_TEMPERATURE, Style.OUTER_NUMSTRING, ParamString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_TEMPERATURE, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_TEMPERATURE, Style.TEMPERATURE_WITH_UNIT, ParamString.class, 0);

        add(Magic.E3FCFA6C, Type.DYNAMIC_HEART_RATE, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_HEART_RATE, Style.SINGLE_CHAR_SINGLE_STYLE, ParamSingleCharSingleStyle.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_HEART_RATE, Style.SINGLE_CHAR_SINGLE_COLOR, ParamSingleCharSingleColor.class, 0);

        add(Magic.E3FCFA6C, Type.DYNAMIC_STEPS, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_STEPS, Style.SINGLE_CHAR_SINGLE_STYLE, ParamSingleCharSingleStyle.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_STEPS, Style.SINGLE_CHAR_SINGLE_COLOR, ParamSingleCharSingleColor.class, 0);
        // VALUE_WITH_UINT_NUMSTRING behaves differently by Type. For steps it maps to
        // ParamOuterNumberString and is non-regular. For calories and distances below it maps to
        // ParamIntegerWithUnit and is regular.
        add(Magic.E3FCFA6C, Type.DYNAMIC_STEPS, Style.VALUE_WITH_UINT_NUMSTRING, ParamOuterNumberString.class, 0, false);

        add(Magic.E3FCFA6C, Type.DYNAMIC_YYYY_MM_DD, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_YYYY_MM_DD, Style.SINGLE_CHAR_SINGLE_STYLE, ParamSingleCharSingleStyle.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_YYYY_MM_DD, Style.SINGLE_CHAR_SINGLE_COLOR, ParamSingleCharSingleColor.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_YYYY_MM, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_YYYY_MM, Style.SINGLE_CHAR_SINGLE_STYLE, ParamSingleCharSingleStyle.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_YYYY_MM, Style.SINGLE_CHAR_SINGLE_COLOR, ParamSingleCharSingleColor.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_MM_DD, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_MM_DD, Style.SINGLE_CHAR_SINGLE_STYLE, ParamSingleCharSingleStyle.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_MM_DD, Style.SINGLE_CHAR_SINGLE_COLOR, ParamSingleCharSingleColor.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_YEAR, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_YEAR, Style.SINGLE_CHAR_SINGLE_STYLE, ParamSingleCharSingleStyle.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_YEAR, Style.SINGLE_CHAR_SINGLE_COLOR, ParamSingleCharSingleColor.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_MONTH, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_MONTH, Style.OUTER_ICON, ParamString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_MONTH, Style.SINGLE_CHAR_SINGLE_STYLE, ParamSingleCharSingleStyle.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_MONTH, Style.SINGLE_CHAR_SINGLE_COLOR, ParamSingleCharSingleColor.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_DAY, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_DAY, Style.SINGLE_CHAR_SINGLE_STYLE, ParamSingleCharSingleStyle.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_DAY, Style.SINGLE_CHAR_SINGLE_COLOR, ParamSingleCharSingleColor.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_WEEKDAY, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_WEEKDAY, Style.SINGLE_CHAR_SINGLE_STYLE, ParamSingleCharSingleStyle.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_WEEKDAY, Style.SINGLE_CHAR_SINGLE_COLOR, ParamSingleCharSingleColor.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_WEEKDAY, Style.OUTER_ICON, ParamString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_HH_MM_SS, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_HH_MM_SS, Style.SINGLE_CHAR_SINGLE_STYLE, ParamSingleCharSingleStyle.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_HH_MM_SS, Style.SINGLE_CHAR_SINGLE_COLOR, ParamSingleCharSingleColor.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_HH_MM, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_HH_MM, Style.SINGLE_CHAR_SINGLE_STYLE, ParamSingleCharSingleStyle.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_HH_MM, Style.SINGLE_CHAR_SINGLE_COLOR, ParamSingleCharSingleColor.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_HOUR, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_HOUR, Style.SINGLE_CHAR_SINGLE_STYLE, ParamSingleCharSingleStyle.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_HOUR, Style.SINGLE_CHAR_SINGLE_COLOR, ParamSingleCharSingleColor.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_MINUTE, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_MINUTE, Style.SINGLE_CHAR_SINGLE_STYLE, ParamSingleCharSingleStyle.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_MINUTE, Style.SINGLE_CHAR_SINGLE_COLOR, ParamSingleCharSingleColor.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_SECOND, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_SECOND, Style.SINGLE_CHAR_SINGLE_STYLE, ParamSingleCharSingleStyle.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_SECOND, Style.SINGLE_CHAR_SINGLE_COLOR, ParamSingleCharSingleColor.class, 0);

        add(Magic.E3FCFA6C, Type.DYNAMIC_AIR_PRESS, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_AIR_PRESS, Style.SINGLE_CHAR_SINGLE_STYLE, ParamSingleCharSingleStyle.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_AIR_PRESS, Style.SINGLE_CHAR_SINGLE_COLOR, ParamSingleCharSingleColor.class, 0);


        // Calories and distances here share VALUE_WITH_UINT_NUMSTRING with ParamIntegerWithUnit.
        // Only distances also has OUTER_FLOATSTRING, and both Types have OUTER_NUMSTRING with
        // different regular flags.
        add(Magic.E3FCFA6C, Type.DYNAMIC_CALS, Style.VALUE_WITH_UINT_NUMSTRING, ParamIntegerWithUnit.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_CALS, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_DISTANCES, Style.VALUE_WITH_UINT_NUMSTRING, ParamIntegerWithUnit.class, 0);
        // Both of these distance rows are non-regular, while the VALUE_WITH_UINT_NUMSTRING row for
        // the same Type is regular. Seven E3FCFA6C rows pass false in all.
        add(Magic.E3FCFA6C, Type.DYNAMIC_DISTANCES, Style.OUTER_FLOATSTRING, ParamOuterFloatString.class, 0, false);
        add(Magic.E3FCFA6C, Type.DYNAMIC_DISTANCES, Style.OUTER_NUMSTRING, ParamOuterNumberString.class, 0, false);
        add(Magic.E3FCFA6C, Type.DYNAMIC_AM_PM_ICON, Style.OUTER_ICON, ParamString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_AM_PM_ICON, Style.OUTER_NUMSTRING, ParamString.class, 0, false);
        add(Magic.E3FCFA6C, Type.DYNAMIC_POINT_CLOCK_HMS, Style.OUTER_ICON, ParamString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_POINT_CLOCK_HM, Style.OUTER_ICON, ParamString.class, 0);
        // ANALOG_CLOCK_ICON is used for the clock hands only under this Magic and maps back to the
        // base Param class. The E3FCFA6D clock-hand styles have no row here, so a lookup for one
        // of them returns null.
        add(Magic.E3FCFA6C, Type.DYNAMIC_POINT_CLOCK_H, Style.ANALOG_CLOCK_ICON, Param.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_POINT_CLOCK_M, Style.ANALOG_CLOCK_ICON, Param.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_POINT_CLOCK_S, Style.ANALOG_CLOCK_ICON, Param.class, 0);

        // DYNAMIC_ICON with DYNAMIC_FLUSH is regular under E3FCFA6D but non-regular here, so the
        // flag depends on the Magic as well as on the Type and Style.
        add(Magic.E3FCFA6C, Type.DYNAMIC_ICON, Style.DYNAMIC_FLUSH, ParamDynamicIcon.class, 0, false);
        add(Magic.E3FCFA6C, Type.DYNAMIC_ICON, Style.OUTER_NUMSTRING, ParamString.class, 0);
        add(Magic.E3FCFA6C, Type.DYNAMIC_CALS_UNIT, Style.OUTER_ICON, ParamString.class, 0, false);
        // The sharing put that follows needs at least one E3FCFA6C row added before it. Otherwise
        // Map.get returns null and E3FCFA6F would be mapped to null, making every get under it
        // return null. It stores a reference to the inner map, not a copy, so both keys then see
        // the same rows.
        add(Magic.E3FCFA6C, Type.DYNAMIC_DISTANCES_UNIT, Style.OUTER_ICON, ParamString.class, 0, false);

        // E3FCFA6F shares the E3FCFA6C table
        Map.put(Magic.E3FCFA6F, Map.get(Magic.E3FCFA6C));
    }

    /**
     * Shorthand for the common case: it delegates with regular set to true, so every row that
     * passes no flag is regular.
     */
    private static void add(Magic magic, Type type, Style style, Class<? extends Param> paramClass, int firstPresentVersion){
        add(magic, type, style, paramClass, firstPresentVersion, true);
    }

    /**
     * computeIfAbsent fetches or creates the Magic level and then the Type level, and put files a
     * new combination under the Style. Because put replaces, adding the same triple twice would
     * silently keep only the later row. The table as written repeats no triple.
     */
    private static void add(Magic magic, Type type, Style style, Class<? extends Param> paramClass, int firstPresentVersion, boolean regular){
        Map.computeIfAbsent(magic, k -> new HashMap<>())
                .computeIfAbsent(type, t -> new HashMap<>())
                .put(style, new TypeStyleCombination(magic, type, style, firstPresentVersion, paramClass, regular));
    }

    /**
     * Each level is checked before descending, so a missing Magic, Type or Style yields null
     * rather than an exception. A null argument also yields null, because HashMap.get accepts null
     * keys and none are stored. For example, get(E3FCFA6D, STATIC_NUMSTRING, OUTER_NUMSTRING)
     * stops at the Type level. get(E3FCFA6F, DYNAMIC_STEPS, VALUE_WITH_UINT_NUMSTRING) follows the
     * shared table and returns ParamOuterNumberString, version 0, regular false.
     */
    public static TypeStyleCombination get(Magic magic, Type type, Style style){
        Map<Type, Map<Style, TypeStyleCombination>> map = Map.get(magic);
        if (map == null) return null;
        Map<Style, TypeStyleCombination> map1 = map.get(type);
        if (map1 == null) return null;
        return map1.get(style);
    }

    /**
     * Holds the key the row was built with. Rows reached through E3FCFA6F still hold E3FCFA6C
     * here, because the shared table's rows were created with that key.
     */
    public final Magic magic;
    public final Type type;
    public final Style style;
    /**
     * The value given to add: 0 for every E3FCFA6C row, and 1, 3, 4 or 5 for E3FCFA6D rows.
     */
    public final int firstPresentVersion;
    /**
     * Holds only the Class object; nothing in this class creates an instance of it.
     */
    public final Class<? extends Param> paramClass;
    /**
     * True unless the row passed false to the six-argument add.
     */
    public final boolean regular;
    /**
     * All fields are final and set only here, so a combination never changes after add builds it.
     */
    private TypeStyleCombination(Magic magic, Type type, Style style, int firstPresentVersion, Class<? extends Param> paramClass, boolean regular) {
        this.magic = magic;
        this.type = type;
        this.style = style;
        this.firstPresentVersion = firstPresentVersion;
        this.paramClass = paramClass;
        this.regular = regular;
    }
}
