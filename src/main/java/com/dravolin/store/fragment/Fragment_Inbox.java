/*
 * Shows the member's inbox as a single-column list read live from the Firebase Realtime Database.
 * onCreateView builds the list, its empty view and the swipe layout, then calls onRefresh().
 * onRefresh() calls loadInbox(), which attaches a value listener at Database/Inbox/<member id>,
 * and every data change refills inboxItems and repaints the adapter. The listener and its
 * reference are kept in fields so that a later refresh or onDestroyView can detach it. The swipe
 * spinner is switched off in both listener callbacks.
 */
package com.dravolin.store.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.dravolin.store.EmptyRecyclerView;
import com.dravolin.store.R;
import com.dravolin.store.adapter.AdapterInboxList;
import com.dravolin.store.model.ItemInboxList;
import com.dravolin.store.toolbox.AppSettings;

import java.util.ArrayList;

public class Fragment_Inbox extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private EmptyRecyclerView inboxRecyclerView;
    private LinearLayout errorView;
    AdapterInboxList adapter;
    /**
     * Passed to the adapter and refilled only by the listener in loadInbox(), or emptied by
     * onRefresh().
     */
    ArrayList<ItemInboxList> inboxItems = new ArrayList<>();
    SwipeRefreshLayout swipeRefreshLayout;
    AppSettings settings;
    DatabaseReference databaseReference;
    /** The one listener of this list's views, and where it listens. */
    DatabaseReference inboxReference;
    ValueEventListener inboxListener;
    TextView emptyTextView;

    @Override
    public void onResume() {
        super.onResume();
        // Only repaints; the live listener already keeps the list current.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
        inboxRecyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.recycler_view);
        inboxRecyclerView.setHasFixedSize(true);
        // A single column makes the grid act as a vertical list.
        inboxRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        inboxRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter gets whatever settings holds at this point. settings is assigned only in
        // onCreate(Bundle).
        adapter = new AdapterInboxList(getActivity(), inboxItems, settings);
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

        // The first load starts here; with the list still empty, onRefresh() takes its else branch
        // and shows no toast.
        onRefresh();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance(getActivity());
    }

    public void loadInbox() {
        // The spinner stays on until onDataChange or onCancelled runs for the new listener.
        swipeRefreshLayout.setRefreshing(true);
        databaseReference = FirebaseDatabase.getInstance().getReference("Database/Inbox");
        // Items are read from the child at the user id under "Database/Inbox", so
        // settings.getMemberId() must be available here.
        // A refresh replaces the listener, so each change refills the list once.
        if (inboxListener != null) inboxReference.removeEventListener(inboxListener);
        inboxReference = databaseReference.child(settings.getMemberId());
        inboxListener = inboxReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot != null) {
                    if (snapshot.exists()) {
                        // The list is cleared before refilling so repeated callbacks do not
                        // duplicate entries. When snapshot.exists() is false, the current items are
                        // left untouched.
                        inboxItems.clear();
                        for (DataSnapshot data : snapshot.getChildren()) {
                            // Each child is mapped to ItemInboxList by its field names, and the
                            // list keeps the snapshot's child order.
                            ItemInboxList item = data.getValue(ItemInboxList.class);
                            inboxItems.add(item);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                // Also runs when the node does not exist, so a member with no inbox node still
                // sees the spinner stop.
                swipeRefreshLayout.setRefreshing(false);
            }
            @Override
            public void onCancelled(DatabaseError firebaseError) {
                // On a cancelled read, such as denied permission, the spinner stops, the list
                // keeps its items and no message is shown.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new view starts its own listener with its first load.
        if (inboxListener != null) inboxReference.removeEventListener(inboxListener);
        inboxListener = null;
    }

    @Override
    public void onRefresh() {
        // With items present, a swipe empties the list at once, attaches a new listener and shows
        // "Refreshed"; with no items it only loads.
        if (adapter != null && inboxItems != null && inboxItems.size() > 0) {
            inboxItems.clear();
            adapter.notifyDataSetChanged();
            loadInbox();
            Toast.makeText(getActivity(), "Refreshed", Toast.LENGTH_SHORT).show();
        } else {
            loadInbox();
        }
    }
}
