/*
 * Shows one user's profile: a header image, the name with a status line from Firebase, and a
 * two-column grid of that user's products fetched over HTTP. onCreate reads the intent extras,
 * wires the views, then calls onRefresh, which starts an AdvertTask. On its background thread the
 * task downloads JSON, and parseProducts replaces the shared products list; onPostExecute then
 * builds a new adapter over that list on the main thread. loadUserStatus attaches a Realtime
 * Database listener that fills both header views, in onCreate and again on each onResume.
 * onOffsetChanged turns the app bar's scroll offset into a collapse fraction that picks which
 * header view is shown.
 */
package com.dravolin.store.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dravolin.store.EmptyRecyclerView;
import com.dravolin.store.HeaderView;
import com.dravolin.store.R;
import com.dravolin.store.adapter.AdapterSearchList;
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

public class ActivityProfile extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener, SwipeRefreshLayout.OnRefreshListener{

    private LinearLayout errorView;
    /**
     * Records which header is shown so that views change, and the flag flips, only when the 0.9
     * threshold is crossed; false means the toolbar header counts as visible, so the first call
     * below 0.9 hides it and shows the floating one.
     */
    private boolean toolbarHeaderHidden = false;

    AdapterSearchList adapter;
    /**
     * Written by parseProducts on the AdvertTask thread and read on the main thread when
     * onPostExecute builds the adapter; onRefresh also clears it before a reload.
     */
    ArrayList<ItemProducts> products=new ArrayList<>();
    String userId;
    String username;
    String picture;
    String address;
    Toolbar toolbar;
    CollapsingToolbarLayout collapsingToolbar;
    SwipeRefreshLayout swipeContainer;
    EmptyRecyclerView recyclerView;
    ImageView headerImage;
    TextView emptyTextView;
    HeaderView toolbarHeaderView;
    HeaderView floatHeaderView;
    AppSettings settings;
    AppBarLayout appBarLayout;

    // Swaps the toolbar header and the floating header once the app bar crosses 90% collapse
    private void updateHeaderVisibility(float percentage){
        // Example: an offset of -270 with a scroll range of 300 gives 0.9, so a hidden toolbar
        // header is shown and the floating one is hidden.
        if (percentage >= 0.9f && toolbarHeaderHidden) {
            toolbarHeaderView.setVisibility(View.VISIBLE);
            floatHeaderView.setVisibility(View.GONE);
        } else if (percentage < 0.9f && !toolbarHeaderHidden){
            toolbarHeaderView.setVisibility(View.GONE);
            floatHeaderView.setVisibility(View.VISIBLE);
        } else {
            // Already in the state that matches the fraction, so nothing changes and the flag
            // stays as it is.
            return;
        }
        toolbarHeaderHidden = !toolbarHeaderHidden;
    }

    /**
     * Expects a JSON array of product objects and always starts a fresh list; on a JSONException
     * the list keeps the items parsed before it, and the exception is only printed, so the caller
     * still reports success.
     */
    private void parseProducts(String json){
        try {
            JSONArray array=new JSONArray(json);
            ItemProducts item;
            JSONObject jsonObject;
            products=new ArrayList<ItemProducts>();

            for(int i=0; i<array.length(); i++){

                jsonObject = array.getJSONObject(i);
                item=new ItemProducts();
                // getString throws JSONException when product_id is absent, while Integer.parseInt
                // throws NumberFormatException on non-numeric text, which escapes this method to
                // the catch in doInBackground.
                item.setProduct_id(Integer.parseInt(jsonObject.getString("product_id")));
                item.setProduct_uid(jsonObject.optString("product_uid"));
                item.setProduct_title(jsonObject.optString("product_title"));
                item.setProduct_desc(jsonObject.optString("product_desc"));
                // optString returns an empty string for a missing key, and parseInt of that throws
                // NumberFormatException, so every object needs a numeric product_type.
                item.setProduct_type(Integer.parseInt(jsonObject.optString("product_type")));
                item.setProduct_price(jsonObject.optString("product_price"));
                item.setProduct_date(jsonObject.optString("product_date"));
                item.setProduct_expiry(jsonObject.optString("product_expiry"));
                item.setProduct_image_1(jsonObject.optString("product_image_1"));
                item.setProduct_image_2(jsonObject.optString("product_image_2"));
                item.setProduct_image_3(jsonObject.optString("product_image_3"));
                item.setProduct_image_4(jsonObject.optString("product_image_4"));
                item.setProduct_tag(jsonObject.optString("product_tags"));
                item.setProduct_address(jsonObject.optString("product_address"));
                item.setProduct_pincode(jsonObject.optString("product_pincode"));
                item.setProduct_city(jsonObject.optString("product_city"));
                item.setProduct_state(jsonObject.optString("product_state"));
                item.setProduct_country(jsonObject.optString("product_country"));
                item.setProduct_format(jsonObject.optString("product_format"));
                item.setProduct_mode(jsonObject.optString("product_mode"));

                products.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadUserStatus(){
        // Listens on Database/Profile/<userId>; onDataChange fires once with the current value and
        // again on each later change.
        FirebaseDatabase.getInstance().getReference("Database/Profile").child(userId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {
                    // String concatenation turns a missing user_status under an existing profile
                    // into the text "null".
                    toolbarHeaderView.bindTo(username, "" + dataSnapshot.child("user_status").getValue());
                    floatHeaderView.bindTo(username, ""+dataSnapshot.child("user_status").getValue());
                }else{
                    toolbarHeaderView.bindTo(username, "Not Available");
                    floatHeaderView.bindTo(username, "Not Available");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                toolbarHeaderView.bindTo(username, "Not Available");
                floatHeaderView.bindTo(username, "Not Available");
            }
        });
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        // Example: an offset of -150 with a range of 300 gives 0.5. With a range of 0 and an
        // offset of 0 the result is NaN, both comparisons fail, and the headers stay unchanged.
        float percentage = (float) Math.abs(offset) / (float) maxScroll;
        updateHeaderVisibility(percentage);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);
        toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(" ");

        // finish() only schedules the close, so the setup below still runs, with userId, username,
        // picture and address left null.
        Bundle extras=getIntent().getExtras();
        if(extras!=null){
            userId=extras.getString("user_id");
            username=extras.getString("username");
            picture=extras.getString("picture");
            address=extras.getString("address");
        }else{
            Toast.makeText(this, "Unknown Error", Toast.LENGTH_LONG).show();
            finish();
        }

            appBarLayout = (AppBarLayout)findViewById(R.id.app_bar_layout);
            appBarLayout.addOnOffsetChangedListener(this);
            toolbarHeaderView = (HeaderView)findViewById(R.id.toolbar_header_view);
            floatHeaderView = (HeaderView)findViewById(R.id.float_header_view);

            settings=AppSettings.getInstance(this);

           // The auto setting wins over the night setting; night alone selects MODE_NIGHT_YES, and
           // neither selects MODE_NIGHT_NO.
           if(settings.isNightMode()){
               if(settings.isAutoNightMode()){
                   AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
               }else{
                   AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
               }
           }else {
               if(settings.isAutoNightMode()){
                   AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
               }else{
                   AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
               }
           }

            recyclerView=(EmptyRecyclerView)findViewById(R.id.recycler_view);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            errorView=(LinearLayout)findViewById(R.id.error_view);
            // emptyTextView sits in this error view; onPostExecute sets its text to tell an empty
            // result from a failed request.
            recyclerView.setEmptyView(errorView);
            emptyTextView = (TextView)findViewById(R.id.empty_textview);

            swipeContainer =(SwipeRefreshLayout)findViewById(R.id.swipe_container);
            swipeContainer.setOnRefreshListener(this);
            swipeContainer.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.colorPrimaryDark, android.R.color.holo_blue_light, android.R.color.holo_blue_bright, android.R.color.holo_blue_dark);

            // First load: adapter is still null here, so onRefresh takes its last branch and just
            // starts the request.
            onRefresh();

            headerImage = (ImageView)findViewById(R.id.header_image);
            // picture is a path relative to the server base; the half-size thumbnail shows first,
            // with placeholder and error drawables, and every cache level is kept on disk.
            Glide.with(this)
                    .load("http://www.tradehub.example/beta/"+picture)
                    .thumbnail(0.5f)
                    .apply(new RequestOptions()
                            .error(R.drawable.icon_error)
                            .placeholder(R.drawable.thumbnail_placeholder)
                            .dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(headerImage);

            loadUserStatus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the bar has no menu items; the Up arrow is
        // handled in onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadUserStatus();
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {

        // Each branch starts the same request for this userId with type=user; only when an adapter
        // exists and the list is non-empty is the list cleared, the grid emptied and "Refreshed"
        // shown.
        if(adapter!=null && products!=null) {
            if(products.size()>0) {
                products.clear();
                adapter.notifyDataSetChanged();
                new AdvertTask().execute("https://www.tradehub.example/beta/m_publish.php?data=" + userId + "&&type=user");
                Toast.makeText(getApplicationContext(), "Refreshed", Toast.LENGTH_SHORT).show();
            } else{
                new AdvertTask().execute("https://www.tradehub.example/beta/m_publish.php?data=" + userId + "&&type=user");
            }
        }else{
            new AdvertTask().execute("https://www.tradehub.example/beta/m_publish.php?data=" + userId + "&&type=user");
        }

    }

    /**
     * Result 1 means the server answered 200 and the body was passed to parseProducts, otherwise
     * 0; onPreExecute and onPostExecute run on the main thread and start and stop the swipe
     * spinner.
     */
    private class AdvertTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            swipeContainer.setRefreshing(true);
        }

        @Override
        protected Integer doInBackground(String... params) {
            int result = 0;
            HttpURLConnection urlConnection =null;
            try {
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                // getResponseCode sends the request; only HTTP 200 has its body read.
                int statusCode = urlConnection.getResponseCode();
                Log.d("ActivityProfile", "Status code : "+statusCode);
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so the lines are joined with no separator, which
                    // a JSON body tolerates.
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    parseProducts(response.toString());
                    result = 1;
                } else {
                    result = 0;
                }
            } catch (Exception e) {
                Log.d("ActivityProfile", e.toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            swipeContainer.setRefreshing(false);
            if (result == 1) {
                // Each successful load builds a new adapter over the current products list; a
                // count of 0 sets the "No Published Ads" text.
                adapter = new AdapterSearchList(getApplicationContext(), products, settings);
                if(adapter.getItemCount() == 0){
                    emptyTextView.setText("No Published Ads");
                }
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                emptyTextView.setText("Network Error");
            }
        }
    }
}
