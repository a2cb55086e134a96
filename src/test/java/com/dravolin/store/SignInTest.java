/*
 * Checks phone sign-in on `ActivityMobile`: `getCode` sends a code and shows the verify layout,
 * and `submitCode` checks what was typed. `PhoneAuthProvider.getLastCode()` gives the code last
 * issued, so the test can type it. An unknown number goes on to signup, `signIn` finishes
 * registration, and bad numbers and codes are refused.
 */
package com.dravolin.store;

import android.widget.EditText;

import com.dravolin.store.activity.ActivityHome;
import com.dravolin.store.activity.ActivityMobile;
import com.dravolin.store.activity.ActivitySignup;
import com.dravolin.store.toolbox.AppSettings;
import com.google.firebase.auth.PhoneAuthProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppTest {

    @Test
    public void unknownNumberGoesToSignupAndRegisteredOneGoesHome() {
        String phone = newPhone();
        ActivityMobile mobile = Robolectric.buildActivity(ActivityMobile.class).setup().get();
        ((EditText) mobile.findViewById(R.id.enter_mobile)).setText(phone);
        // The view argument is unused by the flow under test, so null is passed.
        mobile.getCode(null);
        waitFor(() -> mobile.findViewById(R.id.login_layout_verify).isShown());
        ((EditText) mobile.findViewById(R.id.enter_otp)).setText(PhoneAuthProvider.getLastCode());
        mobile.submitCode(null);
        waitFor(() -> mobile.isFinishing());
        // A number never registered lands on `ActivitySignup` after verification.
        assertEquals(ActivitySignup.class.getName(), started(mobile).getComponent().getClassName());

        signIn(phone, "Asha");
        AppSettings settings = AppSettings.getInstance(mobile);
        assertTrue(settings.isLoggedIn());
        assertEquals(phone, settings.getMemberMobile());
        assertFalse(settings.getMemberId().isEmpty());
    }

    @Test
    public void wrongCodeAndShortNumberAreRefused() {
        ActivityMobile mobile = Robolectric.buildActivity(ActivityMobile.class).setup().get();
        EditText number = mobile.findViewById(R.id.enter_mobile);
        // Too few digits fail the local check with a field error, before any code is sent.
        number.setText("+9112345");
        mobile.getCode(null);
        assertEquals("Please add valid mobile no.", number.getError().toString());
        number.setText(newPhone());
        mobile.getCode(null);
        waitFor(() -> mobile.findViewById(R.id.login_layout_verify).isShown());
        EditText otp = mobile.findViewById(R.id.enter_otp);
        // Five digits fail the local length check.
        otp.setText("12345");
        mobile.submitCode(null);
        assertEquals("Please enter valid otp", otp.getError().toString());
        String code = PhoneAuthProvider.getLastCode();
        // Picks a six-digit code sure to differ from the real one, so it reaches server
        // verification and is rejected there.
        otp.setText(code.equals("000000") ? "111111" : "000000");
        mobile.submitCode(null);
        waitFor(() -> "Invalid code".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // A rejected code starts no activity.
        assertNull(started(mobile));
    }
}
