/*
 * Checks for news each time it gets a broadcast and turns what it finds into system notifications
 * plus entries in the PreferenceNotification history. On boot it first starts NotificationService.
 * Then, if a member is signed in with notifications on, fetchAdverts downloads the member's
 * adverts on a background task, and processProducts turns the result into approval or rejection
 * notices, each followed by an UpdateTask POST. watchInbox attaches a Firebase child listener
 * whose new entries go through processInbox. The products and inboxList fields carry data between
 * those steps, and onReceive must set preferences before any of them run.
 */
package com.dravolin.store.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dravolin.store.R;
import com.dravolin.store.TimeDifference;
import com.dravolin.store.activity.ActivityMessages;
import com.dravolin.store.activity.ActivityWelcome;
import com.dravolin.store.model.ItemInboxList;
import com.dravolin.store.model.ItemNotification;
import com.dravolin.store.model.ItemProducts;
import com.dravolin.store.preference.PreferenceNotification;
import com.dravolin.store.toolbox.AppSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver
{
    /**
     * Assigned at the top of onReceive; the product and inbox steps rely on it being set.
     */
    PreferenceNotification preferences;

    /**
     * Parent node of all members' inboxes; watchInbox sets it and narrows to one member under it.
     */
    DatabaseReference inboxRef;

    /**
     * The one inbox watch of the process. Each run moves it to the signed-in member's inbox, so
     * a message is announced once however often the receiver runs.
     */
    static DatabaseReference watchedInbox;
    /**
     * Paired with watchedInbox so that watchInbox can detach the previous listener before
     * attaching a new one.
     */
    static ChildEventListener inboxListener;

    /**
     * Filled by parseProducts on AdvertTask's background thread and read by processProducts only
     * after that task has finished.
     */
    ArrayList<ItemProducts> products = new ArrayList<>();
    /**
     * Grows by one entry for each child the inbox listener reports. Entries stay after they are
     * announced but have their notification flag cleared, so processInbox skips them on later
     * passes.
     */
    ArrayList<ItemInboxList> inboxList = new ArrayList<>();

    String publishUrl = "https://www.tradehub.example/beta/m_publish.php";

    /**
     * Walks the downloaded products and acts only on the two notify codes named below, leaving any
     * other value alone. For each match it stores a history entry, shows an advert notification
     * and posts a status update for that product.
     */
    private void processProducts(Context context )
    {
        if( products != null && products.size() > 0 )
        {
            for( int i =0; i<products.size() ; i++ )
            {
                //AAA - Approved, RRR - Rejected
                if( products.get(i).getProduct_notify().contentEquals("AAA") )
                {
                    // A product_date not in the yyyy-MM-dd HH:mm:ss form throws ParseException,
                    // which leaves difference null and the stored date empty.
                    Date cur = Calendar.getInstance().getTime();
                    Date adt = null;
                    TimeDifference difference = null;
                    SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    try
                    {
                        adt = simpleFormat.parse(products.get(i).getProduct_date());
                        difference = new TimeDifference( cur, adt );
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }

                    ItemNotification n = new ItemNotification();
                    // The id is the current time in milliseconds, which is what
                    // PreferenceNotification.removeNotification matches on later.
                    n.set_id( Calendar.getInstance().getTimeInMillis() );
                    n.set_title(products.get(i).getProduct_title());
                    n.set_subtitle("Ad Approved : Your ad post is live now");
                    n.set_date( difference == null ? "" : difference.getDifference() );
                    n.set_type("advert");

                    // History and the system notification come first; the server update below runs
                    // later on a background thread.
                    preferences.addNotification(context, n);
                    showAdvertNotification(context, n);

                    //update the ad status on the server
                    UpdateTask task = new UpdateTask( products.get(i).getProduct_uid(), products.get(i).getProduct_id(), "01", "PPP" );
                    // execute returns at once; the POST runs on AsyncTask's background thread
                    // while this loop goes on to the next product.
                    task.execute(publishUrl);

                }
                else if( products.get(i).getProduct_notify().contentEquals("RRR") )
                {
                    Date cur = Calendar.getInstance().getTime();
                    Date adt = null;
                    TimeDifference difference = null;

                    SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    try
                    {
                        adt = simpleFormat.parse(products.get(i).getProduct_date());
                        difference = new TimeDifference( cur, adt );
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }

                    ItemNotification n = new ItemNotification();
                    n.set_id( Calendar.getInstance().getTimeInMillis() );
                    n.set_title(products.get(i).getProduct_title());
                    n.set_subtitle("Ad Rejected : Your ad post is not valid");
                    n.set_date(difference == null ? "" : difference.getDifference());
                    n.set_type("advert");

                    preferences.addNotification(context, n);
                    showAdvertNotification(context, n);

                    //update the ad status on the server
                    UpdateTask task = new UpdateTask( products.get(i).getProduct_uid(), products.get(i).getProduct_id(), "03", "PPP" );
                    // The rejected branch differs from the approved one only in the subtitle and
                    // in posting phase 03 instead of 01.
                    task.execute(publishUrl);
                }
            }
        }
    }

    /**
     * Opens ActivityMessages on tap with the sender's id, name, picture and address; the product
     * extras are sent empty since no product is known at this point.
     */
    private void showMessageNotification( Context context, ItemInboxList inbox )
    {
        Intent intent = new Intent( context, ActivityMessages.class );
        intent.putExtra("sender_id", inbox.getMsg_suid());
        intent.putExtra("sender_nam", inbox.getMsg_sname());
        intent.putExtra("sender_pic", inbox.getMsg_spic());
        intent.putExtra("sender_addr",inbox.getMsg_sadd());

        //send details of the product
        intent.putExtra("product_id", 0);
        intent.putExtra("product_title", "");
        intent.putExtra("product_desc", "");
        intent.putExtra("product_price", "");
        intent.putExtra("product_image", "");


        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with this sender's.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);

        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        mBuilder.setContentTitle(inbox.getMsg_sname());
        mBuilder.setContentText("New Message : "+inbox.getMsg_text());
        mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each new message notification replace the one before instead of
        // stacking.
        notificationManager.notify(1, mBuilder.build());
    }

    private void showAdvertNotification( Context context, ItemNotification notification )
    {
        Intent intent = new Intent( context, ActivityWelcome.class );
        // Flag 0 keeps any existing matching PendingIntent as it is, which is enough since this
        // intent carries no extras.
        PendingIntent contentIntent = PendingIntent.getActivity( context, 0, intent, 0 );

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

        // Falls back to a generic title and text when either field is empty, rather than show a
        // blank line.
        if( !notification.get_title().isEmpty() && !notification.get_subtitle().isEmpty() )
        {
            mBuilder.setContentTitle(notification.get_title());
            mBuilder.setContentText(notification.get_subtitle());
        }
        else
        {
            mBuilder.setContentTitle("Trade Hub");
            mBuilder.setContentText("New Advert Notification...");
        }

        mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 2 keeps advert notifications apart from message ones (id 1), and each advert replaces
        // the previous advert.
        notificationManager.notify(2, mBuilder.build());
    }

    /**
     * Replaces products with a fresh list built from a JSON array of product objects. A
     * JSONException stops the loop and keeps the items parsed so far. A NumberFormatException from
     * product_id or product_type is not caught here and reaches downloadAdverts, whose catch
     * leaves its flag at 0.
     */
    private void parseProducts( String data )
    {
        try
        {
            JSONArray jsonArray = new JSONArray( data );
            products = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jpo = jsonArray.getJSONObject(i);
                ItemProducts item = new ItemProducts();
                // getString requires product_id to be present, unlike the optString calls, which
                // yield an empty string for missing keys.
                item.setProduct_id( Integer.parseInt( jpo.getString("product_id")) );
                item.setProduct_uid( jpo.optString("product_uid") );
                item.setProduct_title( jpo.optString("product_title"));
                item.setProduct_desc( jpo.optString("product_desc"));
                item.setProduct_type(Integer.parseInt(  jpo.optString("product_type") ));
                item.setProduct_price( jpo.optString("product_price") );
                item.setProduct_date( jpo.optString("product_date"));
                item.setProduct_expiry( jpo.optString("product_expiry"));
                item.setProduct_image_1( jpo.optString("product_image_1"));
                item.setProduct_image_2(jpo.optString("product_image_2"));
                item.setProduct_image_3(jpo.optString("product_image_3"));
                item.setProduct_image_4(jpo.optString("product_image_4"));
                item.setProduct_tag(jpo.optString("product_tags"));
                item.setProduct_address( jpo.optString("product_address") );
                item.setProduct_pincode( jpo.optString("product_pincode"));
                item.setProduct_city(jpo.optString("product_city"));
                item.setProduct_state( jpo.optString("product_state") );
                item.setProduct_country( jpo.optString("product_country"));
                // optInt yields 0 when product_phase is missing or not a number.
                item.setProduct_phase( jpo.optInt("product_phase"));
                item.setProduct_format(jpo.optString("product_format"));
                item.setProduct_mode( jpo.optString("product_mode"));
                item.setProduct_notify( jpo.optString("product_notify") );

                products.add( item );
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clears any products from an earlier pass, then starts AdvertTask with the member uid as the
     * data query parameter; the results arrive later through onAdvertsLoaded.
     */
    private void fetchAdverts(String uid, Context c)
    {
        if( products != null )
        {
            if( products.size() > 0 )
            {
                products.clear();
            }
        }

        AdvertTask task = new AdvertTask(c);
        task.execute( "https://www.tradehub.example/beta/m_publish.php?data=" + uid );
    }

    /**
     * Runs after each new inbox child and scans the whole list, announcing only entries whose
     * notification flag is still set. For each one it saves a history entry, shows a message
     * notification, sets that entry's notification field to false in Firebase under this member's
     * inbox, and then clears the local flag.
     */
    private void processInbox(String uid, Context c)
    {
        if( inboxList != null )
        {
            if( inboxList.size() > 0 )
            {
                // One current time is taken for the whole pass, so every entry in it is aged
                // against the same instant.
                Date cur = Calendar.getInstance().getTime();
                Date adt = null;
                SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                TimeDifference difference = null;

                for( int i=0; i < inboxList.size(); i++ )
                {
                    if( inboxList.get(i).isNotification() )
                    {
                        try
                        {
                            adt = simpleFormat.parse( inboxList.get(i).getMsg_time() );
                            difference = new TimeDifference( cur, adt );
                        }
                        catch (ParseException | NullPointerException e)
                        {
                            // A time that can't be read is stored as none, not as the entry
                            // before's.
                            difference = null;
                            e.printStackTrace();
                        }

                        ItemNotification n = new ItemNotification();
                        n.set_id( Calendar.getInstance().getTimeInMillis() );
                        n.set_title(inboxList.get(i).getMsg_sname());
                        n.set_subtitle( inboxList.get(i).getMsg_text() );
                        n.set_date(difference == null ? "" : difference.getDifference() );
                        n.set_type( "inbox" );

                        preferences.addNotification(c, n);

                        showMessageNotification(c, inboxList.get(i));

                        //update firebase status for current inbox
                        FirebaseDatabase.getInstance().getReference("Database/Inbox/" + uid).child(inboxList.get(i).getMsg_suid()).child("notification").setValue(false);
                        // Clearing the local copy matters because inboxList keeps the entry, and
                        // the Firebase write only shows up as a child change, which the listener
                        // ignores.
                        inboxList.get(i).setNotification(false);
                    }
                }
            }
        }
    }

    /**
     * Joins the object's keys and values into form-encoded text for the POST body, URL-encoding
     * both as UTF-8. For example, key a with value "x y" and key b with value 1 give a=x+y&b=1,
     * with keys in whatever order the JSONObject's iterator returns them.
     */
    public String buildQuery(JSONObject params) throws Exception
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> iterator = params.keys();

        while (iterator.hasNext())
        {
            String key = iterator.next();
            Object value = params.get(key);

            // The first pair gets no leading ampersand; every later pair is prefixed with one.
            if (first)
            {
                first = false;
            }
            else
            {
                result.append("&");
            }

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Moves the process-wide inbox watch to this member's node and attaches a fresh listener bound
     * to this receiver's inboxList and context.
     */
    public void watchInbox(final String uid, final Context c)
    {
        inboxRef = FirebaseDatabase.getInstance().getReference("Database/Inbox");
        // Detaching first keeps a single listener alive; without it, each run would add another
        // listener and every message would be handled once per listener.
        if( watchedInbox != null ) watchedInbox.removeEventListener(inboxListener);
        watchedInbox = inboxRef.child(uid);

        //only get those messages that are addressed to current user
        inboxListener = watchedInbox.addChildEventListener(new ChildEventListener()
        {
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            // Firebase calls this once for each child already present when the listener attaches
            // and then for each new one, so old entries come back on every run; processInbox skips
            // those whose notification flag is already false.
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if( dataSnapshot != null )
                {
                    if (dataSnapshot.exists())
                    {
                        ItemInboxList inbox = dataSnapshot.getValue(ItemInboxList.class);
                        inboxList.add(inbox);
                        processInbox( uid, c);
                   }
                }
            }

            // The notification=false write from processInbox arrives here as a change, and with
            // this left empty it starts no further pass.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Posts a status change for one member's product and maps the server's reply to a small status
     * code.
     */
    private class UpdateTask extends AsyncTask
    {
        String memberUid, productNotify, productPhase;
        int productId;

        public UpdateTask(String memberUid, int productId, String productPhase, String productNotify )
        {
            this.memberUid = memberUid;
            this.productId = productId;
            this.productPhase = productPhase;
            this.productNotify = productNotify;
        }

        /**
         * Returns 1, 2 or 3 for an update_result of 0, 1 or 2 in the first object of the JSON
         * array reply. A non-200 response, any other result value or any exception gives 0.
         */
        protected Integer sendUpdate(String... urls)
        {
            int flag = 0;
            URL url;
            try
            {
                url = new URL(urls[0]);

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("notification", "notification");
                postDataParams.put("member_id", memberUid );
                postDataParams.put("product_id", productId);
                postDataParams.put("product_phase", productPhase );
                postDataParams.put("product_notify", productNotify );

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Reading and connecting each time out after 15000 ms, that is 15 seconds, and a
                // timeout ends up in the catch below.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The body is the form-encoded text from buildQuery, written before the response
                // code is read.
                writer.write(buildQuery(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    while ((line = br.readLine()) != null)
                    {
                        sb.append(line);
                    }
                    JSONArray ja = new JSONArray( sb.toString() );
                    JSONObject jo = ja.getJSONObject(0);
                    if( jo.getInt("update_result") == 0 )
                    {
                        flag = 1;
                    }
                    else if( jo.getInt("update_result") == 1 )
                    {
                        flag = 2;
                    }
                    else if( jo.getInt("update_result") == 2 )
                    {
                        flag = 3;
                    }
                }
                else
                {
                    flag = 0;
                }
            }
            catch (Exception e)
            {
                Log.d("NotificationReceiver", e.toString());
            }
            return flag;
        }

        protected void onUpdateResult(Integer status)
        {

        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return sendUpdate((String) params[0]);
        }

        @Override
        protected void onPostExecute(Object status)
        {
            onUpdateResult((Integer) status);
        }

        @Override
        protected void onPreExecute()
        {

        }
    }

    /**
     * Downloads the member's adverts off the main thread and hands them to processProducts on the
     * main thread once done.
     */
    private class AdvertTask extends AsyncTask
    {
        Context context;
        public AdvertTask(Context c)
        {
            this.context = c;
        }


        /**
         * Returns 1 only when the server answers 200 and parseProducts finishes without throwing;
         * otherwise it returns 0 and logs the error.
         */
        protected Integer downloadAdverts(String... urls)
        {
            int flag = 0;
            URL url;
            HttpURLConnection urlConnection;
            try
            {
                url = new URL(urls[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                // getResponseCode opens the connection and sends the default GET request.
                int responseCode = urlConnection.getResponseCode();
                Log.d("NotificationReceiver", "Status code : " + responseCode );

                if(responseCode == HttpURLConnection.HTTP_OK){
                    String line;
                    BufferedReader br=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    while((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    parseProducts(sb.toString());
                    flag = 1;
                }
            }
            catch(Exception e)
            {
                Log.d("NotificationReceiver", e.toString());
            }

            return flag;
        }

        protected void onAdvertsLoaded( Integer status )
        {
            // Status 0 means the download or parsing failed, and processProducts is then skipped.
            if( status == 1 )
            {
                processProducts(context);
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return downloadAdverts( (String) params[0]);
        }

        /**
         * AsyncTask runs this on the main thread, so the notifications and preference writes in
         * processProducts happen there.
         */
        @Override
        protected void onPostExecute( Object status )
        {
            onAdvertsLoaded( (Integer)status );
        }

        @Override
        protected void onPreExecute()
        {

        }
    }

    /**
     * Each broadcast, whether the boot event or the hourly alarm that NotificationService sets,
     * runs a full check with the signed-in member's stored id and phone.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A new history helper for each broadcast; it holds no state of its own.
        preferences = new PreferenceNotification();
        if(intent !=null)
        {
            AppSettings settings = AppSettings.getInstance(context.getApplicationContext());
            String memberUid = settings.getMemberId();
            String memberPhone = settings.getMemberMobile();
            String action = intent.getAction();

            if(Intent.ACTION_BOOT_COMPLETED.equals(action))
            {
                // From Android O a background start needs startForegroundService, and the service
                // must then call startForeground, which NotificationService does in onCreate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    context.startForegroundService(new Intent(context, NotificationService.class));
                }
                else
                {
                    context.startService(new Intent(context, NotificationService.class));
                }
            }

            // Nothing is fetched or watched unless a member with a stored phone is signed in and
            // notifications are on.
            if( settings.isLoggedIn() && settings.isNotificationEnabled() && memberPhone != null && !memberPhone.isEmpty() )
            {
                // The advert check runs on a background task, while the inbox watch stays attached
                // after this method returns.
                fetchAdverts( memberUid, context );
                watchInbox( memberUid, context );
            }
        }
    }
}
