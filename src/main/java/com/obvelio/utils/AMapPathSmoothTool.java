/*
 * pathOptimize turns AMap LatLng points into {latitude, longitude} arrays, runs the static smooth
 * and turns the result back into new LatLng objects. GMapPathSmoothTool calls the same smooth, so
 * any change here alters the tracks on both maps. Intensity and threshold are per-instance
 * settings, read again on every call.
 */
package com.obvelio.utils;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Smooths a recorded track for drawing on AMap: each pass of the intensity replaces every inner
 * point by the weighted mean (1/4, 1/2, 1/4) of itself and its neighbours, then the points that lie
 * within the threshold (metres) of the line between their neighbours are dropped. The first and
 * last points stay where they are.
 */
public class AMapPathSmoothTool {
    /**
     * Approximate metres per degree of latitude. distanceToLine scales longitude degrees further
     * by cos(latitude).
     */
    private static final double METERS_PER_DEGREE = 111320;

    /**
     * With intensity 0 or below the averaging loop does not run, and smooth only drops points.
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
            // Null in gives null out. Otherwise the result is always a new LatLng list, even for
            // fewer than three points.
            return null;
        }
        List<double[]> points = new ArrayList<>();
        for (LatLng latLng : originList) {
            points.add(new double[]{latLng.latitude, latLng.longitude});
        }
        List<LatLng> result = new ArrayList<>();
        for (double[] point : smooth(points, mIntensity, mThreshold)) {
            result.add(new LatLng(point[0], point[1]));
        }
        return result;
    }

    /**
     * The smoothing on {latitude, longitude} pairs, shared with GMapPathSmoothTool.
     */
    static List<double[]> smooth(List<double[]> points, int intensity, float threshold) {
        // With fewer than three points there is no inner point to average or drop, so the same
        // list object comes back unchanged.
        if (points.size() < 3) {
            return points;
        }
        List<double[]> smoothed = points;
        for (int pass = 0; pass < intensity; pass++) {
            // Each pass writes to a new list, so every average uses the previous pass's
            // neighbours, never ones already moved in this pass. For one coordinate, the values 0,
            // 4, 0 become 0, (0 + 8 + 0) / 4 = 2, 0.
            List<double[]> next = new ArrayList<>();
            next.add(smoothed.get(0));
            for (int i = 1; i < smoothed.size() - 1; i++) {
                double[] before = smoothed.get(i - 1);
                double[] point = smoothed.get(i);
                double[] after = smoothed.get(i + 1);
                next.add(new double[]{(before[0] + 2 * point[0] + after[0]) / 4,
                        (before[1] + 2 * point[1] + after[1]) / 4});
            }
            next.add(smoothed.get(smoothed.size() - 1));
            smoothed = next;
        }

        List<double[]> reduced = new ArrayList<>();
        reduced.add(smoothed.get(0));
        for (int i = 1; i < smoothed.size() - 1; i++) {
            // Each point is measured against the segment from the last kept point, not its
            // original neighbour, to the next point, so drops add up along a straight run. Only
            // points farther than threshold metres are kept.
            if (distanceToLine(smoothed.get(i), reduced.get(reduced.size() - 1), smoothed.get(i + 1)) > threshold) {
                reduced.add(smoothed.get(i));
            }
        }
        reduced.add(smoothed.get(smoothed.size() - 1));
        return reduced;
    }

    /**
     * Metres from the point to the segment between start and end, on a flat projection around the
     * point (exact enough for the short distances between track points).
     */
    private static double distanceToLine(double[] point, double[] start, double[] end) {
        double scaleX = METERS_PER_DEGREE * Math.cos(Math.toRadians(point[0]));
        double ax = (start[1] - point[1]) * scaleX;
        double ay = (start[0] - point[0]) * METERS_PER_DEGREE;
        double bx = (end[1] - point[1]) * scaleX;
        double by = (end[0] - point[0]) * METERS_PER_DEGREE;
        double dx = bx - ax;
        double dy = by - ay;
        double lengthSquared = dx * dx + dy * dy;
        // t is where the point, the origin here, projects onto the segment. It is clamped to 0..1
        // so the nearest spot stays on the segment, and a zero-length segment falls back to start.
        double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / lengthSquared));
        double x = ax + t * dx;
        double y = ay + t * dy;
        // Start (-3, 4) and end (3, 4) give t = 18 / 36 = 0.5, nearest spot (0, 4) and a distance
        // of 4 m.
        return Math.sqrt(x * x + y * y);
    }
}
