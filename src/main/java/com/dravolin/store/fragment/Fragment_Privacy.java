/*
 * Shows a fixed privacy screen by inflating fragment_privacy, with no data or listeners attached.
 */
package com.dravolin.store.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravolin.store.R;

public class Fragment_Privacy extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy, container, false);
        return view;
    }
}
