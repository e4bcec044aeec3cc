package com.mitavia.backend;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Points the app at a BackendServer on this machine: writes the remote override of the host
 * lookup address, host_config.hostLookupUrl in the SharedPreferences sdk_config, which
 * Configuration.getHostLookupUrl prefers to the address the app names. Call it before the app
 * starts.
 */
public final class BackendSetting {

    private BackendSetting() {}

    /** Starts a stand-in server on a free port and points the app at it. */
    public static BackendServer start(Context context) throws IOException {
        BackendServer server = new BackendServer(0);
        pointAt(context, server.getHostLookupUrl());
        return server;
    }

    public static void pointAt(Context context, String hostLookupUrl) {
        try {
            JSONObject hostConfig = new JSONObject();
            hostConfig.put("hostLookupUrl", hostLookupUrl);
            context.getSharedPreferences("sdk_config", Context.MODE_PRIVATE).edit()
                    .putString("host_config", hostConfig.toString()).commit();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
