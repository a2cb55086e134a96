/*
 * Full-screen viewer for one image: it reads the image_url extra, applies the night-mode setting,
 * loads the URL as a bitmap with Glide and hands it to a ZoomableImageView. The Up arrow and the
 * back key both close the activity.
 */
package com.dravolin.store.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dravolin.store.R;
import com.dravolin.store.ZoomableImageView;
import com.dravolin.store.toolbox.AppSettings;

public class ActivityScreen extends AppCompatActivity {

    String imageUrl;
    AppSettings settings;
    private Toolbar toolbar;
    ZoomableImageView screenImage;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen);

        settings=AppSettings.getInstance(this);

        // Same choice as the profile screen: auto wins, then night selects YES, otherwise NO.
        if(settings.isNightMode()){
            if(settings.isAutoNightMode()){
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
            }else{
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        }else {
            if(settings.isAutoNightMode()){
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
            }else{
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
        toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Bundle extras=getIntent().getExtras();
        // Without extras the activity is scheduled to close, but onCreate goes on and the load
        // below runs with imageUrl null.
        if (extras !=null){
            imageUrl=extras.getString("image_url");
        } else{
            Toast.makeText(getApplicationContext(), "Something Wrong", Toast.LENGTH_SHORT).show();
            finish();
        }

        screenImage=(ZoomableImageView)findViewById(R.id.screen_image);
        // Loads the image and hands the bitmap to the zoomable view once ready
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(imageUrl)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Glide decodes any image, an animated one too, to a Bitmap, because the
                        // zoomable view takes a Bitmap.
                        screenImage.setImageBitmap(resource);
                        // Returning false lets Glide also pass the result to its own target as
                        // usual.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                        // On failure the view is left blank; returning false lets Glide report the
                        // failure to its target as usual.
                        return false;
                    }
                })
                .submit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // onBackPressed finishes the activity, and the call still falls through to super, which
        // returns its own result.
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
