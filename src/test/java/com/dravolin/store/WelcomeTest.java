/*
 * Drives the onboarding screen under Robolectric: five pages, the next button moving one page on,
 * done visible at index 3 and leading to ActivityMobile, then a second launch that skips straight
 * there.
 */
package com.dravolin.store;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.dravolin.store.activity.ActivityMobile;
import com.dravolin.store.activity.ActivityWelcome;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WelcomeTest extends AppTest {

    @Test
    public void onboardingPagesEndInSignInAndAreShownOnce() {
        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        ViewPager pager = welcome.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        welcome.findViewById(R.id.btn_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(3);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.done).getVisibility());
        welcome.findViewById(R.id.done).performClick();
        waitFor(() -> welcome.isFinishing());
        assertEquals(ActivityMobile.class.getName(), started(welcome).getComponent().getClassName());

        // Must follow the done click above: this second launch is expected to finish at once and
        // open ActivityMobile because onboarding was already completed in this test.
        ActivityWelcome again = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(ActivityMobile.class.getName(), started(again).getComponent().getClassName());
    }
}
