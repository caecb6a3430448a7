/*
 * Static helpers for workout figures: route length summed segment by segment with AMap, distance
 * from steps, calories from distance, pace in seconds per kilometre, steps per minute, runtime
 * permission checks, and a numeric sport code for each motion type. The body-based estimates read
 * HEIGHT and WEIGHT from the USER preferences. When the stored text is empty they fall back to 160
 * and 60.
 */
package com.valbelia.fundo.btnotification.newui2.motion;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.util.List;

public class MotionUtils {

    /**
     * 求出路线的距离
     * @param polyLineList
     * @return
     */
    public static float getTotalDistance(List<LatLng> polyLineList ) {
        if(null!=polyLineList){
            float distance=0;
            // A list with fewer than two points has no segment and gives 0. With three points the
            // loop adds the lengths of segments 0–1 and 1–2.
            if(polyLineList.size()>1) {
                for (int i = 0; i < polyLineList.size()-1; i++) {
                    LatLng sourceLatLng = polyLineList.get(i);
                    LatLng endLatLng = polyLineList.get(i + 1);
                    float tempDistance = AMapUtils.calculateLineDistance(sourceLatLng,endLatLng);

                    distance += tempDistance;
                }
                return distance;
            }else{
                return 0;
            }
        }else{
            return 0;
        }
    }

    public static double getDistance(LatLng latLng1, LatLng latLng2) {
        if ((latLng1 == null || latLng2 == null)) {
            return 0;
        }
        // Math.abs keeps the result non-negative whatever sign Utils.getDistance returns for this
        // argument order.
        return Math.abs(Utils.getDistance(latLng2.longitude,
                latLng2.latitude, latLng1.longitude,
                latLng1.latitude));
    }

    public static double getDistance(Context mContext, int mStep) {
        double distance;
        String h = SharedPreUtil.readPre(mContext, "USER", "HEIGHT");
        int height = 160;
        if (!TextUtils.isEmpty(h)) {
            // Stored text that is not an integer makes Integer.valueOf throw
            // NumberFormatException.
            height = Integer.valueOf(h);
        }

        // The stride is taken as 0.45 of the height. With the default 160 and 1000 steps this
        // gives 0.45*160*1000/100 = 720.
        distance = 0.45 * height * mStep / 100;
        return distance;
    }

    public static double getCalories(Context mContext, double mDistance) {
        //卡路里算法：体重(公斤)*运动里程(公里)*1.036 (卡路里）
        double kmCal = 0;
        String weightStr = SharedPreUtil.readPre(mContext, "USER", "WEIGHT");
        int weight = 60;
        if (!TextUtils.isEmpty(weightStr)) {
            weight = Integer.valueOf(weightStr);
        }
        // The division by 1000 turns the distance into the kilometres the formula above expects.
        // With the default 60 and a distance of 5000: 60*5000*1.036/1000 = 310.8.
        kmCal = weight * mDistance * 1.036 / 1000;

        return Utils.decimalTo2(kmCal, 2);
    }

    public static int getPace(LatLng latLng1, LatLng latLng2, int second) {
        int pace = 0;
        if ((latLng1 == null || latLng2 == null)) {
            return pace;
        }

        float mDistance = AMapUtils.calculateLineDistance(latLng1, latLng2) / 1000f;
        // A segment of 1 metre or less gives pace 0 instead of dividing by a tiny length. 120
        // seconds over 0.4 km gives 300 seconds per kilometre.
        if (mDistance > 0.001) {
            pace = (int) (second / mDistance);
        }
        return pace;
    }

    public static int getPace(double distance, int second) {
        int pace = 0;

        // Same rule as the LatLng version, but from a distance already summed. 1500 over 450
        // seconds gives 300.
        double mDistance = distance / 1000f;
        if (mDistance > 0.001) {
            pace = (int) (second / mDistance);
        }
        return pace;
    }

    public int getGpsStep(Context context, double distance) {
        int step;
        String h = SharedPreUtil.readPre(context, "USER", "HEIGHT");
        int height = 160;
        if (!TextUtils.isEmpty(h)) {
            height = Integer.valueOf(h);
        }
        // Unlike the other helpers, this is an instance method. The cast drops the fraction of
        // distance before multiplying. With height 160 the divisor is (int) 72.0 = 72, so 720
        // gives 1000 steps. A stored height below 3 makes the divisor 0, and the division throws
        // ArithmeticException.
        step = (int) distance * 100 / ((int) (0.45 * height));
        return step;
    }
    
    public static boolean checkPermissions(Context context, String... permissions) {
        // Stops at the first permission not granted, so later ones are not checked. An empty list
        // gives true.
        for (String permission : permissions) {
            if (!checkPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 用于判断是否已授权
     *
     * @param context
     * @param permission 权限类型
     * @return true 已授权，false 未授权
     */
    public static boolean checkPermission(Context context, String permission) {

        // Both branches compare against PERMISSION_GRANTED. API 23 is where runtime permission
        // grants begin.
        if (Build.VERSION.SDK_INT >= 23) {
            return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }

    }

    public static int getSportType(int motionType) {
        int sportType = 0;
        // Any other value falls through to 0. This includes the -1 that MotionGoalSettingActivity
        // stores when the extra is missing.
        switch (motionType) {
            case MotionConstants.RUNNING:
                sportType = 2;
                break;
            case MotionConstants.WALKING:
                sportType = 1;
                break;
            case MotionConstants.RIDING:
                sportType = 11;
                break;
        }
        return sportType;
    }

    /**
     * 跑步频率: 步数/时间(分钟)
     * @param step
     * @param seconds
     * @return
     */
    public static int getStrideFrequency(int step, int seconds) {
        double time = seconds*1.0/60;
        // Under 0.6 seconds, or with a negative step count, the result is 0. 300 steps over 180
        // seconds is 3 minutes and gives 100 per minute.
        if(time > 0.01 && step >= 0){
            return (int) (step/time);
        } else {
            return 0;
        }
    }
}
