/*
 * Turns a ViewPager into a slideshow: a Handler runnable moves one page on and then reposts itself
 * after interval ms, so moves keep coming until a touch or a detach stops them. A Scroller is put
 * into ViewPager by reflection so that only these timed moves can be stretched by
 * autoScrollDurationFactor. Attaching the view re-arms the chain once startAutoScroll has run.
 */
package com.dravolin.store;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager that moves to the next page every interval ms once startAutoScroll is called.
 * The first move uses the interval set at that time (1500 ms by default).
 */
public class AutoScrollViewPager extends ViewPager {
    /**
     * Delay in milliseconds between page moves. A change takes effect when the next move is
     * scheduled.
     */
    private long interval = 1500;
    /**
     * When true, a move from the last page wraps to page 0. When false, the pager stays on the
     * last page while the task keeps firing.
     */
    private boolean cycle = true;
    private boolean stopScrollWhenTouch = true;
    /**
     * Multiplies the duration of timed page moves only, so 2.0 turns a 600 ms scroll into 1200 ms.
     */
    private double autoScrollDurationFactor = 1.0;
    /**
     * Set by startAutoScroll. It gates the touch pause and resume and the re-arming in
     * onAttachedToWindow.
     */
    private boolean autoScroll = false;

    private final Handler handler = new Handler();
    private DurationScroller scroller;

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            // Only the automatic page change is slowed down, not a swipe.
            scroller.factor = autoScrollDurationFactor;
            scrollOnce();
            scroller.factor = 1.0;
            sendScrollMessage(interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
        setViewPagerScroller();
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setViewPagerScroller();
    }

    public void startAutoScroll() {
        autoScroll = true;
        sendScrollMessage(interval);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    public void setAutoScrollDurationFactor(double autoScrollDurationFactor) {
        this.autoScrollDurationFactor = autoScrollDurationFactor;
    }

    public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
        this.stopScrollWhenTouch = stopScrollWhenTouch;
    }

    private void sendScrollMessage(long delay) {
        // Removing first keeps at most one scrollTask pending, so repeated calls restart the wait
        // instead of stacking moves.
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, delay);
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() <= 1) return;
        int next = getCurrentItem() + 1;
        // Example with 3 pages while on page 2: next is 3, which is not below 3, so the pager
        // wraps to 0 if cycle is set and otherwise stays.
        if (next < adapter.getCount()) {
            setCurrentItem(next, true);
        } else if (cycle) {
            setCurrentItem(0, true);
        }
    }

    // ViewPager keeps its Scroller in a private field; replacing it is the only way to change
    // the duration of a programmatic page change.
    private void setViewPagerScroller() {
        scroller = new DurationScroller(getContext());
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            // If the field is missing or cannot be set, the stack trace is printed and ViewPager
            // keeps its own scroller, so the duration factor has no effect.
            field.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (stopScrollWhenTouch && autoScroll) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                handler.removeCallbacks(scrollTask);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Restarting the full interval on release means the next move comes interval ms
                // after the finger lifts, not on the old schedule.
                sendScrollMessage(interval);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScroll) sendScrollMessage(interval);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the pending move so the handler does not keep a closed screen alive.
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }

    private static class DurationScroller extends Scroller {
        // ViewPager's own interpolator.
        private static final Interpolator INTERPOLATOR = new Interpolator() {
            @Override
            public float getInterpolation(float t) {
                t -= 1.0f;
                // Ease-out curve: t of 0 maps to 0, t of 1 maps to 1, and t of 0.5 maps to 1 -
                // 0.03125 = 0.96875, so most of the distance is covered early.
                return t * t * t * t * t + 1.0f;
            }
        };

        double factor = 1.0;

        DurationScroller(Context context) {
            super(context, INTERPOLATOR);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Scales the duration ViewPager asks for. The cast truncates, so 333 ms times 1.5
            // gives 499.
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
