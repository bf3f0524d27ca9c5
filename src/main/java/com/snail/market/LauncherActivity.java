/*
 * Decides the first screen once in onCreate, starts it and then closes itself, so the launcher
 * never shows anything of its own.
 */
package com.snail.market;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.snail.market.gesture.view.StartGestureActivity;
import com.snail.market.login.view.LoginActivity;
import com.snail.market.util.AccountManager;

/**
 * The launcher: opens the gesture unlock when a logged-in account has a gesture, else the login.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> target;
        // Both checks must pass: a saved gesture without a login account still leads to the login
        // screen.
        if (AccountManager.getLoginAccount(this) != null
                && !TextUtils.isEmpty(AccountManager.getGesture(this))) {
            target = StartGestureActivity.class;
        } else {
            target = LoginActivity.class;
        }
        startActivity(new Intent(this, target));
        // Finishing drops the launcher from the back stack, so Back from the started screen does
        // not return here.
        finish();
    }
}
