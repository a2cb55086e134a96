/*
 * Shows the signed-in member's profile from locally saved settings and lets them change the
 * username, upload a profile picture, log out or delete the account. Taps go through one onClick
 * switch into dialogs. Confirmed actions start AsyncTasks that POST to accountUrl, read the first
 * object of a JSON array reply, reduce its result field to a small integer code and turn that code
 * into toasts and settings updates on the main thread. onCreate must run before onCreateView,
 * because it creates settings, context and user. The picture path runs from a dialog through an
 * optional permission request and an image chooser to onActivityResult, which stores imageUri for
 * ProfileTask.
 */
package com.dravolin.store.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.dravolin.store.FileMultiPartEntity;
import com.dravolin.store.FilePathUtil;
import com.dravolin.store.R;
import com.dravolin.store.activity.ActivityWelcome;
import com.dravolin.store.toolbox.AppSettings;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;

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
 * The fragment is its own click listener, so every tappable view registered in onCreateView lands
 * in the single onClick switch and is told apart by its view id.
 */
public class Fragment_Account extends Fragment implements View.OnClickListener {

    /**
     * All three tasks post to this one endpoint; the server tells the requests apart by marker
     * fields in the body ("picture", "account" or "delete") rather than by path.
     */
    String accountUrl = "https://www.market.example/beta/m_account.php";
    /**
     * Created in onCreate but replaced by a fresh dialog in ProfileTask.onPreExecute; only the
     * picture upload shows it.
     */
    ProgressDialog progressDialog;

    CircleImageView profileImage;
    TextView nameText, addressText, emailText, mobileText, planText, quotaText;
    Button logoutButton, deleteButton;
    /**
     * These rows, not their text views, take the taps for email, mobile, plan and quota, so a tap
     * anywhere on a row counts.
     */
    LinearLayout emailLayout, mobileLayout, planLayout, quotaLayout;

    AppSettings settings;
    // The tasks tell their results, and delete starts Welcome, with it even when the screen was
    // left meanwhile.
    Context context;
    /**
     * Read once in onCreate and not refreshed; DeleteTask checks user for null to decide whether
     * there is a Firebase account to delete after the server succeeds.
     */
    private FirebaseAuth auth;
    private FirebaseUser user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_account, container, false);

        //widgets
        profileImage = (CircleImageView) rootView.findViewById(R.id.account_pic);
        nameText = (TextView) rootView.findViewById(R.id.account_name);
        addressText = (TextView) rootView.findViewById(R.id.account_address);
        emailText = (TextView) rootView.findViewById(R.id.account_email);
        mobileText = (TextView) rootView.findViewById(R.id.account_mobile);
        planText = (TextView) rootView.findViewById(R.id.account_plan);
        quotaText = (TextView) rootView.findViewById(R.id.account_quota);
        logoutButton = (Button) rootView.findViewById(R.id.account_logout);
        deleteButton = (Button) rootView.findViewById(R.id.account_Delete);
        emailLayout = (LinearLayout) rootView.findViewById(R.id.account_layout_email);
        mobileLayout = (LinearLayout) rootView.findViewById(R.id.account_layout_mobile);
        planLayout = (LinearLayout) rootView.findViewById(R.id.account_layout_plan);
        quotaLayout = (LinearLayout) rootView.findViewById(R.id.account_layout_quota);

        //set widgets
        Glide.with(getContext()).load("http://www.market.example/beta/" + settings.getMemberProfile())
                .thumbnail(0.5f).apply(new RequestOptions().error(R.drawable.icon_profile_thumb)
                        .placeholder(R.drawable.icon_profile_thumb).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(profileImage);

        // The stored name, email and mobile are parsed as HTML, so entities or tags in them render
        // instead of showing literally; the plan is shown as plain text.
        nameText.setText(Html.fromHtml(settings.getMemberName()));
        emailText.setText(Html.fromHtml(settings.getMemberEmail()));
        mobileText.setText(Html.fromHtml(settings.getMemberMobile()));
        planText.setText(settings.getMemberPlan());
        // With a quota of 5 the row reads "Max.5 Ads Post", with no space after the dot.
        quotaText.setText("Max."+settings.getMemberQuota()+" Ads Post");

        //set listener
        profileImage.setOnClickListener(this);
        nameText.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        mobileLayout.setOnClickListener(this);
        planLayout.setOnClickListener(this);
        quotaLayout.setOnClickListener(this);


        // Registers a database listener that delivers the current status once and then again on
        // each later change, filling addressText each time.
        loadUserStatus();


        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check guards user; if auth were null, user would stay null and deletion would
        // end at the "No registered account found" toast.
        auth = FirebaseAuth.getInstance();
        if (auth != null) {
            user = auth.getCurrentUser();
        }

        settings = AppSettings.getInstance(getActivity());
        // The application context outlives the activity, so the tasks can still show toasts after
        // the fragment is detached.
        context = getActivity().getApplicationContext();
        progressDialog = new ProgressDialog(getActivity());

    }

    /*
    called from onClick on name field
     */
    private void showRenameDialog(String oldString, final String tag) {
        // Builds a bottom sheet style dialog: no title, a transparent window background so only
        // the layout's own shape shows, anchored to the bottom and stretched to full width.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // A null parent is passed because the dialog window, not a view group, will hold this
        // layout.
        View view = inflater.inflate(R.layout.dialog_rename, null, false);

        dialog.setContentView(view);
        dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        final EditText editText = (EditText) dialog.findViewById(R.id.rename_edit_text);
        // The field starts with the current value, and its hint comes from the tag, so "username"
        // gives "Update username...".
        editText.setText(oldString);
        editText.setHint("Update " + tag + "...");

        FloatingActionButton fabDone = (FloatingActionButton)
                dialog.findViewById(R.id.rename_fab_done);
        fabDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever the field holds is sent, including an empty or unchanged string; the
                // tag becomes the request's "type" field. The dialog closes at once, and the
                // outcome arrives later as a toast from AccountTask.
                String newString = editText.getText().toString();
                new AccountTask(tag, newString).execute(accountUrl);
                dialog.dismiss();

            }
        });

        FloatingActionButton fabCancel = (FloatingActionButton)
                dialog.findViewById(R.id.rename_fab_cancel);
        fabCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Builds a form-encoded body from every key of the object, in the order keys() returns them.
     * For {"delete":"delete","id":"42"} it gives "delete=delete&id=42". Both keys and values are
     * URL-encoded as UTF-8, so "John Doe" becomes "John+Doe" and an ampersand in a value cannot
     * split a pair.
     */
    public String toQueryString(JSONObject json) throws Exception {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        Iterator<String> keysIter = json.keys();
        while (keysIter.hasNext()) {
            String key = keysIter.next();
            // Each key comes from the object's own iterator, so get finds a value for it; that
            // value is turned into text with toString before encoding.
            Object value = json.get(key);

            // The first flag puts "&" only between pairs, never before the first or after the
            // last.
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder
                    .encode(value.toString(), "UTF-8"));
        }
        return sb.toString();
    }


    /**
     * Passed to startActivityForResult and matched again in onActivityResult to recognise the
     * image chooser's result.
     */
    int imageRequestCode = 11;
    /**
     * Set by onActivityResult and read by ProfileTask on its background thread, so it must be
     * assigned before the task starts.
     */
    Uri imageUri;
    /**
     * Total multipart size, set inside ProfileTask just before the request is sent; the progress
     * listener divides transferred bytes by it.
     */
    long contentLength = 0;

    /*
    called from onClick on plan and quota layouts
     */
    private void showUpgradeDialog() {

        // Not cancelable, so back or an outside tap won't close it; only the two buttons do.
        // Upgrade just shows a toast, and AlertDialog closes itself after either button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Upgrade current plan & quota.......")
                .setCancelable(false)
                .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Toast.makeText(getContext(), "coming soon...",
                                Toast.LENGTH_SHORT).show();

                    }
                });
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a chooser result with RESULT_OK and a non-null Uri starts an upload. Any other
        // result reaches the branches below: a cancel shows the cancel toast, and everything else
        // shows the failure toast.
        if (requestCode == imageRequestCode && resultCode == getActivity().RESULT_OK &&
                data != null && data.getData() != null) {

            imageUri = data.getData();

            // The chosen picture is shown at once from the local Uri; the server's reply later
            // only updates the stored profile path.
            Glide.with(getActivity()).load(imageUri).apply(new RequestOptions()
                    .error(R.drawable.icon_loading_fail)
                    .placeholder(R.drawable.thumbnail_placeholder).centerCrop())
                    .into(profileImage);

            // imageUri was set just above, and ProfileTask reads it from the field rather than
            // from parameters.
            new ProfileTask().execute();
        } else if (resultCode == getActivity().RESULT_CANCELED) {
            Toast.makeText(getActivity(), "Canceled image loading",
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "Sorry! Failed to load image",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked. grantResults[0] belongs to WRITE_EXTERNAL_STORAGE, the
        // first permission requested in onClick, so a grant of that one alone opens the chooser.
        // An empty array, as when the request is interrupted, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent showImageIntent = new Intent();
            showImageIntent.setType("image/*");
            showImageIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(showImageIntent, "Select Image"),
                    imageRequestCode);
            Toast.makeText(getContext(), "Thanks for permission, now select image",
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), "No Storage Read/Write Permission",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // One Toast variable is shared by the cases that show a centered message.
        Toast toast;
        switch (v.getId()) {
            case R.id.account_pic:
                // Here "Later" sits in the positive slot and "Upload" in the negative slot. On
                // Android M and later both storage permissions must already be granted; if not,
                // both are requested with code 0 and the flow goes on in
                // onRequestPermissionsResult instead of here.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Update Profile pic...")
                        .setMessage("Tap on upload to select image......")
                        .setCancelable(true)
                        .setPositiveButton("Later", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Upload", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    //checking runtime permission
                                    if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission
                                            .WRITE_EXTERNAL_STORAGE) != PackageManager
                                            .PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(),
                                            android.Manifest.permission.READ_EXTERNAL_STORAGE)
                                            != PackageManager.PERMISSION_GRANTED) {

                                            requestPermissions(new String[]{android.Manifest
                                                    .permission.WRITE_EXTERNAL_STORAGE, android
                                                    .Manifest.permission.READ_EXTERNAL_STORAGE}, 0);

                                    } else {
                                        //storage is permitted
                                        Intent showImageIntent = new Intent();
                                        showImageIntent.setType("image/*");
                                        showImageIntent.setAction(Intent.ACTION_GET_CONTENT);
                                        startActivityForResult(Intent.createChooser
                                                        (showImageIntent, "Select Image"),
                                                imageRequestCode);
                                    }
                                } else {
                                    //below marshmallow version of android
                                    Intent showImageIntent = new Intent();
                                    // Before M, permissions are granted at install time, so the
                                    // chooser opens straight away.
                                    showImageIntent.setType("image/*");
                                    showImageIntent.setAction(Intent.ACTION_GET_CONTENT);
                                    startActivityForResult(Intent.createChooser(showImageIntent,
                                            "Select Image"), imageRequestCode);
                                }

                            }
                        });
                builder.create().show();

                break;
            case R.id.account_name:
                toast = Toast.makeText(getContext(), "Update username....",
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // The old value comes from settings rather than from nameText; a successful rename
                // updates both, so they match.
                String oldString = settings.getMemberName();
                String tag = "username";
                showRenameDialog(oldString, tag);
                break;
            case R.id.account_logout:
                AlertDialog.Builder builder_logout = new AlertDialog.Builder
                        (getActivity());
                builder_logout.setMessage("Are you sure....")
                        .setCancelable(true)
                        .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("Logout Now", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Local login data is cleared only after the sign-out succeeds.
                                // The three flags start the welcome screen in a fresh task with
                                // the old activities cleared, so back cannot return to this
                                // account screen.
                                AuthUI.getInstance().signOut(getActivity())
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    //clear local login data
                                                    settings.setMemberId(null);
                                                    settings.setLoggedIn(false);
                                                    settings.save();

                                                    Intent intent = new Intent(getContext(),
                                                            ActivityWelcome.class);
                                                    intent.addFlags(Intent
                                                            .FLAG_ACTIVITY_CLEAR_TOP);
                                                    intent.addFlags(Intent
                                                            .FLAG_ACTIVITY_CLEAR_TASK);
                                                    intent.addFlags(Intent
                                                            .FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);

                                                } else {
                                                    Toast.makeText(getActivity(),
                                                            "Unable to logout, try later",
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });


                            }
                        });
                builder_logout.create().show();
                break;
            case R.id.account_Delete:
                AlertDialog.Builder builder_delete = new AlertDialog.Builder
                        (getActivity());
                builder_delete.setTitle("Delete Account")
                        .setMessage("Are you sure, really want to delete your profile.....")
                        .setCancelable(true)
                        .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                //delete the account on the server
                                DeleteTask delete = new DeleteTask();
                                delete.execute(accountUrl);

                            }
                        });
                builder_delete.create().show();
                break;
            case R.id.account_layout_email:
                // Email and mobile cannot be changed from this screen; a tap only shows a centered
                // toast.
                toast = Toast.makeText(getContext(), "Contact : Support team to change email address...",
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
            case R.id.account_layout_mobile:
                toast = Toast.makeText(getContext(), "Contact : Support team to change phone no....",
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
            case R.id.account_layout_plan:
            // The plan and quota rows fall through to the same upgrade dialog.
            case R.id.account_layout_quota:
                showUpgradeDialog();
                break;
            default:
                break;
        }

    }

    /**
     * Uploads the chosen picture as multipart form data and reports upload progress in percent.
     * Result codes: 0 for a non-200 reply, an unknown code or a caught exception; 1 for success,
     * with the new path in message; 2, 3 and 4 for the server's picture_result values 1, 2 and 3.
     */
    public class ProfileTask extends AsyncTask<Void, Integer, Integer> {
        /**
         * Written on the background thread and read in onPostExecute; AsyncTask makes
         * doInBackground's writes visible there.
         */
        String message;
        int progress = 0;


        protected Integer uploadPicture(Void... params) {
            int result = 0;
            HttpResponse response;
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(accountUrl);

                FileMultiPartEntity multipartContent = new FileMultiPartEntity
                        (HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"),
                                new FileMultiPartEntity.ProgressListener() {
                                    @Override
                                    public void transferred(long num) {
                                        // Float division keeps fractions: 25,000 of 100,000 bytes
                                        // gives 0.25, then 25. Integer division would floor every
                                        // value below the total to 0.
                                        progress = (int) ((num / (float) contentLength) * 100);
                                        publishProgress(progress);
                                    }
                                });

                // The "picture" part marks the request as an upload for the shared endpoint.
                // member_pic carries the file found by turning the content Uri into a path, and
                // member_uid ties it to the member.
                multipartContent.addPart("picture", new StringBody("picture"));
                String imagePath = FilePathUtil.getPath(getActivity(), imageUri);
                File sourceFile = new File(imagePath);
                multipartContent.addPart("member_pic", new FileBody(sourceFile));
                multipartContent.addPart("member_uid", new StringBody(settings.getMemberId()));

                // The size is read after every part is added and before execute, so the listener
                // has its denominator before the first bytes go out.
                contentLength = multipartContent.getContentLength();
                httppost.setEntity(multipartContent);

                response = httpclient.execute(httppost);

                // The body is read line by line and joined without newlines; a JSON array is
                // expected, and its first object holds picture_result.
                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = response.getEntity().getContent(); //Get the data in the
                    // entity
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    JSONArray jsonArray = new JSONArray(sb.toString());
                    JSONObject jsonObj = jsonArray.getJSONObject(0);

                    if (jsonObj.getInt("picture_result") == 0) {
                        message = jsonObj.getString("picture_message");
                        result = 1;
                    } else if (jsonObj.getInt("picture_result") == 1) {
                        result = 2;
                    } else if (jsonObj.getInt("picture_result") == 2) {
                        result = 3;
                    } else if (jsonObj.getInt("picture_result") == 3) {
                        result = 4;
                    }
                } else {
                    result = 0;
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e1) {
                e1.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return uploadPicture(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A new dialog is built on each run, bound to the current activity. It is not
            // cancelable, so it stays until showUploadResult dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Uploading... ");
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Uses the shared progress field rather than values[0]; both hold the same number,
            // since transferred() publishes the field itself.
            progressDialog.setMessage("Uploading... " + String.valueOf(progress) + "%");
        }

        @Override
        protected void onPostExecute(Integer result) {
            showUploadResult(result);
        }

        protected void showUploadResult(Integer result) {

            // The dialog is dismissed only while the host activity is present and not finishing,
            // so a finished activity's window is never touched.
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // Toasts use the application context, so they still show if the fragment has been
            // detached since the upload began.
            if (result == 0) {
                Toast.makeText(context, "Network Error", Toast.LENGTH_LONG).show();
            } else if (result == 1) {
                // The server's path replaces the stored one; the next onCreateView joins it to the
                // site base for Glide.
                settings.setMemberProfile(message);
                settings.save();
                Toast.makeText(context, "Success : profile picture uploaded", Toast
                        .LENGTH_LONG).show();
            } else if (result == 2) {
                Toast.makeText(context, "Failed : profile picture not uploaded", Toast
                        .LENGTH_LONG).show();
            } else if (result == 3) {
                Toast.makeText(context, "Failed : profile picture path not found", Toast
                        .LENGTH_LONG).show();
            } else if (result == 4) {
                Toast.makeText(context, "Failed : member id not found", Toast.LENGTH_LONG)
                        .show();
            }
        }
    }


    /**
     * Sends one profile field change. type and value are fixed when the task is built and reach
     * the server as the "type" and "data" form fields, beside the "account" marker and the member
     * id.
     */
    private class AccountTask extends AsyncTask<String, Void, Integer> {

        String type, value;

        public AccountTask(String type, String value) {
            this.type = type;
            this.value = value;
        }

        @Override
        protected Integer doInBackground(String... urls) {
            return sendUpdate(urls);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Integer result) {
            showUpdateResult(result);
        }

        /**
         * Maps account_result 0, 1 and 2 to 1, 2 and 3. A non-200 reply, any other code, or any
         * exception, all logged and swallowed here, leaves 0.
         */
        protected Integer sendUpdate(String... urls) {
            int result = 0;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urls[0]);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("account", "account");
                jsonObject.put("type", type);
                jsonObject.put("data", value);
                jsonObject.put("id", settings.getMemberId());

                urlConnection = (HttpURLConnection) url.openConnection();
                // Both the connect and the read wait are limited to 15 seconds; a timeout throws
                // and lands in the catch, giving result 0.
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                //creating write data output stream to url
                OutputStream os = urlConnection.getOutputStream();
                // The body is written as UTF-8 and the streams closed first; getResponseCode then
                // finishes sending and waits for the reply.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                //write data
                writer.write(toQueryString(jsonObject));
                writer.flush();
                writer.close();
                os.close();

                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    //read server response
                    BufferedReader input = new BufferedReader(new InputStreamReader
                            (urlConnection.getInputStream()));
                    StringBuilder responseBuilder = new StringBuilder();
                    String line;
                    while ((line = input.readLine()) != null) {
                        responseBuilder.append(line);
                    }

                    // The reply must be a JSON array whose first object carries account_result;
                    // anything else throws and yields 0.
                    JSONArray jsonArray = new JSONArray(responseBuilder.toString());
                    JSONObject JsonData = jsonArray.getJSONObject(0);
                    if (JsonData.getInt("account_result") == 0) {
                        result = 1;
                    } else if (JsonData.getInt("account_result") == 1) {
                        result = 2;
                    } else if (JsonData.getInt("account_result") == 2) {
                        result = 3;
                    }
                } else {
                    result = 0;
                }

            } catch (Exception e) {
                Log.d("Fragment_Account", e.toString());
            }

            return result;
        }

        protected void showUpdateResult(Integer result) {
            // On success the new value is saved and shown for the matching type. The name is set
            // as plain text here, while onCreateView renders it through Html.fromHtml.
            if (result == 1) {

                Toast.makeText(context, type + " successfully updated....",
                        Toast.LENGTH_LONG).show();

                //update new values
                if (type.contentEquals("username")) {
                    settings.setMemberName(value);
                    nameText.setText(value);
                } else if (type.contentEquals("email")) {
                    settings.setMemberEmail(value);
                    emailText.setText(value);
                } else if (type.contentEquals("mobile")) {
                    settings.setMemberMobile(value);
                    mobileText.setText(value);
                }
                // Saved once after the branch, whichever field changed.
                settings.save();

            } else if (result == 2) {
                Toast.makeText(context, "Failed to update " + type + "...", Toast
                        .LENGTH_LONG).show();
            } else if (result == 3) {
                Toast.makeText(context, "Unable to update " + type + "...", Toast
                        .LENGTH_LONG).show();
            } else {
                // Covers 0 and any unmapped code; both show as "Network Error".
                Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show();
            }
        }

    }


    /**
     * Deletes the account in two steps: first on the server with a "delete" marker and the member
     * id, then in Firebase. It uses the same reply format and code mapping as AccountTask.
     */
    private class DeleteTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... urls) {
            return deleteAccount(urls);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Integer result) {
            showDeleteResult(result);
        }

        /**
         * account_result 0, 1 and 2 become 1, 2 and 3. A non-200 reply, another code or a caught
         * exception leaves 0, shown as "Network Error".
         */
        protected Integer deleteAccount(String... urls) {
            int result = 0;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urls[0]);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("delete", "delete");
                jsonObject.put("id", settings.getMemberId());

                urlConnection = (HttpURLConnection) url.openConnection();
                // Same 15-second connect and read limits as AccountTask.
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                //creating write data output stream to url
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                //write data
                writer.write(toQueryString(jsonObject));

                writer.flush();
                writer.close();
                os.close();

                // The request is sent and awaited here, after the body stream has been closed.
                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    //read server response
                    BufferedReader input = new BufferedReader(new InputStreamReader
                            (urlConnection.getInputStream()));
                    StringBuilder responseBuilder = new StringBuilder();
                    String line;
                    while ((line = input.readLine()) != null) {
                        responseBuilder.append(line);
                    }

                    JSONArray jsonArray = new JSONArray(responseBuilder.toString());
                    JSONObject JsonData = jsonArray.getJSONObject(0);
                    if (JsonData.getInt("account_result") == 0) {
                        result = 1;
                    } else if (JsonData.getInt("account_result") == 1) {
                        result = 2;
                    } else if (JsonData.getInt("account_result") == 2) {
                        result = 3;
                    }
                } else {
                    result = 0;
                }

            } catch (Exception e) {
                Log.d("Fragment_Account", e.toString());
            }

            return result;
        }

        protected void showDeleteResult(Integer result) {
            // Firebase deletion runs only after the server returns 0, and only if a Firebase user
            // existed when onCreate ran.
            if (result == 1) {
                if (user != null) {
                    //server account is deleted, now delete the Firebase authentication account
                    AuthUI.getInstance().delete(context)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        //clear local login data
                                        settings.setMemberId(null);
                                        settings.setLoggedIn(false);
                                        settings.save();

                                        Toast.makeText(context, "Account successfully " +
                                                        "deleted....",
                                                Toast.LENGTH_LONG).show();

                                        // context is the application context, so
                                        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity
                                        // from it. With CLEAR_TASK the welcome screen becomes the
                                        // only activity.
                                        Intent intent = new Intent(context,
                                                ActivityWelcome.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);

                                        // The host activity is finished only if it is still
                                        // attached, since getActivity returns null after detach.
                                        if (getActivity() != null) getActivity().finish();
                                    } else {
                                        Toast.makeText(context, "Unable to delete account, try " +
                                                "later", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                } else {
                    // No Firebase user was found in onCreate, so nothing is deleted and local
                    // settings are left untouched.
                    Toast.makeText(context, "No registered " +
                            "account found", Toast.LENGTH_SHORT).show();
                }
            } else if (result == 2) {
                Toast.makeText(context, "Failed to delete account....", Toast.LENGTH_LONG)
                        .show();
            } else if(result == 3){
                    Toast.makeText(context, "First delete all published ads....", Toast
                            .LENGTH_LONG)
                            .show();
            }else {
                Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT)
                        .show();
            }
        }

    }

    //load the user status into the address field
    private void loadUserStatus() {

        // Listens at Database/Profile/<member id> with a lasting listener, so every later change
        // to the node rewrites addressText.
        FirebaseDatabase.getInstance().getReference("Database/Profile").child(settings.getMemberId()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // String concatenation turns any stored value into text, and a missing
                    // user_status child into the word "null".
                    String userStatus = "" + snapshot.child("user_status").getValue();
                    addressText.setText(userStatus);
                } else {
                    addressText.setText("Not Available");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read, such as one refused by database rules, shows the same "Not
                // Available" text as a missing node.
                addressText.setText("Not Available");
            }
        });
    }

}
