/*
 * Feeds hand-built 36-byte frames to ReceiveBluetoothDateTool.bluetoothReceive. It checks that a
 * frame split across two reads is joined before decoding, and that a data-zone length which does
 * not fit the command is reported as an error.
 */
package com.bellemex.entrancelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DoorStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReceiveBluetoothDateToolTest {

    @Test
    public void aFrameInTwoReadsIsPutBackTogether() {
        // A 30-byte record holds the year as 20 and 26, then month, day, hour and minute, then six
        // four-byte counts. record[9] is the last byte of the first count, so that count reads as
        // 7.
        byte[] record = new byte[30];
        record[0] = 20;
        record[1] = 26;
        record[2] = 1;
        record[3] = 2;
        record[4] = 3;
        record[5] = 4;
        record[9] = 7;
        byte[] frame = DoorStandIn.frame(0x0D, record);
        ReceiveBluetoothDateTool tool = new ReceiveBluetoothDateTool();

        // The first 20 bytes are not yet a whole frame, so the result has state false; the second
        // call only succeeds because the tool kept these bytes.
        ResultBean first = tool.bluetoothReceive(Arrays.copyOfRange(frame, 0, 20), 20);
        assertFalse(first.isState());
        ResultBean whole = tool.bluetoothReceive(Arrays.copyOfRange(frame, 20, 36), 16);
        assertEquals(13, whole.getType());
        assertTrue(whole.isState());
        assertEquals("T[202601020304]C[7,0,0,0,0,0]", whole.getDate());
    }

    @Test
    public void aWrongDataZoneLengthIsAnError() {
        // An open reply with two data bytes. The error quotes the frame's first four bytes as hex:
        // 75 75, then command 20, then length 02.
        byte[] frame = DoorStandIn.frame(0x20, (byte) 0, (byte) 0);
        ResultBean result = new ReceiveBluetoothDateTool().bluetoothReceive(frame, 36);
        assertFalse(result.isState());
        assertTrue(result.getDate().startsWith("数据包长度和包头0K，但是数据区长度错误:75752002"));
    }
}
