/*
 * Lists stored notifications in a RecyclerView with a single row layout, showing each item's
 * title, subtitle and date. A long press asks for confirmation. On remove, it deletes the
 * notification by id through PreferenceNotification and drops it from the list passed to the
 * constructor, which the adapter holds and changes directly.
 */
package com.dravolin.store.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravolin.store.R;
import com.dravolin.store.model.ItemNotification;
import com.dravolin.store.preference.PreferenceNotification;

import java.util.List;

public class AdapterNotification extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    PreferenceNotification preference;
    List<ItemNotification> notifications;
    private Context context;

    public AdapterNotification(Context context, List<ItemNotification> list) {
        this.context = context;
        this.notifications = list;
        // One preference helper per adapter, used only when a notification is removed.
        preference = new PreferenceNotification();
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the default type 0 for every row, so the cast in onBindViewHolder matches the
        // holder that inflateViewHolder returns.
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindItem((CustomViewHolder) holder, position);
    }

    public void bindItem(final CustomViewHolder holder, final int position) {
        final ItemNotification notification = notifications.get(position);

        holder.titleView.setText(notification.get_title());
        holder.subtitleView.setText(notification.get_subtitle());
        holder.dateView.setText(notification.get_date());

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setMessage("Remove notification ...??")
                        .setPositiveButton("remove", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Deletes the stored copy by id first, then removes the in-memory
                                // row at the position captured when the row was bound.
                                preference.removeNotification(context, notification.get_id());
                                notifications.remove(position);
                                // Rebinds every row so that later rows pick up their new
                                // positions.
                                notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton("Later", null)
                        .create().show();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    public CustomViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new CustomViewHolder(view);
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;
        TextView dateView;
        ImageView logoView;

        public CustomViewHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.notice_title);
            this.subtitleView = view.findViewById(R.id.notice_subtitle);
            this.dateView = view.findViewById(R.id.notice_date);
            this.logoView = view.findViewById(R.id.notice_logo);
        }
    }
}
