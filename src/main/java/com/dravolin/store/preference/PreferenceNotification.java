/*
 * Keeps the in-app notification history as a Gson JSON array of ItemNotification under the
 * NOTIFICATION key, in the same private SharedPreferences store that PreferenceDatalist uses for
 * its own key. Every method loads the whole list, edits it in memory and saves it back, and
 * loadNotifications returns null until something has been saved. NotificationReceiver adds an
 * entry for each advert result and inbox message it announces.
 */
package com.dravolin.store.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dravolin.store.model.ItemNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreferenceNotification
{
    /**
     * With no stored list there is nothing to clear and no toast; otherwise the toast shows before
     * the empty array is written.
     */
    public void clear(Context c)
    {
        ArrayList<ItemNotification> notifications = loadNotifications(c);

        if( notifications != null)
        {
            notifications.clear();
            Toast.makeText( c, "Done", Toast.LENGTH_SHORT ).show();
            saveNotifications( c, notifications );
        }
    }

    /**
     * Matches entries by the id set when they were added, which NotificationReceiver takes from
     * the clock in milliseconds; the list is saved back whenever one was stored, even if no id
     * matched.
     */
    public void removeNotification( Context c, long id)
    {
        ArrayList<ItemNotification> notifications = loadNotifications(c);

        if (notifications != null)
        {
            for( int i=0; i< notifications.size() ;i++ )
            {
                if( id == notifications.get(i).get_id() )
                {
                    notifications.remove( i );
                    Toast.makeText( c, "Done", Toast.LENGTH_SHORT ).show();
                }
            }
            saveNotifications(c, notifications);
        }
    }

    /**
     * A null load means there is no history yet, so the first notification starts a fresh list.
     */
    public void addNotification(Context c, ItemNotification notification)
    {
        List<ItemNotification> notifications = loadNotifications( c );

        if( notifications == null )
        {
            notifications = new ArrayList<>();
        }

        notifications.add(notification);

        saveNotifications(c, notifications);
    }

    public void saveNotifications(Context c, List<ItemNotification> data)
    {
        SharedPreferences prefs = c.getSharedPreferences("XCHANGE_STORE_APP", Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String jsonString =    gson.toJson(data);
        editor.putString("NOTIFICATION", jsonString);
        editor.commit();
    }

    /**
     * Returns a growable copy of the stored array, or null when the key has never been written.
     */
    public ArrayList<ItemNotification> loadNotifications(Context c )
    {
        SharedPreferences prefs = c.getSharedPreferences("XCHANGE_STORE_APP", Context.MODE_PRIVATE );

        if (prefs.contains("NOTIFICATION"))
        {
            String jsonString = prefs.getString("NOTIFICATION", null);
            Gson gson = new Gson();
            ItemNotification[] notificationArray = gson.fromJson(jsonString, ItemNotification[].class);
            List<ItemNotification> list = Arrays.asList( notificationArray );
            ArrayList<ItemNotification> data = new ArrayList<>( list );
            return data;
        }
        else
        {
            return null;
        }
    }
}
