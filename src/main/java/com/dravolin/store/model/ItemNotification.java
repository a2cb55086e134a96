/*
 * Data holder for one notification row: a long id plus title, subtitle, date and type as strings,
 * with public fields and matching accessors.
 */
package com.dravolin.store.model;

import android.support.annotation.Keep;

@Keep
public class ItemNotification {
    /**
     * A primitive long, so an unset id reads as 0 rather than null.
     */
    public long _id;
    public String _title;
    public String _subtitle;
    public String _date;
    public String _type;

    public ItemNotification() {
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String get_title() {
        return _title;
    }

    public void set_title(String _title) {
        this._title = _title;
    }

    public String get_subtitle() {
        return _subtitle;
    }

    public void set_subtitle(String _subtitle) {
        this._subtitle = _subtitle;
    }

    public String get_date() {
        return _date;
    }

    public void set_date(String _date) {
        this._date = _date;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
