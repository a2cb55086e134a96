/*
 * Builds a vertical pair of white single-line labels in code, a larger bold name over a smaller
 * subtitle, and fills them through bindTo.
 */
package com.dravolin.store;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Two-line header: a name and a subtitle under it, built in code.
 */
public class HeaderView extends LinearLayout {
    private TextView name;
    private TextView subtitle;

    public HeaderView(Context context) {
        super(context);
        init(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);

        name = new TextView(context);
        // Sizes are in sp, so both labels follow the user's font scale.
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        name.setTextColor(Color.WHITE);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setSingleLine(true);
        // Long text is cut to one line that ends in an ellipsis rather than wrapping, which keeps
        // the header at two lines.
        name.setEllipsize(TextUtils.TruncateAt.END);

        subtitle = new TextView(context);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subtitle.setTextColor(Color.WHITE);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);

        addView(name, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(subtitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void bindTo(String name, String subtitle) {
        // Both labels are set on each call, and passing null shows a label empty.
        this.name.setText(name);
        this.subtitle.setText(subtitle);
    }
}
