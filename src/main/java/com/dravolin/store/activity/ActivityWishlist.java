/*
 * Shows the member's wishlist as a two-column staggered grid with pull-to-refresh. onCreate
 * applies the night-mode setting, sets up the RecyclerView and SwipeRefreshLayout, and calls
 * onRefresh. onRefresh starts a WishListTask that GETs the wishlist URL for the stored member id.
 * The task's background step reads the body and hands it to parseProducts, which replaces the
 * shared products list; its UI step then builds a fresh AdapterWishlist over that list and
 * installs it. The products and adapter fields are shared by these steps and onRefresh, which
 * clears the list before fetching again once data is showing.
 */
package com.dravolin.store.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dravolin.store.R;
import com.dravolin.store.adapter.AdapterWishlist;
import com.dravolin.store.model.ItemProducts;
import com.dravolin.store.toolbox.AppSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityWishlist extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;

    AdapterWishlist adapter;
    AppSettings settings;
    /**
     * Rebuilt by parseProducts on each fetch and handed to a new AdapterWishlist in showResult;
     * onRefresh clears it in place before fetching again.
     */
    ArrayList<ItemProducts> products = new ArrayList<>();

    /**
     * Produces an Integer flag: 1 when the server answered HTTP 200 and the body was read, 0 for
     * any other status or any exception. doInBackground computes it and onPostExecute shows it.
     */
    private class WishListTask extends AsyncTask<String, Void, Integer> {

        /**
         * Opens a GET on url[0]; only the first argument is used. Lines are joined without
         * separators, which is harmless for a JSON body. A JSONException inside parseProducts is
         * caught there, so the result can still be 1 with an empty or partial list.
         */
        protected Integer fetchWishlist(String... url) {
            Integer result = 0;

            try {
                URL connecturl = new URL(url[0]);
                HttpURLConnection conn = (HttpURLConnection) connecturl.openConnection();

                int statusCode = conn.getResponseCode();
                Log.d("ActivityWishlist", "Status code : " + statusCode);

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();

                    String line;
                    while ((line = rd.readLine()) != null) {
                        response.append(line);
                    }

                    // A NumberFormatException from the Integer.parseInt calls in parseProducts is
                    // not caught there; it reaches the catch below and leaves result at 0.
                    parseProducts(response.toString());

                    result = 1;
                }

            } catch (Exception e) {
                Log.d("ActivityWishlist", e.toString());
            }

            return result;
        }

        /**
         * Runs on the UI thread. The spinner is stopped first in every case, so a failed fetch
         * does not leave it running.
         */
        protected void showResult(Integer result) {

            swipeRefreshLayout.setRefreshing(false);

            if (result == 1) {

                // Each success gets a new adapter over the list parseProducts just built. For
                // example, a response of zero array entries gives getItemCount 0 and the 'No
                // Products' toast, and the empty adapter is still installed.
                adapter = new AdapterWishlist(getApplicationContext(), products, settings);

                if (adapter.getItemCount() == 0) {
                    Toast.makeText(getApplicationContext(), "No Products", Toast.LENGTH_SHORT).show();
                }

                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            return fetchWishlist(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * Expects a top-level JSON array of product objects. product_id is required, because getString
     * throws if it is absent. The other fields use opt*, so a missing key gives an empty string,
     * or 0 for product_phase. product_type goes through Integer.parseInt, so a missing or
     * non-numeric value throws NumberFormatException rather than JSONException.
     */
    private void parseProducts(String response) {

        try {
            JSONArray jsonArray = new JSONArray(response);

            // Replaced only after the array has parsed, so a body that is not a JSON array leaves
            // the previous list in place.
            products = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);

                ItemProducts item = new ItemProducts();
                item.setProduct_id(Integer.parseInt(object.getString("product_id")));
                item.setProduct_uid(object.optString("product_uid"));
                item.setProduct_title(object.optString("product_title"));
                item.setProduct_desc(object.optString("product_desc"));
                item.setProduct_type(Integer.parseInt(object.optString("product_type")));
                item.setProduct_price(object.optString("product_price"));
                item.setProduct_date(object.optString("product_date"));
                item.setProduct_expiry(object.optString("product_expiry"));
                item.setProduct_image_1(object.optString("product_image_1"));
                item.setProduct_image_2(object.optString("product_image_2"));
                item.setProduct_image_3(object.optString("product_image_3"));
                item.setProduct_image_4(object.optString("product_image_4"));
                // The JSON key is plural while the setter is singular.
                item.setProduct_tag(object.optString("product_tags"));
                item.setProduct_address(object.optString("product_address"));
                item.setProduct_pincode(object.optString("product_pincode"));
                item.setProduct_city(object.optString("product_city"));
                item.setProduct_state(object.optString("product_state"));
                item.setProduct_country(object.optString("product_country"));
                item.setProduct_phase(object.optInt("product_phase"));
                item.setProduct_format(object.optString("product_format"));
                item.setProduct_mode(object.optString("product_mode"));
                item.setProduct_notify(object.optString("product_notify"));

                products.add(item);
            }

        } catch (JSONException je) {
            je.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wishlist);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        settings = AppSettings.getInstance(this);

        // The auto flag wins: whenever it is set the mode is MODE_NIGHT_AUTO. Otherwise the
        // night-mode flag picks YES or NO.
        if (settings.isNightMode()) {
            if (!settings.isAutoNightMode()) {
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_YES
                );
            } else {
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_AUTO
                );
            }
        } else {
            if (!settings.isAutoNightMode()) {
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_NO
                );
            } else {
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_AUTO
                );
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent,
                R.color.colorPrimary,
                R.color.colorPrimaryDark,
                android.R.color.holo_blue_light,
                android.R.color.holo_blue_bright,
                android.R.color.holo_blue_dark);

        // Initial load. The adapter is still null here, so onRefresh takes its else branch and
        // fetches without the 'Refreshed' toast.
        onRefresh();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Null until the first successful fetch.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {

        // Both branches fetch the same URL. When items are already shown, the list is emptied and
        // the adapter notified first, so the grid clears while the request runs, and 'Refreshed'
        // is toasted. Otherwise (first load or an empty wishlist) it only fetches.
        if (adapter != null && products != null && products.size() > 0) {
            products.clear();
            adapter.notifyDataSetChanged();

            new WishListTask().execute(
                    "https://www.marketplace." +
                            "example/beta/m_wishlist." +
                            "php?data=" + settings.getMemberId()
            );
            Toast.makeText(getApplicationContext(), "Refreshed", Toast.LENGTH_SHORT).show();
        } else {
            new WishListTask().execute(
                    "https://www.marketplace." +
                            "example/beta/m_wishlist." +
                            "php?data=" + settings.getMemberId()
            );
        }
    }
}
