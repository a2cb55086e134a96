/*
 * Shows and sends the chat between the signed-in member and one other member, stored in Firebase
 * Realtime Database. onCreate applies the night mode, reads the other member and an optional
 * product from the Intent extras, sets up the list, and attaches a value listener that reloads the
 * whole thread into messages. Sending writes one message under the same push key to both members'
 * threads, then rewrites both inbox rows with counts taken from that list.
 */
package com.dravolin.store.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dravolin.store.R;
import com.dravolin.store.adapter.AdapterMessage;
import com.dravolin.store.model.ItemMessages;
import com.dravolin.store.toolbox.AppSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Conversation with one member. Each side keeps its own copy of the thread at
 * Database/Messages/<owner>/<other>, and its inbox row at Database/Inbox/<owner>/<other>.
 */
public class ActivityMessages extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private EditText messageText;
    private ImageButton sendButton;

    /**
     * Shares the messages list, so loadMessages fills that list and then only has to notify the
     * adapter.
     */
    AdapterMessage adapter;
    AppSettings settings;
    ArrayList<ItemMessages> messages = new ArrayList<>();

    /**
     * Id, name, picture and address of the other member, as given in the Intent extras. senderId
     * picks the thread and inbox paths.
     */
    String senderId, senderName, senderPic, senderAddr;
    /**
     * 0, the getIntExtra default, means that no product is attached to outgoing messages.
     */
    int productId;
    String productTitle, productDesc, productPrice, productImage;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        settings = AppSettings.getInstance(this);

        // The auto setting wins: with it on, the mode is MODE_NIGHT_AUTO whatever isNightMode
        // says, and with it off, isNightMode picks YES or NO. setDefaultNightMode is a static,
        // process-wide setting, so the choice also reaches other AppCompat activities.
        if (settings.isNightMode()) {
            if (!settings.isAutoNightMode()) {
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_YES
                );
            } else {
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_AUTO
                );
            }
        } else {
            if (!settings.isAutoNightMode()) {
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_NO
                );
            } else {
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_AUTO
                );
            }
        }

        // The other member: the seller (product_uid) or the inbox / notification sender.
        senderId = getIntent().getStringExtra("sender_id");
        senderName = getIntent().getStringExtra("sender_nam");
        senderPic = getIntent().getStringExtra("sender_pic");
        senderAddr = getIntent().getStringExtra("sender_addr");
        productId = getIntent().getIntExtra("product_id", 0);
        productTitle = getIntent().getStringExtra("product_title");
        productDesc = getIntent().getStringExtra("product_desc");
        productPrice = getIntent().getStringExtra("product_price");
        productImage = getIntent().getStringExtra("product_image");

        getSupportActionBar().setTitle(senderName);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Rows stack from the bottom, so a short conversation sits next to the input field.
        layoutManager.setStackFromEnd(true);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter builds its product dialog on this context, so it must be the activity.
        adapter = new AdapterMessage(this, messages, settings);
        recyclerView.setAdapter(adapter);

        messageText = (EditText) findViewById(R.id.message_text);
        sendButton = (ImageButton) findViewById(R.id.message_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        // Runs last because the listener uses the adapter and recycler view set up above.
        loadMessages();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void loadMessages() {
        // A value listener fires once with the current data and again on each change under the
        // thread, and each call rebuilds the list from the full snapshot.
        FirebaseDatabase.getInstance().getReference("Database/Messages")
                .child(settings.getMemberId()).child(senderId)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // push() keys sort in time order, so the children come oldest first.
                        messages.clear();
                        for (DataSnapshot data : snapshot.getChildren()) {
                            messages.add(data.getValue(ItemMessages.class));
                        }
                        adapter.notifyDataSetChanged();
                        if (messages.size() > 0) {
                            // Jumps to the newest message. It is skipped for an empty thread,
                            // where size - 1 would be -1.
                            recyclerView.scrollToPosition(messages.size() - 1);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Toast.makeText(getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void sendMessage() {
        // Blank or whitespace-only input sends nothing.
        String text = messageText.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }

        String memberId = settings.getMemberId();
        // Device time, formatted in the default time zone.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

        // Each inbox row counts the messages its owner received from the other member, this one
        // included on the recipient's side.
        int received = adapter.countMessagesFromOthers();
        // Example: 5 messages in the thread, 2 of them from the other member, give received = 2
        // and sent = 5 - 2 + 1 = 4, counting this new message. The other member's row gets 4 and
        // the own row gets 2.
        int sent = messages.size() - received + 1;

        ItemMessages message = new ItemMessages();
        message.setMsg_suid(memberId);
        message.setMsg_sname(settings.getMemberName());
        message.setMsg_spic(settings.getMemberProfile());
        message.setMsg_sadd(settings.getAddress());
        message.setMsg_text(text);
        message.setMsg_time(time);
        if (productId != 0) {
            message.setMsg_pid(productId);
            message.setMsg_ptitle(productTitle);
            message.setMsg_pdesc(productDesc);
            message.setMsg_prate(productPrice);
            message.setMsg_pimage(productImage);
        }

        DatabaseReference messagesReference = FirebaseDatabase.getInstance().getReference("Database/Messages");
        // push() makes the key once and it is reused for the other side's copy, so both threads
        // hold the message under the same id, which is also stored in msg_id.
        DatabaseReference own = messagesReference.child(memberId).child(senderId).push();
        message.setMsg_id(own.getKey());
        own.setValue(message);
        messagesReference.child(senderId).child(memberId).child(own.getKey()).setValue(message);

        // Inbox rows are written with the accessor keys only, so "notification" is the one flag
        // that NotificationReceiver reads and clears.
        DatabaseReference inboxReference = FirebaseDatabase.getInstance().getReference("Database/Inbox");
        // The recipient's row describes this member and has notification true. The sender's own
        // row describes the other member and has notification false. Both rows carry the latest
        // text and time.
        inboxReference.child(senderId).child(memberId).setValue(inboxRow(memberId,
                settings.getMemberName(), settings.getMemberProfile(), settings.getAddress(), text, time, sent, true));
        inboxReference.child(memberId).child(senderId).setValue(inboxRow(senderId,
                senderName, senderPic, senderAddr, text, time, received, false));

        // The field is cleared right after the writes are issued, without waiting for them to
        // finish.
        messageText.setText("");
    }

    /**
     * setValue with this map replaces the whole row, so any keys not listed here are dropped from
     * it.
     */
    private Map<String, Object> inboxRow(String uid, String name, String pic, String address,
                                         String text, String time, int count, boolean notification) {
        Map<String, Object> row = new HashMap<>();
        row.put("msg_suid", uid);
        row.put("msg_sname", name);
        row.put("msg_spic", pic);
        row.put("msg_sadd", address);
        row.put("msg_text", text);
        row.put("msg_time", time);
        row.put("msg_count", count);
        row.put("notification", notification);
        return row;
    }
}
