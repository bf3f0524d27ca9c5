/*
 * Exercises the gesture lock: setting, changing and clearing a gesture, unlocking at start, the
 * forgotten-gesture path, and refusal of three-point drawings. Each test starts logged in through
 * the @Before step. Gestures are drawn by feeding touch events to the pattern panel at the centres
 * of a 3 by 3 grid. Outcomes are read from tip texts, toasts, the stored gesture and the next
 * started activity.
 */
package com.snail.market.gesture;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.snail.market.AppTestBase;
import com.snail.market.LauncherActivity;
import com.snail.market.R;
import com.snail.market.gesture.view.StartGestureActivity;
import com.snail.market.gesture.view.StartPasswordActivity;
import com.snail.market.login.view.LoginActivity;
import com.snail.market.main.view.MainActivity;
import com.snail.market.modem.Account;
import com.snail.market.presenter.AccountPresenter;
import com.snail.market.util.AccountManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GestureLockTest extends AppTestBase {

    @Before
    public void login() throws Exception {
        // Logs in on the server, then stores the account, password and token, so the screens see a
        // logged-in user.
        JSONObject r = AccountPresenter.post(app, "login", "name", "player01", "pwd", "abc123");
        AccountManager.saveAccount(app, new Account(r.getString("aid"), r.getString("name"),
                r.optString("alias"), "abc123"));
        AccountManager.saveToken(app, r.getString("token"));
    }

    private void draw(Activity a, String code) {
        // Runs pending layout so the panel has its size before any coordinates are computed.
        shadowOf(Looper.getMainLooper()).idle();
        View panel = ((ViewGroup) a.findViewById(R.id.gesture_container)).getChildAt(0);
        assertTrue(panel.getWidth() > 0);
        // The grid is the largest square that fits the panel, centred in it.
        float cell = Math.min(panel.getWidth(), panel.getHeight()) / 3f;
        float left = (panel.getWidth() - 3 * cell) / 2, top = (panel.getHeight() - 3 * cell) / 2;
        float x = 0, y = 0;
        for (int i = 0; i < code.length(); i++) {
            // Digits 1 to 9 name cells row by row; for "5", p is 4, giving column 1 and row 1, the
            // centre cell.
            int p = code.charAt(i) - '1';
            x = left + cell * (p % 3 + 0.5f);
            y = top + cell * (p / 3 + 0.5f);
            // The first point is a press and the rest are moves, so one stroke passes through the
            // cells in order; the release is sent at the last point.
            panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Activity unlockScreen() {
        // A saved gesture makes the launcher open the unlock screen instead of login, which the
        // assertion confirms.
        AccountManager.saveGesture(app, "14789");
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(StartGestureActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(StartGestureActivity.class, next).setup().get();
    }

    @Test
    public void setGestureByDrawingItTwiceAndStartOverOnDifferentDrawings() {
        Activity a = Robolectric.buildActivity(StartPasswordActivity.class).setup().get();
        draw(a, "1235");
        assertEquals(app.getString(R.string.gesture_draw_again), text(a, R.id.gesture_tip_top));
        // A second drawing that differs resets the flow to the first prompt and saves nothing.
        draw(a, "3698");
        assertEquals(app.getString(R.string.gesture_not_same), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.gesture_draw), text(a, R.id.gesture_tip_top));
        assertNull(AccountManager.getGesture(app));
        draw(a, "3698");
        draw(a, "3698");
        assertEquals("3698", AccountManager.getGesture(app));
        assertTrue(a.isFinishing());
        // Two matching drawings save the gesture and finish with result code 55.
        assertEquals(55, shadowOf(a).getResultCode());
    }

    @Test
    public void changeGesture() {
        AccountManager.saveGesture(app, "14789");
        Activity a = Robolectric.buildActivity(StartPasswordActivity.class).setup().get();
        // Item 1 begins a change: the current gesture must be drawn first, then the new one twice.
        a.findViewById(R.id.start_password_item1).performClick();
        draw(a, "14789");
        assertEquals(app.getString(R.string.gesture_draw_new), text(a, R.id.gesture_tip_top));
        draw(a, "2589");
        draw(a, "2589");
        assertEquals("2589", AccountManager.getGesture(app));
        assertNotNull(a.findViewById(R.id.start_password_item1));
    }

    @Test
    public void clearGesture() {
        AccountManager.saveGesture(app, "14789");
        Activity a = Robolectric.buildActivity(StartPasswordActivity.class).setup().get();
        // Item 2 clears the gesture once the current one is drawn.
        a.findViewById(R.id.start_password_item2).performClick();
        draw(a, "14789");
        assertNull(AccountManager.getGesture(app));
        assertEquals(app.getString(R.string.gesture_cleared), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void unlockAtStart() {
        Activity a = unlockScreen();
        draw(a, "12369");
        // A wrong drawing shows the error both as a toast and in the second tip, and stays on the
        // screen.
        assertEquals(app.getString(R.string.gesture_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.gesture_wrong), text(a, R.id.gesture_tip_top_2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.gesture_tip_top_2).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
        draw(a, "14789");
        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void forgotGestureOpensLoginWithoutTheLoginAccount() {
        Activity a = unlockScreen();
        View tip = a.findViewById(R.id.gesture_tip_bottom);
        assertEquals(app.getString(R.string.gesture_forget), text(a, R.id.gesture_tip_bottom));
        // A press and release inside the tip's bounds make a tap on the forgotten-gesture text.
        tip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(LoginActivity.class, next).setup();
        // Building the login screen from that intent leaves no saved login account.
        assertNull(AccountManager.getLoginAccount(app));
    }

    @Test
    public void threePointGestureIsRefused() {
        Activity set = Robolectric.buildActivity(StartPasswordActivity.class).setup().get();
        // Three points are below the minimum on both screens.
        draw(set, "123");
        assertEquals(app.getString(R.string.gesture_min_points), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.gesture_draw), text(set, R.id.gesture_tip_top));
        Activity unlock = unlockScreen();
        draw(unlock, "147");
        assertEquals(app.getString(R.string.gesture_min_points), ShadowToast.getTextOfLatestToast());
        // On the unlock screen a too-short drawing is not treated as a wrong attempt: the error
        // tip stays hidden and nothing starts.
        assertEquals(View.GONE, unlock.findViewById(R.id.gesture_tip_top_2).getVisibility());
        assertNull(shadowOf(unlock).getNextStartedActivity());
    }
}
