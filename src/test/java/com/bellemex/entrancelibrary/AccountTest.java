/*
 * Checks that Account keeps the saved door list. Nothing is saved at first, a saved door comes
 * back with all six fields, and removing one door by its Bluetooth address leaves the other door
 * and the saved token in place.
 */
package com.bellemex.entrancelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void devicesSavedComeBackUntilEachIsRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh app has no saved list, and getDevices answers null rather than an empty list.
        assertNull(Account.getDevices(context));

        Equipment door = new Equipment();
        door.setMAC_Addr("00:11:22:33:44:55");
        door.setDeviceId("1001");
        door.setDeviceName("东门");
        door.setDeviceNum("A-1");
        door.setManufacturerId("7");
        door.setDeviceSecret("s3cret");
        Account.saveDevices(context, Arrays.asList(door));

        List<Equipment> saved = Account.getDevices(context);
        assertEquals(1, saved.size());
        Equipment got = saved.get(0);
        assertEquals("00:11:22:33:44:55", got.getMAC_Addr());
        assertEquals("1001", got.getDeviceId());
        assertEquals("东门", got.getDeviceName());
        assertEquals("A-1", got.getDeviceNum());
        assertEquals("7", got.getManufacturerId());
        assertEquals("s3cret", got.getDeviceSecret());

        // Only three fields are set here, so this second door is saved with a null number,
        // manufacturer and secret.
        Equipment other = new Equipment();
        other.setMAC_Addr("00:11:22:33:44:66");
        other.setDeviceId("1002");
        other.setDeviceName("西门");
        Account.saveDevices(context, Arrays.asList(door, other));
        // The token is saved before the removal, so the last assertion shows that removing a door
        // leaves the token alone.
        Account.saveToken(context, "token");
        Account.removeDevices(context, "00:11:22:33:44:55");
        saved = Account.getDevices(context);
        assertEquals(1, saved.size());
        assertEquals("1002", saved.get(0).getDeviceId());
        assertEquals("token", Account.getToken(context));
    }
}
