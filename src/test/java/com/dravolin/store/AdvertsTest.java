/*
 * Robolectric tests for Home's "my adverts" tab and the ad edit screen. Ads are created straight
 * on the backend by post() and can be approved through admin(). Then openAdverts() builds a fresh
 * Home, and row() finds list rows by title. home and list are shared fields set by openAdverts, so
 * it must run before row, startedUpdate and the list assertions. Results are checked both in the
 * list and through the backend's owner listing. submitted() drives the three-step edit form and
 * waits for its closing dialog.
 */
package com.dravolin.store;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravolin.store.activity.ActivityHome;
import com.dravolin.store.activity.ActivityUpdate;
import com.dravolin.store.fragment.Fragment_Adverts;
import com.dravolin.store.toolbox.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.UUID;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

public class AdvertsTest extends AppTest {

    private ActivityHome home;
    private RecyclerView list;

    @Test
    public void myAdvertsListTheMembersAdsWithTheirStatus() throws Exception {
        signIn(newPhone(), "Meera");
        // Only the first ad is approved, so the list holds one ad of each status.
        String live = post("Chair"), waiting = post("Table");
        admin("approve", ad(member(), live).getString("product_id"));
        openAdverts();
        assertEquals(2, list.getAdapter().getItemCount());
        // Status is read as the colour of the row's status image: green is expected for the
        // approved ad and orange for the one left pending.
        assertEquals(home.getColor(android.R.color.holo_green_light), status(row(live)));
        assertEquals(home.getColor(android.R.color.holo_orange_light), status(row(waiting)));
    }

    @Test
    public void editingAnAdChangesItsTitleAndSendsItBackForApproval() throws Exception {
        signIn(newPhone(), "Meera");
        String title = post("Chair");
        admin("approve", ad(member(), title).getString("product_id"));
        openAdverts();
        menu(row(title), R.id.action_update_advert);
        // Robolectric only records started activities, so the edit screen is launched by hand from
        // the intent that the menu click started.
        ActivityUpdate update = launch(ActivityUpdate.class, startedUpdate());
        EditText edit = update.findViewById(R.id.publish_edit_title);
        assertEquals(title, edit.getText().toString());
        edit.setText(title + " in teak");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        update.findViewById(R.id.publish_attach_1).performClick();
        // The attach click starts a picker for a result. Answering it with a file Uri gives the
        // form a new photo.
        shadowOf(update).receiveResult(shadowOf(update).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png(64))));
        Dialog first = submitted(update);
        // The ad is found by its new title with phase 2 expected, and the member still has a
        // single ad, so the edit changed the existing ad rather than adding one.
        assertEquals(2, ad(member(), title + " in teak").getInt("product_phase"));
        assertEquals(1, ads(member()).length());

        // The emptied form filled again and sent from the same screen, without a new photo
        int[] fields = {R.id.publish_edit_title, R.id.publish_edit_price, R.id.publish_edit_desc, R.id.publish_edit_address,
                R.id.publish_edit_pincode, R.id.publish_edit_city, R.id.publish_edit_state, R.id.publish_edit_country};
        // The same digits go into every field, the title included, so the second ad is then found
        // by the title 400001.
        for (int field : fields) ((EditText) update.findViewById(field)).setText("400001");
        // A different dialog object shows that the second submit brought up its own confirmation,
        // not the first one still on screen.
        assertNotSame(first, submitted(update));
        assertEquals(2, ad(member(), "400001").getInt("product_phase"));
    }

    /** Presses Next through the three steps and returns the "uploaded" dialog once shown. */
    private static Dialog submitted(ActivityUpdate update) {
        // Taken before submitting, so the wait accepts only a dialog that this submit showed.
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 3; i++) update.findViewById(R.id.publish_next_btn).performClick();
        // Because && binds tighter than ||, this reads as: the network toast, or else a new
        // AlertDialog whose message starts with "Now please wait". The toast ends the wait early
        // so the assertion below can report it.
        waitFor(() -> "Network Error".equals(ShadowToast.getTextOfLatestToast()) || ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString().startsWith("Now please wait"));
        assertNotEquals("Network Error", ShadowToast.getTextOfLatestToast());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void deletingAnAdRemovesItFromBackendAndList() throws Exception {
        signIn(newPhone(), "Meera");
        String title = post("Chair");
        openAdverts();
        // The test expects the confirm dialog's negative button to carry out the delete.
        menu(row(title), R.id.action_remove_advert);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "Product deleted".equals(ShadowToast.getTextOfLatestToast()));
        // The list and the backend must both be empty, since this member posted only this one ad.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, ads(member()).length());
    }

    /** Opens Home's "my adverts" tab and waits for its list. */
    private void openAdverts() {
        // A fresh Home on each call, so the list shows the backend as it is now.
        home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(3);
        // Idling lets the page change attach the fragment, so its view can be searched.
        ShadowLooper.idleMainLooper();
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof Fragment_Adverts) list = f.getView().findViewById(R.id.recycler_view);
        // If no Fragment_Adverts was found, list stays null and the condition throws, which
        // waitFor turns into an AssertionError.
        waitFor(() -> list.getAdapter() != null);
    }

    /** The list row showing the title, once laid out. */
    private View row(String title) {
        // A one-slot array, because the lambda cannot assign a local variable. Only rows already
        // laid out as children are searched, and a later matching row replaces an earlier one.
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (((TextView) row.findViewById(R.id.search_title)).getText().toString().equals(title)) found[0] = row;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static int status(View row) {
        // Fails with a ClassCastException if the status image holds anything other than a
        // ColorDrawable.
        return ((ColorDrawable) ((ImageView) row.findViewById(R.id.status_image)).getDrawable()).getColor();
    }

    /** Opens the row's overflow menu and picks the item. */
    private static void menu(View row, int item) {
        row.findViewById(R.id.search_more).performClick();
        // The overflow menu shows in a popup whose content is a ListView of MenuItems. If no item
        // has the id, nothing is clicked.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == item) items.performItemClick(null, i, 0);
    }

    private Intent startedUpdate() {
        // Each call to started() takes one intent off the queue, so intents for other screens that
        // come before the edit screen are consumed and lost.
        for (Intent next; (next = started(home)) != null; )
            if (ActivityUpdate.class.getName().equals(next.getComponent().getClassName())) return next;
        throw new AssertionError("edit screen not started");
    }

    private static String member() {
        // The id that signIn stored, read from the instance tied to the application context.
        return AppSettings.getInstance(RuntimeEnvironment.getApplication()).getMemberId();
    }

    /** Publishes an ad with one photo for the signed-in member straight to the backend; returns its title. */
    private static String post(String word) throws Exception {
        // The random eight-character suffix keeps titles unique on the shared backend, since ad()
        // returns the first ad with a title and row() returns the last matching row.
        String title = word + " " + UUID.randomUUID().toString().substring(0, 8);
        publishAd(member(), new File[]{png(64)}, "pro_title", title, "pro_category", "3",
                "pro_price", "900", "pro_description", "Teak wood", "pro_keyword", "wood", "pro_address", "5 MG Road",
                "pro_pincode", "400001", "pro_city", "Mumbai", "pro_state", "Maharashtra", "pro_country", "India");
        return title;
    }
}
