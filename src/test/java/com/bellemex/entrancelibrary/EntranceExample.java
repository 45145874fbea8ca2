/*
 * Walks through an app's whole use of the library: authenticate with the app keys, register a
 * user, fetch that user's doors, scan for them, then connect to one door and run every command,
 * printing each result. Each platform call is asynchronous, so the example waits until Account
 * holds the token, then the user id, then the device list before using each one. Every Bluetooth
 * command is followed by one next(), which takes the single event that command produces, so
 * commands never overlap.
 */
package com.bellemex.entrancelibrary;

import static com.bellemex.entrancelibrary.AndroidSide.found;
import static com.bellemex.entrancelibrary.AndroidSide.giveAppKeys;
import static com.bellemex.entrancelibrary.AndroidSide.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.DoorStandIn;
import standin.HostClock;
import standin.OpenPlatformStandIn;

/**
 * The app's part, as an app that uses the library does it, against the stand-in platform and door of stubs/.
 * Run it with: mvn test -Dtest=EntranceExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostClock.class)
public class EntranceExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Sets up one app, whose keys the manifest gives below, and two doors for the same phone
        // number, one under type 1 and one under type 2.
        OpenPlatformStandIn platform = new OpenPlatformStandIn().addApp("demo-app", "demo-secret")
                .addDevice("13800000001", "1", "00:11:22:33:44:01", "1001", "东门")
                .addDevice("13800000001", "2", "00:11:22:33:44:09", "1009", "车库")
                .start();
        AndroidSide android = new AndroidSide();

        // the app's manifest gives its own appid and secret
        giveAppKeys(context, "demo-app", "demo-secret");
        // Creating Account starts authentication with the manifest keys, and the token is saved
        // when the platform answers.
        new Account(context);
        waitFor(() -> null != Account.getToken(context));
        System.out.println("token: " + Account.getToken(context));

        CustomHttpURL http = new CustomHttpURL(context);
        // Registration needs the token fetched above, which is why the example waits for it first.
        http.getUserRegister(Account.getToken(context), "13800000001", "13900000002", "张三");
        waitFor(() -> null != Account.getUserID(context));
        System.out.println("tqUid: " + Account.getUserID(context));

        // Asking for type 1 returns only the door added under type 1, so the scan below looks for
        // one door.
        http.getDevicesList(Account.getUserID(context), "1");
        waitFor(() -> null != Account.getDevices(context));
        for (Equipment equipment : Account.getDevices(context)) {
            System.out.println("device: " + equipment.getMAC_Addr() + " " + equipment.getDeviceId() + " " + equipment.getDeviceName());
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The scanner gets the saved list, so only that door is reported.
        BeaconManager beaconManager = new BeaconManager(context, adapter, Account.getDevices(context));
        beaconManager.setBleFindListener(android);
        beaconManager.startScan();
        // Android's discovery finds the door, then ends
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:01");
        found(context, device, (short) -58, null);
        System.out.println("scan: " + android.next());
        // Because a door was found before discovery finished, the result is end found.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        System.out.println("scan: " + android.next());
        beaconManager.cancelScan();

        // the door at the other end of the RFCOMM socket
        shadowOf(device).setCreatedBond(true);
        // The door's id 1001 matches the deviceId fetched for this door, so the open cipher is
        // accepted; the three record reads print the records set here.
        DoorStandIn door = new DoorStandIn(device.createRfcommSocketToServiceRecord(UUID.randomUUID()), 1001)
                .record(0x0B, 2026, 1, 1, 8, 0, 12, 0, 3, 0, 0, 0)
                .record(0x0C, 2026, 2, 1, 9, 30, 40, 2, 0, 0, 0, 1)
                .record(0x0D, 2026, 3, 1, 10, 15, 7, 7, 0, 0, 0, 0);
        // Started before openClient, so the door is reading before the first packet arrives.
        door.start();

        ClientConnectManage client = new ClientConnectManage(context, device);
        client.setBleConnectListener(android);
        client.openClient();
        android.bond(context, device);
        System.out.println("connect: " + android.next());
        client.openDoor(System.currentTimeMillis());
        System.out.println("open: " + android.next());
        client.readPasswordTime();
        System.out.println("password record: " + android.next());
        client.readBltTime();
        System.out.println("Bluetooth record: " + android.next());
        client.readNFCTime();
        System.out.println("NFC record: " + android.next());
        // The three cards are sent as blacklist packets, and door.blacklist() shows what the door
        // stored.
        client.writeDeleteNFC(Arrays.asList("A0-B1-C2-D3", "11-22-33-44", "0F-1E-2D-3C"));
        System.out.println("blacklist: " + android.next() + "; the door holds " + door.blacklist());
        client.shutdownClient();
        System.out.println("disconnect: " + android.next());
        platform.stop();
    }
}
