/*
 * Hosts a GestureLockFragment in unlock mode inside lock_layout, added on create. Pressing back
 * sets result 66 before the default key handling runs. The lock screen's login link uses the same
 * code, so a caller sees both exits alike.
 */
package com.snail.market.gesture.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.snail.market.R;
import com.snail.market.gesture.presenter.GestureLockPresenter;

public class StartGestureActivity extends FragmentActivity {

    private FragmentManager fragmentManager;

    private void showGestureFragment() {
        GestureLockFragment fragment = new GestureLockFragment();
        Bundle bundle = new Bundle();
        // TYPE_UNLOCK is set only by this activity.
        bundle.putInt("type", GestureLockPresenter.TYPE_UNLOCK);
        fragment.setArguments(bundle);
        fragmentManager.beginTransaction().replace(R.id.lock_layout, fragment).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        fragmentManager = getSupportFragmentManager();
        showGestureFragment();
    }

    /**
     * Only the back key changes the result; other keys pass straight through.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(66);
        }
        return super.onKeyDown(keyCode, event);
    }

}
