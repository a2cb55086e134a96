/*
 * Fragment that inflates the layout resource id it was created with, keeping the id in its
 * arguments so it survives the fragment being recreated.
 */
package com.dravolin.store.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment_Welcome extends Fragment {
    public static Fragment_Welcome newInstance(int layoutId) {
        Fragment_Welcome fragment = new Fragment_Welcome();
        Bundle bundle = new Bundle();
        bundle.putInt("layoutId", layoutId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // -1 is not a valid resource id, so an instance made without newInstance fails here at
        // inflation.
        return inflater.inflate(getArguments().getInt("layoutId", -1), container, false);
    }
}
