package com.cmcc.server.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The watch's eSIM details handed to the carrier app. resultCode: 1 filled in, 0 failed, -1 cancelled by the
 * user, -2 LPA not ready or card timeout.
 */
public class MultiSimDeviceInfo implements Parcelable {
    public int resultCode;
    public String deviceIMEI;
    public String productName;
    public String eid;
    public int deviceType;

    public MultiSimDeviceInfo() {
    }

    private MultiSimDeviceInfo(Parcel in) {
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
        return 0;
    }

    public static final Creator<MultiSimDeviceInfo> CREATOR = new Creator<MultiSimDeviceInfo>() {
        @Override
        public MultiSimDeviceInfo createFromParcel(Parcel in) {
            return new MultiSimDeviceInfo(in);
        }

        @Override
        public MultiSimDeviceInfo[] newArray(int size) {
            return new MultiSimDeviceInfo[size];
        }
    };
}
