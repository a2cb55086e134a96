/*
 * Hosts one of six information or settings screens. The EXTRA_TYPE integer in the launching intent
 * chooses which fragment fills the frame container and which title the toolbar shows. A missing
 * extra means the ads-policy screen. The stored night-mode preference is applied on each creation,
 * and the up button finishes the activity.
 */
package com.dravolin.store.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.dravolin.store.R;
import com.dravolin.store.fragment.Fragment_About_Us;
import com.dravolin.store.fragment.Fragment_Ad_Policy;
import com.dravolin.store.fragment.Fragment_Feedback;
import com.dravolin.store.fragment.Fragment_General;
import com.dravolin.store.fragment.Fragment_Privacy;
import com.dravolin.store.fragment.Fragment_Settings;
import com.dravolin.store.toolbox.AppSettings;

public class ActivityFunction extends AppCompatActivity {

    private int type;

    AppSettings appSettings;

    private Toolbar toolbar;

    /**
     * Callers put EXTRA_TYPE with one of these values in the launch intent; a value outside 1 to 6
     * places no fragment and sets no title.
     */
    public static final class TYPE {
        public static final String EXTRA_TYPE = "EXTRA_TYPE";
        public static final int POLICY = 1;
        public static final int PRIVACY = 2;
        public static final int FAQ = 3;
        public static final int ABOUTUS = 4;
        public static final int FEEDBACK = 5;
        public static final int SETTINGS = 6;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        appSettings = AppSettings.getInstance(this);
        // Auto mode wins whenever it is on; with auto off, the night flag picks YES or NO.
        if (appSettings.isNightMode()) {
            if (!appSettings.isAutoNightMode()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
            }
        }
        else {
            if (!appSettings.isAutoNightMode()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
            }
        }

        // With no extra, the default is POLICY.
        type = getIntent().getIntExtra(TYPE.EXTRA_TYPE, TYPE.POLICY);

        // After a recreation the fragment manager restores the fragment already in place, so a
        // fragment is added only on first creation.
        if (savedInstanceState == null) {

            if (type == TYPE.POLICY) {
                getSupportActionBar().setTitle("Ads Policy");
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, new Fragment_Ad_Policy())
                        .commit();
            } else if (type == TYPE.PRIVACY) {
                getSupportActionBar().setTitle("Privacy Policy");
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, new Fragment_Privacy())
                        .commit();
            } else if (type == TYPE.FAQ) {
                getSupportActionBar().setTitle("General F.A.Q");
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, new Fragment_General())
                        .commit();
            } else if (type == TYPE.ABOUTUS) {
                getSupportActionBar().setTitle("About Us");
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, new Fragment_About_Us())
                        .commit();
            } else if (type == TYPE.FEEDBACK) {
                getSupportActionBar().setTitle("Helpdesk");
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, new Fragment_Feedback())
                        .commit();
            } else if (type == TYPE.SETTINGS) {
                getSupportActionBar().setTitle("My Settings");
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, new Fragment_Settings())
                        .commit();
            }

        }
    }

    /**
     * Returns true without inflating anything, so the options menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Up navigation finishes directly instead of going through onBackPressed.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
