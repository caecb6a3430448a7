/*
 * Both conversions compute the same offset() and add or subtract it, and only inside the inChina
 * box. offset feeds the point, taken relative to longitude 105 and latitude 35, through two
 * polynomial-and-sine transforms, then scales the results to degrees by the ellipsoid's radii at
 * that latitude. The track filter stands apart: it derives a speed limit from the track's own
 * speeds, then walks the track once. Nothing is stored; every method is static.
 */
package com.pelrinor.map.utils;

import android.location.Location;

import com.pelrinor.map.bean.GetPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Coordinate conversions between WGS-84 (GPS) and GCJ-02 (the offset system that maps of mainland
 * China use), and a speed filter for recorded tracks. Outside China both systems are the same, so
 * points there are handed back unchanged.
 */
public class PositionUtil {
    /**
     * The Krasovsky 1940 ellipsoid that GCJ-02 is defined on: semi-major axis (m) and eccentricity
     * squared.
     */
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    /**
     * gpsTrackFilterSpeedMAD's limit: three median absolute deviations (scaled to a standard
     * deviation) above the median speed. The deviation counts as at least a tenth of the median, so
     * a track of near-constant speed keeps its small variations.
     */
    private static final double MAD_FACTOR = 3 * 1.4826;
    private static final double MIN_DEVIATION = 0.1;

    /**
     * The rough bounding box of mainland China that GCJ-02 applies to.
     */
    public static boolean inChina(double lat, double lon) {
        return lon >= 72.004 && lon <= 137.8347 && lat >= 0.8293 && lat <= 55.8271;
    }

    public static GetPoint gps84_To_Gcj02(double lat, double lon) {
        if (!inChina(lat, lon)) {
            return new GetPoint(lat, lon);
        }
        // The offset is computed at the WGS-84 input and added.
        double[] offset = offset(lat, lon);
        return new GetPoint(lat + offset[0], lon + offset[1]);
    }

    /**
     * The inverse of gps84_To_Gcj02, taking the offset at the GCJ-02 point itself (within a few
     * metres of the exact inverse).
     */
    public static GetPoint gcj_To_Gps84(double lat, double lon) {
        if (!inChina(lat, lon)) {
            return new GetPoint(lat, lon);
        }
        double[] offset = offset(lat, lon);
        return new GetPoint(lat - offset[0], lon - offset[1]);
    }

    /**
     * Converts the location in place from WGS-84 to GCJ-02.
     */
    public static void wgs84ToGcj02(Location location) {
        GetPoint point = gps84_To_Gcj02(location.getLatitude(), location.getLongitude());
        // Only latitude and longitude change; time and every other field of the Location stay as
        // they were.
        location.setLatitude(point.getWgLat());
        location.setLongitude(point.getWgLon());
    }

    /**
     * Drops the fixes whose speed from the fix kept before them is an outlier: more than three
     * (scaled) median absolute deviations above the median speed of the track. Fixes without a
     * later time than the one before are kept as they are; tracks of fewer than three fixes are
     * handed back whole.
     */
    public static List<Location> gpsTrackFilterSpeedMAD(List<Location> track) {
        // Fewer than three fixes give fewer than two speeds, too few for a median; the same list,
        // not a copy, comes back.
        if (track == null || track.size() < 3) {
            return track;
        }
        List<Double> speeds = new ArrayList<>();
        for (int i = 1; i < track.size(); i++) {
            double speed = speed(track.get(i - 1), track.get(i));
            // A negative speed marks a fix with no later time and is left out of the statistics.
            if (speed >= 0) {
                speeds.add(speed);
            }
        }
        // When nearly all fixes lack a later time there are still too few speeds, so the track is
        // kept whole.
        if (speeds.size() < 2) {
            return track;
        }
        double median = median(speeds);
        List<Double> deviations = new ArrayList<>();
        for (double speed : speeds) {
            deviations.add(Math.abs(speed - median));
        }
        // Speeds 1, 1, 2, 2, 20 m/s: median 2, deviations 1, 1, 0, 0, 18 with median 1, which
        // beats the floor 0.2, so limit = 2 + 4.4478 × 1 ≈ 6.45 and the 20 m/s fix is dropped.
        double limit = median + MAD_FACTOR * Math.max(median(deviations), MIN_DEVIATION * median);

        List<Location> result = new ArrayList<>();
        // The first fix is always kept, as there is nothing before it to measure against.
        result.add(track.get(0));
        for (int i = 1; i < track.size(); i++) {
            Location location = track.get(i);
            // Speed is measured from the last kept fix, so after an outlier is dropped the next
            // fix is judged by its distance from the fix before that outlier; a -1 speed always
            // passes the test.
            if (speed(result.get(result.size() - 1), location) <= limit) {
                result.add(location);
            }
        }
        return result;
    }

    /**
     * Metres per second from one fix to the next, or -1 when the second has no later time.
     */
    private static double speed(Location from, Location to) {
        long millis = to.getTime() - from.getTime();
        if (millis <= 0) {
            return -1;
        }
        // distanceTo gives metres and the time difference is in milliseconds, hence × 1000: 50 m
        // in 10000 ms is 5 m/s.
        return from.distanceTo(to) * 1000.0 / millis;
    }

    private static double median(List<Double> values) {
        // Sorts a copy so the caller's list keeps its order; an even count averages the two middle
        // values, so 1, 3, 5, 7 gives 4. Callers pass at least two values.
        List<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        int middle = sorted.size() / 2;
        if (sorted.size() % 2 == 1) {
            return sorted.get(middle);
        }
        return (sorted.get(middle - 1) + sorted.get(middle)) / 2;
    }

    /**
     * The GCJ-02 offset (degrees of latitude and longitude) at the point.
     */
    private static double[] offset(double lat, double lon) {
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        // magic is 1 − e² sin² of the latitude; A(1 − e²)/magic^1.5 is the meridian radius and
        // A/√magic · cos the radius of the parallel, and dividing the transforms by these, times
        // 180/π, gives degrees.
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLon};
    }

    private static double transformLat(double x, double y) {
        // Fixed polynomial and sine terms of the offset model; any change to a constant moves
        // every converted point.
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        // The longitude counterpart, built from the same kind of terms but with its own constants.
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
