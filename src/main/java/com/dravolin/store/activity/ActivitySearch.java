/*
 * Shows a two-column grid of products fetched from a remote endpoint, and lets the user search,
 * pick a suggestion, or filter by category, pincode and maximum price. Each new search, suggestion
 * click or filter submission finishes this activity and starts a fresh one, passing the request in
 * extras that onCreate reads back into fields. loadProducts turns those fields into a SearchTask
 * mode, and the task POSTs form-encoded parameters on a background thread. parseProducts then
 * fills the shared products list and the suggestion titles, and showResult binds the list to the
 * RecyclerView. Suggestions come from the titles of the last successfully parsed results, so until
 * a load succeeds only the placeholder entry exists.
 */
package com.dravolin.store.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dravolin.store.R;
import com.dravolin.store.adapter.AdapterSearchList;
import com.dravolin.store.model.ItemProducts;
import com.dravolin.store.toolbox.AppSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so that a swipe-down gesture on swipeRefresh calls onRefresh.
 */
public class ActivitySearch extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener  {

    private static final String TAG = "ActivitySearch";

    SwipeRefreshLayout swipeRefresh;

    private RecyclerView recyclerView;
    private  StaggeredGridLayoutManager layoutManager;

    private Toolbar toolbar;

    /**
     * Holds "SEARCH_1", "SEARCH_2" or "FILTER" from the "_method" extra; any other value, or none,
     * makes loadProducts start no request.
     */
    String method;
    /**
     * Category index from the "_value" extra. The search listeners treat 0 as "no category" and
     * send SEARCH_1, and any other value as SEARCH_2, which carries the index forward.
     */
    int category;
    String keywords;
    /**
     * filterCategory, pincode and maxPrice come from a FILTER launch; request mode 3 sends them
     * and showFilterDialog prefills its inputs from them.
     */
    int filterCategory;
    String pincode;
    int maxPrice;

    /**
     * Replaced by parseProducts on the worker thread and read by showResult afterwards on the UI
     * thread; onRefresh clears it before reloading.
     */
    ArrayList<ItemProducts> products = new ArrayList<>();

    String productsUrl = "https://www.shop.example/beta/m_products.php";
    AdapterSearchList productAdapter;
    /**
     * The array position is the category number: the filter spinner's selected position is sent as
     * "_category" and the category preselection indexes this array, so reordering entries changes
     * which category is sent.
     */
    String[] categories = {
            "All Type Products",
            "Mobiles, Tablets & Gadgets",
            "Electronics & Home Appliances",
            "Furniture & Decor Products",
            "Bikes, Cars & Other Vehicles",
            "Fashion & Lifestyle Products",
            "Home, Properties & Rentals",
            "Services and Freelancing",
            "Classes, Education & Training",
            "Tour, Travel & Transport",
            "Health-Care & Wellness",
            "Employment & Vacancies",
            "Books, Sports & Hobbies",
            "Pets & Pet Care Products",
            "Kids, Toys & Gaming",
            "Events And Fun-Fest",
            "Adults Products (18+)"

    };
    AppSettings settings;

    // Search Items Variables
    private SimpleCursorAdapter suggestionsAdapter;
    /**
     * Placeholder until parseProducts replaces it with the titles of the loaded products;
     * onQueryTextChange prefix-matches typed text against these entries.
     */
    private String[] suggestions = {
            "No Suggestions"
    };
    /**
     * Attaches the shared suggestions cursor adapter and relaunches the activity with the clicked
     * title as keywords, keeping the current category when it is non-zero.
     */
    private void setupSuggestions(final SearchView searchView) {
        //set the suggestions adapter
        searchView.setSuggestionsAdapter(suggestionsAdapter);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning true tells SearchView the event is handled, so it does not rewrite the
                // query text when a row is only highlighted.
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // The adapter's cursor is the MatrixCursor built in onQueryTextChange, so the
                // product_title column is present and position matches the clicked row.
                Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
                cursor.moveToPosition(position);
                String suggestion = cursor.getString(cursor.getColumnIndex("product_title"));
                Intent intent;
                if (category == 0) {
                    // Finishing before starting the replacement, with zero transition animations,
                    // swaps the screen in place instead of stacking another search screen on top.
                    finish();
                    overridePendingTransition(0, 0);
                    intent = new Intent(getApplicationContext(), ActivitySearch.class);
                    intent.putExtra("_method", "SEARCH_1");
                    intent.putExtra("_keywords", suggestion);
                } else {
                    finish();
                    overridePendingTransition(0, 0);
                    intent = new Intent(getApplicationContext(), ActivitySearch.class);
                    intent.putExtra("_method", "SEARCH_2");
                    intent.putExtra("_keywords", suggestion);
                    intent.putExtra("_value", category);
                }
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Builds a new products list and a parallel list of titles from a JSON array of product
     * objects; the titles become the suggestion source only after every element has parsed.
     */
    private void parseProducts(String result) {
        try {
            JSONArray array = new JSONArray(result);
            products = new ArrayList<>();
            ArrayList<String> titles = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);

                ItemProducts item = new ItemProducts();

                // product_id is read with getString, so a missing key throws JSONException. A
                // non-numeric value throws NumberFormatException, which is not caught here, so
                // request's catch turns it into result 0.
                item.setProduct_id(Integer.parseInt(object.getString("product_id")));
                item.setProduct_uid(object.optString("product_uid"));
                item.setProduct_title(object.optString("product_title"));
                item.setProduct_desc(object.optString("product_desc"));
                // optString returns "" for a missing product_type, and parseInt("") throws
                // NumberFormatException, which likewise reaches request's catch.
                item.setProduct_type(Integer.parseInt(object.optString("product_type")));
                item.setProduct_price(object.optString("product_price"));
                item.setProduct_date(object.optString("product_date"));
                item.setProduct_expiry(object.optString("product_expiry"));
                //images
                item.setProduct_image_1(object.optString("product_image_1"));
                item.setProduct_image_2(object.optString("product_image_2"));
                item.setProduct_image_3(object.optString("product_image_3"));
                item.setProduct_image_4(object.optString("product_image_4"));
                item.setProduct_tag(object.optString("product_tags"));
                //location
                item.setProduct_address(object.optString("product_address"));
                item.setProduct_pincode(object.optString("product_pincode"));
                item.setProduct_city(object.optString("product_city"));
                item.setProduct_state(object.optString("product_state"));
                item.setProduct_country(object.optString("product_country"));

                // optInt yields 0 when product_phase is absent or not numeric.
                item.setProduct_phase(object.optInt("product_phase"));
                item.setProduct_format(object.optString("product_format"));
                item.setProduct_mode(object.optString("product_mode"));
                item.setProduct_notify(object.optString("product_notify"));
                products.add(item);
                titles.add(object.optString("product_title"));
            }
            // toArray with a correctly sized array; with an empty JSON array, suggestions becomes
            // empty and no row can match.
            suggestions = titles.toArray(new String[titles.size()]);
        } catch (JSONException jsonex) {
            // On JSONException the partly filled products list is kept, suggestions stay
            // unchanged, and request still reports 1.
            jsonex.printStackTrace();
        }
    }

    /**
     * Submitting relaunches the activity with the typed query. Typing rebuilds the suggestion
     * cursor from the suggestions array.
     */
    private void setupQueryListener(final SearchView searchView) {
        //query text listener for searchview
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Intent intent;
                    if (category == 0) {
                        finish();
                        overridePendingTransition(0, 0);
                        intent = new Intent(getApplicationContext(), ActivitySearch.class);
                        intent.putExtra("_method", "SEARCH_1");
                        intent.putExtra("_keywords", query);
                    } else {
                        finish();
                        overridePendingTransition(0, 0);
                        intent = new Intent(getApplicationContext(), ActivitySearch.class);
                        intent.putExtra("_method", "SEARCH_2");
                        intent.putExtra("_keywords", query);
                        intent.putExtra("_value", category);
                    }
                    startActivity(intent);
                    // Returning false lets SearchView also perform its default submit action after
                    // the relaunch is started.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // CursorAdapter requires an _id column, so BaseColumns._ID comes first and
                    // product_title holds the text mapped to text1.
                    final MatrixCursor matrixCursor = new MatrixCursor(new String[] { BaseColumns._ID, "product_title" });
                    // Only text of three or more characters rebuilds the list; for "ph" the
                    // previous cursor stays, while "pho" matches "Phone case" regardless of case.
                    if (!newText.isEmpty() && newText.length() > 2) {
                        for (int i = 0; i < suggestions.length; i++) {
                            if (suggestions[i].toLowerCase().startsWith(newText.toLowerCase())) {
                                // The row id is the entry's index in suggestions.
                                matrixCursor.addRow(new Object[] { i, suggestions[i] });
                            }
                        }
                        //replace current Adapter Cursor with newly created matrixCursor
                        suggestionsAdapter.changeCursor(matrixCursor);
                    }
                    return true;
                }
            });
    }

    /**
     * Runs one POST in doInBackground, with onPreExecute and onPostExecute toggling the refresh
     * spinner and showing the outcome on the UI thread.
     */
    private class SearchTask extends AsyncTask<String, Void, Integer> {

        /**
         * Selects the parameter set: 0 category browse, 1 keywords, 2 keywords within a category,
         * 3 filter.
         */
        int mode;

        public SearchTask(int mode) {
            this.mode = mode;
        }

        /**
         * Returns 1 when the server answers HTTP 200 and the body has been handed to
         * parseProducts, otherwise 0.
         */
        protected Integer request(String... urls) {
            int success;
            try {

                URL url = new URL(urls[0]);

                JSONObject params = new JSONObject();
                // Modes 0 to 2 add the city, state and country from AppSettings under
                // mode-specific keys. Mode 3 sends no location, and any other mode sends an empty
                // body.
                if (mode == 0) {
                    params.put("category", category);
                    params.put("cat_city", settings.getCity());
                    params.put("cat_state", settings.getState());
                    params.put("cat_country", settings.getCountry());
                } else if (mode == 1) {
                    params.put("keywords", keywords);
                    params.put("key_city", settings.getCity());
                    params.put("key_state", settings.getState());
                    params.put("key_country", settings.getCountry());
                } else if (mode == 2) {
                    params.put("search", "search");
                    params.put("search_cat", category);
                    params.put("search_key", keywords);
                    params.put("search_city", settings.getCity());
                    params.put("search_state", settings.getState());
                    params.put("search_country", settings.getCountry());
                } else if (mode == 3) {
                    params.put("filter", "filter");
                    params.put("filter_cat", filterCategory);
                    params.put("filter_pin", pincode);
                    params.put("filter_price", maxPrice);
                }

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // Both the connect and read waits are 15 seconds; exceeding either throws and
                // gives result 0.
                conn.setReadTimeout(15000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The body must be written and closed before getResponseCode, which sends the
                // request and waits for the reply.
                writer.write(buildQueryString(params));

                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    // readLine drops line breaks, so the JSON text is joined without them, which
                    // does not change how it parses.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    // Parsing runs here on the worker thread, so products is already replaced when
                    // onPostExecute calls showResult.
                    parseProducts(sb.toString());
                    success = 1;
                } else {
                    success = 0;
                }
            } catch (Exception ee) {
                // Any exception, including unreachable network, a timeout or a
                // NumberFormatException from parseProducts, yields 0 and is only logged.
                success = 0;
                Log.d(TAG, ee.toString());
            }
            return success;
        }

        /**
         * Stops the spinner, then on success builds a new adapter around products and sets it on
         * the RecyclerView; an adapter with zero items also shows "No Products".
         */
        protected void showResult(Integer result) {
            swipeRefresh.setRefreshing(false);
            if (result == 1) {
                productAdapter = new AdapterSearchList(getApplicationContext(), products, settings);
                if (productAdapter.getItemCount() == 0) {
                    Toast.makeText(getApplicationContext(), "No Products", Toast.LENGTH_SHORT).show();
                }
                recyclerView.setAdapter(productAdapter);
                productAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected Integer doInBackground(String... strings) {
            return request(strings);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Shows the spinner before the request starts; the task's UI callbacks need
            // swipeRefresh to be assigned already.
            swipeRefresh.setRefreshing(true);
        }
    }

    /**
     * Maps method to a task mode. SEARCH_1 with "_keywords" "lamp" gives mode 1, and SEARCH_1
     * without keywords gives mode 0. SEARCH_2 gives 2 and FILTER gives 3. A null or other method
     * starts nothing.
     */
    private void loadProducts() {
        if (method != null && !method.isEmpty() && method.contentEquals("SEARCH_1")) {
            if (keywords == null || keywords.isEmpty()) {
                new SearchTask(0).execute(productsUrl);
            } else {
                new SearchTask(1).execute(productsUrl);
            }
        } else if (method != null && !method.isEmpty() && method.contentEquals("SEARCH_2")) {
            new SearchTask(2).execute(productsUrl);
        } else if (method != null && !method.isEmpty() && method.contentEquals("FILTER")) {
            new SearchTask(3).execute(productsUrl);
        }

    }

    /**
     * Opens a bottom-anchored, full-width dialog prefilled from the current fields. Submitting it
     * relaunches the activity in FILTER mode with the chosen values; cancelling only dismisses it.
     */
    private void showFilterDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.setContentView(inflater.inflate(R.layout.dialog_filter, null, false));
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        final Spinner categorySpinner = (Spinner) dialog.findViewById(R.id.filter_spinner);
        final EditText pincodeInput = (EditText) dialog.findViewById(R.id.filter_pincode);
        final SeekBar progressBar = (SeekBar) dialog.findViewById(R.id.filter_progress);
        final Button filterButton = (Button) dialog.findViewById(R.id.filter_button);
        final Button cancelButton = (Button) dialog.findViewById(R.id.filter_cancle);
        final TextView priceText = (TextView) dialog.findViewById(R.id.filter_text);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.item_spinner, categories);
        adapter.setDropDownViewResource(R.layout.item_spinner);
        categorySpinner.setAdapter(adapter);

        // A non-zero category from "_value" takes precedence; otherwise the spinner restores the
        // category of a previous FILTER launch.
        if (category > 0) {
            categorySpinner.setSelection(category);
        } else {
            if (filterCategory > -1) {
                categorySpinner.setSelection(filterCategory);
            } else {
                categorySpinner.setSelection(0);
            }
        }

        if (pincode != null && !pincode.isEmpty()) {
            pincodeInput.setText(pincode);
        }

        // The seek bar spans 0 to 500000, and key presses move it in 5000 steps.
        progressBar.setMax(500000);
        if (maxPrice > 0) {
            progressBar.setProgress(maxPrice);
            priceText.setText("Max price : " + maxPrice + " ₹");
        } else {
            progressBar.setProgress(0);
        }
        progressBar.setKeyProgressIncrement(5000);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Rounds down to a multiple of 5000 for the label: 123456 / 5000 = 24, and 24 *
                // 5000 = 120000.
                int price = progress / 5000;
                price = price * 5000;
                priceText.setText("Max price : " + price + " ₹");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies the same rounding as the label, so the value sent matches what the user
                // saw.
                int price = progressBar.getProgress() / 5000;
                price = price * 5000;
                // An empty pincode keeps the dialog open and sends nothing.
                if (TextUtils.isEmpty(pincodeInput.getText().toString())) {
                    Toast.makeText(getApplicationContext(), "Please enter city pincode or nearest post office code", Toast.LENGTH_SHORT).show();
                    return;
                }
                finish();
                overridePendingTransition(0, 0);
                Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
                intent.putExtra("_method", "FILTER");
                // The spinner position is read back as filterCategory by the new instance.
                intent.putExtra("_category", categorySpinner.getSelectedItemPosition());
                intent.putExtra("_pincode", pincodeInput.getText().toString());
                intent.putExtra("_maxprice", price);
                startActivity(intent);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Encodes every key and value as URL form data joined by "&", in the JSONObject's key
     * iteration order. For example, keywords "red shoes" with key_city "x" gives
     * "keywords=red+shoes&key_city=x".
     */
    public String buildQueryString(JSONObject dataMap) throws Exception {
        StringBuilder builder = new StringBuilder();
        Iterator<String> keys = dataMap.keys();
        boolean first = true;
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = dataMap.get(key);
            if (first) {
                first = false;
            } else {
                builder.append("&");
            }
            builder.append(URLEncoder.encode(key, "UTF-8"));
            builder.append("=");
            // toString renders int values as decimal text, so category 3 is sent as "3".
            builder.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return builder.toString();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Calls finish after the default back handling.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        //setSupportActionbar
        setSupportActionBar(toolbar);

        //Get Support ActionBar And Configure
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Missing int extras read as 0 and missing string extras as null; when there are no extras
        // at all, the fields keep their Java defaults.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            method = extras.getString("_method");
            category = extras.getInt("_value");
            keywords = extras.getString("_keywords");
            filterCategory = extras.getInt("_category");
            pincode = extras.getString("_pincode");
            maxPrice = extras.getInt("_maxprice");
        }

        // Settings must be loaded before loadProducts, because request reads city, state and
        // country from them.
        settings = AppSettings.getInstance(this);

        // App Day Night Mode
        if (settings.isNightMode()) {
            // When isAutoNightMode() is true the mode is MODE_NIGHT_AUTO whatever isNightMode() returns. Otherwise isNightMode() chooses
            // between MODE_NIGHT_YES and MODE_NIGHT_NO.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // Two vertical columns; GAP_HANDLING_NONE stops the layout manager from moving items to
        // fill gaps.
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.colorPrimaryDark,
                android.R.color.holo_blue_light, android.R.color.holo_blue_bright, android.R.color.holo_blue_dark);

        final String[] from = new String[] { "product_title" };
        final int[] to = new int[] { android.R.id.text1 };
        // Starts with no cursor; onQueryTextChange supplies one once three or more characters have
        // been typed.
        suggestionsAdapter = new SimpleCursorAdapter(this, R.layout.item_suggestions, null, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        // Called last, because the task touches swipeRefresh, settings and, when it finishes,
        // recyclerView.
        loadProducts();
    }

    /**
     * Assigned in onCreateOptionsMenu; it stays null until the menu is created, which is why
     * onNewIntent checks it.
     */
    SearchView searchView = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        final MenuItem myActionMenuItem = menu.findItem( R.id.action_search);

        searchView = (SearchView) myActionMenuItem.getActionView();

        if ( searchView != null) {
            // Prefills the current keywords without submitting (false), and clearFocus keeps the
            // keyboard closed.
            if (keywords != null && !keywords.isEmpty()) {
                myActionMenuItem.expandActionView();
                searchView.setQuery(keywords, false);
                searchView.clearFocus();
            } else {
                searchView.setQueryHint("Search here...");
            }

            final AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
            searchText.setHintTextColor(Color.GRAY);

            // On every layout change of the anchor, the suggestion drop-down is widened to the
            // full screen width.
            View dropDownAnchor = searchView.findViewById(searchText.getDropDownAnchor());
            if (dropDownAnchor != null) {
                dropDownAnchor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // screen width
                        int screenWidth = getResources().getDisplayMetrics().widthPixels;
                        searchText.setDropDownWidth(screenWidth);
                    }
                });
            }
            // Listeners are attached only after setQuery, so the prefilled keywords trigger no
            // relaunch and no suggestion rebuild.
            setupSuggestions(searchView);
            setupQueryListener(searchView);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only clears focus for search intents; the new intent is neither stored nor used to
        // reload results.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            if (searchView != null){
                searchView.clearFocus();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_filter:
                showFilterDialog();
                // Opens the dialog, then still passes the item to the default handling.
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the existing adapter on return to the screen without fetching again.
        if (productAdapter != null) {
            productAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        // When results exist, they are cleared and the grid emptied before reloading. In both
        // cases loadProducts repeats the same mode, because the fields are unchanged.
        if (productAdapter != null && products != null && products.size() > 0) {
            products.clear();
            productAdapter.notifyDataSetChanged();
            loadProducts();
            Toast.makeText(getApplicationContext(), "Refreshed", Toast.LENGTH_SHORT).show();
        } else {
            loadProducts();
        }
    }

}
