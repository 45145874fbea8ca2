/*
 * Callbacks through which BeaconManager reports matches, the end of a scan and an unavailable or
 * disabled adapter.
 */
package com.bellemex.entrancelibrary;

import java.util.List;

public interface BleScannerListener {
    void onActionDeviceFound(List<BluetoothDeviceBean> deviceList);

    void onActionDeviceNotFound();

    void onActionEndFound();

    void onBluetoothOpen();
}
