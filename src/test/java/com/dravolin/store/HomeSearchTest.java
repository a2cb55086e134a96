/*
 * Robolectric tests for the home category tab and the search screen. Each test publishes and
 * approves ads through the inherited helpers, then finds them through the category grid, the
 * keyword box and its suggestions, or the filter dialog. Every title starts with the test's own
 * token, so searches match only that test's ads. The filter tests also check how the price bar
 * rounds and that the chosen filter survives into the next search screen.
 */
package com.dravolin.store;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravolin.store.activity.ActivityHome;
import com.dravolin.store.activity.ActivitySearch;
import com.dravolin.store.fragment.Fragment_Category;
import com.dravolin.store.preference.PreferenceDatalist;
import com.dravolin.store.toolbox.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeSearchTest extends AppTest {

    /**
     * "Hs" followed by eight hex digits of a UUID with its dashes removed. JUnit builds a fresh
     * instance for each test, so each test gets its own prefix.
     */
    private final String token = "Hs" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @Test
    public void categoryGridLoadsCachesAndOpensCategorySearch() throws Exception {
        String ad = token + " Sofa";
        publish(ad, 3, "9000", "411001");
        ActivityHome home = home();
        RecyclerView grid = categoryView(home).findViewById(R.id.recycler_view);
        // The grid shows 16 categories once the list has loaded.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 16);
        // The loaded list is cached in PreferenceDatalist. Index 2 there is category 3, which
        // matches the _value the tapped cell at position 2 sends.
        assertEquals("Furniture & Decor Products", new PreferenceDatalist().loadDatalist(home).get(2).getCat_title());
        tap(grid, 2);
        Intent search = started(home);
        assertEquals("SEARCH_1", search.getStringExtra("_method"));
        assertEquals(3, search.getIntExtra("_value", 0));
        assertTrue(titles(launch(ActivitySearch.class, search)).contains(ad));

        // A second Home reads the grid straight from the cache, so it has 16 cells without any
        // wait.
        RecyclerView cached = categoryView(home()).findViewById(R.id.recycler_view);
        assertEquals(16, cached.getAdapter().getItemCount());
    }

    @Test
    public void keywordSearchShowsLiveAdsAndSuggestsTitles() throws Exception {
        publish(token + " Lamp", 2, "700", "411001");
        publish(token + " Kettle", 2, "900", "411001");
        ActivityHome home = home();
        View category = categoryView(home);
        ((EditText) category.findViewById(R.id.cat_search_edittext)).setText(token);
        category.findViewById(R.id.cat_search_button).performClick();
        ActivitySearch search = launch(ActivitySearch.class, started(home));
        // Both live ads are listed, Kettle before Lamp.
        assertEquals(Arrays.asList(token + " Kettle", token + " Lamp"), titles(search));

        Toolbar toolbar = search.findViewById(R.id.toolbar);
        SearchView box = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        box.setQuery("Hs", false);
        // A query of just "Hs" gives no suggestion cursor.
        assertNull(box.getSuggestionsAdapter().getCursor());
        // The lowercased token plus " l" matches only the Lamp title, so matching ignores case.
        // Column 1 of the cursor holds the title.
        box.setQuery(token.toLowerCase() + " l", false);
        Cursor suggested = box.getSuggestionsAdapter().getCursor();
        assertEquals(1, suggested.getCount());
        suggested.moveToFirst();
        assertEquals(token + " Lamp", suggested.getString(1));
    }

    @Test
    public void filterFindsAdsByCategoryPincodeAndRoundedPriceAndKeepsTheFilter() throws Exception {
        // A random six-digit pincode from 800000 upward keeps this test's ads apart from ads other
        // tests publish.
        String pin = String.valueOf(800000 + (int) (Math.random() * 99999));
        publish(token + " Bike", 4, "15000", pin);
        publish(token + " Scooter", 4, "22000", pin);
        publish(token + " Shirt", 5, "1000", pin);
        ActivitySearch search = launch(ActivitySearch.class, new Intent().putExtra("_method", "SEARCH_1").putExtra("_value", 4));
        Dialog filter = openFilter(search);
        assertEquals(4, ((Spinner) filter.findViewById(R.id.filter_spinner)).getSelectedItemPosition());
        ((EditText) filter.findViewById(R.id.filter_pincode)).setText(pin);
        ((SeekBar) filter.findViewById(R.id.filter_progress)).setProgress(24999);
        filter.findViewById(R.id.filter_button).performClick();
        // Applying the filter finishes this screen and starts a fresh search screen with the
        // filter.
        assertTrue(search.isFinishing());
        ActivitySearch filtered = launch(ActivitySearch.class, started(search));
        assertEquals(Collections.singletonList(token + " Bike"), titles(filtered));

        Dialog again = openFilter(filtered);
        assertEquals(4, ((Spinner) again.findViewById(R.id.filter_spinner)).getSelectedItemPosition());
        assertEquals(pin, ((EditText) again.findViewById(R.id.filter_pincode)).getText().toString());
        // The reopened dialog keeps the category, the pincode and the rounded price 20000.
        assertEquals(20000, ((SeekBar) again.findViewById(R.id.filter_progress)).getProgress());
    }

    @Test
    public void filterNeedsAPincodeAndRoundsThePriceDownWithinTheBar() {
        ActivitySearch search = launch(ActivitySearch.class, new Intent().putExtra("_method", "SEARCH_1"));
        Dialog filter = openFilter(search);
        SeekBar price = filter.findViewById(R.id.filter_progress);
        // 12345 rounds down to the nearest 10000 and shows as 10000.
        price.setProgress(12345);
        assertEquals("Max price : 10000 ₹", ((TextView) filter.findViewById(R.id.filter_text)).getText().toString());
        // The SeekBar caps progress at its maximum, so 900000 shows as 500000.
        price.setProgress(900000);
        assertEquals("Max price : 500000 ₹", ((TextView) filter.findViewById(R.id.filter_text)).getText().toString());
        // With no pincode entered, applying only shows a toast: the screen stays open and nothing
        // is started.
        filter.findViewById(R.id.filter_button).performClick();
        assertEquals("Please enter city pincode or nearest post office code", ShadowToast.getTextOfLatestToast());
        assertFalse(search.isFinishing());
        assertNull(started(search));
    }

    /** The signed-in member's id, signing a fresh member in first (once per test). */
    private static String member() {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // Signs a member in only when no member id is stored yet, so repeated calls within a test
        // reuse the same member.
        if (settings.getMemberId().isEmpty()) signIn(newPhone(), "Hira");
        return settings.getMemberId();
    }

    private static ActivityHome home() {
        member();
        return Robolectric.buildActivity(ActivityHome.class).setup().get();
    }

    private static View categoryView(ActivityHome home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment_Category) return f.getView();
        }
        throw new AssertionError("no category tab");
    }

    /** Publishes an ad as the app's publish form does (multipart m_publish.php), then approves it. */
    private static void publish(String title, int type, String price, String pincode) throws Exception {
        // The category number is sent as a string, and the description repeats the title.
        admin("approve", publishAd(member(), new File[]{png(64)}, "pro_title", title, "pro_category", "" + type,
                "pro_price", price, "pro_description", title, "pro_keyword", "", "pro_pincode", pincode, "pro_city", "Pune"));
    }

    private static Dialog openFilter(ActivitySearch search) {
        shadowOf(search).clickMenuItem(R.id.action_filter);
        // The dialog the filter menu item opened is the latest dialog shown.
        return ShadowDialog.getLatestDialog();
    }

    /** The titles the search screen lists, once its search has answered. */
    private static List<String> titles(ActivitySearch search) {
        RecyclerView list = search.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each position is bound into a freshly created holder instead of laid-out rows, so
            // every item is read whatever fits on screen.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            titles.add(((TextView) row.itemView.findViewById(R.id.search_title)).getText().toString());
        }
        return titles;
    }

    /** A finger tap on the grid cell at the given position. */
    private static void tap(RecyclerView grid, int position) {
        // Lays out the grid at 1080 × 1920 so the cell at the position has bounds to aim at.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        View cell = grid.getLayoutManager().findViewByPosition(position);
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the cell's centre 50 ms apart, well under the long-press timeout, so the
        // grid sees a tap.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
