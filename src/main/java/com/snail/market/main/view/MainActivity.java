/*
 * Hosts the market's web pages in a WebView inside a drawer activity whose drawer header holds
 * three cascading spinners (game, district, server) filled by a ServerPresenter through the
 * LoginView callbacks. When the drawer opens with a usable server, startLogin builds an encrypted
 * login parameter and loads the login page, and onPageFinished then passes that parameter to the
 * page through JavaScript. Page scripts call back into JsBridge for payment, logout, favorites and
 * toasts, and the payment result returns to the page through messageHandler on the main thread.
 * Back handling from both the toolbar arrow and the back key walks the WebView history. On the
 * category landing page it instead needs a second press within two seconds to exit.
 */
package com.snail.market.main.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.snail.market.R;
import com.snail.market.presenter.AccountPresenter;
import com.snail.market.gesture.view.StartPasswordActivity;
import com.snail.market.login.LoadingView;
import com.snail.market.login.LoginView;
import com.snail.market.login.adapter.OptionAdapter;
import com.snail.market.login.presenter.ServerPresenter;
import com.snail.market.login.view.LoginActivity;
import com.snail.market.main.menu.DrawerMenuAdapter;
import com.snail.market.main.menu.DrawerMenuItem;
import com.snail.market.modem.Account;
import com.snail.market.modem.Goods;
import com.snail.market.modem.ServerItem;
import com.snail.market.util.AccountInfo;
import com.snail.market.util.AccountManager;
import com.snail.market.util.AppLog;
import com.snail.market.util.CryptoHelper;
import com.snail.market.util.DeviceUtils;
import com.snail.market.util.DialogUtil;
import com.snail.market.util.FavoriteStorage;
import com.snail.market.util.PayResultParser;
import com.snail.market.widget.MySwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, LoginView, LoadingView, MySwipeRefreshLayout.CanScrollUpCallback {
    private RelativeLayout errorLayout;
    private MySwipeRefreshLayout swipeRefreshLayout;
    private DrawerLayout drawerLayout;
    private Spinner gameSpinner, districtSpinner, serverSpinner;
    private OptionAdapter gameAdapter, districtAdapter, serverAdapter;
    private WebView webView;
    /**
     * URL of the most recently finished page, compared with each newly finished URL to detect a
     * page finishing twice in a row.
     */
    private String lastUrl = "";

    /**
     * True when the same URL finished twice in a row; back handling then calls goBack twice so the
     * user skips past the duplicate history entry.
     */
    private Boolean sameUrlAgain = false;

    /**
     * Both flags stay true until their spinner's first selection event; that first event restores
     * the saved choice instead of acting on the spinner's default item.
     */
    private boolean districtInitialized = true;
    private boolean serverInitialized = true;
    private ProgressBar progressBar;
    /**
     * Set by the first back press on the landing page and cleared by message 1 two seconds later;
     * a back press while it is set finishes the activity.
     */
    private boolean exitPending = false;
    /**
     * Text spliced into the page call loginParam(...) when the login page finishes; it comes from
     * the launching intent first and is replaced by each startLogin.
     */
    private String loginParam = "";

    /**
     * Decides whether the toolbar's left button navigates back (true) or opens the drawer (false);
     * only setBackArrow changes it.
     */
    private Boolean showingBackArrow = false;
    /**
     * Set by onReceivedError or by a page title containing "error", and cleared by any other
     * title; while set, onPageFinished keeps the error layout shown.
     */
    private Boolean webLoadFailed = false;


    /**
     * Menu item currently showing the spinning refresh view, so stopRefresh can find and clear it.
     */
    protected MenuItem refreshItem;

    private ListView lv_left_menu;
    private List<DrawerMenuItem> drawerListItemList = new ArrayList<>();

    private ServerPresenter serverPresenter;
    private AccountPresenter accountPresenter;
    /**
     * Logout progress dialog; null whenever none is showing.
     */
    private Dialog progressDialog;

    @SuppressLint("NewApi")
    private void startRefresh(MenuItem item) {
        stopRefresh();

        refreshItem = item;
        ImageView ivRefresh = (ImageView) getLayoutInflater().inflate(R.layout.action_refresh, null);
        item.setActionView(ivRefresh);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.refresh);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
        ivRefresh.startAnimation(animation);
    }

    /**
     * The spinners live in the drawer header view, so they are looked up through rootView and not
     * through the activity. The presenter answers selections through the LoginView callbacks
     * further down.
     */
    private void initSpinners(View rootView) {
        gameSpinner = (Spinner) rootView.findViewById(R.id.main_game_name);
        districtSpinner = (Spinner) rootView.findViewById(R.id.main_district_name);
        serverSpinner = (Spinner) rootView.findViewById(R.id.main_server_name);

        gameAdapter = new OptionAdapter(this, new ArrayList<String>());
        districtAdapter = new OptionAdapter(this, new ArrayList<String>());
        serverAdapter = new OptionAdapter(this, new ArrayList<String>());

        gameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppLog.debug("-----------onItemSelected=" + gameAdapter.getItem(position));
                // Only a non-null game name is forwarded, because the presenter builds its
                // district request from it.
                if (gameAdapter.getItem(position) != null)
                    serverPresenter.selectGame(gameAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                AppLog.debug("gameAdapter-----------onNothingSelected");
            }
        });
        districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppLog.debug("-----------onItemSelected=" + districtAdapter.getItem(position));
                // On the first event the saved district is tried. When it matches, this callback
                // returns without loading servers for the default item, leaving the load to the
                // restored selection and to onDistrictListLoaded.
                if (districtInitialized) {
                    districtInitialized = false;

                    if (restoreSavedDistrict())
                        return;
                }
                if (districtAdapter.getItem(position) != null)
                    serverPresenter.loadServers(districtAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                AppLog.debug("districtAdapter-----------onNothingSelected");
            }
        });
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppLog.debug("-----------onItemSelected=" + serverAdapter.getItem(position));
                // Later server selections do nothing here; startLogin reads the spinner's current
                // item directly.
                if (serverInitialized) {
                    serverInitialized = false;

                    restoreSavedServer();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.i("test", "serverSpinner-----------onNothingSelected");
            }
        });


        gameSpinner.setAdapter(gameAdapter);
        districtSpinner.setAdapter(districtAdapter);
        serverSpinner.setAdapter(serverAdapter);

    }

    /**
     * Records the mode for the click handler and swaps the toolbar icon between back_up and
     * back_home.
     */
    private void setBackArrow(Boolean showBackArrow) {
        showingBackArrow = showBackArrow;
        ImageView left_img = (ImageView) findViewById(R.id.toolbar_left_img);
        if (showBackArrow) {
            left_img.setImageResource(R.drawable.back_up);
        } else {
            left_img.setImageResource(R.drawable.back_home);
        }
    }

    /**
     * Returns null instead of throwing when the resource lookup fails, so one missing string
     * cannot stop the drawer from being built.
     */
    private String getStringSafe(int nameId) {
        String str = null;
        try {
            str = getString(nameId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    private void setErrorVisible(int visible) {
        // The error layout and the WebView always get opposite visibility.
        Button buttonRetry = (Button) findViewById(R.id.buttonRetry);
        errorLayout.setVisibility(visible);
        if (visible == View.VISIBLE) {
            webView.setVisibility(View.INVISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
        }
        // The retry listener is attached again on every call. Retry reloads only when the network
        // is up; otherwise it leaves the error layout showing.
        buttonRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (DeviceUtils.isNetworkConnected(MainActivity.this)) {
                    reloadPage();
                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void initToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleTextView = (TextView) findViewById(R.id.toolbar_title);
        LinearLayout arrowLayout = (LinearLayout) findViewById(R.id.arrow_back);
        arrowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same decision chain as onKeyDown for the back key. The exit check matches the
                // landing page URL exactly, so that URL with any other query string is treated as
                // an ordinary page.
                if (showingBackArrow) {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    } else if (exitPending) {
                        MainActivity.this.finish();
                    } else if ("https://market.example/9yin-mobile/buyCatagoryPage.html?device=mobile".equals(webView.getUrl())) {
                        exitPending = true;
                        messageHandler.sendEmptyMessageDelayed(1, 2000L);
                        showToast(getString(R.string.toast_quit));
                    } else {
                        webView.goBack();
                        AppLog.debug("onBackPress:---------" + sameUrlAgain);
                        if (sameUrlAgain)
                            webView.goBack();
                    }
                } else {
                    // In home-icon mode the left button opens the drawer instead of navigating.
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
        titleTextView.setText(title);

        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // drawerLayout is assigned here, so onCreate must run initToolbar before anything that
        // touches the drawer, such as onKeyDown or onNewIntent.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // A null toolbar is passed, so the toggle draws no navigation icon; the custom arrow_back
        // layout opens the drawer instead.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, null,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                String serverName = (String) serverSpinner.getSelectedItem();
                // If the selected server is the fixed placeholder name or nothing is selected, the
                // user is told and the saved district and server are tried again. Otherwise every
                // drawer opening calls startLogin, which returns early when the selection matches
                // the cached account info.
                if ("没有服务器".equals(serverName) || serverSpinner.getSelectedItem() == null) {
                    showToast(getString(R.string.toast_server_null));
                    restoreSavedDistrict();
                    restoreSavedServer();
                } else {
                    startLogin();
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    private void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each menu entry is followed by a blank DrawerMenuItem used as a separator, giving twelve
     * adapter items. The header holds the user name and the spinners, so initSpinners must run
     * here before any presenter callback fills the adapters.
     */
    private void initDrawerMenu() {
        drawerListItemList.add(new DrawerMenuItem(R.drawable.menu_unbind, getStringSafe(R.string.menu_phone_unbind)));
        drawerListItemList.add(new DrawerMenuItem());
        drawerListItemList.add(new DrawerMenuItem(R.drawable.menu_gesture, getStringSafe(R.string.menu_gesture_pwd)));
        drawerListItemList.add(new DrawerMenuItem());
        drawerListItemList.add(new DrawerMenuItem(R.drawable.menu_collection, getStringSafe(R.string.menu_collection)));
        drawerListItemList.add(new DrawerMenuItem());
        drawerListItemList.add(new DrawerMenuItem(R.drawable.menu_clean, getStringSafe(R.string.menu_cache_clean)));
        drawerListItemList.add(new DrawerMenuItem());
        drawerListItemList.add(new DrawerMenuItem(R.drawable.menu_about, getStringSafe(R.string.menu_about)));
        drawerListItemList.add(new DrawerMenuItem());
        drawerListItemList.add(new DrawerMenuItem(R.drawable.menu_password, getStringSafe(R.string.menu_password_modify)));
        drawerListItemList.add(new DrawerMenuItem());

        lv_left_menu = (ListView) findViewById(R.id.id_lv_left_menu);
        DrawerMenuAdapter drawerMenuAdapter = new DrawerMenuAdapter(this, drawerListItemList);
        LayoutInflater inflater = LayoutInflater.from(this);
        View headView = inflater.inflate(R.layout.nav_header_main, lv_left_menu, false);
        TextView txtName = (TextView) headView.findViewById(R.id.menu_name_user);
        try {
            // A missing stored account or name only skips the label; the exception is logged.
            txtName.setText(AccountManager.getAccount(this).getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        initSpinners(headView);
        lv_left_menu.addHeaderView(headView);
        View footerView = inflater.inflate(R.layout.design_drawer_item_button, lv_left_menu, false);
        Button logout_button = (Button) footerView.findViewById(R.id.menu_footer_btn);
        // Logout first clears the WebView's stored data, then asks the presenter to log out by the
        // account's aid; progress is shown through showLogoutProgress.
        logout_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearWebData();
                accountPresenter.logout(AccountManager.getAccount(MainActivity.this).getAid());
            }
        });
        lv_left_menu.addFooterView(footerView);
        lv_left_menu.setAdapter(drawerMenuAdapter);
        lv_left_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                }
                // list positions include the header and a separator after each entry
                int pos = (position + 1) / 2 + 1;
                // Worked mapping: position 1 gives (1+1)/2+1 = 2 (phone unbind), position 5 gives
                // 4 (collection) and position 11 gives 7 (password). A separator shares its
                // entry's number, for example position 2 also gives 2. The header at 0 gives 1 and
                // the footer at 13 gives 8, and neither has a case.
                switch (pos) {
                    case 2:
                        startActivity(new Intent(MainActivity.this, PhoneBindActivity.class));
                        break;
                    case 3:
                        startActivity(new Intent(MainActivity.this, StartPasswordActivity.class));
                        break;
                    case 4:
                        // startLogin runs before opening collections, so the web session matches
                        // the selected server.
                        startLogin();
                        startActivity(new Intent(MainActivity.this, CollectionActivity.class));
                        break;
                    case 5:
                        clearWebData();
                        Toast.makeText(MainActivity.this, getString(R.string.toast_clean), Toast.LENGTH_SHORT).show();
                        break;
                    case 6:
                        startActivity(new Intent(MainActivity.this, AboutActivity.class));
                        break;
                    case 7:
                        startActivity(new Intent(MainActivity.this, ModifyPwdActivity.class));
                        break;
                }
            }
        });
    }

    /**
     * Reads the JSON saved by startLogin and selects its "area" in the district spinner. It
     * returns true only when that name is found in the current adapter. A missing record, a
     * missing key, an empty value or a parse error all leave the selection unchanged and return
     * false.
     */
    private boolean restoreSavedDistrict() {
        boolean selected = false;
        String preServerJson = AccountManager.getPreServer(this);
        if (preServerJson != null) {
            try {
                JSONObject preServer = new JSONObject(preServerJson);
                AppLog.debug("-----getPreServer:" + preServerJson);
                if (preServer.has("area") && !TextUtils.isEmpty(preServer.getString("area"))) {
                    int index = districtAdapter.getPosition(preServer.getString("area"));
                    if (index != -1) {
                        districtSpinner.setSelection(index);
                        selected = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return selected;
    }

    /**
     * Same as restoreSavedDistrict but for the "server" key and the server spinner; it returns
     * true only when the saved name is in the current server list.
     */
    private boolean restoreSavedServer() {
        boolean selected = false;
        String preServerJson = AccountManager.getPreServer(this);
        if (preServerJson != null) {
            try {
                JSONObject preServer = new JSONObject(preServerJson);
                AppLog.debug("-----getPreServer:" + preServerJson);
                if (preServer.has("server") && !TextUtils.isEmpty(preServer.getString("server"))) {
                    int index = serverAdapter.getPosition(preServer.getString("server"));
                    if (index != -1) {
                        serverSpinner.setSelection(index);
                        selected = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return selected;
    }

    /**
     * If the extra is absent, loginParam becomes null, and the later concatenation passes the text
     * "null" to the page function.
     */
    private void readLoginParam() {
        try {
            Intent intent = getIntent();
            loginParam = intent.getStringExtra("loginParam");
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * JavaScript must be enabled for both JsBridge and the injected loginParam and aliPayResult
     * calls. Caching is off (LOAD_NO_CACHE), so each load goes to the network.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initWebView() {
        errorLayout = (RelativeLayout) findViewById(R.id.rl_404);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        progressBar.setMax(100);
        progressBar.setVisibility(View.VISIBLE);
        swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setCanScrollUpCallback(this);

        webView = (WebView) findViewById(R.id.mWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Page scripts reach JsBridge under the global name "jsbridge".
        webView.addJavascriptInterface(new JsBridge(), "jsbridge");
        webView.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                swipeRefreshLayout.setRefreshing(false);
                AppLog.debug("url:" + url + "---------onPageFinished");
                // sameUrlAgain is computed before lastUrl is overwritten; reversing the two steps
                // would make it always true.
                if (lastUrl.equals(url)) {
                    sameUrlAgain = true;
                } else {
                    sameUrlAgain = false;
                }
                lastUrl = url;
                // Being offline shows the error layout even though a page reported finishing,
                // because the finished page may be an error page.
                if (!DeviceUtils.isNetworkConnected(MainActivity.this)) {
                    setErrorVisible(View.VISIBLE);
                } else {
                    webView.setVisibility(View.VISIBLE);
                    if (webLoadFailed) {
                        setErrorVisible(View.VISIBLE);
                    } else {
                        setErrorVisible(View.GONE);
                        // Only the login page receives the parameter. The text is pasted into the
                        // script as-is, so loginParam must already be a valid JavaScript
                        // expression such as the object text from ServerItem.toString.
                        if ("https://market.example/9yin-mobile/login.html".equals(url)) {
                            AppLog.debug("调用js,loginParam:" + MainActivity.this.loginParam);
                            MainActivity.this.webView.loadUrl("javascript:loginParam(" + MainActivity.this.loginParam + ")");
                        }
                        stopRefresh();
                        setActionBarTitle(getString(R.string.app_name));
                        // The listed top-level pages (login, category tabs, search and my market)
                        // show the home icon; any other URL, including these with a different
                        // query string, shows the back arrow.
                        if (!url.equals("https://market.example/9yin-mobile/login.html")
                                && !url.equals("https://market.example/9yin-mobile/buyCatagoryPage.html?device=mobile")
                                && !url.equals("https://market.example/9yin-mobile/searchPage.html?device=mobile")
                                && !url.equals("https://market.example/9yin-mobile/myMarketPage.html?device=mobile")
                                && !url.equals("https://market.example/9yin-mobile/buyCatagoryPage.html?buyType=1&device=mobile")
                                && !url.equals("https://market.example/9yin-mobile/buyCatagoryPage.html?buyType=2&device=mobile")) {
                            setBackArrow(true);
                        } else {
                            setBackArrow(false);
                        }
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                AppLog.debug("onReceivedError");
                // This flag is cleared only by onReceivedTitle, so a failure persists until a page
                // with a non-error title arrives.
                webLoadFailed = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only https links on the market host load inside the WebView, after switching the
                // title to the loading text. Every other link goes to the system through
                // ACTION_VIEW. Returning true in both cases stops the WebView from loading the URL
                // itself.
                if (isMarketUrl(url)) {
                    setActionBarTitle(getString(R.string.app_loading));
                    view.loadUrl(url);
                } else {
                    openExternally(url);
                }
                return true;
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar is hidden at 100 and never shown again here, so it shows progress only
                // for the first load.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Case-insensitive substring test: a title "Error 404" marks a failure, while an
                // empty or null title counts as success.
                if (!TextUtils.isEmpty(title) && title.toLowerCase().contains("error")) {
                    webLoadFailed = true;
                } else {
                    webLoadFailed = false;
                }
                AppLog.debug("onReceivedTitle: " + webLoadFailed);
            }
        });
    }

    private void reloadPage() {
        webView.reload();
    }

    /**
     * Example: an https URL on market.example returns true, while the same URL over http returns
     * false because the scheme must be https. Host and scheme compare case-insensitively, and null
     * returns false.
     */
    private boolean isMarketUrl(String url) {
        if (url == null)
            return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return "https".equalsIgnoreCase(scheme)
                && "market.example".equalsIgnoreCase(uri.getHost());
    }

    private void openExternally(String url) {
        try {
            // When no app handles the URL, the exception is logged and nothing else happens.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearWebData() {
        // Deletes the WebView's database files by name, then clears form data and the cache
        // including files on disk.
        deleteDatabase("webview.db");
        deleteDatabase("webviewCache.db");
        webView.clearFormData();
        webView.clearCache(true);
    }

    @SuppressLint("NewApi")
    private void stopRefresh() {
        // Does nothing if no refresh animation was started or it has already been cleared;
        // refreshItem itself is kept.
        if (refreshItem != null) {
            View refreshView = refreshItem.getActionView();
            if (refreshView != null) {
                refreshView.clearAnimation();
                refreshItem.setActionView(null);
            }
        }
    }

    @Override
    public void onAccountInvalid(Account account) {
        // The account check failed, so the user is sent back to the login screen and this activity
        // closes.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void showMessage(String msg) {
        showToast(msg);
    }

    @Override
    public void onGameListLoaded(List<String> gameList) {
        // After the games fill in, restore runs against the district and server adapters, which
        // may still hold earlier lists until their own callbacks refill them.
        gameAdapter.setData(gameList);

        restoreSavedDistrict();
        restoreSavedServer();
    }

    @Override
    public void onGameChanged(String gameName) {
        serverPresenter.loadDistricts(gameName);
    }

    @Override
    public void onDistrictListLoaded(List<String> districtList) {
        // Restores the saved district only before the spinner's first event. It then loads servers
        // for the selected district, or for the first entry when nothing is selected yet.
        districtAdapter.setData(districtList);
        if (districtInitialized)
            restoreSavedDistrict();
        if (districtSpinner.getSelectedItem() != null)
            serverPresenter.loadServers((String) districtSpinner.getSelectedItem());
        else
            serverPresenter.loadServers((String) districtSpinner.getItemAtPosition(0));
    }

    @Override
    public void dismissLogoutProgress() {
        // Clearing the field makes repeated dismiss calls harmless.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onServerListLoaded(List<String> serverList) {
        // Each new server list reapplies the saved server if it appears in that list.
        serverAdapter.setData(serverList);
        restoreSavedServer();
    }

    @Override
    public void onFinishRequested() {
        finish();
    }

    /**
     * Saves the current selection as {"area","server"} JSON for the restore methods and caches it
     * in AccountInfo. It then puts the encrypted account name and password into the chosen
     * ServerItem, stores its text as loginParam, and loads the login page, whose onPageFinished
     * passes it to the page.
     */
    public void startLogin() {
        String currGameName = null;
        String currAreaName = null;
        String currServerName = null;

        try {
            currGameName = (String) gameSpinner.getSelectedItem();
            currAreaName = (String) districtSpinner.getSelectedItem();
            currServerName = (String) serverSpinner.getSelectedItem();
            // When the fixed game is selected and the area and server equal the cached values,
            // nothing is saved and the page is not reloaded; the drawer can reopen many times
            // without logging in again.
            if (currGameName.equals("九阴真经") && currAreaName.equals(AccountInfo.getInstance().area) && currServerName.equals(AccountInfo.getInstance().server))
                return;
            JSONObject object = new JSONObject();
            object.put("area", currAreaName);
            object.put("server", currServerName);
            AccountInfo.getInstance().area = currAreaName;
            AccountInfo.getInstance().server = currServerName;
            AccountManager.savePreServer(this, object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        ServerItem server = null;
        String serverName = (String) serverSpinner.getSelectedItem();
        // The placeholder name gets a blank ServerItem; otherwise the presenter looks up the item
        // by name.
        if ("没有服务器".equals(serverName))
            server = new ServerItem();
        else
            server = serverPresenter.getServerItem(serverName);

        try {
            Account account = AccountManager.getAccount(this);
            server.setUsername(CryptoHelper.getInstance().encrypt(account.getName()));
            server.setPassword(CryptoHelper.getInstance().encrypt(account.getPassword()));
            loginParam = server.toString();
        } catch (Exception e) {
            // An encryption or account failure closes the activity, but the login page load below
            // still runs.
            e.printStackTrace();
            finish();
        }
        webView.loadUrl("https://market.example/9yin-mobile/login.html");
    }

    @Override
    public boolean canScrollUp() {
        return webView.getScrollY() > 0;
    }

    @Override
    public void showLogoutProgress() {
        // Cancelling the dialog cancels the logout in the presenter.
        progressDialog = DialogUtil.createProgressDialog(this, getString(R.string.logout_progress),
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        accountPresenter.cancelLogout();
                    }
                }
        );
        progressDialog.show();
    }


    /**
     * Methods here are called by page scripts on a WebView worker thread, not the UI thread. That
     * is why the payment result is posted through messageHandler instead of being injected
     * directly.
     */
    public class JsBridge {
        @JavascriptInterface
        public void aliPay(final String payInfo) {
            // PayTask.pay blocks until payment finishes, so it runs on its own thread. The parsed
            // result goes back as message 110, which passes it to the page's aliPayResult
            // function.
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(MainActivity.this);
                    String result = alipay.pay(payInfo, true);
                    AppLog.debug("调用了aliPay:version:" + alipay.getVersion() + "  payInfo:" + payInfo);
                    result = (new PayResultParser(result)).getResult();
                    Message msg = messageHandler.obtainMessage(110);
                    msg.obj = result;
                    messageHandler.sendMessage(msg);
                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }

        @JavascriptInterface
        public void autoLogout() {
            // Clears the stored web data and logs out, the same sequence as the drawer's logout
            // button.
            MainActivity.this.clearWebData();
            MainActivity.this.accountPresenter.logout(AccountManager.getAccount(MainActivity.this).getAid());
        }

        @JavascriptInterface
        public String pullFavoriteItems() {
            AppLog.debug("调用了pullFavoriteItems");
            ArrayList<Goods> items = FavoriteStorage.loadFavorites(MainActivity.this);

            // Joins each item's toString with commas inside brackets, then drops the trailing
            // comma only when at least one item was added. Examples: no favorites gives "[" and
            // then "[]"; two items give "[a,b]".
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            for (Goods goods : items) {
                builder.append(goods.toString()).append(",");
            }
            String returnItems = builder.toString();
            if (returnItems.length() >= 2)
                returnItems = returnItems.substring(0, returnItems.length() - 1);
            returnItems += "]";
            AppLog.debug("returnItems:" + returnItems);
            return returnItems;
        }

        @JavascriptInterface
        public void pushFavoriteItem(String items) {
            AppLog.debug("调用了pushFavoriteItem:" + items);
            // The page's text is handed to FavoriteStorage unchanged.
            FavoriteStorage.saveFavorites(MainActivity.this, items);
        }


        @JavascriptInterface
        public void showTip(String tip) {
            MainActivity.this.showToast(tip);
        }
    }

    /**
     * Created during construction on the main thread, so messages run there. Message 1 ends the
     * two-second exit window, and message 110 sends the payment result into the page.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1: {
                    exitPending = false;
                    break;
                }
                case 110: {
                    String payResult = (String) message.obj;
                    AppLog.debug("payResult:" + payResult);
                    // The result text is pasted into the script as-is, so it must already be a
                    // valid JavaScript expression.
                    MainActivity.this.webView.loadUrl("javascript:aliPayResult(" + payResult + ")");
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: initToolbar assigns drawerLayout, and initDrawerMenu creates the spinner
        // adapters. Both happen before the presenters are built, because presenter callbacks use
        // those adapters. The first login page load uses the loginParam read from the intent.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initToolbar(getString(R.string.app_name));
        setBackArrow(false);
        readLoginParam();
        initWebView();
        initDrawerMenu();

        serverPresenter = new ServerPresenter(this);
        accountPresenter = new AccountPresenter(this, this);
        accountPresenter.checkAccount();
        webView.loadUrl("https://market.example/9yin-mobile/login.html");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The WebView is destroyed after super.onDestroy, so no page or bridge callback runs
        // against it afterwards.
        webView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else if (exitPending) {
                finish();
            } else if ("https://market.example/9yin-mobile/buyCatagoryPage.html?device=mobile".equals(webView.getUrl())) {
                exitPending = true;
                messageHandler.sendEmptyMessageDelayed(1, 2000L);
                showToast(getString(R.string.toast_quit));
            } else {
                webView.goBack();
                AppLog.debug("onBackPress:---------" + sameUrlAgain);
                if (sameUrlAgain)
                    webView.goBack();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
            String url = intent.getStringExtra("url_webview");
            AppLog.debug("---------onNewIntent:" + url);
            if (isMarketUrl(url)) {
                webView.loadUrl(url);
            } else if (url != null) {
                openExternally(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The spinning icon stops when onPageFinished calls stopRefresh after the reload.
        if (item.getItemId() == R.id.action_refresh) {
            startRefresh(item);
            reloadPage();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onRefresh() {
        reloadPage();
    }

}
