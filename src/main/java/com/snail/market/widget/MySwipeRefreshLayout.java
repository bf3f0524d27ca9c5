package com.snail.market.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A SwipeRefreshLayout that can ask a callback whether its content can still scroll up, for
 * content such as a WebView whose scroll state the layout cannot see by itself.
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Answers whether the content can scroll up; while it can, a pull does not refresh.
     */
    public interface CanScrollUpCallback {
        boolean canScrollUp();
    }

    private CanScrollUpCallback canScrollUpCallback;

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScrollUpCallback(CanScrollUpCallback callback) {
        this.canScrollUpCallback = callback;
    }

    @Override
    public boolean canChildScrollUp() {
        if (canScrollUpCallback != null) {
            return canScrollUpCallback.canScrollUp();
        }
        return super.canChildScrollUp();
    }
}
