/*
 * Same settings and LatLng conversion as AMapPathSmoothTool, for Google Maps LatLng. The work is
 * done by AMapPathSmoothTool.smooth, so both tools give the same points for the same input.
 */
package com.obvelio.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * AMapPathSmoothTool's smoothing for tracks drawn on Google Maps.
 */
public class GMapPathSmoothTool {
    /**
     * Defaults match AMapPathSmoothTool: three passes and a 0.3 m threshold.
     */
    private int mIntensity = 3;
    private float mThreshold = 0.3f;

    public void setIntensity(int intensity) {
        mIntensity = intensity;
    }

    public void setThreshold(float threshold) {
        mThreshold = threshold;
    }

    public List<LatLng> pathOptimize(List<LatLng> originList) {
        if (originList == null) {
            return null;
        }
        List<double[]> points = new ArrayList<>();
        for (LatLng latLng : originList) {
            points.add(new double[]{latLng.latitude, latLng.longitude});
        }
        List<LatLng> result = new ArrayList<>();
        for (double[] point : AMapPathSmoothTool.smooth(points, mIntensity, mThreshold)) {
            result.add(new LatLng(point[0], point[1]));
        }
        return result;
    }
}
