/*
 * Stand-in for the host's clock: under Robolectric's paused looper SystemClock.sleep only moves a fake clock,
 * so MatchManage's 15 s wait for the bond broadcast would end at once. This shadow's sleep really sleeps.
 * Name it in @Config(shadows = HostClock.class).
 */
package standin;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class HostClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt ends this sleep early, unlike Android's SystemClock.sleep, which sleeps
            // the full time and only then restores the interrupt flag.
            Thread.currentThread().interrupt();
        }
    }
}
