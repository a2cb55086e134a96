/*
 * Robolectric tests that sign a member in, open Home's Account tab and check what it shows. They
 * also check what a picture upload, a rename, a logout and an account delete change in
 * AppSettings, in the tab's views and on the backend. account() must run first in each test,
 * because it sets homeController, home and settings, which the later steps and assertions use.
 * Several tests destroy Home before a background answer arrives, then poll AppSettings to see that
 * the result was still stored. member() asks the backend directly through its sign-in script, so
 * the backend's own state is checked.
 */
package com.dravolin.store;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.dravolin.store.activity.ActivityHome;
import com.dravolin.store.activity.ActivityWelcome;
import com.dravolin.store.fragment.Fragment_Account;
import com.dravolin.store.services.NotificationReceiver;
import com.dravolin.store.toolbox.AppSettings;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    /**
     * Kept so tests can pause, stop and destroy Home while a request is still running.
     */
    private ActivityController<ActivityHome> homeController;
    private ActivityHome home;
    /**
     * The same AppSettings instance Home uses, as long as nothing calls getInstance with a
     * different application context; the waits poll it for results.
     */
    private AppSettings settings;

    /** Signs a new member in and opens Home's Account tab (4). */
    private Fragment_Account account(String phone, String name) {
        signIn(phone, name);
        homeController = Robolectric.buildActivity(ActivityHome.class).setup();
        home = homeController.get();
        settings = AppSettings.getInstance(home);
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(4);
        // The fragment exists only after Robolectric's setup and the page change have run. If no
        // Fragment_Account is among the fragments, the test fails with the error below.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment_Account) return (Fragment_Account) f;
        }
        throw new AssertionError("no account tab");
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /**
     * Clicks a button of the newest dialog, then drains the main looper so work posted by the
     * click handler finishes before the next step.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** What the backend holds for the number (mobile_result 3 = no such member). */
    private static JSONObject member(String phone, String id) throws Exception {
        // Uses the member id as the pass value. The tests expect mobile_result 0 while the member
        // exists and 3 once it is deleted, and they read member_name for the stored name.
        String q = "sign_in=1&mobile=" + URLEncoder.encode(phone, "UTF-8") + "&pass=" + id;
        return new JSONArray(backend("m_login.php", q)).getJSONObject(0);
    }

    @Test
    public void accountTabShowsTheSignedInMember() {
        String phone = newPhone();
        Fragment_Account tab = account(phone, "Ravi");
        assertEquals("Ravi", text(tab, R.id.account_name));
        assertEquals("ravi@mail.example", text(tab, R.id.account_email));
        assertEquals(phone, text(tab, R.id.account_mobile));
        assertEquals("Basic", text(tab, R.id.account_plan));
        assertEquals("Max.3 Ads Post", text(tab, R.id.account_quota));
        // The address line is filled in asynchronously, so it is polled instead of read once.
        waitFor(() -> "Active Now".equals(text(tab, R.id.account_address)));
    }

    @Test
    public void memberIsKeptAcrossARestart() {
        String phone = newPhone();
        // Welcome is passed once before signing in. The second Welcome, built at the end, is
        // expected to go straight to Home because the member is saved as logged in.
        Robolectric.buildActivity(ActivityWelcome.class).setup().get().findViewById(R.id.skip_btn).performClick();
        signIn(phone, "Mira");
        // A restarted process has no AppSettings yet: a new instance reads what was saved.
        Context restarted = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        AppSettings fresh = AppSettings.getInstance(restarted);
        assertTrue(fresh.isLoggedIn());
        assertEquals("Mira", fresh.getMemberName());
        assertEquals(phone, fresh.getMemberMobile());
        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        assertEquals(ActivityHome.class.getName(), started(welcome).getComponent().getClassName());
    }

    @Test
    public void newPictureIsUploadedAndServed() throws Exception {
        Fragment_Account tab = account(newPhone(), "Pia");
        shadowOf(home.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        tab.getView().findViewById(R.id.account_pic).performClick();
        // The dialog's negative button is the one that makes Home start the picker intent, which
        // started(home) returns next.
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent picker = started(home);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4 by 4 PNG, so the bytes later fetched from the server can be compared exactly
        // with the bytes uploaded.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = File.createTempFile("face", ".png");
        Files.write(file.toPath(), png.toByteArray());
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> !settings.getMemberProfile().isEmpty());
        assertEquals("Success : profile picture uploaded", ShadowToast.getTextOfLatestToast());
        // The stored profile is a path appended to the server's /beta/ URL, and fetching it must
        // return exactly the uploaded bytes.
        URL served = new URL("http://www.market.example/beta/" + settings.getMemberProfile());
        assertArrayEquals(png.toByteArray(), served.openStream().readAllBytes());

        // Another picture, and Home left before the upload ends: it is still stored and told
        tab.getView().findViewById(R.id.account_pic).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(home).receiveResult(started(home), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Read before Home is destroyed, because the wait below needs the first upload's path to
        // tell when the second upload has replaced it.
        String first = settings.getMemberProfile();
        // Clears the earlier toast, so the assertion below can pass only on the second upload's
        // message.
        ShadowToast.reset();
        // With Home destroyed here, the upload's result has to be handled without the activity.
        homeController.pause().stop().destroy();
        waitFor(() -> !settings.getMemberProfile().equals(first));
        assertEquals("Success : profile picture uploaded", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the name, types the new one in the rename dialog and taps done. */
    private static void rename(Fragment_Account tab, String name) {
        tab.getView().findViewById(R.id.account_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.rename_edit_text)).setText(name);
        dialog.findViewById(R.id.rename_fab_done).performClick();
    }

    @Test
    public void renameChangesTheNameOnTheBackendAndInSettings() throws Exception {
        String phone = newPhone();
        Fragment_Account tab = account(phone, "Omar");
        rename(tab, "Omar Khan");
        // The stored name is the sign that the server answered; the view check and the backend
        // check come only after it.
        waitFor(() -> settings.getMemberName().equals("Omar Khan"));
        assertEquals("Omar Khan", text(tab, R.id.account_name));
        assertEquals("Omar Khan", member(phone, settings.getMemberId()).getString("member_name"));

        // Renamed again, and Home left before the answer: the new name is still kept
        rename(tab, "Omar K");
        homeController.pause().stop().destroy();
        // No view check here, since Home is gone; only the stored setting shows the answer was
        // handled.
        waitFor(() -> settings.getMemberName().equals("Omar K"));
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        String phone = newPhone();
        Fragment_Account tab = account(phone, "Nia");
        rename(tab, "");
        // The refused rename shows a toast and changes nothing: settings, the view and the backend
        // all keep the sign-in name.
        waitFor(() -> "Failed to update username...".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Nia", settings.getMemberName());
        assertEquals("Nia", text(tab, R.id.account_name));
        assertEquals("Nia", member(phone, settings.getMemberId()).getString("member_name"));
    }

    @Test
    public void logoutSignsOutAndReturnsToWelcome() {
        Fragment_Account tab = account(newPhone(), "Lena");
        tab.getView().findViewById(R.id.account_logout).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Logout completes asynchronously, so the stored flag is polled before the Firebase check
        // and the intent check.
        waitFor(() -> !settings.isLoggedIn());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(ActivityWelcome.class.getName(), started(home).getComponent().getClassName());
        // The hourly alarm is still set: when it fires, the receiver serves no one and does not crash.
        new NotificationReceiver().onReceive(home, new Intent());
        // Runs anything the receiver posted to the main thread; the test passes as long as nothing
        // throws.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deleteIsRefusedWhileAdsExistThenRemovesTheMember() throws Exception {
        String phone = newPhone();
        Fragment_Account tab = account(phone, "Dev");
        String id = settings.getMemberId();
        // One published ad is enough to block the delete. It is published straight to the backend,
        // not through the app.
        String adId = publishAd(id, new File[]{png(64)}, "pro_category", "1");

        tab.getView().findViewById(R.id.account_Delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "First delete all published ads....".equals(ShadowToast.getTextOfLatestToast()));
        // The member still exists after the refused delete.
        assertEquals(0, member(phone, id).getInt("mobile_result"));

        // The ad is removed straight on the backend, so the second delete is allowed.
        backend("m_publish.php", "delete=1&member_id=" + id + "&product_id=" + adId);
        tab.getView().findViewById(R.id.account_Delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Home finishing marks the accepted delete. The Welcome start, the cleared sign-in and
        // mobile_result 3 are checked after it.
        waitFor(() -> home.isFinishing());
        assertEquals(ActivityWelcome.class.getName(), started(home).getComponent().getClassName());
        assertFalse(settings.isLoggedIn());
        assertEquals(3, member(phone, id).getInt("mobile_result"));

        // Another member leaves Home before the answer: still signed off, and Welcome started
        account(newPhone(), "Ria").getView().findViewById(R.id.account_Delete).performClick();
        // The account() call just above switched home, homeController and settings to the new
        // member's Home. The executor is swapped before the button is pressed, so the task that
        // the click starts is queued here instead of run.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        press(DialogInterface.BUTTON_POSITIVE);
        homeController.pause().stop().destroy();
        // Runs the queued work only after Home is destroyed, so the reply is handled with no live
        // activity, which is the case the following checks cover.
        held.forEach(Runnable::run);
        waitFor(() -> !settings.isLoggedIn());
        assertEquals(ActivityWelcome.class.getName(), started(home).getComponent().getClassName());
    }
}
