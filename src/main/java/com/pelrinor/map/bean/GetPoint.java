/*
 * A plain mutable holder whose two fields carry latitude and longitude in whichever system the
 * conversion produced, GCJ-02 results included.
 */
package com.pelrinor.map.bean;

/**
 * A point in degrees, as the coordinate conversions of PositionUtil hand it back.
 */
public class GetPoint {
    private double wgLat;
    private double wgLon;

    public GetPoint(double wgLat, double wgLon) {
        this.wgLat = wgLat;
        this.wgLon = wgLon;
    }

    public double getWgLat() {
        return wgLat;
    }

    public void setWgLat(double wgLat) {
        this.wgLat = wgLat;
    }

    public double getWgLon() {
        return wgLon;
    }

    public void setWgLon(double wgLon) {
        this.wgLon = wgLon;
    }
}
