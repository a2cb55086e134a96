/*
 * Loads the member's published ads from the server and shows them in a two-column staggered grid
 * with pull-to-refresh. onCreateView sets up the views and calls onRefresh, which starts
 * AdvertTask. The task's background step downloads the JSON, and parseAdverts replaces the adverts
 * list with a new one. Its main-thread step then builds a new AdapterAdvert over that list, or
 * shows a network error message. The adverts list and adapter fields are shared by the refresh,
 * parse and result steps, and only the main thread reassigns adapter.
 */
package com.dravolin.store.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravolin.store.EmptyRecyclerView;
import com.dravolin.store.R;
import com.dravolin.store.adapter.AdapterAdvert;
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

public class Fragment_Adverts extends Fragment
                                implements SwipeRefreshLayout.OnRefreshListener {

    AppSettings settings;
    AdapterAdvert adapter;
    ArrayList<ItemProducts> adverts = new ArrayList<>();

    private EmptyRecyclerView recyclerView;
    private LinearLayout errorView;
    TextView emptyText;
    SwipeRefreshLayout swipeRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings are fetched in onCreate, which runs before onCreateView, so onRefresh can read
        // the member id for the request URL.
        settings = AppSettings.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_adverts, container, false);

        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recycler_view);
        // setHasFixedSize declares that content changes do not alter the RecyclerView's own size,
        // which lets it skip some layout work.
        recyclerView.setHasFixedSize(true);
        // Two columns, scrolling vertically, with items of differing heights packed into the
        // shorter column.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        errorView = (LinearLayout) view.findViewById(R.id.error_view);
        // The error layout is registered as the recycler's empty view; emptyText is the label
        // whose text each load result sets.
        recyclerView.setEmptyView(errorView);
        emptyText = (TextView) view.findViewById(R.id.empty_textview);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.colorPrimaryDark,
                android.R.color.holo_blue_light, android.R.color.holo_blue_bright,
                android.R.color.holo_blue_dark);

        // The first load starts as soon as the views exist, which also turns on the refresh
        // spinner.
        onRefresh();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the foreground only rebinds the rows already loaded; it does not fetch
        // again.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {

        // When rows are already shown, the list is cleared and the adapter notified first, so old
        // ads vanish while the new request runs, and a "Refreshed" toast appears. On the first
        // call the adapter is null and the fetch simply starts. Both branches request the same
        // URL.
        if (adapter != null && adverts != null && adverts.size() > 0) {
            adverts.clear();
            adapter.notifyDataSetChanged();
            new AdvertTask()
                    .execute("https://www.swapmarket.example/beta/m_publish.php?data=" + settings.getMemberId() + "&&type=admin");
            Toast.makeText(getActivity(), "Refreshed", Toast.LENGTH_SHORT).show();
        } else {
            new AdvertTask()
                    .execute("https://www.swapmarket.example/beta/m_publish.php?data=" + settings.getMemberId() + "&&type=admin");

        }

    }

    /**
     * Called from fetchAdverts on the background thread. It assigns a new list instead of
     * refilling the old one, so the existing adapter keeps its cleared list until onAdvertsLoaded
     * builds a new adapter. Missing string keys become "" and a missing product_phase becomes 0.
     */
    private void parseAdverts(String response) {
        ItemProducts product;
        try {
            JSONArray arr = new JSONArray(response);
            JSONObject jsonObject;
            adverts = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {

                jsonObject = arr.getJSONObject(i);

                product = new ItemProducts();
                // getString throws JSONException when product_id is missing; that is caught below
                // and the ads parsed before it are kept.
                product.setProduct_id(Integer.parseInt(jsonObject.getString("product_id")));
                product.setProduct_uid(jsonObject.optString("product_uid"));
                product.setProduct_title(jsonObject.optString("product_title"));
                product.setProduct_desc(jsonObject.optString("product_desc"));
                // A missing product_type gives "" from optString, and parseInt then throws
                // NumberFormatException. That exception is not caught here, so it reaches
                // fetchAdverts' handler and the load reports failure.
                product.setProduct_type(Integer.parseInt(jsonObject.optString("product_type")));
                product.setProduct_price(jsonObject.optString("product_price"));
                product.setProduct_date(jsonObject.optString("product_date"));
                product.setProduct_expiry(jsonObject.optString("product_expiry"));
                product.setProduct_image_1(jsonObject.optString("product_image_1"));
                product.setProduct_image_2(jsonObject.optString("product_image_2"));
                product.setProduct_image_3(jsonObject.optString("product_image_3"));
                product.setProduct_image_4(jsonObject.optString("product_image_4"));
                // The server key is product_tags, stored through setProduct_tag.
                product.setProduct_tag(jsonObject.optString("product_tags"));
                product.setProduct_address(jsonObject.optString("product_address"));
                product.setProduct_pincode(jsonObject.optString("product_pincode"));
                product.setProduct_city(jsonObject.optString("product_city"));
                product.setProduct_state(jsonObject.optString("product_state"));
                product.setProduct_country(jsonObject.optString("product_country"));
                product.setProduct_phase(jsonObject.optInt("product_phase"));
                product.setProduct_format(jsonObject.optString("product_format"));
                product.setProduct_mode(jsonObject.optString("product_mode"));
                product.setProduct_notify(jsonObject.optString("product_notify"));

                adverts.add(product);

            }

        } catch (JSONException e) {
            // JSON errors are only printed; fetchAdverts still returns 1, so whatever ads were
            // added before the error are shown.
            e.printStackTrace();
        }
    }

    private class AdvertTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request, so the spinner shows for the whole load,
            // including the first one started from onCreateView.
            swipeRefresh.setRefreshing(true);
        }

        @Override
        protected Integer doInBackground(String... params) {
            return fetchAdverts(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onAdvertsLoaded(result);
        }

        /**
         * Issues a GET and parses the body only when the status is 200, returning 1. Any other
         * status, or an exception while connecting, reading or parsing numbers, returns 0.
         */
        protected Integer fetchAdverts(String... params) {
            Integer res = 0;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
                // getResponseCode sends the request and blocks until the status line arrives.
                int status = conn.getResponseCode();
                BufferedReader reader;

                Log.d("Fragment_Advert", "Status code : " + status);

                if (status == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    parseAdverts(sb.toString());

                    res = 1;
                }

            } catch (Exception e) {
                Log.d("Fragment_Advert", e.toString());
            }
            return res;
        }

        protected void onAdvertsLoaded(Integer result) {
            // The spinner stops on every outcome. On failure emptyText shows "Network Error" and
            // the previous adapter, if any, stays attached.
            swipeRefresh.setRefreshing(false);
            if (result == 1) {
                // A new adapter is built on each successful load, over the list parseAdverts just
                // created; "No Published Ads" is set when that list is empty.
                adapter = new AdapterAdvert(getActivity(), adverts, settings);
                if (adapter.getItemCount() == 0) {
                    emptyText.setText("No Published Ads");
                }
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                emptyText.setText("Network Error");
            }
        }

    }

}
