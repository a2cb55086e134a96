/*
 * Data holder for one product listing: title, description and price, up to four image references,
 * a date, and a location split into state, city, country, pincode and address. It also holds
 * format, tags, expiry, mode, a notify value, an owner uid, and three ints for id, type and phase.
 * Every field is public and also has a getter and setter, so code can use either.
 */
package com.dravolin.store.model;

import android.support.annotation.Keep;

@Keep
public class ItemProducts {
    public String product_title;
    public String product_desc;
    /**
     * Price is kept as text, so any arithmetic on it needs parsing first.
     */
    public String product_price;
    /**
     * There are four fixed image slots rather than a list; an unused slot stays null.
     */
    public String product_image_1;
    public String product_image_2;
    public String product_image_3;
    public String product_image_4;

    /**
     * Date, location and expiry are all unparsed strings; nothing here checks their format.
     */
    public String product_date;
    public String product_state;
    public String product_city;
    public String product_country;
    public String product_pincode;
    public String product_address;

    public String product_format;
    public String product_tags;
    public String product_expiry;
    public String product_mode;
    /**
     * product_notify is a String, not a boolean, so its on or off state is encoded as text.
     */
    public String product_notify;
    public String product_uid;
    /**
     * Unset ints default to 0, so a product built through the empty constructor has id, type and
     * phase of 0 until they are set.
     */
    public int product_id;
    public int product_type;
    public int product_phase;


    /**
     * The empty constructor lets an instance be created first and its fields filled one by one.
     */
    public ItemProducts() {
    }
    /**
     * product_uid is a String and is separate from the int product_id.
     */
    public String getProduct_uid() {
        return product_uid;
    }

    public void setProduct_uid(String product_uid) {
        this.product_uid = product_uid;
    }

    public String getProduct_title() {
        return product_title;
    }

    public void setProduct_title(String product_title) {
        this.product_title = product_title;
    }

    public String getProduct_price() {
        return product_price;
    }

    public void setProduct_price(String product_price) {
        this.product_price = product_price;
    }

    public String getProduct_image_1() {
        return product_image_1;
    }

    public void setProduct_image_1(String product_image_1) {
        this.product_image_1 = product_image_1;
    }

    public String getProduct_state() {
        return product_state;
    }

    public void setProduct_state(String product_state) {
        this.product_state = product_state;
    }

    public String getProduct_city() {
        return product_city;
    }

    public void setProduct_city(String product_city) {
        this.product_city = product_city;
    }

    public String getProduct_date() {
        return product_date;
    }

    public void setProduct_date(String product_date) {
        this.product_date = product_date;
    }

    public String getProduct_desc() {
        return product_desc;
    }

    public void setProduct_desc(String product_desc) {
        this.product_desc = product_desc;
    }

    public int getProduct_id() {
        return product_id;
    }

    public void setProduct_id(int product_id) {
        this.product_id = product_id;
    }

    /**
     * The singular accessor name getProduct_tag maps to the plural field product_tags, so
     * bean-style access sees the property as product_tag.
     */
    public String getProduct_tag() {
        return product_tags;
    }

    public void setProduct_tag(String product_tags) {
        this.product_tags = product_tags;
    }

    public int getProduct_type() {
        return product_type;
    }

    public void setProduct_type(int product_type) {
        this.product_type = product_type;
    }

    public String getProduct_mode() {
        return product_mode;
    }

    public void setProduct_mode(String product_mode) {
        this.product_mode = product_mode;
    }

    public String getProduct_format() {
        return product_format;
    }

    public void setProduct_format(String product_format) {
        this.product_format = product_format;
    }

    public String getProduct_country() {
        return product_country;
    }

    public void setProduct_country(String product_country) {
        this.product_country = product_country;
    }

    public int getProduct_phase() {
        return product_phase;
    }

    public void setProduct_phase(int product_phase) {
        this.product_phase = product_phase;
    }

    public String getProduct_image_2() {
        return product_image_2;
    }

    public void setProduct_image_2(String product_image_2) {
        this.product_image_2 = product_image_2;
    }

    public String getProduct_image_3() {
        return product_image_3;
    }

    public void setProduct_image_3(String product_image_3) {
        this.product_image_3 = product_image_3;
    }

    public String getProduct_image_4() {
        return product_image_4;
    }

    public void setProduct_image_4(String product_image_4) {
        this.product_image_4 = product_image_4;
    }

    public String getProduct_pincode() {
        return product_pincode;
    }

    public void setProduct_pincode(String product_pincode) {
        this.product_pincode = product_pincode;
    }

    public String getProduct_address() {
        return product_address;
    }

    public void setProduct_address(String product_address) {
        this.product_address = product_address;
    }

    public String getProduct_notify() {
        return product_notify;
    }

    public void setProduct_notify(String product_notify) {
        this.product_notify = product_notify;
    }

    public String getProduct_expiry() {
        return product_expiry;
    }

    public void setProduct_expiry(String product_expiry) {
        this.product_expiry = product_expiry;
    }

}
