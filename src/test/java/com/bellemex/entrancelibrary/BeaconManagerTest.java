/*
 * Drives BeaconManager's scan with two saved doors and Android broadcasts sent by hand. It checks
 * which discovered devices reach the listener and how a scan ends. Each found event carries the
 * whole list of doors found so far. A finished discovery gives end found or not found, depending
 * on whether any door was found, and a switched-off or absent adapter gives the bluetooth off
 * callback.
 */
package com.bellemex.entrancelibrary;

import static com.bellemex.entrancelibrary.AndroidSide.found;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final AndroidSide android = new AndroidSide();

    /**
     * Every test scans for the same two known addresses, ending in 01 and 02.
     */
    private BeaconManager scanner() {
        Equipment door = new Equipment();
        door.setMAC_Addr("00:11:22:33:44:01");
        Equipment other = new Equipment();
        other.setMAC_Addr("00:11:22:33:44:02");
        ArrayList<Equipment> equipments = new ArrayList<>();
        equipments.add(door);
        equipments.add(other);
        BeaconManager beaconManager = new BeaconManager(context, adapter, equipments);
        beaconManager.setBleFindListener(android);
        return beaconManager;
    }

    @Test
    public void findsOnlyTheUsersDoors() {
        shadowOf(adapter).setEnabled(true);
        BeaconManager beaconManager = scanner();
        beaconManager.startScan();

        found(context, adapter.getRemoteDevice("00:11:22:33:44:01"), (short) -60, null);
        // The test expects a signal of -60 to be reported as 90, so the RSSI is converted before
        // it reaches the listener.
        assertEquals("found 00:11:22:33:44:01/90", android.next());
        found(context, adapter.getRemoteDevice("66:77:88:99:AA:BB"), (short) -40, null);
        // The next event again lists only the known door, so the unknown device is left out.
        assertEquals("found 00:11:22:33:44:01/90", android.next());
        // The second door, sent with a device-class extra, produces no found event before end
        // found. The test therefore expects a device carrying this class to be skipped even though
        // its address is saved.
        found(context, adapter.getRemoteDevice("00:11:22:33:44:02"), (short) -50, 0x1f00);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("end found", android.next());
        beaconManager.cancelScan();
    }

    @Test
    public void discoveryWithoutDoorsEndsInNotFound() {
        shadowOf(adapter).setEnabled(true);
        scanner().startScan();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("not found", android.next());
    }

    @Test
    public void bluetoothOffAsksToOpenIt() {
        shadowOf(adapter).setEnabled(false);
        scanner().startScan();
        assertEquals("bluetooth off", android.next());
        // A null adapter is handled the same way as a switched-off one.
        BeaconManager noAdapter = new BeaconManager(context, null, new ArrayList<>());
        noAdapter.setBleFindListener(android);
        noAdapter.startScan();
        assertEquals("bluetooth off", android.next());
    }
}
