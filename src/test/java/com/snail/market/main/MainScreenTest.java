/*
 * Drives the main screen under Robolectric after a real sign-in through LoginActivity, then checks
 * its WebView client, JavaScript bridge, drawer menu, back-key handling and favourites list. Each
 * test first calls main(...), which fills in the login form, captures the intent LoginActivity
 * starts and builds MainActivity from it. main(...) also stores that intent, the activity
 * controller and the WebView in fields. The helpers sw(), bridge() and drawer() and the later
 * assertions all read those fields, so main(...) must run before any of them. favourites(...)
 * builds on main(...) to open the collection screen with two pushed items.
 */
package com.snail.market.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.snail.market.AppTestBase;
import com.snail.market.R;
import com.snail.market.login.view.LoginActivity;
import com.snail.market.main.view.*;
import com.snail.market.gesture.view.StartPasswordActivity;
import com.snail.market.presenter.AccountPresenter;
import com.snail.market.util.AccountManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {
    /**
     * URL that the back-key test routes through the WebView client, so that web.getUrl() returns
     * it before the back presses.
     */
    private static final String HOME = "https://market.example/9yin-mobile/buyCatagoryPage.html?device=mobile";
    /**
     * Intent started by the login screen; its "loginParam" extra is the argument the page is
     * expected to receive.
     */
    private Intent loginIntent;
    /**
     * Controller is kept so a later intent can be delivered to this same activity with
     * newIntent().
     */
    private ActivityController<MainActivity> main;
    private WebView web;

    /**
     * Default sign-in: district index 0, server index 0, which must be named 青龙.
     */
    private MainActivity main() throws Exception {
        return main(0, 0, "青龙");
    }

    /**
     * Signs in as player01 on the chosen district and server, then returns the main activity built
     * from the intent the login screen started. The district and server spinners are not filled at
     * once, so each step waits for the list it is about to use.
     */
    private MainActivity main(int district, int serverIndex, String serverName) throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spinner s = a.findViewById(R.id.login_server_name);
        // Waits for the first server list to arrive before the district is changed.
        waitFor(() -> s.getSelectedItem() != null);
        ((Spinner) a.findViewById(R.id.login_district_name)).setSelection(district);
        // Choosing a district refills the server list, so this waits for serverName at
        // serverIndex; setting the selection earlier could pick an entry of the old list.
        waitFor(() -> serverName.equals(s.getItemAtPosition(serverIndex)));
        s.setSelection(serverIndex);
        ((EditText) a.findViewById(R.id.et_name)).setText("player01");
        ((EditText) a.findViewById(R.id.et_pwd)).setText("abc123");
        a.findViewById(R.id.button_login).performClick();
        // Login finishes later than the click; peek leaves the intent queued so the next line can
        // take it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        loginIntent = shadowOf(a).getNextStartedActivity();
        // setup() creates, starts and resumes the activity with the login intent and its extras.
        main = Robolectric.buildActivity(MainActivity.class, loginIntent).setup();
        MainActivity m = main.get();
        web = m.findViewById(R.id.mWebView);
        ListView lv = m.findViewById(R.id.id_lv_left_menu);
        // Position 0 of the drawer list is the header holding the district and server spinners;
        // the wait checks that the main screen shows the server chosen at login.
        Spinner server = lv.getAdapter().getView(0, null, lv).findViewById(R.id.main_server_name);
        waitFor(() -> serverName.equals(server.getSelectedItem()));
        return m;
    }

    private ShadowWebView sw() {
        return shadowOf(web);
    }

    /**
     * Returns the object MainActivity registered under the name "jsbridge", so tests call its
     * methods as the page's script would.
     */
    private MainActivity.JsBridge bridge() {
        return (MainActivity.JsBridge) sw().getJavascriptInterface("jsbridge");
    }

    /**
     * Clicks a drawer row and returns the intent that click started, or null when it started
     * nothing.
     */
    private Intent drawer(MainActivity m, int position) {
        ListView lv = m.findViewById(R.id.id_lv_left_menu);
        lv.performItemClick(null, position, position);
        return shadowOf(m).getNextStartedActivity();
    }

    /**
     * With no active network, a finished login page shows the rl_404 panel. Retry reloads exactly
     * once, and with the network restored the next finish hides the panel and injects
     * loginParam(...) with the login intent's extra.
     */
    @Test
    public void loginParamReachesPageWhenLoginPageFinishes() throws Exception {
        MainActivity m = main();
        String page = "https://market.example/9yin-mobile/login.html";
        assertEquals(page, sw().getLastLoadedUrl());
        ShadowConnectivityManager net = shadowOf(app.getSystemService(ConnectivityManager.class));
        // The current network info is kept so it can be restored after going offline.
        NetworkInfo online = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // A null active network is how the test makes the app see itself offline.
        net.setActiveNetworkInfo(null);
        sw().getWebViewClient().onPageFinished(web, page);
        assertEquals(View.VISIBLE, m.findViewById(R.id.rl_404).getVisibility());
        net.setActiveNetworkInfo(online);
        m.findViewById(R.id.buttonRetry).performClick();
        assertEquals(1, sw().getReloadInvocations());
        sw().getWebViewClient().onPageFinished(web, page);
        assertEquals(View.GONE, m.findViewById(R.id.rl_404).getVisibility());
        assertEquals("javascript:loginParam(" + loginIntent.getStringExtra("loginParam") + ")", sw().getLastLoadedUrl());
    }

    @Test
    public void doubleBackOnHomePageCloses() throws Exception {
        MainActivity m = main();
        // Going through shouldOverrideUrlLoading makes the WebView's URL HOME; the back handling
        // checked below depends on being on that page.
        sw().getWebViewClient().shouldOverrideUrlLoading(web, HOME);
        assertEquals(HOME, web.getUrl());
        m.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(m.getString(R.string.toast_quit), ShadowToast.getTextOfLatestToast());
        // Idles the main looper 2.1 s, so the next press counts as a fresh first press: it
        // finishes nothing, and only the press right after it closes the screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        m.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertFalse(m.isFinishing());
        m.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(m.isFinishing());
    }

    @Test
    public void outsideLinkOpensOutside() throws Exception {
        MainActivity m = main();
        // Both a foreign host and the market host over plain http must be claimed by the client
        // (true) and handed on as ACTION_VIEW with the same URL.
        for (String url : new String[] {"https://other.example/a", "http://market.example/a"}) {
            assertTrue(sw().getWebViewClient().shouldOverrideUrlLoading(web, url));
            Intent i = shadowOf(m).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(url, i.getDataString());
        }
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        MainActivity m = main();
        // The null entry marks the row that starts no screen and only shows the toast_clean toast.
        Class<?>[] screens = {PhoneBindActivity.class, StartPasswordActivity.class, CollectionActivity.class,
                null, AboutActivity.class, ModifyPwdActivity.class};
        Intent about = null;
        for (int k = 0; k < screens.length; k++) {
            // Rows sit at odd positions: k = 0..5 clicks positions 1, 3, 5, 7, 9, 11, so k = 3 is
            // position 7 and k = 4, the about screen, is position 9.
            Intent i = drawer(m, 2 * k + 1);
            if (screens[k] == null) {
                assertNull(i);
                assertEquals(m.getString(R.string.toast_clean), ShadowToast.getTextOfLatestToast());
            } else {
                assertEquals(screens[k].getName(), i.getComponent().getClassName());
                about = k == 4 ? i : about;
            }
        }
        // The intent kept from the about row is used to build AboutActivity, whose version text
        // must contain "1.0".
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(((TextView) a.findViewById(R.id.about_version)).getText().toString().contains("1.0"));
    }

    @Test
    public void openingDrawerLogsInWithChosenServer() throws Exception {
        // Signs in on district 0, server 1 (白虎), then picks district 1, server 1 (玄武) in the
        // drawer header.
        MainActivity m = main(0, 1, "白虎");
        ListView lv = m.findViewById(R.id.id_lv_left_menu);
        View header = lv.getAdapter().getView(0, null, lv);
        Spinner district = header.findViewById(R.id.main_district_name);
        Spinner server = header.findViewById(R.id.main_server_name);
        district.setSelection(1);
        waitFor(() -> "玄武".equals(server.getItemAtPosition(1)));
        server.setSelection(1);
        DrawerLayout drawer = m.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        sw().getWebViewClient().onPageFinished(web, "https://market.example/9yin-mobile/login.html");
        // The URL is the failure message; the trailing "&" makes the check match serverId 202
        // exactly, not an id such as 2020.
        assertTrue(sw().getLastLoadedUrl(), sw().getLastLoadedUrl().contains("serverId=202&"));
        drawer.closeDrawer(GravityCompat.START, false);
        district.setSelection(2);
        // District 2 has no server, so the server spinner ends on the placeholder text.
        waitFor(() -> "没有服务器".equals(server.getSelectedItem()));
        drawer.openDrawer(GravityCompat.START, false);
        // Opening the drawer with no server chosen gives toast_server_null, and the spinners go
        // back to the last pair that was signed in, 二区 and 玄武.
        waitFor(() -> m.getString(R.string.toast_server_null).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "二区".equals(district.getSelectedItem()) && "玄武".equals(server.getSelectedItem()));
    }

    @Test
    public void logoutEndsSessionAndOpensLogin() throws Exception {
        MainActivity m = main();
        // The token is read before logout, so the check below asks about the session that was
        // open.
        String token = AccountManager.getToken(app);
        ListView lv = m.findViewById(R.id.id_lv_left_menu);
        // The logout button sits in the footer, the adapter's last row.
        lv.getAdapter().getView(lv.getCount() - 1, null, lv).findViewById(R.id.menu_footer_btn).performClick();
        waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertNull(AccountManager.getLoginAccount(app));
        // Code 2 is the account server's answer for a token that names no session.
        assertEquals(2, AccountPresenter.post(app, "check", "token", token).getInt("code"));
    }

    @Test
    public void noLoginAccountOpensLogin() throws Exception {
        // No login is done here, so the activity, built with an empty intent, must start
        // LoginActivity and finish itself.
        MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertTrue(m.isFinishing());
    }

    @Test
    public void pushedFavouritesComeBack() throws Exception {
        main();
        // A JSON array pushed through the bridge must come back from pullFavoriteItems with the
        // same name, id and area-server text.
        bridge().pushFavoriteItem("[{\"itemName\":\"剑\",\"itemId\":\"7\",\"url\":\"http://market.example/i/7\",\"areaServerName\":\"一区：青龙\"}]");
        JSONObject item = new JSONArray(bridge().pullFavoriteItems()).getJSONObject(0);
        assertEquals("剑", item.getString("itemName"));
        assertEquals("7", item.getString("itemId"));
        assertEquals("一区：青龙", item.getString("areaServerName"));
    }

    @Test
    public void aliPayHandsUnpaidResultToPage() throws Exception {
        main();
        // The payment call is expected to end in a javascript:aliPayResult(...) load; resultStatus
        // 6001 is the answer of the PayTask class on this test classpath.
        bridge().aliPay("order=1");
        waitFor(() -> sw().getLastLoadedUrl().startsWith("javascript:aliPayResult("));
        String url = sw().getLastLoadedUrl();
        // Cuts the JSON argument out of the call: for "javascript:aliPayResult({...})" it takes
        // from after the first '(' to one before the final ')'.
        JSONObject result = new JSONObject(url.substring(url.indexOf('(') + 1, url.length() - 1));
        assertEquals("6001", result.getString("resultStatus"));
    }

    /**
     * Signs in on 一区：青龙, pushes two favourites with the given picture URL (one on that server, one
     * on 二区：朱雀), then opens CollectionActivity from the intent of drawer row 5.
     */
    private CollectionActivity favourites(String img) throws Exception {
        MainActivity m = main();
        bridge().pushFavoriteItem("[" + item("1", img, "一区：青龙") + "," + item("2", img, "二区：朱雀") + "]");
        return Robolectric.buildActivity(CollectionActivity.class, drawer(m, 5)).setup().get();
    }

    /**
     * Builds one favourite object whose id appears in its name and URL; values are inserted
     * unescaped, so img and area must not contain quotes.
     */
    private static String item(String id, String img, String area) {
        return "{\"itemName\":\"物品" + id + "\",\"itemId\":\"" + id + "\",\"img\":\"" + img
                + "\",\"url\":\"https://market.example/item/" + id + "\",\"areaServerName\":\"" + area + "\"}";
    }

    @Test
    public void favouritesListShowsPictures() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 makes the system pick a free loopback port, read back below through
        // getAddress().getPort().
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request gets the same 4x4 PNG, whatever the path.
        http.createContext("/", x -> {
            x.sendResponseHeaders(200, png.size());
            x.getResponseBody().write(png.toByteArray());
            x.close();
        });
        http.start();
        try {
            CollectionActivity c = favourites("http://127.0.0.1:" + http.getAddress().getPort() + "/p.png");
            ListView list = c.findViewById(R.id.list_collection);
            assertEquals(2, list.getCount());
            // A row whose drawable has no bitmap yet is still loading, so the wait goes on until
            // both rows have one.
            waitFor(() -> {
                for (int k = 0; k < 2; k++) {
                    ImageView v = list.getChildAt(k).findViewById(R.id.goods_img);
                    if (((BitmapDrawable) v.getDrawable()).getBitmap() == null) return false;
                }
                return true;
            });
        } finally {
            // Stopping in finally frees the port even when the wait fails.
            http.stop(0);
        }
    }

    @Test
    public void tapOpensItemOfCurrentServerOnlyInMainScreen() throws Exception {
        // An empty picture URL is enough here, since only taps are checked.
        CollectionActivity c = favourites("");
        ListView list = c.findViewById(R.id.list_collection);
        // Row 1 is on 二区：朱雀, not the signed-in server, so it must only give the mismatch toast.
        list.performItemClick(null, 1, 1);
        assertEquals("所选物品与当前登录区服不符，\n请重新选择或退出登录选择区服", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 0, 0);
        Intent i = shadowOf(c).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // The item intent is delivered to the main screen that is already running, which must then
        // load the item's URL.
        main.newIntent(i);
        assertEquals("https://market.example/item/1", sw().getLastLoadedUrl());
    }
}
