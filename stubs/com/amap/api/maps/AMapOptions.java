// Stand-in for AMap's map SDK (com.amap.api.maps.AMapOptions): the options a map fragment is made
// with; the map stand-in has none, so it writes an empty parcel.
package com.amap.api.maps;

import android.os.Parcel;
import android.os.Parcelable;

public class AMapOptions implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
