package com.snail.market.gesture.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.q;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.snail.market.R;

/**
 * Lists the two gesture actions. Each click puts a fresh GestureLockFragment into lock_container.
 */
public class ManagerGestureLockFragment extends Fragment implements View.OnClickListener {

    private q fragmentManager;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_start_password_manager, null);
        return view;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        // The host must be StartPasswordActivity, or this cast fails.
        fragmentManager = ((StartPasswordActivity) i()).e();
        p().findViewById(R.id.start_password_item1).setOnClickListener(this);
        p().findViewById(R.id.start_password_item2).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        GestureLockFragment gestureLockFragment = new GestureLockFragment();
        Bundle bundle = new Bundle();
        switch (v.getId()) {
        case R.id.start_password_item1:
            // The bundle and the activity's type get the same value, so the back arrow in
            // StartPasswordActivity returns to this list.
            bundle.putInt("type", 1);
            ((StartPasswordActivity) i()).setType(1);
            break;
        case R.id.start_password_item2:
            bundle.putInt("type", 4);
            ((StartPasswordActivity) i()).setType(4);
            break;
        default:
            // Other ids return before any fragment transaction is made.
            return;
        }
        gestureLockFragment.g(bundle);
        fragmentManager.a().a(R.id.lock_container, gestureLockFragment).b();
    }
}
