/*
 * Renders a chat conversation in a RecyclerView with two row layouts. Messages whose sender id
 * equals the current member's id use the admin layout and show the member's own name and picture
 * from AppSettings; all others use the user layout with the sender's name and picture taken from
 * the message. getItemViewType picks the type, onCreateViewHolder inflates the matching holder,
 * and onBindViewHolder casts back by that same type. On incoming rows, tapping the avatar opens
 * the sender's profile, and a long press shows the product attached to the message, if there is
 * one. countMessagesFromOthers scans the same list for messages the member did not send.
 */
package com.dravolin.store.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dravolin.store.R;
import com.dravolin.store.TimeDifference;
import com.dravolin.store.activity.ActivityProfile;
import com.dravolin.store.model.ItemMessages;
import com.dravolin.store.toolbox.AppSettings;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AdapterMessage extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Context passed to the constructor; the product dialog and its toast use it rather than the
     * row's context.
     */
    Context context;
    AppSettings settings;
    private ArrayList<ItemMessages> messages;
    /**
     * View type constants that getItemViewType returns and that onCreateViewHolder and
     * onBindViewHolder match against.
     */
    private final int viewTypeAdmin = 0;
    private final int viewTypeUser = 1;

    public AdapterMessage(Context context, ArrayList<ItemMessages> messages, AppSettings settings) {
        this.context = context;
        this.messages = messages;
        this.settings = settings;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, but the other methods still index messages directly.
        if (null == messages) return 0;
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type is decided for each row from the message itself, so one list can mix both
        // layouts. For example, with member id "42", a message whose sender id is "42" gets
        // viewTypeAdmin (0), and a message from any other sender gets viewTypeUser (1).
        ItemMessages chat = messages.get(position);

        // Messages sent by the current user use the admin layout
        if (chat.getMsg_suid().contentEquals(settings.getMemberId())) {
            return viewTypeAdmin;
        } else {
            return viewTypeUser;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than viewTypeAdmin gets the user layout.
        if (viewType == viewTypeAdmin) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messages_admin, parent, false);
            return new AdminViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messages_user, parent, false);
            return new UserViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemMessages chat = messages.get(position);
        Date currentDate = Calendar.getInstance().getTime();
        String givenTimeAsString = chat.getMsg_time();
        // Parsed with the pattern year-month-day hour:minute:second in the device's default time
        // zone.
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

        // The holder's getItemViewType returns the type it was created for, so each cast matches
        // the holder class that onCreateViewHolder built.
        if (holder.getItemViewType() == viewTypeAdmin) {
            final AdminViewHolder adminViewHolder = (AdminViewHolder) holder;
            final Context context = adminViewHolder.itemView.getContext();
            // Own messages show the signed-in member's name and picture from settings, not fields
            // of the message.
            adminViewHolder.adminName.setText(settings.getMemberName());
            // Markup is stripped to plain text and surrounding whitespace is trimmed.
            adminViewHolder.comment.setText(Html.fromHtml(chat.getMsg_text()).toString().trim());
            adminViewHolder.timing.setText(timeDifference == null ? "" : timeDifference.getDifference());
            Glide.with(context)
                    .load("http://www.swapmart.example/beta/" + settings.getMemberProfile())
                    .apply(new RequestOptions()
                            .error(R.drawable.icon_profile_thumb)
                            .placeholder(R.drawable.icon_profile_thumb)
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(adminViewHolder.logo);
        } else if (holder.getItemViewType() == viewTypeUser) {
            final UserViewHolder userViewHolder = (UserViewHolder) holder;
            final Context context = userViewHolder.itemView.getContext();

            // Incoming messages show the sender's stored name and picture path.
            userViewHolder.userName.setText(chat.getMsg_sname());
            userViewHolder.comment.setText(Html.fromHtml(chat.getMsg_text()).toString().trim());
            userViewHolder.timing.setText(timeDifference == null ? "" : timeDifference.getDifference());
            Glide.with(context)
                    .load("http://www.swapmart.example/beta/" + chat.getMsg_spic())
                    .apply(new RequestOptions()
                            .error(R.drawable.icon_profile_thumb)
                            .placeholder(R.drawable.icon_profile_thumb)
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(userViewHolder.logo);

            // Set on every bind so that a reused holder opens the profile of the current message's
            // sender.
            userViewHolder.logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ActivityProfile.class);
                    intent.putExtra("user_id", chat.getMsg_suid());
                    intent.putExtra("username", chat.getMsg_sname());
                    intent.putExtra("picture", chat.getMsg_spic());
                    intent.putExtra("address", chat.getMsg_sadd());
                    context.startActivity(intent);
                }
            });

            userViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                    public boolean onLongClick(View view) {
                        // A product id of 0 means the message carries no product, in which case a
                        // toast is shown instead of the dialog.
                        if (chat.getMsg_pid() != 0){
                        // Built from the constructor's context, which must be able to show a
                        // window, as an Activity can.
                        final Dialog dialog = new Dialog(AdapterMessage.this.context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        // Makes the window background transparent so that only the dialog_product
                        // layout's own background shows.
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        LayoutInflater inflater = (LayoutInflater) AdapterMessage.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.dialog_product, null, false);
                        dialog.setContentView(layout);
                        dialog.getWindow().setGravity(Gravity.CENTER);
                        // Set after setContentView: full width, height sized to the content,
                        // centered on screen.
                        dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                        ImageView thumb = dialog.findViewById(R.id.dialog_search_thumb);
                        TextView title = dialog.findViewById(R.id.dialog_search_title);
                        TextView description = dialog.findViewById(R.id.dialog_search_description);
                        TextView price = dialog.findViewById(R.id.dialog_search_price);
                        FloatingActionButton close = dialog.findViewById(R.id.dialog_search_close);

                        // The product image uses loading and failure icons rather than the profile
                        // thumbnail.
                        Glide.with(context)
                                .load("http://www.swapmart.example/beta/" + chat.getMsg_pimage())
                                .apply(new RequestOptions()
                                        .error(R.drawable.icon_loading_fail)
                                        .placeholder(R.drawable.icon_loading_thumb)
                                        .dontAnimate()
                                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                                .into(thumb);

                        // Product fields are kept as formatted Spanned text, unlike the message
                        // body, which is flattened to a plain string.
                        title.setText(Html.fromHtml(chat.getMsg_ptitle()));
                        description.setText(Html.fromHtml(chat.getMsg_pdesc()));
                        price.setText(Html.fromHtml(chat.getMsg_prate()));

                        close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }else {
                            Toast.makeText(AdapterMessage.this.context, "No Product Info", Toast.LENGTH_SHORT).show();
                        }
                // Returns false in both branches, which leaves the long press unconsumed.
                return false;
                    }
                });

        }
    }

    @Override
    public long getItemId(int position) {
        // Uses RecyclerView's default, which gives NO_ID for every position.
        return super.getItemId(position);
    }

    /**
     * Counts messages whose sender id differs from the current user's id. senderTimes collects their
     * times only so its size can be taken, so the result equals the number of matches. An empty
     * list gives 0.
     */
    public int countMessagesFromOthers() {
        ArrayList<String> senderTimes = new ArrayList<>();
        int messagesFromOthers = 0;

        for (ItemMessages message : messages) {
            if (!(message.getMsg_suid().contentEquals(settings.getMemberId()))) {
                senderTimes.add(message.getMsg_time());
                messagesFromOthers = senderTimes.size();
            }
        }
        return messagesFromOthers;
    }

    /**
     * Holder for the member's own messages, bound to the admin_* views.
     */
    class AdminViewHolder extends RecyclerView.ViewHolder {
        TextView adminName;
        TextView timing;
        TextView comment;
        CircleImageView logo;

        public AdminViewHolder(View view) {
            super(view);
            this.adminName = view.findViewById(R.id.admin_name);
            this.timing = view.findViewById(R.id.admin_timing);
            this.comment = view.findViewById(R.id.admin_comment);
            this.logo = view.findViewById(R.id.admin_logo);
        }
    }

    /**
     * Holder for incoming messages, bound to the user_* views; its logo also takes the profile
     * click.
     */
    class UserViewHolder extends RecyclerView.ViewHolder {
        TextView userName;
        TextView timing;
        TextView comment;
        CircleImageView logo;

        public UserViewHolder(View view) {
            super(view);
            this.userName = view.findViewById(R.id.user_name);
            this.timing = view.findViewById(R.id.user_timing);
            this.comment = view.findViewById(R.id.user_comment);
            this.logo = view.findViewById(R.id.user_logo);
        }
    }
}
