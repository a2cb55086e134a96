/*
 * Maps five pager positions to new fragment instances, with the page count fixed by the caller;
 * FragmentStatePagerAdapter asks for a fragment when a page needs one.
 */
package com.dravolin.store.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dravolin.store.fragment.Fragment_Account;
import com.dravolin.store.fragment.Fragment_Adverts;
import com.dravolin.store.fragment.Fragment_Category;
import com.dravolin.store.fragment.Fragment_Inbox;
import com.dravolin.store.fragment.Fragment_Publish;

public class AdapterViewpager extends FragmentStatePagerAdapter {

    /**
     * Page count as given to the constructor; getItem covers positions 0 to 4 only.
     */
    int fragmentCount;

    public AdapterViewpager(FragmentManager fragmentManager, int count) {
        super(fragmentManager);
        this.fragmentCount = count;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment; any position outside 0 to 4 returns null.
        switch (position) {
            case 0:
                return new Fragment_Category();
            case 1:
                return new Fragment_Inbox();
            case 2:
                return new Fragment_Publish();
            case 3:
                return new Fragment_Adverts();
            case 4:
                return new Fragment_Account();
            default:
                break;
        }
        return null;
    }

    @Override
    public int getCount() {
        return fragmentCount;
    }
}
