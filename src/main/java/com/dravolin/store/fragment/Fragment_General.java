/*
 * Shows grouped entries in an expandable list. It takes the group-to-children map from
 * AdapterGeneralList.createFaqItems(), uses the map's keys as group titles and hands both to a new
 * AdapterGeneralList.
 */
package com.dravolin.store.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.dravolin.store.R;
import com.dravolin.store.adapter.AdapterGeneralList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Fragment_General extends Fragment {
    List<String> groupTitles;
    LinkedHashMap<String, List<String>> groupChildren;
    ExpandableListView expandableListView;
    AdapterGeneralList adapter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_general, container, false);
        expandableListView = (ExpandableListView) view.findViewById(R.id.expandableListView);
        groupChildren = AdapterGeneralList.createFaqItems();
        // LinkedHashMap keeps insertion order, so the group titles appear in the order
        // createFaqItems added them.
        groupTitles = new ArrayList<>(groupChildren.keySet());
        adapter = new AdapterGeneralList(getContext(), groupTitles, groupChildren);
        expandableListView.setAdapter(adapter);
        return view;
    }
}
