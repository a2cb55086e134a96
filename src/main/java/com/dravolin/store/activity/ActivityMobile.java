/*
 * Signs a user in by phone number and then logs them into the store's own backend. getCode starts
 * a phone verification, and the shared callbacks either sign in at once when verification
 * completes by itself or swap the number form for the code form once a code is sent; submitCode
 * then builds a credential from the typed code. A successful sign-in starts LoginTask, which posts
 * the phone number and user id off the main thread, parses the JSON reply into AppSettings and the
 * shared loginResult field, and then opens the home screen, the signup screen or a retry dialog.
 */
package com.dravolin.store.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.dravolin.store.R;
import com.dravolin.store.toolbox.AppSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMobile extends AppCompatActivity {

    /**
     * Only one of the two step layouts is meant to be visible; onCodeSent and onBackPressed read
     * their visibility to tell which step the user is on.
     */
    LinearLayout mobileLoginLayout, verifyLayout;
    EditText mobileInput, otpInput;
    ProgressDialog progressDialog;

    /**
     * Endpoint that LoginTask posts to; the Retry button reuses it.
     */
    String loginUrl = "https://www.shop.example/beta/m_login.php";
    /**
     * Status written by the background login and read by showResult: 0 means failure or an unknown
     * reply, 1 and 2 mean logged in, 3 means a retryable server error and 4 means no account yet.
     * handleLoginResponse sets it to the server's mobile_result plus one, so a mobile_result of 3
     * becomes 4.
     */
    Integer loginResult = 0;
    private AppSettings settings;

    private FirebaseAuth auth;
    /**
     * Set by onCodeSent; submitCode pairs it with the typed code, so a code sent by the provider
     * must arrive before the code form is useful.
     */
    private String verificationId;
    /**
     * Passed to the resend request so the provider sends a new code for the same number.
     */
    private PhoneAuthProvider.ForceResendingToken resendToken;
    /**
     * One callback object serves both the first request in getCode and the resend in the timeout
     * dialog.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_mobile);
        settings = AppSettings.getInstance(this);
        // The auto flag wins over the night flag: auto on gives MODE_NIGHT_AUTO whatever the night
        // flag says, auto off with night on gives YES, and both off gives NO.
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
        // The dialog can't be dismissed by the user, so only hideProgress closes it once a request
        // ends.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Connecting");
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        mobileLoginLayout = (LinearLayout) findViewById(R.id.login_layout_mobile);
        verifyLayout = (LinearLayout) findViewById(R.id.login_layout_verify);
        mobileInput = (EditText) findViewById(R.id.enter_mobile);
        otpInput = (EditText) findViewById(R.id.enter_otp);
        auth = FirebaseAuth.getInstance();
        // Prefilled country prefix; getCode relies on it, treating a length of 3 as "prefix only"
        // and 13 as the prefix plus ten digits.
        mobileInput.setText("+91");
        verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // Called when the provider verifies without the user typing a code, so the code
                // form is skipped and sign-in starts straight away.
                signInWithCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException exception) {
                // Rethrowing lets the catch clauses sort the failure by type; the three auth
                // errors all show the same toast, anything else is only logged, and the progress
                // dialog is hidden in every case.
                try {
                    throw exception;
                } catch (FirebaseAuthInvalidCredentialsException invalidCode) {
                    Toast.makeText(getApplicationContext(), "Invalid mobile no.", Toast.LENGTH_LONG).show();
                } catch (FirebaseAuthInvalidUserException invalidCredential) {
                    Toast.makeText(getApplicationContext(), "Invalid mobile no.", Toast.LENGTH_LONG).show();
                } catch (FirebaseAuthUserCollisionException userCollision) {
                    Toast.makeText(getApplicationContext(), "Invalid mobile no.", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("ActivityLogin", e.toString());
                }
                hideProgress();
            }

            @Override
            public void onCodeAutoRetrievalTimeOut(String verificationId) {
                super.onCodeAutoRetrievalTimeOut(verificationId);
                // A dialog shown on an activity that is finishing can fail, so the timeout prompt
                // is skipped then.
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMobile.this)
                            .setMessage("Time Out, resend otp code again...")
                            .setPositiveButton("resend", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The resend uses whatever number is currently in the input
                                    // together with the token saved by onCodeSent.
                                    PhoneAuthProvider.getInstance().verifyPhoneNumber(mobileInput.getText().toString(), 60L, TimeUnit.SECONDS, ActivityMobile.this, verificationCallbacks, resendToken);
                                    showProgress();
                                }
                            });
                    builder.create().show();
                }
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                super.onCodeSent(verificationId, forceResendingToken);
                ActivityMobile.this.verificationId = verificationId;
                ActivityMobile.this.resendToken = forceResendingToken;
                // Switches forms only from the number step; on a resend the code form is already
                // visible, so only the id and token are refreshed.
                if (verifyLayout.getVisibility() == View.GONE) {
                    if (mobileLoginLayout.getVisibility() == View.VISIBLE) {
                        verifyLayout.setVisibility(View.VISIBLE);
                        mobileLoginLayout.setVisibility(View.GONE);
                    }
                }
                hideProgress();
            }
        };
    }

    private void signInWithCredential(PhoneAuthCredential credential) {
        // Passing the activity makes the listener activity-scoped, so it is removed when the
        // activity stops.
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {

                        if (task.isSuccessful()) {
                            FirebaseUser user = task.getResult().getUser();
                            task.getResult().getAdditionalUserInfo().isNewUser();
                            // Firebase sign-in only proves the phone number; the backend call
                            // decides whether the member exists.
                            new LoginTask(user).execute(loginUrl);
                        } else {
                            try {
                                throw task.getException();
                            } catch (FirebaseAuthInvalidCredentialsException invalidCode) {
                                // Invalid Code
                                Toast.makeText(getApplicationContext(), "Invalid code", Toast.LENGTH_LONG).show();
                            } catch (FirebaseAuthInvalidUserException invalidCredential) {
                                Toast.makeText(getApplicationContext(), "Invalid value", Toast.LENGTH_LONG).show();
                            } catch (FirebaseAuthUserCollisionException userCollision) {
                                Toast.makeText(getApplicationContext(), "Invalid user", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("ActivityLogin", e.toString());
                            }
                        }
                        // Runs after both branches so the dialog shown by submitCode or the resend
                        // is always closed.
                        hideProgress();
                    }
                });
    }

    /**
     * Expects a JSON array whose first object carries mobile_result and mobile_message; it runs on
     * the background thread inside login. For example, [{"mobile_result":1,...}] stores all nine
     * member fields, marks the user logged in and sets loginResult to 2. A malformed reply or a
     * missing key throws JSONException, which is only printed, so loginResult keeps the 0 that
     * login set before the request.
     */
    private void handleLoginResponse(String result) {
        try {
            JSONArray jsonArray = new JSONArray(result);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            if (jsonObject.getInt("mobile_result") == 0) {
                Log.d("ActivityMobile", jsonObject.getString("mobile_message"));
                settings.setMemberId(jsonObject.getString("member_id"));
                settings.setMemberName(jsonObject.getString("member_name"));
                settings.setMemberMobile(jsonObject.getString("member_mobile"));
                settings.setMemberEmail(jsonObject.getString("member_email"));
                settings.setMemberProfile(jsonObject.getString("member_profile"));
                settings.setMemberPass(jsonObject.getString("member_pass"));
                settings.setMemberPlan(jsonObject.getString("member_plan"));
                settings.setMemberQuota(jsonObject.getString("member_quota"));
                settings.setMemberDate(jsonObject.getString("member_date"));
                settings.setLoggedIn(true);
                // Called after all the setters so the member fields and the logged-in flag are
                // saved together.
                settings.save();
                loginResult = 1;
            } else if (jsonObject.getInt("mobile_result") == 1) {
                Log.d("ActivityMobile", jsonObject.getString("mobile_message"));
                settings.setMemberId(jsonObject.getString("member_id"));
                settings.setMemberName(jsonObject.getString("member_name"));
                settings.setMemberMobile(jsonObject.getString("member_mobile"));
                settings.setMemberEmail(jsonObject.getString("member_email"));
                settings.setMemberProfile(jsonObject.getString("member_profile"));
                settings.setMemberPass(jsonObject.getString("member_pass"));
                settings.setMemberPlan(jsonObject.getString("member_plan"));
                settings.setMemberQuota(jsonObject.getString("member_quota"));
                settings.setMemberDate(jsonObject.getString("member_date"));
                settings.setLoggedIn(true);
                settings.save();
                loginResult = 2;
            } else if (jsonObject.getInt("mobile_result") == 2) {
                Log.d("ActivityMobile", jsonObject.getString("mobile_message"));
                loginResult = 3;
            } else if (jsonObject.getInt("mobile_result") == 3) {
                loginResult = 4;
                Log.d("ActivityMobile", jsonObject.getString("mobile_message"));
            } else {
                loginResult = 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a form-encoded body: each key and value is URL-encoded as UTF-8 and the pairs are
     * joined with "&" in the order json.keys() yields them. For example,
     * {"sign_in":"sign_in","mobile":"+911234567890"} becomes
     * sign_in=sign_in&mobile=%2B911234567890. An empty object gives an empty string.
     */
    public String toQueryString(JSONObject json) throws Exception {
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = json.get(key);
            if (isFirst) isFirst = false;
            else builder.append("&");
            builder.append(URLEncoder.encode(key, "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return builder.toString();
    }

    /**
     * Bound to the button from the layout. "+91" alone (length 3) asks for the number; a
     * 13-character value such as "+919876543210" starts verification; any other length is
     * rejected.
     */
    public void getCode(View view) {
        String number = mobileInput.getText().toString();
        if (!number.isEmpty() && number.length() == 3) {
            mobileInput.setError("Please add your mobile no. with +91");
        } else if (!number.isEmpty() && number.length() == 13) {
            // The provider waits 60 seconds to read the code automatically; when that window ends
            // onCodeAutoRetrievalTimeOut offers a resend.
            PhoneAuthProvider.getInstance().verifyPhoneNumber(number, 60L, TimeUnit.SECONDS, this, verificationCallbacks);
            showProgress();
        } else {
            mobileInput.setError("Please add valid mobile no.");
        }
    }

    public void showProgress() {
        progressDialog.show();
    }

    public void hideProgress() {
        // Dismissing is skipped when the activity is finishing, the dialog is null or it is not
        // showing, so extra calls from several callbacks do nothing.
        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * On the code step the user must confirm before leaving; on the number step the welcome screen
     * opens directly. "Yes" is the negative button and "No" has no listener, so it only closes the
     * dialog.
     */
    @Override
    public void onBackPressed() {
        if (verifyLayout.getVisibility() == View.VISIBLE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage("Are you sure, want to cancel registration...?")
                    .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ActivityMobile.this, ActivityWelcome.class);
                            startActivity(intent);
                            finish();
                        }
                    })
                    .setPositiveButton("No", null);
            builder.create().show();
        } else {
            Intent intent = new Intent(ActivityMobile.this, ActivityWelcome.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Accepts only a six-character code; the verification id must already be set by onCodeSent.
     */
    public void submitCode(View view) {
        if (otpInput.getText().toString().length() == 6) {
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, otpInput.getText().toString());
            signInWithCredential(credential);
            // The sign-in completion listener hides this dialog.
            showProgress();
        } else {
            otpInput.setError("Please enter valid otp");
            Toast.makeText(getApplicationContext(), "Enter valid otp", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the signed-in user so its phone number and id can be posted, reused by Retry and
     * passed on to signup.
     */
    private class LoginTask extends AsyncTask<String, Void, Integer> {

        FirebaseUser user;

        public LoginTask(FirebaseUser user) {
            this.user = user;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the calling thread, so the dialog is shown before the request
            // starts.
            showProgress();
        }

        @Override
        protected Integer doInBackground(String... params) {
            return login(params);
        }

        /**
         * Resets loginResult to 0 first, so a thrown exception or a non-200 status leaves 0 and
         * showResult shows the generic error. The body carries a fixed sign_in flag, the phone
         * number and the user id as pass; connect and read each time out after 15 seconds.
         */
        protected Integer login(String... urls) {
            loginResult = 0;
            try {
                URL url = new URL(urls[0]);
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("sign_in", "sign_in");
                postDataParams.put("mobile", user.getPhoneNumber());
                postDataParams.put("pass", user.getUid());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(15 * 1000);
                conn.setConnectTimeout(15 * 1000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(toQueryString(postDataParams));
                // The body has to be flushed and the stream closed before getResponseCode sends
                // the request and reads the reply.
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder("");
                    // Lines are joined without separators, which still leaves the JSON parseable.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    handleLoginResponse(sb.toString());
                } else {
                    loginResult = 0;
                }
            } catch (Exception e) {
                Log.d("ActivityMobile", e.toString());
            }
            return loginResult;
        }

        /**
         * Reads the loginResult field, which holds the same value login returned.
         */
        protected void showResult(Integer result) {
            hideProgress();
            if (loginResult == 1 || loginResult == 2) {
                Intent intent = new Intent(ActivityMobile.this, ActivityHome.class);
                startActivity(intent);
                finish();
                Log.d("ActivityMobile", "Success : " + result);
            } else if (loginResult == 3) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMobile.this)
                        .setMessage("Something went wrong,.....")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A finished AsyncTask instance can't run again, so each retry
                                // builds a new one.
                                new LoginTask(user).execute(loginUrl);
                            }
                        });
                builder.create().show();
            } else if (loginResult == 4) {
                // Code 4 hands the user's details to signup; for a phone sign-in the display name
                // and email may be null.
                Intent intent = new Intent(ActivityMobile.this, ActivitySignup.class);
                intent.putExtra("user_uid", user.getUid());
                intent.putExtra("user_phone", user.getPhoneNumber());
                intent.putExtra("user_name", user.getDisplayName());
                intent.putExtra("user_email", user.getEmail());
                startActivity(intent);
                finish();
                Toast.makeText(getApplicationContext(), "Update your account details", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Something went wrong, try later", Toast.LENGTH_LONG).show();
                Log.d("ActivityMobile", "Something went wrong : " + result);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread after the background login, so UI changes in showResult are
            // allowed.
            showResult(result);
        }
    }

}
