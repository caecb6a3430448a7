/*
 * Carries the watch's eUICC details across binder as a Parcelable. writeToParcel and the private
 * Parcel constructor mirror each other, and CREATOR connects that constructor to unmarshalling.
 */
package com.welrania.server.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The watch's eUICC details handed to the carrier app. resultCode: 1 filled in, 0 failed, -2 LPA not
 * initialized.
 */
public class EUICCDeviceInfo implements Parcelable {
    public int resultCode;
    public String deviceIMEI;
    public String productName;
    public String eid;
    public int deviceType;

    public EUICCDeviceInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: an int, three strings, then an int. A new
     * field must be added at the same position in both places, or every later value shifts.
     */
    private EUICCDeviceInfo(Parcel in) {
        resultCode = in.readInt();
        deviceIMEI = in.readString();
        productName = in.readString();
        eid = in.readString();
        deviceType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeString(deviceIMEI);
        dest.writeString(productName);
        dest.writeString(eid);
        dest.writeInt(deviceType);
    }

    @Override
    public int describeContents() {
        // No file descriptors are inside, so no flags are set.
        return 0;
    }

    public static final Creator<EUICCDeviceInfo> CREATOR = new Creator<EUICCDeviceInfo>() {
        @Override
        public EUICCDeviceInfo createFromParcel(Parcel in) {
            return new EUICCDeviceInfo(in);
        }

        @Override
        public EUICCDeviceInfo[] newArray(int size) {
            return new EUICCDeviceInfo[size];
        }
    };
}
