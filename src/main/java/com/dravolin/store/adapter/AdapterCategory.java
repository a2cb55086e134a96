/*
 * Shows categories as icon-and-title tiles. It also provides a touch listener that turns taps and
 * long presses on a RecyclerView's children into ClickListener callbacks carrying the touched
 * adapter position. The adapter binds each ItemCategory's title and loads its icon with Glide from
 * the site base path. RecyclerTouchListener does not depend on the adapter and can be attached to
 * any RecyclerView through addOnItemTouchListener.
 */
package com.dravolin.store.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dravolin.store.R;
import com.dravolin.store.listener.ClickListener;
import com.dravolin.store.model.ItemCategory;

import java.util.List;

public class AdapterCategory extends RecyclerView.Adapter {

    /**
     * Used for the Glide loads in bindItem.
     */
    private Context context;
    private List<ItemCategory> categories;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            title = (TextView) view.findViewById(R.id.thumbtv);
        }
    }

    public AdapterCategory(Context context, List<ItemCategory> list) {
        this.context = context;
        categories = list;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (null == categories ? 0 : categories.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        MyViewHolder mainHolder = (MyViewHolder) viewHolder;

        bindItem(mainHolder, pos);
    }

    public void bindItem(MyViewHolder holder, int pos) {
        ItemCategory category = categories.get(pos);

        holder.title.setText(category.getCat_title());

        // The icon path is appended to the site base URL. A failed load shows icon_loading_fail
        // and a pending one icon_loading_thumb.
        Glide.with(context)
                .load("http://www.marketplace.example/beta/" + category.getCat_icon())
                .apply(new RequestOptions()
                        .error(R.drawable.icon_loading_fail)
                        .placeholder(R.drawable.icon_loading_thumb)
                        .dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(holder.thumbnail);
    }

    public MyViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category, parent, false);
        MyViewHolder holder = new MyViewHolder(itemView);

        return holder;
    }

    /**
     * Static, so it holds no adapter reference; it needs only the RecyclerView and the callback.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent report the tap on the
                    // finger-up event, which is when onInterceptTouchEvent fires onItemClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses arrive through the detector's own callback and use the child
                    // view under the press point.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Every event is fed to the detector. The click fires only when an item view is under
            // the event and the detector reports a single tap-up. getChildAdapterPosition can
            // return NO_POSITION while the layout is changing.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onItemClick(child, rv.getChildAdapterPosition(child));
            }
            // Never intercepts, so the RecyclerView keeps scrolling and its children still receive
            // their touches.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }
}
