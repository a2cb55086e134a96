package com.dravolin.store.fragment;

import android.os.Bundle;
import android.support.v4.app.f;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.aj;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.a.e;
import com.google.firebase.a.g;
import com.google.firebase.a.o;
import com.dravolin.store.EmptyRecyclerView;
import com.dravolin.store.R;
import com.dravolin.store.adapter.AdapterInboxList;
import com.dravolin.store.model.ItemInboxList;
import com.dravolin.store.toolbox.AppSettings;

import java.util.ArrayList;

/**
 * Inbox list for the current user. errorView is shown by the list when it has no items.
 */
public class Fragment_Inbox extends f implements SwipeRefreshLayout.b_2 {
    private EmptyRecyclerView inboxRecyclerView;
    private LinearLayout errorView;
    AdapterInboxList adapter;
    ArrayList<ItemInboxList> inboxItems = new ArrayList<>();
    SwipeRefreshLayout swipeRefreshLayout;
    AppSettings settings;
    e databaseReference;
    TextView emptyTextView;

    @Override
    public void C() {
        super.C();
        if (adapter != null) {
            adapter.c();
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
        inboxRecyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.recycler_view);
        inboxRecyclerView.setHasFixedSize(true);
        inboxRecyclerView.setLayoutManager(new GridLayoutManager(p(), 1));
        inboxRecyclerView.setItemAnimator(new aj());

        // The adapter gets whatever settings holds at this point. settings is assigned only in
        // a(Bundle).
        adapter = new AdapterInboxList(p(), inboxItems, settings);
        inboxRecyclerView.setAdapter(adapter);

        errorView = (LinearLayout) rootView.findViewById(R.id.error_view);
        inboxRecyclerView.setEmptyView(errorView);
        emptyTextView = (TextView) rootView.findViewById(R.id.empty_textview);
        // SwipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent,
                R.color.colorPrimary,
                R.color.colorPrimaryDark,
                android.R.color.holo_blue_light,
                android.R.color.holo_blue_bright,
                android.R.color.holo_blue_dark);

        // The first load starts as soon as the view is created.
        r_();
        return rootView;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        settings = AppSettings.getInstance(p());
    }

    public void loadInbox() {
        swipeRefreshLayout.setRefreshing(true);
        databaseReference = g.a().a("Database/Inbox");
        // Items are read from the child at the user id under "Database/Inbox", so
        // settings.getUserId() must be available here.
        databaseReference.a(settings.getUserId()).a(new o() {
            @Override
            public void a(com.google.firebase.a.b_2 snapshot) {
                if (snapshot != null) {
                    if (snapshot.a()) {
                        // The list is cleared before refilling so repeated callbacks do not
                        // duplicate entries. When snapshot.a() is false, the current items are
                        // left untouched.
                        inboxItems.clear();
                        for (com.google.firebase.a.b_2 data : snapshot.e()) {
                            ItemInboxList item = data.a(ItemInboxList.class);
                            inboxItems.add(item);
                        }
                        adapter.c();
                    }
                }
                swipeRefreshLayout.setRefreshing(false);
            }
            @Override
            public void a(com.google.firebase.a.c_2 firebaseError) {
                // The refresh indicator is stopped on both the success and error paths.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void r_() {
        // With items present, the list is cleared at once and "Refreshed" is shown before the new
        // data arrives. With no items, it loads without a toast.
        if (adapter != null && inboxItems != null && inboxItems.size() > 0) {
            inboxItems.clear();
            adapter.c();
            loadInbox();
            Toast.makeText(p(), "Refreshed", Toast.LENGTH_SHORT).show();
        } else {
            loadInbox();
        }
    }
}
