/*
 * STAND-IN for Google Play services' GoogleApiClient, which works only through the Google Play services
 * app on a device. Just the members UgiLocation calls; the location it serves comes from
 * android.location.LocationManager (see LocationServices).
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    private final Context context;
    private boolean connected;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Connects at once: the platform's location service needs no binding. */
    public void connect() {
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
