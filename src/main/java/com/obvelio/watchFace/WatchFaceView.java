/*
 * Renders a watch face description as layered bitmaps on an Android view, scaled to fit the view
 * while keeping its aspect ratio. Callers push sensor, weather and setting values through setters
 * into fields that the drawing code reads. No setter repaints; instead, each onDraw that has a
 * face queues another redraw 40 ms later through RefreshHandler, so new values appear on a
 * following frame. Each frame reads the clock once and paints black, then the background, the
 * static items and the dynamic items. drawItem routes each item by type and then by style to a
 * helper that turns a value into icon indices and positions. All bitmap output goes through one
 * shared Matrix, and animated icons keep per-item state in a map whose timers post to the same
 * handler.
 */
package com.obvelio.watchFace;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.obvelio.watchFace.item.Icon;
import com.obvelio.watchFace.item.Item;
import com.obvelio.watchFace.item.Point;
import com.obvelio.watchFace.item.Type;
import com.obvelio.watchFace.item.param.ParamDynamicIcon;
import com.obvelio.watchFace.item.param.ParamFixPosAnalogClockIcon;
import com.obvelio.watchFace.item.param.ParamFixPosAnalogClockPacked16Icon;
import com.obvelio.watchFace.item.param.ParamFixPosAnalogClockPacked8Icon;
import com.obvelio.watchFace.item.param.ParamFixPosNumStr;
import com.obvelio.watchFace.item.param.ParamOuterFloatString;
import com.obvelio.watchFace.item.param.ParamOuterNumberString;
import com.obvelio.watchFace.item.param.ParamSimpleProgressBar;
import com.obvelio.watchFace.item.param.ParamString;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WatchFaceView extends View {

    private static final String TAG = WatchFaceView.class.getSimpleName();

    /**
     * View size in pixels as last measured; the 240 defaults apply only until onMeasure runs with
     * a watch face set.
     */
    private int width = 240, height = 240;
    /**
     * Factor from face coordinates to view pixels, set in onMeasure to the smaller of the two axis
     * ratios so the face fits without distortion; every draw helper multiplies positions and sizes
     * by it.
     */
    private float scale = 1.0f;

    /**
     * Face being shown; while null, measuring falls back to the View default and onDraw returns
     * without painting or queueing another frame.
     */
    private WatchFace watchFace;

    /**
     * Set to true on each measure and set back to true after the static items are drawn, so static
     * items are painted on every frame that has a face.
     */
    private boolean shouldDrawStaticItem = true;

    /**
     * Per-item animation state for dynamic icon items, created on first draw and shared between
     * drawDynamicIcon and the timer messages of RefreshHandler.
     */
    private static class DynamicItemRefreshParam {
        /**
         * Set by RefreshHandler.stop so that a tick message already taken from the queue does not
         * reschedule itself.
         */
        private boolean destroyed;
        /**
         * Frame period in milliseconds, held as an unsigned 32-bit value: 0 means advance only
         * after a screen-off notice, 0xFFFFFFFF means advance on every drawn frame, and anything
         * else is the timer delay.
         */
        private long interval;
        /**
         * Set by a timer tick and cleared by the next draw, so several ticks between two draws
         * still advance only one frame.
         */
        private boolean iconIdxShouldInc;
        /**
         * Frame counter; the drawn icon is iconIdx modulo the item's resCount.
         */
        private int iconIdx;
    }

    /**
     * Keyed by Item so each animated item keeps its own counter across frames; cleared together
     * with its timers whenever a new face is set.
     */
    private final Map<Item, DynamicItemRefreshParam> dynamicItemRefreshParamMap = new HashMap<>();
    /**
     * Drives both the redraw loop and the animation timers; every constructor builds it, and it
     * holds the view only weakly.
     */
    private final RefreshHandler refreshHandler;

    /**
     * Consumed by the next onDraw, which resets it after all items are drawn, so an interval-0
     * icon advances at most one frame per draw in which it is set.
     */
    private boolean isScreenTurnedOffOnce;

    /**
     * Snapshot taken at the start of each onDraw; drawItem reads date fields from it, so it holds
     * a current value only while a frame is being drawn.
     */
    private Calendar calendar;
    /**
     * timeH12 is always Calendar.HOUR (0 to 11) and feeds the analog hour hand; timeH holds
     * HOUR_OF_DAY instead in 24-hour mode and feeds the digital clock items.
     */
    private int timeH, timeH12, timeM, timeS, timeMs;

    /**
     * Face size in face coordinates from the last measure; the 16-icon hand layouts mirror
     * positions about its centre.
     */
    private int faceW, faceH;

    /**
     * Chooses the hour field used by digital items and decides whether AM/PM icons are drawn at
     * all.
     */
    private boolean hourModeIs12;

    /**
     * A goal of 0 makes the step progress bar fall back to 10000.
     */
    private long steps, stepsGoal;
    /**
     * A goal below 0.000001 makes the calorie progress bar fall back to 300.
     */
    private double calories, caloriesGoal;
    /**
     * A goal below 0.000001 makes the distance progress bar fall back to 7.
     */
    private double distance, distanceGoal;
    /**
     * Used as a 0 to 100 value: icon styles divide it into bands of 20, and bar styles treat 100
     * as full.
     */
    private int batteryPercent;
    private int heartRate;
    private int airPressure;

    /**
     * Nonzero selects the second icon set in unit, weekday and AM/PM items when the item has
     * enough icons to hold one.
     */
    private int languageMode;
    private boolean btConnected;
    /**
     * Picks the metric or imperial unit icon and the C or F suffix on temperatures.
     */
    private boolean useMetric;

    /**
     * Used directly as an icon index by weather items, so it must be below that item's icon count.
     */
    private int weatherPhenomenon;
    private int weatherTemperatureCurrent, weatherTemperatureLow, weatherTemperatureHigh;

    /**
     * Every constructor only creates the handler; the remaining setup happens in setWatchFace and
     * onMeasure.
     */
    public WatchFaceView(Context context) {
        super(context);
        refreshHandler = new RefreshHandler(this);
    }

    public WatchFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshHandler = new RefreshHandler(this);
    }

    public WatchFaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshHandler = new RefreshHandler(this);
    }

    public WatchFaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        refreshHandler = new RefreshHandler(this);
    }

    /**
     * Marks that the screen went off; interval-0 dynamic icons step one frame on the next draw. No
     * redraw is requested here.
     */
    public void setScreenTurnedOffOnce(boolean screenTurnedOffOnce) {
        isScreenTurnedOffOnce = screenTurnedOffOnce;
    }

    public void setLanguageMode(int languageMode) {
        this.languageMode = languageMode;
    }

    /**
     * Like the other value setters, this only stores the value; the running 40 ms redraw loop
     * picks it up on a later frame.
     */
    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public void setBtConnected(boolean btConnected) {
        this.btConnected = btConnected;
    }

    public void setHourModeIs12(boolean hourModeIs12) {
        this.hourModeIs12 = hourModeIs12;
    }

    public void setSteps(long steps) {
        this.steps = steps;
    }

    public void setStepsGoal(long stepsGoal) {
        this.stepsGoal = stepsGoal;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public void setCaloriesGoal(double caloriesGoal) {
        this.caloriesGoal = caloriesGoal;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setDistanceGoal(double distanceGoal) {
        this.distanceGoal = distanceGoal;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public void setUseMetric(boolean useMetric) {
        this.useMetric = useMetric;
    }

    public void setWeatherPhenomenon(int weatherPhenomenon) {
        this.weatherPhenomenon = weatherPhenomenon;
    }

    public void setWeatherTemperatureCurrent(int weatherTemperatureCurrent) {
        this.weatherTemperatureCurrent = weatherTemperatureCurrent;
    }

    public void setWeatherTemperatureLow(int weatherTemperatureLow) {
        this.weatherTemperatureLow = weatherTemperatureLow;
    }

    public void setWeatherTemperatureHigh(int weatherTemperatureHigh) {
        this.weatherTemperatureHigh = weatherTemperatureHigh;
    }

    public void setWatchFace(WatchFace watchFace) {
        this.watchFace = watchFace;

        // Must run before the new items are drawn, because the map holds state and pending timer
        // messages for the old face's items; afterwards the new face's icons start from index 0.
        clearDynamicIconTimer();

        // Re-measure because the new face may have a different size and therefore a different
        // scale.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        shouldDrawStaticItem = true;

        // Without a face there is nothing to size against, so the standard View measurement
        // applies and scale keeps its previous value.
        if (watchFace == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        faceW = watchFace.getW();
        faceH = watchFace.getH();
        // Each axis is first sized independently; the aspect correction below then shrinks one of
        // them.
        width = getDefaultSize2(faceW, widthMeasureSpec);
        height = getDefaultSize2(faceH, heightMeasureSpec);

        // Example: a 240x240 face in an exact 480x360 spec gives ratios 2.0 and 1.5, so scale is
        // 1.5 and both sides become 360.
        scale = Math.min(width * 1.0f / faceW, height * 1.0f / faceH);
        // Within 1% of 1.0 the spec sizes are kept as measured, so a 240x240 face in a 241x240
        // slot draws at scale 1.0 in a view 241 pixels wide.
        if (Math.abs(scale - 1.0f) > 0.01) {
            width = Math.round(faceW * scale);
            height = Math.round(faceH * scale);
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Like View.getDefaultSize, except that AT_MOST returns the smaller of the face size and the
     * limit rather than the limit itself, so under an AT_MOST spec the face is not stretched past
     * its native size; an unknown mode keeps the face size.
     */
    private static int getDefaultSize2(int size, int measureSpec) {
        int result = size;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = size;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(size, specSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (watchFace == null) {
            return;
        }

        // One Calendar per frame, so every item in the frame sees the same instant.
        calendar = Calendar.getInstance();
        // Calendar.HOUR runs 0 to 11, so twelve o'clock shows as 00 on digital items in 12-hour
        // mode.
        timeH = timeH12 = calendar.get(Calendar.HOUR);
        if (!hourModeIs12) timeH = calendar.get(Calendar.HOUR_OF_DAY);
        timeM = calendar.get(Calendar.MINUTE);
        timeS = calendar.get(Calendar.SECOND);
        // Milliseconds let the rotated second hand move between whole seconds.
        timeMs = calendar.get(Calendar.MILLISECOND);

        // clear background
        canvas.drawColor(0xFF000000);

        // draw background
        if (watchFace.background != null
                && watchFace.background.icons != null && watchFace.background.icons.length > 0) {
            // Only the first background icon is used, and it is drawn before all items so every
            // item paints over it.
            drawIcon(canvas, watchFace.background.icons[0],
                    watchFace.background.pos.x, watchFace.background.pos.y);
        }

        // Static items are drawn before dynamic ones; within each array, later items paint over
        // earlier ones.
        if (shouldDrawStaticItem) {
            if (watchFace.staticItems != null && watchFace.staticItems.length > 0) {
                for (Item item : watchFace.staticItems) {
                    drawItem(canvas, item);
                }
            }
            shouldDrawStaticItem = true;
        }

        if (watchFace.dynamicItems != null && watchFace.dynamicItems.length > 0) {
            for (Item item : watchFace.dynamicItems) {
                drawItem(canvas, item);
            }
        }

        // Reset only after every item has been drawn, so each interval-0 icon in this frame sees
        // the same notice.
        isScreenTurnedOffOnce = false;

        // Keeps the frame loop going: message 1 arrives in 40 ms and asks for another invalidate,
        // giving at most about 25 frames a second while frames keep being drawn.
        refreshHandler.invalidateDelayed(40);
    }

    /**
     * Dispatches on item type; the helpers called here then switch on item.style, and a type or
     * style with no case draws nothing.
     */
    private void drawItem(Canvas canvas, Item item) {
        switch (item.type) {
            case STATIC_PREVIEW:
            case STATIC_BACKGROUND:
            case STATIC_ICON:
                // Static types draw only their first icon at the item position.
                drawIcon(canvas, item.icons[0], item.pos.x, item.pos.y);
                break;
            case STATIC_NUMSTRING:
                // A static number string always renders the value 0, using a glyph set of the ten
                // digits plus minus and plus.
                drawOuterNumberString(canvas, item,
                        (ParamOuterNumberString) item.param, "0123456789-+", 0, null, null);
                break;
            case DYNAMIC_MULTI_BG:
                drawDynamicIcon(canvas, item);
                break;
            case DYNAMIC_BATTERY_LEVEL:
                drawBatteryLevel(canvas, item, batteryPercent);
                break;
            case DYNAMIC_BLE_CONNECT:
                // Icon 1 when connected, icon 0 otherwise.
                drawIcon(canvas, item.icons[btConnected ? 1 : 0],
                        item.pos.x, item.pos.y);
                break;
            case DYNAMIC_HEART_RATE:
                drawHeartRate(canvas, item, heartRate);
                break;
            case DYNAMIC_DISTANCES:
                drawDistancesOrConsume(canvas, item, distance);
                break;
            case DYNAMIC_DISTANCES_UNIT:
                // Distance and calorie units share drawUnit, so both use the same metric/imperial
                // and language icon layout.
                drawUnit(canvas, item, useMetric, languageMode);
                break;
            case DYNAMIC_STEPS:
                drawSteps(canvas, item, steps);
                break;
            case DYNAMIC_CALS:
                drawDistancesOrConsume(canvas, item, calories);
                break;
            case DYNAMIC_CALS_UNIT:
                drawUnit(canvas, item, useMetric, languageMode);
                break;
            case DYNAMIC_YEAR:
                drawYear(canvas, item, calendar.get(Calendar.YEAR));
                break;
            case DYNAMIC_MONTH:
                // Calendar.MONTH is 0-based, so 1 is added to get 1 to 12.
                drawMonth(canvas, item, calendar.get(Calendar.MONTH) + 1);
                break;
            case DYNAMIC_DAY:
                drawDay(canvas, item, calendar.get(Calendar.DAY_OF_MONTH));
                break;
            case DYNAMIC_YYYY_MM_DD:
                drawYearMonthDay(canvas, item,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH));
                break;
            case DYNAMIC_YYYY_MM:
                drawYearMonth(canvas, item,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
                break;
            case DYNAMIC_MM_DD:
                drawMonthDay(canvas, item,
                        calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
                break;
            case DYNAMIC_WEEKDAY:
                /*
                 * Calendar.DAY_OF_WEEK: Sunday->1 Monday->2 ... Saturday->7
                 *
                 * the icons run from Monday to Sunday
                 */
                drawWeekDay(canvas, item, calendar.get(Calendar.DAY_OF_WEEK));
                break;
            case DYNAMIC_HOUR:
                drawDigitClockHMS(canvas, item, timeH);
                break;
            case DYNAMIC_MINUTE:
                drawDigitClockHMS(canvas, item, timeM);
                break;
            case DYNAMIC_SECOND:
                drawDigitClockHMS(canvas, item, timeS);
                break;
            case DYNAMIC_HH_MM:
                drawDigitClockHHMM(canvas, item, timeH, timeM);
                break;
            case DYNAMIC_HH_MM_SS:
                drawDigitClockHHMMSS(canvas, item, timeH, timeM, timeS);
                break;
            case DYNAMIC_AM_PM_ICON:
                // true means AM; drawAmPm uses it to pick the first icon of a pair.
                drawAmPm(canvas, item, calendar.get(Calendar.AM_PM) == Calendar.AM);
                break;
            case DYNAMIC_POINT_CLOCK_H:
                // Maps hour and minute onto a 0..59 dial step: 3:30 gives (3*60+30)/12 = 17, and
                // the second argument (30 % 12)*60/12 = 30 adds 3 degrees on a rotated hand, for
                // 17*6+3 = 105 degrees.
                drawPointClockHMS(canvas, item,
                        (timeH12 * 60 + timeM) / 12,
                        timeM % 12 * 60 / 12);
                break;
            case DYNAMIC_POINT_CLOCK_M:
                // The minute is the step and each second adds 0.1 degree, so 20 minutes 30 seconds
                // rotates to 123 degrees.
                drawPointClockHMS(canvas, item, timeM, timeS);
                break;
            case DYNAMIC_POINT_CLOCK_S:
                // Milliseconds are scaled to 0..59, so 500 ms gives 30 and adds 3 degrees to a
                // rotated second hand.
                drawPointClockHMS(canvas, item, timeS, (timeMs * 60 / 1000));
                break;
            case DYNAMIC_WEATHER_ICON:
                drawWeatherPhenomenon(canvas, item, weatherPhenomenon);
                break;
            case DYNAMIC_TEMPERATURE:
                drawTemperature(canvas, item, weatherTemperatureCurrent);
                break;
            case DYNAMIC_TEMPERATURE_RANGE:
                drawTemperatureRange(canvas, item,
                        weatherTemperatureLow, weatherTemperatureHigh);
                break;
            case DYNAMIC_WEATHER_TEMPERATURE:
                drawTemperature(canvas, item, weatherTemperatureCurrent);
                break;
            case DYNAMIC_ICON:
                drawDynamicIcon(canvas, item);
                break;
            case DYNAMIC_AIR_PRESS:
                drawAirPressure(canvas, item, airPressure);
                break;
        }
    }

    private void drawBatteryLevel(Canvas canvas, Item item, int batteryPercent) {
        int idx;
        switch (item.style) {
            case OUTER_ICON:
                // Bands of 20 percent: 45 gives icon 2, and 100 gives 5, which the clamp below
                // turns into the last icon when fewer than six exist.
                idx = batteryPercent / 20;
                if (idx >= item.resCount) {
                    idx = item.resCount - 1;
                }
                drawIcon(canvas, item.icons[idx], item.pos.x, item.pos.y);
                break;
            case SIMPLE_PROGRESS:
                // Uses the overload that takes no param, so a full bar is always 100 whatever max
                // the item param holds.
                drawSimpleProgressBar(canvas, item, 100, batteryPercent);
                break;
        }
    }

    private void drawHeartRate(Canvas canvas, Item item, int heartRate) {
        switch (item.style) {
            case SIMPLE_PROGRESS:
                // The heart rate bar is scaled to the param max, or to 200 when that max is -1.
                drawSimpleProgressBar(canvas, item,
                        (ParamSimpleProgressBar) item.param, 200, heartRate);
                break;
            case OUTER_NUMSTRING:
                drawOuterNumberString(canvas, item,
                        (ParamOuterNumberString) item.param, "0123456789", heartRate,
                        null, null);
                break;
            case FIX_POS_NUMSTRING:
                drawFixPosNumberString(canvas, item,
                        (ParamFixPosNumStr) item.param, "0123456789", heartRate, null);
                break;
        }
    }

    private void drawSteps(Canvas canvas, Item item, long steps) {
        switch (item.style) {
            case SIMPLE_PROGRESS:
                drawSimpleProgressBar(canvas, item,
                        (ParamSimpleProgressBar) item.param,
                        stepsGoal == 0 ? 10000 : stepsGoal, steps);
                break;
            case OUTER_NUMSTRING:
            // Both styles draw the step count as a digit string with no fixed length, so alignment
            // uses param.stringLength.
            case VALUE_WITH_UINT_NUMSTRING:
                drawOuterNumberString(canvas, item,
                        (ParamOuterNumberString) item.param, "0123456789", steps,
                        null, null);
                break;
            case FIX_POS_NUMSTRING:
                drawFixPosNumberString(canvas, item,
                        (ParamFixPosNumStr) item.param, "0123456789", steps, null);
                break;
        }
    }

    private void drawDistancesOrConsume(Canvas canvas, Item item, double value) {
        long intValue;
        switch (item.style) {
            case SIMPLE_PROGRESS:
                // Goal and value are both multiplied by 1000 and rounded so the long-based bar
                // keeps three decimals: 3.5 of a goal of 7 becomes 3500 of 7000, which is half the
                // icons.
                if (item.type == Type.DYNAMIC_DISTANCES) {
                    intValue = Math.round(1000 * (distanceGoal < 0.000001 ? 7 : distanceGoal));
                } else {
                    intValue = Math.round(1000 * (caloriesGoal < 0.000001 ? 300 : caloriesGoal));
                }
                drawSimpleProgressBar(canvas, item,
                        (ParamSimpleProgressBar) item.param,
                        intValue, Math.round(value * 1000));
                break;
            case OUTER_NUMSTRING:
                String content;
                String prefix;
                // Fewer than 11 icons means there is no dot glyph, so the value is rounded to a
                // whole number.
                if (item.resCount < 11) {
                    content = "0123456789";
                    prefix = String.format(Locale.ENGLISH, "%d", Math.round(value));
                } else {
                    content = "0123456789.";
                    // One decimal: 3.46 becomes 35 and then "3.5"; 0.06 becomes 1, then ".1", then
                    // "0.1"; anything that rounds to 0 stays "0".
                    intValue = Math.round(value * 10);
                    prefix = String.format(Locale.ENGLISH, "%d", intValue);
                    if (intValue > 0) {
                        prefix = prefix.substring(0, prefix.length() - 1) +
                                '.' + prefix.substring(prefix.length() - 1);
                        if (prefix.startsWith(".")) {
                            prefix = '0' + prefix;
                        }
                    }
                }
                drawString(canvas, item,
                        (ParamString) item.param, content, prefix, null);
                break;
            case FIX_POS_NUMSTRING:
                // 11 icons is one shared glyph set that includes the dot, and 44 or more gives
                // drawFixPosString at least four sets of 11; any other count uses whole numbers
                // and the digit-only set.
                if (item.resCount == 11 || item.resCount >= 44) {
                    content = "0123456789.";
                    intValue = Math.round(value * 10);
                    prefix = String.format(Locale.ENGLISH, "%d", intValue);
                    if (intValue > 0) {
                        prefix = prefix.substring(0, prefix.length() - 1) +
                                '.' + prefix.substring(prefix.length() - 1);
                        if (prefix.startsWith(".")) {
                            prefix = '0' + prefix;
                        }
                    }
                } else {
                    content = "0123456789";
                    prefix = String.format(Locale.ENGLISH, "%d", Math.round(value));
                }
                drawFixPosString(canvas, item,
                        (ParamFixPosNumStr) item.param, content, prefix, null);
                break;
            case OUTER_FLOATSTRING:
                // The same param is cast to ParamOuterFloatString here and to ParamString below,
                // so it must be an instance of both.
                ParamOuterFloatString paramOfs = (ParamOuterFloatString) item.param;
                intValue = 1;
                // Builds 10 to the power fractionPartCount, for example 100 for two digits.
                for (int i = 0; i < paramOfs.fractionPartCount; i++) {
                    intValue *= 10;
                }
                // Example: 2.345 with 2 fraction digits gives 235, shown as "2.35". A value below
                // 0.01 gives "0.05" only if it is at least 1 after scaling, and 7 gives "7.00". A
                // value with fewer digits than fractionPartCount, such as 5 with 2 digits, is
                // padded with leading zeros first.
                intValue = Math.round(intValue * value);
                prefix = String.format(Locale.ENGLISH, "%d", intValue);
                // A zero result or zero fraction digits leaves the plain integer string, so 0
                // shows as "0" rather than "0.00".
                if (intValue > 0 && paramOfs.fractionPartCount > 0) {
                    while (prefix.length() < paramOfs.fractionPartCount) prefix = '0' + prefix;
                    prefix = prefix.substring(0, prefix.length() - paramOfs.fractionPartCount) +
                            '.' + prefix.substring(prefix.length() - paramOfs.fractionPartCount);
                    if (prefix.startsWith(".")) {
                        prefix = '0' + prefix;
                    }
                }
                drawString(canvas, item,
                        (ParamString) item.param, "0123456789.", prefix, null);
                break;
        }
    }

    private void drawUnit(Canvas canvas, Item item, boolean useMetric, int languageMode) {
        switch (item.style) {
            case OUTER_ICON:
                // Icons 0 and 1 are metric and imperial; with at least four icons and a nonzero
                // languageMode the pair at 2 and 3 is used instead.
                if (item.resCount < 4 || languageMode == 0) {
                    drawIcon(canvas, item.icons[useMetric ? 0 : 1], item.pos.x, item.pos.y);
                } else {
                    drawIcon(canvas, item.icons[2 + (useMetric ? 0 : 1)], item.pos.x, item.pos.y);
                }
                break;
        }
    }

    private void drawYear(Canvas canvas, Item item, int year) {
        // Length 4 is the alignment box for drawString and the position cap for drawFixPosString.
        String value = String.format(Locale.ENGLISH, "%d", year);
        switch (item.style) {
            case OUTER_NUMSTRING:
                drawString(canvas, item,
                        (ParamString) item.param, "0123456789", value, 4);
                break;
            case FIX_POS_NUMSTRING:
                drawFixPosString(canvas, item,
                        (ParamFixPosNumStr) item.param, "0123456789", value, 4);
                break;
        }
    }

    private void drawMonth(Canvas canvas, Item item, int month) {
        switch (item.style) {
            case OUTER_ICON:
                // Twelve-icon style indexed by month, so month 1 draws icon 0.
                drawIcon(canvas, item.icons[month - 1], item.pos.x, item.pos.y);
                break;
            case OUTER_NUMSTRING:
                drawString(canvas, item,
                        (ParamString) item.param, "0123456789",
                        String.format(Locale.ENGLISH, "%02d", month), 2);
                break;
            case FIX_POS_NUMSTRING:
                drawFixPosString(canvas, item,
                        (ParamFixPosNumStr) item.param, "0123456789",
                        String.format(Locale.ENGLISH, "%02d", month), 2);
                break;
        }
    }

    private void drawDay(Canvas canvas, Item item, int day) {
        String value = String.format(Locale.ENGLISH, "%02d", day);
        switch (item.style) {
            case OUTER_NUMSTRING:
                drawString(canvas, item, (ParamString) item.param, "0123456789", value, 2);
                break;
            case FIX_POS_NUMSTRING:
                drawFixPosString(canvas, item, (ParamFixPosNumStr) item.param, "0123456789", value, 2);
                break;
        }
    }

    private void drawYearMonthDay(Canvas canvas, Item item, int year, int month, int day) {
        String content;
        String prefix;
        int length;
        switch (item.style) {
            case OUTER_NUMSTRING:
            case VALUE_WITH_UINT_NUMSTRING:
                // With at least 11 icons the glyph set gains '-' at index 10 and the ten-character
                // dashed form is used; otherwise the eight digits run together.
                if (item.resCount < 11) {
                    content = "0123456789";
                    prefix = String.format(Locale.ENGLISH, "%04d%02d%02d", year, month, day);
                    length = 8;
                } else {
                    content = "0123456789-";
                    prefix = String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month, day);
                    length = 10;
                }
                drawString(canvas, item, (ParamString) item.param, content, prefix, length);
                break;
            case FIX_POS_NUMSTRING:
                // 11 is one shared set that includes the dash, and 110 or more gives
                // drawFixPosString ten sets of 11, one per character position.
                if (item.resCount == 11 || item.resCount >= 110) {
                    content = "0123456789-";
                    prefix = String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month, day);
                    length = 10;
                } else {
                    content = "0123456789";
                    prefix = String.format(Locale.ENGLISH, "%04d%02d%02d", year, month, day);
                    length = 8;
                }
                drawFixPosString(canvas, item,
                        (ParamFixPosNumStr) item.param, content, prefix, length);
                break;
        }
    }

    private void drawYearMonth(Canvas canvas, Item item, int year, int month) {
        String content;
        String prefix;
        int length;
        switch (item.style) {
            case OUTER_NUMSTRING:
                if (item.resCount < 11) {
                    content = "0123456789";
                    prefix = String.format(Locale.ENGLISH, "%04d%02d", year, month);
                    length = 6;
                } else {
                    content = "0123456789-";
                    prefix = String.format(Locale.ENGLISH, "%04d-%02d", year, month);
                    length = 7;
                }
                drawString(canvas, item, (ParamString) item.param, content, prefix, length);
                break;
            case FIX_POS_NUMSTRING:
                // 77 is seven sets of 11, one per character of the seven-character dashed form.
                if (item.resCount == 11 || item.resCount >= 77) {
                    content = "0123456789-";
                    prefix = String.format(Locale.ENGLISH, "%04d-%02d", year, month);
                    length = 7;
                } else {
                    content = "0123456789";
                    prefix = String.format(Locale.ENGLISH, "%04d%02d", year, month);
                    length = 6;
                }
                drawFixPosString(canvas, item,
                        (ParamFixPosNumStr) item.param, content, prefix, length);
                break;
        }
    }

    private void drawMonthDay(Canvas canvas, Item item, int month, int day) {
        String content;
        String prefix;
        int length;
        switch (item.style) {
            // OUTER_ICON is handled like OUTER_NUMSTRING here, so its param must also be a
            // ParamString.
            case OUTER_ICON:
            case OUTER_NUMSTRING:
                if (item.resCount < 11) {
                    content = "0123456789";
                    prefix = String.format(Locale.ENGLISH, "%02d%02d", month, day);
                    length = 4;
                } else {
                    content = "0123456789-";
                    prefix = String.format(Locale.ENGLISH, "%02d-%02d", month, day);
                    length = 5;
                }
                drawString(canvas, item, (ParamString) item.param, content, prefix, length);
                break;
            case FIX_POS_NUMSTRING:
                // 55 is five sets of 11, one per character of the five-character dashed form.
                if (item.resCount == 11 || item.resCount >= 55) {
                    content = "0123456789-";
                    prefix = String.format(Locale.ENGLISH, "%02d-%02d", month, day);
                    length = 5;
                } else {
                    content = "0123456789";
                    prefix = String.format(Locale.ENGLISH, "%02d%02d", month, day);
                    length = 4;
                }
                drawFixPosString(canvas, item,
                        (ParamFixPosNumStr) item.param, content, prefix, length);
                break;
        }
    }

    private void drawWeekDay(Canvas canvas, Item item, int dayOfWeek) {
        switch (item.style) {
            case OUTER_ICON:
                // Fourteen icons hold two languages of seven each; the second week starts at index
                // 7.
                if (item.resCount < 14 || languageMode == 0) {
                    // Example: Monday 2 gives (2+5)%7 = 0, Saturday 7 gives 5, and Sunday 1 gives
                    // 6.
                    drawIcon(canvas, item.icons[(dayOfWeek + 5) % 7], item.pos.x, item.pos.y);
                } else {
                    drawIcon(canvas, item.icons[7 + (dayOfWeek + 5) % 7], item.pos.x, item.pos.y);
                }
                break;
        }
    }

    private void drawDigitClockHMS(Canvas canvas, Item item, int value) {
        // Two-digit zero padding, so 7 draws as "07"; a value above 99 would produce three
        // characters.
        String content = String.format(Locale.ENGLISH, "%02d", value);
        switch (item.style) {
            case OUTER_NUMSTRING:
                drawString(canvas, item, (ParamString) item.param, "0123456789", content, 2);
                break;
            case FIX_POS_NUMSTRING:
                drawFixPosString(canvas, item, (ParamFixPosNumStr) item.param, "0123456789", content, 2);
                break;
        }
    }

    private void drawDigitClockHHMM(Canvas canvas, Item item, int value1, int value2) {
        String prefix;
        String content;
        int length;
        switch (item.style) {
            case OUTER_NUMSTRING:
            case OUTER_ICON:
                // With at least 11 icons the glyph set gains ':' at index 10 and the colon form
                // "HH:MM" is used.
                if (item.resCount < 11) {
                    content = "0123456789";
                    prefix = String.format(Locale.ENGLISH, "%02d%02d", value1, value2);
                    length = 4;
                } else {
                    content = "0123456789:";
                    prefix = String.format(Locale.ENGLISH, "%02d:%02d", value1, value2);
                    length = 5;
                }
                drawString(canvas, item, (ParamString) item.param, content, prefix, length);
                break;
            case FIX_POS_NUMSTRING:
                // 55 is five sets of 11, one per character of "HH:MM".
                if (item.resCount == 11 || item.resCount >= 55) {
                    content = "0123456789:";
                    prefix = String.format(Locale.ENGLISH, "%02d:%02d", value1, value2);
                    length = 5;
                } else {
                    content = "0123456789";
                    prefix = String.format(Locale.ENGLISH, "%02d%02d", value1, value2);
                    length = 4;
                }
                drawFixPosString(canvas, item, (ParamFixPosNumStr) item.param, content, prefix, length);
                break;
        }
    }

    private void drawDigitClockHHMMSS(Canvas canvas, Item item, int value1, int value2, int value3) {
        String prefix;
        String content;
        int length;
        switch (item.style) {
            case OUTER_NUMSTRING:
                if (item.resCount < 11) {
                    content = "0123456789";
                    prefix = String.format(Locale.ENGLISH, "%02d%02d%02d", value1, value2, value3);
                    length = 6;
                } else {
                    content = "0123456789:";
                    prefix = String.format(Locale.ENGLISH, "%02d:%02d:%02d", value1, value2, value3);
                    length = 8;
                }
                drawString(canvas, item, (ParamString) item.param, content, prefix, length);
                break;
            case FIX_POS_NUMSTRING:
                // 88 is eight sets of 11, one per character of "HH:MM:SS".
                if (item.resCount == 11 || item.resCount >= 88) {
                    content = "0123456789:";
                    prefix = String.format(Locale.ENGLISH, "%02d:%02d:%02d", value1, value2, value3);
                    length = 8;
                } else {
                    content = "0123456789";
                    prefix = String.format(Locale.ENGLISH, "%02d%02d%02d", value1, value2, value3);
                    length = 6;
                }
                drawFixPosString(canvas, item,
                        (ParamFixPosNumStr) item.param, content, prefix, length);
                break;
        }
    }

    private void drawAmPm(Canvas canvas, Item item, boolean isAm) {
        // In 24-hour mode the AM/PM item is skipped entirely.
        if (!hourModeIs12) {
            return;
        }

        switch (item.style) {
            case OUTER_ICON:
                // Icons 0 and 1 are AM and PM; with at least four icons and a nonzero languageMode
                // the pair at 2 and 3 is used instead.
                if (item.resCount < 4 || languageMode == 0) {
                    drawIcon(canvas, item.icons[isAm ? 0 : 1], item.pos.x, item.pos.y);
                    break;
                } else {
                    drawIcon(canvas, item.icons[2 + (isAm ? 0 : 1)], item.pos.x, item.pos.y);
                    break;
                }
        }
    }

    private void drawPointClockHMS(Canvas canvas, Item item, int value1, int value2) {
        int quadrant = value1 / 15; // 0..3, each quadrant spans 15 units
        // Example: value 20 is quadrant 1 with offset 5, reversed to 10; value 15 is quadrant 1
        // with offset 0, reversed to 15. Offsets therefore run 0 to 15, matching the 16-icon
        // layouts.
        int offset = value1 % 15;
        if (quadrant == 1 || quadrant == 3) { // quadrants 1 and 3 count backwards
            offset = 15 - offset;
        }

        // Cases are style ordinals; an ordinal with no case draws nothing.
        switch (item.style.ordinal()) {
            case 28:
                // A single icon rotated about its own centre by 6 degrees per step plus 0.1 degree
                // per sub-step.
                drawIconRotate(canvas, item.icons[0],
                        item.pos.x, item.pos.y, value1 * 6.0f + value2 * 0.1f);
                break;

            case 4:
            case 19:
                if (item.resCount == 1) {
                    drawIconRotate(canvas, item.icons[0],
                            item.pos.x, item.pos.y, value1 * 6.0f + value2 * 0.1f);
                } else if (item.resCount == 16) {
                    Icon icon = item.icons[offset];
                    // Steps 0 to 15 use the stored icon unmirrored; value 15 lands on offset 15
                    // through the reversal above.
                    if (value1 < 16) {
                        drawIcon(canvas, icon, item.pos.x, item.pos.y);
                    } else {
                        // Quadrant 1 mirrors vertically, 2 both ways and 3 horizontally, and the
                        // position is mirrored about the face centre: x 130 for a 20-wide icon on
                        // a 240-wide face becomes 90.
                        boolean flipX = quadrant == 2 || quadrant == 3;
                        boolean flipY = quadrant == 1 || quadrant == 2;
                        drawIconFlip(canvas, icon,
                                flipX ? faceW - icon.w - item.pos.x : item.pos.x,
                                flipY ? faceH - icon.h - item.pos.y : item.pos.y,
                                flipX, flipY);
                    }
                } else if (item.resCount == 60) {
                    // With 60 icons every step has its own bitmap, so only the position is
                    // mirrored and the bitmap is drawn unflipped.
                    drawIcon(canvas, item.icons[value1],
                            quadrant == 2 || quadrant == 3 ?
                                    faceW - item.icons[value1].w - item.pos.x : item.pos.x,
                            quadrant == 1 || quadrant == 2 ?
                                    faceH - item.icons[value1].h - item.pos.y : item.pos.y);
                }
                break;

            case 27:
                if (item.resCount == 16) {
                    // Positions come per quadrant from the param instead of from mirroring
                    // item.pos.
                    ParamFixPosAnalogClockIcon paramFpacIcon = (ParamFixPosAnalogClockIcon) item.param;
                    Icon icon = item.icons[offset];
                    Point point = paramFpacIcon.quadrantPos[quadrant];
                    // The quadrant boundaries get fixed flips: 15 falls in quadrant 1 but draws
                    // unflipped, and 45 falls in quadrant 3 but draws flipped both ways.
                    if (value1 == 15) {
                        drawIconFlip(canvas, icon, point.x, point.y, false, false);
                    } else if (value1 == 45) {
                        drawIconFlip(canvas, icon, point.x, point.y, true, true);
                    } else {
                        drawIconFlip(canvas, icon, point.x, point.y,
                                quadrant == 2 || quadrant == 3,
                                quadrant == 1 || quadrant == 2);
                    }
                } else if (item.resCount == 60) {
                    ParamFixPosAnalogClockIcon paramFpacIconFlip = (ParamFixPosAnalogClockIcon) item.param;
                    // One bitmap per step, placed at its quadrant's position without flipping.
                    drawIcon(canvas, item.icons[value1],
                            paramFpacIconFlip.quadrantPos[quadrant].x,
                            paramFpacIconFlip.quadrantPos[quadrant].y);
                }
                break;

            case 30: {
                // Eight stored icons cover steps 0 to 7; each later step reuses one of them,
                // rotated a quarter turn and/or mirrored about the centre point o, with the index
                // reversed within 0..7 in every other range.
                ParamFixPosAnalogClockPacked8Icon paramAc8 =
                        (ParamFixPosAnalogClockPacked8Icon) item.param;
                int idx;
                if (value1 < 8) {
                    drawIcon(canvas, item.icons[value1],
                            paramAc8.posArr[value1].x, paramAc8.posArr[value1].y);
                    break;
                }
                if (value1 < 15) { // 8 ~ 14
                    // Example: step 10 uses icon 7 - 2 = 5, rotated a quarter turn and mirrored
                    // vertically.
                    idx = 7 - (value1 % 8);
                    drawIcon8IconPointer(canvas, item.icons[idx],
                            paramAc8.o.x - (paramAc8.posArr[idx].y + item.icons[idx].h - paramAc8.o.y),
                            paramAc8.o.y - (paramAc8.posArr[idx].x + item.icons[idx].w - paramAc8.o.x),
                            true, false, true);
                    break;
                }
                if (value1 < 23) { // 15 ~ 22
                    // Step 15 uses icon 0 and step 22 uses icon 7, rotated a quarter turn without
                    // mirroring.
                    idx = (value1 + 1) % 8;
                    drawIcon8IconPointer(canvas, item.icons[idx],
                            paramAc8.o.x - (paramAc8.posArr[idx].y + item.icons[idx].h - paramAc8.o.y),
                            paramAc8.o.y - (paramAc8.o.x - paramAc8.posArr[idx].x),
                            true, false, false);
                    break;
                }
                if (value1 < 31) { // 23 ~ 30
                    // Step 23 uses icon 7 and step 30 uses icon 0, unrotated and mirrored
                    // vertically about o.
                    idx = 7 - ((value1 + 1) % 8);
                    drawIcon8IconPointer(canvas, item.icons[idx],
                            paramAc8.posArr[idx].x,
                            paramAc8.o.y * 2 - item.icons[idx].h - paramAc8.posArr[idx].y,
                            false, false, true);
                    break;
                }
                if (value1 < 38) { // 31 ~ 37
                    // Step 31 uses icon 1 and step 37 uses icon 7, unrotated and mirrored both
                    // ways about o.
                    idx = (value1 + 2) % 8;
                    drawIcon8IconPointer(canvas, item.icons[idx],
                            paramAc8.o.x * 2 - item.icons[idx].w - paramAc8.posArr[idx].x,
                            paramAc8.o.y * 2 - item.icons[idx].h - paramAc8.posArr[idx].y,
                            false, true, true);
                    break;
                }
                if (value1 < 46) { // 38 ~ 45
                    // Step 38 uses icon 7 and step 45 uses icon 0, rotated a quarter turn and
                    // mirrored horizontally.
                    idx = 7 - ((value1 + 2) % 8);
                    drawIcon8IconPointer(canvas, item.icons[idx],
                            paramAc8.o.x - (paramAc8.o.y - paramAc8.posArr[idx].y),
                            paramAc8.o.y - (paramAc8.o.x - paramAc8.posArr[idx].x),
                            true, true, false);
                    break;
                }
                if (value1 < 53) { // 46 ~ 52
                    // Step 46 uses icon 1 and step 52 uses icon 7, rotated a quarter turn and
                    // mirrored both ways.
                    idx = (value1 + 3) % 8;
                    drawIcon8IconPointer(canvas, item.icons[idx],
                            paramAc8.o.x - (paramAc8.o.y - paramAc8.posArr[idx].y),
                            paramAc8.o.y - (paramAc8.posArr[idx].x + item.icons[idx].w - paramAc8.o.x),
                            true, true, true);
                    break;
                }
                // Step 53 uses icon 7 and step 59 uses icon 1, unrotated and mirrored horizontally
                // about o.
                idx = 7 - ((value1 + 3) % 8); // 53 ~ 59
                drawIcon8IconPointer(canvas, item.icons[idx],
                        paramAc8.o.x * 2 - item.icons[idx].w - paramAc8.posArr[idx].x,
                        paramAc8.posArr[idx].y,
                        false, true, false);
                break;
            }

            case 29: {
                // Sixteen icons with their own positions cover the first quadrant; later quadrants
                // mirror the offset's icon and position about o.
                ParamFixPosAnalogClockPacked16Icon paramAc16 =
                        (ParamFixPosAnalogClockPacked16Icon) item.param;
                // Value 15 still draws directly, as offset 15.
                if (value1 < 16) {
                    drawIcon(canvas, item.icons[offset],
                            paramAc16.posArr[offset].x,
                            paramAc16.posArr[offset].y);
                } else {
                    // The mirrored coordinate o*2 - size - pos reflects the icon's box about o;
                    // the quadrant flags match the 16-icon branch above.
                    drawIconFlip(canvas, item.icons[offset],
                            quadrant == 2 || quadrant == 3 ?
                                    paramAc16.o.x * 2 - item.icons[offset].w -
                                            paramAc16.posArr[offset].x : paramAc16.posArr[offset].x,
                            quadrant == 1 || quadrant == 2 ?
                                    paramAc16.o.y * 2 - item.icons[offset].h -
                                            paramAc16.posArr[offset].y : paramAc16.posArr[offset].y,
                            quadrant == 2 || quadrant == 3,
                            quadrant == 1 || quadrant == 2);
                }
                break;
            }
        }
    }

    private void drawWeatherPhenomenon(Canvas canvas, Item item, int weatherPhenomenon) {
        switch (item.style) {
            case OUTER_ICON:
                // The phenomenon code is the icon index, with no bounds check.
                drawIcon(canvas, item.icons[weatherPhenomenon],
                        item.pos.x, item.pos.y);
                break;
        }
    }

    private void drawTemperature(Canvas canvas, Item item, int temperature) {
        // Glyph order: digits 0 to 9, '-' at 10 and '+' at 11; C and F, when appended, take 12 and
        // 13.
        String sPT = "0123456789-+";
        String sPC = "C";
        String sPF = "F";
        // Plain %d, so a negative value gets a minus glyph and a plus glyph is never produced.
        String value = String.format(Locale.ENGLISH, "%d", temperature);
        switch (item.style.ordinal()) {
            case 4:
            case 8:
                // Aligned as if four glyphs were present.
                drawString(canvas, item,
                        (ParamString) item.param, sPT, value, 4);
                break;
            case 25:
                drawString(canvas, item,
                        (ParamString) item.param, sPT + sPC + sPF,
                        value + (useMetric ? sPC : sPF), 5);
                break;
            case 24:
                drawFixPosString(canvas, item,
                        (ParamFixPosNumStr) item.param, sPT, value,
                        ((ParamFixPosNumStr) item.param).stringLength);
                break;
            case 26:
                drawFixPosString(canvas, item,
                        (ParamFixPosNumStr) item.param, sPT + sPC + sPF,
                        value + (useMetric ? sPC : sPF),
                        ((ParamFixPosNumStr) item.param).stringLength);
                break;
        }
    }

    private void drawTemperatureRange(Canvas canvas, Item item, int temperatureLow, int temperatureHigh) {
        String sPT = "0123456789-+";
        // '~' joins the set at index 12, so C and F move to 13 and 14.
        String sPTm = sPT + "~";
        String sPC = "C";
        String sPF = "F";
        String value;
        switch (item.style.ordinal()) {
            case 8:
                // Example: low -3 and high 8 give "-3~8", with glyph indices 10, 3, 12 and 8.
                value = String.format(Locale.ENGLISH,
                        "%d~%d", temperatureLow, temperatureHigh);
                drawString(canvas, item, (ParamString) item.param, sPTm, value, 9);
                break;
            case 25:
                value = String.format(Locale.ENGLISH,
                        "%d%s~%d%s", temperatureLow,
                        (useMetric ? sPC : sPF),
                        temperatureHigh,
                        (useMetric ? sPC : sPF)
                );
                drawString(canvas, item, (ParamString) item.param, sPTm + sPC + sPF, value, 10);
                break;
            case 24:
                value = String.format(Locale.ENGLISH,
                        "%d~%d", temperatureLow, temperatureHigh);
                // A null length makes drawFixPosString use the param's stringLength.
                drawFixPosString(canvas, item, (ParamFixPosNumStr) item.param, sPTm, value, null);
                break;
            case 26:
                value = String.format(Locale.ENGLISH,
                        "%d%s~%d%s", temperatureLow,
                        (useMetric ? sPC : sPF),
                        temperatureHigh,
                        (useMetric ? sPC : sPF)
                );
                drawFixPosString(canvas, item, (ParamFixPosNumStr) item.param, sPTm + sPC + sPF, value, null);
                break;
        }
    }

    private void drawDynamicIcon(Canvas canvas, Item item) {
        switch (item.style) {
            case EVENT_DIAL_REFRESH:
            case DYNAMIC_FLUSH:
                // State is created lazily on the first draw of each item, so timers start only for
                // items that are actually drawn.
                DynamicItemRefreshParam dynamicItemRefreshParam = dynamicItemRefreshParamMap.get(item);
                if (dynamicItemRefreshParam == null) {
                    dynamicItemRefreshParam = new DynamicItemRefreshParam();
                    dynamicItemRefreshParamMap.put(item, dynamicItemRefreshParam);

                    // Masked to the low 32 bits so the value reads as unsigned; 0 and 0xFFFFFFFF
                    // are the values that start no timer.
                    dynamicItemRefreshParam.interval =
                            0xFFFFFFFFL & ((ParamDynamicIcon) item.param).interval;
                    if (dynamicItemRefreshParam.interval != 0
                            && dynamicItemRefreshParam.interval != 0xFFFFFFFFL) {
                        refreshHandler.start(dynamicItemRefreshParam);
                    }
                }

                // The modulo wraps the growing counter onto the icon list: counter 7 with 3 icons
                // shows icon 1.
                drawIcon(canvas,
                        item.icons[dynamicItemRefreshParam.iconIdx % item.resCount],
                        item.pos.x, item.pos.y);

                // The step happens after drawing, so the new frame shows on the next draw:
                // interval 0 steps on screen-off notices, all ones steps on every drawn frame, and
                // other values step once per draw that follows a timer tick.
                if (dynamicItemRefreshParam.interval == 0) {
                    if (isScreenTurnedOffOnce) {
                        dynamicItemRefreshParam.iconIdx++;
                    }
                } else if (dynamicItemRefreshParam.interval >= 0xFFFFFFFFL) {
                    dynamicItemRefreshParam.iconIdx++;
                } else {
                    if (dynamicItemRefreshParam.iconIdxShouldInc) {
                        dynamicItemRefreshParam.iconIdxShouldInc = false;
                        dynamicItemRefreshParam.iconIdx++;
                    }
                }
                break;
        }
    }

    /**
     * Marks every state destroyed and removes its queued tick before clearing the map, so no tick
     * for an old item reschedules itself.
     */
    private void clearDynamicIconTimer() {
        for (Map.Entry<Item, DynamicItemRefreshParam> entry : dynamicItemRefreshParamMap.entrySet()) {
            final DynamicItemRefreshParam dynamicItemRefreshParam = entry.getValue();
            refreshHandler.stop(dynamicItemRefreshParam);
        }
        dynamicItemRefreshParamMap.clear();
    }

    private void drawAirPressure(Canvas canvas, Item item, int airPressure) {
        switch (item.style) {
            case OUTER_NUMSTRING:
                // Air pressure is drawn as a plain signed decimal with the digit, minus and plus
                // glyph set.
                this.drawOuterNumberString(canvas,
                        item,
                        (ParamOuterNumberString) item.param,
                        "0123456789-+",
                        airPressure, null, null);
                break;
        }
    }

    private void drawOuterNumberString(Canvas canvas,
                                       Item item,
                                       ParamOuterNumberString param,
                                       String ele,
                                       long value,
                                       Character extra,
                                       Integer defaultStringMaxLength) {
        // A pass-through; the outer param is used as a ParamString for alignment.
        drawNumberString(canvas, item, param, ele, value, extra, defaultStringMaxLength);
    }

    private void drawNumberString(Canvas canvas,
                                  Item item,
                                  ParamString param,
                                  String ele,
                                  long value,
                                  Character extra,
                                  Integer defaultStringLength) {
        // Decimal form without grouping; extra, when non-null, is one appended character that must
        // also appear in ele.
        String str0 = String.format(Locale.ENGLISH, "%d", value);
        String str = str0 + (extra == null ? "" : extra);
        drawString(canvas, item, param, ele, str, defaultStringLength);
    }

    private void drawString(Canvas canvas,
                            Item item,
                            ParamString param,
                            String ele, // GLYPH_ARR:"0123456789"
                            String str, // GLYPH_STR:"1234567890"
                            Integer defaultStringLength) {

        // Draws str glyph by glyph from item.pos; the alignment offsets the start within a box
        // sized for defaultStringLength glyphs, or for param.stringLength when that is null.
        float x = item.pos.x, y = item.pos.y;
        int m, n;
        // m and n are the x and y step multipliers: 1,0 for horizontal, 0,1 for vertical, and 0,0
        // for any other alignment, which stacks every glyph at the start point.
        switch (param.align) {
            case HORIZONTAL: // 横向
                m = 1;
                n = 0;
                break;
            case HORIZONTAL_CENTER: // 横向居中
                m = 1;
                n = 0;
                // Example: four reserved slots of 10-pixel glyphs and the text "7" give (40 - 10)
                // / 2 = 15 pixels of shift; right alignment would shift 30.
                x += (measureTextViewWidth(item, ele, str,
                        defaultStringLength == null ?
                                param.stringLength : defaultStringLength)
                        - measureTextWidth(item, ele, str)) / 2;
                break;
            case HORIZONTAL_RIGHT:
                m = 1;
                n = 0;
                x += measureTextViewWidth(item, ele, str,
                        defaultStringLength == null ?
                                param.stringLength : defaultStringLength)
                        - measureTextWidth(item, ele, str);
                break;
            case VERTICAL: // 纵向
                m = 0;
                n = 1;
                break;
            case VERTICAL_CENTER: // 纵向居中
                m = 0;
                n = 1;
                y += (measureTextViewHeight(item, ele, str,
                        defaultStringLength == null ?
                                param.stringLength : defaultStringLength)
                        - measureTextHeight(item, ele, str)) / 2;
                break;
            case VERTICAL_BOTTOM: // 纵向底对齐
                m = 0;
                n = 1;
                y += measureTextViewHeight(item, ele, str,
                        defaultStringLength == null ?
                                param.stringLength : defaultStringLength)
                        - measureTextHeight(item, ele, str);
                break;
            default:
                m = 0;
                n = 0;
                break;
        }

        // Each character's position in ele is its icon index, so every character of str must
        // appear in ele.
        for (char chr : str.toCharArray()) {
            Icon icon = item.icons[ele.indexOf(chr)];
            drawIcon(canvas, icon, x, y);
            x += m * icon.w;
            y += n * icon.h;
        }
    }

    /**
     * Width of the text plus icons[0].w for each slot still empty up to defaultStringLength; text
     * that is already that long or longer gets no padding, which makes the centre and right shifts
     * 0.
     */
    private float measureTextViewWidth(Item item, String ele, String str, int defaultStringLength) { // 根据下标取图片
        float result = 0.0f;
        int count = 0;
        for (int i = 0; i < str.length(); i++, count++) {
            Icon icon = item.icons[ele.indexOf(str.charAt(i))];
            result += icon.w;
        }
        for (; count < defaultStringLength; count++) {
            Icon icon = item.icons[0];
            result += icon.w;
        }
        return result;
    }

    private float measureTextWidth(Item item, String ele, String str) { // 根据下标取图片
        float result = 0.0f;
        for (char chr : str.toCharArray()) {
            Icon icon = item.icons[ele.indexOf(chr)];
            result += icon.w;
        }
        return result;
    }

    /**
     * Same as measureTextViewWidth but summing heights, for the vertical alignments.
     */
    private float measureTextViewHeight(Item item, String ele, String str, int defaultStringLength) { // 根据下标取图片
        float result = 0.0f;
        int count = 0;
        for (int i = 0; i < str.length(); i++, count++) {
            Icon icon = item.icons[ele.indexOf(str.charAt(i))];
            result += icon.h;
        }
        for (; count < defaultStringLength; count++) {
            Icon icon = item.icons[0];
            result += icon.h;
        }
        return result;
    }

    private float measureTextHeight(Item item, String ele, String str) { // 根据下标取图片
        float result = 0.0f;
        for (char chr : str.toCharArray()) {
            Icon icon = item.icons[ele.indexOf(chr)];
            result += icon.h;
        }
        return result;
    }

    private void drawFixPosNumberString(Canvas canvas,
                                        Item item,
                                        ParamFixPosNumStr param,
                                        String ele,
                                        long value,
                                        Integer defaultStringMaxLength) {
        // Decimal form of the value; a negative value needs '-' in ele.
        String str0 = String.format(Locale.ENGLISH, "%d", value);
        drawFixPosString(canvas, item, param, ele, str0, defaultStringMaxLength);
    }

    private void drawFixPosString(Canvas canvas,
                                  Item item,
                                  ParamFixPosNumStr param,
                                  String ele, // GLYPH_ARR:"0123456789"
                                  String str, // GLYPH_STR:"1234567890"
                                  Integer defaultStringMaxLength) {
        // n glyphs per set and m sets; with one set (also when resCount is below n) every position
        // shares icons 0..n-1, otherwise position i uses the set starting at i*n.
        int n = ele.length();
        int m = item.resCount / n;
        if (m < 1) m = 1;
        int k = m == 1 ? 0 : n;
        int len = defaultStringMaxLength == null ? param.stringLength : defaultStringMaxLength;
        // Stops at whichever is shorter, the text or the length cap, and places glyph i at
        // posArray[i] with no spacing computed.
        for (int i = 0; i < str.length() && i < len; i++) {
            // Example: "12:34" with 11 glyphs and 55 icons draws ':' at position 2 as icon 2*11+10
            // = 32; with only 11 icons it is icon 10.
            Icon icon = item.icons[k * i + ele.indexOf(str.charAt(i))];
            drawIcon(canvas, icon, param.posArray[i].x, param.posArray[i].y);
        }
    }

    private void drawSimpleProgressBar(Canvas canvas, Item item,
                                       ParamSimpleProgressBar param,
                                       long defaultMaxValue,
                                       long value) {
        // A param max of -1 means the caller's default applies.
        long count = param.max == -1 ? defaultMaxValue : param.max;
        drawSimpleProgressBar(canvas, item, count, value);
    }

    private void drawSimpleProgressBar(Canvas canvas,
                                       Item item, long resCount, long value) {
        // Multiplying before dividing keeps integer precision: 7500 of 10000 with 10 icons gives
        // 7, and values at or over the max clamp to the last icon.
        long idx = value * item.resCount / resCount;
        if (idx >= item.resCount) {
            idx = item.resCount - 1;
        }
        drawIcon(canvas, item.icons[(int) idx], item.pos.x, item.pos.y);
    }

    /**
     * One matrix reused for every bitmap draw; each helper resets it first because the post calls
     * accumulate.
     */
    private final Matrix matrix = new Matrix();

    private void drawIcon(Canvas canvas, Icon icon, float x, float y) {
        matrix.reset();
        // Translate before scale, so both the position and the bitmap size are multiplied by
        // scale: a bitmap pixel at p ends at (x + p) * scale.
        matrix.postTranslate(x, y);
        matrix.postScale(scale, scale);
        canvas.drawBitmap(icon.image, matrix, null);
    }

    private void drawIconFlip(Canvas canvas, Icon icon, float x, float y, boolean flipX, boolean flipY) {
        float fullWidth = icon.w * scale;
        float fullHeight = icon.h * scale;
        x *= scale;
        y *= scale;
        matrix.reset();
        // A negative scale places the mirrored bitmap left of or above the origin, so the
        // translation adds the scaled full width or height to move its top-left back to the scaled
        // (x, y).
        matrix.postScale((flipX ? -1 : 1) * scale, (flipY ? -1 : 1) * scale);
        matrix.postTranslate(
                x + (flipX ? fullWidth : 0),
                y + (flipY ? fullHeight : 0)
        );
        canvas.drawBitmap(icon.image, matrix, null);
    }

    /**
     * degrees: 0.0f-360.0f
     */
    private void drawIconRotate(Canvas canvas, Icon icon, float x0, float y0, float degrees) {
        matrix.reset();
        // Rotates about the bitmap's pixel centre, then translates and scales, so the rotation
        // happens in face coordinates and the hand stays centred on its placement.
        matrix.postRotate(degrees, icon.image.getWidth() * 0.5f, icon.image.getHeight() * 0.5f);
        matrix.postTranslate(x0, y0);
        matrix.postScale(scale, scale);
        canvas.drawBitmap(icon.image, matrix, null);
    }

    private void drawIcon8IconPointer(Canvas canvas, Icon icon, float x, float y, boolean ssp, boolean flipX, boolean flipY) {
        matrix.reset();
        if (ssp) {
            // A 90-degree rotation about the origin puts the bitmap at x from -h to 0 and y from 0
            // to w; the shifts below combine with the mirroring so its top-left lands at (x, y).
            matrix.postRotate(90f);
            if (!flipX) {
                x += icon.h;
            }
            if (flipY) {
                y += icon.w;
            }
        } else {
            // Unrotated, a horizontal or vertical mirror puts the bitmap at negative coordinates,
            // so its width or height is added back.
            if (flipX) {
                x += icon.w;
            }
            if (flipY) {
                y += icon.h;
            }
        }
        matrix.postScale((flipX ? -1 : 1) * scale, (flipY ? -1 : 1) * scale);
        // Position is scaled here explicitly because the translation comes after the scale.
        matrix.postTranslate(x * scale, y * scale);
        canvas.drawBitmap(icon.image, matrix, null);
    }

    /**
     * Static with a weak reference so queued messages do not keep a discarded view reachable;
     * built with the default Handler constructor, so it runs on the looper of the thread that
     * constructs the view.
     */
    private static class RefreshHandler extends Handler {

        private final WeakReference<WatchFaceView> viewRef;

        private RefreshHandler(WatchFaceView watchFaceView) {
            this.viewRef = new WeakReference<>(watchFaceView);
        }

        @Override
        public void handleMessage(Message msg) {
            WatchFaceView view = viewRef.get();
            if (view == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // Message 0 is the actual redraw request.
                    view.invalidate();
                    break;
                case 1:
                    // The delayed frame tick goes through invalidate() so it is dropped when an
                    // immediate redraw is already queued.
                    invalidate();
                    break;
                case 2:
                    DynamicItemRefreshParam dynamicItemRefreshParam = (DynamicItemRefreshParam) msg.obj;
                    if (dynamicItemRefreshParam.destroyed) {
                        return;
                    }
                    // Flags one frame step for the next draw and reschedules with the same
                    // interval, so ticks repeat until stop is called.
                    dynamicItemRefreshParam.iconIdxShouldInc = true;
                    start(dynamicItemRefreshParam);
                    break;
            }
        }

        public void invalidate() {
            // Coalesces redraw requests: at most one message 0 is queued at a time.
            if (!hasMessages(0)) {
                sendEmptyMessage(0);
            }
        }

        /**
         * @param delay ms
         */
        public void invalidateDelayed(long delay) {
            // Not deduplicated: each call queues its own message, and onDraw calls it once per
            // frame.
            sendEmptyMessageDelayed(1, delay);
        }

        public void start(DynamicItemRefreshParam dynamicItemRefreshParam) {
            // The state object travels in msg.obj, which lets stop remove only this item's ticks.
            sendMessageDelayed(
                    obtainMessage(2, dynamicItemRefreshParam),
                    dynamicItemRefreshParam.interval);
        }

        public void stop(DynamicItemRefreshParam dynamicItemRefreshParam) {
            // Setting destroyed covers a tick already being handled, while removeMessages drops
            // queued ticks whose obj is this same state object.
            dynamicItemRefreshParam.destroyed = true;
            removeMessages(2, dynamicItemRefreshParam);
        }
    }

}
