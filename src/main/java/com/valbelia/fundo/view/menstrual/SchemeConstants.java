/*
 * Integer scheme types that CycleWeekView switches on to choose cell colors and icons, plus two
 * period-direction strings.
 */
package com.valbelia.fundo.view.menstrual;

public class SchemeConstants {
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_PERIOD = 1;
    public static final int TYPE_PERIOD_EXPERT = 2;
    public static final int TYPE_PREGNANT = 3;
    public static final int TYPE_SECURITY = 4;

    /**
     * SchemeData's default periodType is the same string as PERIOD_COMING.
     */
    public static final String PERIOD_AWAY = "PERIOD_AWAY";
    public static final String PERIOD_COMING = "PERIOD_COMING";
}
