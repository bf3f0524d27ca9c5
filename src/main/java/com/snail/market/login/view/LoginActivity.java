/*
 * Runs the login screen: the user types or picks a saved account, chooses a game, district and
 * server from three cascading spinners, and logs in through AccountPresenter. ServerPresenter
 * fills the game spinner through showGames. Picking a game calls loadDistricts, whose result
 * arrives in showDistricts, which in turn requests the servers shown by showServers. After a
 * successful login the chosen district and server are saved as JSON with "area" and "server" keys
 * and restored on the next visit, and MainActivity starts with the encrypted credentials. A
 * connectivity receiver, registered from onStart to onStop, tells the account presenter when the
 * network comes back.
 */
package com.snail.market.login.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import com.snail.market.R;
import com.snail.market.presenter.AccountPresenter;
import com.snail.market.gesture.view.GestureLockFragment;
import com.snail.market.login.LoadingView;
import com.snail.market.login.LoginView;
import com.snail.market.login.adapter.AccountAdapter;
import com.snail.market.login.adapter.OptionAdapter;
import com.snail.market.login.presenter.ServerPresenter;
import com.snail.market.main.view.MainActivity;
import com.snail.market.modem.Account;
import com.snail.market.modem.ServerItem;
import com.snail.market.util.AccountInfo;
import com.snail.market.util.AccountManager;
import com.snail.market.util.AppLog;
import com.snail.market.util.CryptoHelper;
import com.snail.market.util.DeviceUtils;
import com.snail.market.util.DialogUtil;
import com.snail.market.util.PermissionRequester;
import com.snail.market.widget.ClearEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, LoginView, LoadingView {

    /**
     * Read from the "autoLogin" intent extra in onCreate, defaulting to false.
     */
    private boolean autoLogin;
    /**
     * Both network fields are refreshed on every connectivity broadcast, so they hold the state
     * from the most recent change.
     */
    private ConnectivityManager connectivityManager;
    private NetworkInfo networkInfo;

    /**
     * 账号 + 密码登录界面
     * 点击下拉按钮弹出已保存的账号
     */
    private ClearEditText nameEdit;
    /**
     * Emptied whenever nameEdit's clear button is used, so a password is not left paired with a
     * different name.
     */
    private ClearEditText pwdEdit;
    // 账号下拉列表的锚点
    private View dividerView;


    private Button loginButton;

    /**
     * Cascade in order game, district, server; each level's selection drives loading of the next.
     */
    private Spinner gameSpinner, districtSpinner, serverSpinner;

    /**
     * Start with empty lists and are filled only by the presenter callbacks showGames,
     * showDistricts and showServers.
     */
    private OptionAdapter gameAdapter, districtAdapter, serverAdapter;
    /**
     * Created in onCreate after initSpinners; the spinner listeners and the view callbacks all
     * depend on it.
     */
    private ServerPresenter serverPresenter;
    private ImageView dropDownArrow;
    private AccountPresenter accountPresenter;
    /**
     * Rebuilt on every open by showAccountPopup; focus changes, stray touches and the login click
     * all dismiss it.
     */
    private PopupWindow dropDownPopup;
    private AccountAdapter accountAdapter;
    private View dropDownFrame;
    /**
     * True until the first district selection callback; while true, the stored district is
     * restored instead of servers being loaded, and showDistricts attempts the restore too.
     */
    private boolean districtFirstSelect = true;
    /**
     * Lets the server listener restore the stored server only on its first callback; later
     * selections do nothing there.
     */
    private boolean serverFirstSelect = true;
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only connectivity changes are handled; the filter in onStart registers just this
            // action.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // 获得网络连接服务
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                networkInfo = connectivityManager.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when no network is active, so null and
                // unavailable both count as disconnected.
                if (networkInfo != null && networkInfo.isAvailable()) {
                    AppLog.debug("网络连接上");
                    accountPresenter.onNetworkAvailable();
                } else {
                    showToast("网络已断开，请检查手机联网状态");
                    AppLog.debug("网络断开");
                }
            }
        }
    };
    /**
     * Non-null only while a loading dialog exists; hideLoading resets it so repeated hide calls do
     * nothing.
     */
    private Dialog loadingDialog;
    /**
     * Kept in a field so onRequestPermissionsResult can pass the system's answer back to the
     * requester that asked.
     */
    private PermissionRequester permissionRequester;

    /**
     * Asks for READ_PHONE_STATE with request code 10000. When granted, device details are
     * collected; when denied, the screen closes.
     */
    private void requestPhonePermission(Context context) {
        permissionRequester = new PermissionRequester((Activity) context);
        permissionRequester.requestPermission(Manifest.permission.READ_PHONE_STATE, 10000, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    DeviceUtils.collectDeviceInfo(LoginActivity.this);
                } else {
                    finish();
                }
            }
        });
    }

    private void showToast(final String content) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }

    /**
     * Wires the click and focus listeners and pre-fills the name and password fields from stored
     * accounts.
     */
    private void initViews() {
        findViewById(R.id.tv_pwd_forget).setOnClickListener(this);

        loginButton = (Button) findViewById(R.id.button_login);
        loginButton.setOnClickListener(this);

        //初始化账号密码
        nameEdit = (ClearEditText) findViewById(R.id.et_name);
        nameEdit.setClearTextListener(new ClearEditText.ClearListener() {
            @Override
            public void onClear() {
                pwdEdit.setText("");
            }
        });
        nameEdit.setOnClickListener(this);
        // Replacing the focus listener would skip ClearEditText's own focus handling, so the event
        // is forwarded to it before any open account popup is dismissed.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                nameEdit.onFocusChange(v, hasFocus);
                if (dropDownPopup != null) {
                    dropDownPopup.dismiss();
                }
            }
        });

        pwdEdit = (ClearEditText) findViewById(R.id.et_pwd);
        dropDownFrame = findViewById(R.id.frame_drop_down);
        dropDownFrame.setOnClickListener(this);
        dropDownArrow = (ImageView) findViewById(R.id.iv_drop_down);

        dividerView = findViewById(R.id.divide_name_pwd);
        // The current login account takes priority over the saved account. Only when both are null
        // is the drop-down frame hidden, since there is nothing to pick from.
        Account account = AccountManager.getLoginAccount(this);
        if (account == null) {
            account = AccountManager.getSavedAccount(this);
            if (account == null) {
                dropDownFrame.setVisibility(View.GONE);
            } else {
                String accountName = account.getName();
                nameEdit.setText(accountName);
                // Places the cursor after the pre-filled name, for example at index 5 for a
                // five-character name.
                nameEdit.setSelection(accountName.length());
                pwdEdit.setText(account.getPassword());
            }
        } else {
            String accountName = account.getName();
            nameEdit.setText(accountName);
            nameEdit.setSelection(accountName.length());
            pwdEdit.setText(account.getPassword());
        }
    }

    /**
     * Adapters are attached after the listeners so the first selection callbacks find them in
     * place.
     */
    private void initSpinners() {
        gameSpinner = (Spinner) findViewById(R.id.login_game_name);
        districtSpinner = (Spinner) findViewById(R.id.login_district_name);
        serverSpinner = (Spinner) findViewById(R.id.login_server_name);

        gameAdapter = new OptionAdapter(this, new ArrayList<String>());
        districtAdapter = new OptionAdapter(this, new ArrayList<String>());
        serverAdapter = new OptionAdapter(this, new ArrayList<String>());

        gameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppLog.debug("-----------onItemSelected=" + gameAdapter.getItem(position));
                // getItem can return null, and then no district request is made.
                if (gameAdapter.getItem(position) != null) {
                    serverPresenter.loadDistricts(gameAdapter.getItem(position));
                }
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
                // On the first callback, if restoreDistrict moves the spinner to the stored
                // district, the method returns so servers are not loaded for the position that was
                // just replaced.
                if (districtFirstSelect) {
                    districtFirstSelect = false;
                    if (restoreDistrict()) {
                        return;
                    }
                }
                if (districtAdapter.getItem(position) != null) {
                    serverPresenter.loadServers(districtAdapter.getItem(position));
                }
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
                // The return value of restoreServer is not needed here, because this listener
                // loads nothing further either way.
                if (serverFirstSelect) {
                    serverFirstSelect = false;
                    restoreServer();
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
     * Looks up the stored "area" in districtAdapter and selects it. It returns true only if the
     * key exists, its value is non-empty and the adapter contains it. For example, with
     * {"area":"A","server":"S"} stored and "A" at position 2, the spinner moves to 2 and the
     * result is true. A missing key, a value absent from the list (index -1) or bad JSON all
     * return false, and exceptions are printed rather than thrown.
     */
    private boolean restoreDistrict() {
        boolean result = false;
        String preServerJson = AccountManager.getPreServer(LoginActivity.this);
        if (preServerJson != null) {
            try {
                JSONObject jsonObject = new JSONObject(preServerJson);
                AppLog.debug("-----getPreServer:" + preServerJson);
                if (jsonObject.has("area") && !TextUtils.isEmpty(jsonObject.getString("area"))) {
                    int index = districtAdapter.getPosition(jsonObject.getString("area"));
                    if (index != -1) {
                        districtSpinner.setSelection(index);
                        result = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Same steps as restoreDistrict, but uses the "server" key against serverAdapter. It only
     * works once the server list holds the stored name.
     */
    private boolean restoreServer() {
        boolean result = false;
        String preServerJson = AccountManager.getPreServer(LoginActivity.this);
        if (preServerJson != null) {
            try {
                JSONObject jsonObject = new JSONObject(preServerJson);
                AppLog.debug("-----getPreServer:" + preServerJson);
                if (jsonObject.has("server") && !TextUtils.isEmpty(jsonObject.getString("server"))) {
                    int index = serverAdapter.getPosition(jsonObject.getString("server"));
                    if (index != -1) {
                        serverSpinner.setSelection(index);
                        result = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Any previous popup is dismissed first, so at most one is open. A new ListView and
     * AccountAdapter are built on each call, and the popup is anchored under the divider between
     * the name and password fields.
     */
    private void showAccountPopup() {
        if (dropDownPopup != null) {
            dropDownPopup.dismiss();
        }

        LayoutInflater inflater = getLayoutInflater();
        ListView popupView = (ListView) inflater.inflate(R.layout.popupwindow, null);
        dropDownPopup = new PopupWindow(popupView, ListView.LayoutParams.MATCH_PARENT,
                ListView.LayoutParams.WRAP_CONTENT);
        dropDownPopup.setTouchable(true);
        dropDownPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Whatever closes the popup, the arrow goes back to its pointing-down image,
                // matching the arrow_up set when it opened.
                dropDownArrow.setImageResource(R.drawable.arrow_down);
            }
        });

        accountAdapter = new AccountAdapter(this);
        popupView.setAdapter(accountAdapter);
        popupView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Fills both fields from the chosen account, then closes the popup.
                nameEdit.setText(accountAdapter.getAccount(position).getName());
                pwdEdit.setText(accountAdapter.getAccount(position).getPassword());
                if (dropDownPopup != null) {
                    dropDownPopup.dismiss();
                }
            }
        });
        dropDownPopup.showAsDropDown(dividerView, 0, 0);
    }

    @Override
    public void onLoginSuccess(final Account account) {
        account.setPassword(pwdEdit.getText().toString());
        AccountManager.saveAccount(this, account);
        // The selection is written both to the AccountInfo singleton and, as JSON, to storage that
        // the restore methods read later. A failure here is printed and does not stop the login
        // flow.
        try {
            String district = (String) districtSpinner.getSelectedItem();
            String server = (String) serverSpinner.getSelectedItem();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("area", district);
            jsonObject.put("server", server);
            AccountInfo.getInstance().area = district;
            AccountInfo.getInstance().server = server;
            AppLog.info(LoginActivity.class.getSimpleName() + "-goNextPage");
            AccountManager.savePreServer(this, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ServerItem serverItem;
        String server = (String) serverSpinner.getSelectedItem();
        // The no-server label has no entry in the presenter, so an empty ServerItem is used; any
        // other name is looked up through serverPresenter.
        if ("没有服务器".equals(server)) {
            serverItem = new ServerItem();
        }else{
            serverItem = serverPresenter.getServerItem(server);
        }
        // Name and password are encrypted with CryptoHelper before they travel in the intent
        // extra.
        serverItem.setUsername(CryptoHelper.getInstance().encrypt(account.getName()));
        serverItem.setPassword(CryptoHelper.getInstance().encrypt(account.getPassword()));


        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("loginParam", serverItem.toString());
        startActivity(mainIntent);
        // Finishing removes the login screen, so going back from MainActivity does not return
        // here.
        finish();
    }

    @Override
    public void showMessage(final String message) {
        showToast(message);
    }

    @Override
    public void showGames(final List<String> data) {
        // Restoring here only succeeds if the district and server adapters already hold the stored
        // names; otherwise both calls return false with no effect.
        gameAdapter.setData(data);
        restoreDistrict();
        restoreServer();
    }

    @Override
    public void requestGames(final String error) {
        // Passes the error text straight to loadGames; its use is left to the presenter.
        serverPresenter.loadGames(error);
    }

    @Override
    public void showDistricts(final List<String> data) {
        // After new districts arrive, the stored district is restored once. Servers are then
        // requested for the selected district, or for the item at position 0 when nothing is
        // selected.
        districtAdapter.setData(data);
        if (districtFirstSelect) {
            restoreDistrict();
        }
        if (districtSpinner.getSelectedItem() != null) {
            serverPresenter.loadServers((String) districtSpinner.getSelectedItem());
        } else {
            serverPresenter.loadServers((String) districtSpinner.getItemAtPosition(0));
        }
    }

    @Override
    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void showServers(final List<String> data) {
        // Only replaces the list; restoring the stored server is left to the server spinner's
        // first selection callback.
        serverAdapter.setData(data);
    }

    @Override
    public void closePage() {
        finish();
    }

    @Override
    public void showLoading() {
        // Cancelling the dialog cancels the presenter's pending work through
        // accountPresenter.cancel.
        loadingDialog = DialogUtil.createLoadingDialog(this,
                this.getString(R.string.app_loading),
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        accountPresenter.cancel();
                    }
                });
        loadingDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Both fields are read and trimmed on every click, even when the clicked view does not
        // need them.
        final String name = nameEdit.getText().toString().trim();
        final String pwd = pwdEdit.getText().toString().trim();
        switch (v.getId()) {
            case R.id.tv_pwd_forget:
                Intent intent = new Intent(this, ForgetPwdPreActivity.class);
                // Hands the current, possibly empty, name to the forgot-password screen to
                // pre-fill.
                intent.putExtra("username", name);
                startActivity(intent);
                break;

            case R.id.button_login:
                if (dropDownPopup != null && dropDownPopup.isShowing()) {
                    dropDownPopup.dismiss();
                }
                // Checked in order: empty name or password first, then a missing server or the
                // no-server label, and only then is the login request sent.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
                    showToast(this.getString(R.string.toast_account_pwd_null));
                } else if ("没有服务器".equals(serverSpinner.getSelectedItem()) || null == serverSpinner.getSelectedItem()) {
                    showToast(this.getString(R.string.toast_server_null));
                } else {
                    accountPresenter.login(name, pwd);
                }
                break;

            case R.id.frame_drop_down:
                // Works as a toggle: a click while the popup is showing just closes it.
                if (dropDownPopup != null && dropDownPopup.isShowing()) {
                    dropDownPopup.dismiss();
                    break;
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The soft keyboard is hidden and the arrow flipped up before the popup opens.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                dropDownArrow.setImageResource(R.drawable.arrow_up);
                showAccountPopup();
                break;

            case R.id.et_name:
                if (dropDownPopup != null && dropDownPopup.isShowing()) {
                    dropDownPopup.dismiss();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        autoLogin = getIntent().getBooleanExtra("autoLogin", false);
        setContentView(R.layout.activity_login);
        String callActivity = getIntent().getStringExtra("fromActivity");
        // When opened from the gesture lock screen, the login account is cleared before initViews
        // runs, so the fields fall back to the saved account.
        if (!TextUtils.isEmpty(callActivity) && callActivity.equals(GestureLockFragment.class.getSimpleName())) {
            AccountManager.clearLoginAccount(this);
        }
        // initViews must run before any code that reads nameEdit or pwdEdit. The spinner listeners
        // use serverPresenter. Their selection callbacks arrive after layout, so the assignment
        // below still comes first.
        initViews();
        initSpinners();
        requestPhonePermission(this);
        serverPresenter = new ServerPresenter(this);
        accountPresenter = new AccountPresenter(this, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to the requester created in requestPhonePermission.
        permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so network changes are only handled
        // while the screen is visible.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);   //网络改变时动作的常量
        this.registerReceiver(networkReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (networkReceiver != null) {
            this.unregisterReceiver(networkReceiver);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child view consumes close the account popup before normal handling.
        if (dropDownPopup != null && dropDownPopup.isShowing()) {
            dropDownPopup.dismiss();
        }
        return super.onTouchEvent(event);
    }
}
