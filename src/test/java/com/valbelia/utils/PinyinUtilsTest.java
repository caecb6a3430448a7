/*
 * Checks PinyinUtils in three ways: names compared by their pinyin strings, surnames read with
 * their surname pronunciation, and place names reduced to capital initials.
 */
package com.valbelia.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PinyinUtilsTest {

    @Test
    public void namesSortByPronunciation() {
        List<String> names = new ArrayList<>(Arrays.asList("张三", "Bob", "李四", "安娜"));
        // The order comes only from String.compareTo on the converted strings. Upper-case letters
        // sort before lower-case ones, and the Chinese names order as an, li, zhang.
        Collections.sort(names, (a, b) -> PinyinUtils.ccs2Pinyin(a).compareTo(PinyinUtils.ccs2Pinyin(b)));
        // "Bob" sorts before the lower-case pinyin, as in the app lists.
        assertEquals(Arrays.asList("Bob", "安娜", "李四", "张三"), names);
    }

    @Test
    public void surnamesUseTheirSurnameReading() {
        assertEquals("zengxiaoming", PinyinUtils.getSurnamePinyin("曾小明"));
        // These first characters read differently when used as surnames, so the expected results
        // are zeng and shan rather than their everyday readings.
        assertEquals("shanli", PinyinUtils.getSurnamePinyin("单立"));
        assertEquals("wangwu", PinyinUtils.getSurnamePinyin("王五"));
    }

    @Test
    public void placeNamesBecomeInitials() throws Exception {
        assertEquals("BJ", PinyinUtils.chineseToPinYinF(null, "北京"));
        // Text that is not Chinese comes back unchanged. A null first argument is accepted for
        // both of these inputs.
        assertEquals("Paris", PinyinUtils.chineseToPinYinF(null, "Paris"));
    }
}
