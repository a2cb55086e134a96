/*
 * Edits an existing product listing through a three-panel form and sends the changes to the server
 * as a multipart HTTP POST. onCreate reads the listing from intent extras, prefills the form and
 * loads the current images into four attach buttons. onClick moves between the attach, description
 * and detail panels, checking required fields before each forward step, and on the last step
 * starts UpdateTask. Each picked image returns through onActivityResult, where it is watermarked,
 * saved as a JPEG in imageDir, and its file Uri is kept in the matching slot. UpdateTask reads the
 * form and those Uris, reports percentage through the shared uploadSize, and turns the server's
 * JSON reply into a code that handleResult shows to the user.
 */
package com.dravolin.store.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dravolin.store.FileMultiPartEntity;
import com.dravolin.store.FilePathUtil;
import com.dravolin.store.R;
import com.dravolin.store.toolbox.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for every button and image slot, so onClick dispatches on the
 * view id, and one id set covers navigation and image picking.
 */
public class ActivityUpdate extends AppCompatActivity implements View.OnClickListener {

    /**
     * The visibility of these three panels is the step state. onClick tests them in the order
     * attach, description, detail, and the first visible one decides what back and next do.
     */
    LinearLayout attachLayout, descriptionLayout, detailLayout;
    Button backButton, nextButton;
    ImageButton attachButton1, attachButton2, attachButton3, attachButton4;
    EditText titleEdit, descriptionEdit, priceEdit, tagsEdit, addressEdit, pincodeEdit, cityEdit, stateEdit, countryEdit;
    Spinner categorySpinner;
    /**
     * A slot stays null until an image is picked for it in this session, and then holds the file
     * Uri of the watermarked copy. A non-null slot is what makes UpdateTask send a new image for
     * that position, and what deleteTempImages removes afterwards.
     */
    Uri image1Uri, image2Uri, image3Uri, image4Uri;
    ProgressDialog progressDialog;
    /**
     * Set by createImageDirectory, which onClick calls before every picker launch, so it is ready
     * when saveWatermarkedImage writes into it.
     */
    File imageDir;
    private Toolbar toolbar;
    AppSettings settings;

    /**
     * productId is sent back as ad_id. productType is used directly as the spinner position, so it
     * indexes categories.
     */
    int productId, productType;
    /**
     * Filled from intent extras in onCreate. productUid and productMode are sent unchanged by
     * UpdateTask, the image names form the initial thumbnail addresses, and the text values
     * prefill the edit fields.
     */
    String productUid, productTitle, productDesc, productPrice, productDate, productExpiry,
            productImage1, productImage2, productImage3, productImage4, productTags, productAddress,
            productPincode, productCity, productState, productCountry, productPhase, productFormat, productMode;
    /**
     * The position in this array is the category value sent as ad_category, and the position
     * restored from productType. The description step rejects position 0, so a saved listing
     * always has a category from position 1 on.
     */
    String[] categories = {"All Type Products", "Mobiles, Tablets & Gadgets", "Electronics & Home Appliances", "Furniture & Decor Products",
            "Bikes, Cars & Other Vehicles", "Fashion & Lifestyle Products", "Home, Properties & Rentals", "Services and Freelancing",
            "Classes, Education & Training", "Tour, Travel & Transport", "Health-Care & Wellness", "Employment & Vacancies",
            "Books, Sports & Hobbies", "Pets & Pet Care Products", "Kids, Toys & Gaming", "Events And Fun-Fest", "Adults Products (18+)"};

    /**
     * Returns a new bitmap with the same size and config as source, with the watermark drawable
     * drawn in the bottom-right corner and scaled so its height is 40% of the source height. The
     * source is only read. Example: a 1000x800 source and a 200x100 watermark give a scale of 3.2,
     * so the watermark becomes 640x320 and is placed at (360, 480).
     */
    public static Bitmap addWatermark(Resources res, Bitmap source) {
        int w, h;
        Canvas c;
        Paint paint;
        Bitmap bmp, watermark;
        Matrix matrix;
        float scale;
        RectF r;

        w = source.getWidth();
        h = source.getHeight();

        // Create the new bitmap
        bmp = Bitmap.createBitmap(w, h, source.getConfig());
        // FILTER_BITMAP_FLAG smooths the scaled watermark, and the same paint also draws the
        // unscaled copy of the source.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        // Copy the original bitmap into the new one
        c = new Canvas(bmp);
        // Copying the source first puts the watermark on top of it, and leaves the new bitmap with
        // the full photo in every pixel the watermark does not cover.
        c.drawBitmap(source, 0, 0, paint);

        // Load the watermark
        watermark = BitmapFactory.decodeResource(res, R.drawable.icon_watermark);

        // Scale the watermark to 40% of the source image height
        scale = (float) (h * 0.40 / watermark.getHeight());

        // Create the matrix
        matrix = new Matrix();
        // Scaling is applied first so that the translation posted later is not itself multiplied
        // by the scale.
        matrix.postScale(scale, scale);

        // Determine the post-scaled size of the watermark
        r = new RectF(0, 0, watermark.getWidth(), watermark.getHeight());
        // mapRect runs the unscaled bounds through the scale-only matrix, so r holds the
        // watermark's drawn width and height. These are used to compute the bottom-right offset.
        matrix.mapRect(r);

        // Move the watermark to the bottom right corner
        matrix.postTranslate(w - r.width(), h - r.height());

        // Draw the watermark
        c.drawBitmap(watermark, matrix, paint);

        // Free up the bitmap memory
        watermark.recycle();

        // The caller owns the returned bitmap. The watermark was recycled above because it is
        // needed only while drawing.
        return bmp;
    }

    /**
     * Four distinct request codes, one per image slot. onActivityResult and saveWatermarkedImage
     * match on them to decide which button and which imageNUri the picked image belongs to.
     */
    int requestCodeAttach1 = 11;
    int requestCodeAttach2 = 22;
    int requestCodeAttach3 = 33;
    int requestCodeAttach4 = 44;

    /**
     * Decodes the picked content into a full-size bitmap, watermarks it, writes it into imageDir
     * as a JPEG at quality 80, and stores the file Uri in the slot chosen by requestCode. On an
     * IOException the trace is printed and the slot keeps its earlier value, so an earlier pick or
     * null stays in place.
     */
    private void saveWatermarkedImage(Uri uri, int requestCode) {
        try {
            Bitmap photo = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            Bitmap watermarked = addWatermark(this.getResources(), photo);
            // A millisecond timestamp in the name keeps repeated picks, including a new pick for
            // the same slot, from overwriting an earlier file.
            String timeStamp = "X" + System.currentTimeMillis();
            File file = new File(imageDir, timeStamp + ".jpg");
            FileOutputStream stream = new FileOutputStream(file);
            watermarked.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            stream.flush();
            stream.close();
            // Only the Uri of the watermarked file is kept, never the picker's content Uri.
            // UpdateTask and deleteTempImages can therefore resolve these slots to real files.
            if (requestCode == requestCodeAttach1) {
                image1Uri = Uri.fromFile(file);
            } else if (requestCode == requestCodeAttach2) {
                image2Uri = Uri.fromFile(file);
            } else if (requestCode == requestCodeAttach3) {
                image3Uri = Uri.fromFile(file);
            } else if (requestCode == requestCodeAttach4) {
                image4Uri = Uri.fromFile(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an app-named folder under the external storage root and creates any missing parent
     * folders. An existing folder is reused as it is.
     */
    private void createImageDirectory() {
        imageDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/Images");
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
    }

    /**
     * The dialog cannot be cancelled, so only the Dismiss button closes it. It is shown by
     * handleResult after a successful update.
     */
    private void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Successfully Uploaded").setMessage("Now please wait, your post will appear shortly... ")
                .setCancelable(false)
                .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Puts placeholder images back on all four slots, empties every text field and returns the
     * form to the attach panel. The category spinner keeps its selection.
     */
    private void resetForm() {
        attachButton1.setImageResource(R.drawable.attach_placeholder);
        attachButton2.setImageResource(R.drawable.attach_placeholder);
        attachButton3.setImageResource(R.drawable.attach_placeholder);
        attachButton4.setImageResource(R.drawable.attach_placeholder);

        titleEdit.getText().clear();
        descriptionEdit.getText().clear();
        pincodeEdit.getText().clear();
        addressEdit.getText().clear();
        cityEdit.getText().clear();
        countryEdit.getText().clear();
        tagsEdit.getText().clear();
        priceEdit.getText().clear();
        stateEdit.getText().clear();

        attachLayout.setVisibility(View.VISIBLE);
        descriptionLayout.setVisibility(View.GONE);
        detailLayout.setVisibility(View.GONE);
    }

    /**
     * Each non-null slot is resolved back to a filesystem path through FilePathUtil, and the file
     * is deleted if it exists. If one slot throws a URISyntaxException, its trace is printed and
     * the remaining slots are still processed.
     */
    private void deleteTempImages() {
        if (image1Uri != null) {
            try {
                String filePath = FilePathUtil.getPath(getApplicationContext(), image1Uri);
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        if (image2Uri != null) {
            try {
                String filePath = FilePathUtil.getPath(getApplicationContext(), image2Uri);
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        if (image3Uri != null) {
            try {
                String filePath = FilePathUtil.getPath(getApplicationContext(), image3Uri);
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        if (image4Uri != null) {
            try {
                String filePath = FilePathUtil.getPath(getApplicationContext(), image4Uri);
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful pick that carries a data Uri is handled. A cancel gets its own toast,
        // and any other outcome, including RESULT_OK with no data, is reported as a failure.
        if (resultCode == RESULT_OK && intent != null && intent.getData() != null) {
            if (requestCode == requestCodeAttach1) {
                Uri link = intent.getData();
                // Glide shows the picked original at once, first as a half-resolution thumbnail,
                // falling back to the failed image. The watermarked copy that is actually uploaded
                // is then saved by the next call, on the UI thread.
                Glide.with(getApplicationContext()).load(link).thumbnail(0.5f)
                        .apply(new RequestOptions().error(R.drawable.thumbnail_failed).dontAnimate()).into(attachButton1);
                saveWatermarkedImage(link, requestCodeAttach1);
            } else if (requestCode == requestCodeAttach2) {
                Uri link = intent.getData();
                Glide.with(getApplicationContext()).load(link).thumbnail(0.5f)
                        .apply(new RequestOptions().error(R.drawable.thumbnail_failed).dontAnimate()).into(attachButton2);
                saveWatermarkedImage(link, requestCodeAttach2);
            } else if (requestCode == requestCodeAttach3) {
                Uri link = intent.getData();
                Glide.with(getApplicationContext()).load(link).thumbnail(0.5f)
                        .apply(new RequestOptions().error(R.drawable.thumbnail_failed).dontAnimate()).into(attachButton3);
                saveWatermarkedImage(link, requestCodeAttach3);
            } else if (requestCode == requestCodeAttach4) {
                Uri link = intent.getData();
                Glide.with(getApplicationContext()).load(link).thumbnail(0.5f)
                        .apply(new RequestOptions().error(R.drawable.thumbnail_failed).dontAnimate()).into(attachButton4);
                saveWatermarkedImage(link, requestCodeAttach4);
            }
        } else {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), "Canceled image loading", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Sorry! Failed to load image", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Both the system back key and the toolbar Up arrow reach this method, so either one
        // leaves the screen whatever panel is showing.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        // Each attach case is the same except for its request code. On API 23 and later, if either
        // storage permission is missing, the permissions are requested and the picker is not
        // opened, so the user has to tap the slot again after granting. Below API 23 the picker
        // opens directly.
        switch (v.getId()) {
            case R.id.publish_attach_1: //select image
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE};
                        // Request code 1 is shared by all four slots. onRequestPermissionsResult
                        // reads only the grant results, so it cannot tell which slot asked.
                        ActivityCompat.requestPermissions(this, storagePermissions, 1);
                    } else {
                        // The directory is created before the picker opens, so imageDir is set by
                        // the time saveWatermarkedImage runs in onActivityResult.
                        createImageDirectory();
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, "Select Image"), requestCodeAttach1);
                    }
                } else {
                    createImageDirectory();
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Image"), requestCodeAttach1);
                }
                break;
            case R.id.publish_attach_2: //select image
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE};
                        ActivityCompat.requestPermissions(this, storagePermissions, 1);
                    } else {
                        createImageDirectory();
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, "Select Image"), requestCodeAttach2);
                    }
                } else {
                    createImageDirectory();
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Image"), requestCodeAttach2);
                }
                break;
            case R.id.publish_attach_3: //select image
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE};
                        ActivityCompat.requestPermissions(this, storagePermissions, 1);
                    } else {
                        createImageDirectory();
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, "Select Image"), requestCodeAttach3);
                    }
                } else {
                    createImageDirectory();
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Image"), requestCodeAttach3);
                }
                break;
            case R.id.publish_attach_4: //select image
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE};
                        ActivityCompat.requestPermissions(this, storagePermissions, 1);
                    } else {
                        createImageDirectory();
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, "Select Image"), requestCodeAttach4);
                    }
                } else {
                    createImageDirectory();
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Image"), requestCodeAttach4);
                }
                break;
            // Back moves one panel toward the start. On the attach panel it does nothing, and
            // leaving the screen is left to the system back key or the Up arrow.
            case R.id.publish_back_btn:
                if (attachLayout.getVisibility() == View.VISIBLE) {
                    //do nothing
                } else if (descriptionLayout.getVisibility() == View.VISIBLE) {
                    descriptionLayout.setVisibility(View.GONE);
                    attachLayout.setVisibility(View.VISIBLE);
                } else if (detailLayout.getVisibility() == View.VISIBLE) {
                    detailLayout.setVisibility(View.GONE);
                    descriptionLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.publish_next_btn:
                // The attach panel has no checks, so new images are optional. Leaving the
                // description panel requires title, price, description and a non-zero category,
                // checked in that order, and only the first missing one is reported. The detail
                // panel then requires address, pincode, city, state and country; tags stay
                // optional.
                if (attachLayout.getVisibility() == View.VISIBLE) {
                    attachLayout.setVisibility(View.GONE);
                    descriptionLayout.setVisibility(View.VISIBLE);
                } else if (descriptionLayout.getVisibility() == View.VISIBLE) {
                    if (titleEdit.getText().toString().isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Add product title....", Toast.LENGTH_SHORT).show();
                        titleEdit.setError("Add title here...");
                    } else if (priceEdit.getText().toString().isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Add product price....", Toast.LENGTH_SHORT).show();
                        priceEdit.setError("Add price here...");
                    } else if (descriptionEdit.getText().toString().isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Add product description....", Toast.LENGTH_SHORT).show();
                        descriptionEdit.setError("Add description here...");
                    } else if (categorySpinner.getSelectedItemPosition() == 0) {
                        Toast.makeText(getApplicationContext(), "Select product category...", Toast.LENGTH_SHORT).show();
                    } else {
                        descriptionLayout.setVisibility(View.GONE);
                        detailLayout.setVisibility(View.VISIBLE);
                    }
                } else if (detailLayout.getVisibility() == View.VISIBLE) {
                    if (addressEdit.getText().toString().isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Add product address....", Toast.LENGTH_SHORT).show();
                        addressEdit.setError("Add address here...");
                    } else if (pincodeEdit.getText().toString().isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Add address pincode....", Toast.LENGTH_SHORT).show();
                        pincodeEdit.setError("Add pincode/postal code here...");
                    } else if (cityEdit.getText().toString().isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Add your/product city....", Toast.LENGTH_SHORT).show();
                        cityEdit.setError("Add city name here...");
                    } else if (stateEdit.getText().toString().isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Add your/product state....", Toast.LENGTH_SHORT).show();
                        stateEdit.setError("Add state name here...");
                    } else if (countryEdit.getText().toString().isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Add your/product country....", Toast.LENGTH_SHORT).show();
                        countryEdit.setError("Add country name here...");
                    } else {
                        // A new UpdateTask is created each time because an AsyncTask instance can
                        // run only once.
                        new UpdateTask().execute();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        // The stored theme preference is applied on every launch of this screen.
        settings = AppSettings.getInstance(this);
        // When auto mode is on, MODE_NIGHT_AUTO is passed whatever the night flag holds.
        if (settings.isNightMode()) {
            if (!settings.isAutoNightMode()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
            }
        } else {
            if (!settings.isAutoNightMode()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The extras are read before the views are bound because the prefill below uses them. If
        // they are missing, finish is called but this method still runs to the end, and the form
        // is then bound with null fields and zero ids.
        final Bundle b = getIntent().getExtras();
        if (b != null) {
            productId = b.getInt("product_id");
            productUid = b.getString("product_uid");
            productTitle = b.getString("product_title");
            productDesc = b.getString("product_desc");
            productType = b.getInt("product_type");
            productPrice = b.getString("product_price");
            productDate = b.getString("product_date");
            productExpiry = b.getString("product_expiry");
            productImage1 = b.getString("product_image_1");
            productImage2 = b.getString("product_image_2");
            productImage3 = b.getString("product_image_3");
            productImage4 = b.getString("product_image_4");
            productTags = b.getString("product_tags");
            productAddress = b.getString("product_address");
            productPincode = b.getString("product_pincode");
            productCity = b.getString("product_city");
            productState = b.getString("product_state");
            productCountry = b.getString("product_country");
            productPhase = b.getString("product_phase");
            productFormat = b.getString("product_format");
            productMode = b.getString("product_mode");
        } else {
            Toast.makeText(getApplicationContext(), "Something Wrong", Toast.LENGTH_SHORT).show();
            finish();
        }

        attachLayout = (LinearLayout) findViewById(R.id.publish_attach);
        descriptionLayout = (LinearLayout) findViewById(R.id.publish_description);
        detailLayout = (LinearLayout) findViewById(R.id.publish_detail);

        backButton = (Button) findViewById(R.id.publish_back_btn);
        nextButton = (Button) findViewById(R.id.publish_next_btn);

        attachButton1 = (ImageButton) findViewById(R.id.publish_attach_1);
        attachButton2 = (ImageButton) findViewById(R.id.publish_attach_2);
        attachButton3 = (ImageButton) findViewById(R.id.publish_attach_3);
        attachButton4 = (ImageButton) findViewById(R.id.publish_attach_4);

        titleEdit = (EditText) findViewById(R.id.publish_edit_title);
        descriptionEdit = (EditText) findViewById(R.id.publish_edit_desc);
        priceEdit = (EditText) findViewById(R.id.publish_edit_price);
        tagsEdit = (EditText) findViewById(R.id.publish_edit_tags);
        addressEdit = (EditText) findViewById(R.id.publish_edit_address);
        pincodeEdit = (EditText) findViewById(R.id.publish_edit_pincode);
        cityEdit = (EditText) findViewById(R.id.publish_edit_city);
        stateEdit = (EditText) findViewById(R.id.publish_edit_state);
        countryEdit = (EditText) findViewById(R.id.publish_edit_country);
        categorySpinner = (Spinner) findViewById(R.id.publish_spinner);

        // The same item layout is used for the closed spinner and its dropdown rows.
        final ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(this, R.layout.item_spinner, categories);
        categoryAdapter.setDropDownViewResource(R.layout.item_spinner);
        categorySpinner.setAdapter(categoryAdapter);

        // Each slot first shows the listing's current server image, built from a fixed base
        // address and the stored image name. The placeholder appears while loading and on any
        // failure, including a missing name.
        Glide.with(this).load("http://www.marketplace.example/beta/" + productImage1)
                .apply(new RequestOptions().error(R.drawable.attach_placeholder)
                        .placeholder(R.drawable.attach_placeholder).dontAnimate()).into(attachButton1);
        Glide.with(this).load("http://www.marketplace.example/beta/" + productImage2)
                .apply(new RequestOptions().error(R.drawable.attach_placeholder)
                        .placeholder(R.drawable.attach_placeholder).dontAnimate()).into(attachButton2);
        Glide.with(this).load("http://www.marketplace.example/beta/" + productImage3)
                .apply(new RequestOptions().error(R.drawable.attach_placeholder)
                        .placeholder(R.drawable.attach_placeholder).dontAnimate()).into(attachButton3);
        Glide.with(this).load("http://www.marketplace.example/beta/" + productImage4)
                .apply(new RequestOptions().error(R.drawable.attach_placeholder)
                        .placeholder(R.drawable.attach_placeholder).dontAnimate()).into(attachButton4);

        // productType must be a valid position in categories for the saved category to show. With
        // no extras it is 0, the catch-all entry.
        categorySpinner.setSelection(productType);
        titleEdit.setText(productTitle);
        descriptionEdit.setText(productDesc);
        priceEdit.setText(productPrice);
        tagsEdit.setText(productTags);
        addressEdit.setText(productAddress);
        pincodeEdit.setText(productPincode);
        cityEdit.setText(productCity);
        stateEdit.setText(productState);
        countryEdit.setText(productCountry);

        // The listeners are attached only after the fields are prefilled, so no click can run
        // against half-built state.
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        attachButton1.setOnClickListener(this);
        attachButton2.setOnClickListener(this);
        attachButton3.setOnClickListener(this);
        attachButton4.setOnClickListener(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The default menu is kept and no items are inflated, so the toolbar's only action is the
        // Up arrow.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar Up arrow uses the same path as the system back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the second result is checked, which is READ_EXTERNAL_STORAGE in the order onClick
        // requests them. A grant only prepares the directory; the picker is not opened here.
        if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            createImageDirectory();
            Toast.makeText(getApplicationContext(), "Thanks for permission, Now select images...", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "No Storage Read/Write Permission", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Total byte length of the multipart body. upload sets it before sending, and the progress
     * listener divides by it to get a percentage.
     */
    long uploadSize = 0;

    /**
     * onPreExecute shows the progress dialog on the UI thread, and doInBackground runs upload off
     * it. The byte counts from the entity listener go through publishProgress to onProgressUpdate,
     * and onPostExecute hands the result code to handleResult. As an inner class, the task reads
     * and writes the activity's fields and views directly.
     */
    public class UpdateTask extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ActivityUpdate.this);
            progressDialog.setMessage("Uploading... ");
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressDialog.setIndeterminate(false);
            // The dialog cannot be cancelled, so the user stays on it for the whole upload.
            // handleResult is what dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        String uploadUrl = "https://www.marketplace.example/beta/m_publish.php";

        @Override
        protected Integer doInBackground(Void... params) {
            return upload(params);
        }

        /**
         * Returns 0 for a non-200 status or any caught exception, including JSON parse errors. It
         * returns 1, 2 or 3 when update_result is 0, 1 or 2. Any other update_result value leaves
         * 0, which handleResult reports the same way as a network error.
         */
        protected Integer upload(Void... params) {
            int result = 0;

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(uploadUrl);

                FileMultiPartEntity multiPartEntity = new FileMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
                        null, Charset.forName("UTF-8"), new FileMultiPartEntity.ProgressListener() {
                    @Override
                    public void transferred(long numBytes) {
                        // Float division keeps the fraction before it is multiplied. For example,
                        // 250000 of 1000000 bytes gives 0.25, which becomes 25.
                        int progress = (int) ((numBytes / (float) uploadSize) * 100);
                        publishProgress(progress);

                    }
                });

                // Form values are sent as UTF-8. The listing identifiers and mode come unchanged
                // from the extras, and the remaining parts are fixed literals.
                multiPartEntity.addPart("update", new StringBody("update"));
                multiPartEntity.addPart("ad_id", new StringBody("" + productId));
                multiPartEntity.addPart("ad_uid", new StringBody(productUid));
                multiPartEntity.addPart("ad_title", new StringBody(titleEdit.getText().toString(), Charset.forName("UTF-8")));
                multiPartEntity.addPart("ad_category", new StringBody("" + categorySpinner.getSelectedItemPosition(), Charset.forName("UTF-8")));
                multiPartEntity.addPart("ad_price", new StringBody(priceEdit.getText().toString(), Charset.forName("UTF-8")));
                multiPartEntity.addPart("ad_description", new StringBody(descriptionEdit.getText().toString(), Charset.forName("UTF-8")));
                multiPartEntity.addPart("ad_keywords", new StringBody(tagsEdit.getText().toString(), Charset.forName("UTF-8")));
                multiPartEntity.addPart("ad_address", new StringBody(addressEdit.getText().toString(), Charset.forName("UTF-8")));
                multiPartEntity.addPart("ad_pincode", new StringBody(pincodeEdit.getText().toString(), Charset.forName("UTF-8")));
                multiPartEntity.addPart("ad_city", new StringBody(cityEdit.getText().toString(), Charset.forName("UTF-8")));
                multiPartEntity.addPart("ad_state", new StringBody(stateEdit.getText().toString(), Charset.forName("UTF-8")));
                multiPartEntity.addPart("ad_country", new StringBody(countryEdit.getText().toString(), Charset.forName("UTF-8")));
                multiPartEntity.addPart("ad_phase", new StringBody("02"));
                multiPartEntity.addPart("ad_format", new StringBody("android"));
                multiPartEntity.addPart("ad_mode", new StringBody(productMode));
                multiPartEntity.addPart("ad_notify", new StringBody("PPP"));

                // Only slots picked in this session add a file part, so images that were not
                // replaced are left out of the request. A URISyntaxException from FilePathUtil
                // ends the whole upload with result 0.
                if (image1Uri != null) {
                    String filePath1 = FilePathUtil.getPath(getApplicationContext(), image1Uri);
                    File image = new File(filePath1);
                    multiPartEntity.addPart("ad_image_1", new FileBody(image));
                }
                if (image2Uri != null) {
                    String filePath2 = FilePathUtil.getPath(getApplicationContext(), image2Uri);
                    File image = new File(filePath2);
                    multiPartEntity.addPart("ad_image_2", new FileBody(image));
                }
                if (image3Uri != null) {
                    String filePath3 = FilePathUtil.getPath(getApplicationContext(), image3Uri);
                    File image = new File(filePath3);
                    multiPartEntity.addPart("ad_image_3", new FileBody(image));
                }
                if (image4Uri != null) {
                    String filePath4 = FilePathUtil.getPath(getApplicationContext(), image4Uri);
                    File image = new File(filePath4);
                    multiPartEntity.addPart("ad_image_4", new FileBody(image));
                }

                // The length must be known before execute, because the listener starts reporting
                // bytes while execute writes the entity.
                uploadSize = multiPartEntity.getContentLength();
                httpPost.setEntity(multiPartEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);

                // For any status other than 200, the response body is not read and the result
                // stays 0.
                if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    HttpEntity responseEntity = httpResponse.getEntity();
                    InputStream responseStream = responseEntity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    // The reply must be a JSON array whose first object has an integer
                    // update_result. A non-array body, an empty array or a missing key throws
                    // JSONException and leaves the result at 0.
                    JSONArray resultArray = new JSONArray(builder.toString());
                    JSONObject resultObject = resultArray.getJSONObject(0);
                    if (resultObject.getInt("update_result") == 0) {
                        result = 1;
                    } else if (resultObject.getInt("update_result") == 1) {
                        result = 2;
                    } else if (resultObject.getInt("update_result") == 2) {
                        result = 3;
                    }
                } else {
                    result = 0;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // The work is passed on so the progress dialog is changed only on the UI thread.
            showProgress(progress);
        }

        protected void showProgress(Integer... progress) {
            // progress[0] is the single value from the latest publishProgress call.
            progressDialog.setMessage("Uploading... " + progress[0] + "%");
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            // The result is handed on here so handleResult runs on the UI thread, where it can
            // touch the dialog and the views.
            handleResult(resultCode);
        }

        /**
         * Runs on the UI thread and is the only place the progress dialog is dismissed. On
         * success, resetForm runs before deleteTempImages. resetForm leaves the image Uris set, so
         * the deletion can still resolve the file paths; they are cleared after it. A screen
         * destroyed meanwhile (rotated, say) has lost its windows, so no dialog is touched there.
         */
        protected void handleResult(Integer resultCode) {
            if (!isDestroyed()) progressDialog.dismiss();
            if (resultCode == 0) {
                // Code 0 covers every failure path in upload, including bad status, I/O, path and
                // JSON errors, not just the network.
                Toast.makeText(getApplicationContext(), "Network Error", Toast.LENGTH_LONG).show();
            } else if (resultCode == 1) {
                if (!isDestroyed()) showSuccessDialog();
                resetForm();
                deleteTempImages();
                image1Uri = image2Uri = image3Uri = image4Uri = null;
            } else if (resultCode == 2) {
                // Code 2 is the server's update_result of 1. The form and the picked images are
                // kept, so the user can try again.
                Toast.makeText(getApplicationContext(), "Failed to Updated", Toast.LENGTH_LONG).show();
            } else if (resultCode == 3) {
                Toast.makeText(getApplicationContext(), "Something went wrong, try later", Toast.LENGTH_LONG).show();
            }
        }

    }
}
