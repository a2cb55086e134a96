/*
 * Data holder for one inbox entry: sender name, uid, address and picture, the last message, its
 * time, an int count and a notify value.
 */
package com.dravolin.store.model;

import android.support.annotation.Keep;

@Keep
public class ItemInboxList {
    public String msg_sender_name;
    public String msg_sender_uid;
    public String msg_sender_address;
    public String msg_message;
    public String msg_sender_pic;
    public String msg_time;
    public int msg_count;
    /**
     * Boxed Boolean, so it stays null until set and isNotification can return null; unboxing that
     * result into a boolean would throw.
     */
    public Boolean msg_notify;

    public ItemInboxList() {
    }

    public int getMsg_count() {
        return msg_count;
    }

    public void setMsg_count(int msg_count) {
        this.msg_count = msg_count;
    }

    public String getMsg_time() {
        return msg_time;
    }

    public void setMsg_time(String msg_time) {
        this.msg_time = msg_time;
    }

    /**
     * Accessor names differ from field names here (msg_text for msg_message, and sadd, suid,
     * sname, spic for the sender fields), so property-based access and field-based access see
     * different keys.
     */
    public String getMsg_text() {
        return msg_message;
    }

    public void setMsg_text(String msg_message) {
        this.msg_message = msg_message;
    }

    public String getMsg_sadd() {
        return msg_sender_address;
    }

    public void setMsg_sadd(String msg_sender_address) {
        this.msg_sender_address = msg_sender_address;
    }

    public String getMsg_suid() {
        return msg_sender_uid;
    }

    public void setMsg_suid(String msg_sender_uid) {
        this.msg_sender_uid = msg_sender_uid;
    }

    public String getMsg_sname() {
        return msg_sender_name;
    }

    public void setMsg_sname(String msg_sender_name) {
        this.msg_sender_name = msg_sender_name;
    }

    public String getMsg_spic() {
        return msg_sender_pic;
    }

    public void setMsg_spic(String msg_sender_pic) {
        this.msg_sender_pic = msg_sender_pic;
    }

    public Boolean isNotification() {
        return msg_notify;
    }

    public void setNotification(Boolean notification) {
        msg_notify = notification;
    }
}
