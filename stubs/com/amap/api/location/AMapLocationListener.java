// Stand-in for AMap's location SDK (com.amap.api.location.AMapLocationListener): receives the fixes
// of an AMapLocationClient.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
