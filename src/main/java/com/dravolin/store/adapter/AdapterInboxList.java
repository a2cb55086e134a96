/*
 * Shows the current member's inbox in a RecyclerView, with one row per conversation from an
 * ItemInboxList list. Each bind parses the time of the last message into a relative label and
 * fills in the sender name, message preview, count and avatar. It also attaches two listeners: a
 * tap opens ActivityMessages for that sender, and a long press asks for confirmation, then deletes
 * the conversation from Firebase and from the list. The constructor stores a reference to the
 * caller's list, so removals made here also change the caller's list.
 */
package com.dravolin.store.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.FirebaseDatabase;
import com.dravolin.store.R;
import com.dravolin.store.TimeDifference;
import com.dravolin.store.activity.ActivityMessages;
import com.dravolin.store.model.ItemInboxList;
import com.dravolin.store.toolbox.AppSettings;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AdapterInboxList extends RecyclerView.Adapter<AdapterInboxList.CustomViewHolder> {
    /**
     * Supplies the member id that forms the Firebase inbox path when a conversation is deleted.
     */
    AppSettings settings;
    private ArrayList<ItemInboxList> inboxItems;

    public AdapterInboxList(Context context, ArrayList<ItemInboxList> inboxItems, AppSettings settings) {
        this.inboxItems = inboxItems;
        this.settings = settings;
    }

    @Override
    public int getItemCount() {
        return inboxItems.size();
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Creation and binding are handed to the public inflateViewHolder and bindItem.
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int position) {
        bindItem(holder, position);
    }

    public void bindItem(final CustomViewHolder holder, final int position) {
        final ItemInboxList item = inboxItems.get(position);
        Date currentDate = Calendar.getInstance().getTime();
        String givenTimeAsString = item.getMsg_time();
        // Times are read as year-month-day hour:minute:second in the device's default time zone;
        // any other format fails to parse.
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        TimeDifference timeDifference;
        Date givenDate;
        try {
            givenDate = parser.parse(givenTimeAsString);
            timeDifference = new TimeDifference(currentDate, givenDate);
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
            timeDifference = null;
        }


        // Taken from the row view, so the intent and the dialog use the context that hosts the
        // list.
        final Context context = holder.itemView.getContext();
        holder.userName.setText(item.getMsg_sname());
        holder.timing.setText(timeDifference == null ? "" : timeDifference.getDifference());
        // fromHtml strips markup and trim removes surrounding whitespace, so a stored "<b>Hi</b> "
        // is shown as Hi.
        holder.message.setText(Html.fromHtml(item.getMsg_text()).toString().trim());
        // Appending an empty string turns the count into a String before it is passed to setText.
        holder.messageCount.setText(item.getMsg_count() + "");
        // The stored picture path is appended to a fixed server base address. The profile
        // thumbnail shows while loading and on failure, and Glide caches both the original and the
        // resized image on disk.
        Glide.with(context)
                .load("http://www.swapmart.example/beta/" + item.getMsg_spic())
                .apply(new RequestOptions()
                        .error(R.drawable.icon_profile_thumb)
                        .placeholder(R.drawable.icon_profile_thumb)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(holder.logo);


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the chat with this sender. The product extras carry 0 and empty strings,
                // so no product details are passed.
                Intent intent = new Intent(context, ActivityMessages.class);
                intent.putExtra("sender_id", item.getMsg_suid());
                intent.putExtra("sender_nam", item.getMsg_sname());
                intent.putExtra("sender_pic", item.getMsg_spic());
                intent.putExtra("sender_addr", item.getMsg_sadd());
                intent.putExtra("product_id", 0);
                intent.putExtra("product_title", "");
                intent.putExtra("product_desc", "");
                intent.putExtra("product_price", "");
                intent.putExtra("product_image", "");
                context.startActivity(intent);
            }
        });


        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setMessage("Want to remove it....")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Deletes the node keyed by this sender under the current member's
                                // inbox. removeValue runs asynchronously, and the local list is
                                // updated without waiting for it to finish.
                                FirebaseDatabase.getInstance()
                                        .getReference("Database/Inbox/" + settings.getMemberId())
                                        .child(item.getMsg_suid())
                                        .removeValue();
                                // position is the index that was captured when this row was bound.
                                inboxItems.remove(position);
                                notifyItemRemoved(position);
                                notifyDataSetChanged();
                                Toast.makeText(context, "Done", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .create()
                        .show();
                // Returning true consumes the long press, so the row's click does not also open
                // the chat.
                return true;
            }
        });
    }

    public CustomViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent with attachToRoot false keeps the row's layout params without
        // adding the row to the parent, since RecyclerView attaches it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inboxlist, parent, false);
        return new CustomViewHolder(view);
    }

    /**
     * Looks up the row's views once so that each later bind reuses them.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {

        TextView userName;
        TextView timing;
        TextView message;
        TextView messageCount;
        CircleImageView logo;

        public CustomViewHolder(View view) {
            super(view);
            this.userName = view.findViewById(R.id.user_name);
            this.timing = view.findViewById(R.id.user_timing);
            this.message = view.findViewById(R.id.user_message);
            this.messageCount = view.findViewById(R.id.user_message_count);
            this.logo = view.findViewById(R.id.user_logo);
        }
    }
}
