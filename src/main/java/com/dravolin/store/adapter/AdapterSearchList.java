/*
 * Shows product search results in a RecyclerView: each row gets a Glide-loaded thumbnail, a title
 * and price decoded from HTML, a thumbnail tap that opens a details screen, and an overflow button
 * that opens a popup menu. The menu listener can add the product to a wish-list, open a message
 * screen addressed to the product's owner, or share a text link. Adding to the wish-list runs a
 * WishlistTask. That task posts the product's fields on a background thread as a URL-encoded form
 * built by buildQueryString. It then maps the server's JSON reply to a result code and shows a
 * toast on the main thread. The AppSettings given to the constructor supplies the member id sent
 * with that request.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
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

public class AdapterSearchList extends RecyclerView.Adapter {

    /**
     * Held by reference as passed in; a null list counts as zero rows in getItemCount, but
     * bindProduct indexes it directly.
     */
    private ArrayList<ItemProducts> items;
    /**
     * Read by WishlistTask on its background thread to get the member id sent with each wish-list
     * request.
     */
    AppSettings settings;

    /**
     * The context argument is not kept; bindProduct takes its context from each row's own view
     * instead.
     */
    public AdapterSearchList(Context context, ArrayList<ItemProducts> items, AppSettings settings) {
        this.items = items;
        this.settings = settings;
    }

    /**
     * Holds the four views of one item_search_list row, looked up once when the holder is created
     * so that rebinding a recycled row does not search the layout again.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected ImageView thumbnail, moreButton;
        protected TextView titleView, priceView;

        //ViewHolder
        public CustomViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = itemView.findViewById(R.id.search_thumb);
            this.titleView = itemView.findViewById(R.id.search_title);
            this.priceView = itemView.findViewById(R.id.search_price);
            this.moreButton = itemView.findViewById(R.id.search_more);
        }
    }

    //Count Items
    @Override
    public int getItemCount() {
        return (null == items ? 0 : items.size());
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    /**
     * attachToRoot is false because the RecyclerView attaches the row itself; parent is still
     * passed so the layout parameters of the row are resolved against it.
     */
    public CustomViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_list, parent, false);
        CustomViewHolder viewHolder = new CustomViewHolder(viewItem);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder customHolder, int position) {
        // The cast holds because onCreateViewHolder only ever creates CustomViewHolder instances.
        bindProduct((CustomViewHolder) customHolder, position);
    }

    public void bindProduct(CustomViewHolder holder, int position) {
        // position must lie in 0..size-1 of the list, as reported by getItemCount.
        ItemProducts singleProduct = items.get(position);

        // The row view's context is captured final so the listeners below can start activities
        // with it; Glide is also bound to it.
        final Context context = holder.itemView.getContext();

        //Get images from URL in background thread and insert into imageview
        if (!singleProduct.getProduct_image_1().isEmpty()) {
            // Uses the first non-empty image path, checked in order 1 to 4, appended to the base
            // URL; e.g. with image_1 empty and image_2 "a.jpg", the second branch loads base +
            // "a.jpg". When all four are empty no request is made for this row. Each request loads
            // a half-size thumbnail first, shows the loading drawable meanwhile and the failed
            // drawable on error, skips the fade animation and caches on disk.
            Glide.with(context)
                    .load("http://www.market.example/beta/" + singleProduct.getProduct_image_1())
                    .thumbnail(0.5f)
                    .apply(new RequestOptions().error(R.drawable.thumbnail_failed_verticle)
                            .placeholder(R.drawable.thumbnail_loading_verticle).dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)).into(holder.thumbnail);
        } else if (!singleProduct.getProduct_image_2().isEmpty()) {
            Glide.with(context)
                    .load("http://www.market.example/beta/" + singleProduct.getProduct_image_2())
                    .thumbnail(0.5f)
                    .apply(new RequestOptions().error(R.drawable.thumbnail_failed_verticle)
                            .placeholder(R.drawable.thumbnail_loading_verticle).dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)).into(holder.thumbnail);
        } else if (!singleProduct.getProduct_image_3().isEmpty()) {
            Glide.with(context)
                    .load("http://www.market.example/beta/" + singleProduct.getProduct_image_3())
                    .thumbnail(0.5f)
                    .apply(new RequestOptions().error(R.drawable.thumbnail_failed_verticle)
                            .placeholder(R.drawable.thumbnail_loading_verticle).dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)).into(holder.thumbnail);
        } else if (!singleProduct.getProduct_image_4().isEmpty()) {
            Glide.with(context)
                    .load("http://www.market.example/beta/" + singleProduct.getProduct_image_4())
                    .thumbnail(0.5f)
                    .apply(new RequestOptions().error(R.drawable.thumbnail_failed_verticle)
                            .placeholder(R.drawable.thumbnail_loading_verticle).dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)).into(holder.thumbnail);
        }

        // Html.fromHtml turns entities and tags stored in the title into displayed text.
        holder.titleView.setText(Html.fromHtml(singleProduct.getProduct_title()));
        // The price is HTML-decoded and prefixed with the rupee sign and a space.
        holder.priceView.setText("\u20B9 " + Html.fromHtml(singleProduct.getProduct_price()));

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures this row's product, so the menu acts on the item bound
                // when the click listener was set.
                showOverflowMenu(v, singleProduct, context);
            }
        });

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the details screen with the product id and "search" as activity_type.
                Intent intent = new Intent(context, ActivityDetails.class);
                intent.putExtra("product_id", singleProduct.getProduct_id());
                intent.putExtra("activity_type", "search");
                context.startActivity(intent);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * The popup is anchored to the tapped button and filled from menu_overflow_search; each popup
     * gets a new listener holding that product's fields.
     */
    private void showOverflowMenu(View view, ItemProducts singleProduct, Context context) {
        // inflate menu
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_overflow_search, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(singleProduct, context));
        popup.show();
    }

    //Menu Click Listener
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        /**
         * Copies taken from the product when the menu opens; onMenuItemClick reads productId,
         * productUid, title, desc, price and image1.
         */
        private int productId;
        private String productUid, title, desc, price, date, expiry, image1, image2, image3, image4;
        private String address, pincode, tag;
        private int type, phase;
        private String format, mode;

        Context context;
        ItemProducts product;

        public MyMenuItemClickListener(ItemProducts singleProduct, Context context) {
            this.productId = singleProduct.getProduct_id();
            this.productUid = singleProduct.getProduct_uid();
            this.title = singleProduct.getProduct_title();
            this.desc = singleProduct.getProduct_desc();
            this.type = singleProduct.getProduct_type();
            this.price = singleProduct.getProduct_price();
            this.date = singleProduct.getProduct_date();
            this.expiry = singleProduct.getProduct_expiry();
            this.image1 = singleProduct.getProduct_image_1();
            this.image2 = singleProduct.getProduct_image_2();
            this.image3 = singleProduct.getProduct_image_3();
            this.image4 = singleProduct.getProduct_image_4();
            this.address = singleProduct.getProduct_address();
            this.pincode = singleProduct.getProduct_pincode();
            this.address = singleProduct.getProduct_city();
            this.pincode = singleProduct.getProduct_state();
            this.address = singleProduct.getProduct_country();
            this.phase = singleProduct.getProduct_phase();
            this.format = singleProduct.getProduct_format();
            this.mode = singleProduct.getProduct_mode();
            this.tag = singleProduct.getProduct_tag();

            this.context = context;
            // The product object itself is kept so the wish-list task can read every field of it.
            this.product = singleProduct;
        }

        //Menu Item Clicked
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // The three handled items return true to mark the click as consumed; any other id
            // falls through to false.
            switch (menuItem.getItemId()) {
                case R.id.action_add_wishlist:
                    // Confirmation dialog: only the button labelled "Add Now", set as the negative
                    // button, starts the task; "Later" has a null listener, so it only closes the
                    // dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Want to add " + Html.fromHtml(title) + " on wish-list ?");

                    builder.setNegativeButton("Add Now", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // execute hands the endpoint URL to doInBackground as params[0].
                            new WishlistTask(context, product).execute("https://www.market.example/beta/m_wishlist.php");
                        }
                    });
                    builder.setPositiveButton("Later", null);

                    builder.create().show();
                    return true;

                case R.id.action_contact_seller:
                    // Opens the message screen for the product's owner uid, with the name
                    // "Anonymous", an empty picture and address, and the product's id, title,
                    // description, price and first image.
                    Intent intentInbox = new Intent(context, ActivityMessages.class);
                    intentInbox.putExtra("sender_id", productUid);
                    intentInbox.putExtra("sender_nam", "Anonymous");
                    intentInbox.putExtra("sender_pic", "");
                    intentInbox.putExtra("sender_addr", "");
                    intentInbox.putExtra("product_id", productId);
                    intentInbox.putExtra("product_title", title);
                    intentInbox.putExtra("product_desc", desc);
                    intentInbox.putExtra("product_price", price);
                    intentInbox.putExtra("product_image", image1);
                    context.startActivity(intentInbox);
                    return true;

                case R.id.action_share_product:
                    // Sends plain text through the system chooser: decoded title, decoded
                    // description followed by "..." and a details link built from the product id,
                    // e.g. id 42 gives details.php?id=42.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(title) + ",\n" + Html.fromHtml(desc) +
                            "...\n\nmore details : https://www.market.example/beta/details.php?id=" + productId);
                    intent.setType("text/plain");
                    context.startActivity(Intent.createChooser(intent, "Share to..."));
                    return true;
                default:
            }
            return false;
        }
    }//end of MyMenuItemClickListener

    /**
     * Takes the endpoint URL, reports no progress and yields a result code from 0 to 3, which
     * onPostExecute turns into a toast; as an inner class it reaches the adapter's settings and
     * buildQueryString.
     */
    private class WishlistTask extends AsyncTask<String, Void, Integer> {

        /**
         * All product fields are copied in the constructor, on the main thread, so the background
         * work reads these copies rather than the product.
         */
        private int productId;
        private String productUid, title, desc, price, date, expiry, image1, image2, image3, image4;
        private String address, pincode, city, state, country, tag;
        private int type, phase;
        private String format, mode;

        Context context;

        public WishlistTask(Context context, ItemProducts product) {
            this.productId = product.getProduct_id();
            this.productUid = product.getProduct_uid();
            this.title = product.getProduct_title();
            this.desc = product.getProduct_desc();
            this.type = product.getProduct_type();
            this.price = product.getProduct_price();
            this.date = product.getProduct_date();
            this.expiry = product.getProduct_expiry();
            this.image1 = product.getProduct_image_1();
            this.image2 = product.getProduct_image_2();
            this.image3 = product.getProduct_image_3();
            this.image4 = product.getProduct_image_4();
            this.address = product.getProduct_address();
            this.pincode = product.getProduct_pincode();
            this.city = product.getProduct_city();
            this.state = product.getProduct_state();
            this.country = product.getProduct_country();
            this.tag = product.getProduct_tag();
            this.phase = product.getProduct_phase();
            this.format = product.getProduct_format();
            this.mode = product.getProduct_mode();

            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... params) {
            // params comes from the execute() call: params[0] is the url.
            return submitWishlist(params[0]);
        }

        /**
         * Result codes: 1 added, 2 already present, 3 server could not add, 0 for a non-200
         * response, an unrecognised wishlist_result or any exception.
         */
        protected Integer submitWishlist(String urlString) {
            int result = 0;
            try {
                URL url = new URL(urlString);
                //Building the request data
                JSONObject jsonObject = new JSONObject();
                // A fixed wishlist=wishlist pair is sent along with the product fields.
                jsonObject.put("wishlist", "wishlist");
                jsonObject.put("member_id", settings.getMemberId());
                jsonObject.put("product_id", productId);
                jsonObject.put("product_uid", productUid);
                // Text fields go through Html.fromHtml, which returns a Spanned; buildQueryString
                // later sends its toString, the plain text. Ids, type, phase, date, pincode and
                // image paths are sent as stored.
                jsonObject.put("product_title", Html.fromHtml(title));
                jsonObject.put("product_desc", Html.fromHtml(desc));
                jsonObject.put("product_type", type);
                jsonObject.put("product_price", Html.fromHtml(price));
                jsonObject.put("product_date", date);
                jsonObject.put("product_expiry", Html.fromHtml(expiry));
                jsonObject.put("product_image_1", image1);
                jsonObject.put("product_image_2", image2);
                jsonObject.put("product_image_3", image3);
                jsonObject.put("product_image_4", image4);
                jsonObject.put("product_keyword", Html.fromHtml(tag));
                jsonObject.put("product_address", Html.fromHtml(address));
                jsonObject.put("product_pincode", pincode);
                jsonObject.put("product_city", Html.fromHtml(city));
                jsonObject.put("product_state", Html.fromHtml(state));
                jsonObject.put("product_country", Html.fromHtml(country));
                jsonObject.put("product_phase", phase);
                jsonObject.put("product_format", Html.fromHtml(format));
                jsonObject.put("product_mode", Html.fromHtml(mode));

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both limits are 15 seconds; exceeding either throws, and the catch below maps
                // that to 0.
                conn.setReadTimeout(15000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /*milliseconds*/);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                // setDoOutput(true) is what allows writing a request body on this connection.
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The body is URL-encoded form data, built from the JSONObject's pairs, not JSON
                // text.
                writer.write(buildQueryString(jsonObject));
                writer.flush();
                // Flushing and closing the writer completes the body before getResponseCode sends
                // the request and waits.
                writer.close();
                os.close();

                //Get Response from the server
                int responseCode = conn.getResponseCode();

                //Processing the JSON results
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The body is read only on HTTP 200; lines are joined without newlines, which
                    // JSON parsing tolerates. The reply must be a JSON array whose first object
                    // holds an integer wishlist_result, mapped 0 to 1, 1 to 2 and 2 to 3; any
                    // other value leaves result at 0. An empty array or a missing key throws and
                    // is caught.
                    BufferedReader sReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sResult = new StringBuilder();
                    String sLine = "";
                    while ((sLine = sReader.readLine()) != null) {
                        sResult.append(sLine);
                    }
                    JSONArray jsonArray = new JSONArray(sResult.toString());
                    JSONObject jsonResult = jsonArray.getJSONObject(0);
                    if (jsonResult.getInt("wishlist_result") == 0) {
                        result = 1;
                    } else if (jsonResult.getInt("wishlist_result") == 1) {
                        result = 2;
                    } else if (jsonResult.getInt("wishlist_result") == 2) {
                        result = 3;
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a bad URL, an I/O error, a timeout or malformed JSON,
                // returns 0, shown as "Network Error"; only the exception's toString is logged.
                result = 0;
                Log.d("AdapterSearchList", e.toString());
            }
            return result;
        }

        /**
         * Called from onPostExecute on the main thread; 0 and any code outside 1 to 3 show
         * "Network Error".
         */
        protected void showResult(Integer result) {
            if (result == 1) {
                Toast.makeText(context, "Added to wishlist", Toast.LENGTH_SHORT).show();
            } else if (result == 2) {
                Toast.makeText(context, "Product already added", Toast.LENGTH_SHORT).show();
            } else if (result == 3) {
                Toast.makeText(context, "Unable to add product", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }
    }

    /**
     * Writes each pair as key=value, both URL-encoded as UTF-8, and joins the pairs with &, in
     * whatever order keys() yields. For example {"a":"x y","b":2} gives "a=x+y&b=2", and an empty
     * object gives an empty string. Each value is sent via toString.
     */
    public String buildQueryString(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {
            String key = itr.next();
            Object value = params.get(key);

            // The first flag keeps a leading & off; every later pair is prefixed with one.
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }

        return result.toString();
    }
}
