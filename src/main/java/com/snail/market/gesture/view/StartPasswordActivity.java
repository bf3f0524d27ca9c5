/*
 * Hosts the gesture settings pages in lock_container under a custom toolbar. The first page is
 * either the first-time set screen or the ManagerGestureLockFragment list, chosen from the stored
 * gesture. The type field, set by the list through setType, decides whether the toolbar's back
 * arrow returns to the list or closes the activity. Fragments reach this activity by casting their
 * host.
 */
package com.snail.market.gesture.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.snail.market.R;
import com.snail.market.gesture.presenter.GestureLockPresenter;
import com.snail.market.util.AccountManager;

public class StartPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private FragmentManager fragmentManager;
    /**
     * Starts at 0. Only TYPE_CHANGE and TYPE_CLEAR make the back arrow return to the manager list.
     */
    private int type;

    /**
     * The back arrow is a plain view wired to onClick, not the action bar's up button, which is
     * turned off. The try/catch absorbs an exception from that action bar call.
     */
    private void initToolbar(String title) {
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) this.findViewById(R.id.toolbar_title);
        LinearLayout backImage = (LinearLayout) findViewById(R.id.arrow_back);
        backImage.setOnClickListener(this);
        toolbarTitle.setText(title);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showInitialFragment() {
        fragmentManager = getSupportFragmentManager();
        Fragment fragment;
        // With no saved gesture (null or empty) the lock screen opens with TYPE_SET. Otherwise the
        // manager list is shown. type is not set here, so back from either screen finishes the
        // activity.
        if (TextUtils.isEmpty(AccountManager.getGesture(StartPasswordActivity.this))) {
            fragment = new GestureLockFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type", GestureLockPresenter.TYPE_SET);
            fragment.setArguments(bundle);
        } else {
            fragment = new ManagerGestureLockFragment();
        }

        fragmentManager.beginTransaction().replace(R.id.lock_container, fragment).commit();
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_password);
        initToolbar(getResources().getString(R.string.gesture_name));
        showInitialFragment();
    }

    /**
     * From a change or clear screen, back resets type to -1 and shows a fresh list, so a second
     * press finishes the activity. Example: on the list, item 2 sets TYPE_CLEAR; back shows the
     * list with type -1; back again closes the activity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.arrow_back:
            if (this.type == GestureLockPresenter.TYPE_CLEAR || this.type == GestureLockPresenter.TYPE_CHANGE) {
                this.type = -1;
                fragmentManager.beginTransaction().replace(R.id.lock_container, new ManagerGestureLockFragment()).commit();
            } else {
                finish();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Unlike the back arrow, this leaves type as it is.
     */
    public void showManagerFragment() {
        fragmentManager.beginTransaction().replace(R.id.lock_container, new ManagerGestureLockFragment()).commit();
    }
}
