/*
 * Shows the app's settings screen from an XML preference resource and keeps the summaries of the
 * auto night mode, night mode and notification switches in step with their stored values. onCreate
 * builds the preference tree and wires the click handlers. onActivityCreated gets AppSettings and
 * reloads it. onResume refreshes the summaries and listens for preference changes until onPause
 * stops it. Each change reloads AppSettings and reruns the same refresh, so AppSettings and the
 * on-screen text follow the same stored values.
 */
package com.dravolin.store.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dravolin.store.R;
import com.dravolin.store.activity.ActivityFunction;
import com.dravolin.store.activity.ActivityWelcome;
import com.dravolin.store.toolbox.AppSettings;

public class Fragment_Settings extends PreferenceFragment {

    /**
     * Set in onActivityCreated, which the lifecycle runs before onResume, so refreshSettings and
     * the change listener both see it non-null.
     */
    private AppSettings appSettings;
    /**
     * Kept in a final field so the same instance is passed to both register and unregister; it is
     * live only between onResume and onPause.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            appSettings.loadSettings();
            refreshSettings();
        }
    };

    /**
     * All three summaries are recomputed whatever key changed, so this method does not need to
     * know which value was edited.
     */
    private void refreshSettings() {
        updateAutoNightSummary();
        updateNightModeSummary();
        updateNotificationSummary();
    }

    private void showRestartDialog() {
        AlertDialog.Builder builder
                = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the Restart button is the only way to close the dialog.
        builder.setMessage("To apply new changes, need to restart app ...").setCancelable(false);
        builder.setPositiveButton("Restart", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                Intent restartIntent = new Intent(getActivity(), ActivityWelcome.class);
                // NEW_TASK with CLEAR_TASK drops the current task's activities and starts
                // ActivityWelcome as the new root, so the app comes back up from its welcome
                // screen.
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(restartIntent);
                getActivity().finish();
                Toast.makeText(getActivity(), "Refresh", Toast.LENGTH_SHORT).show();
            }
        });
        builder.create().show();
    }

    /**
     * A missing auto_night_mode key reads as true, so an unset value counts as automatic. While
     * automatic, the manual night_mode entry is disabled; turning automatic off enables it again.
     * The result is also written into AppSettings on every refresh.
     */
    private void updateAutoNightSummary() {
        if (getPreferenceScreen().getSharedPreferences().getBoolean("auto_night_mode", true)) {
            appSettings.setAutoNightMode(true);
            getPreferenceScreen().findPreference("night_mode").setEnabled(false);
            getPreferenceScreen().findPreference("auto_night_mode").setSummary("Default mode : auto");
        } else {
            appSettings.setAutoNightMode(false);
            getPreferenceScreen().findPreference("night_mode").setEnabled(true);
            getPreferenceScreen().findPreference("auto_night_mode").setSummary("Default mode : manual");
        }
    }

    private void updateNightModeSummary() {
        // The default is true, so an unset night_mode shows as active.
        if (getPreferenceScreen().getSharedPreferences().getBoolean("night_mode", true)) {
            getPreferenceScreen().findPreference("night_mode").setSummary("Night mode : active");
        } else {
            getPreferenceScreen().findPreference("night_mode").setSummary("Night mode : inactive");
        }
    }

    private void updateNotificationSummary() {
        // The default is true, so an unset notification_mode shows as active.
        if (getPreferenceScreen().getSharedPreferences().getBoolean("notification_mode", true)) {
            getPreferenceScreen().findPreference("notification_mode").setSummary("Notification : active");
        } else {
            getPreferenceScreen().findPreference("notification_mode").setSummary("Notification : inactive");
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Reloading here gives AppSettings the stored values before the first refresh in onResume.
        appSettings = AppSettings.getInstance(getActivity());
        appSettings.loadSettings();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Must run before the findPreference calls below. Each key looked up must exist in
        // preference_settings, or the lookup returns null and the following call on it fails.
        addPreferencesFromResource(R.xml.preference_settings);

        Preference prefVersionName = findPreference("version_name");
        Preference prefVersionCode = findPreference("version_code");
        Preference prefNightMode = findPreference("night_mode");
        Preference prefAdsPolicy = findPreference("ads_policy");
        Preference prefGeneralFaq = findPreference("general_faq");
        Preference prefHelpDesk = findPreference("help_desk");
        Preference prefTermsService = findPreference("terms_services");
        Preference prefPrivacyPolicy = findPreference("privacy_policy");

        // Both version summaries are literals set here, not read from the installed package.
        prefVersionName.setSummary("1.7.1");
        prefVersionCode.setSummary(String.valueOf(12));

        // Tapping night mode always offers a restart, whatever value the switch ends on; returning
        // false leaves the click unconsumed.
        prefNightMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showRestartDialog();
                return false;
            }
        });

        // This and the following entries each open ActivityFunction and differ only in the TYPE
        // value put under EXTRA_TYPE.
        prefAdsPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), ActivityFunction.class);
                intent.putExtra(ActivityFunction.TYPE.EXTRA_TYPE, ActivityFunction.TYPE.POLICY);
                startActivity(intent);
                return false;
            }
        });

        prefGeneralFaq.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), ActivityFunction.class);
                intent.putExtra(ActivityFunction.TYPE.EXTRA_TYPE, ActivityFunction.TYPE.FAQ);
                startActivity(intent);
                return false;
            }
        });

        prefHelpDesk.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), ActivityFunction.class);
                intent.putExtra(ActivityFunction.TYPE.EXTRA_TYPE, ActivityFunction.TYPE.FEEDBACK);
                startActivity(intent);
                return false;
            }
        });

        prefTermsService.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), ActivityFunction.class);
                intent.putExtra(ActivityFunction.TYPE.EXTRA_TYPE, ActivityFunction.TYPE.ABOUTUS);
                startActivity(intent);
                return false;
            }
        });

        prefPrivacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), ActivityFunction.class);
                intent.putExtra(ActivityFunction.TYPE.EXTRA_TYPE, ActivityFunction.TYPE.PRIVACY);
                startActivity(intent);
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A custom layout replaces the default list; PreferenceFragment needs it to hold a
        // ListView with id android:id/list to show the preferences.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering while paused stops changes made elsewhere from running refreshSettings
        // while this screen is hidden.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing before registering picks up any change made while paused, since no callback
        // arrived for it.
        refreshSettings();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
    }
}
