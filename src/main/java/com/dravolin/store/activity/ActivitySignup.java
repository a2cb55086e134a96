/*
 * Registers a new member with a remote server by collecting a name, email and phone, and
 * optionally a profile picture, then sending them in a multipart POST. onCreate fills and locks
 * any fields that arrived in the launching intent's extras, and wires the image picker (behind a
 * storage permission check) and the submit button. Submit validates the inputs and starts
 * RegisterTask, which uploads on a background thread, shows byte progress in a dialog, and passes
 * the JSON reply to handleRegisterResponse to store in AppSettings. The shared registerResult
 * field carries the outcome to onPostExecute, which opens ActivityHome on success or shows a toast
 * otherwise.
 */
package com.dravolin.store.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dravolin.store.FileMultiPartEntity;
import com.dravolin.store.FilePathUtil;
import com.dravolin.store.R;
import com.dravolin.store.toolbox.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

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

public class ActivitySignup extends AppCompatActivity {

	EditText nameInput;

	EditText emailInput;

	EditText phoneInput;

	Button submitButton;

	ImageView profileImage;

	FloatingActionButton attachButton;

	TextView termsText;

	Toolbar toolbar;

	ProgressDialog progressDialog;

	Uri imageUri;

	/**
	 * Values from the launching intent's extras; userUid is sent as the pass part of the
	 * registration request, and the other three prefill and lock the matching inputs.
	 */
	String userUid,userPhone,userName,userEmail;

	/**
	 * Ties the chooser started with startActivityForResult to the first branch of
	 * onActivityResult; the permission request uses its own code of 1.
	 */
	int pickImageRequestCode = 11;

	String registerUrl = "https://www.shop-app.example/beta/m_login.php";

	private AppSettings settings;

	/**
	 * Outcome code shared between the background upload and the UI thread: 1 means registered and
	 * saved, 2 means the server answered register_result 1, and 0 covers a non-200 status, any
	 * other result value, a JSON error or an I/O failure.
	 */
	Integer registerResult = 0;


	/**
	 * Content length of the multipart entity, set just before the request runs; it is the
	 * denominator of the progress percentage.
	 */
	long totalSize = 0;



	/**
	 * Builds the consent sentence with two clickable phrases, each opening a web page in a browser
	 * through ACTION_VIEW; each span range is taken from the builder's length right after its
	 * phrase is appended.
	 */
	private void styleTermsText(final TextView text){

		SpannableStringBuilder spannable = new SpannableStringBuilder("By continuing, you agree to the ");
		spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_dark)), 32, spannable.length(), 0);

		spannable.append("Term of services");
		// Range worked through: the 32-character opening plus the 16-character phrase gives length
		// 48, so this link covers 32 to 48.
		spannable.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.shop-app.example/privacy.html"));
				startActivity(intent);
			}
		},spannable.length()-"Term of services".length(), spannable.length(), 0);

		spannable.append(" and ");
		spannable.append("Privacy Policy");
		// Same pattern: 48 plus 5 for " and " is 53, plus the 14-character phrase is 67, so this
		// link covers 53 to 67.
		spannable.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.shop-app.example/privacy.html"));
				startActivity(intent);
			}
		},spannable.length()-"Privacy Policy".length(), spannable.length(), 0);

		// LinkMovementMethod routes taps to the ClickableSpans; without it the phrases are drawn
		// but taps do nothing.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		text.setText(spannable, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Runs the registration off the UI thread. mode 0 attaches the picked image file as the
	 * profile part, mode 1 sends an empty string in its place, and any other value adds no profile
	 * part.
	 */
	public class RegisterTask extends AsyncTask<Void, Integer, Integer>{

		int mode;
		int progressPercent = 0;
		public RegisterTask(int mode){
			this.mode = mode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(ActivitySignup.this);
			progressDialog.setMessage("Uploading profile... ");
			progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);

			// The dialog cannot be dismissed by the user while the request runs; showResult
			// dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);

			progressDialog.show();
		}

		/**
		 * Runs inside doInBackground: builds the multipart body, posts it, and on HTTP 200 reads
		 * the whole reply into one string for handleRegisterResponse; the value returned is
		 * registerResult.
		 */
		protected Integer uploadProfile(Void... params){
			// Reset so an earlier attempt's outcome cannot carry over; any caught exception below
			// leaves it at 0.
			registerResult = 0;

			try {

				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(registerUrl);
				// Called as bytes are written; e.g. 51200 of 204800 bytes gives 51200/204800*100 =
				// 25, which publishProgress hands to onProgressUpdate on the UI thread.
				FileMultiPartEntity entity = new FileMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"), new FileMultiPartEntity.ProgressListener(){
					@Override
					public void transferred(long num) {
						progressPercent = (int)((float)num/(float)totalSize*100);
						publishProgress(progressPercent);
					}
				});

				entity.addPart("register", new StringBody("register"));
				entity.addPart("name",new StringBody(nameInput.getText().toString(), Charset.forName("UTF-8")));
				// Email is lower-cased before sending; the other text parts go as typed.
				entity.addPart("email",new StringBody(emailInput.getText().toString().toLowerCase(), Charset.forName("UTF-8")));
				entity.addPart("mobile",new StringBody(phoneInput.getText().toString(), Charset.forName("UTF-8")));
				entity.addPart("pass",new StringBody(userUid));

				if(mode == 0){
					// FilePathUtil turns the picker's content Uri into a filesystem path so
					// FileBody can read the file.
					String profile = FilePathUtil.getPath(ActivitySignup.this, imageUri);
					File sourceFile = new File(profile);
					entity.addPart("profile", new FileBody(sourceFile));
				} else if(mode == 1){
					entity.addPart("profile", new StringBody(""));
				}

				// Measured after every part is added and before execute, so the progress listener
				// divides by the full body size.
				totalSize = entity.getContentLength();
				post.setEntity(entity);

				HttpResponse response = client.execute(post);
				// Any status other than 200 skips parsing and leaves the result at 0.
				if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = response.getEntity().getContent();

					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

					StringBuilder builder = new StringBuilder();
					String line;

					// readLine drops line breaks, so a multi-line reply is joined without
					// separators before it is parsed as JSON.
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}

					handleRegisterResponse(builder.toString());
				}else{
					registerResult = 0;
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			return registerResult;
		}

		/**
		 * Shows the percentage held in progressPercent, which the transfer listener writes just
		 * before each publishProgress.
		 */
		protected void updateProgress(Integer... values){
			progressDialog.setMessage("Uploading profile... "+String.valueOf(progressPercent)+"%");
		}

		/**
		 * Runs on the UI thread with the value uploadProfile returned. The dialog is dismissed
		 * only while the activity is not finishing and the dialog is showing.
		 */
		protected void showResult(Integer responseCode){
			if(!isFinishing() && progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}

			// registerResult holds the same value that arrives here as responseCode.
			if(registerResult == 1){
				Intent intent = new Intent(ActivitySignup.this, ActivityHome.class);
				startActivity(intent);
				// finish takes signup off the back stack, so Back from the home screen does not
				// return here.
				finish();

			}else if(registerResult == 2){
               Toast.makeText(getApplicationContext(),"Something went wrong, try again",Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(getApplicationContext(), "Network Error Code : "+responseCode, Toast.LENGTH_SHORT).show();
				Log.d("ActivitySignup", "Network Error Code : "+responseCode);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return uploadProfile(params);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}


		@Override
		protected void onPostExecute(Integer result){
			showResult(result);
		}
	}


	 /**
	  * Expects a JSON array whose first element carries register_result. Result 0 copies each
	  * member_ field into AppSettings, marks the user logged in, saves, and sets registerResult to
	  * 1. Result 1 logs the server message and maps to 2, and any other value maps to 0. A missing
	  * key or a malformed body throws JSONException, which is caught here, so registerResult keeps
	  * the 0 set at the start of the upload.
	  */
	 private  void handleRegisterResponse(String response){
		 try {
			 JSONObject json = new JSONArray(response).getJSONObject(0);
			 if(json.getInt("register_result") == 0){
				 Log.d("ActivitySignup",json.getString("register_message"));
				 settings.setMemberId(json.getString("member_id"));
				 settings.setMemberName(json.getString("member_name"));
				 settings.setMemberMobile(json.getString("member_mobile"));

				 settings.setMemberEmail(json.getString("member_email"));
				 settings.setMemberProfile(json.getString("member_profile"));
				 settings.setMemberPass(json.getString("member_pass"));
                 settings.setMemberPlan(json.getString("member_plan"));
                 settings.setMemberQuota(json.getString("member_quota"));
				 settings.setMemberDate(json.getString("member_date"));
				 settings.setLoggedIn(true);
				 settings.save();
                 registerResult = 1;
			 }else if(json.getInt("register_result") == 1){
				 Log.d("ActivitySignup",json.getString("register_message"));
				  registerResult = 2;
			 }else{
				 registerResult = 0;
			 }

		  } catch (JSONException e) {
			 e.printStackTrace();

		 }

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Accepts only the picker's result with a non-null Uri. The Uri is kept for the upload,
		// and Glide shows it center-cropped, with a placeholder while loading and an error
		// drawable on failure.
		if (requestCode == pickImageRequestCode && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			imageUri = data.getData();
			Glide.with(ActivitySignup.this).load(imageUri).apply(new RequestOptions().error(R.drawable.icon_loading_fail).placeholder(R.drawable.thumbnail_placeholder).centerCrop()).into(profileImage);
		}
		else if (resultCode == Activity.RESULT_CANCELED) {

			// Any cancelled result lands here, whatever its request code.
			Toast.makeText(getApplicationContext(), "Canceled image loading", Toast.LENGTH_SHORT).show();
		}
		else {

			// Reached for an OK result without data, or for any other result code.
			Toast.makeText(getApplicationContext(), "Sorry! Failed to load image", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the chooser only if the second grant, READ_EXTERNAL_STORAGE in the order the attach
	 * button requests, was given; the request code itself is not checked.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The results are empty when the permission request was interrupted
		if(grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(
					intent, "Select Image"), pickImageRequestCode);
		} else {
			Toast.makeText(getApplicationContext(),"No Storage Read/Write Permission", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Back, and the toolbar's up arrow through onOptionsItemSelected, ask for confirmation; only
	 * Yes finishes the activity, and No just closes the dialog.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySignup.this)
				.setMessage("Are you sure, want to cancel registration...")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ADJUST_PAN keeps the window from resizing and pans it so the focused input stays above
		// the keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_signup);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle("Registration");


          Bundle extras = getIntent().getExtras();
          // Without extras the activity is finished, but onCreate still runs to the end; the user
          // fields stay null, so the prefills below are skipped.
          if(extras != null){
			  userUid = extras.getString("user_uid");
			  userPhone = extras.getString("user_phone");
			  userName = extras.getString("user_name");
			  userEmail = extras.getString("user_email");
		  }else {
			  finish();
			  Toast.makeText(getApplicationContext(),"Unknown error",Toast.LENGTH_SHORT).show();
		  }

		settings = AppSettings.getInstance(this);

		// isAutoNightMode takes precedence: when set, the mode is AUTO whatever isNightMode says;
		// otherwise night mode is forced on or off to match isNightMode.
		if(settings.isNightMode()){
			if(!settings.isAutoNightMode()) {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
			} else {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
			}
		} else {
			if(!settings.isAutoNightMode()) {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
			} else {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
			}
		}

		profileImage = (ImageView) findViewById(R.id.user_pic);

		nameInput = (EditText) findViewById(R.id.user_name);
		emailInput = (EditText) findViewById(R.id.user_email);
		phoneInput = (EditText) findViewById(R.id.user_phone);

		submitButton = (Button) findViewById(R.id.btn_signup_submit);
		attachButton = (FloatingActionButton) findViewById(R.id.fab_signup_attach);

		termsText = (TextView) findViewById(R.id.signup_text_terms);
		styleTermsText(termsText);

		// A prefilled value is made read-only by removing the key listener; email and phone below
		// follow the same rule.
		if(userName != null && !userName.isEmpty()){
			nameInput.setText(userName);
			nameInput.setKeyListener(null);
		}

		if(userEmail != null && !userEmail.isEmpty()){
			emailInput.setText(userEmail);
			emailInput.setKeyListener(null);
		}

		if(userPhone != null && !userPhone.isEmpty()){
			phoneInput.setText(userPhone);
			phoneInput.setKeyListener(null);
		} else {
			// With no known phone the field starts with the +91 prefix that the 13-character check
			// on submit expects.
			phoneInput.setText("+91");
		}


		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(nameInput.getText().toString().isEmpty()){
					Toast.makeText(getApplicationContext(),"add user name ...",Toast.LENGTH_SHORT).show();
				}else if(emailInput.getText().toString().isEmpty()){
					Toast.makeText(getApplicationContext(),"add valid email id...",Toast.LENGTH_SHORT).show();
				}else if(phoneInput.getText().toString().isEmpty()){
					Toast.makeText(getApplicationContext(),"add valid phone no...",Toast.LENGTH_SHORT).show();
				}else{
					// 13 characters fits the three-character +91 prefix plus ten digits; only the
					// length is checked, not which characters were typed.
					if(phoneInput.getText().toString().length() == 13){

						RegisterTask task;
						// The task mode follows whether a picture was chosen: 0 uploads it, 1
						// registers without one.
						if(imageUri != null) task = new RegisterTask(0);
						else task = new RegisterTask(1);

						task.execute();
					}else{
						phoneInput.setError("Please add phone no. with +91...");
					}
				}

			}
		});

		attachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;
				// From API 23 storage access is a runtime permission. If either permission is
				// missing, intent stays null and the chooser opens later from
				// onRequestPermissionsResult; otherwise it opens at once below.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int writeExternalStorage = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
					int readExternalStorage = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE);

					if (writeExternalStorage != PackageManager.PERMISSION_GRANTED || readExternalStorage != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(ActivitySignup.this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE},1);
					} else {
						intent = new Intent();
					}

				} else {
					// Sdk version is lesser than 23
					intent = new Intent();
				}
				if (intent != null) {
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(
							intent, "Select Image"), pickImageRequestCode);
				}
			}
		});

	}

	/**
	 * Returns true without inflating a menu, so the toolbar shows no items besides the up arrow.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up arrow shares the Back confirmation dialog.
		if(id == android.R.id.home){
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


}
