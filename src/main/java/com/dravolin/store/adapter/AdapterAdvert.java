/*
 * Lists a seller's own adverts and lets the seller share, edit or delete each one. bindItem fills
 * each row with a Glide thumbnail, the title, the formatted expiry date and a phase colour. It
 * also wires the thumbnail to open ActivityDetails and the overflow button to a popup handled by
 * MyMenuItemClickListener. Choosing remove asks for confirmation; a DeleteTask then POSTs fields
 * encoded by encodeParams to publishUrl. On success it drops the row from the products list, which
 * is held by reference from the caller, and stores the server's message in AppSettings.
 */
package com.dravolin.store.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.dravolin.store.activity.ActivityUpdate;
import com.dravolin.store.model.ItemProducts;
import com.dravolin.store.toolbox.AppSettings;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterAdvert extends RecyclerView.Adapter {

    /**
     * Held by reference, not copied; DeleteTask removes entries from it directly.
     */
    private ArrayList<ItemProducts> products;

    AppSettings settings;

    /**
     * Endpoint for every DeleteTask started from the remove menu action.
     */
    String publishUrl = "https://www.marketplace.example/beta/m_publish.php";

    public AdapterAdvert(Context context, ArrayList<ItemProducts> products, AppSettings settings) {
        super();

        this.products = products;
        this.settings = settings;
    }

    /**
     * Deletes one advert on the server and, on success, removes its row. The constructor copies
     * the product id and the four image names out of the item. position is the row index captured
     * when the row was bound.
     */
    private class DeleteTask extends AsyncTask<String, Void, Integer> {

        Context context;
        String message;
        int position;
        private int productId;
        private String image1, image2, image3, image4;

        public DeleteTask(Context context, ItemProducts item, int position) {
            this.productId = item.getProduct_id();
            this.image1 = item.getProduct_image_1();
            this.image2 = item.getProduct_image_2();
            this.image3 = item.getProduct_image_3();
            this.image4 = item.getProduct_image_4();
            this.context = context;
            this.position = position;
        }

        /**
         * POSTs delete=delete, member_id, product_id and image_1..image_4, form-encoded as UTF-8,
         * with 15-second connect and read timeouts. On HTTP 200 the body must be a JSON array
         * whose first object holds advert_result. The mapping is 0→1 (deleted, advert_message
         * kept), 1→2, 2→3 and 3→4. Any other advert_result, a non-200 status or any exception
         * leaves 0.
         */
        protected Integer deleteProduct(String... url) {
            Integer result = 0;

            try {
                URL connecturl = new URL(url[0]);

                JSONObject postData = new JSONObject();

                postData.put("delete", "delete");
                postData.put("member_id", settings.getMemberId());
                postData.put("product_id", productId);
                postData.put("image_1", image1);
                postData.put("image_2", image2);
                postData.put("image_3", image3);
                postData.put("image_4", image4);

                HttpURLConnection conn = (HttpURLConnection) connecturl.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                // The body is written and flushed before getResponseCode, which waits for the
                // reply to the complete request.
                writer.write(encodeParams(postData));
                writer.flush();
                writer.close();
                os.close();

                int statusCode = conn.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();

                    String line;
                    while ((line = rd.readLine()) != null) {
                        response.append(line);
                    }

                    JSONArray jsonArray = new JSONArray(response.toString());
                    JSONObject jsonObject = jsonArray.getJSONObject(0);

                    // Example: a body of [{"advert_result":0,"advert_message":"text"}] gives
                    // result 1 and keeps "text" for showResult.
                    if (jsonObject.getInt("advert_result") == 0) {
                        result = 1;
                        message = jsonObject.getString("advert_message");
                    } else if (jsonObject.getInt("advert_result") == 1) {
                        result = 2;
                    } else if (jsonObject.getInt("advert_result") == 2) {
                        result = 3;
                    } else if (jsonObject.getInt("advert_result") == 3) {
                        result = 4;
                    }
                }

            } catch (Exception e) {
                Log.d("AdapterAdvert", e.toString());
            }

            return result;
        }

        /**
         * Runs on the UI thread. Codes 1–4 are the server outcomes. Code 0 covers every transport,
         * status or parse failure and is reported as 'Network Error'. The row is removed and the
         * message saved through setAdvertMessage and save only on 1.
         */
        protected void showResult(Integer result) {
            if (result == 1) {
                Toast.makeText(context, "Product deleted", Toast.LENGTH_SHORT).show();

                // position is the index captured at bind time. notifyItemRemoved animates the
                // removal, and notifyDataSetChanged then rebinds every row, so each row's click
                // handlers capture its new position.
                products.remove(position);
                notifyItemRemoved(position);
                notifyDataSetChanged();

                settings.setAdvertMessage(message);
                settings.save();
            } else if (result == 2) {
                Toast.makeText(context, "Product not deleted", Toast.LENGTH_SHORT).show();
            } else if (result == 3) {
                Toast.makeText(context, "Product not found", Toast.LENGTH_SHORT).show();
            } else if (result == 4) {
                Toast.makeText(context, "Product images not deleted", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            return deleteProduct(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {

        }
    }

    /**
     * Each popup gets its own listener carrying the item, context and row position.
     */
    private void showOverflowMenu(View v, ItemProducts item, Context context, int pos) {
        PopupMenu popupMenu = new PopupMenu(context, v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_overflow_advert, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new MyMenuItemClickListener(item, context, pos));
        popupMenu.show();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (null == products ? 0 : products.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateViewHolder(parent, viewType);
    }

    /**
     * Converts a 'yyyy-MM-dd HH:mm:ss' timestamp to 'dd-MMM-yyyy'. It drops the time and uses the
     * default locale's short month name. Returns null when the text does not parse, and bindItem
     * puts that result straight into the TextView.
     */
    public String formatDate(String date) {
        String formatted = null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");

        try {
            formatted = formatter.format(sdf.parse(date));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        return formatted;
    }

    /* for deleting an advert of seller */
    public String encodeParams(JSONObject jsonObject) throws Exception {
        // Builds a form-encoded body: every key and value is URL-encoded as UTF-8, and pairs are
        // joined by '&' with no leading separator. Order follows JSONObject.keys(); for example
        // {delete: "delete", product_id: 12} gives delete=delete&product_id=12. Values go through
        // toString, so numbers are sent as decimal text.
        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = jsonObject.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            Object value = jsonObject.get(key);

            // first suppresses the '&' before the first pair only.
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

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because inflateViewHolder always creates a CustomViewHolder.
        bindItem((CustomViewHolder) holder, position);
    }

    /**
     * item, context and pos are captured by the click handlers, so they describe the row as it was
     * at this bind until the row is bound again.
     */
    public void bindItem(CustomViewHolder mainHolder, final int pos) {
        final ItemProducts item = products.get(pos);

        final Context context = mainHolder.itemView.getContext();

        // Image paths are relative and appended to the site base. thumbnail(0.5f) first shows a
        // half-resolution version. The error and placeholder drawables cover failed and pending
        // loads, and DiskCacheStrategy.ALL caches both source and transformed images.
        Glide.with(context).load(
                "http://www.marketplace.example/beta/" + item.getProduct_image_1()
        ).thumbnail(0.5f).apply(
                new RequestOptions().error(R.drawable.thumbnail_failed_verticle)
                        .placeholder(R.drawable.thumbnail_loading_verticle)
                        .dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
        ).into(mainHolder.thumbnail);

        // Titles may contain HTML markup or entities, so they are rendered through Html.fromHtml.
        mainHolder.title.setText(Html.fromHtml(item.getProduct_title()));

        // The view named price shows the advert's expiry date, formatted by formatDate.
        mainHolder.price.setText(formatDate(item.getProduct_expiry()));

        // Phase colour: 1 is green, 2 orange, 3 red, and any other value blue.
        if (item.getProduct_phase() == 1) {
            mainHolder.statusImage.setImageResource(android.R.color.holo_green_light);
        } else if (item.getProduct_phase() == 2) {
            mainHolder.statusImage.setImageResource(android.R.color.holo_orange_light);
        } else if (item.getProduct_phase() == 3) {
            mainHolder.statusImage.setImageResource(android.R.color.holo_red_light);
        } else {
            mainHolder.statusImage.setImageResource(android.R.color.holo_blue_light);
        }

        mainHolder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOverflowMenu(view, item, context, pos);
            }
        });

        mainHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ActivityDetails.class);
                intent.putExtra("product_id", item.getProduct_id());
                intent.putExtra("activity_type", "advert");
                context.startActivity(intent);
            }
        });
    }

    /**
     * Every row uses item_advert_list; viewType does not change the layout.
     */
    public CustomViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_advert_list, parent, false
        );

        CustomViewHolder viewHolder = new CustomViewHolder(layoutView);

        return viewHolder;
    }

    /**
     * Looks up the row's views once at creation, so binding does not repeat findViewById.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {

        protected TextView price, title;
        protected ImageView thumbnail, moreButton;
        protected CircleImageView statusImage;

        public CustomViewHolder(View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.search_thumb);
            title = (TextView) itemView.findViewById(R.id.search_title);
            price = (TextView) itemView.findViewById(R.id.search_price);
            moreButton = (ImageView) itemView.findViewById(R.id.search_more);
            statusImage = (CircleImageView) itemView.findViewById(R.id.status_image);
        }
    }

    /**
     * Copies every field of the item when the popup is built, and the share and update actions use
     * those copies. The remove action passes the original item and position to DeleteTask.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        private int productId, type, phase;
        private String uid, title, description, price, date, expiry, image1, image2, image3, image4,
                address, pincode, city, state, country, tags, format, mode;
        Context context;
        ItemProducts product;
        int position;

        public MyMenuItemClickListener(ItemProducts item, Context context, int position) {
            productId = item.getProduct_id();
            uid = item.getProduct_uid();
            title = item.getProduct_title();
            description = item.getProduct_desc();
            type = item.getProduct_type();
            price = item.getProduct_price();
            date = item.getProduct_date();
            expiry = item.getProduct_expiry();
            image1 = item.getProduct_image_1();
            image2 = item.getProduct_image_2();
            image3 = item.getProduct_image_3();
            image4 = item.getProduct_image_4();
            address = item.getProduct_address();
            pincode = item.getProduct_pincode();
            city = item.getProduct_city();
            state = item.getProduct_state();
            country = item.getProduct_country();
            tags = item.getProduct_tag();
            phase = item.getProduct_phase();
            format = item.getProduct_format();
            mode = item.getProduct_mode();

            this.context = context;
            product = item;
            this.position = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Returns true for the three handled actions and false otherwise, so the popup's
            // default handling can continue.
            switch (menuItem.getItemId()) {
                case R.id.action_share_advert:
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // The share text is the title and description rendered through Html.fromHtml,
                    // followed by a public details link built from the product id.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(title) + ",\n"
                            + Html.fromHtml(description) +
                            "...\n\nmore details : https://www.marketplace." +
                            "example/beta/details.php?id=" + productId);
                    shareIntent.setType("text/plain");
                    context.startActivity(Intent.createChooser(shareIntent, "Share to..."));
                    return true;

                case R.id.action_update_advert:
                    // Every field is passed as an extra under the same key parseProducts reads
                    // from JSON, including product_tags, whose getter is named product_tag.
                    Intent update = new Intent(context, ActivityUpdate.class);
                    update.putExtra("product_id", productId);
                    update.putExtra("product_uid", uid);
                    update.putExtra("product_title", title);
                    update.putExtra("product_desc", description);
                    update.putExtra("product_type", type);
                    update.putExtra("product_price", price);
                    update.putExtra("product_date", date);
                    update.putExtra("product_expiry", expiry);
                    update.putExtra("product_image_1", image1);
                    update.putExtra("product_image_2", image2);
                    update.putExtra("product_image_3", image3);
                    update.putExtra("product_image_4", image4);
                    update.putExtra("product_tags", tags);
                    update.putExtra("product_address", address);
                    update.putExtra("product_pincode", pincode);
                    update.putExtra("product_city", city);
                    update.putExtra("product_state", state);
                    update.putExtra("product_country", country);
                    update.putExtra("product_phase", phase);
                    update.putExtra("product_format", format);
                    update.putExtra("product_mode", mode);
                    context.startActivity(update);
                    return true;

                case R.id.action_remove_advert:

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    // The negative button is labelled Delete and the positive one Dismiss. Only
                    // Delete starts the request; Dismiss just closes the dialog.
                    alertDialog.setTitle("Delete " + Html.fromHtml(title))
                            .setMessage("Are you sure...?")
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new DeleteTask(context, product, position).
                                            execute(publishUrl);
                                }
                            })
                            .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                    AlertDialog dialog = alertDialog.create();
                    dialog.show();

                    return true;

                default:
                    break;
            }
            return false;
        }
    }
}
