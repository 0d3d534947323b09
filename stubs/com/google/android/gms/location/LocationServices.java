/*
 * STAND-IN for Google Play services' LocationServices (see GoogleApiClient). The fused location API hands
 * on to android.location.LocationManager: high accuracy asks the GPS provider, anything else the network
 * provider. Without the location permission it throws SecurityException, as the real one does.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // The GPS provider needs the fine permission; the network provider takes either
            if (!granted(client, Manifest.permission.ACCESS_FINE_LOCATION) && (provider.equals(LocationManager.GPS_PROVIDER)
                    || !granted(client, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                throw new SecurityException("No location permission for " + provider);
            }
            android.location.LocationListener platformListener = listener::onLocationChanged;
            manager.requestLocationUpdates(provider, request.interval, 0, platformListener, Looper.getMainLooper());
            listeners.put(listener, platformListener);
        }

        private static boolean granted(GoogleApiClient client, String permission) {
            return client.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener platformListener = listeners.remove(listener);
            if (platformListener != null) {
                LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
                manager.removeUpdates(platformListener);
            }
        }
    }
}
