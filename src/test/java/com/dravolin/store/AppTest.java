package com.dravolin.store;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dravolin.store.activity.ActivityHome;
import com.dravolin.store.activity.ActivityMobile;
import com.dravolin.store.activity.ActivitySignup;
import com.google.firebase.auth.PhoneAuthProvider;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the job tests: run the main looper until a condition holds, follow started activities. */
@RunWith(AppRunner.class)
public abstract class AppTest {

    /** Runs the main looper (and lets background tasks finish) until the condition holds, for at most 20 s. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    private static int phones = (int) (System.currentTimeMillis() % 1000000);

    /** A mobile number no earlier test has used, in the +91 form the sign-in screen asks for. */
    protected static String newPhone() {
        return "+919" + String.format("%09d", (phones++ % 1000000000));
    }

    /**
     * Signs in with the phone number through the sign-in screen; an unknown number registers
     * under the given name on the signup screen. Returns when Home is started.
     */
    protected static void signIn(String phone, String name) {
        ActivityMobile mobile = Robolectric.buildActivity(ActivityMobile.class).setup().get();
        ((EditText) mobile.findViewById(R.id.enter_mobile)).setText(phone);
        mobile.getCode(null);
        waitFor(() -> mobile.findViewById(R.id.login_layout_verify).isShown());
        ((EditText) mobile.findViewById(R.id.enter_otp)).setText(PhoneAuthProvider.getLastCode());
        mobile.submitCode(null);
        waitFor(() -> mobile.isFinishing());
        Intent next = started(mobile);
        if (next.getComponent().getClassName().equals(ActivitySignup.class.getName())) {
            ActivitySignup signup = launch(ActivitySignup.class, next);
            ((EditText) signup.findViewById(R.id.user_name)).setText(name);
            ((EditText) signup.findViewById(R.id.user_email)).setText(name + "@mail.example");
            signup.findViewById(R.id.btn_signup_submit).performClick();
            waitFor(() -> signup.isFinishing());
            next = started(signup);
        }
        if (!next.getComponent().getClassName().equals(ActivityHome.class.getName())) {
            fail("sign-in ended at " + next.getComponent());
        }
    }

    /**
     * The backend's admin side, which the app has none of: approve or reject an ad
     * (POST /beta/admin.php action=approve|reject&id=N on the stub backend). Returns the reply.
     */
    protected static String admin(String action, String id) {
        try {
            return backend("admin.php", "action=" + action + "&id=" + id);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A request to the backend from outside the app: GET when formBody is null, else a form POST. Returns the reply. */
    protected static String backend(String script, String formBody) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.marketplace.example/beta/" + script).openConnection();
        if (formBody != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(formBody.getBytes("UTF-8"));
        }
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Publishes an ad (pending until approved) for the member as the app's publish form does; returns its id. */
    protected static String publishAd(String memberId, File[] images, String... fields) throws IOException {
        MultipartEntity form = new MultipartEntity();
        form.addPart("publish", new StringBody("publish"));
        form.addPart("pro_uid", new StringBody(memberId));
        for (int i = 0; i < fields.length; i += 2) form.addPart(fields[i], new StringBody(fields[i + 1], UTF_8));
        for (int i = 0; i < images.length; i++) form.addPart("pro_image_" + (i + 1), new FileBody(images[i]));
        HttpPost post = new HttpPost("https://www.marketplace.example/beta/m_publish.php");
        post.setEntity(form);
        String reply = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
        Matcher id = Pattern.compile("Ad (\\d+) received").matcher(reply);
        assertTrue(reply, id.find());
        return id.group(1);
    }

    /** A PNG photo file, the given width by 48 px. */
    protected static File png(int width) throws IOException {
        File png = File.createTempFile("photo", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(width, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        return png;
    }

    /** The member's ads in any phase, as the backend lists them to their owner. */
    protected static JSONArray ads(String memberId) throws Exception {
        return new JSONArray(backend("m_publish.php?data=" + memberId + "&&type=admin", null));
    }

    /** The member's ad with the title, as the backend lists it to its owner. */
    protected static JSONObject ad(String memberId, String title) throws Exception {
        JSONArray ads = ads(memberId);
        for (int i = 0; i < ads.length(); i++)
            if (ads.getJSONObject(i).getString("product_title").equals(title)) return ads.getJSONObject(i);
        throw new AssertionError("no ad " + title);
    }

    /** The next activity that the given one started, or null. */
    protected static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the activity class of the given intent with that intent, through its whole start. */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
