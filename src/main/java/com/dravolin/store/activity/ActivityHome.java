/*
 * Runs the app's main screen, a five-tab pager that keeps the toolbar title and tab icons in step
 * with the current page. onCreate applies the night-mode choice, marks the member online in
 * Firebase, starts NotificationService and asks for location permission. A granted permission runs
 * updateLocation. That method reverse-geocodes the device position, saves the address parts into
 * AppSettings and starts UpdateTask. UpdateTask reads those same settings, form-encodes them with
 * buildQuery and posts them to registrationUrl. onResume refreshes the online status again, and
 * back asks for confirmation before closing.
 */
package com.dravolin.store.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dravolin.store.R;
import com.dravolin.store.adapter.AdapterViewpager;
import com.dravolin.store.services.LocationService;
import com.dravolin.store.services.NotificationService;
import com.dravolin.store.toolbox.AppSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityHome extends AppCompatActivity {

    private Toolbar toolbar;
    AppSettings settings;

    /**
     * The endpoint that UpdateTask posts the member's address fields to.
     */
    String registrationUrl = "https://www.shop.example/beta/m_registration.php";

    /**
     * Formats the time when this method runs, not when the connection drops, so the last-seen
     * value that is stored is the time of the latest call.
     */
    private void updateOnlineStatus() {

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = df.format(c.getTime());

        // Online now; switched to offline with a last-seen time when the connection drops
        DatabaseReference root = FirebaseDatabase.getInstance().getReference("Database/Profile").child(settings.getMemberId());
        root.child("user_status").setValue("Active Now");
        // The onDisconnect writes are registered with the Firebase server and run when this
        // client's connection is lost. Calling again from onResume re-registers them with a newer
        // timestamp.
        root.child("user_status").onDisconnect().setValue("Offline");
        root.child("user_last_seen").onDisconnect().setValue(formattedDate);
    }

    /**
     * doInBackground runs sendUpdate off the main thread, and onPostExecute hands its code to
     * onUpdateResult. The codes are 0 for any failure or unknown reply, and 1, 2 or 3 for server
     * update_result 0, 1 or 2.
     */
    private class UpdateTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Integer sendUpdate(String... params) {

            Integer result = 0;

            try {

                // Only the first argument is read, as the target URL.
                URL url = new URL(params[0]);
                JSONObject json = new JSONObject();
                json.put("update","update");
                json.put("member", settings.getMemberId());
                // With org.json, putting a null value removes the key, so a settings field that
                // returns null is left out of the request body.
                json.put("address", settings.getAddress());
                json.put("pincode", settings.getPincode());
                json.put("city", settings.getCity());
                json.put("state", settings.getState());
                json.put("country", settings.getCountry());

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Both the read and connect waits are limited to 15 seconds; a timeout throws and
                // ends with result 0.
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The body is form-encoded key=value pairs built from the JSON object, not JSON
                // text.
                writer.write(buildQuery(json));
                writer.flush();
                writer.close();
                os.close();

                int responseCode = urlConnection.getResponseCode();

                // Any status other than 200 skips parsing and leaves result at 0.
                if(responseCode== HttpURLConnection.HTTP_OK){

                    BufferedReader responseReader=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder=new StringBuilder();
                    String line;
                    while ((line=responseReader.readLine())!=null) {
                        stringBuilder.append(line);
                    }
                    // The reply must be a JSON array; only the first element's update_result is
                    // read.
                    JSONArray array = new JSONArray(stringBuilder.toString());
                    JSONObject obj = array.getJSONObject(0);

                    // For example, update_result 1 returns 2. A value outside 0 to 2 leaves result
                    // at 0, which looks the same as a failure.
                    if (obj.getInt("update_result")==0){
                        result = 1;
                    }
                    else if (obj.getInt("update_result")==1){
                        result = 2;
                    }
                    else if (obj.getInt("update_result")==2){
                        result = 3;
                    }
                }
            } catch (Exception e) {
                // Any failure, whether network, JSON or a missing key, is only logged, and the
                // method returns 0.
                Log.d("ActivityHome", e.toString());
            }
            return result;
        }

        /**
         * An empty hook, so the result of the update is not acted on.
         */
        protected void onUpdateResult(Integer result) {

        }

        protected Integer doInBackground(String... urls) {

            return sendUpdate(urls);
        }

        protected void onPostExecute(Integer result) {

            onUpdateResult(result);
        }
    }

    /**
     * Joins each key and value, URL-encoded in UTF-8, as key=value with & between pairs. For
     * example, update=update and member=42 give "update=update&member=42". Pair order follows the
     * JSONObject key iterator, and values are written using toString.
     */
    public String buildQuery(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Runs only after location permission is granted. It saves the first geocoded address into
     * AppSettings, then starts the server update from those saved values.
     */
    void updateLocation(){

        String address = "";
        String locality = "";
        String state = "";
        String country = "";
        String postalCode = "";

        LocationService locationService = new LocationService(getApplicationContext());
        locationService.requestLocation();

        // Without a location fix the method returns here, so neither settings nor the server are
        // changed.
        if (!locationService.canGetLocation) return;

        // When there is a fix but no geocoded address, the empty-string defaults are still saved
        // and posted, which clears the stored address.
        if (locationService.getAddresses()!=null && locationService.getAddresses().size() > 0) {

            address = locationService.getAddresses().get(0).getAddressLine(0);
            locality = locationService.getAddresses().get(0).getLocality();
            state = locationService.getAddresses().get(0).getAdminArea();
            country = locationService.getAddresses().get(0).getCountryName();
            postalCode = locationService.getAddresses().get(0).getPostalCode();
        }

        settings.setCountry(country);
        settings.setState(state);
        settings.setPincode(postalCode);
        settings.setCity(locality);
        settings.setAddress(address);
        // Saving before starting the task matters because sendUpdate reads these values back from
        // settings on its background thread.
        settings.save();

        UpdateTask updateTask = new UpdateTask();
        // execute returns at once; the post finishes later and in the background.
        updateTask.execute(registrationUrl);

        locationService.stopUpdates();
    }

    @Override
    public void onBackPressed() {

        // The negative button, "Exit Now", finishes the activity; "Dismiss" has no listener and
        // only closes the dialog.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ActivityHome.this);
        builder.setMessage("Are you sure, want to exit...?")
                .setNegativeButton("Exit Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setPositiveButton("Dismiss", null)
                .create()
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        settings = AppSettings.getInstance(this);

        // The auto flag wins over the night flag, the same mapping as in the map screen.
        if (settings.isNightMode()) {

            if (!settings.isAutoNightMode()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
            }
        }
        else {

            if (!settings.isAutoNightMode()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
            }
        }

        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        final TabLayout.Tab tabHome = tabLayout.newTab();
        final TabLayout.Tab tabMsg = tabLayout.newTab();
        final TabLayout.Tab tabAdd = tabLayout.newTab();
        final TabLayout.Tab tabAdverts = tabLayout.newTab();
        final TabLayout.Tab tabAccount = tabLayout.newTab();

        // The home icon starts out blue and the others black, marking page 0 as the current one at
        // launch.
        tabHome.setIcon(R.drawable.tab_home_blue);
        tabMsg.setIcon(R.drawable.tab_msg_black);
        tabAdd.setIcon(R.drawable.tab_add_black);
        tabAdverts.setIcon(R.drawable.tab_advert_black);
        tabAccount.setIcon(R.drawable.tab_account_black);

        // Positions 0 to 4 must match the cases of the onPageSelected switch below and the
        // adapter's page order.
        tabLayout.addTab(tabHome, 0);
        tabLayout.addTab(tabMsg, 1);
        tabLayout.addTab(tabAdd, 2);
        tabLayout.addTab(tabAdverts, 3);
        tabLayout.addTab(tabAccount, 4);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {

            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {

                tab.setCustomView(R.layout.item_tablayout);
            }
        }

        // The adapter receives the tab count, five, as its page count.
        AdapterViewpager pageAdapter = new AdapterViewpager(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pageAdapter);

        // Together with the tab listener below, this keeps both views in sync: swiping moves the
        // tab indicator, and tapping a tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

                // Each case sets the toolbar title and makes only the selected tab's icon blue. A
                // position outside 0 to 4 changes nothing.
                switch (position) {

                    case 0:

                        getSupportActionBar().setTitle("Category");

                        tabHome.setIcon(R.drawable.tab_home_blue);
                        tabMsg.setIcon(R.drawable.tab_msg_black);
                        tabAdd.setIcon(R.drawable.tab_add_black);
                        tabAdverts.setIcon(R.drawable.tab_advert_black);
                        tabAccount.setIcon(R.drawable.tab_account_black);
                        break;

                    case 1:

                        getSupportActionBar().setTitle("Message");

                        tabHome.setIcon(R.drawable.tab_home_black);
                        tabMsg.setIcon(R.drawable.tab_msg_blue);
                        tabAdd.setIcon(R.drawable.tab_add_black);
                        tabAdverts.setIcon(R.drawable.tab_advert_black);
                        tabAccount.setIcon(R.drawable.tab_account_black);
                        break;

                    case 2:

                        getSupportActionBar().setTitle("Publish");

                        tabHome.setIcon(R.drawable.tab_home_black);
                        tabMsg.setIcon(R.drawable.tab_msg_black);
                        tabAdd.setIcon(R.drawable.tab_add_blue);
                        tabAdverts.setIcon(R.drawable.tab_advert_black);
                        tabAccount.setIcon(R.drawable.tab_account_black);
                        break;

                    case 3:

                        getSupportActionBar().setTitle("Adverts");

                        tabHome.setIcon(R.drawable.tab_home_black);
                        tabMsg.setIcon(R.drawable.tab_msg_black);
                        tabAdd.setIcon(R.drawable.tab_add_black);
                        tabAdverts.setIcon(R.drawable.tab_advert_blue);
                        tabAccount.setIcon(R.drawable.tab_account_black);
                        break;

                    case 4:

                        getSupportActionBar().setTitle("Account");

                        tabHome.setIcon(R.drawable.tab_home_black);
                        tabMsg.setIcon(R.drawable.tab_msg_black);
                        tabAdd.setIcon(R.drawable.tab_add_black);
                        tabAdverts.setIcon(R.drawable.tab_advert_black);
                        tabAccount.setIcon(R.drawable.tab_account_blue);
                        break;
                }
            }
        });

        // This also runs on every onResume; on the first start both calls happen, one after the
        // other.
        updateOnlineStatus();

        Intent intent = new Intent(this, NotificationService.class);
        startService(intent);

        // A grant, also the one Android gives at once when location is already allowed, runs
        // updateLocation in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = null;

        // Each menu entry opens its own screen; unknown items fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_settings:

                intent = new Intent(getApplicationContext(), ActivityFunction.class);
                intent.putExtra(ActivityFunction.TYPE.EXTRA_TYPE, ActivityFunction.TYPE.SETTINGS);
                startActivity(intent);
                break;

            case R.id.action_notification:
                intent = new Intent(getApplicationContext(), ActivityNotification.class);
                startActivity(intent);
                break;

            case R.id.action_wishlist:
                intent = new Intent(getApplicationContext(), ActivityWishlist.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, which is fine location. A grant runs updateLocation,
        // and anything else shows a toast.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

            updateLocation();
        }
        else {

            Toast.makeText(getApplicationContext(), "No Location Access Permission", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Refreshes presence and re-registers the disconnect handlers each time the screen returns
        // to the foreground.
        updateOnlineStatus();
    }
}
