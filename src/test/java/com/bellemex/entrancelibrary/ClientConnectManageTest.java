/*
 * Runs ClientConnectManage against a DoorStandIn thread on the two ends of one Robolectric
 * Bluetooth socket. It checks connecting, opening, the three record reads, the blacklist sync and
 * both ways a link can end. Before each test, door 1001 is saved to Account and pairing is made to
 * succeed. connect then starts the door, opens the client, sends the bond broadcast and waits for
 * connected. Every command is followed by exactly one next(), because each command yields one
 * reply event in order. Tests that pass null instead of a door write the replies into the socket
 * themselves.
 */
package com.bellemex.entrancelibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.DoorStandIn;
import standin.HostClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostClock.class)
public class ClientConnectManageTest {
    private static final String MAC = "00:11:22:33:44:01";
    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final AndroidSide android = new AndroidSide();
    private BluetoothDevice device;
    private BluetoothSocket socket;

    /**
     * The door reads and feeds this socket's shadow streams, so the tests rely on the library's
     * connection reaching this same socket.
     */
    @Before
    public void saveTheDoor() throws Exception {
        Equipment door = new Equipment();
        door.setMAC_Addr(MAC);
        door.setDeviceId("1001");
        door.setDeviceName("东门");
        Account.saveDevices(context, Arrays.asList(door));
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setCreatedBond(true);
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** Pairs and connects; the door's id and records, or no door at all. */
    private ClientConnectManage connect(DoorStandIn door) {
        if (null != door) {
            // The door starts before the client opens, so it is already reading when the first
            // packet is written.
            door.start();
        }
        ClientConnectManage client = new ClientConnectManage(context, device);
        client.setBleConnectListener(android);
        client.openClient();
        android.bond(context, device);
        assertEquals("connected", android.next());
        return client;
    }

    @Test
    public void connectsOpensTheDoorAndDisconnects() {
        // The door's id equals the saved deviceId 1001, so its check of the open cipher passes and
        // the reply is type 32 (0x20) with state true.
        ClientConnectManage client = connect(new DoorStandIn(socket, 1001));
        client.openDoor(System.currentTimeMillis());
        assertEquals("32 true 成功", android.next());
        client.shutdownClient();
        // shutdownClient reports disconnect code 1, while a link dropped from the door's side
        // gives 2 in the last test.
        assertEquals("disconnected 1", android.next());
    }

    @Test
    public void anotherDoorRefusesTheCipher() {
        // Door 2002 does not match the saved id 1001, so the cipher check fails, the door answers
        // status 3 and the open is reported as failed.
        ClientConnectManage client = connect(new DoorStandIn(socket, 2002));
        client.openDoor(System.currentTimeMillis());
        assertEquals("32 false 失败，开门密文错误", android.next());
    }

    @Test
    public void bluetoothOffFailsToMatch() {
        // With the adapter off, openClient reports matchFail 1 instead of connecting.
        shadowOf(adapter).setEnabled(false);
        ClientConnectManage client = new ClientConnectManage(context, device);
        client.setBleConnectListener(android);
        client.openClient();
        assertEquals("match fail 1", android.next());
    }

    @Test
    public void readsTheDoorsThreeRecords() {
        // Each record is given as year, month, day, hour, minute and six counts; the expected text
        // shows the time as twelve digits followed by the counts in order. The counts 300, 70000
        // and 16777217 need more than one or two bytes, so they check that each four-byte
        // big-endian count is read whole.
        ClientConnectManage client = connect(new DoorStandIn(socket, 1001)
                .record(0x0B, 2026, 12, 16, 8, 30, 1, 300, 70000, 0, 5, 16777217)
                .record(0x0C, 2025, 1, 2, 3, 4, 6, 5, 4, 3, 2, 1)
                .record(0x0D, 2024, 7, 31, 23, 59, 9, 0, 0, 0, 0, 12));
        client.readPasswordTime();
        assertEquals("11 true T[202612160830]C[1,300,70000,0,5,16777217]", android.next());
        client.readBltTime();
        assertEquals("12 true T[202501020304]C[6,5,4,3,2,1]", android.next());
        client.readNFCTime();
        assertEquals("13 true T[202407312359]C[9,0,0,0,0,12]", android.next());
    }

    @Test
    public void syncsTheBlacklistPacketByPacket() {
        DoorStandIn door = new DoorStandIn(socket, 1001);
        ClientConnectManage client = connect(door);
        List<String> cards = new ArrayList<>();
        // Twenty cards ending 00 to 13 in hex. The door must hold them all, in order, afterwards,
        // however many packets the sync is split into.
        for (int i = 0; i < 20; i++) {
            cards.add(String.format("A0-B1-C2-%02X", i));
        }
        client.writeDeleteNFC(cards);
        assertEquals("4 true 同步黑名单成功", android.next());
        assertEquals(cards, door.blacklist());
        // Opening after the sync checks that the connection still answers normally.
        client.openDoor(System.currentTimeMillis());
        assertEquals("32 true 成功", android.next());
    }

    @Test
    public void aWrongAcknowledgementStopsTheSync() throws Exception {
        ClientConnectManage client = connect(null);
        client.writeDeleteNFC(Arrays.asList("A0-B1-C2-D3"));
        // With no door running, the test writes the blacklist reply itself, with status byte 1,
        // and the sync is expected to fail with the data-queue error text.
        shadowOf(socket).getInputStreamFeeder().write(DoorStandIn.frame(0x04, (byte) 1));
        assertEquals("4 false 回发信息错误:数据队列出错", android.next());
        // This open reply arrives without any openDoor call and is still reported as a successful
        // open, so replies are decoded by their command byte alone.
        shadowOf(socket).getInputStreamFeeder().write(DoorStandIn.frame(0x20, (byte) 0));
        assertEquals("32 true 成功", android.next());
    }

    @Test
    public void theDoorDroppingTheLinkIsReported() throws Exception {
        connect(null);
        // The reply is written from a separate thread. After reporting it, the library is expected
        // to report disconnect code 2.
        Thread door = new Thread(() -> {
            try {
                shadowOf(socket).getInputStreamFeeder().write(DoorStandIn.frame(0x20, (byte) 0));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        door.start();
        door.join();
        assertEquals("32 true 成功", android.next());
        assertEquals("disconnected 2", android.next());
    }
}
