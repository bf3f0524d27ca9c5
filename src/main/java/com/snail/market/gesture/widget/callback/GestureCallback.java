package com.snail.market.gesture.widget.callback;

/**
 * What a GestureDrawPanel reports when the finger is lifted.
 */
public interface GestureCallback {

    /** The points' order as text, when the panel has no gesture to check it against. */
    void onGestureCodeInput(String inputCode);

    /** The drawing matched the panel's gesture. */
    void checkedSuccess();

    /** The drawing did not match the panel's gesture. */
    void checkedFail();
}
