/*
 * Holds the member, location, message and display settings in memory as one process-wide instance,
 * which getInstance fills from preferences when it creates it. Setters change only the in-memory
 * fields. Member, location and message values reach the "APP_SETTINGS" file only when save() or
 * onPublished() runs, so callers must call a setter and then save. The three display flags are
 * read from the default preferences at load time. Only setAutoNightMode writes one of them back,
 * and it writes straight to the default preferences; save() never touches these flags.
 */
package com.dravolin.store.toolbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * One shared store for the signed-in member, the last known location and the display settings.
 * Member and location values live in the "APP_SETTINGS" preferences file and are written by save().
 * Night mode, auto night mode and notifications are read from the default preferences that the
 * settings screen edits; a missing key counts as true.
 */
public class AppSettings {

    /**
     * Single cached instance. getInstance replaces it whenever it is asked with a different
     * application context, and a reference taken before that keeps its own fields, which later
     * setters on the new instance do not change.
     */
    private static AppSettings instance;

    /**
     * Always the application context that getInstance passes in. It is also the value getInstance
     * compares to decide whether to rebuild the instance.
     */
    private Context context;

    private String memberId, memberName, memberMobile, memberEmail, memberProfile;
    private String memberPass, memberPlan, memberQuota, memberDate;
    private boolean loggedIn;

    private String address, pincode, city, state, country;

    private String advertMessage, publishMessage;

    private boolean nightMode, autoNightMode, notificationEnabled;

    private AppSettings(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context, so any Context may be passed. Stored values are loaded when
     * the instance is made.
     */
    public static AppSettings getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // This is a reference comparison. A context whose getApplicationContext returns anything
        // other than the cached context forces a fresh instance loaded from disk, and changes the
        // old instance had not saved are lost.
        if (instance == null || instance.context != appContext) {
            instance = new AppSettings(appContext);
            instance.loadSettings();
        }
        return instance;
    }

    /**
     * Every string key defaults to an empty string and logged_in defaults to false. So a first
     * run, or keys removed by saving nulls, reads as a signed-out member with blank fields, never
     * nulls. Calling it again overwrites values that were set but not yet saved.
     */
    public void loadSettings() {
        SharedPreferences prefs = context.getSharedPreferences("APP_SETTINGS", Context.MODE_PRIVATE);
        memberId = prefs.getString("member_id", "");
        memberName = prefs.getString("member_name", "");
        memberMobile = prefs.getString("member_mobile", "");
        memberEmail = prefs.getString("member_email", "");
        memberProfile = prefs.getString("member_profile", "");
        memberPass = prefs.getString("member_pass", "");
        memberPlan = prefs.getString("member_plan", "");
        memberQuota = prefs.getString("member_quota", "");
        memberDate = prefs.getString("member_date", "");
        loggedIn = prefs.getBoolean("logged_in", false);

        address = prefs.getString("address", "");
        pincode = prefs.getString("pincode", "");
        city = prefs.getString("city", "");
        state = prefs.getString("state", "");
        country = prefs.getString("country", "");

        advertMessage = prefs.getString("advert_message", "");
        publishMessage = prefs.getString("publish_message", "");

        // The display flags come from a different file than the member data. They are read only
        // here, so a change the settings screen makes later is not seen until loadSettings runs
        // again.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        nightMode = defaultPrefs.getBoolean("night_mode", true);
        autoNightMode = defaultPrefs.getBoolean("auto_night_mode", true);
        notificationEnabled = defaultPrefs.getBoolean("notification_mode", true);
    }

    /**
     * A null value removes its key, so it reads back as empty after the next load.
     */
    public void save() {
        // Writes every member, location and message field in one editor, so fields not set since
        // the load are written back unchanged. commit() writes synchronously before save returns.
        SharedPreferences.Editor editor = context.getSharedPreferences("APP_SETTINGS", Context.MODE_PRIVATE).edit();
        editor.putString("member_id", memberId);
        editor.putString("member_name", memberName);
        editor.putString("member_mobile", memberMobile);
        editor.putString("member_email", memberEmail);
        editor.putString("member_profile", memberProfile);
        editor.putString("member_pass", memberPass);
        editor.putString("member_plan", memberPlan);
        editor.putString("member_quota", memberQuota);
        editor.putString("member_date", memberDate);
        editor.putBoolean("logged_in", loggedIn);

        editor.putString("address", address);
        editor.putString("pincode", pincode);
        editor.putString("city", city);
        editor.putString("state", state);
        editor.putString("country", country);

        editor.putString("advert_message", advertMessage);
        editor.putString("publish_message", publishMessage);
        editor.commit();
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getMemberMobile() {
        return memberMobile;
    }

    public void setMemberMobile(String memberMobile) {
        this.memberMobile = memberMobile;
    }

    public String getMemberEmail() {
        return memberEmail;
    }

    public void setMemberEmail(String memberEmail) {
        this.memberEmail = memberEmail;
    }

    /**
     * Picture path relative to the server base URL.
     */
    public String getMemberProfile() {
        return memberProfile;
    }

    public void setMemberProfile(String memberProfile) {
        this.memberProfile = memberProfile;
    }

    public String getMemberPlan() {
        return memberPlan;
    }

    public void setMemberPlan(String memberPlan) {
        this.memberPlan = memberPlan;
    }

    public String getMemberQuota() {
        return memberQuota;
    }

    public void setMemberQuota(String memberQuota) {
        this.memberQuota = memberQuota;
    }

    /**
     * The password and date have setters and no getters here. They are written by save() and read
     * back only by loadSettings.
     */
    public void setMemberPass(String memberPass) {
        this.memberPass = memberPass;
    }

    public void setMemberDate(String memberDate) {
        this.memberDate = memberDate;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public boolean isAutoNightMode() {
        return autoNightMode;
    }

    public void setAutoNightMode(boolean autoNightMode) {
        this.autoNightMode = autoNightMode;
        // Unlike the other setters, this one persists at once, and to the default preferences
        // rather than APP_SETTINGS, so save() is not needed for it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("auto_night_mode", autoNightMode).commit();
    }

    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    /**
     * Looks up this app's own package; the empty string comes from the catch when that lookup
     * throws NameNotFoundException.
     */
    public String getAppVersionName() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Same lookup as getAppVersionName, returning 0 when the package is not found.
     */
    public int getAppVersionCode() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The server's reply to the last advert delete. It is written with the next save().
     */
    public void setAdvertMessage(String advertMessage) {
        this.advertMessage = advertMessage;
    }

    public void setPublishMessage(String publishMessage) {
        this.publishMessage = publishMessage;
    }

    /**
     * Called after a successful publish; stores the publish message.
     */
    public void onPublished() {
        // Writes the whole store, not only the publish message, so any other field changed since
        // the last save is stored as well.
        save();
    }
}
