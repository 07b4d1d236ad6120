package com.evdarix.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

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
        // The main Looper's Handler queues the restart 10000 ms later, from any thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(AppInstanceIDListenerService.this, AppRegistrationIntentService.class);
                startService(intent);
            }
        }, 10000);
    }
}
