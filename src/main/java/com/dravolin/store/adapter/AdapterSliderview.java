/*
 * Supplies ViewPager pages that each show one product image, taken from a list of relative paths
 * and loaded with Glide from a fixed base URL. Each page inflates item_slider_image, and its
 * progress bar is hidden once the image is ready. Tapping the image opens ActivityScreen with the
 * full URL. The page view itself is the key object returned to the pager, so isViewFromObject
 * compares by identity and destroyItem removes that same view.
 */
package com.dravolin.store.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.dravolin.store.R;
import com.dravolin.store.activity.ActivityScreen;

import java.util.ArrayList;

public class AdapterSliderview extends PagerAdapter {

    /**
     * Relative image paths; the page count equals the list size, and position indexes the list
     * directly.
     */
    ArrayList<String> imageUrls;
    Context context;

    public AdapterSliderview(Context context, ArrayList<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    //Return current Item
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createItemView(container, position);
    }

    //Destroy item from view
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    public View createItemView(ViewGroup container, int position) {
        //Inflate the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.item_slider_image, container, false);

        //Images in imageview
        ImageView imgDisplay = (ImageView) viewLayout.findViewById(R.id.image_display);
        final ProgressBar imgProgress = (ProgressBar) viewLayout.findViewById(R.id.image_progressbar);

        // Both callbacks return false, so Glide still sets the image itself; on failure the
        // progress bar stays visible.
        Glide.with(context).load("http://www.market.example/beta/" + imageUrls.get(position)).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                imgProgress.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }
        }).into(imgDisplay);

        //FullScreen View At On click On The Image
        imgDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ActivityScreen.class);
                // Passes the same full URL that was loaded into this page.
                intent.putExtra("image_url", "http://www.market.example/beta/" + imageUrls.get(position));
                v.getContext().startActivity(intent);
            }
        });

        // A PagerAdapter must add the page to the container itself before returning it as the key.
        container.addView(viewLayout);
        return viewLayout;
    }
}
