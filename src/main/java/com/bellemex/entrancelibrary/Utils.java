/*
 * Small static helpers: error logging under one tag, a check that Bluetooth is on, pairing calls
 * made by reflection, and hex formatting.
 */
package com.bellemex.entrancelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

/**
 * @Description: 工具类
 * @ClassName Utils
 */

public class Utils {
    private static final String TAG = "EntranceLibrary";

    public static void loge(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * 判断蓝牙是否存在并已打开
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Also false on a device with no Bluetooth adapter, where getDefaultAdapter gives null.
        return null != adapter && adapter.isEnabled();
    }

    /**
     * 与设备配对
     */
    public static boolean createBond(BluetoothDevice device) throws Exception {
        // The method is looked up by name on every call. A missing method, or a failure inside it,
        // reaches the caller as an exception.
        return (Boolean) BluetoothDevice.class.getMethod("createBond").invoke(device);
    }

    /**
     * 与设备取消配对
     */
    public static boolean removeBond(BluetoothDevice device) throws Exception {
        return (Boolean) BluetoothDevice.class.getMethod("removeBond").invoke(device);
    }

    /**
     * Formats only the first length bytes, as two upper-case hex digits each with no separator:
     * {0x0A, (byte) 0xFF} with length 2 gives 0AFF. A length above bytes.length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String bytesToHexString(byte[] bytes, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(String.format("%02X", bytes[i] & 0xff));
        }
        return builder.toString();
    }
}
