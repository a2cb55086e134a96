/*
 * Drives the product screens end to end against the backend, starting from a freshly published and
 * approved ad with two photos, 64 and 32 px wide, and a street address. `details()` and `search()`
 * publish that ad and open the details or search screen. Each test then works the UI: the slider
 * and full-screen image, the map and its marker, the wishlist and share menus. The `ParkStreet`
 * shadow stands in for the platform geocoder, so only the ad's own street resolves to a position.
 * Small helpers wait for async work, read the map once it has a marker, press the app's confirm
 * button and pick items from a row's overflow popup.
 */
package com.dravolin.store;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.dravolin.store.activity.*;
import com.dravolin.store.toolbox.AppSettings;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.*;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs `ParkStreet` for every test in the class, so any `Geocoder` lookup the screens make
 * goes through its prefix check.
 */
@Config(shadows = ProductTest.ParkStreet.class)
public class ProductTest extends AppTest {

    /**
     * A random eight-character part keeps the title unique across runs, for example "Pt3f2a9c1d
     * Lamp". Searching by it then yields exactly the one row `row()` waits for.
     */
    private final String title = "Pt" + UUID.randomUUID().toString().substring(0, 8) + " Lamp";
    private String member;
    private int id;

    @Test
    public void detailsShowTheProductWithItsSliderAndMap() throws Exception {
        ActivityDetails details = details();
        assertEquals(title, text(details, R.id.details_title));
        assertEquals("₹ 1500", text(details, R.id.details_price));
        assertEquals("Furniture & Decor Products", text(details, R.id.details_category));
        assertEquals("Brass desk lamp", text(details, R.id.details_description));
        assertEquals("12 Park Street, Kolkata, West Bengal, India", text(details, R.id.details_address));
        assertEquals("Available", details.getSupportActionBar().getSubtitle());
        AutoScrollViewPager slider = details.findViewById(R.id.view_pager);
        assertEquals(2, slider.getAdapter().getCount());
        View dots = details.findViewById(R.id.indicator);
        dots.measure(0, 0);
        assertEquals(16, dots.getMeasuredWidth()); // two dots of 6 px, 3 px apart, at density 1
        // Running the main looper five seconds ahead lets the slider auto-advance from the first
        // of its two pages to the second.
        ShadowLooper.idleMainLooper(5, SECONDS);
        assertEquals(1, slider.getCurrentItem());
        Marker marker = map(details).getMarkers().get(0);
        assertEquals(title, marker.getTitle());
        assertEquals(22.55, marker.getPosition().latitude, 1e-9);
    }

    @Test
    public void sliderImageOpensFullScreen() throws Exception {
        ActivityDetails details = details();
        ViewPager slider = details.findViewById(R.id.view_pager);
        // The pager builds its page views asynchronously, so there is no image to click until a
        // child exists.
        waitFor(() -> slider.getChildCount() > 0);
        slider.getChildAt(0).findViewById(R.id.image_display).performClick();
        // The click starts `ActivityScreen`; `started(details)` hands that intent to a fresh
        // launch of the screen.
        ZoomableImageView image = launch(ActivityScreen.class, started(details)).findViewById(R.id.screen_image);
        waitFor(() -> image.getDrawable() != null);
        // 64 is the width of the ad's first photo from `publish()`, so the full-screen view shows
        // image 1.
        assertEquals(64, image.getDrawable().getIntrinsicWidth());

        // A 40 x 48 GIF is published as a second ad with only a title and category, to check that
        // a GIF upload also decodes on the full-screen view.
        File gif = File.createTempFile("photo", ".gif");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "gif", gif);
        publishAd(member, new File[]{gif}, "pro_title", "Gif " + title, "pro_category", "3");
        String path = ad(member, "Gif " + title).getString("product_image_1");
        // The screen is opened directly with an `image_url` extra built from the stored upload
        // path, bypassing the details screen.
        ZoomableImageView animated = launch(ActivityScreen.class, new Intent().putExtra("image_url", "http://www.market.example/beta/" + path)).findViewById(R.id.screen_image);
        waitFor(() -> animated.getDrawable() != null);
        assertEquals(40, animated.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void detailsMarkerOpensTheMapAtTheAddress() throws Exception {
        ActivityDetails details = details();
        GoogleMap small = map(details);
        // Reads the map's marker-click listener by reflection and calls it with the first marker,
        // as a tap on the marker would.
        ReflectionHelpers.<GoogleMap.OnMarkerClickListener>getField(small, "onMarkerClickListener").onMarkerClick(small.getMarkers().get(0));
        ActivityGMap screen = launch(ActivityGMap.class, started(details));
        // One second of idling lets the geocoder lookup finish and the camera move before the map
        // is read.
        ShadowLooper.idleMainLooper(1, SECONDS);
        GoogleMap map = map(screen);
        assertEquals(title, map.getMarkers().get(0).getTitle());
        // 88.35 is the longitude `ParkStreet` returns, so the camera is centred on the geocoded ad
        // address at zoom 14.
        assertEquals(88.35, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(14, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void unknownProductsAdvertsAndUnknownPlaces() {
        // No ad has id 987654321, so the details load ends in a toast and the wishlist action is
        // then refused.
        ActivityDetails none = launch(ActivityDetails.class, new Intent().putExtra("product_id", 987654321).putExtra("activity_type", "search"));
        waitFor(() -> "Product Not Available".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(none).clickMenuItem(R.id.action_add_wishlist);
        assertEquals("Sorry product not available", ShadowToast.getTextOfLatestToast());

        // An advert launch has no product id; the test expects both the wishlist and chat actions
        // hidden.
        ActivityDetails advert = launch(ActivityDetails.class, new Intent().putExtra("activity_type", "advert"));
        Menu menu = ((Toolbar) advert.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_add_wishlist).isVisible() || menu.findItem(R.id.action_start_chat).isVisible());

        // "Nowhere Lane" fails the `ParkStreet` prefix check, so the geocoder returns nothing. The
        // test expects a fallback marker titled "India" at latitude 20.5937.
        ActivityGMap nowhere = launch(ActivityGMap.class, new Intent().putExtra("product", "Cup").putExtra("address", "Nowhere Lane"));
        ShadowLooper.idleMainLooper(1, SECONDS);
        Marker marker = map(nowhere).getMarkers().get(0);
        assertEquals("India", marker.getTitle());
        assertEquals(20.5937, marker.getPosition().latitude, 1e-9);
    }

    @Test
    public void detailsMenuAddsTheProductToTheWishlistOnceAndTheSellersListFindsItThere() throws Exception {
        ActivityDetails details = details();
        shadowOf(details).clickMenuItem(R.id.action_add_wishlist);
        confirm("Added to wishlist");
        // The second add comes from the seller's own profile list, which shows the same product.
        // The backend must then hold one wishlist entry, not two.
        menu(row(launch(ActivityProfile.class, new Intent().putExtra("user_id", member))), R.id.action_add_wishlist);
        confirm("Product already added");
        JSONArray list = new JSONArray(backend("m_wishlist.php?data=" + member, null));
        assertEquals(1, list.length());
        assertEquals(id, list.getJSONObject(0).getInt("product_id"));
    }

    @Test
    public void wishlistFromHomeListsAnAddedProductAndRemovesIt() throws Exception {
        // Adds from the search results row, then opens the wishlist through Home's menu to remove
        // it there.
        menu(row(search()), R.id.action_add_wishlist);
        confirm("Added to wishlist");
        ActivityHome home = launch(ActivityHome.class, new Intent());
        shadowOf(home).clickMenuItem(R.id.action_wishlist);
        ActivityWishlist list = launch(ActivityWishlist.class, started(home));
        menu(row(list), R.id.action_remove_wishlist);
        confirm("Removed from wishlist");
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // Both the on-screen list and the backend wishlist must be empty after the removal.
        assertEquals("[]", backend("m_wishlist.php?data=" + member, null));
    }

    @Test
    public void shareFromSearchResultsSendsTheDetailsLink() throws Exception {
        Activity search = search();
        menu(row(search), R.id.action_share_product);
        Intent chooser = started(search);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        // The shared text is the title and a comma, then the description followed by "..." on the
        // next line. A blank line follows, then "more details : " with the product's details link
        // ending in its id.
        assertEquals(title + ",\nBrass desk lamp...\n\nmore details : https://www.market.example/beta/details.php?id=" + id,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The geocoder knows the test ad's street only. */
    @Implements(Geocoder.class)
    public static class ParkStreet {
        /**
         * Replaces `getFromLocationName`; `max` is ignored. The prefix matches the full address
         * the details screen shows, "12 Park Street, Kolkata, ...".
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Any other name, such as "Nowhere Lane", yields an empty list, which is how the
            // fallback case is reached.
            if (!name.startsWith("12 Park Street, Kolkata")) return Collections.emptyList();
            // The single result carries only coordinates, 22.55 and 88.35, the values the map
            // tests assert.
            Address a = new Address(Locale.ROOT);
            a.setLatitude(22.55);
            a.setLongitude(88.35);
            return Collections.singletonList(a);
        }
    }

    /** A new member publishes the ad (photos 64 and 32 px wide) as the publish form does; it is approved. */
    private void publish() throws Exception {
        // Each call signs in a new phone number, so every test owns a fresh member and wishlist.
        signIn(newPhone(), "Mira");
        // The member id is read after sign-in, because the ad, profile and wishlist queries are
        // all keyed by it.
        member = AppSettings.getInstance(RuntimeEnvironment.getApplication()).getMemberId();
        // Field names follow the publish form's parameters; the price 1500 becomes "₹ 1500" on the
        // details screen.
        String ad = publishAd(member, new File[]{png(64), png(32)}, "pro_title", title, "pro_category", "3", "pro_price", "1500",
                "pro_description", "Brass desk lamp", "pro_address", "12 Park Street", "pro_pincode", "700001",
                "pro_city", "Kolkata", "pro_state", "West Bengal", "pro_country", "India");
        // `publishAd` returns the new ad's id as text; later launches and backend checks compare
        // against it as an int.
        id = Integer.parseInt(ad);
        // Approves the ad before any screen loads it.
        admin("approve", ad);
    }

    /**
     * Each call publishes a new ad first, so `member` and `id` are set before the activity is
     * launched.
     */
    private ActivityDetails details() throws Exception {
        publish();
        ActivityDetails details = launch(ActivityDetails.class, new Intent().putExtra("product_id", id).putExtra("activity_type", "search"));
        // The title field is empty until the product fetch completes, so non-empty text marks the
        // screen as loaded.
        waitFor(() -> text(details, R.id.details_title).length() > 0);
        return details;
    }

    private Activity search() throws Exception {
        publish();
        // Searches with the unique title, so `row()` can wait for exactly one result.
        return launch(ActivitySearch.class, new Intent().putExtra("_method", "SEARCH_1").putExtra("_keywords", title));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses the open dialog's confirming (negative) button and waits for the result toast. */
    private static void confirm(String toast) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE).performClick();
        // Waits until the latest toast equals the expected text, since the dialog action finishes
        // asynchronously.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The map of the activity's map fragment, once it has a marker. */
    private static GoogleMap map(FragmentActivity activity) {
        // A one-element array lets the async callback hand the map out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Markers are added after the map is ready, so the wait also requires at least one marker.
        waitFor(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        return map[0];
    }

    /** The list's only row (the test's product), once shown. */
    private static View row(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Waits for exactly one row, the unique product; a different count keeps waiting.
        waitFor(() -> list.getChildCount() == 1);
        return list.getChildAt(0);
    }

    /** Opens the row's overflow menu and picks the item. */
    private static void menu(View row, int item) {
        row.findViewById(R.id.search_more).performClick();
        // The overflow popup's content is a `ListView` of `MenuItem`s, read from the application's
        // latest popup window.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Picks the item by id rather than by position; if no item matches, nothing is clicked.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == item) items.performItemClick(null, i, 0);
    }
}
