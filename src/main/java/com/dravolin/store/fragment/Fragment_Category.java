/*
 * Shows product categories in a grid and opens ActivitySearch either with typed keywords or with a
 * tapped category's value. At creation the cached list from PreferenceDatalist fills the grid. If
 * there is no cached list, onRefresh() empties the list and the cache and starts DownloadTask.
 * That task fetches a JSON array on a background thread, rebuilds categories and the cache through
 * parseCategories, then on the main thread either swaps in a new adapter or shows a toast. The
 * categories field is shared by the adapter setup, the item-click handler and the parser, so a tap
 * indexes whichever list the field holds at that moment.
 */
package com.dravolin.store.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dravolin.store.R;
import com.dravolin.store.activity.ActivitySearch;
import com.dravolin.store.adapter.AdapterCategory;
import com.dravolin.store.listener.ClickListener;
import com.dravolin.store.model.ItemCategory;
import com.dravolin.store.preference.PreferenceDatalist;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Category grid. Cached categories are shown first; the list is downloaded from url only when the
 * cache is null or empty, or when onRefresh() runs. This fragment is also its own listener on
 * swipeRefreshLayout.
 */
public class Fragment_Category extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    AdapterCategory adapter;
    ArrayList<ItemCategory> categories = new ArrayList<>();
    /**
     * Endpoint passed as params[0] to DownloadTask; its reply must be a JSON array of category
     * objects.
     */
    String url = "https://shop.example/beta/m_category.php?data";
    PreferenceDatalist preferenceDatalist;
    SwipeRefreshLayout swipeRefreshLayout;
    EditText searchEditText;
    Button searchButton;

    @Override
    public void onResume() {
        super.onResume();
        // Only repaints the adapter already built; resuming does not reload or re-download
        // anything.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_category, container, false);

        // Load cached categories
        preferenceDatalist = new PreferenceDatalist();
        // The cached list may be null or empty. Either case leads to onRefresh() below instead of
        // building an adapter.
        categories = preferenceDatalist.loadDatalist(getActivity());

        // recyclerView
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // Column count from resources in portrait, 4 in landscape
        int columnNo = getResources().getInteger(R.integer.recycler_view_columns);
        int orientation = getResources().getConfiguration().orientation;
        // Any orientation other than portrait, including an undefined one, gets the fixed 4
        // columns.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnNo));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        }
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Nested scrolling is turned off so the grid does not pass its scroll gestures to an
        // enclosing scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);

        // SwipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // Each swipe-down calls this fragment's own onRefresh().
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent,
                R.color.colorPrimary,
                R.color.colorPrimaryDark,
                android.R.color.holo_blue_light,
                android.R.color.holo_blue_bright,
                android.R.color.holo_blue_dark);

        // Example: a cache of 3 items builds the adapter at once with no network call, while a
        // null or 0-size cache goes to onRefresh().
        if (categories != null && categories.size() > 0){
            adapter = new AdapterCategory(getActivity(), categories);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            onRefresh();
        }

        searchEditText = (EditText) rootView.findViewById(R.id.cat_search_edittext);
        searchButton = (Button) rootView.findViewById(R.id.cat_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Get Entered Search from searchEditText
                String searchString = searchEditText.getText().toString();
                // Start ActivitySearch
                Intent intent = new Intent(view.getContext(), ActivitySearch.class);
                intent.putExtra("_method", "SEARCH_1");
                intent.putExtra("_keywords", searchString);
                view.getContext().startActivity(intent);
            }
        });

        recyclerView.addOnItemTouchListener(new AdapterCategory.RecyclerTouchListener(getActivity(), recyclerView, new ClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {

                // position indexes categories as it stands at tap time, which after a download is
                // the list built by parseCategories.
                ItemCategory item = categories.get(position);

                Intent intent = new Intent(view.getContext(), ActivitySearch.class);
                intent.putExtra("_method", "SEARCH_1");
                // Category taps pass the category's cat_value under "_value", while the search
                // button passes text under "_keywords"; both use method "SEARCH_1".
                intent.putExtra("_value", item.getCat_value());
                view.getContext().startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        return rootView;
    }

    /**
     * Runs one category download per execute(): onPreExecute shows the spinner, fetchCategories
     * runs off the main thread, and handleResult runs back on it.
     */
    public class DownloadTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }
        @Override
        protected Integer doInBackground(String... params) {
            return fetchCategories(params);
        }
        @Override
        protected void onPostExecute(Integer result) {
            handleResult(result);
        }
        protected Integer fetchCategories(String... params) {
            // 1 means a 200 reply was read and handed to the parser; 0 covers any other response
            // code and any exception.
            int success = 0;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(params[0]);
                // Create the request
                urlConnection = (HttpURLConnection) url.openConnection();

                // getResponseCode() sends the request; on any code other than 200 the body is not
                // read and success stays 0.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Parsing input stream
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    // Parse required data
                    parseCategories(builder.toString());
                    success = 1;
                }
            } catch (Exception e) {
                // Errors are only logged at debug level; the caller sees nothing but the 0 result.
                Log.d("Fragment_Category", e.toString());
            }
            return success;
        }
        protected void handleResult(Integer result) {
            swipeRefreshLayout.setRefreshing(false);
            if (result == 1) {
                // A fresh adapter is built because parseCategories assigned a new list to
                // categories.
                adapter = new AdapterCategory(getActivity(), categories);
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getActivity(), "Network Error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a new list from the JSON array and caches each item as it is added, so the list and
     * the cache receive items in the same order. If the text is not a JSON array, categories is
     * not reassigned and keeps the list it had. Example: [{"cat_id":"7","cat_title":"Shoes"}]
     * yields one item with id 7, title "Shoes", cat_value 0, and "" for the other missing text
     * fields, since optInt gives 0 and optString gives "".
     */
    private void parseCategories(String data) {
        try {
            JSONArray jsonArray = new JSONArray(data);
            categories = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ItemCategory item = new ItemCategory();
                // cat_id is required. A missing key throws JSONException and ends the loop, and
                // text that is not an integer throws NumberFormatException out of this method.
                item.setCat_id(Integer.parseInt(jsonObject.getString("cat_id")));
                item.setCat_value(jsonObject.optInt("cat_value"));
                item.setCat_title(jsonObject.optString("cat_title"));
                item.setCat_icon(jsonObject.optString("cat_icon"));
                item.setCat_count(jsonObject.optString("cat_count"));
                item.setCat_tags(jsonObject.optString("cat_tags"));
                categories.add(item);
                // Caching data to Preference
                preferenceDatalist.addCategory(getActivity(), item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRefresh() {
        // The null check keeps clear() from failing when the cache returned null; a null list
        // stays null until parseCategories assigns a new one.
        if (categories != null && categories.size() > 0) {
            categories.clear();
        }
        // The cache is cleared before the download starts, not after it succeeds.
        preferenceDatalist.clear(getActivity());
        new DownloadTask().execute(url);
        // Repaints the current adapter after the list was cleared in place; the downloaded data
        // arrives later through handleResult.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
