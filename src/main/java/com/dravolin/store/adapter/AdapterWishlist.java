/*
 * Shows the user's wishlist products in a RecyclerView. Each row has a thumbnail, title and price,
 * and lets the user open the product's details, contact the seller, share it, or remove it.
 * bindProduct fills a row and wires its click listeners. The overflow button opens a PopupMenu
 * whose MyMenuItemClickListener keeps a copy of that product's fields. Removal asks for
 * confirmation and then runs DeleteTask, which posts a form-encoded request built by
 * buildQueryString off the main thread. On success it removes the row from the shared items list
 * back on the main thread.
 */
package com.dravolin.store.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dravolin.store.R;
import com.dravolin.store.activity.ActivityDetails;
import com.dravolin.store.activity.ActivityMessages;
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
import org.json.JSONObject;

public class AdapterWishlist extends RecyclerView.Adapter {

    /**
     * Endpoint for removal requests, passed to DeleteTask.execute and read there as params[0].
     */
    String wishlistUrl = "https://www.swapmarket.example/beta/m_wishlist.php";
    AppSettings settings;
    /**
     * Backing list for the adapter. The reference passed in is stored as given, so DeleteTask's
     * removals also change the caller's list.
     */
    private ArrayList<ItemProducts> items;

    /**
     * The context argument is not stored; each row takes its Context from its own item view in
     * bindProduct.
     */
    public AdapterWishlist(Context context, ArrayList<ItemProducts> products, AppSettings settings) {
        items = products;
        this.settings = settings;
    }

    /**
     * Menu clicks go to a MyMenuItemClickListener built for this one product and its bound
     * position.
     */
    private void showOverflowMenu(View v, ItemProducts product, Context context, int position) {
        PopupMenu popUp = new PopupMenu(context, v);
        MenuInflater inflater = popUp.getMenuInflater();
        inflater.inflate(R.menu.menu_overflow_wishlist, popUp.getMenu());
        popUp.setOnMenuItemClickListener(new MyMenuItemClickListener(product, context, position));
        popUp.show();
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of failing.
        return (items == null) ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Joins each key and value of params as key=value pairs separated by "&", URL-encoding both in
     * UTF-8, to form a POST body. For example, key "a b" with value 5 gives "a+b=5". Values go
     * through toString, so numbers are sent as their decimal text. An empty object gives an empty
     * string, and a key with a null JSON value throws from params.get.
     */
    public String buildQueryString(JSONObject params) throws Exception {
        StringBuilder encoded = new StringBuilder();
        boolean firstIteration = true;
        Iterator<String> iter = params.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = params.get(key);
            if (firstIteration) firstIteration = false;
            else encoded.append("&");
            encoded.append(URLEncoder.encode(key, "UTF-8"));
            encoded.append("=");
            encoded.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return encoded.toString();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder is the only place rows are created, and it
        // always returns a CustomViewHolder.
        bindProduct((CustomViewHolder) holder, position);
    }

    public void bindProduct(CustomViewHolder holder, final int position) {

        final ItemProducts product = items.get(position);
        // The row view's Context is reused for Glide, the activity intents, the popup menu and the
        // dialog.
        final Context context = holder.itemView.getContext();

        // The product's relative image path is appended to the site base. thumbnail(0.5f) shows a
        // half-size preview first, the loading drawable stands in until then, and the failed
        // drawable replaces it on error. DiskCacheStrategy.ALL caches both the source image and
        // the resized result.
        Glide.with(context)
                .load("https://www.swapmarket.example/beta/" + product.getProduct_image_1())
                .thumbnail(0.5f)
                .apply(new RequestOptions()
                        .error(R.drawable.thumbnail_failed_verticle)
                        .placeholder(R.drawable.thumbnail_loading_verticle)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(holder.thumbnail);

        // Title and price text may carry HTML entities, so both are decoded through Html.fromHtml
        // before display; the price is prefixed with the rupee sign.
        holder.titleView.setText(Html.fromHtml(product.getProduct_title()));
        holder.priceView.setText("\u20B9 " + Html.fromHtml(product.getProduct_price()));

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position captured at bind time is what the delete flow later removes. It is
                // refreshed only when the row is bound again.
                showOverflowMenu(view, product, context, position);
            }
        });

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent detailsIntent = new Intent(context, ActivityDetails.class);
                // The details screen receives the product id plus the marker "wishlist" under
                // activity_type.
                detailsIntent.putExtra("product_id", product.getProduct_id());
                detailsIntent.putExtra("activity_type", "wishlist");
                context.startActivity(detailsIntent);
            }
        });

    }

    public CustomViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_list, parent, false);
        return new CustomViewHolder(itemView);
    }

    /**
     * Looks up the four row views once per inflated row, so bindProduct does no findViewById
     * calls.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected ImageView thumbnail;
        protected TextView titleView;
        protected TextView priceView;
        protected ImageView moreButton;

        public CustomViewHolder(View view) {
            super(view);

            thumbnail = (ImageView) view.findViewById(R.id.search_thumb);
            titleView = (TextView) view.findViewById(R.id.search_title);
            priceView = (TextView) view.findViewById(R.id.search_price);
            moreButton = (ImageView) view.findViewById(R.id.search_more);

        }
    }

    /**
     * Handles the three overflow actions for one product. It copies the product's fields at
     * construction, so the handlers read these copies rather than the list entry.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        ItemProducts product;
        Context context;
        int position;

        private int productId;

        private String uid;
        private String title;
        private String desc;
        private String price;
        private String date;
        private String expiry;
        private String image1;
        private String image2;
        private String image3;
        private String image4;
        private String tag;
        private String address;
        private String pincode;
        private String city;
        private String state;
        private String country;
        private String format;
        private String mode;

        private int type;
        private int phase;

        public MyMenuItemClickListener(ItemProducts product, Context context, int position) {

            productId = product.getProduct_id();
            uid = product.getProduct_uid();
            title = product.getProduct_title();
            desc = product.getProduct_desc();
            type = product.getProduct_type();
            price = product.getProduct_price();
            date = product.getProduct_date();
            expiry = product.getProduct_expiry();
            image1 = product.getProduct_image_1();
            image2 = product.getProduct_image_2();
            image3 = product.getProduct_image_3();
            image4 = product.getProduct_image_4();
            address = product.getProduct_address();
            pincode = product.getProduct_pincode();
            city = product.getProduct_city();
            state = product.getProduct_state();
            country = product.getProduct_country();
            tag = product.getProduct_tag();
            phase = product.getProduct_phase();
            format = product.getProduct_format();
            mode = product.getProduct_mode();

            this.context = context;
            this.product = product;
            this.position = position;

        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_contact_seller:
                    // Opens messaging addressed to the product's uid as sender_id, with blank
                    // name, picture and address extras, and passes the product id, title,
                    // description, price and first image.
                    Intent i = new Intent(context, ActivityMessages.class);
                    i.putExtra("sender_id", uid);
                    i.putExtra("sender_nam", "");
                    i.putExtra("sender_pic", "");
                    i.putExtra("sender_addr", "");
                    i.putExtra("product_id", productId);
                    i.putExtra("product_title", title);
                    i.putExtra("product_desc", desc);
                    i.putExtra("product_price", price);
                    i.putExtra("product_image", image1);
                    context.startActivity(i);
                    return true;
                case R.id.action_remove_wishlist:
                    // The "Remove" action is the dialog's negative button and "Dismiss" the
                    // positive one. Only "Remove" starts a request; "Dismiss" just closes the
                    // dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Remove " + Html.fromHtml(title) + " from wishlist...")
                            .setMessage("Are you sure...?")
                            .setNegativeButton("Remove", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Starts the network delete. The list and the RecyclerView
                                    // change only later, in onDeleteResult, and only if the server
                                    // reports success.
                                    new DeleteTask(context, product, position).execute(wishlistUrl);
                                }
                            })
                            .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return true;
                case R.id.action_share_product:
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The share text is the decoded title and description followed by a details
                    // link built from the product id, sent as plain text through a chooser.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(title) + ",\n" + Html.fromHtml(desc) + "...\n\nmore details : https://www.swapmarket.example/beta/details.php?id=" + productId);
                    sendIntent.setType("text/plain");
                    context.startActivity(Intent.createChooser(sendIntent, "Share to..."));
                    return true;
                default:

            }
            // Menu ids not handled above return false, so the click is not consumed.
            return false;
        }
    }

    /**
     * Removes one product from the member's wishlist off the main thread. It reports an Integer
     * code that onDeleteResult turns into a toast and, on success, a list change.
     */
    private class DeleteTask extends AsyncTask<String, Void, Integer> {

        private int productId;
        Context context;
        int position;

        public DeleteTask(Context context, ItemProducts product, int position) {
            productId = product.getProduct_id();
            this.context = context;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... params) {
            return deleteProduct(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onDeleteResult(result);
        }

        /**
         * Posts delete=delete, the member id from settings and the product id as a form body. It
         * reads the whole reply and checks wishlist_result in the first object of the JSON array:
         * 0 maps to 1, 1 to 2, 2 to 3, and any other value to 0. A non-200 status returns 0
         * without reading the body. Any exception, such as a timeout, I/O failure, malformed JSON,
         * empty array or missing key, is logged and also returns 0.
         */
        protected Integer deleteProduct(String... params) {
            Integer deleteResult = 0;
            try {
                URL url = new URL(params[0]);
                JSONObject postData = new JSONObject();

                postData.put("delete", "delete");
                postData.put("member_id", settings.getMemberId());
                postData.put("product_id", productId);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both the read and connect timeouts are 15000 ms, so a stalled server yields an
                // exception and result 0 after about 15 seconds.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                // setDoOutput must be true before getOutputStream can be used to send the form
                // body.
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(buildQueryString(postData));

                // The body is flushed and the streams closed before getResponseCode, which sends
                // the request and waits for the status.
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    JSONArray arr = new JSONArray(sb.toString());

                    JSONObject jsonObject = arr.getJSONObject(0);

                    if (jsonObject.getInt("wishlist_result") == 0) {
                        deleteResult = 1;
                    } else if (jsonObject.getInt("wishlist_result") == 1) {
                        deleteResult = 2;
                    } else if (jsonObject.getInt("wishlist_result") == 2) {
                        deleteResult = 3;
                    } else {
                        deleteResult = 0;
                    }
                }

            } catch (Exception e) {
                Log.d("AdapterWishlist", e.toString());
            }
            return deleteResult;
        }

        /**
         * Runs on the main thread, so it may change items and notify the adapter. Code 1 drops the
         * row; 2 and 3 only show distinct messages. Code 0 shows "Network Error", though it also
         * covers bad replies and non-200 statuses. notifyDataSetChanged follows notifyItemRemoved
         * so every row is rebound, and the positions captured in later rows' listeners shift down
         * by one.
         */
        protected void onDeleteResult(Integer result) {
            if (result == 1) {
                Toast.makeText(context, "Removed from wishlist", Toast.LENGTH_SHORT).show();
                items.remove(position);
                notifyItemRemoved(position);
                notifyDataSetChanged();
            } else if (result == 2) {
                Toast.makeText(context, "Failed to remove product", Toast.LENGTH_SHORT).show();
            } else if (result == 3) {
                Toast.makeText(context, "Unable to remove product", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
