/*
 * Plain data holder for one category: title, tags, icon and count as strings, plus an int id and
 * value. Each field is public and also has a matching getter and setter.
 */
package com.dravolin.store.model;

import android.support.annotation.Keep;

@Keep
public class ItemCategory {
    public String cat_title;
    public String cat_tags;
    public String cat_icon;
    public String cat_count;
    public int cat_id;
    public int cat_value;

    public ItemCategory() {
    }

    public String getCat_count() {
        return cat_count;
    }

    public void setCat_count(String cat_count) {
        this.cat_count = cat_count;
    }

    public String getCat_icon() {
        return cat_icon;
    }

    public void setCat_icon(String cat_icon) {
        this.cat_icon = cat_icon;
    }

    public int getCat_id() {
        return cat_id;
    }

    public void setCat_id(int cat_id) {
        this.cat_id = cat_id;
    }

    public String getCat_tags() {
        return cat_tags;
    }

    public void setCat_tags(String cat_tags) {
        this.cat_tags = cat_tags;
    }

    public String getCat_title() {
        return cat_title;
    }

    public void setCat_title(String cat_title) {
        this.cat_title = cat_title;
    }

    public int getCat_value() {
        return cat_value;
    }

    public void setCat_value(int cat_value) {
        this.cat_value = cat_value;
    }
}
