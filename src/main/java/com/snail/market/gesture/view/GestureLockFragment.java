/*
 * Runs the gesture-lock screen as a passive view driven by GestureLockPresenter. The presenter is
 * created on attach. Once the activity exists, the tip views are looked up and presenter.start()
 * runs. The presenter then reads the screen mode through getType, sets tip texts and visibility,
 * builds and attaches the GestureDrawPanel, and reads, saves or clears the stored gesture through
 * AccountManager. The host activity can leave in several ways: result 55, result 66 after opening
 * login, opening MainActivity, or a plain finish after the gesture is cleared.
 */
package com.snail.market.gesture.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.snail.market.R;
import com.snail.market.gesture.GestureLockView;
import com.snail.market.gesture.presenter.GestureLockPresenter;
import com.snail.market.gesture.widget.GestureDrawPanel;
import com.snail.market.gesture.widget.callback.GestureCallback;
import com.snail.market.login.view.LoginActivity;
import com.snail.market.main.view.MainActivity;
import com.snail.market.util.AccountManager;

public class GestureLockFragment extends Fragment implements View.OnTouchListener, GestureLockView {

    private TextView tipTop;
    private TextView tipTop2;
    private TextView tipBottom;

    private FrameLayout gestureContainer;

    private GestureLockPresenter presenter;

    private GestureDrawPanel gestureDrawPanel;

    /**
     * Returns -1 when the arguments bundle holds no "type" entry. The hosts in this package put
     * TYPE_SET, TYPE_UNLOCK, TYPE_CHANGE or TYPE_CLEAR there before adding the fragment.
     */
    @Override
    public int getType() {
        return getArguments().getInt("type", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_start_password_lock, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The presenter is built here so that it already exists when onActivityCreated calls start.
        presenter = new GestureLockPresenter(this);
    }

    /**
     * Must run after the fragment view exists, since it reads getView(). onActivityCreated calls
     * it just before presenter.start(), so every tip field and the container are set by the time
     * the presenter uses them.
     */
    private void initViews() {
        tipTop = (TextView) getView().findViewById(R.id.gesture_tip_top);
        tipTop2 = (TextView) getView().findViewById(R.id.gesture_tip_top_2);
        tipBottom = (TextView) getView().findViewById(R.id.gesture_tip_bottom);
        gestureContainer = (FrameLayout) getView().findViewById(R.id.gesture_container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        presenter.start();
    }

    /**
     * Maps a tip view id to its TextView and sets the string resource. Any other id is ignored, as
     * in setTipVisibility.
     */
    @Override
    public void setTipText(int viewId, int resId) {
        switch (viewId) {
        case R.id.gesture_tip_top:
            tipTop.setText(getResources().getString(resId));
            break;
        case R.id.gesture_tip_top_2:
            tipTop2.setText(getResources().getString(resId));
            break;
        case R.id.gesture_tip_bottom:
            tipBottom.setText(getResources().getString(resId));
            break;
        default:
            break;
        }
    }

    @Override
    public void setTipVisibility(int viewId, int visibility) {
        switch (viewId) {
        case R.id.gesture_tip_top:
            tipTop.setVisibility(visibility);
            break;
        case R.id.gesture_tip_top_2:
            tipTop2.setVisibility(visibility);
            break;
        case R.id.gesture_tip_bottom:
            tipBottom.setVisibility(visibility);
            break;
        default:
            break;
        }
    }

    @Override
    public void setTipTouchListener() {
        tipBottom.setOnTouchListener(this);
    }

    @Override
    public void showToast(int resId) {
        Toast.makeText(getActivity(), getResources().getString(resId), Toast.LENGTH_SHORT).show();

    }

    /**
     * Replaces the lock screen with MainActivity. Finishing the host keeps the lock screen out of
     * the back stack.
     */
    @Override
    public void gotoMain() {
        getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        getActivity().finish();
    }

    /**
     * On this path the caller sees result 55. That is distinct from the 66 set when the user
     * leaves for login or backs out of StartGestureActivity.
     */
    @Override
    public void finishWithResult() {
        getActivity().setResult(55);
        getActivity().finish();
    }

    /**
     * createGestureDrawPanel must run first, because gestureDrawPanel is assigned only there.
     */
    @Override
    public void startGestureTimer() {
        gestureDrawPanel.startTimer(0L);
    }

    /**
     * Consumes every event by returning true, which is also what lets ACTION_UP reach this
     * listener after ACTION_DOWN. Pressing the bottom tip tints it orange. Releasing it greys it
     * again, opens LoginActivity tagged with this class's simple name, sets result 66 and finishes
     * the host.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int viewId = v.getId();
        if (viewId == R.id.gesture_tip_bottom) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tipBottom.setTextColor(Color.rgb(245, 142, 33));
                break;
            case MotionEvent.ACTION_UP:
                tipBottom.setTextColor(Color.GRAY);
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("fromActivity", GestureLockFragment.class.getSimpleName());
                getActivity().startActivity(intent);
                getActivity().setResult(66);
                getActivity().finish();
                break;
            default:
                break;
            }
        }
        return true;
    }

    @Override
    public String getSavedGesture() {
        return AccountManager.getGesture(getActivity());
    }

    /**
     * Removes the stored gesture and closes the host activity in one step.
     */
    @Override
    public void clearGesture() {
        AccountManager.clearGesture(getActivity());
        getActivity().finish();
    }

    /**
     * Only builds the panel. Nothing is shown until attachGestureDrawPanel hands it
     * gestureContainer.
     */
    @Override
    public void createGestureDrawPanel(boolean showLock, String gesture, GestureCallback callback) {
        gestureDrawPanel = new GestureDrawPanel(getActivity(), showLock, gesture, callback);
    }

    /**
     * Relies on initViews having found gestureContainer and on createGestureDrawPanel having run.
     */
    @Override
    public void attachGestureDrawPanel() {
        gestureDrawPanel.setParentView(gestureContainer);
    }

    @Override
    public void saveGesture(String gesture) {
        AccountManager.saveGesture(getActivity(), gesture);
    }

    /**
     * Casts the host to StartPasswordActivity, so this may be called only while hosted there.
     */
    @Override
    public void showManagerFragment() {
        ((StartPasswordActivity) getActivity()).showManagerFragment();
    }

}
