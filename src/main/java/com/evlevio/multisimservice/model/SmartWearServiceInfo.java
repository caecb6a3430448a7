/*
 * Carries an app's package and version name across a Parcel: writeToParcel writes packageName then
 * versionName, and CREATOR rebuilds the object through the private constructor, which reads them
 * back in that same order.
 */
package com.evlevio.multisimservice.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which app serves the watch's eSIM, as told to the carrier app.
 */
public class SmartWearServiceInfo implements Parcelable {
    public String packageName;
    public String versionName;

    public SmartWearServiceInfo() {
    }

    /**
     * Reads must follow writeToParcel's order; a null string written there reads back as null.
     */
    private SmartWearServiceInfo(Parcel in) {
        packageName = in.readString();
        versionName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(versionName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SmartWearServiceInfo> CREATOR = new Creator<SmartWearServiceInfo>() {
        @Override
        public SmartWearServiceInfo createFromParcel(Parcel in) {
            return new SmartWearServiceInfo(in);
        }

        @Override
        public SmartWearServiceInfo[] newArray(int size) {
            return new SmartWearServiceInfo[size];
        }
    };
}
