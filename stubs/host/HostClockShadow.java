package host;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Part of the host stand-in: SystemClock.sleep off the main thread really sleeps, as on a phone,
 * instead of returning at once and moving the main looper's clock.
 */
@Implements(SystemClock.class)
public class HostClockShadow extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        // An interrupt ends this sleep early; SystemClock.sleep sleeps on.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
