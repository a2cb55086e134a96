package com.dravolin.store.listener;

import android.support.v4.view.ViewPager;

/**
 * An indicator kept in step with the ViewPager given to setViewPager.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Bind the indicator to a ViewPager.
     */
    void setViewPager(ViewPager viewPager);
}
