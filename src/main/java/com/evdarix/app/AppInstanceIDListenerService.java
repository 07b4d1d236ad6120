package com.evdarix.app;

import android.content.Intent;
import android.os.Handler;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.evdarix.lib.mlkc.utilities.logging.Logger;

/**
 * Restarts registration whenever the instance ID token is refreshed.
 */
public class AppInstanceIDListenerService extends InstanceIDListenerService {

    // Constants

    private static final String TAG = AppInstanceIDListenerService.class.getSimpleName();

    // Callbacks

    @Override
    public void onTokenRefresh() {
        Logger.log(TAG, "onTokenRefresh()");

        // Start the registration service again after a 10 second delay
        final AppInstanceIDListenerService service = this;
        // The no-argument Handler queues the restart on the calling thread's Looper, 10000 ms
        // later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(service, AppRegistrationIntentService.class);
                startService(intent);
            }
        }, 10000);
    }
}
