/*
 * Tests the login screen against the account server. It covers choosing game, district and server
 * and remembering the choice, input errors, filling from saved accounts, and network changes. Each
 * test opens the screen through open(), which waits for the server list loaded off the main
 * thread. A successful login is read from the finished activity and the MainActivity intent with
 * its loginParam extra.
 */
package com.snail.market.login;

import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.snail.market.AppTestBase;
import com.snail.market.LauncherActivity;
import com.snail.market.R;
import com.snail.market.login.view.LoginActivity;
import com.snail.market.main.view.MainActivity;
import com.snail.market.modem.Account;
import com.snail.market.util.AccountManager;
import com.snail.market.util.CryptoHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {

    /**
     * The server spinner fills asynchronously; until it has entries a login would find no server.
     */
    private LoginActivity open() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> spinner(a, R.id.login_server_name).getCount() > 0);
        return a;
    }

    private static Spinner spinner(LoginActivity a, int id) {
        return (Spinner) a.findViewById(id);
    }

    /**
     * Changing the district reloads the server list, so the wait is on its new first entry.
     */
    private void pickDistrict(LoginActivity a, int district, String firstServer) throws Exception {
        spinner(a, R.id.login_district_name).setSelection(district);
        waitFor(() -> firstServer.equals(spinner(a, R.id.login_server_name).getItemAtPosition(0)));
    }

    private static void login(LoginActivity a, String name, String pwd) {
        ((EditText) a.findViewById(R.id.et_name)).setText(name);
        ((EditText) a.findViewById(R.id.et_pwd)).setText(pwd);
        a.findViewById(R.id.button_login).performClick();
    }

    private String loginParam(LoginActivity a) throws Exception {
        login(a, "player01", "abc123");
        waitFor(a::isFinishing);
        // loginParam carries the chosen game, area and server ids and the encrypted username.
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main.getStringExtra("loginParam");
    }

    private void waitSelected(LoginActivity a, String district, String server) throws Exception {
        waitFor(() -> district.equals(spinner(a, R.id.login_district_name).getSelectedItem())
                && server.equals(spinner(a, R.id.login_server_name).getSelectedItem()));
    }

    @Test
    public void loginOpensMainWithChosenServerAndRemembersIt() throws Exception {
        LoginActivity a = open();
        // Index 1 of district 1 is server 102, as the parameter check below shows.
        spinner(a, R.id.login_server_name).setSelection(1);
        String param = loginParam(a);
        assertTrue(param, param.contains("gameId=9&areaId=1&serverId=102&"));
        assertTrue(param, param.contains("\"username\":\"" + CryptoHelper.getInstance().encrypt("player01") + "\""));
        Account saved = AccountManager.getLoginAccount(app);
        assertEquals("player01", saved.getName());
        assertEquals("abc123", saved.getPassword());

        // A new screen restores the last district and server used.
        LoginActivity b = open();
        waitSelected(b, "一区", "白虎");
        // District index 1 loads a list whose first server is 朱雀; picking index 1 gives server 202
        // in area 2.
        pickDistrict(b, 1, "朱雀");
        spinner(b, R.id.login_server_name).setSelection(1);
        assertTrue(loginParam(b).contains("gameId=9&areaId=2&serverId=202&"));
        // The third screen restores the choice from the second login.
        waitSelected(open(), "二区", "玄武");
    }

    @Test
    public void loginRefusesBadInput() throws Exception {
        LoginActivity a = open();
        // A blank password is refused at once, with no server call, so no wait is needed.
        login(a, "player01", " ");
        assertEquals(app.getString(R.string.toast_account_pwd_null), ShadowToast.getTextOfLatestToast());
        login(a, "player01", "wrong");
        // The server's refusal arrives later on another thread, so this one is polled.
        waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // District index 2 has only the 没有服务器 entry, and login is then refused locally.
        pickDistrict(a, 2, "没有服务器");
        login(a, "player01", "abc123");
        assertEquals(app.getString(R.string.toast_server_null), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // None of the attempts started a screen or saved an account.
        assertNull(AccountManager.getLoginAccount(app));
    }

    @Test
    public void dropDownFillsSavedAccount() throws Exception {
        AccountManager.saveAccount(app, new Account("10001", "player01", "hero01", "abc123"));
        AccountManager.saveAccount(app, new Account("10002", "player02", "", "abc456"));
        // With no login account set, the name field shows player02, the last account saved.
        AccountManager.clearLoginAccount(app);
        LoginActivity a = open();
        assertEquals("player02", ((EditText) a.findViewById(R.id.et_name)).getText().toString());
        a.findViewById(R.id.frame_drop_down).performClick();
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // The first item in the popup is player01, and choosing it fills both name and password.
        list.performItemClick(null, 0, 0);
        assertEquals("player01", ((EditText) a.findViewById(R.id.et_name)).getText().toString());
        assertEquals("abc123", ((EditText) a.findViewById(R.id.et_pwd)).getText().toString());
    }

    @Test
    public void networkBackReloadsGamesAndLostShowsToast() throws Exception {
        LoginActivity a = open();
        int[] reloads = {0};
        // Counts changes to the game adapter, which show that a reload happened.
        spinner(a, R.id.login_game_name).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                reloads[0]++;
            }
        });
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> reloads[0] > 0);
        // With no active network, the next broadcast must produce the disconnected toast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> "网络已断开，请检查手机联网状态".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void launcherOpensLoginWithoutGesture() {
        LauncherActivity l = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
        // A saved account alone still leads to login; only a saved gesture leads to the unlock
        // screen.
        AccountManager.saveAccount(app, new Account("10001", "player01", "hero01", "abc123"));
        l = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
    }
}
