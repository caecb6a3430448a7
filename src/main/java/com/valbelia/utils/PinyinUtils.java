/*
 * Converts Chinese characters to toneless lower-case pinyin with pinyin4j and leaves every other
 * character as it is. pinyin() is the single lookup the three public methods build on, and it
 * takes a character's first reading. That is why getSurnamePinyin consults SURNAMES for the
 * leading character first. FORMAT is shared and set up once, in a static block that runs before
 * any method can use it.
 */
package com.valbelia.utils;

import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.HashMap;
import java.util.Map;

/**
 * Hanyu pinyin of Chinese text, for sorting names and for the place names sent to the watch.
 */
public class PinyinUtils {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as v, so readings contain only the letters a–z.
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /** Surnames read otherwise than their first reading. */
    private static final Map<Character, String> SURNAMES = new HashMap<>();

    static {
        SURNAMES.put('单', "shan");
        SURNAMES.put('曾', "zeng");
        SURNAMES.put('解', "xie");
        SURNAMES.put('仇', "qiu");
        SURNAMES.put('朴', "piao");
        SURNAMES.put('查', "zha");
        SURNAMES.put('区', "ou");
        SURNAMES.put('盖', "ge");
        SURNAMES.put('覃', "qin");
        SURNAMES.put('翟', "zhai");
        SURNAMES.put('乐', "yue");
        SURNAMES.put('沈', "shen");
    }

    /**
     * The first reading of a Chinese character, or null for any other character.
     */
    private static String pinyin(char c) {
        try {
            // pinyin4j gives null for characters that are not Chinese. A character with several
            // readings yields an array, of which only the first is kept.
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            return readings == null || readings.length == 0 ? null : readings[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // Mapped to null, so the character is kept unchanged instead of failing the whole
            // string.
            return null;
        }
    }

    /**
     * The text with each Chinese character replaced by its pinyin; other characters stay:
     * "张三abc" gives "zhangsanabc".
     */
    public static String ccs2Pinyin(String text) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            String reading = pinyin(c);
            // A null reading keeps the original character, so digits, Latin letters and
            // punctuation pass through.
            builder.append(reading == null ? String.valueOf(c) : reading);
        }
        return builder.toString();
    }

    /**
     * Like ccs2Pinyin, but the first character is read as a surname: "曾小明" gives
     * "zengxiaoming".
     */
    public static String getSurnamePinyin(String name) {
        // Guards the charAt(0) below.
        if (name.isEmpty()) {
            return name;
        }
        String surname = SURNAMES.get(name.charAt(0));
        if (surname == null) {
            return ccs2Pinyin(name);
        }
        // Only the surname uses the table; the rest of the name still gets first readings.
        return surname + ccs2Pinyin(name.substring(1));
    }

    /**
     * The upper-case initials of the Chinese characters, other characters unchanged: "北京" gives
     * "BJ".
     */
    public static String chineseToPinYinF(Context context, String text) throws BadHanyuPinyinOutputFormatCombination {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            String reading = pinyin(c);
            // Each Chinese character adds one letter, the upper-cased first letter of its reading;
            // "北京2" gives "BJ2".
            builder.append(reading == null ? c : Character.toUpperCase(reading.charAt(0)));
        }
        return builder.toString();
    }
}
