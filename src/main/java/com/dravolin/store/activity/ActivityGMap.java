/*
 * Shows on a map where a product is located, using the "product" and "address" extras of the
 * launching intent. onCreate applies the stored night-mode choice, reads the extras, and one
 * second later looks up the map fragment and calls showAddressOnMap. That method waits for the
 * map, geocodes the address text to its first match and marks it with the product name. When the
 * text is empty or nothing matches, it marks a fixed fallback point titled "India" instead.
 * Without extras the activity shows a toast and closes.
 */
package com.dravolin.store.activity;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dravolin.store.R;
import com.dravolin.store.toolbox.AppSettings;

import java.io.IOException;
import java.util.List;

public class ActivityGMap extends AppCompatActivity {

    String productName;
    String address;
    /**
     * Stays null until the delayed runnable in onCreate assigns it, so showAddressOnMap can only
     * run after that lookup.
     */
    SupportMapFragment mapFragment;
    private Toolbar toolbar;
    AppSettings settings;

    /**
     * Works inside the getMapAsync callback, so markers and camera moves happen only once the map
     * is ready, which may be after this method returns.
     */
    private void showAddressOnMap(final String address) {

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                // Trimming first means an address of only spaces takes the empty branch, the same
                // as an empty string.
                String addressName = address.trim();
                List<Address> addressList = null;

                if (addressName == null || addressName.equals("")) {

                    // Empty address: shows the fixed fallback marker in blue, with the country
                    // name as title and in the snippet.
                    String country = "India";

                    googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(20.5937, 78.9629))
                            .title(country)
                            .snippet("Made With ❤" + " " + country)
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
                    );
                    // Zoom 14 is also used for a resolved address, so both branches frame the map
                    // at the same scale.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(20.5937, 78.9629), 14F));
                }
                else {

                    // Asks for at most one result, so only the best match is ever shown.
                    Geocoder geocoder=new Geocoder(ActivityGMap.this);
                    try {
                        addressList = geocoder.getFromLocationName(addressName,1);
                    } catch (IOException e) {
                        // A lookup failure is only printed; addressList stays null, so the
                        // fallback branch below runs.
                        e.printStackTrace();
                    }
                    // A null list and an empty list both fall through to the same fallback as an
                    // empty address.
                    if(addressList!=null && addressList.size()>0) {

                        Address returnedAddress=addressList.get(0);

                        LatLng latLng = new LatLng(returnedAddress.getLatitude(),returnedAddress.getLongitude());
                        // Html.fromHtml turns any markup in the product name into plain text, and
                        // the empty-string concatenation makes the title a String.
                        googleMap.addMarker(new MarkerOptions().position(latLng).title("" + Html.fromHtml(productName)));
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(returnedAddress.getLatitude(),returnedAddress.getLongitude()), 14F));

                    }
                    else {

                        // Address could not be resolved: fall back to a default marker
                        String country = "India";

                        // Same marker and camera move as the empty-address branch, so an address
                        // that cannot be resolved looks the same to the user as no address.
                        googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(20.5937, 78.9629))
                                .title(country)
                                .snippet("Made With ❤" + " " + country)
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
                        );
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(20.5937, 78.9629), 14F));
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide both the toolbar and the map fragment ids that are looked up
        // later.
        setContentView(R.layout.activity_gmap);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow this enables is handled in onOptionsItemSelected through android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        settings = AppSettings.getInstance(this);

        // The auto flag wins over the night flag. Night on with auto on gives MODE_NIGHT_AUTO,
        // night on with auto off gives YES, and night off with auto off gives NO.
        if (settings.isNightMode()) {

            if (!settings.isAutoNightMode()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
            }
        } else {

            if (!settings.isAutoNightMode()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
            }
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            productName = extras.getString("product");
            address = extras.getString("address");

            // The map is filled one second after creation, on the main thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the work if the activity is already closing, for example after back is
                    // pressed within that first second.
                    if (!isFinishing()) {
                        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                        showAddressOnMap(address);

                    }
                }
            }, 1000);
        } else {

            // Without extras there is no address or product to show, so the activity closes right
            // away.
            Toast.makeText(getApplicationContext(), "Something Went Wrong", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates nothing; returning true still shows an options menu, which is empty, while the
        // up arrow keeps working.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar's up arrow closes this screen instead of navigating to a parent activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
