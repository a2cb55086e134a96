/*
 * Robolectric tests that drive the chat feature end to end. Members are signed in one after
 * another with the inherited AppTest helpers. The message screen writes each message under both
 * members' Messages paths and writes an Inbox row for each side. The tests then follow those
 * writes through the home inbox list, the seller profile reached from a message avatar, and the
 * hourly notification alarm and receiver. The member signed in last is the one the app acts for,
 * so each test orders its sign-ins to pick the sender and the receiver. Random tokens keep each
 * test's texts and ids apart from rows other tests leave in the database. Helpers read the
 * database by waiting for a listener's first snapshot, and they force list layout so rows can be
 * read.
 */
package com.dravolin.store;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dravolin.store.activity.ActivityHome;
import com.dravolin.store.activity.ActivityMessages;
import com.dravolin.store.activity.ActivityProfile;
import com.dravolin.store.fragment.Fragment_Inbox;
import com.dravolin.store.model.ItemInboxList;
import com.dravolin.store.model.ItemMessages;
import com.dravolin.store.model.ItemNotification;
import com.dravolin.store.preference.PreferenceNotification;
import com.dravolin.store.services.NotificationReceiver;
import com.dravolin.store.services.NotificationService;
import com.dravolin.store.toolbox.AppSettings;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTest {

    @Test
    public void memberSendsTextWithProductToOtherMember() {
        // B signs in first and A last, so A is the signed-in sender and B is the other member of
        // the chat.
        String idB = member(newPhone(), "B"), idA = member(newPhone(), "A"), text = "Still for sale? " + token();
        ActivityMessages chat = chat(idB, "B", 42);
        send(chat, text);

        // The same message must appear in both copies of the thread, idA/idB and idB/idA, with the
        // sender id and the product id and title taken from the chat's extras.
        for (String path : new String[]{idA + "/" + idB, idB + "/" + idA}) {
            List<DataSnapshot> thread = children("Database/Messages/" + path);
            assertEquals(1, thread.size());
            ItemMessages message = thread.get(0).getValue(ItemMessages.class);
            assertEquals(text, message.getMsg_text());
            assertEquals(idA, message.getMsg_suid());
            assertEquals(42, message.getMsg_pid());
            assertEquals("Brass lamp", message.getMsg_ptitle());
        }
        // The receiver's row names the sender and is flagged for notification. The sender's own
        // row names the other member and is not flagged.
        ItemInboxList theirs = stored("Database/Inbox/" + idB + "/" + idA).getValue(ItemInboxList.class);
        assertEquals("A", theirs.getMsg_sname());
        assertEquals(text, theirs.getMsg_text());
        assertTrue(theirs.isNotification());
        ItemInboxList mine = stored("Database/Inbox/" + idA + "/" + idB).getValue(ItemInboxList.class);
        assertEquals("B", mine.getMsg_sname());
        assertFalse(mine.isNotification());
        // The sent text also shows at once as the first row of the open chat list.
        assertEquals(text, text(row(chat.findViewById(R.id.recycler_view), 0), R.id.admin_comment));
    }

    @Test
    public void inboxOpensConversationRepliesAndDeletesIt() {
        // B's phone is kept so B can sign back in as the receiver after A has sent.
        String phoneB = newPhone(), idB = member(phoneB, "B"), idA = member(newPhone(), "A");
        String text = "Hello " + token(), reply = "Hi back " + token();
        send(chat(idB, "B", 0), text);

        signIn(phoneB, "B");
        // A time that can't be read shows as none, in the inbox and in the chat
        FirebaseDatabase.getInstance().getReference("Database/Inbox/" + idB + "/" + idA + "/msg_time").setValue("soon");
        // Key of the only message in B's copy of the thread, whose time is overwritten next so
        // both screens get an unreadable time.
        String first = children("Database/Messages/" + idB + "/" + idA).get(0).getKey();
        FirebaseDatabase.getInstance().getReference("Database/Messages/" + idB + "/" + idA + "/" + first + "/msg_time").setValue("soon");
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        RecyclerView inbox = inbox(home);
        waitFor(() -> inbox.getAdapter().getItemCount() == 1);
        assertEquals("A", text(row(inbox, 0), R.id.user_name));
        assertEquals(text, text(row(inbox, 0), R.id.user_message));
        // The unreadable "soon" time shows as an empty string, not as an error or a stale value.
        assertEquals("", text(row(inbox, 0), R.id.user_timing));
        row(inbox, 0).performClick();
        // Tapping the inbox row starts the chat with the other member's id in sender_id.
        Intent open = started(home);
        assertEquals(idA, open.getStringExtra("sender_id"));
        ActivityMessages chat = launch(ActivityMessages.class, open);
        RecyclerView messages = chat.findViewById(R.id.recycler_view);
        waitFor(() -> messages.getAdapter().getItemCount() == 1);
        assertEquals("", text(row(messages, 0), R.id.user_timing));
        // B replies from the opened chat. A's copy then holds two messages in send order, and A's
        // inbox row names B and is flagged again.
        send(chat, reply);
        List<DataSnapshot> thread = children("Database/Messages/" + idA + "/" + idB);
        assertEquals(2, thread.size());
        assertEquals(reply, thread.get(1).getValue(ItemMessages.class).getMsg_text());
        ItemInboxList back = stored("Database/Inbox/" + idA + "/" + idB).getValue(ItemInboxList.class);
        assertEquals("B", back.getMsg_sname());
        assertEquals(reply, back.getMsg_text());
        assertTrue(back.isNotification());

        // A held press asks to remove the row and opens no chat
        long down = SystemClock.uptimeMillis();
        // Down and up at the same point with a one-second idle between them, which outlasts the
        // long-press timeout, so the press counts as held rather than as a tap.
        row(inbox, 0).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        row(inbox, 0).dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        // Drains every intent Home started and requires that none names a component, so the held
        // press opened no screen.
        for (Intent next; (next = started(home)) != null; ) assertNull(next.getComponent());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(stored("Database/Inbox/" + idB + "/" + idA).exists());
    }

    @Test
    public void messageAvatarOpensSellerProfileWithLiveAdsAndStatus() throws Exception {
        String phoneB = newPhone(), idB = member(phoneB, "B"), idA = member(newPhone(), "A"), title = "Lamp " + token();
        // A publishes an ad with one 64-pixel PNG in category 3, and it is approved so it counts
        // as live.
        admin("approve", publishAd(idA, new File[]{png(64)}, "pro_title", title, "pro_category", "3", "pro_price", "500"));
        Robolectric.buildActivity(ActivityHome.class).setup(); // A's Home marks A "Active Now"
        // A, still signed in, messages B, so B's thread holds one message from A.
        send(chat(idB, "B", 0), "Want it?");

        signIn(phoneB, "B");
        ActivityMessages chat = chat(idA, "A", 0);
        RecyclerView thread = chat.findViewById(R.id.recycler_view);
        waitFor(() -> thread.getAdapter().getItemCount() == 1);
        // The avatar of A's message starts the profile activity, which is launched here from the
        // started intent.
        row(thread, 0).findViewById(R.id.user_logo).performClick();
        ActivityProfile profile = launch(ActivityProfile.class, started(chat));
        RecyclerView ads = profile.findViewById(R.id.recycler_view);
        // The adapter is null until the profile's ad list answers, so the wait checks for null
        // first.
        waitFor(() -> ads.getAdapter() != null && ads.getAdapter().getItemCount() == 1);
        assertEquals(title, text(row(ads, 0), R.id.search_title));
        // In the header, child 0 holds the member's name and child 1 the status that A's earlier
        // Home run wrote.
        HeaderView header = profile.findViewById(R.id.float_header_view);
        waitFor(() -> "Active Now".equals(((TextView) header.getChildAt(1)).getText().toString()));
        assertEquals("A", ((TextView) header.getChildAt(0)).getText().toString());
    }

    @Test
    public void hourlyAlarmAnnouncesApprovedAdAndNewMessage() throws Exception {
        // A's phone is kept because A must be the signed-in member when notifications are checked.
        String phoneA = newPhone(), idA = member(phoneA, "A"), title = "Chair " + token();
        admin("approve", publishAd(idA, new File[]{png(64)}, "pro_title", title, "pro_category", "3", "pro_price", "500"));
        String idB = member(newPhone(), "B");
        send(chat(idA, "A", 0), "Is the chair free?");
        signIn(phoneA, "A");

        // Starting the service schedules the alarm that is read back next.
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // A wake-up alarm that repeats every 60 × 60 × 1000 = 3,600,000 ms, that is, hourly.
        assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
        // The receiver is fired directly with the intent the alarm would deliver, rather than by
        // advancing the clock.
        new NotificationReceiver().onReceive(app(), shadowOf(alarm.operation).getSavedIntent());

        // The receiver writes to the database asynchronously, so the test waits on the ad's
        // product_notify before reading the stored notes.
        waitFor(() -> ad(idA, title).getString("product_notify").equals("PPP"));
        assertEquals(1, ad(idA, title).getInt("product_phase"));
        // The notes come back sorted, so the advert entry comes before the inbox entry whatever
        // order they were announced in.
        assertEquals(Arrays.asList("advert:" + title + ":Ad Approved : Your ad post is live now", "inbox:B:Is the chair free?"), notes());
        // Notification id 2 carries the ad title and id 1 carries the message sender's name.
        assertEquals(title, shown(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("B", shown(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // After announcing B's message, the receiver clears the notification flag on A's inbox
        // row.
        assertEquals(false, stored("Database/Inbox/" + idA + "/" + idB + "/notification").getValue());
    }

    @Test
    public void receiverAnnouncesRejectionAndEachUnreadConversationOnce() throws Exception {
        String id = member(newPhone(), "A"), title = "Desk " + token(), b = "b-" + token(), c = "c-" + token();
        // This time the ad is rejected, and product_phase ends at 3 where an approved ad ends at
        // 1.
        admin("reject", publishAd(id, new File[]{png(64)}, "pro_title", title, "pro_category", "3", "pro_price", "500"));
        // Two unread rows, B and C, plus one read row D. Only unread rows may be announced, so D
        // must not appear in the notes.
        inboxRow(id, b, "B", true);
        inboxRow(id, c, "C", true);
        FirebaseDatabase.getInstance().getReference("Database/Inbox/" + id + "/" + c + "/msg_time").setValue("soon");
        inboxRow(id, "d-" + token(), "D", false);
        // An empty intent is enough, because this test exercises what the receiver reads from the
        // database and not the alarm's extras.
        new NotificationReceiver().onReceive(app(), new Intent());

        waitFor(() -> ad(id, title).getString("product_notify").equals("PPP"));
        assertEquals(3, ad(id, title).getInt("product_phase"));
        assertEquals(Arrays.asList("advert:" + title + ":Ad Rejected : Your ad post is not valid", "inbox:B:Hi from B",
                "inbox:C:Hi from C"), notes());
        // Notification id 1 ends up showing C, and its content intent carries C's id in sender_id.
        assertEquals("C", shown(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(c, shadowOf(shown(1).contentIntent).getSavedIntent().getStringExtra("sender_id"));
        // C's time can't be read, so its entry has none rather than B's
        for (ItemNotification n : new PreferenceNotification().loadNotifications(app()))
            if (n.get_type().equals("inbox")) assertEquals(n.get_title().equals("C") ? "" : "Just now", n.get_date());
    }

    @Test
    public void repeatedRunsAnnounceANewMessageOnce() {
        String id = member(newPhone(), "A");
        // Three runs with nothing to announce come first. Each row added afterwards must still
        // produce exactly one note, not one per run.
        for (int run = 0; run < 3; run++) {
            new NotificationReceiver().onReceive(app(), new Intent());
            // Idling the main looper lets each run's posted work finish before the next run
            // starts.
            ShadowLooper.idleMainLooper();
        }
        inboxRow(id, "b-" + token(), "B", true);
        ShadowLooper.idleMainLooper();
        inboxRow(id, "c-" + token(), "C", true);
        ShadowLooper.idleMainLooper();
        // Each conversation is announced once even though the receiver ran three times, and id 1
        // then shows C, the later row.
        assertEquals(Arrays.asList("inbox:B:Hi from B", "inbox:C:Hi from C"), notes());
        assertEquals("C", shown(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void inboxShowsEmptyViewUntilAConversationArrives() {
        String id = member(newPhone(), "C");
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        RecyclerView inbox = inbox(home);
        // The empty view is not inside the list; it sits under the list's grandparent.
        View empty = ((View) inbox.getParent().getParent()).findViewById(R.id.error_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // With no conversations yet, the empty view is shown and the list is hidden.
        assertEquals(View.GONE, inbox.getVisibility());
        // Pulls to refresh leave one listener, so a change refills the list once
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof Fragment_Inbox) for (int pull = 0; pull < 2; pull++) ((Fragment_Inbox) f).onRefresh();
        // A one-element array, so the anonymous observer can count how many times the adapter is
        // refilled.
        int[] refills = {0};
        inbox.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refills[0]++;
            }
        });
        // Even a row whose notification flag is false fills the list and swaps the two views.
        inboxRow(id, "someone", "D", false);
        waitFor(() -> inbox.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.getVisibility());
        // Exactly one refill despite two refreshes; a second listener would have made this 2.
        assertEquals(1, refills[0]);
    }

    @Test
    public void timeDifferenceWordsEachBoundary() {
        // Boundary pairs in seconds before now. For example, 119 s is under two whole minutes and
        // reads "1 minute ago", while 86399 s is just short of a day and reads "23 hours ago". A
        // time 30 s in the future (-30) also reads "Just now".
        long[] seconds = {-30, 59, 60, 119, 120, 3599, 3600, 86399, 86400, 29 * 86400, 30 * 86400, 60 * 86400, 365 * 86400, 730 * 86400};
        String[] words = {"Just now", "Just now", "1 minute ago", "1 minute ago", "2 minutes ago", "59 minutes ago", "1 hour ago",
                "23 hours ago", "1 day ago", "29 days ago", "1 month ago", "2 months ago", "1 year ago", "2 years ago"};
        Date now = new Date();
        for (int i = 0; i < seconds.length; i++) {
            // The earlier date is now minus the seconds times 1000 ms, so both dates share one
            // "now" and the boundaries are exact.
            assertEquals(words[i], new TimeDifference(now, new Date(now.getTime() - seconds[i] * 1000)).getDifference());
        }
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String token() {
        // The first eight characters of a random UUID, which are hex digits because the first dash
        // comes at index 8.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    private static String member(String phone, String name) {
        // Signing in changes the current member, so the member signed in last is the one the next
        // screens act for.
        signIn(phone, name);
        return AppSettings.getInstance(app()).getMemberId();
    }

    /** The chat screen with the other member, opened with the extras a product page sends. */
    private static ActivityMessages chat(String otherId, String otherName, int productId) {
        // The product title is always "Brass lamp", which the first test expects to find stored on
        // each message.
        return launch(ActivityMessages.class, new Intent(app(), ActivityMessages.class)
                .putExtra("sender_id", otherId).putExtra("sender_nam", otherName).putExtra("sender_pic", "")
                .putExtra("sender_addr", "").putExtra("product_id", productId).putExtra("product_title", "Brass lamp")
                .putExtra("product_desc", "Old").putExtra("product_price", "500").putExtra("product_image", "lamp.png"));
    }

    private static void send(ActivityMessages chat, String text) {
        ((EditText) chat.findViewById(R.id.message_text)).setText(text);
        chat.findViewById(R.id.message_send).performClick();
        // Idling runs the work the click posted, so the database writes are visible when the
        // caller reads them.
        ShadowLooper.idleMainLooper();
    }

    /** Home's Message tab: the list of Fragment_Inbox. */
    private static RecyclerView inbox(ActivityHome home) {
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Switching the pager to tab 1 and idling ensures the inbox fragment and its view exist
        // before the search below.
        ShadowLooper.idleMainLooper();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment_Inbox) return f.getView().findViewById(R.id.recycler_view);
        }
        throw new AssertionError("no inbox tab");
    }

    /** The row view at the position, once the list is laid out. */
    private static View row(RecyclerView list, int position) {
        waitFor(() -> {
            // A RecyclerView creates view holders only during layout, so the list is measured and
            // laid out at 480 × 1600 on every poll until the position is bound.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** What the Firebase stand-in holds at the path now. */
    private static DataSnapshot stored(String path) {
        // A one-element array so the listener can hand its snapshot back to this method.
        DataSnapshot[] got = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Only the first snapshot is kept, so a later change cannot replace the value
                // being returned.
                if (got[0] == null) got[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> got[0] != null);
        return got[0];
    }

    private static List<DataSnapshot> children(String path) {
        List<DataSnapshot> list = new ArrayList<>();
        // Children are copied in the order the snapshot gives them, which the tests index into.
        for (DataSnapshot child : stored(path).getChildren()) list.add(child);
        return list;
    }

    /** An inbox row as a message from the other member leaves it. */
    private static void inboxRow(String owner, String other, String name, boolean unread) {
        ItemInboxList row = new ItemInboxList();
        row.setMsg_suid(other);
        row.setMsg_sname(name);
        row.setMsg_text("Hi from " + name);
        // The current time in the format this test writes, so the receiver can word the entry as
        // "Just now".
        row.setMsg_time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // The unread flag decides whether the receiver announces the row.
        row.setNotification(unread);
        FirebaseDatabase.getInstance().getReference("Database/Inbox/" + owner + "/" + other).setValue(row);
    }

    /** The stored notification list as sorted "type:title:subtitle". */
    private static List<String> notes() {
        List<String> notes = new ArrayList<>();
        for (ItemNotification n : new PreferenceNotification().loadNotifications(app())) {
            notes.add(n.get_type() + ":" + n.get_title() + ":" + n.get_subtitle());
        }
        // Sorting makes comparisons independent of the order in which the receiver stored its
        // notes.
        Collections.sort(notes);
        return notes;
    }

    private static Notification shown(int id) {
        // Returns the notification posted under that id, as recorded by the shadow
        // NotificationManager.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }
}
