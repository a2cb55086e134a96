/*
 * Data holder for one chat message tied to a product: sender details, message text and time, an
 * item id, and the product's title, description, price, image and numeric id. Fields are public
 * and can also be reached through getters and setters whose names are shorter than the fields.
 */
package com.dravolin.store.model;

import android.support.annotation.Keep;

@Keep
public class ItemMessages {
    public String msg_sender_name;
    public String msg_sender_uid;
    public String msg_sender_address;

    /**
     * Product title, description, price and image are plain strings stored on each message; only
     * the product id is an int.
     */
    public String msg_product_title;
    public String msg_product_desc;
    public String msg_product_price;
    public String msg_product_image;

    public String msg_message;
    public String msg_item_id;
    public String msg_sender_pic;
    public String msg_time;
    public int msg_product_id;

    public ItemMessages() {
    }

    /**
     * getMsg_id reads msg_item_id, a String, which is separate from the int msg_product_id behind
     * getMsg_pid.
     */
    public String getMsg_id() {
        return msg_item_id;
    }

    public void setMsg_id(String msg_item_id) {
        this.msg_item_id = msg_item_id;
    }

    public String getMsg_time() {
        return msg_time;
    }

    public void setMsg_time(String msg_time) {
        this.msg_time = msg_time;
    }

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

    public String getMsg_ptitle() {
        return msg_product_title;
    }

    public void setMsg_ptitle(String msg_product_title) {
        this.msg_product_title = msg_product_title;
    }

    public String getMsg_pdesc() {
        return msg_product_desc;
    }

    public void setMsg_pdesc(String msg_product_desc) {
        this.msg_product_desc = msg_product_desc;
    }

    /**
     * Named prate but backed by msg_product_price.
     */
    public String getMsg_prate() {
        return msg_product_price;
    }

    public void setMsg_prate(String msg_product_price) {
        this.msg_product_price = msg_product_price;
    }

    public String getMsg_pimage() {
        return msg_product_image;
    }

    public void setMsg_pimage(String msg_product_image) {
        this.msg_product_image = msg_product_image;
    }

    public int getMsg_pid() {
        return msg_product_id;
    }

    public void setMsg_pid(int msg_product_id) {
        this.msg_product_id = msg_product_id;
    }
}
