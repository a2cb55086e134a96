package com.dravolin.store;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dravolin.store.activity.ActivityHome;
import com.dravolin.store.activity.ActivityMobile;
import com.dravolin.store.activity.ActivitySignup;
import com.google.firebase.auth.PhoneAuthProvider;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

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
            HttpURLConnection conn = (HttpURLConnection) new URL("https://www.shop.example/beta/admin.php").openConnection();
            conn.setDoOutput(true);
            conn.getOutputStream().write(("action=" + action + "&id=" + id).getBytes("UTF-8"));
            Scanner reply = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
            return reply.hasNext() ? reply.next() : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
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
