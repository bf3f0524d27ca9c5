/*
 * Shows the two gesture-management entries and swaps the shared lock_container over to a
 * GestureLockFragment in the chosen mode. The host must be StartPasswordActivity. Its fragment
 * manager is borrowed, and it is told the mode so that its back arrow can return to this list.
 */
package com.snail.market.gesture.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.snail.market.R;
import com.snail.market.gesture.presenter.GestureLockPresenter;

public class ManagerGestureLockFragment extends Fragment implements View.OnClickListener {

    private FragmentManager fragmentManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_start_password_manager, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fragmentManager = ((StartPasswordActivity) getActivity()).getSupportFragmentManager();
        getView().findViewById(R.id.start_password_item1).setOnClickListener(this);
        getView().findViewById(R.id.start_password_item2).setOnClickListener(this);
    }

    /**
     * Item 1 opens the lock screen with TYPE_CHANGE and item 2 with TYPE_CLEAR. Any other id
     * returns before a fragment is committed. The type goes into the fragment's arguments, which
     * its getType reads, and also into the host's back-arrow state.
     */
    @Override
    public void onClick(View v) {
        GestureLockFragment gestureLockFragment = new GestureLockFragment();
        Bundle bundle = new Bundle();
        switch (v.getId()) {
        case R.id.start_password_item1:
            bundle.putInt("type", GestureLockPresenter.TYPE_CHANGE);
            ((StartPasswordActivity) getActivity()).setType(GestureLockPresenter.TYPE_CHANGE);
            break;
        case R.id.start_password_item2:
            bundle.putInt("type", GestureLockPresenter.TYPE_CLEAR);
            ((StartPasswordActivity) getActivity()).setType(GestureLockPresenter.TYPE_CLEAR);
            break;
        default:
            return;
        }
        gestureLockFragment.setArguments(bundle);
        fragmentManager.beginTransaction().replace(R.id.lock_container, gestureLockFragment).commit();
    }
}
