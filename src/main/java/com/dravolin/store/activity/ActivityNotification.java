/*
 * Lists saved notifications read from PreferenceNotification, with an empty view for when there
 * are none. The list is loaded in onCreate and reloaded by swipe-to-refresh or the reload menu
 * item, each reload replacing the adapter; the clear action deletes stored notifications and
 * empties the in-memory list. Night mode is applied from AppSettings the same way as on the mobile
 * sign-in screen.
 */
package com.dravolin.store.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.dravolin.store.EmptyRecyclerView;
import com.dravolin.store.R;
import com.dravolin.store.adapter.AdapterNotification;
import com.dravolin.store.model.ItemNotification;
import com.dravolin.store.preference.PreferenceNotification;
import com.dravolin.store.toolbox.AppSettings;

import java.util.List;

public class ActivityNotification extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private EmptyRecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    AdapterNotification adapter;
    List<ItemNotification> items;
    PreferenceNotification preference;
    private AppSettings settings;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        preference = new PreferenceNotification();
        // loadNotifications can return null; the adapter is created only when it doesn't, so every
        // later use of adapter checks items first.
        items = preference.loadNotifications(this);
        settings = AppSettings.getInstance(this);
        // Auto mode wins over the night flag: auto on gives MODE_NIGHT_AUTO, otherwise the night
        // flag picks YES or NO.
        if (settings.isNightMode()) {
            if (!settings.isAutoNightMode()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
            }
        } else {
            if (!settings.isAutoNightMode()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
            }
        }
        recyclerView = (EmptyRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // A reversed layout stacked from the end puts the last item in items at the top, so the
        // newest stored entry shows first.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayout emptyView = (LinearLayout) findViewById(R.id.error_view);
        recyclerView.setEmptyView(emptyView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        // The refresh spinner cycles through these six colours in order.
        refreshLayout.setColorSchemeResources(
                R.color.colorAccent,
                R.color.colorPrimary,
                R.color.colorPrimaryDark,
                android.R.color.holo_blue_light,
                android.R.color.holo_blue_bright,
                android.R.color.holo_blue_dark);
        if (items != null) {
            adapter = new AdapterNotification(ActivityNotification.this, items);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity and returns at once; clear and reload break out and
        // still reach the super call.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_clear:
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setMessage("Clear notification list ...??")
                        .setNegativeButton("Clear all", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Storage is cleared first, then the shared list is emptied so the
                                // current adapter redraws with no items.
                                preference.clear(ActivityNotification.this);
                                if (items != null) {
                                items.clear();
                                adapter.notifyDataSetChanged();
                                }
                            }
                        })
                        .setPositiveButton("Later", null);
                builder.create().show();
                break;
            case R.id.action_reload:
                onRefresh();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (items != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        // The reload reads storage synchronously, so the spinner is stopped at once.
        refreshLayout.setRefreshing(false);
        // Replaces items and builds a new adapter rather than updating the old one; if storage now
        // returns null, the previous adapter stays attached.
        items = preference.loadNotifications(this);
        if (items != null) {
            adapter = new AdapterNotification(ActivityNotification.this, items);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

}
