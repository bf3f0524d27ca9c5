/*
 * Runs the gesture screen's steps through a GestureLockView. start reads the type once, sets the
 * tips and opens the first panel: a check against the saved gesture for change, clear and unlock,
 * or the new-gesture step straight away for set. Each step builds a fresh panel with its own
 * GestureCallback and attaches it. The callbacks lead to the next step, so change moves from the
 * check panel into the new-gesture panel. Both steps' callbacks share the type and firstCode
 * fields, so start must run before any panel reports.
 */
package com.snail.market.gesture.presenter;

import android.view.View;

import com.snail.market.R;
import com.snail.market.gesture.GestureLockView;
import com.snail.market.gesture.widget.GestureDrawPanel;
import com.snail.market.gesture.widget.callback.GestureCallback;

/**
 * Drives the gesture screen by its type: 1 change, 2 set, 3 unlock at start, 4 clear.
 */
public class GestureLockPresenter {

    public static final int TYPE_CHANGE = 1;
    public static final int TYPE_SET = 2;
    public static final int TYPE_UNLOCK = 3;
    public static final int TYPE_CLEAR = 4;

    private final GestureLockView view;
    private int type;
    /** The first drawing of a new gesture, null until it is drawn. */
    private String firstCode;

    public GestureLockPresenter(GestureLockView view) {
        this.view = view;
    }

    public void start() {
        // Read only here; every callback below tests this field, not the view.
        type = view.getType();
        // The second top tip only appears after a failed unlock, so each start hides it first.
        view.setTipVisibility(R.id.gesture_tip_top_2, View.GONE);
        if (type == TYPE_UNLOCK) {
            view.setTipText(R.id.gesture_tip_bottom, R.string.gesture_forget);
            view.setTipVisibility(R.id.gesture_tip_bottom, View.VISIBLE);
            view.setTipTouchListener();
        } else {
            view.setTipVisibility(R.id.gesture_tip_bottom, View.GONE);
        }
        switch (type) {
        case TYPE_SET:
            showNewGestureStep();
            break;
        case TYPE_CHANGE:
        case TYPE_CLEAR:
            showCheckStep(R.string.gesture_draw_old);
            break;
        case TYPE_UNLOCK:
            showCheckStep(R.string.gesture_unlock);
            break;
        default:
            // Without a known type there is nothing to draw.
            break;
        }
    }

    /** A panel that checks the drawing against the saved gesture. */
    private void showCheckStep(int tipResId) {
        view.setTipText(R.id.gesture_tip_top, tipResId);
        // false hides the joining lines. Passing the saved gesture lets the panel compare the
        // drawing itself and call checkedSuccess or checkedFail. A drawing shorter than MIN_POINTS
        // comes to onGestureCodeInput instead.
        view.createGestureDrawPanel(false, view.getSavedGesture(), new GestureCallback() {
            @Override
            public void onGestureCodeInput(String inputCode) {
                if (inputCode.length() < GestureDrawPanel.MIN_POINTS) {
                    refuseShortGesture();
                } else {
                    // Only reached when nothing is saved, so no drawing can match.
                    checkedFail();
                }
            }

            @Override
            public void checkedSuccess() {
                // Change neither saves nor finishes here; it opens the new-gesture step, which
                // replaces this panel.
                switch (type) {
                case TYPE_CHANGE:
                    showNewGestureStep();
                    break;
                case TYPE_CLEAR:
                    view.showToast(R.string.gesture_cleared);
                    view.clearGesture();
                    break;
                case TYPE_UNLOCK:
                    view.gotoMain();
                    break;
                default:
                    break;
                }
            }

            @Override
            public void checkedFail() {
                view.showToast(R.string.gesture_wrong);
                // Only unlock gets a lasting tip under the top one; the other types show just the
                // toast.
                if (type == TYPE_UNLOCK) {
                    view.setTipText(R.id.gesture_tip_top_2, R.string.gesture_wrong);
                    view.setTipVisibility(R.id.gesture_tip_top_2, View.VISIBLE);
                }
                // Wipes the refused drawing so another try can start.
                view.startGestureTimer();
            }
        });
        view.attachGestureDrawPanel();
    }

    /** A panel, replacing any earlier one, on which a new gesture is drawn twice. */
    private void showNewGestureStep() {
        // Starts from the first drawing, including when change arrives here after its check step.
        firstCode = null;
        view.setTipText(R.id.gesture_tip_top, firstStepTip());
        // With no gesture, every drawing arrives in onGestureCodeInput, so the two check callbacks
        // below stay idle.
        view.createGestureDrawPanel(true, null, new GestureCallback() {
            @Override
            public void onGestureCodeInput(String inputCode) {
                if (inputCode.length() < GestureDrawPanel.MIN_POINTS) {
                    refuseShortGesture();
                } else if (firstCode == null) {
                    firstCode = inputCode;
                    view.setTipText(R.id.gesture_tip_top, R.string.gesture_draw_again);
                    view.startGestureTimer();
                } else if (firstCode.equals(inputCode)) {
                    view.saveGesture(inputCode);
                    view.showToast(R.string.gesture_saved);
                    // Change goes back to the manager fragment; set, and any other type, finishes
                    // with a result.
                    if (type == TYPE_CHANGE) {
                        view.showManagerFragment();
                    } else {
                        view.finishWithResult();
                    }
                } else {
                    view.showToast(R.string.gesture_not_same);
                    firstCode = null;
                    view.setTipText(R.id.gesture_tip_top, firstStepTip());
                    view.startGestureTimer();
                }
            }

            @Override
            public void checkedSuccess() {
                // Not called: this panel has no gesture to check against.
            }

            @Override
            public void checkedFail() {
                // Not called: this panel has no gesture to check against.
            }
        });
        view.attachGestureDrawPanel();
    }

    private int firstStepTip() {
        // Change asks for a new gesture and set asks for a gesture.
        return type == TYPE_CHANGE ? R.string.gesture_draw_new : R.string.gesture_draw;
    }

    /**
     * Shared by both steps: a short drawing neither counts as a failed check nor becomes the first
     * drawing.
     */
    private void refuseShortGesture() {
        view.showToast(R.string.gesture_min_points);
        view.startGestureTimer();
    }
}
