// Stand-in for AMap's location SDK (com.amap.api.location.AMapLocation): a fix that the
// AMapLocationClient stand-in hands on from Android's LocationManager, with its error code and the
// city the Geocoder found for it.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;

    private int errorCode = LOCATION_SUCCESS;
    private String city;

    public AMapLocation(Location location) {
        super(location);
    }

    public AMapLocation(String provider, int errorCode) {
        super(provider);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getCity() {
        return city;
    }

    void setCity(String city) {
        this.city = city;
    }

    @Override
    public String toString() {
        return "AMapLocation{errorCode=" + errorCode + ", city=" + city + ", " + super.toString() + "}";
    }
}
