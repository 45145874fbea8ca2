/*
 * Runs a classic Bluetooth discovery and reports only devices whose address appears in the
 * equipment list given at construction. startScan registers a broadcast receiver and then starts
 * discovery. Each found broadcast updates a map keyed by address and hands the listener a
 * refreshed list, and the discovery-finished broadcast reports whether anything matched.
 * cancelScan unregisters the receiver and stops discovery. The listener must be set before
 * startScan, because every path there calls it; the latest instance is also published in the
 * static beaconManager field.
 */
package com.bellemex.entrancelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeaconManager {

    private Context mContext;
    private BluetoothAdapter bluetoothAdapter;
    private BleScannerListener bleScannerListener;
    /**
     * Keyed by address, so a device seen repeatedly during one discovery keeps a single entry with
     * its latest RSSI. Entries are never cleared here, so matches from earlier scans remain in
     * later reports.
     */
    private Map<String, BluetoothDeviceBean> deviceMap;
    /**
     * One reused list that is cleared and refilled on every found broadcast. The listener always
     * receives the same object, and its contents change on the next broadcast.
     */
    private List<BluetoothDeviceBean> deviceList;
    private ArrayList<Equipment> equipments;
    public static BeaconManager beaconManager;
    /**
     * Records whether bluetoothReceiver is registered, so unRegisterReceiver does not unregister
     * it twice.
     */
    private Boolean receiverRegistered;


    public BeaconManager(Context context, BluetoothAdapter adapter, ArrayList<Equipment> equipments) {
        this.bluetoothAdapter = adapter;
        this.mContext = context;
        BeaconManager.beaconManager = this;
        deviceMap = new HashMap<>();
        this.equipments = equipments;
        receiverRegistered = false;
        this.deviceList = new ArrayList<>();
    }


    /**
     * 判断当前设备是否有蓝牙功能
     *
     * @return true 存在，false 不存在
     */
    public boolean isAvailable() {
        return bluetoothAdapter != null;
    }

    /**
     * 判断蓝牙是否已打开
     */
    public boolean isEnabled() {
        if (isAvailable()) {
            return bluetoothAdapter.isEnabled();
        } else {
            return false;
        }
    }

    public void setBleFindListener(BleScannerListener bleScannerListener) {
        this.bleScannerListener = bleScannerListener;
    }

    public void startScan() {
        // The missing-adapter case and the disabled case both call onBluetoothOpen, so the
        // listener cannot tell them apart, and neither case registers the receiver.
        if (!isAvailable()) {
            Utils.loge("BluetoothAdapter 为空!");
            bleScannerListener.onBluetoothOpen();
            return;
        } else if (!isEnabled()) {
            Utils.loge("蓝牙未打开!");
            bleScannerListener.onBluetoothOpen();
        } else {
            // The receiver is registered before discovery starts so that no early found broadcast
            // is missed.
            registerReceiver();
            if (null != bluetoothAdapter && null != equipments) {
                bluetoothAdapter.startDiscovery();
            } else {
                Utils.loge("bluetoothAdapter 和 equipments 不能为空");
            }
        }
    }

    /**
     * 取消搜索蓝牙设备
     */
    public void cancelScan() {
        // Can be called without a prior startScan, because unRegisterReceiver checks the
        // registration flag first.
        unRegisterReceiver();
        if (null != bluetoothAdapter && null != equipments) {
            bluetoothAdapter.cancelDiscovery();
        } else {
            Utils.loge("bluetoothAdapter 和 equipments 不能为空");
        }
    }


    /**
     * 通过广播来接收设备
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        // 每搜索到一个设备就会发送一个该广播
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        // 当所有设备扫描完成后，发送该广播
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(bluetoothReceiver, filter);
        receiverRegistered = true;
    }

    private void unRegisterReceiver() {
        if (null != bluetoothReceiver && receiverRegistered) {
            mContext.unregisterReceiver(bluetoothReceiver);
            receiverRegistered = false;
        }
    }

    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();
            switch (actionString) {

                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    short rssi1 = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
                    // Shifts the signed RSSI by 150; for example, a reading of -60 becomes 90.
                    int rssi = 150 + rssi1;
                    byte[] bytes = {0x31, 0x66, 0x30, 0x30};
                    byte[] bytes2 = {0x30};
                    // Broadcasts whose device-class extra equals either of these two values are
                    // dropped before the address check.
                    if (String.valueOf(intent.getExtras().get(BluetoothDevice.EXTRA_CLASS))
                            .compareTo(new String(bytes)) == 0
                            || String.valueOf(intent.getExtras().get(BluetoothDevice.EXTRA_CLASS))
                            .compareTo(new String(bytes2)) == 0) {
                        return;
                    }
                    // A device is kept only if its address equals, ignoring case, the MAC_Addr of
                    // some stored equipment.
                    for (Equipment equipment : equipments) {
                        if (device.getAddress().equalsIgnoreCase(equipment.getMAC_Addr())) {
                            BluetoothDeviceBean bluetoothDeviceBean = new BluetoothDeviceBean(device.getName(), device.getAddress(), rssi);
                            deviceMap.put(device.getAddress(), bluetoothDeviceBean);
                        }
                    }
                    Collection<BluetoothDeviceBean> foundDevices = deviceMap.values();
                    deviceList.clear();
                    for (BluetoothDeviceBean bluetoothDeviceBean : foundDevices) {
                        deviceList.add(bluetoothDeviceBean);
                    }
                    // Called on every found broadcast, even when this device did not match, and
                    // always carries the full current set of matches.
                    bleScannerListener.onActionDeviceFound(deviceList);
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    // Reports not-found when the map is empty and end-found otherwise. Because the
                    // map is never cleared, matches from an earlier scan also count.
                    if (null == deviceMap.values() || 0 == deviceMap.values().size()) {
                        bleScannerListener.onActionDeviceNotFound();
                    } else {
                        bleScannerListener.onActionEndFound();
                    }
                    break;
            }
        }
    };

    public ArrayList<Equipment> getEquipments() {
        return equipments;
    }
}
