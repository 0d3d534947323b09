/*
 * Waits for an accurate enough location fix through Google Play services, polling once a second
 * and reporting progress through callbacks. All state is static. startLocationServices builds one
 * shared GoogleApiClient and listener on first use. start_loop then checks the connection,
 * requests updates once per session and reschedules itself after 1000 ms via
 * Util.runOnMainThreadDelayed until a fix under 100 m arrives or a cancel is seen. The listener
 * only records the latest fix, which getLocation returns, and updates keep flowing after success
 * until stopLocationServices removes them.
 */
package com.nordalio.ui;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.nordalio.api.Util;

import java.util.Locale;

public class UgiLocation
{
    /**
     * Called on each tick that neither succeeds nor cancels, with text describing what is being
     * waited for.
     */
    public interface StartLocationServicesEachSecond
    {
        void exec(String statusText);
    }
    /**
     * Called once when a loop ends: true when a fix is accurate enough, false after a
     * cancellation.
     */
    public interface StartLocationServicesCompletion
    {
        void exec(boolean statusOk);
    }

    private static GoogleApiClient googleApiClient;
    private static LocationListener locationListener;
    /**
     * Not cleared when a new session starts, so a fix kept from earlier can end the next session
     * on its first connected tick.
     */
    private static Location lastLocation;
    /**
     * Polled by start_loop, so a cancel takes effect at the next tick, up to a second later.
     */
    private static boolean doCancel;
    private static boolean calledRequestLocationUpdates;
    private static final int DESIRED_ACCURACY_METERS = 100;

    public static void startLocationServices(final Context context,
                                             final StartLocationServicesCompletion completion,
                                             final StartLocationServicesEachSecond eachSecond)
    {
        calledRequestLocationUpdates = false;
        doCancel = false;
        // Only the first call builds and connects the client, using that call's context; later
        // calls reuse it.
        if (googleApiClient == null)
        {
            googleApiClient = new GoogleApiClient.Builder(context).
                    addApi(LocationServices.API).build();
            googleApiClient.connect();

            locationListener = new LocationListener()
            {
                public void onLocationChanged(Location location)
                {
                    lastLocation = location;
                }
            };
        }

        start_loop(completion, eachSecond);
    }

    private static void start_loop(final StartLocationServicesCompletion completion,
                                   final StartLocationServicesEachSecond eachSecond)
    {
        if (doCancel)
        {
            // user canceled, stop looking for location service!
            if (calledRequestLocationUpdates)
            {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient,
                        locationListener);
                calledRequestLocationUpdates = false;
            }
            completion.exec(false);
        }
        else
        {
            String statusText = "waiting for location service";
            if (googleApiClient.isConnected())
            {
                statusText = "waiting for valid location";
                if (!calledRequestLocationUpdates)
                {
                    // call location requester only once, well, at least as much as it is
                    // called from the below catch logic
                    calledRequestLocationUpdates = true;

                    LocationRequest locationRequest = LocationRequest.create();
                    // Updates every 500 ms, about twice per one-second polling tick.
                    locationRequest.setInterval(500);
                    locationRequest.setFastestInterval(500);
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    try
                    {
                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                                locationRequest, locationListener);
                    }
                    catch (SecurityException e)
                    {
                        // fall back on default priority if permission is not granted
                        locationRequest = LocationRequest.create();
                        locationRequest.setInterval(500);
                        locationRequest.setFastestInterval(500);
                        try
                        {
                            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                                    locationRequest, locationListener);
                        }
                        catch (SecurityException denied)
                        {
                            // Without any location permission no fix comes, and the loop keeps
                            // waiting until it is cancelled
                        }
                    }
                }

                Location location = getLocation();

                // The test is strictly below the threshold: 65 m ends the loop, while 100 m keeps
                // waiting, and 150 m yields the status "Accuracy: 150M, looking for 100M".
                if (location != null && location.getAccuracy() < DESIRED_ACCURACY_METERS)
                {
                    // got a valid location, notify and stop looking
                    completion.exec(true);
                    return;
                }
                else if (location != null)
                {
                    // not accurate enough yet, report the current accuracy
                    statusText = String.format(Locale.ENGLISH, "Accuracy: %.0fM, looking for %dM",
                            location.getAccuracy(), DESIRED_ACCURACY_METERS);
                }

            }

            // wait for a sec and start again
            eachSecond.exec(statusText);
            // Each tick schedules the next; the chain ends only through the success return or the
            // cancel branch.
            Util.runOnMainThreadDelayed(1000L, new Runnable()
            {
                @Override
                public void run()
                {
                    start_loop(completion, eachSecond);
                }
            });
        }
    }

    public static void cancelStartLocationServices()
    {
        doCancel = true;
    }

    /**
     * Removes the update request but leaves the client connected and lastLocation set.
     */
    public static void stopLocationServices()
    {
        if (calledRequestLocationUpdates)
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
        calledRequestLocationUpdates = false;
    }

    /**
     * Null until the first fix ever arrives; afterwards the most recent fix, possibly from an
     * earlier session.
     */
    public static Location getLocation()
    {
        return lastLocation;
    }

    /**
     * Produces text like "gps: lat: 1.2345, long: 6.7890, alt: 12, acc: 8", with an English locale
     * so the decimal separator is always a dot.
     */
    public static String debugLocationString(Location l)
    {
        if (l == null)
            return "(null)";
        else
            return String.format(Locale.ENGLISH, "%s: " +
                            "lat: %.4f, long: %.4f, alt: %.0f, acc: %.0f",
                    l.getProvider(), l.getLatitude(), l.getLongitude(),
                    l.getAltitude(), l.getAccuracy());
    }

}
