/*
 * Exercises the publish wizard on Home's third tab: attach photos, fill title, price and category,
 * then address and pincode, then submit. `openPublish()` must run first, since it signs in, grants
 * storage, builds Home through a controller and finds the `Fragment_Publish` instance that
 * `view()` reads. `attach()` fakes picking an image by delivering a chooser result inside a real
 * pause/stop/restart cycle. `publishWithPhotos()` walks every step and waits for the result
 * dialog. The tests cover photo slots kept in place, the three-ad quota, per-step validation and a
 * refused publish.
 */
package com.dravolin.store;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravolin.store.activity.ActivityHome;
import com.dravolin.store.fragment.Fragment_Publish;
import com.dravolin.store.toolbox.AppSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PublishTest extends AppTest {

    /**
     * Kept as a controller so tests and `attach()` can drive lifecycle transitions on the running
     * Home.
     */
    private ActivityController<ActivityHome> home;
    /**
     * Set by `openPublish()`; `view()` dereferences it, so nothing else may run before
     * `openPublish()`.
     */
    private Fragment_Publish publish;
    private String member;

    @Test
    public void publishedAdsWaitForApprovalWithTheirPhotosUntilTheQuotaIsUsed() throws Exception {
        openPublish();
        // Slots 1 and 3 with a gap in between, to see that uploads keep their slot numbers.
        String first = publishWithPhotos(R.id.publish_attach_1, R.id.publish_attach_3);
        assertEquals("Now please wait, your post will appear shortly...  ", dialogText());
        JSONObject ad = ad(member, first);
        // A newly published ad is expected at phase 2, waiting for approval.
        assertEquals(2, ad.getInt("product_phase"));
        // The city was never typed: picking pincode 110001 in `publishWithPhotos()` filled it, and
        // the state, for the ad.
        assertEquals("New Delhi", ad.getString("product_city"));
        assertEquals(200, status(ad.getString("product_image_1")));
        assertEquals(200, status(ad.getString("product_image_3")));

        String second = publishWithPhotos(R.id.publish_attach_2, R.id.publish_attach_4);
        ad = ad(member, second);
        // Slots 2 and 4 leave image 1 empty, so uploads are stored by slot, not compacted.
        assertEquals("", ad.getString("product_image_1"));
        assertEquals("Delhi", ad.getString("product_state"));
        assertEquals(200, status(ad.getString("product_image_4")));
        // The third publish succeeds and the fourth hits the limit: three ads per member, as the
        // count below confirms.
        publishWithPhotos(R.id.publish_attach_1, R.id.publish_attach_2);
        publishWithPhotos(R.id.publish_attach_1, R.id.publish_attach_2);
        assertEquals("You reach max. ads post limit, sorry.......", dialogText());
        assertEquals(3, ads(member).length());
        // Each Next fetched the pincodes again; each is still offered once.
        ListAdapter offered = ((AutoCompleteTextView) view(R.id.publish_edit_pincode)).getAdapter();
        int delhi = 0;
        for (int i = 0; i < offered.getCount(); i++) if ("110001".equals(offered.getItem(i))) delhi++;
        // Counts entries equal to "110001" in the pincode adapter; it must be one, so refetching
        // on each Next does not duplicate suggestions.
        assertEquals(1, delhi);
    }

    @Test
    public void nextNeedsTwoImagesHoweverOftenTheScreenResumes() throws Exception {
        openPublish();
        attach(R.id.publish_attach_1);
        // Pausing and resuming twice must neither drop nor double the one attached image.
        home.pause().resume().pause().resume();
        next();
        assertEquals("Add at lease 2 high resolution images !!!", ShadowToast.getTextOfLatestToast());
        // With one image, Next shows the toast and keeps the attach step visible.
        assertTrue(view(R.id.publish_attach).isShown());
        attach(R.id.publish_attach_4);
        next();
        // A second image in slot 4 is enough to move on to the description step.
        assertTrue(view(R.id.publish_description).isShown());
    }

    @Test
    public void emptyFieldsAndARefusedPublishKeepTheForm() throws Exception {
        openPublish();
        attach(R.id.publish_attach_1);
        attach(R.id.publish_attach_2);
        // The first Next passes the two images; the second, with an empty title, is refused.
        next();
        next();
        assertEquals("Add product title....", ShadowToast.getTextOfLatestToast());
        assertEquals("Add title here...", ((EditText) view(R.id.publish_edit_title)).getError().toString());
        text(R.id.publish_edit_title, "Lamp");
        text(R.id.publish_edit_price, "900");
        text(R.id.publish_edit_desc, "Brass");
        next();
        assertEquals("Select product category...", ShadowToast.getTextOfLatestToast());
        ((Spinner) view(R.id.publish_spinner)).setSelection(1);
        next();
        text(R.id.publish_edit_address, "12 Park Street");
        text(R.id.publish_edit_pincode, "110001");
        text(R.id.publish_edit_city, "New Delhi");
        // The state field is still empty, so the address step refuses with its own toast.
        next();
        assertEquals("Add your/product state....", ShadowToast.getTextOfLatestToast());
        text(R.id.publish_edit_state, "Delhi");
        text(R.id.publish_edit_country, "India");
        // Swapping in a member id the backend does not know makes the final publish fail
        // server-side.
        AppSettings.getInstance(home.get()).setMemberId("unknown" + UUID.randomUUID().toString().substring(0, 8));
        next();
        waitFor(() -> "Something went wrong, try later".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure toast the wizard stays on the detail step instead of being reset.
        assertTrue(view(R.id.publish_detail).isShown());
    }

    /** Signs in a new member, grants storage and opens Home's publish tab. */
    private void openPublish() {
        signIn(newPhone(), "Ravi");
        member = AppSettings.getInstance(RuntimeEnvironment.getApplication()).getMemberId();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        home = Robolectric.buildActivity(ActivityHome.class).setup();
        ((ViewPager) home.get().findViewById(R.id.viewpager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        for (Fragment f : home.get().getSupportFragmentManager().getFragments())
            if (f instanceof Fragment_Publish) publish = (Fragment_Publish) f;
        assertNotNull(publish);
    }

    /** Fills the wizard with the given image slots and a fresh title, publishes and returns the title. */
    private String publishWithPhotos(int... slots) throws Exception {
        for (int slot : slots) attach(slot);
        next();
        // The pincode suggestions arrive after the first Next, so the adapter is awaited before it
        // is used.
        AutoCompleteTextView pincode = (AutoCompleteTextView) view(R.id.publish_edit_pincode);
        waitFor(() -> pincode.getAdapter() != null);
        // A fresh random title keeps each ad distinguishable in the backend lookups.
        String title = "Lamp " + UUID.randomUUID().toString().substring(0, 8);
        text(R.id.publish_edit_title, title);
        text(R.id.publish_edit_price, "1500");
        text(R.id.publish_edit_desc, "Brass desk lamp");
        ((Spinner) view(R.id.publish_spinner)).setSelection(2);
        next();
        text(R.id.publish_edit_address, "12 Park Street");
        // A throwaway `ListView` carries the adapter, so the item-click listener gets a parent
        // whose item 0 is a suggestion. This mimics choosing the first suggestion, which fills
        // city and state.
        ListView list = new ListView(home.get());
        list.setAdapter(pincode.getAdapter());
        pincode.setText("110001");
        pincode.getOnItemClickListener().onItemClick(list, null, 0, 0);
        // Clearing earlier dialogs means the wait below sees only the dialog that publishing
        // opens.
        ShadowDialog.reset();
        next();
        // Both outcomes, success and quota limit, end in an `AlertDialog`, which is why
        // `dialogText()` can read either.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return title;
    }

    private void attach(int slot) throws Exception {
        // Clicking a slot opens a source dialog; item 0 leads to an image chooser started for a
        // result.
        view(slot).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent chooser = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        // Home is paused and stopped before the result is delivered, then restarted. That is the
        // order when the user really leaves for a picker and comes back.
        home.pause().stop();
        // Every attached image is a 64 px PNG file handed back as the data URI.
        shadowOf(home.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(64))));
        home.restart().start().resume();
    }

    private View view(int id) {
        return publish.getView().findViewById(id);
    }

    private void text(int id, String value) {
        ((EditText) view(id)).setText(value);
    }

    private void next() {
        view(R.id.publish_next_btn).performClick();
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** HTTP status of an uploaded file on the backend. */
    private static int status(String path) throws Exception {
        return ((HttpURLConnection) new URL("http://www.marketplace.example/beta/" + path).openConnection()).getResponseCode();
    }
}
