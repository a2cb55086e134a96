/*
 * Shows one marketplace product and lets the user wishlist it or start a chat about it. The
 * product id from the launching intent drives a background GET. The first object of the JSON array
 * it returns is parsed into the product fields, and then the UI thread fills the image slider,
 * text views, action-bar subtitle and a map marker. The product fields are shared state:
 * DetailsTask writes them through parseProduct, while onPostExecute, showMap, the wishlist post
 * and the chat intent read them afterwards. The wishlist action sends those fields and the member
 * id as a URL-encoded form body built by buildQuery.
 */
package com.dravolin.store.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dravolin.store.AutoScrollViewPager;
import com.dravolin.store.CirclePageIndicator;
import com.dravolin.store.R;
import com.dravolin.store.adapter.AdapterSliderview;
import com.dravolin.store.listener.PageIndicator;
import com.dravolin.store.toolbox.AppSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDetails extends AppCompatActivity {

    private Toolbar toolbar;
    AppSettings appSettings;
    AutoScrollViewPager viewPager;
    PageIndicator pageIndicator;

    TextView titleView;
    TextView categoryView;
    TextView descriptionView;
    TextView priceView;
    TextView addressView;
    TextView pincodeView;
    TextView tagsView;

    /**
     * Read from the "product_id" extra; it becomes the details query parameter and is passed on in
     * the wishlist post and the chat intent.
     */
    int productId;
    /**
     * The product fields below are written by parseProduct on the background thread and read on
     * the UI thread afterwards; optString gives "" for absent keys, which is why readers test
     * isEmpty as well as null.
     */
    String productUid = null;
    String productTitle = null;
    String productDesc = null;
    /**
     * Index into categories, so a value outside 0 to 16 has no label.
     */
    int productType = 0;
    String productPrice = null;
    String productDate = null;
    String productExpiry = null;
    String productImage1 = null;
    String productImage2 = null;
    String productImage3 = null;
    String productImage4 = null;
    String productTags = null;
    String productAddress = null;
    String productPincode = null;
    String productCity = null;
    String productState = null;
    String productCountry = null;
    /**
     * Only the value 1 gives the "Available" subtitle; any other value, including the optInt
     * default of 0, gives "Not Available".
     */
    int productPhase = 0;
    String productFormat = null;
    String productMode = null;
    /**
     * From the "activity_type" extra; the value "advert" hides the wishlist and chat menu actions.
     */
    String activityType;

    /**
     * Looked up as categories[productType] when details load, so the position of each label must
     * match the server's product_type number.
     */
    String[] categories = new String[] {
            "All Type Products",        // 0
            "Mobiles, Tablets & Gadgets",        // 1
            "Electronics & Home Appliances",        // 2
            "Furniture & Decor Products",        // 3
            "Bikes, Cars & Other Vehicles",        // 4
            "Fashion & Lifestyle Products",        // 5
            "Home, Properties & Rentals",        // 6
            "Services and Freelancing",        // 7
            "Classes, Education & Training",        // 8
            "Tour, Travel & Transport",        // 9
            "Health-Care & Wellness",        // 10
            "Employment & Vacancies",        // 11
            "Books, Sports & Hobbies",        // 12
            "Pets & Pet Care Products",        // 13
            "Kids, Toys & Gaming",        // 14
            "Events And Fun-Fest",        // 15
            "Adults Products (18+)"        // 16
    };

    /**
     * Filled once per successful load, in image order 1 to 4, and handed to the slider adapter.
     */
    ArrayList<String> imageUrls = new ArrayList<>();

    SupportMapFragment mapFragment;
    /**
     * Created in DetailsTask.onPreExecute and dismissed in its onPostExecute.
     */
    ProgressDialog progressDialog;

    String detailsUrl;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_details);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Product Details");
        CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar);
        toolbarLayout.setTitle("");

        // Without extras no request is made; the user sees a toast and the activity finishes.
        Bundle bundle = getIntent().getExtras();

        if(bundle != null) {
            productId = bundle.getInt("product_id");
            activityType = bundle.getString("activity_type");

            // The product id goes into the query string as the "details" parameter.
            detailsUrl = "https://www.marketplace.example/beta/m_products.php?details=" + productId;

            // The task starts before the views below are looked up; this works because
            // onPostExecute is posted to the main thread, which cannot run it until onCreate
            // returns.
            new DetailsTask().execute(detailsUrl);
        }
        else {
            Toast.makeText(getApplicationContext(), "Something Went Wrong", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Auto mode wins whenever it is on (MODE_NIGHT_AUTO); with auto off, the night flag picks
        // YES or NO.
        appSettings = AppSettings.getInstance(this);
        if (appSettings.isNightMode()) {
            if (!appSettings.isAutoNightMode()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
            }
        }
        else {
            if (!appSettings.isAutoNightMode()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
            }
        }

        viewPager = (AutoScrollViewPager)findViewById(R.id.view_pager);
        pageIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        titleView = (TextView)findViewById(R.id.details_title);
        categoryView = (TextView)findViewById(R.id.details_category);
        descriptionView = (TextView)findViewById(R.id.details_description);
        priceView = (TextView)findViewById(R.id.details_price);
        addressView = (TextView)findViewById(R.id.details_address);
        pincodeView = (TextView)findViewById(R.id.details_pincode);
        tagsView = (TextView)findViewById(R.id.details_tags);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_details, menu);

        MenuItem addToWishlist = menu.findItem(R.id.action_add_wishlist);
        MenuItem startChatting = menu.findItem(R.id.action_start_chat);

        // Both actions are shown unless the launching screen passed "advert"; one flag drives both
        // items.
        boolean chatAction = true;
        if(activityType.contentEquals("advert")) {
            chatAction = false;
        }
        addToWishlist.setVisible(chatAction);
        startChatting.setVisible(chatAction);

        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Up navigation reuses the back path, which also finishes the activity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if(id == R.id.action_add_wishlist) {
            // A non-empty title means the details request has succeeded, so the wishlist post has
            // product data to send.
            if(productTitle != null && !productTitle.isEmpty()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The confirm action sits on the negative button and "Later" on the positive one;
                // the null listener just closes the dialog.
                builder.setMessage("Want to add " + productTitle + " on wish-list ?")
                        .setNegativeButton("Add Now", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String urlString = "https://www.marketplace.example/beta/m_wishlist.php";
                                new WishlistTask().execute(urlString);
                            }
                        })
                        .setPositiveButton("Later", null);
                AlertDialog dialog = builder.create();
                dialog.show();

            }
            else {
                Toast.makeText(getApplicationContext(), "Sorry product not available", Toast.LENGTH_SHORT).show();
            }

            return true;
        }

        if(id == R.id.action_start_chat) {

            // A non-empty uid is the sign that details loaded; without it there is no one to chat
            // with.
            if(productUid != null && !productUid.isEmpty()) {

                Intent chatIntent = new Intent(getApplicationContext(), ActivityMessages.class);

                /*-- ! important sending product uid as sender id for chatting */
                chatIntent.putExtra("sender_id", productUid);
                // The sender name is fixed as "Anonymous" and the picture and address are empty;
                // the product extras let the message screen show the product.
                chatIntent.putExtra("sender_nam", "Anonymous");
                chatIntent.putExtra("sender_pic", "");
                chatIntent.putExtra("sender_addr", "");

                chatIntent.putExtra("product_id", productId);
                chatIntent.putExtra("product_title", productTitle);
                chatIntent.putExtra("product_desc", productDesc);
                chatIntent.putExtra("product_price", productPrice);
                chatIntent.putExtra("product_image", productImage1);

                startActivity(chatIntent);

            }
            else {
                Toast.makeText(getApplicationContext(), "Sorry product not available", Toast.LENGTH_SHORT).show();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Result codes: 1 means the product was parsed, 2 means the server reported it missing, and 0
     * covers a non-200 status, an exception or an unrecognised product_result.
     */
    public class DetailsTask extends AsyncTask<String, Integer, Integer> {

        @Override protected Integer doInBackground(String... params) {

            Integer responseCode = 0;

            try {

                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line = "";
                    StringBuilder stringBuilder = new StringBuilder();

                    while ((line = responseStreamReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }

                    String jsonString = stringBuilder.toString();

                    // Only the first array element is read; product_result 0 means found, 1 means
                    // not found, and any other value leaves the code at 0.
                    JSONArray jsonArray = new JSONArray(jsonString);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    if(jsonObject.getInt("product_result") == 0) {

                        // The same response text is parsed a second time to fill the shared fields
                        // while still on the background thread.
                        parseProduct(stringBuilder.toString());

                        responseCode = 1; //fetch successfull
                    }
                    else if(jsonObject.getInt("product_result") == 1) {
                        responseCode = 2; // product not found
                    }
                }
            }
            catch (Exception ex) {
                Log.d("ActivityDetails", ex.toString());
            }

            return responseCode;
        }

        @Override protected void onPostExecute(Integer responseCode) {

            // The dialog is not touched while the activity is finishing.
            if (!isFinishing() && progressDialog != null) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            if (responseCode == 1) {

                // Strings of 10 characters or fewer, including the "" given for missing keys, are
                // skipped; with image 3 empty the slider shows images 1, 2 and 4.
                if(productImage1 != null && productImage1.length() > 10)
                    imageUrls.add(productImage1);

                if(productImage2 != null && productImage2.length() > 10)
                    imageUrls.add(productImage2);

                if(productImage3 != null && productImage3.length() > 10)
                    imageUrls.add(productImage3);

                if(productImage4 != null && productImage4.length() > 10)
                    imageUrls.add(productImage4);

                viewPager.setAdapter(new AdapterSliderview(ActivityDetails.this, imageUrls));
                pageIndicator.setViewPager(viewPager);

                // Auto-scroll starts only when there is at least one image: 5000 ms between pages,
                // cycling past the last page, a scroll duration factor of 2.5, and stopping when
                // touched.
                if(imageUrls != null && imageUrls.size() > 0) {
                    viewPager.startAutoScroll();
                    viewPager.setInterval(5000);
                    viewPager.setCycle(true);
                    viewPager.setAutoScrollDurationFactor(2.5);
                    viewPager.setStopScrollWhenTouch(true);
                }

                categoryView.setText(categories[productType]);

                if(productTitle != null && !productTitle.isEmpty())
                    titleView.setText(Html.fromHtml(productTitle));

                if(productDesc != null && !productDesc.isEmpty())
                    descriptionView.setText(Html.fromHtml(productDesc).toString());

                if(productPrice != null && !productPrice.isEmpty())
                    priceView.setText("₹ " + productPrice);

                if(productAddress != null && !productAddress.isEmpty())
                    addressView.setText(productAddress + ", " + productCity + ", " + productState + ", " + productCountry);

                if(productPincode != null && !productPincode.isEmpty())
                    pincodeView.setText(productPincode);

                if(productTags != null && !productTags.isEmpty())
                    tagsView.setText(Html.fromHtml(productTags));

                if(productPhase == 1)
                    getSupportActionBar().setSubtitle("Available");
                else
                    getSupportActionBar().setSubtitle("Not Available");

                // The map fragment is looked up only on success, and showMap depends on it being
                // assigned first.
                mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

                showMap(productTitle, productAddress + ", " + productCity + ", " + productState + ", " + productCountry);

            } else if (responseCode == 2) {

                Toast.makeText(getApplicationContext(), "Product Not Available", Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * The non-cancelable dialog stays up until onPostExecute dismisses it.
         */
        @Override protected void onPreExecute() {

            progressDialog = new ProgressDialog(ActivityDetails.this);
            progressDialog.setMessage("Please Wait... ");
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Reads the first object of the array. A non-numeric or missing product_type makes parseInt
     * throw NumberFormatException, which this catch does not handle. It reaches doInBackground's
     * catch, so the result stays 0 while the fields already read keep their new values.
     */
    private void parseProduct(String json) {

        try {
            JSONArray jsonArray = new JSONArray(json);

            JSONObject jsonObject = jsonArray.getJSONObject(0);

            productUid = jsonObject.optString("product_uid");
            productTitle = jsonObject.optString("product_title");
            productDesc = jsonObject.optString("product_desc");
            productType = Integer.parseInt(jsonObject.optString("product_type"));
            productPrice = jsonObject.optString("product_price");
            productDate = jsonObject.optString("product_date");
            productExpiry = jsonObject.optString("product_expiry");
            productImage1 = jsonObject.optString("product_image_1");
            productImage2 = jsonObject.optString("product_image_2");
            productImage3 = jsonObject.optString("product_image_3");
            productImage4 = jsonObject.optString("product_image_4");
            productTags = jsonObject.optString("product_tags");
            productAddress = jsonObject.optString("product_address");
            productPincode = jsonObject.optString("product_pincode");
            productCity = jsonObject.optString("product_city");
            productState = jsonObject.optString("product_state");
            productCountry = jsonObject.optString("product_country");
            // Missing or non-numeric phase becomes 0, which shows as "Not Available".
            productPhase = jsonObject.optInt("product_phase");
            productFormat = jsonObject.optString("product_format");
            productMode = jsonObject.optString("product_mode");


        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Everything happens in the map-ready callback. The address is geocoded to its first match,
     * and the marker and camera are set at zoom 14, falling back to the fixed default marker when
     * the address is blank or has no match.
     */
    private void showMap(final String title, final String address) {

        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {

                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                final String trimmedAddress = address.trim();

                // When the address can't be located, a default marker is placed over India
                if (trimmedAddress == null || trimmedAddress.equals("")) {

                    googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(20.5937, 78.9629)).title("India")
                            .snippet("Made With ❤ India")
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));

                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(20.5937, 78.9629), 14));
                }
                else {

                    // Asks for at most one match; an IOException leaves the list null and takes
                    // the default-marker branch below.
                    List<Address> addresses = null;
                    Geocoder geocoder = new Geocoder(ActivityDetails.this);

                    try {
                        addresses = geocoder.getFromLocationName(trimmedAddress, 1);

                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    // No match gets the same marker and camera as a blank address.
                    if (addresses == null || addresses.size() == 0) {

                        googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(20.5937, 78.9629)).title("India")
                                .snippet("Made With ❤ India")
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));

                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(20.5937, 78.9629), 14));
                    }
                    else {

                        // The first match is used; the marker title is the product title stripped
                        // of HTML, and the camera jumps there without animation.
                        Address location = addresses.get(0);
                        LatLng marking = new LatLng(location.getLatitude(), location.getLongitude());

                        googleMap.addMarker(new MarkerOptions().position(marking).title("" + Html.fromHtml(title)));

                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                                location.getLongitude()), 14));

                        // Tapping the marker opens the full map screen with the title and trimmed
                        // address; returning false keeps the map's default marker handling as
                        // well.
                        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                            @Override
                            public boolean onMarkerClick(Marker marker) {

                                Intent mapIntent = new Intent(ActivityDetails.this, ActivityGMap.class);

                                mapIntent.putExtra("product", title);
                                mapIntent.putExtra("address", trimmedAddress);

                                startActivity(mapIntent);

                                return false;
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Maps wishlist_result 0, 1 and 2 to codes 1, 2 and 3, so that 0 stays free for a non-200
     * status, an exception or an unknown result.
     */
    private class WishlistTask extends AsyncTask<String, Integer, Integer> {

        @Override protected Integer doInBackground(String... urls) {

            Integer responseCode = 0;

            try {
                URL url = new URL(urls[0]);
                // The "wishlist" key marks the request type. Title, description and tags pass
                // through Html.fromHtml, so buildQuery's toString sends them without markup; the
                // tags are sent under "product_keyword".
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("wishlist", "wishlist");
                postDataParams.put("member_id", appSettings.getMemberId());
                postDataParams.put("product_id", productId);
                postDataParams.put("product_uid", productUid);
                postDataParams.put("product_title", Html.fromHtml(productTitle));
                postDataParams.put("product_desc", Html.fromHtml(productDesc));
                postDataParams.put("product_type", productType);
                postDataParams.put("product_price", productPrice);
                postDataParams.put("product_date", productDate);
                postDataParams.put("product_expiry", productExpiry);
                postDataParams.put("product_image_1", productImage1);
                postDataParams.put("product_image_2", productImage2);
                postDataParams.put("product_image_3", productImage3);
                postDataParams.put("product_image_4", productImage4);
                postDataParams.put("product_keyword", Html.fromHtml(productTags));
                postDataParams.put("product_address", productAddress);
                postDataParams.put("product_pincode", productPincode);
                postDataParams.put("product_city", productCity);
                postDataParams.put("product_state", productState);
                postDataParams.put("product_country", productCountry);
                postDataParams.put("product_phase", productPhase);
                postDataParams.put("product_format", productFormat);
                postDataParams.put("product_mode", productMode);

                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                // Both timeouts are 15 seconds; the body is written and closed before the response
                // code is read.
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writerBuffer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writerBuffer.write(buildQuery(postDataParams));
                writerBuffer.flush();
                writerBuffer.close();
                outputStream.close();

                int httpStatus = urlConnection.getResponseCode();

                if(httpStatus == HttpURLConnection.HTTP_OK) {

                    BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line = "";
                    StringBuilder stringBuilder = new StringBuilder();

                    while ((line = responseStreamReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }

                    String jsonString = stringBuilder.toString();
                    JSONArray jsonArray = new JSONArray(jsonString);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);

                    if(jsonObject.getInt("wishlist_result") == 0) {
                        responseCode = 1; //added to wishlist
                    }
                    else if(jsonObject.getInt("wishlist_result") == 1) {
                        responseCode = 2; //already added
                    }
                    else if(jsonObject.getInt("wishlist_result") == 2) {
                        responseCode = 3; //not added
                    }

                }
                else {
                    responseCode = 0; //network error
                }

            } catch (Exception ex) {
                Log.d("ActivityDetails", ex.toString());
            }

            return responseCode;
        }

        @Override protected void onPostExecute(Integer responseCode) {

            if (responseCode == 1) {
                Toast.makeText(getApplicationContext(), "Added to wishlist", Toast.LENGTH_SHORT).show();
            } else if (responseCode == 2) {
                Toast.makeText(getApplicationContext(), "Product already added", Toast.LENGTH_SHORT).show();
            } else if (responseCode == 3) {
                Toast.makeText(getApplicationContext(), "Unable to add product", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * No progress dialog is shown for the wishlist post.
         */
        @Override protected void onPreExecute() {
        }
    }

    /**
     * Joins each key and value as key=value with '&' between pairs, both sides URL-encoded as
     * UTF-8, so {"a":"x y","b":1} gives "a=x+y&b=1". The pairs follow the JSONObject's key
     * iteration order, an empty object gives "", and encoding errors propagate to the caller.
     */
    public String buildQuery(JSONObject jsonObject) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> iter = jsonObject.keys();

        while( (iter.hasNext())){

            String key = iter.next();
            Object value = jsonObject.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode( key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }

}
