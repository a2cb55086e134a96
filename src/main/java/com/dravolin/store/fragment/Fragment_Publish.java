/*
 * Drives a three-step form for posting a listing: an attach step that needs at least two of four
 * image slots filled, a description step and a location step, switched by showing one of three
 * layouts at a time through the Back and Next buttons. Each slot takes an image from the gallery
 * or the camera; onActivityResult hands it to saveImage, which stamps a watermark, scales it to
 * 768 pixels wide and writes a JPEG into imageDir, storing its file URI in that slot's imageNUri
 * field. Leaving the attach step starts PincodeTask, which downloads a JSON list into four
 * parallel lists that feed the pincode suggestions and fill city, state and country when a pincode
 * is chosen. The last Next starts PublishTask, which sends every field and slot file as one
 * multipart request, shows the upload percent, and on a success or post-limit reply deletes the
 * local files and resets the form. Storage permissions must be granted before a slot opens its
 * source dialog, and the camera permission before a capture starts.
 */
package com.dravolin.store.fragment;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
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

public class Fragment_Publish extends Fragment implements View.OnClickListener {

    /**
     * Created in onCreate, then replaced by a fresh dialog in each PublishTask.onPreExecute;
     * onUploadProgress and onUploadFinished act on whichever instance was made last.
     */
    ProgressDialog progressDialog;
    /**
     * The three step layouts; the transitions in onClick and resetForm leave one of them VISIBLE,
     * and onClick decides which step Back and Next act on by testing their visibility in step
     * order.
     */
    LinearLayout attachLayout;
    LinearLayout descriptionLayout;
    LinearLayout detailLayout;
    Button backButton;
    Button nextButton;
    /**
     * Slot buttons for the four images; each shows a Glide thumbnail of the picked image and goes
     * back to the placeholder drawable in resetForm.
     */
    ImageButton attachButton1;
    ImageButton attachButton2;
    ImageButton attachButton3;
    ImageButton attachButton4;
    EditText titleEdit;
    EditText descriptionEdit;
    EditText priceEdit;
    EditText tagsEdit;
    EditText addressEdit;
    /**
     * Only pincodeEdit is given a suggestions adapter, in PincodeTask; choosing one of its
     * suggestions writes into cityEdit, stateEdit and countryEdit.
     */
    AutoCompleteTextView pincodeEdit;
    AutoCompleteTextView cityEdit;
    AutoCompleteTextView stateEdit;
    AutoCompleteTextView countryEdit;
    Spinner categorySpinner;
    /**
     * Rebuilt over the pincodes list each time PincodeTask succeeds.
     */
    ArrayAdapter<String> pincodeAdapter;
    /**
     * Spinner labels; index 0 is a catch-all that the description step refuses, and PublishTask
     * sends the selected index rather than the label, so reordering this array changes the
     * category numbers the server receives.
     */
    String[] categories = new String[]{"All Type Products", "Mobiles, Tablets & Gadgets","Electronics & Home Appliances",
            "Furniture & Decor Products","Bikes, Cars & Other Vehicles","Fashion & Lifestyle Products",
            "Home, Properties & Rentals","Services and Freelancing","Classes, Education & Training",
            "Tour, Travel & Transport","Health-Care & Wellness","Employment & Vacancies",
            "Books, Sports & Hobbies","Pets & Pet Care Products","Kids, Toys & Gaming",
            "Events And Fun-Fest", "Adults Products (18+)"};
    /**
     * Set by createImageDirectory, either on a slot click or after the storage permission is
     * granted; saveImage and the camera branch of showImageSourceDialog write into it, so it must
     * be set before either runs.
     */
    File imageDir;
    /**
     * Per-slot URIs of the watermarked files written by saveImage; a non-null value marks the slot
     * as filled for the count in onResume, for the upload in PublishTask and for deleteImageFiles.
     */
    Uri image1Uri, image2Uri, image3Uri, image4Uri;
    /**
     * File URIs of the raw camera captures, one per slot, kept so onActivityResult can load them
     * and deleteImageFiles can remove them.
     */
    Uri cameraUri1, cameraUri2, cameraUri3, cameraUri4;
    /**
     * Target files handed to the camera app; each name is the capture time in milliseconds.
     */
    File cameraFile1, cameraFile2, cameraFile3, cameraFile4;

    AppSettings appSettings;
    /**
     * Written by PublishTask.doInBackground only on a success reply and read on the UI thread in
     * onUploadFinished.
     */
    String publishMessage;
    /**
     * The eight request codes are distinct so onActivityResult and saveImage can tell both the
     * slot and the source; slot N pairs galleryRequestN with cameraRequestN, and both end up in
     * imageNUri.
     */
    int galleryRequest1 = 11, galleryRequest2 = 22,
            galleryRequest3 = 33, galleryRequest4 = 44;
    int cameraRequest1 = 55, cameraRequest2 = 66,
            cameraRequest3 = 77, cameraRequest4 = 88;
    String publishUrl = "https://www.marketplace.example/beta/m_publish.php";
    /**
     * Total multipart size, set just before the request is sent and used as the denominator of the
     * upload percentage in the transfer callback.
     */
    long uploadLength = 0;
    int imageCount = 0;
    /**
     * Passed to PincodeTask.execute each time the attach step is left.
     */
    String pincodeUrl = "https://www.marketplace.example/beta/m_functions.php?pincode";
    /**
     * Four parallel lists: entry j of each comes from the same JSON object, so a pincode's city,
     * state and country share its index.
     */
    ArrayList<String > pincodes = new ArrayList<>();
    ArrayList<String > cities = new ArrayList<>();
    ArrayList<String> states = new ArrayList<>();
    ArrayList<String > countries = new ArrayList<>();

    /**
     * Returns a new bitmap of the source's size and config with the source drawn at the origin and
     * the watermark icon, scaled to a fifth of the source height, in the bottom-right corner; the
     * source is left as it is and only the icon bitmap is recycled.
     */
    public static Bitmap addWatermark(Resources res, Bitmap source){
        int w = source.getWidth();
        int h = source.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, source.getConfig());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|
                Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0, 0, paint);
        //load watermark icon
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.icon_watermark);
        // Example: a 4000-pixel-high photo and a 200-pixel-high icon give 4000*0.20/200 = 4, so
        // the icon is drawn 800 pixels high, its width scaled by the same factor to keep its
        // aspect.
        double scale = h*0.20 / bitmap.getHeight();
        //scale watermark
        Matrix matrix = new Matrix();
        matrix.postScale((float)scale, (float)scale);
        //map watermark bounds through the scale
        RectF rect = new RectF(
                0, 0, bitmap.getWidth(), bitmap.getHeight());
        // mapRect runs before the translation is added to the matrix, so rect holds only the
        // scaled size, which is what the offset below needs.
        matrix.mapRect(rect);
        // Offsets the scaled icon by the width and height left over so its bottom-right corner
        // meets the image's; with w=3000, h=4000 and an 800-by-800 icon it starts at x=2200,
        // y=3200.
        matrix.postTranslate(w - rect.width(), h - rect.height());
        //draw watermark
        canvas.drawBitmap(bitmap, matrix, paint);
        // The icon is recycled only after drawBitmap has read its pixels onto the canvas.
        bitmap.recycle();
        return result;
    }
    /**
     * Turns a picked or captured image into the file that is uploaded: it is read through the
     * content resolver, watermarked, scaled, compressed and written into imageDir, then its file
     * URI goes into the slot chosen by imageType. On an IOException the slot keeps its previous
     * value.
     */
    private void saveImage(Uri bitmapUri, int imageType){
        try {
            //get bitmap from uri using media store
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), bitmapUri);
            //get watermark bitmap
            Bitmap watermarkBitmap = addWatermark(getResources(), bitmap);

            long timeStamp = System.currentTimeMillis();
            // File names are an X prefix plus the current time in milliseconds, so each save makes
            // a new file rather than overwriting an earlier one.
            final File imgFile = new File(imageDir, "X"+timeStamp+".jpg");
            FileOutputStream out = new FileOutputStream(imgFile);
            double bitmapHeight = watermarkBitmap.getHeight();
            int bitmapWidth = watermarkBitmap.getWidth();
            // The width is fixed at 768 pixels and the height follows the aspect ratio: a
            // 3000-by-4000 image gives scaleW = 0.256 and a 768-by-1024 result, and images
            // narrower than 768 are scaled up.
            double newWidth = 768;
            double scaleW = newWidth / bitmapWidth;
            double newHeight = bitmapHeight * scaleW;
            Bitmap watermarkSmallBitmap = Bitmap.createScaledBitmap(watermarkBitmap, (int)newWidth, (int)newHeight, true);
            //compress bitmap
            watermarkSmallBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();

            // Gallery and camera codes for the same slot fill the same field, and the exists check
            // leaves the slot unchanged if the write left no file; an imageType matching none of
            // the eight codes writes the file but fills no slot.
            if (imageType == galleryRequest1 && imgFile.exists()){
                image1Uri = Uri.fromFile(imgFile);
            }
            else if (imageType == galleryRequest2 && imgFile.exists()){
                image2Uri = Uri.fromFile(imgFile);
            }
            else if (imageType == galleryRequest3 && imgFile.exists()){
                image3Uri = Uri.fromFile(imgFile);
            }
            else if (imageType == galleryRequest4 && imgFile.exists()){
                image4Uri = Uri.fromFile(imgFile);
            }
            else if (imageType == cameraRequest1 && imgFile.exists()){
                image1Uri = Uri.fromFile(imgFile);
            }
            else if (imageType == cameraRequest2 && imgFile.exists()){
                image2Uri = Uri.fromFile(imgFile);
            }
            else if (imageType == cameraRequest3 && imgFile.exists()){
                image3Uri = Uri.fromFile(imgFile);
            }
            else if (imageType == cameraRequest4 && imgFile.exists()){
                image4Uri = Uri.fromFile(imgFile);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Non-cancelable, so only the Dismiss button closes it; it does not touch the form, which
     * onUploadFinished resets separately.
     */
    private void showSuccessDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Successfully Published")
                .setMessage("Now please wait, your post will appear shortly...  ")
                .setCancelable(false)
                .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        di.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Returns the form to the attach step with all slots and fields empty. imageCount is cleared
     * here directly because the fragment stays resumed, so onResume will not recount until the
     * next resume. The image files must be deleted first, since this drops the URIs that locate
     * them.
     */
    private void resetForm(){
        imageCount = 0;
        image1Uri = image2Uri = image3Uri = image4Uri = null;
        attachButton1.setImageResource(R.drawable.attach_placeholder);
        attachButton2.setImageResource(R.drawable.attach_placeholder);
        attachButton3.setImageResource(R.drawable.attach_placeholder);
        attachButton4.setImageResource(R.drawable.attach_placeholder);
        // Index 0 puts back the category the description step refuses, so a new post has to choose
        // again.
        categorySpinner.setSelection(0);
        titleEdit.getText().clear();
        descriptionEdit.getText().clear();
        pincodeEdit.getText().clear();
        addressEdit.getText().clear();
        cityEdit.getText().clear();
        countryEdit.getText().clear();
        tagsEdit.getText().clear();
        priceEdit.getText().clear();
        stateEdit.getText().clear();
        // Showing only the attach layout puts the form back on its first step.
        attachLayout.setVisibility(View.VISIBLE);
        descriptionLayout.setVisibility(View.GONE);
        detailLayout.setVisibility(View.GONE);
    }
    /**
     * Deletes from disk every file referenced by the eight URI fields, both the watermarked copies
     * and the raw camera captures. Each path comes from FilePathUtil.getPath; a URISyntaxException
     * for one URI is printed and the others are still tried. The URI fields themselves are not
     * cleared here.
     */
    private void deleteImageFiles(){
        if (image1Uri != null){
            try {
                String imagePath2 = FilePathUtil.getPath(getActivity(), image1Uri);
                File imageFile2 = new File(imagePath2);
                if (imageFile2.exists()){
                    imageFile2.delete();
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        if (image2Uri != null){
            try {
                String imagePath2 = FilePathUtil.getPath(getActivity(), image2Uri);
                File imageFile2 = new File(imagePath2);
                if (imageFile2.exists()){
                    imageFile2.delete();
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        if (image3Uri != null){
            try {
                String imagePath2 = FilePathUtil.getPath(getActivity(), image3Uri);
                File imageFile2 = new File(imagePath2);
                if (imageFile2.exists()){
                    imageFile2.delete();
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        if (image4Uri != null){
            try {
                String imagePath2 = FilePathUtil.getPath(getActivity(), image4Uri);
                File imageFile2 = new File(imagePath2);
                if (imageFile2.exists()){
                    imageFile2.delete();
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        // The raw captures are separate files from the watermarked copies saveImage writes, so
        // both sets are removed.
        if (cameraUri1 != null){
            try {
                String imagePath2 = FilePathUtil.getPath(getActivity(), cameraUri1);
                File imageFile2 = new File(imagePath2);
                if (imageFile2.exists()){
                    imageFile2.delete();
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        if (cameraUri2 != null){
            try {
                String imagePath2 = FilePathUtil.getPath(getActivity(), cameraUri2);
                File imageFile2 = new File(imagePath2);
                if (imageFile2.exists()){
                    imageFile2.delete();
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        if (cameraUri3 != null){
            try {
                String imagePath2 = FilePathUtil.getPath(getActivity(), cameraUri3);
                File imageFile2 = new File(imagePath2);
                if (imageFile2.exists()){
                    imageFile2.delete();
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        if (cameraUri4 != null){
            try {
                String imagePath2 = FilePathUtil.getPath(getActivity(), cameraUri4);
                File imageFile2 = new File(imagePath2);
                if (imageFile2.exists()){
                    imageFile2.delete();
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a two-item chooser for one slot, given that slot's gallery and camera request codes.
     * Position 0 opens a content picker for any image type; position 1 checks the camera
     * permission and launches a capture into a new file in imageDir. Results come back to
     * onActivityResult under the code passed here.
     */
    private void showImageSourceDialog(final int galleryRequestNo, final int cameraRequestNo){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String > sourceArrayAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.select_dialog_singlechoice);
        sourceArrayAdapter.add("Gallery");
        sourceArrayAdapter.add("Camera");
        dialogBuilder.setAdapter(sourceArrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0){
                    Intent imageIntent = new Intent();
                    imageIntent.setType("image/*");
                    imageIntent.setAction(Intent.ACTION_GET_CONTENT);
                    // createChooser lets the user pick the app; the request code is what later
                    // tells onActivityResult which slot to fill.
                    startActivityForResult(Intent.createChooser(imageIntent, "Select Image"), galleryRequestNo);
                }
                else if (i == 1){
                    Intent cameraIntent;
                    Uri cameraUri;
                    // The four branches differ only in which cameraFileN and cameraUriN they set,
                    // so the slot's fields are picked by the camera request code.
                    if (cameraRequestNo == cameraRequest1){
                        //check permission
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                            // Request code 9 matches the camera case in
                            // onRequestPermissionsResult; nothing is launched now, so the user has
                            // to choose Camera again once the permission is granted.
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 9);
                            return;
                        }
                        cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraFile1 = new File(imageDir, String.valueOf(System.currentTimeMillis())+".jpg");
                        // The file URI is stored even on newer systems because onActivityResult,
                        // saveImage and deleteImageFiles reach the capture through it afterwards.
                        cameraUri1 = Uri.fromFile(cameraFile1);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri1);
                        }else{
                            File file = new File(cameraFile1.getPath());
                            cameraUri = FileProvider.getUriForFile(getActivity(), "com.dravolin.store.fileprovider", file);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        }
                        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // resolveActivity returns null when no installed app handles image
                        // capture, in which case a toast is shown and nothing is launched.
                        if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivityForResult(cameraIntent, cameraRequestNo);
                        }
                        else{
                            Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if (cameraRequestNo == cameraRequest2){
                        //check permission
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 9);
                            return;
                        }
                        cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraFile2 = new File(imageDir, String.valueOf(System.currentTimeMillis())+".jpg");
                        cameraUri2 = Uri.fromFile(cameraFile2);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri2);
                        }else{
                            File file = new File(cameraFile2.getPath());
                            cameraUri = FileProvider.getUriForFile(getActivity(), "com.dravolin.store.fileprovider", file);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        }
                        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivityForResult(cameraIntent, cameraRequestNo);
                        }
                        else{
                            Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if (cameraRequestNo == cameraRequest3){
                        //check permission
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 9);
                            return;
                        }
                        cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraFile3 = new File(imageDir, String.valueOf(System.currentTimeMillis())+".jpg");
                        cameraUri3 = Uri.fromFile(cameraFile3);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri3);
                        }else{
                            File file = new File(cameraFile3.getPath());
                            cameraUri = FileProvider.getUriForFile(getActivity(), "com.dravolin.store.fileprovider", file);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        }
                        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivityForResult(cameraIntent, cameraRequestNo);
                        }
                        else{
                            Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if (cameraRequestNo == cameraRequest4){
                        //check permission
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 9);
                            return;
                        }
                        cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraFile4 = new File(imageDir, String.valueOf(System.currentTimeMillis())+".jpg");
                        cameraUri4 = Uri.fromFile(cameraFile4);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri4);
                        }else{
                            File file = new File(cameraFile4.getPath());
                            cameraUri = FileProvider.getUriForFile(getActivity(), "com.dravolin.store.fileprovider", file);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        }
                        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivityForResult(cameraIntent, cameraRequestNo);
                        }
                        else{
                            Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else{
                    // Reached only for a position other than the two items added above.
                    Toast.makeText(getContext(), "Mistake", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialogBuilder.show();
    }
    /**
     * Runs on the background thread of PincodeTask and fills the four lists anew.
     */
    private void parsePincodeJson(String pincodeJson){
        try {
            // The array is parsed before the lists are cleared, so a body that is not a JSON array
            // throws here and leaves the earlier lists untouched.
            JSONArray pincodeJsonArray = new JSONArray(pincodeJson);
            pincodes.clear();
            cities.clear();
            states.clear();
            countries.clear();
            // A JSONException on element i leaves the lists holding entries 0 to i-1, all four
            // still the same length, since getJSONObject throws before any add for that element.
            for (int i = 0; i < pincodeJsonArray.length(); i++){
                JSONObject pincodeJsonObject = pincodeJsonArray.getJSONObject(i);
                // optString gives an empty string for a missing key, so every object adds exactly
                // one entry to each list and the indexes stay aligned.
                pincodes.add(pincodeJsonObject.optString("pin_code"));
                cities.add(pincodeJsonObject.optString("pin_city"));
                states.add(pincodeJsonObject.optString("pin_state"));
                countries.add(pincodeJsonObject.optString("pin_country"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Points imageDir at an Images folder under the app's directory on external storage and
     * creates it, with any missing parents, when absent; repeat calls only reassign the same path.
     */
    private void createImageDirectory(){
        imageDir = new File(Environment.getExternalStorageDirectory()+"/Android/data/com.dravolin.store/Images");
        if (!imageDir.exists()){
            imageDir.mkdirs();
        }
    }
    /**
     * Shown for a post-limit reply, result 4; like the success dialog it can only be closed with
     * Dismiss.
     */
    private void showPostLimitDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Failed to publish...")
                .setMessage("You reach max. ads post limit, sorry.......")
                .setCancelable(false)
                .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        di.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The result of a picker or camera launch is delivered before the fragment resumes, so a slot
     * filled by that result is already counted here.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Counts the filled image slots afresh. The attach step's Next needs a count
        // of at least 2.
        imageCount = 0;
        if (image1Uri != null){imageCount++;}
        if (image2Uri != null){imageCount++;}
        if (image3Uri != null){imageCount++;}
        if (image4Uri != null){imageCount++;}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment itself is the click listener for every button, so onClick tells them apart
        // by view id.
        View view = inflater.inflate(R.layout.fragment_publish, container, false);
        //casting
        attachLayout = (LinearLayout)view.findViewById(R.id.publish_attach);
        descriptionLayout =(LinearLayout)view.findViewById(R.id.publish_description);
        detailLayout = (LinearLayout)view.findViewById(R.id.publish_detail);
        backButton = (Button)view.findViewById(R.id.publish_back_btn);
        nextButton = (Button)view.findViewById(R.id.publish_next_btn);
        attachButton1 = (ImageButton)view.findViewById(R.id.publish_attach_1);
        attachButton2 = (ImageButton)view.findViewById(R.id.publish_attach_2);
        attachButton3 = (ImageButton)view.findViewById(R.id.publish_attach_3);
        attachButton4 = (ImageButton)view.findViewById(R.id.publish_attach_4);
        titleEdit = (EditText)view.findViewById(R.id.publish_edit_title);
        descriptionEdit = (EditText)view.findViewById(R.id.publish_edit_desc);
        priceEdit = (EditText)view.findViewById(R.id.publish_edit_price);
        tagsEdit = (EditText)view.findViewById(R.id.publish_edit_tags);
        addressEdit = (EditText)view.findViewById(R.id.publish_edit_address);
        pincodeEdit = (AutoCompleteTextView)view.findViewById(R.id.publish_edit_pincode);
        cityEdit = (AutoCompleteTextView)view.findViewById(R.id.publish_edit_city);
        stateEdit = (AutoCompleteTextView) view.findViewById(R.id.publish_edit_state);
        countryEdit = (AutoCompleteTextView)view.findViewById(R.id.publish_edit_country);
        categorySpinner = (Spinner)view.findViewById(R.id.publish_spinner);

        //set spinner adapter
        ArrayAdapter<String > spinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.item_spinner_2, categories);
        spinnerAdapter.setDropDownViewResource(R.layout.item_spinner_2);
        categorySpinner.setAdapter(spinnerAdapter);
        categorySpinner.setSelection(0);

        //setup listeners
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        attachButton1.setOnClickListener(this);
        attachButton2.setOnClickListener(this);
        attachButton3.setOnClickListener(this);
        attachButton4.setOnClickListener(this);

        //set auto complete listeners
        pincodeEdit.setThreshold(3);
        cityEdit.setThreshold(2);
        stateEdit.setThreshold(2);
        countryEdit.setThreshold(1);
        // Choosing a pincode suggestion compares it against pincodes and copies the entries at
        // each matching index from the other three lists into their fields; every match overwrites
        // the fields, so the last one wins.
        pincodeEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedPincode =(String) adapterView.getItemAtPosition(i);
                for (int j = 0; j < pincodes.size(); j++){
                    if (selectedPincode == pincodes.get(j)){
                        cityEdit.setText(cities.get(j));
                        stateEdit.setText(states.get(j));
                        countryEdit.setText(countries.get(j));
                    }
                }
            }
        });

        return view;
    }

    /**
     * Only RESULT_OK shows and saves an image. Camera captures are told apart by an intent with no
     * data URI, since the image went to the file given in EXTRA_OUTPUT; gallery picks carry the
     * chosen URI in getData. A request code that matches no slot in its branch is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK){
            if (data == null || data.getData() == null){
                if (requestCode == cameraRequest1){
                    Glide.with(getActivity()).load(cameraUri1).thumbnail(0.5f)
                            .apply(new RequestOptions().error(R.drawable.icon_loading_fail).dontAnimate())
                            .into(attachButton1);
                    saveImage(cameraUri1, cameraRequest1);
                }
                else if (requestCode == cameraRequest2){
                    Glide.with(getActivity()).load(cameraUri2).thumbnail(0.5f)
                            .apply(new RequestOptions().error(R.drawable.icon_loading_fail).dontAnimate())
                            .into(attachButton2);
                    saveImage(cameraUri2, cameraRequest2);
                }
                else if (requestCode == cameraRequest3){
                    Glide.with(getActivity()).load(cameraUri3).thumbnail(0.5f)
                            .apply(new RequestOptions().error(R.drawable.icon_loading_fail).dontAnimate())
                            .into(attachButton3);
                    saveImage(cameraUri3, cameraRequest3);
                }
                else if (requestCode == cameraRequest4){
                    Glide.with(getActivity()).load(cameraUri4).thumbnail(0.5f)
                            .apply(new RequestOptions().error(R.drawable.icon_loading_fail).dontAnimate())
                            .into(attachButton4);
                    saveImage(cameraUri4, cameraRequest4);
                }
            }
            else{
                if (requestCode == galleryRequest1){
                    Uri imageUri1 = data.getData();
                    // The button shows the picked image as it is through Glide, loading a
                    // half-size thumbnail first and a fallback drawable on error, while saveImage
                    // writes the watermarked copy that is uploaded.
                    Glide.with(getActivity()).load(imageUri1).thumbnail(0.5f)
                            .apply(new RequestOptions().error(R.drawable.icon_loading_fail).dontAnimate())
                            .into(attachButton1);
                    saveImage(imageUri1, galleryRequest1);
                }
                else if (requestCode == galleryRequest2){
                    Uri imageUri2 = data.getData();
                    Glide.with(getActivity()).load(imageUri2).thumbnail(0.5f)
                            .apply(new RequestOptions().error(R.drawable.icon_loading_fail).dontAnimate())
                            .into(attachButton2);
                    saveImage(imageUri2, galleryRequest2);
                }
                else if (requestCode == galleryRequest3){
                    Uri imageUri3 = data.getData();
                    Glide.with(getActivity()).load(imageUri3).thumbnail(0.5f)
                            .apply(new RequestOptions().error(R.drawable.icon_loading_fail).dontAnimate())
                            .into(attachButton3);
                    saveImage(imageUri3, galleryRequest3);
                }
                else if (requestCode == galleryRequest4){
                    Uri imageUri4 = data.getData();
                    Glide.with(getActivity()).load(imageUri4).thumbnail(0.5f)
                            .apply(new RequestOptions().error(R.drawable.icon_loading_fail).dontAnimate())
                            .into(attachButton4);
                    saveImage(imageUri4, galleryRequest4);
                }
            }

        }
        else if (resultCode == Activity.RESULT_CANCELED){
            // Cancelling leaves the slot as it was, with any earlier image still counted.
            Toast.makeText(getActivity(), "Canceled image loading", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(getActivity(), "Sorry! Failed to load image", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the first grant result is read; for request code 0, the storage request, that is
     * WRITE_EXTERNAL_STORAGE. Granting code 0 makes the image directory at once but opens no
     * source dialog, so the slot must be tapped again; any denial shows the same toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            if (requestCode == 0){
                createImageDirectory();
                Toast.makeText(getActivity(), "Thanks for permission, Now select images...", Toast.LENGTH_SHORT).show();
            }
            else if (requestCode == 9){
                Toast.makeText(getActivity(), "Thanks for permission, Now take pictures...", Toast.LENGTH_SHORT).show();
            }
        }
        else{
            Toast.makeText(getActivity(), "Permission not granted", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs before the view exists: hides the keyboard on entry, pans rather than resizes the
     * window when it opens, and prepares the settings object and a first progress dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        appSettings = AppSettings.getInstance(getActivity());
        progressDialog = new ProgressDialog(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Single handler for the four slots and the Back and Next buttons, dispatched by view id.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.publish_attach_1){
            // From Android M on, both storage permissions are checked at run time; if either is
            // missing both are requested under code 0 and the click does nothing more. Below M the
            // check is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                    return;
                }
            }
            // The directory is made before the dialog because the camera branch and saveImage both
            // write into imageDir.
            createImageDirectory();
            showImageSourceDialog(galleryRequest1, cameraRequest1);
        }
        else if (view.getId() == R.id.publish_attach_2){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                    return;
                }
            }
            createImageDirectory();
            showImageSourceDialog(galleryRequest2, cameraRequest2);
        }
        else if (view.getId() == R.id.publish_attach_3){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                    return;
                }
            }
            createImageDirectory();
            showImageSourceDialog(galleryRequest3, cameraRequest3);
        }
        else if (view.getId() == R.id.publish_attach_4){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                    return;
                }
            }
            createImageDirectory();
            showImageSourceDialog(galleryRequest4, cameraRequest4);
        }
        else if (view.getId() == R.id.publish_back_btn){
            // Back moves one step down: from the attach step it leaves the screen through the
            // activity, from the others it shows the previous layout. The checks run in step
            // order, so only the first VISIBLE layout is acted on.
            if (attachLayout.getVisibility() == View.VISIBLE){
                if (getActivity() != null){
                    getActivity().onBackPressed();
                }
            }
            else if (descriptionLayout.getVisibility() == View.VISIBLE){
                descriptionLayout.setVisibility(View.GONE);
                attachLayout.setVisibility(View.VISIBLE);
            }
            else if (detailLayout.getVisibility() == View.VISIBLE){
                detailLayout.setVisibility(View.GONE);
                descriptionLayout.setVisibility(View.VISIBLE);
            }
        }
        else if (view.getId() == R.id.publish_next_btn){
            // Next validates the current step before showing the following one; each check stops
            // at the first empty field, marking it with an error and a toast.
            if (attachLayout.getVisibility() == View.VISIBLE){
                // Counts 0 and 1 are refused, so at least two attached images are needed to
                // go on.
                if (imageCount == 0 || imageCount == 1){
                    Toast.makeText(getActivity(), "Add at lease 2 high resolution images !!!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The pincode list is fetched anew each time this step is left, in the background
                // while the description step is on screen, and its suggestions are set on
                // pincodeEdit when the task ends.
                new PincodeTask().execute(pincodeUrl);
                attachLayout.setVisibility(View.GONE);
                descriptionLayout.setVisibility(View.VISIBLE);
            }
            else if (descriptionLayout.getVisibility() == View.VISIBLE){
                // Title, price and description must be non-empty; only emptiness is checked, so
                // whitespace-only text counts as filled.
                if (titleEdit.getText().toString().isEmpty()){
                    Toast.makeText(getActivity(), "Add product title....", Toast.LENGTH_SHORT).show();
                    titleEdit.setError("Add title here...");
                    return;
                }
                if (priceEdit.getText().toString().isEmpty()){
                    Toast.makeText(getActivity(), "Add product price....", Toast.LENGTH_SHORT).show();
                    priceEdit.setError("Add price here...");
                    return;
                }
                if (descriptionEdit.getText().toString().isEmpty()){
                    Toast.makeText(getActivity(), "Add product description....", Toast.LENGTH_SHORT).show();
                    descriptionEdit.setError("Add description here...");
                    return;
                }
                // Position 0 is the catch-all label at the head of categories, which cannot be
                // posted.
                if (categorySpinner.getSelectedItemPosition() == 0){
                    Toast.makeText(getActivity(), "Select product category...", Toast.LENGTH_SHORT).show();
                    return;
                }
                descriptionLayout.setVisibility(View.GONE);
                detailLayout.setVisibility(View.VISIBLE);
            }
            else if (detailLayout.getVisibility() == View.VISIBLE){
                // The address and all four location fields are required; tags are sent but may be
                // left empty.
                if (addressEdit.getText().toString().isEmpty()){
                    Toast.makeText(getActivity(), "Add product address....", Toast.LENGTH_SHORT).show();
                    addressEdit.setError("Add address here...");
                    return;
                }
                if (pincodeEdit.getText().toString().isEmpty()){
                    Toast.makeText(getActivity(), "Add address pincode....", Toast.LENGTH_SHORT).show();
                    pincodeEdit.setError("Add pincode/postal code here...");
                    return;
                }
                if (cityEdit.getText().toString().isEmpty()){
                    Toast.makeText(getActivity(), "Add your/product city....", Toast.LENGTH_SHORT).show();
                    cityEdit.setError("Add city name here...");
                    return;
                }
                if (stateEdit.getText().toString().isEmpty()){
                    Toast.makeText(getActivity(), "Add your/product state....", Toast.LENGTH_SHORT).show();
                    stateEdit.setError("Add state name here...");
                    return;
                }
                if (countryEdit.getText().toString().isEmpty()){
                    Toast.makeText(getActivity(), "Add your/product country....", Toast.LENGTH_SHORT).show();
                    countryEdit.setError("Add country name here...");
                    return;
                }
                // Every check has passed; the upload runs in PublishTask, and the form stays on
                // this step until a reply clears it.
                new PublishTask().execute();
            }
        }
    }

    /**
     * Downloads the pincode list from the URL passed to execute and reports 1 on success or 0
     * otherwise. doInBackground runs off the UI thread and fills the shared lists through
     * parsePincodeJson; onPostExecute, on the UI thread, sets the suggestions adapter.
     */
    public class PincodeTask extends AsyncTask<String, Void, Integer>{

        @Override
        protected void onPreExecute() {}

        @Override
        protected Integer doInBackground(String... strings) {
            Integer result = 0;
            try{
                URL url = new URL(strings[0]);
                HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
                int responseCode = httpURLConnection.getResponseCode();
                // Only HTTP 200 is read; any other status or an exception leaves the result at 0.
                // A body that fails to parse still gives 1, since parsePincodeJson catches its own
                // JSON errors.
                if (responseCode == HttpURLConnection.HTTP_OK){
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String inputLine;
                    // readLine drops line breaks, so the lines are joined without separators,
                    // which leaves the JSON structure intact.
                    while ((inputLine = bufferedReader.readLine()) != null){
                        stringBuilder.append(inputLine);
                    }
                    parsePincodeJson(stringBuilder.toString());
                    result = 1;
                }
            }catch (Exception e){
                Log.d("Fragment_Publish", e.toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            onPincodesFetched(integer);
        }
        /**
         * On success a new adapter is built over the pincodes list, replacing any earlier one; the
         * pincode field suggests only from this list.
         */
        protected void onPincodesFetched(Integer result){
            if (result == 1){
                pincodeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_spinner_2, pincodes);
                pincodeEdit.setAdapter(pincodeAdapter);
            }else{
                Toast.makeText(getContext(), "Network Error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uploads the whole post as one multipart POST and maps the reply to a result code: 0 for a
     * network, HTTP, parse or path error, and 1 to 4 for publish_result values 0 to 3. Progress
     * goes from the entity's transfer callback through publishProgress to the dialog text, and
     * onUploadFinished acts on the code on the UI thread.
     */
    public class PublishTask extends AsyncTask<Void, Integer, Integer>{

        /**
         * Written on the background thread in the transfer callback and read by onUploadProgress
         * on the UI thread.
         */
        int uploadPercent = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is made for each upload; it cannot be cancelled, so it stays until
            // onUploadFinished dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Uploading... ");
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Integer result = 0;
            try{
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(publishUrl);
                FileMultiPartEntity multiPartEntity = new FileMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
                        null, Charset.forName("UTF-8"), new FileMultiPartEntity.ProgressListener() {
                    @Override
                    public void transferred(long num) {
                        // Percent of bytes written so far: 512000 of 2048000 bytes gives
                        // (int)(0.25*100) = 25. uploadLength is set before the request is
                        // executed, so it already holds the full size when this runs.
                        uploadPercent =(int)((num/(float)uploadLength)*100);
                        publishProgress(uploadPercent);
                    }
                });

                // Part names are the keys the server reads; the fixed-value parts below are sent
                // as literal strings.
                multiPartEntity.addPart("publish", new StringBody("publish"));

                multiPartEntity.addPart("pro_uid", new StringBody(appSettings.getMemberId(), Charset.forName("UTF-8")));

                multiPartEntity.addPart("pro_title", new StringBody(titleEdit.getText().toString(), Charset.forName("UTF-8")));

                // The category goes as the spinner index in decimal, so Electronics & Home
                // Appliances is sent as 2.
                multiPartEntity.addPart("pro_category", new StringBody(""+categorySpinner.getSelectedItemPosition(), Charset.forName("UTF-8")));

                multiPartEntity.addPart("pro_price", new StringBody(priceEdit.getText().toString(), Charset.forName("UTF-8")));

                multiPartEntity.addPart("pro_description", new StringBody(descriptionEdit.getText().toString(), Charset.forName("UTF-8")));

                multiPartEntity.addPart("pro_keyword", new StringBody(tagsEdit.getText().toString(), Charset.forName("UTF-8")));

                multiPartEntity.addPart("pro_address", new StringBody(addressEdit.getText().toString(), Charset.forName("UTF-8")));

                multiPartEntity.addPart("pro_pincode", new StringBody(pincodeEdit.getText().toString(), Charset.forName("UTF-8")));

                multiPartEntity.addPart("pro_city", new StringBody(cityEdit.getText().toString(), Charset.forName("UTF-8")));

                multiPartEntity.addPart("pro_state", new StringBody(stateEdit.getText().toString(), Charset.forName("UTF-8")));

                multiPartEntity.addPart("pro_country", new StringBody(countryEdit.getText().toString(), Charset.forName("UTF-8")));

                multiPartEntity.addPart("pro_phase", new StringBody("02"));

                multiPartEntity.addPart("pro_format", new StringBody("android"));

                multiPartEntity.addPart("pro_mode", new StringBody("image"));

                multiPartEntity.addPart("pro_notify", new StringBody("PPP"));

                // Only filled slots are added, each under its own slot's part name, so slot 3
                // stays pro_image_3 even when slot 2 is empty. FilePathUtil.getPath turns the
                // stored file URI back into a path and may throw URISyntaxException, which ends
                // the upload with result 0.
                if (image1Uri != null){
                    String imagePath1 = FilePathUtil.getPath(getActivity(), image1Uri);
                    File imageFile1 = new File(imagePath1);
                    multiPartEntity.addPart("pro_image_1", new FileBody(imageFile1));
                }
                if (image2Uri != null){
                    String imagePath2 = FilePathUtil.getPath(getActivity(), image2Uri);
                    File imageFile2  = new File(imagePath2);
                    multiPartEntity.addPart("pro_image_2", new FileBody(imageFile2));
                }
                if (image3Uri != null){
                    String imagePath3 = FilePathUtil.getPath(getActivity(), image3Uri);
                    File imageFile3  = new File(imagePath3);
                    multiPartEntity.addPart("pro_image_3", new FileBody(imageFile3));
                }
                if (image4Uri != null){
                    String imagePath4 = FilePathUtil.getPath(getActivity(), image4Uri);
                    File imageFile4  = new File(imagePath4);
                    multiPartEntity.addPart("pro_image_4", new FileBody(imageFile4));
                }

                // The length is read after every part is added, so it covers all fields and
                // images.
                uploadLength = multiPartEntity.getContentLength();
                httpPost.setEntity(multiPartEntity);
                HttpResponse response = httpClient.execute(httpPost);
                StatusLine statusLine = response.getStatusLine();
                int responseCode = statusLine.getStatusCode();
                // Only a 200 reply is parsed; the body is a JSON array whose first object carries
                // publish_result and, on success, publish_message. An empty array or a missing key
                // throws JSONException and gives 0.
                if (responseCode == HttpURLConnection.HTTP_OK){
                    InputStream inputStream = response.getEntity().getContent();
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder data = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null){
                        data.append(output);
                    }
                    JSONArray jsonArray = new JSONArray(data.toString());
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    // publish_result 0 maps to 1, 1 to 2, 2 to 3 and 3 to 4, so each stored code
                    // is one above the server's; any other value leaves 0.
                    if (jsonObject.getInt("publish_result")==0){
                        result = 1;
                        publishMessage = jsonObject.getString("publish_message");
                    }
                    else if (jsonObject.getInt("publish_result")==1){
                        result = 2;
                    }
                    else if (jsonObject.getInt("publish_result")==2){
                        result = 3;
                    }
                    else if (jsonObject.getInt("publish_result")==3){
                        result = 4;
                    }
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
        protected void onProgressUpdate(Integer... values) {
            onUploadProgress(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onUploadFinished(result);
        }

        /**
         * The values argument is ignored; the text uses the uploadPercent field, set just before
         * publishProgress, giving for example Uploading... 25%.
         */
        protected void onUploadProgress(Integer... values){
            progressDialog.setMessage("Uploading... "+String.valueOf(uploadPercent)+"%");
        }

        /**
         * Closes the dialog, then reports the outcome: 0 network error, 1 success, 2 and 3 toasts,
         * 4 post limit. The dialog is only dismissed while the activity is not finishing.
         */
        protected void onUploadFinished(Integer result){
            if (!getActivity().isFinishing()){
                if (progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }
            // Result 0 keeps the form and files, so pressing Next again retries the upload.
            if (result == 0){
                Toast.makeText(getActivity(), "Network Error", Toast.LENGTH_LONG).show();
            }
            else if (result == 1){
                showSuccessDialog();
                // Files are deleted before resetForm because resetForm nulls the URIs
                // deleteImageFiles needs; in the other order the files would stay on disk.
                deleteImageFiles();
                resetForm();
                // The server's message is handed to appSettings only on success.
                appSettings.setPublishMessage(publishMessage);
                appSettings.onPublished();
            }
            else if (result == 2){
                // Codes 2 and 3 also keep the form and files for a retry.
                Toast.makeText(getActivity(), "Failed to Upload", Toast.LENGTH_LONG).show();
            }
            else if (result == 3){
                Toast.makeText(getActivity(), "Something went wrong, try later", Toast.LENGTH_LONG).show();
            }
            else if (result == 4){
                // A post-limit reply clears the files and the form like success does, but stores
                // no message.
                showPostLimitDialog();
                deleteImageFiles();
                resetForm();
            }
        }
    }

}
