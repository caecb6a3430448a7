/*
 * Checks that ParameterHelper keeps its parameters in insertion order, leaves out the one added
 * with false, and URL-encodes the values in mapToString.
 */
package com.valbelia.fundo.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

public class ParameterHelperTest {

    @Test
    public void parametersKeepTheirOrderAndAreEncodedInAUrl() {
        // The entry added with false is left out, and the two-argument form is still included,
        // giving type, lang and osModel.
        ParameterHelper helper = new ParameterHelper.Builder()
                .addParameter("type", "2", true)
                .addParameter("lang", "zh-CN", true)
                .addParameter("skipped", "x", false)
                .addParameter("osModel", "Pixel 7&8")
                .build();
        Map<String, String> map = helper.toMap();
        assertEquals(Arrays.asList("type", "lang", "osModel"), Arrays.asList(map.keySet().toArray()));
        // In "Pixel 7&8" the space becomes %20 and the "&" becomes %26, so the value cannot break
        // the pair separators.
        assertEquals("type=2&lang=zh-CN&osModel=Pixel%207%268", helper.mapToString(map));
    }
}
