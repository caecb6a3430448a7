/*
 * Groups int codes for map kind, goal kind, workout status, motion type and map display mode. Each
 * group counts from zero, so codes from different groups overlap and only the group a caller
 * expects gives them meaning.
 */
package com.valbelia.fundo.btnotification.newui2.motion;

public class MotionConstants {
    /**
     * 地图类型
     */
    public static final int TYPE_AMAP = 0;
    public static final int TYPE_GOOGLE = 1;

    /**
     * 目标类型
     */
    public static final int TYPE_GOALS_DISTANCE = 0;
    public static final int TYPE_GOALS_DURATION = 1;
    public static final int TYPE_GOALS_CALORIE = 2;

    /**
     * 运动状态
     */
    public static final int STATUS_STOP = 0;
    public static final int STATUS_START = 1;
    public static final int STATUS_PAUSE = 2;
    public static final int STATUS_RESUME = 3;

    /**
     * 运动类型
     */
    public static final int RUNNING = 0;
    public static final int WALKING = 1;
    public static final int RIDING = 2;

    public static final int MODE_NORMAL = 0;
    
    public static final int MODE_SATELLITE = 1;

}
