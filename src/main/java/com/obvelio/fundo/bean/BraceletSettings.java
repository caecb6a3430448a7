/*
 * Gathers a full snapshot of band settings into one immutable object: alarms, reminders,
 * monitoring windows, system options, goals and user profile. Each group is a small nested value
 * class with final public fields. The constructor only stores references, and nothing here checks
 * for null or validates ranges. Nested classes hold their enable switches as int codes rather than
 * booleans.
 */
package com.obvelio.fundo.bean;

public class BraceletSettings {
    /**
     * Stored as passed, not copied, so later changes the caller makes to the array show through
     * here.
     */
    public final AlarmClock[] alarmClocks;
    public final Sedentary sedentary;
    public final UserInfo userInfo;
    /**
     * Boxed so a setting can be absent; unboxing a null one throws NullPointerException.
     */
    public final Integer remindMode;
    public final DoNotDisturb doNotDisturb;
    public final HeartRateMonitoring heartRateMonitoring;
    public final SystemSettings systemSettings;
    public final DrinkWaterRemind drinkWaterRemind;
    public final Integer notificationSettings;
    /**
     * Separate from the Goal inside userInfo; the constructor takes both and does not link them.
     */
    public final Goal goal;
    public final RaiseToWake raiseToWake;
    public final Integer meditation;
    public final SleepSettings sleepSettings;
    public final NightMode nightMode;

    public BraceletSettings(AlarmClock[] alarmClocks, Sedentary sedentary, UserInfo userInfo, Integer remindMode, DoNotDisturb doNotDisturb, HeartRateMonitoring heartRateMonitoring, SystemSettings systemSettings, DrinkWaterRemind drinkWaterRemind, Integer notificationSettings, Goal goal, RaiseToWake raiseToWake, Integer meditation, SleepSettings sleepSettings, NightMode nightMode) {
        this.alarmClocks = alarmClocks;
        this.sedentary = sedentary;
        this.userInfo = userInfo;
        this.remindMode = remindMode;
        this.doNotDisturb = doNotDisturb;
        this.heartRateMonitoring = heartRateMonitoring;
        this.systemSettings = systemSettings;
        this.drinkWaterRemind = drinkWaterRemind;
        this.notificationSettings = notificationSettings;
        this.goal = goal;
        this.raiseToWake = raiseToWake;
        this.meditation = meditation;
        this.sleepSettings = sleepSettings;
        this.nightMode = nightMode;
    }

    /**
     * Sleep window with second precision, where the other windows here stop at minutes.
     */
    public static class SleepSettings {
        public final int fromHour, fromMinute, fromSecond;
        public final int toHour, toMinute, toSecond;

        public SleepSettings(int fromHour, int fromMinute, int fromSecond, int toHour, int toMinute, int toSecond) {
            this.fromHour = fromHour;
            this.fromMinute = fromMinute;
            this.fromSecond = fromSecond;
            this.toHour = toHour;
            this.toMinute = toMinute;
            this.toSecond = toSecond;
        }
    }

    /**
     * The enable switch is an int code, not a boolean, like the other switches in these nested
     * classes.
     */
    public static class NightMode {
        public final int enable;
        public final int fromHour, fromMinute, toHour, toMinute;

        public NightMode(int enable, int fromHour, int fromMinute, int toHour, int toMinute) {
            this.enable = enable;
            this.fromHour = fromHour;
            this.fromMinute = fromMinute;
            this.toHour = toHour;
            this.toMinute = toMinute;
        }
    }

    /**
     * Three int switches stored as given, with no range check.
     */
    public static class RaiseToWake {
        public final int rightHand, enableRaise, enableTurnWrist;

        public RaiseToWake(int rightHand, int enableRaise, int enableTurnWrist) {
            this.rightHand = rightHand;
            this.enableRaise = enableRaise;
            this.enableTurnWrist = enableTurnWrist;
        }
    }

    /**
     * Step target plus a mode code; UserInfo holds its own instance of this type.
     */
    public static class Goal {
        public final int steps, mode;

        public Goal(int steps, int mode) {
            this.steps = steps;
            this.mode = mode;
        }
    }

    /**
     * Window, repeat and interval stored as raw ints; nothing here orders the start against the
     * end.
     */
    public static class DrinkWaterRemind {
        public final int enable, fromHour, fromMinute, toHour, toMinute, repeat, interval;

        public DrinkWaterRemind(int enable, int fromHour, int fromMinute, int toHour, int toMinute, int repeat, int interval) {
            this.enable = enable;
            this.fromHour = fromHour;
            this.fromMinute = fromMinute;
            this.toHour = toHour;
            this.toMinute = toMinute;
            this.repeat = repeat;
            this.interval = interval;
        }
    }

    public static class SystemSettings {
        /**
         * Four int codes stored as given; none are range-checked here.
         */
        public final int language, time_12_24_is12, lockScreenTime, pair;

        public SystemSettings(int language, int time_12_24_is12, int lockScreenTime, int pair) {
            this.language = language;
            this.time_12_24_is12 = time_12_24_is12;
            this.lockScreenTime = lockScreenTime;
            this.pair = pair;
        }
    }

    /**
     * Window and interval kept as raw ints; this class neither validates nor converts them.
     */
    public static class HeartRateMonitoring {
        public final int enable, fromHour, fromMinute, toHour, toMinute, interval;

        public HeartRateMonitoring(int enable, int fromHour, int fromMinute, int toHour, int toMinute, int interval) {
            this.enable = enable;
            this.fromHour = fromHour;
            this.fromMinute = fromMinute;
            this.toHour = toHour;
            this.toMinute = toMinute;
            this.interval = interval;
        }
    }

    /**
     * Quiet window in hours and minutes with an int enable code.
     */
    public static class DoNotDisturb {
        public final int enable, fromHour, fromMinute, toHour, toMinute;

        public DoNotDisturb(int enable, int fromHour, int fromMinute, int toHour, int toMinute) {
            this.enable = enable;
            this.fromHour = fromHour;
            this.fromMinute = fromMinute;
            this.toHour = toHour;
            this.toMinute = toMinute;
        }
    }

    /**
     * Profile values as raw ints together with the user's own Goal.
     */
    public static class UserInfo {
        public final int sex, age, height, weight;
        public final Goal goal;

        public UserInfo(int sex, int age, int height, int weight, Goal goal) {
            this.sex = sex;
            this.age = age;
            this.height = height;
            this.weight = weight;
            this.goal = goal;
        }
    }

    /**
     * This window has hours only; thresholdMinute and thresholdSteps are stored as raw limits.
     */
    public static class Sedentary {
        public final int enable, fromHour, toHour, repeat, thresholdMinute, thresholdSteps;

        public Sedentary(int enable, int fromHour, int toHour, int repeat, int thresholdMinute, int thresholdSteps) {
            this.enable = enable;
            this.fromHour = fromHour;
            this.toHour = toHour;
            this.repeat = repeat;
            this.thresholdMinute = thresholdMinute;
            this.thresholdSteps = thresholdSteps;
        }
    }

}
