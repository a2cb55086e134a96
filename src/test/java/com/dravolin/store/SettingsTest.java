/*
 * Covers the notifications screen, the settings switches, the settings entries that open pages,
 * and the feedback form. `PreferenceNotification` is the store the notifications screen lists
 * from; tests write to it directly, then reload or refresh the screen. `ActivityFunction` shows a
 * framework fragment in `frame_container` chosen by its `EXTRA_TYPE` extra. These tests use 6 for
 * the settings page and 5 for the feedback form. Dialog results are applied by pressing a button
 * and then idling the main looper.
 */
package com.dravolin.store;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dravolin.store.activity.ActivityFunction;
import com.dravolin.store.activity.ActivityHome;
import com.dravolin.store.activity.ActivityNotification;
import com.dravolin.store.activity.ActivityWelcome;
import com.dravolin.store.fragment.Fragment_About_Us;
import com.dravolin.store.fragment.Fragment_Ad_Policy;
import com.dravolin.store.fragment.Fragment_Feedback;
import com.dravolin.store.fragment.Fragment_General;
import com.dravolin.store.fragment.Fragment_Privacy;
import com.dravolin.store.fragment.Fragment_Settings;
import com.dravolin.store.model.ItemNotification;
import com.dravolin.store.preference.PreferenceNotification;
import com.dravolin.store.toolbox.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    /** Signs a new member in and picks the Home menu item; returns the screen it starts. */
    private static <T extends android.app.Activity> T fromHome(int menuItem, Class<T> type) {
        signIn(newPhone(), "Sam");
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        shadowOf(home).clickMenuItem(menuItem);
        return launch(type, started(home));
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles after the click so the dialog's handler and any list update have run before
        // assertions.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only id and title are set; ids matter because removal is by id.
     */
    private static ItemNotification notice(long id, String title) {
        ItemNotification n = new ItemNotification();
        n._id = id;
        n._title = title;
        return n;
    }

    /**
     * Uses the framework fragment manager, since these pages are `android.app.Fragment`s.
     */
    private static Fragment page(ActivityFunction screen) {
        return screen.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void notificationsAreListedRemovedOneByOneAndCleared() {
        PreferenceNotification store = new PreferenceNotification();
        Context app = RuntimeEnvironment.getApplication();
        store.addNotification(app, notice(1, "Ad approved"));
        store.addNotification(app, notice(2, "New message"));
        store.addNotification(app, notice(3, "Ad rejected"));
        ActivityNotification screen = fromHome(R.id.action_notification, ActivityNotification.class);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        // Added after the screen is open, so only the reload action can bring the count from 3 to
        // 4.
        store.addNotification(app, notice(4, "Ad approved again"));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_reload));
        assertEquals(4, list.getAdapter().getItemCount());
        ShadowLooper.idleMainLooper();

        // Long-pressing position 1 and confirming removes "New message". Assertions on the stored
        // list then expect insertion order kept for the rest.
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, list.getAdapter().getItemCount());
        List<ItemNotification> stored = store.loadNotifications(screen);
        assertEquals("Ad approved", stored.get(0)._title);
        assertEquals("Ad rejected", stored.get(1)._title);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));
        // Clearing is confirmed with the negative button; the list and the store must both end
        // empty.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(store.loadNotifications(screen).isEmpty());
    }

    @Test
    public void emptyNotificationStore() {
        ActivityNotification screen = Robolectric.buildActivity(ActivityNotification.class).setup().get();
        // Nothing was ever stored, so the screen shows its error view instead of a list.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.error_view).getVisibility());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));
        press(DialogInterface.BUTTON_NEGATIVE);
        PreferenceNotification store = new PreferenceNotification();
        // Clearing an empty store leaves `loadNotifications` returning null, whereas removing the
        // last entry later yields an empty list.
        assertNull(store.loadNotifications(screen));
        store.addNotification(screen, notice(7, "Only"));
        // `onRefresh` rereads the store, so the one added notice appears without reopening the
        // screen.
        screen.onRefresh();
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // Removing an id not present, 8, leaves the single entry untouched.
        store.removeNotification(screen, 8);
        assertEquals(1, store.loadNotifications(screen).size());
        store.removeNotification(screen, 7);
        assertTrue(store.loadNotifications(screen).isEmpty());
    }

    @Test
    public void settingsSwitchesChangeWhatAppSettingsReports() {
        ActivityFunction screen = fromHome(R.id.action_settings, ActivityFunction.class);
        PreferenceFragment settingsPage = (Fragment_Settings) page(screen);
        ListView list = settingsPage.getView().findViewById(android.R.id.list);
        AppSettings settings = AppSettings.getInstance(screen);
        // All three switches default to on for a new member.
        assertTrue(settings.isAutoNightMode() && settings.isNightMode() && settings.isNotificationEnabled());
        for (String key : new String[]{"auto_night_mode", "night_mode", "notification_mode"}) {
            Preference pref = settingsPage.findPreference(key);
            // The preference's row position is found by identity and clicked, toggling it as a tap
            // would.
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i) == pref) list.performItemClick(null, i, i);
            }
        }
        assertFalse(settings.isAutoNightMode());
        assertFalse(settings.isNightMode());
        assertFalse(settings.isNotificationEnabled());
        // The notification switch's summary follows its state.
        assertEquals("Notification : inactive", settingsPage.findPreference("notification_mode").getSummary());
        // A dialog is still open after the toggles; its positive button starts `ActivityWelcome`.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ActivityWelcome.class.getName(), started(screen).getComponent().getClassName());
    }

    @Test
    public void settingsEntriesOpenTheirPages() {
        ActivityFunction settings = Robolectric.buildActivity(ActivityFunction.class,
                new Intent().putExtra("EXTRA_TYPE", 6)).setup().get();
        PreferenceFragment settingsPage = (PreferenceFragment) page(settings);
        // Keys, fragment classes and titles are matched by index; for example, "terms_services"
        // opens `Fragment_About_Us` titled "About Us".
        String[] keys = {"ads_policy", "privacy_policy", "general_faq", "terms_services", "help_desk"};
        Class<?>[] pages = {Fragment_Ad_Policy.class, Fragment_Privacy.class, Fragment_General.class,
                Fragment_About_Us.class, Fragment_Feedback.class};
        String[] titles = {"Ads Policy", "Privacy Policy", "General F.A.Q", "About Us", "Helpdesk"};
        for (int i = 0; i < keys.length; i++) {
            Preference pref = settingsPage.findPreference(keys[i]);
            // Calls the click listener directly; each starts a new `ActivityFunction`, which is
            // launched from the started intent.
            pref.getOnPreferenceClickListener().onPreferenceClick(pref);
            ActivityFunction screen = launch(ActivityFunction.class, started(settings));
            assertEquals(pages[i], page(screen).getClass());
            assertEquals(titles[i], screen.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void feedbackIsSentAndItsResultShown() {
        ActivityController<ActivityFunction> controller = Robolectric.buildActivity(ActivityFunction.class,
                new Intent().putExtra("EXTRA_TYPE", 5)).setup();
        View form = page(controller.get()).getView();
        EditText message = form.findViewById(R.id.feedback_edittext);
        message.setText("Search finds nothing for bikes");
        form.findViewById(R.id.feedback_button).performClick();
        waitFor(() -> "Feedback sent".equals(ShadowToast.getTextOfLatestToast()));
        // A successful send clears the message field.
        assertEquals("", message.getText().toString());

        // Sent again, and the screen left before the answer: the answer is still told
        message.setText("Nor for cars");
        form.findViewById(R.id.feedback_button).performClick();
        // Resetting toasts here means the wait below can only match the toast from this second
        // send.
        ShadowToast.reset();
        // The activity is destroyed before the answer, yet the result toast must still be shown.
        controller.pause().stop().destroy();
        waitFor(() -> "Feedback sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void feedbackWithoutMessageIsRefused() {
        ActivityFunction screen = Robolectric.buildActivity(ActivityFunction.class,
                new Intent().putExtra("EXTRA_TYPE", 5)).setup().get();
        View form = page(screen).getView();
        EditText message = form.findViewById(R.id.feedback_edittext);
        form.findViewById(R.id.feedback_button).performClick();
        // An empty message is stopped locally with a field error and no request.
        assertEquals("Add your message here...", message.getError().toString());
        message.setText("   ");
        form.findViewById(R.id.feedback_button).performClick();
        // Whitespace passes the local check but the send fails, and the typed text is kept.
        waitFor(() -> "Feedback not sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("   ", message.getText().toString());
    }
}
