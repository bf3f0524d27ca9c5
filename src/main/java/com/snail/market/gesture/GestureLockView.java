package com.snail.market.gesture;

import com.snail.market.gesture.widget.callback.GestureCallback;

/**
 * The gesture screen as GestureLockPresenter drives it.
 */
public interface GestureLockView {

    /** 1 change, 2 set, 3 unlock at start, 4 clear; -1 when none was given. */
    int getType();

    void setTipText(int viewId, int resId);

    void setTipVisibility(int viewId, int visibility);

    /** The bottom tip ("forgot the gesture") starts answering touches. */
    void setTipTouchListener();

    void showToast(int resId);

    void gotoMain();

    void finishWithResult();

    /** Wipes the drawing on the panel. */
    void startGestureTimer();

    String getSavedGesture();

    void clearGesture();

    void createGestureDrawPanel(boolean showLock, String gesture, GestureCallback callback);

    void attachGestureDrawPanel();

    void saveGesture(String gesture);

    void showManagerFragment();
}
