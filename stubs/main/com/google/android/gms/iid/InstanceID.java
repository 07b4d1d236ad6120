package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

/** Stand-in for Play services' instance-ID client (not served): tokens come from an id kept for the install. */
public final class InstanceID {
    private final String id;

    private InstanceID(String id) {
        this.id = id;
    }

    public static InstanceID getInstance(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
        if (!preferences.contains("id")) {
            preferences.edit().putString("id", UUID.randomUUID().toString()).apply();
        }
        return new InstanceID(preferences.getString("id", null));
    }

    public String getToken(String authorizedEntity, String scope) {
        return id + ":" + UUID.nameUUIDFromBytes((id + authorizedEntity + scope).getBytes());
    }
}
