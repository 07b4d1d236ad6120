/*
 * Checks that a token refresh, run to completion on a plain thread, starts
 * AppRegistrationIntentService once the main looper reaches exactly ten seconds, with nothing
 * started at 9999 ms. The started intent is then run through onHandleIntent directly. ShadowLog,
 * under the service's simple class name, must hold the line that Logger passes on to
 * android.util.Log.d, with a token containing no whitespace.
 */
package com.evdarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppInstanceIDListenerServiceTest {
    @Test
    public void tokenRefreshRegistersAgainTenSecondsLater() throws InterruptedException {
        // Play services delivers the refresh on a worker thread that has no Looper
        Thread worker = new Thread(Robolectric.setupService(AppInstanceIDListenerService.class)::onTokenRefresh);
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AppRegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(AppRegistrationIntentService.class, started).create().get().onHandleIntent(started);
        assertTrue(ShadowLog.getLogsForTag("AppRegistrationIntentService").get(0).msg.matches("Registration token: \\S+"));
    }
}
