/*
 * Collects a feedback type and a message and posts them, with member details from AppSettings and
 * device details, to a server endpoint as a form-encoded body. The send button checks for a
 * non-empty message and starts FeedbackTask. FeedbackTask builds a JSONObject, flattens it with
 * toQueryString, posts it off the main thread and maps the JSON reply to a result code. showResult
 * then turns that code into a toast. settings must be set in onCreate before any task is created,
 * because the task reads it in its field initializers.
 */
package com.dravolin.store.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_Feedback extends Fragment {
    AppSettings settings;
    /**
     * Spinner labels; the selected label's text itself is sent as feed_subject.
     */
    String[] feedbackTypes = {
            "Need help/support",
            "Bug/crash reporting",
            "Complain/problem reporting",
            "Suggestion/feature request",
            "Something else issue"
    };
    ArrayAdapter feedbackAdapter;
    String feedbackUrl = "https://shop.example/beta/m_functions.php";
    Spinner feedbackSpinner;
    EditText messageEditText;
    Button sendButton;

    /**
     * Turns each key/value pair into key=value, joined by '&', with both parts URL-encoded as
     * UTF-8, in the order the object's key iterator gives. Example: {"feed_name":"A B"} gives
     * feed_name=A+B, and an empty object gives an empty string. Values are encoded from
     * toString(), so a number becomes its digits.
     */
    public String toQueryString(JSONObject item) throws Exception {
        Iterator<?> keys = item.keys();
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = item.get(key);
            // No separator goes before the first pair, and one '&' goes before each later pair.
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(key, "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return sb.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here so it exists before onCreateView wires the button that constructs FeedbackTask.
        settings = AppSettings.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Define the view for fragment
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);

        feedbackSpinner = (Spinner) rootView.findViewById(R.id.feedback_spinner);
        messageEditText = (EditText) rootView.findViewById(R.id.feedback_edittext);
        sendButton = (Button) rootView.findViewById(R.id.feedback_button);

        // Feedback Spinner
        feedbackAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_2, feedbackTypes);
        feedbackAdapter.setDropDownViewResource(R.layout.item_spinner_2);
        feedbackSpinner.setAdapter(feedbackAdapter);
        feedbackSpinner.setSelection(0);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a zero-length message is rejected; a message of spaces passes and is sent.
                if (messageEditText.getText().toString().isEmpty()) {
                    messageEditText.setError("Add your message here...");
                } else {
                    // Each tap with a message starts a new task, so taps made while one is running
                    // send the feedback again.
                    new FeedbackTask().execute(feedbackUrl);
                }
            }
        });
        // Return the view for fragment
        return rootView;
    }

    /**
     * Field initializers run when the task is constructed on the button tap, so the version and
     * device strings are fixed then; the form fields are read later in sendFeedback.
     */
    private class FeedbackTask extends AsyncTask<String, Void, Integer> {
        // The result is told even when the screen was left meanwhile.
        final Context context = getActivity().getApplicationContext();
        String androidVersion = Build.VERSION.RELEASE;
        String deviceModel = Build.MODEL;
        String deviceBrand = Build.BRAND;
        /**
         * Example: version name 2.1 and code 14 give "2.1(14)".
         */
        String appVersion = settings.getAppVersionName() + "(" + settings.getAppVersionCode() + ")";
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Integer doInBackground(String... params) {
            return sendFeedback(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        protected Integer sendFeedback(String... params) {
            // 0 covers a network failure, a non-200 reply, any exception, or a feedback_result
            // other than 0 or 1; 1 and 2 map the server's 0 and 1.
            Integer success = 0;
            try {
                URL url = new URL(params[0]);
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("feedback", "feedback");
                postDataParams.put("feed_uid", settings.getMemberId());
                postDataParams.put("feed_name", settings.getMemberName());
                postDataParams.put("feed_mail", settings.getMemberEmail());
                postDataParams.put("feed_phone", settings.getMemberMobile());
                postDataParams.put("feed_profile", settings.getMemberProfile());
                // The five address parts become one comma-separated string, and an empty part
                // still keeps its ", " separator.
                postDataParams.put("feed_address", settings.getAddress()
                        + ", " + settings.getCity()
                        + ", " + settings.getState()
                        + ", " + settings.getCountry()
                        + ", " + settings.getPincode());
                // Sends the label text at the spinner's current position, not the index.
                postDataParams.put("feed_subject", feedbackAdapter.getItem(feedbackSpinner.getSelectedItemPosition()));
                postDataParams.put("feed_message", messageEditText.getText().toString());
                postDataParams.put("feed_device", "Device Configuration: " +
                        "\nVersion : " + appVersion +
                        "\nAndroid : " + androidVersion +
                        "\nModel : " + deviceModel +
                        "\nBrand : " + deviceBrand);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both the connect and the read timeout are 15 seconds; exceeding either throws
                // and yields 0.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(toQueryString(postDataParams));

                writer.flush();
                // The body is written and closed before getResponseCode(), which completes the
                // request and waits for the reply.
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();  // To Check for 200

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Parsing input stream
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }

                    // Parse required information
                    JSONArray jsonArray = new JSONArray(builder.toString());
                    // Only the first object of the reply array is read; an empty array throws and
                    // gives 0.
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    // A server value of 0 means sent (result 1) and 1 means not sent (result 2);
                    // any other value leaves 0, which shows "Network Error".
                    if (jsonObject.getInt("feedback_result") == 0) {
                        success = 1;
                    } else if (jsonObject.getInt("feedback_result") == 1) {
                        success = 2;
                    }
                }
            } catch (Exception e) {
                Log.d("Fragment_Feedback", e.toString());
            }
            return success;
        }

        protected void showResult(Integer result) {
            if (result == 1) {
                Toast.makeText(context, "Feedback sent", Toast.LENGTH_LONG).show();
                // Only sent feedback clears the message and resets the type to the first label; on
                // result 2 or 0 the text stays for another try.
                messageEditText.getText().clear();
                feedbackSpinner.setSelection(0);
            } else if (result == 2) {
                Toast.makeText(context, "Feedback not sent", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
