package com.dravolin.store.listener;

import android.view.View;

/**
 * Callbacks for taps and long presses on an item, identified by the int item.
 */
public interface ClickListener {
    void onItemClick(View view, int item);

    void onItemLongClick(View view, int item);
}
