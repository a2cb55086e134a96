/*
 * Keeps the notification check running by scheduling a repeating wake-up alarm that broadcasts to
 * NotificationReceiver once an hour, starting immediately. onCreate initializes Firebase, reads
 * the member id and phone once and enters the foreground. Each onStartCommand then sets the alarm
 * again if notifications are enabled.
 */
package com.dravolin.store.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.FirebaseApp;
import com.dravolin.store.toolbox.AppSettings;

import java.util.Calendar;

public class NotificationService extends Service
{
    String memberUid, memberPhone;
    AppSettings settings;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        settings = AppSettings.getInstance(getApplication());
        memberUid = settings.getMemberId();
        memberPhone = settings.getMemberMobile();

        // Entering the foreground here satisfies the startForegroundService call that
        // NotificationReceiver makes on boot from Android O up.
        startForeground(1, new Notification ());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (settings.isNotificationEnabled())
        {
            int milliSeconds;

            milliSeconds = 60 * 60 * 1000;        // 60 seconds * 60 minutes * 1000 milliseconds


            // The intent carries no action, so NotificationReceiver treats it as a plain check
            // rather than a boot event.
            Intent reintent = new Intent(getBaseContext(), NotificationReceiver.class);
            reintent.putExtra("member_uid", memberUid );
            reintent.putExtra("member_phone", memberPhone );

            //note that Pending Intent is created.
            PendingIntent pintent = PendingIntent.getBroadcast(getApplicationContext(), 0, reintent, PendingIntent.FLAG_UPDATE_CURRENT);


            //Where Calendar object comes from java.util.Calendar;
            Calendar calendar = Calendar.getInstance();

            //First argument type of alarm is worth noting here.
            // note that getTimeInMillis() will set an alarm at given time.
            AlarmManager alarms = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP fires at wall-clock times even while the device sleeps. Because the
            // PendingIntent matches the one from earlier starts, setting the alarm again replaces
            // the old schedule instead of adding a second one.
            alarms.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), milliSeconds, pintent);
        }

        // START_STICKY asks the system to recreate the service after killing it, which calls
        // onStartCommand again and re-arms the alarm.
        return START_STICKY;
    }
}
