/*
 * Fragment that shows the static ad policy layout; the empty public constructor lets the framework
 * recreate it, and onCreateView only inflates.
 */
package com.dravolin.store.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravolin.store.R;

public class Fragment_Ad_Policy extends Fragment {

    public Fragment_Ad_Policy() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ad_policy, container, false);
    }

}
