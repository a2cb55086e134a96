/*
 * Persists a list of ItemCategory objects as one Gson JSON string under the DATALIST key of a
 * private SharedPreferences store. Reads go through loadDatalist and writes through saveDatalist;
 * clear and addCategory each load the whole list, change it in memory and save it back, so every
 * change rewrites the full JSON string.
 */
package com.dravolin.store.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.dravolin.store.model.ItemCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreferenceDatalist
{
    /**
     * Does nothing when no list has been stored yet, so an absent key stays absent instead of
     * becoming an empty JSON array.
     */
    public void clear(Context c)
    {
        ArrayList<ItemCategory> data = loadDatalist(c);

        if( data != null)
        {
            data.clear();
            saveDatalist( c, data );
        }
    }

    public void addCategory( Context c, ItemCategory category )
    {
        List<ItemCategory> categories = loadDatalist( c );

        if( categories == null )
        {
            categories = new ArrayList<>();
        }

        categories.add( category );

        saveDatalist( c, categories );
    }

    public void saveDatalist( Context c, List<ItemCategory> data )
    {
        SharedPreferences prefs = c.getSharedPreferences("XCHANGE_STORE_APP", Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();

        Gson gson = new Gson();
        String jsonString =    gson.toJson(data);
        editor.putString("DATALIST", jsonString);
        // commit writes synchronously on the calling thread, and its success flag is not checked.
        editor.commit();
    }

    public ArrayList<ItemCategory> loadDatalist(Context c )
    {
        SharedPreferences prefs = c.getSharedPreferences("XCHANGE_STORE_APP", Context.MODE_PRIVATE );

        if (prefs.contains("DATALIST"))
        {
            String jsonString = prefs.getString("DATALIST", null);
            Gson gson = new Gson();
            ItemCategory[] categoryArray = gson.fromJson(jsonString, ItemCategory[].class);
            // Arrays.asList gives a fixed-size view, so the copy into an ArrayList is what lets
            // callers add to and clear the result.
            List<ItemCategory> list = Arrays.asList( categoryArray );
            ArrayList<ItemCategory> data = new ArrayList<>( list );
            return data;
        }
        else
        {
            return null;
        }
    }
}
