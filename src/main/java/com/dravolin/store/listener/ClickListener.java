package com.dravolin.store.listener;

import android.view.View;

/**
 * Callbacks for taps and long presses on an item, identified by its position.
 */
public interface ClickListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
