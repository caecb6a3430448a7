/*
 * Tests PositionUtil's WGS-84 and GCJ-02 conversions and its speed-based track filter. meters uses
 * Android's Location.distanceBetween to measure how far a point moves. fix builds a Location with
 * only a provider, a position and a time, which is all these checks need.
 */
package com.pelrinor.map.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.amap.api.maps.model.LatLng;
import com.pelrinor.GPSCorrect;
import com.pelrinor.map.bean.GetPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PositionUtilTest {

    private static float meters(double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        return result[0];
    }

    private static Location fix(double lat, double lon, long time) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        return location;
    }

    /** A GPS point in China moves by the GCJ-02 offset (hundreds of metres) and converts back; outside China nothing moves. */
    @Test
    public void gcjOffsetAppliesInChinaOnlyAndInverts() {
        double lat = 39.9087, lon = 116.3975;
        GetPoint gcj = PositionUtil.gps84_To_Gcj02(lat, lon);
        // The offset is measured in metres on the ground rather than in degrees, so the bounds
        // hold whatever mix of latitude and longitude shift the conversion gives.
        float offset = meters(lat, lon, gcj.getWgLat(), gcj.getWgLon());
        assertTrue("offset " + offset, offset > 100 && offset < 1000);

        GetPoint back = PositionUtil.gcj_To_Gps84(gcj.getWgLat(), gcj.getWgLon());
        assertTrue(meters(lat, lon, back.getWgLat(), back.getWgLon()) < 5);

        LatLng corrected = GPSCorrect.wgs2gcj(new LatLng(lat, lon));
        // The LatLng helper and the in-place Location conversion must agree with gps84_To_Gcj02 to
        // 1e-12 degrees, so all three give the same point.
        assertEquals(gcj.getWgLat(), corrected.latitude, 1e-12);
        assertEquals(gcj.getWgLon(), corrected.longitude, 1e-12);

        Location location = fix(lat, lon, 0);
        PositionUtil.wgs84ToGcj02(location);
        assertEquals(gcj.getWgLat(), location.getLatitude(), 1e-12);
        assertEquals(gcj.getWgLon(), location.getLongitude(), 1e-12);

        GetPoint paris = PositionUtil.gps84_To_Gcj02(48.8584, 2.2945);
        assertEquals(48.8584, paris.getWgLat(), 0);
        assertEquals(2.2945, paris.getWgLon(), 0);
        assertTrue(PositionUtil.inChina(lat, lon));
        assertTrue(!PositionUtil.inChina(48.8584, 2.2945));
    }

    /** A fix that would need an outlying speed is dropped from a track; a track without times is kept whole. */
    @Test
    public void speedFilterDropsOnlyTheOutlier() {
        List<Location> track = new ArrayList<>();
        // The step factor cycles through 1.0, 1.1 and 1.2, so the speeds between the one-second
        // fixes vary instead of all being equal.
        for (int i = 0; i < 10; i++) {
            // about 3 m/s northwards, with a little variation
            track.add(fix(39.9 + i * 0.00003 * (1 + (i % 3) * 0.1), 116.4, i * 1000L));
        }
        // The jump sits about 0.05 degrees away in both latitude and longitude, several
        // kilometres, yet only half a second after the fix at 4 s. Inserted at index 5, it falls
        // between the fixes at 4 s and 5 s, making 11 fixes of which 10 must remain.
        Location jump = fix(39.95, 116.45, 4500L);
        track.add(5, jump);

        List<Location> filtered = PositionUtil.gpsTrackFilterSpeedMAD(track);
        assertEquals(10, filtered.size());
        assertTrue(!filtered.contains(jump));

        List<Location> untimed = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // All times are 0 and the points are 0.01 degrees, about 1.1 km, apart; the filter
            // must still return all five.
            untimed.add(fix(39.9 + i * 0.01, 116.4, 0));
        }
        assertEquals(5, PositionUtil.gpsTrackFilterSpeedMAD(untimed).size());
    }
}
