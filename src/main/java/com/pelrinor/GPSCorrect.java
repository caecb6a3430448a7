/*
 * Converts one LatLng by handing its latitude and longitude to PositionUtil.gps84_To_Gcj02 and
 * wrapping getWgLat and getWgLon of the result in a new LatLng.
 */
package com.pelrinor;

import com.amap.api.maps.model.LatLng;
import com.pelrinor.map.bean.GetPoint;
import com.pelrinor.map.utils.PositionUtil;

/**
 * Moves GPS (WGS-84) points onto the GCJ-02 system that AMap draws in China.
 */
public class GPSCorrect {

    public static LatLng wgs2gcj(LatLng latLng) {
        GetPoint point = PositionUtil.gps84_To_Gcj02(latLng.latitude, latLng.longitude);
        return new LatLng(point.getWgLat(), point.getWgLon());
    }
}
