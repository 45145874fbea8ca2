/*
 * Checks Account and CustomHttpURL against a running OpenPlatformStandIn. It covers authentication
 * with the manifest's app keys, user registration and the device list, plus two ways
 * authentication must fail. Every request runs in the background, so the main test waits on
 * Account for each saved value before making the next call. The failure tests count the platform's
 * requests, to tell whether the library stopped before sending or after the platform refused.
 */
package com.bellemex.entrancelibrary;

import static com.bellemex.entrancelibrary.AndroidSide.giveAppKeys;
import static com.bellemex.entrancelibrary.AndroidSide.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.OpenPlatformStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private OpenPlatformStandIn platform;

    @Before
    public void startPlatform() throws Exception {
        // Two doors are under type 1 and one under type 2 for the same phone, so fetching type 1
        // must leave out the third.
        platform = new OpenPlatformStandIn().addApp("app-1", "secret-1")
                .addDevice("13800000001", "1", "00:11:22:33:44:01", "1001", "东门")
                .addDevice("13800000001", "1", "00:11:22:33:44:02", "1002", "西门")
                .addDevice("13800000001", "2", "00:11:22:33:44:03", "1003", "车库")
                .start();
    }

    @After
    public void stopPlatform() {
        platform.stop();
    }

    @Test
    public void authenticatesRegistersAndFetchesTheUsersDoors() {
        giveAppKeys(context, "app-1", "secret-1");
        new Account(context);
        waitFor(() -> null != Account.getToken(context));

        CustomHttpURL http = new CustomHttpURL(context);
        http.getUserRegister(Account.getToken(context), "13800000001", "13900000002", "张三");
        waitFor(() -> null != Account.getUserID(context));
        String tqUid = Account.getUserID(context);

        http.getDevicesList(tqUid, "1");
        waitFor(() -> null != Account.getDevices(context));
        List<Equipment> devices = Account.getDevices(context);
        // Only the two type 1 doors come back, in the order they were added.
        assertEquals(2, devices.size());
        assertEquals("00:11:22:33:44:01", devices.get(0).getMAC_Addr());
        assertEquals("1001", devices.get(0).getDeviceId());
        assertEquals("东门", devices.get(0).getDeviceName());
        assertEquals("00:11:22:33:44:02", devices.get(1).getMAC_Addr());
    }

    @Test
    public void placeholderKeysSendNothing() {
        // Without giveAppKeys, the manifest has no real keys. The library shows a toast naming the
        // Appid, sends no request and saves no token.
        new Account(context);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Appid"));
        assertEquals(0, platform.requests());
        assertNull(Account.getToken(context));
    }

    @Test
    public void wrongSecretSavesNoToken() {
        giveAppKeys(context, "app-1", "wrong");
        new Account(context);
        // The failure shows only in the log, under Utils' tag EntranceLibrary, so the wait watches
        // for the entry that starts with the text the test names. One request was sent and
        // refused.
        waitFor(() -> ShadowLog.getLogsForTag("EntranceLibrary").stream().anyMatch(l -> l.msg.startsWith("鉴权失败")));
        assertEquals(1, platform.requests());
        assertNull(Account.getToken(context));
    }
}
