/*
 * Keeps one process-wide listener that tracks the device position from the network provider and
 * exposes the latest latitude and longitude as public fields. The first getInstance call builds
 * it: it checks whether the network provider is on, registers for updates and seeds the
 * coordinates from the last known fix. Later fixes arrive through onLocationChanged. Until a fix
 * is known, both coordinates read 0.0.
 */
package com.sollario.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.sollario.Debug;

public class LocationService implements LocationListener {
    private static LocationService instance;
    
    /**
     * Minimum movement, in metres, before a new update is delivered.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 250;
    /**
     * Minimum gap between updates: 1000 × 60 × 5 = 300000 ms, which is five minutes.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 5;
    private final static int REQUEST_LOCATION = 10001;

    private LocationManager locationManager;

    public Location location;
    public double latitude;
    public double longitude;

    private boolean isGPSEnabled = false;
    private boolean isNetworkEnabled = false;

    /**
     * Set once at creation from whether the network provider was enabled; the empty provider
     * callbacks below never change it.
     */
    public boolean locationServiceAvailable = false;

    private LocationService(Context context) {
        initLocationService(context);
        Debug.log( "LocationService created");
    }

    /**
     * Creates the single instance lazily; the context passed on any later call is ignored.
     */
    public static LocationService getInstance(Context context)     {
        if (instance == null)     {
            instance = new LocationService(context);
        }
        return instance;
    }
    private void initLocationService(Context context) {

        try   {
            this.longitude = 0.0;
            this.latitude = 0.0;
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // Get GPS and network status
            this.isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            this.isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isNetworkEnabled)    {
                // cannot get location: updates come from the network provider only
                this.locationServiceAvailable = false;
            }
            else
            {
                this.locationServiceAvailable = true;
                this.isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                this.isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (isNetworkEnabled)
                {
                    // Without an explicit looper, updates are delivered on the calling thread's
                    // Looper, so the first getInstance call must come from a thread that has one,
                    // such as the main thread.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,MIN_TIME_BW_UPDATES,MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null)
                    {
                        // getLastKnownLocation may return null, in which case updateCoordinates
                        // leaves 0.0, 0.0 in place.
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        updateCoordinates();
                    }
                }
            }
        }   catch (SecurityException e) {
            // A SecurityException means location permission is not granted; it is only logged, and
            // no updates are registered.
            Debug.log("Error security: " + e.getMessage());
        } catch (Exception e) {
            Debug.log("Error creating location service: " + e.getMessage());
        }

    }
    /**
     * A null location keeps the previous coordinates instead of resetting them.
     */
    private void updateCoordinates() {
        if (location == null)    {
            return;
        }
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }
    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        updateCoordinates();
    }
    @Override
    public void onProviderDisabled(String provider) {
    }
    @Override
    public void onProviderEnabled(String provider) {
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
