/*
 * Holds the name, address and adjusted RSSI of a matched scan result, and can be passed between
 * Android components as a Parcelable.
 */
package com.bellemex.entrancelibrary;

import android.os.Parcel;
import android.os.Parcelable;

public class BluetoothDeviceBean  implements Parcelable {
    private String deviceName;// 名称
    private String deviceMac;// 地址
    /**
     * Holds the value BeaconManager computes as 150 plus the raw RSSI, not the raw reading itself.
     */
    private int deviceRSSI;// 信号

    public BluetoothDeviceBean(String deviceName, String deviceMac, int deviceRSSI) {
        this.deviceName = deviceName;
        this.deviceMac = deviceMac;
        this.deviceRSSI = deviceRSSI;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public int getDeviceRSSI() {
        return deviceRSSI;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.deviceName);
        dest.writeString(this.deviceMac);
        dest.writeInt(this.deviceRSSI);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: name, address, then RSSI.
     * Changing one order without the other corrupts the object.
     */
    protected BluetoothDeviceBean(Parcel in) {
        this.deviceName = in.readString();
        this.deviceMac = in.readString();
        this.deviceRSSI = in.readInt();
    }

    public static final Creator<BluetoothDeviceBean> CREATOR = new Creator<BluetoothDeviceBean>() {
        @Override
        public BluetoothDeviceBean createFromParcel(Parcel source) {
            return new BluetoothDeviceBean(source);
        }

        @Override
        public BluetoothDeviceBean[] newArray(int size) {
            return new BluetoothDeviceBean[size];
        }
    };
}
