package com.evdarix.app;

import android.app.IntentService;
import android.content.Intent;

import co.belrovel.onereader.R;
import com.evdarix.lib.mlkc.utilities.logging.Logger;
import com.google.android.gms.iid.InstanceID;

/** Registers the app for push: asks the instance ID for a token for the app's sender id. */
public class AppRegistrationIntentService extends IntentService {

    private static final String TAG = AppRegistrationIntentService.class.getSimpleName();

    public AppRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_sender_id), "GCM");
        Logger.log(TAG, "Registration token: " + token);
    }
}
