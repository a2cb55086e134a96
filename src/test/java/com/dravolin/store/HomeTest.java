/*
 * Robolectric tests for what the home screen does when it opens. They check that it marks the
 * signed-in member "Active Now" in the database, and how it handles location permission: a denial
 * shows a toast, and a grant stores the geocoded address in AppSettings. They also check that
 * pressing back asks before leaving. The PuneGeocoder shadow replaces Geocoder's lookup so the
 * geocoded address is fixed.
 */
package com.dravolin.store;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.dravolin.store.activity.ActivityHome;
import com.dravolin.store.toolbox.AppSettings;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    @Test
    public void homeMarksTheMemberActiveNow() {
        ActivityHome home = home();
        // A one-element array so the listener can pass the status value out to the wait below.
        Object[] status = new Object[1];
        FirebaseDatabase.getInstance().getReference("Database/Profile").child(AppSettings.getInstance(home).getMemberId())
                .child("user_status").addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        status[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        waitFor(() -> status[0] != null);
        // After Home opens, the member's user_status in the Profile node reads "Active Now".
        assertEquals("Active Now", status[0]);
    }

    /** Home asks for location: a denial says so, a grant stores the geocoded address. */
    @Test
    @Config(shadows = PuneGeocoder.class)
    public void homeAsksForLocationAndAGrantStoresTheGeocodedAddress() {
        ActivityHome home = home();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // Home asks for fine and coarse location together, in that order.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(asked.requestedPermissions));
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        // A denial of both permissions only shows this toast; nothing is stored.
        assertEquals("No Location Access Permission", ShadowToast.getTextOfLatestToast());

        // The grant is applied to the application, and GPS gets a last known fix at 18.52, 73.85,
        // before Home is told the permissions were granted.
        shadowOf(home.getApplication()).grantPermissions(asked.requestedPermissions);
        LocationManager manager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(18.52);
        here.setLongitude(73.85);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        AppSettings settings = AppSettings.getInstance(home);
        // Each geocoded field is stored separately in AppSettings.
        assertEquals("1 Main Road", settings.getAddress());
        assertEquals("Pune", settings.getCity());
        assertEquals("411001", settings.getPincode());
        assertEquals("Maharashtra", settings.getState());
        assertEquals("India", settings.getCountry());
    }

    @Test
    public void backAsksBeforeLeavingHome() {
        ActivityHome home = home();
        home.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button only closes the dialog, and Home keeps running.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ask.isShowing());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button, labelled "Exit Now", is the one that finishes Home.
        assertEquals("Exit Now", exit.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(home::isFinishing);
    }

    /** The geocoder's answer for the test location (the app makes its own Geocoder, so ShadowGeocoder's per-instance result can't be set). */
    @Implements(Geocoder.class)
    public static class PuneGeocoder {
        /**
         * Returns one address whatever max is. The locality is "Pune" only when both coordinates
         * equal the test's fix exactly, so a different location would store "elsewhere".
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address a = new Address(Locale.ROOT);
            a.setAddressLine(0, "1 Main Road");
            a.setLocality(latitude == 18.52 && longitude == 73.85 ? "Pune" : "elsewhere");
            a.setAdminArea("Maharashtra");
            a.setCountryName("India");
            a.setPostalCode("411001");
            return Collections.singletonList(a);
        }
    }

    private static ActivityHome home() {
        // A fresh member for each test, so Home opens signed in.
        signIn(newPhone(), "Hira");
        return Robolectric.buildActivity(ActivityHome.class).setup().get();
    }
}
