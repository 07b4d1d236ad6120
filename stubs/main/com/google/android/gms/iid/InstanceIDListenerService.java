package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Stand-in for Play services' instance-ID listener (not served): ACTION calls onTokenRefresh. */
public abstract class InstanceIDListenerService extends Service {
    public static final String ACTION = "com.google.android.gms.iid.InstanceID";

    public abstract void onTokenRefresh();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION.equals(intent.getAction())) {
            // Main thread here; Play services calls it on a worker thread.
            onTokenRefresh();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
