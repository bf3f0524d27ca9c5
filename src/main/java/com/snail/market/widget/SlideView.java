package com.snail.market.widget;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The row view of one goods in the collection list; the adapter inflates the row layout into it.
 */
public class SlideView extends LinearLayout {

    public SlideView(Context context) {
        super(context);
    }
}
