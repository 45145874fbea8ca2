/*
 * Plays the app and Android for the library's tests. It fills the manifest meta-data that the
 * library reads, sends Android's Bluetooth broadcasts and drives Robolectric's main looper. As the
 * scan listener and the connect listener, it turns each callback into one line of text in events,
 * and tests read those lines in order with next(). Every wait in the tests goes through waitFor,
 * which advances the main looper and also gives background threads time, so a missing event fails
 * the test instead of hanging it.
 */
package com.bellemex.entrancelibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What the app and Android do around the library in tests and the example: manifest values, broadcasts, the main looper. */
public class AndroidSide implements BleScannerListener, BleConnectListener {
    /**
     * A blocking queue, so callbacks and the test thread polling in next() can share it without
     * extra locking.
     */
    public final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** The app's own appid and secret, as its manifest would give them. */
    public static void giveAppKeys(Context context, String appid, String secret) {
        Bundle metaData = new Bundle();
        // Authentication reads the app's credentials from these meta-data names; PlatformTest
        // shows that without them no request is sent.
        metaData.putString("com.jinke.api.access_appId", appid);
        metaData.putString("com.jinke.api.access_secret", secret);
        // Writes into Robolectric's package info for this package, so any later read of the
        // application's meta-data sees this Bundle instead of the manifest's.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling delivers the callbacks that the library has posted to the main thread while
            // the test is still waiting.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The pause lets background threads, such as a started DoorStandIn, make progress
                // between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Android's discovery broadcast; deviceClass null sends none. */
    public static void found(Context context, BluetoothDevice device, short rssi, Integer deviceClass) {
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, rssi);
        // BluetoothClass has no public int constructor, so it is built by reflection.
        // BeaconManagerTest uses this extra to show that a device carrying such a class is not
        // reported.
        if (null != deviceClass) {
            intent.putExtra(BluetoothDevice.EXTRA_CLASS,
                    ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
        }
        context.sendBroadcast(intent);
        // Idling here makes the broadcast's receivers run before found returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android's bond broadcast, sent again until the library has answered with an event. */
    public void bond(Context context, BluetoothDevice device) {
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        // The event that ends the wait stays in events, so the caller's next() still reads it, as
        // the connected check in ClientConnectManageTest does.
        waitFor(() -> {
            context.sendBroadcast(intent);
            return !events.isEmpty();
        });
    }

    /** Waits for the library's next event. */
    public String next() {
        waitFor(() -> !events.isEmpty());
        return events.poll();
    }

    @Override
    public void onActionDeviceFound(List<BluetoothDeviceBean> deviceList) {
        // One line lists every bean in the callback's list as MAC/RSSI pairs separated by spaces,
        // so a test sees the whole list each time.
        StringBuilder found = new StringBuilder("found");
        for (BluetoothDeviceBean bean : deviceList) {
            found.append(' ').append(bean.getDeviceMac()).append('/').append(bean.getDeviceRSSI());
        }
        events.add(found.toString());
    }

    @Override
    public void onActionDeviceNotFound() {
        events.add("not found");
    }

    @Override
    public void onActionEndFound() {
        events.add("end found");
    }

    @Override
    public void onBluetoothOpen() {
        // Recorded as bluetooth off, because the tests receive this callback when the adapter is
        // switched off or missing.
        events.add("bluetooth off");
    }

    @Override
    public void onActionConnected() {
        events.add("connected");
    }

    @Override
    public void onActionDisConnected(int what) {
        events.add("disconnected " + what);
    }

    /**
     * Write results are not queued, so events holds only replies and state changes, which gives
     * one event per command in the connection tests.
     */
    @Override
    public void onActionWrite(boolean isSuccess) {
    }

    @Override
    public void matchFail(int what) {
        events.add("match fail " + what);
    }

    @Override
    public void onActionNotify(ResultBean resultBean) {
        // Joined as type, state and text, for example 32, true and the door's message after an
        // open.
        events.add(resultBean.getType() + " " + resultBean.isState() + " " + resultBean.getDate());
    }
}
