/*
 * Tracks the device position for a caller. requestLocation subscribes this listener to the enabled
 * providers and seeds location with the newest last-known fix, and onLocationChanged then replaces
 * it with each update. getAddresses reverse-geocodes the current location once and caches the
 * result until the next update, and stopUpdates ends the subscription.
 */
package com.dravolin.store.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain helper (not a started Service) that listens to the GPS and network providers and keeps
 * the newest known location. Providers that are disabled, or whose permission is not granted,
 * are skipped, so without a location permission canGetLocation simply stays false.
 */
public class LocationService implements LocationListener {
    /**
     * Asks for updates no more often than once a minute (60000 ms) and only after moves of at
     * least 10 metres.
     */
    private static final long MIN_TIME = 60 * 1000;
    private static final float MIN_DISTANCE = 10;

    private final Context context;
    private final LocationManager locationManager;
    private Location location;
    private List<Address> addresses;

    public boolean canGetLocation = false;

    public LocationService(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocation() {
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // The network provider works with either permission, while GPS needs the fine one. Network
        // is asked first and GPS second, and listen keeps whichever last-known fix is newer.
        if ((fine || coarse) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            listen(LocationManager.NETWORK_PROVIDER);
        }
        if (fine && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            listen(LocationManager.GPS_PROVIDER);
        }
        // Reflects only the last-known fixes found here. A later update sets it through
        // onLocationChanged.
        canGetLocation = location != null;
    }

    /**
     * Called only after requestLocation has checked the permission that the provider needs.
     */
    @SuppressWarnings("MissingPermission")
    private void listen(String provider) {
        locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
        Location last = locationManager.getLastKnownLocation(provider);
        // Example: a network fix at time 1000 followed by a GPS fix at 900 leaves the network fix
        // in place.
        if (last != null && (location == null || last.getTime() > location.getTime())) {
            location = last;
        }
    }

    /**
     * The address of the current location, looked up once; an empty list if the geocoder fails.
     */
    public List<Address> getAddresses() {
        // Needs location to be set, as canGetLocation reports. The lookup asks for a single
        // result, and a geocoder IOException becomes an empty list, which is cached as well.
        if (addresses == null) {
            try {
                addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
                addresses = new ArrayList<Address>();
            }
        }
        return addresses;
    }

    public void stopUpdates() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        // Clearing the cache makes the next getAddresses call look up the new position.
        addresses = null;
        canGetLocation = true;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
