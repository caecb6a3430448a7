/*
 * Static lookups over three fixed integer lists. The boolean checks test membership. The list
 * builders turn codes into strings for comparison with stored text, and the second one leaves out
 * the types whose distance comes from a track.
 */
package com.valbelia.fundo.btnotification.newui2.sport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Which sport types (the 1-based codes of SportExpandableHistoryAdapterUI2.SECTION_STRINGS_WATCH)
 * have a distance, and which have pace and step content.
 */
public class SportUtils {
    /**
     * Cycling: its distance counts only when the record has a track.
     */
    private static final List<Integer> SPECIAL_SPORT_TYPES = Arrays.asList(11);
    /**
     * Walking, running, mountaineering, trail running, half and full marathon, cycling, indoor
     * walking, hiking and strolling.
     */
    private static final List<Integer> DISTANCE_SPORT_TYPES = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 11, 21, 26, 28);
    /**
     * The types the sport detail shows step, cadence and pace sections for.
     */
    private static final List<Integer> PACE_STEP_SPORT_TYPES = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 21, 24, 26, 28, 31);

    /**
     * True for cycling (11) too, even though its distance counts only with a track.
     */
    public static boolean isShowDistance(int sportType) {
        return DISTANCE_SPORT_TYPES.contains(sportType);
    }

    /**
     * Differs from the distance list: 11 is absent, while 24 and 31 are present.
     */
    public static boolean isShowPaceStepContent(int sportType) {
        return PACE_STEP_SPORT_TYPES.contains(sportType);
    }

    /**
     * The types, as stored text, whose distance comes from a track.
     */
    public static List<String> getSpecialSportTypeList() {
        // A new list on each call, so callers may change it freely. Today it holds only "11".
        List<String> list = new ArrayList<>();
        for (Integer type : SPECIAL_SPORT_TYPES) {
            list.add(String.valueOf(type));
        }
        return list;
    }

    /**
     * The types, as stored text, that show a distance of their own (the special ones left out).
     */
    public static List<String> getShowDistanceSportTypeList() {
        List<String> list = new ArrayList<>();
        for (Integer type : DISTANCE_SPORT_TYPES) {
            // Skips 11, giving "1" to "7", "21", "26" and "28".
            if (!SPECIAL_SPORT_TYPES.contains(type)) {
                list.add(String.valueOf(type));
            }
        }
        return list;
    }
}
