package com.dravolin.store.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment_Welcome extends Fragment {
    /**
     * The layout resource id travels in a Bundle under "layoutId", the key read back when the view
     * is inflated.
     */
    public static Fragment_Welcome newInstance(int i) {
        Fragment_Welcome fragment_welcome = new Fragment_Welcome();
        Bundle bundle = new Bundle();
        bundle.putInt("layoutId", i);
        fragment_welcome.setArguments(bundle);
        return fragment_welcome;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // A missing argument falls back to -1, which is not a valid layout id, so inflation fails.
        return layoutInflater.inflate(getArguments().getInt("layoutId", -1), viewGroup, false);
    }
}
