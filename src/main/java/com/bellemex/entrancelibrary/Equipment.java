/*
 * Holds one door that the platform hands out, as six strings set and read through plain setters
 * and getters with no checks, so any field may be null. Account saves lists of these objects and
 * reads them back. BeaconManager is given such a list and, as BeaconManagerTest shows, reports
 * only discovered devices whose address equals a getMAC_Addr value from the list.
 */
package com.bellemex.entrancelibrary;

/**
 * @Description: 平台下发的门禁设备
 * @ClassName Equipment
 */

public class Equipment {
    /**
     * Kept in the colon-separated upper-case form that BluetoothAdapter.getRemoteDevice takes in
     * the tests.
     */
    private String MAC_Addr;// 蓝牙地址
    private String deviceId;// 设备ID
    private String deviceName;// 名称
    private String deviceNum;// 编号
    private String manufacturerId;// 厂商ID
    private String deviceSecret;// 设备密钥

    public String getMAC_Addr() {
        return MAC_Addr;
    }

    public void setMAC_Addr(String MAC_Addr) {
        this.MAC_Addr = MAC_Addr;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceNum() {
        return deviceNum;
    }

    public void setDeviceNum(String deviceNum) {
        this.deviceNum = deviceNum;
    }

    public String getManufacturerId() {
        return manufacturerId;
    }

    public void setManufacturerId(String manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    public String getDeviceSecret() {
        return deviceSecret;
    }

    public void setDeviceSecret(String deviceSecret) {
        this.deviceSecret = deviceSecret;
    }
}
