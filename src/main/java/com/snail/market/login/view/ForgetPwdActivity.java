/*
 * Resets an account password with a code sent to the bound phone or email. The phone, email and
 * user name arrive as extras. updateView picks phone mode when a phone is known, email mode when
 * only an email is, and a no-binding tip otherwise. The user switches channel with two buttons,
 * requests a code, which starts a countdown on that channel's button, and submits. submit checks
 * the inputs locally before AccountPresenter sends the reset. The presenter reports back through
 * callbacks that update fields, show dialogs and toasts, or save the new password and finish.
 */
package com.snail.market.login.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.snail.market.R;
import com.snail.market.presenter.AccountPresenter;
import com.snail.market.login.LoginView;
import com.snail.market.login.PwdVerifyView;
import com.snail.market.modem.Account;
import com.snail.market.util.AccountManager;
import com.snail.market.util.AppLog;
import com.snail.market.util.DialogUtil;
import com.snail.market.util.PasswordUtil;
import com.snail.market.util.VerifyCountDownTimer;
import com.snail.market.widget.ClearEditText;

/**
 * 通过手机或邮箱验证码重设密码
 */
public class ForgetPwdActivity extends AppCompatActivity implements View.OnClickListener, LoginView, PwdVerifyView {

    /**
     * The bound phone from the "data_phone" extra, which onPhoneReturned may replace. Empty means
     * there is no phone channel.
     */
    private String phone;
    private String email;
    private ClearEditText etVerify;
    private ClearEditText etPwd;
    private ClearEditText etPwdConfirm;
    private TextView tvPhoneOrEmail;
    private ImageView phoneEmailIcon;
    private Button btnModify;
    private Button btnPhone;
    private Button btnEmail;
    private Button btnVerifyPhone;
    private Button btnVerifyEmail;
    private View loadingLayout;
    private View contentLayout;
    private View noBindTip;
    private Dialog progressDialog;

    private VerifyCountDownTimer phoneTimer;
    private VerifyCountDownTimer emailTimer;
    /**
     * Falls back to the stored account name when the "username" extra is missing or empty.
     */
    private String username = "";

    private AccountPresenter presenter;
    /**
     * 1 is phone and 2 is email. The two switch buttons change it, and an account with only an
     * email bound opens in email mode.
     */
    private int mode = 1;

    /**
     * Checks run in a fixed order, and the first failure shows a toast and stops. The order is:
     * empty code, empty password or confirmation, mismatch, then PasswordUtil's rule check, which
     * returns a non-empty message on rejection. Inputs are trimmed, so "abc " and "abc" match. The
     * mode parameter, not the field, picks the request, and a value other than 1 or 2 sends
     * nothing.
     */
    private void submit(int mode) {
        String verify = etVerify.getText().toString().trim();
        if (TextUtils.isEmpty(verify)) {
            showToast(getString(R.string.toast_error_null_verify));
            return;
        }
        String pwd = etPwd.getText().toString().trim();
        String pwdConfirm = etPwdConfirm.getText().toString().trim();
        if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(pwdConfirm)) {
            showToast(getString(R.string.toast_error_null_pwd));
            return;
        }

        if (!pwd.equals(pwdConfirm)) {
            showToast(getString(R.string.toast_error_diffrent_pwd));
            return;
        }
        // Fills in the user name from the stored account if it is still empty at submit time.
        if (TextUtils.isEmpty(username)) {
            username = AccountManager.getAccount(this).getName();
        }

        // The confirmation is the value checked and sent, which equals pwd after the check above.
        String result = PasswordUtil.validatePassword(this, username, pwdConfirm);
        if (!TextUtils.isEmpty(result)) {
            showToast(result);
            return;
        }
        // 1 sends the reset through the phone channel and 2 through the email channel, matching
        // what the submit button passes from the active tag.
        if (mode == 1) {
            presenter.resetPwdByPhone(username, verify, pwdConfirm);
        } else if (mode == 2) {
            presenter.resetPwdByEmail(username, verify, pwdConfirm);
        }
    }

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

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void initViews() {
        phoneEmailIcon = (ImageView) findViewById(R.id.iv_phone_email);

        tvPhoneOrEmail = (TextView) findViewById(R.id.et_phone_or_email);

        etVerify = (ClearEditText) findViewById(R.id.et_verify);

        etPwd = (ClearEditText) findViewById(R.id.et_pwd);

        etPwdConfirm = (ClearEditText) findViewById(R.id.et_pwd_confirm);

        btnPhone = (Button) findViewById(R.id.btn_phone);
        btnPhone.setOnClickListener(this);

        btnEmail = (Button) findViewById(R.id.btn_email);
        btnEmail.setOnClickListener(this);

        btnVerifyPhone = (Button) findViewById(R.id.btn_verify_get_phone);
        btnVerifyPhone.setOnClickListener(this);

        btnVerifyEmail = (Button) findViewById(R.id.btn_verify_get_email);
        btnVerifyEmail.setOnClickListener(this);

        // 120000 ms total with a 1000 ms interval gives a 120-second countdown on each get-code
        // button, ticking once a second.
        phoneTimer = new VerifyCountDownTimer(120000L, 1000L, btnVerifyPhone);
        emailTimer = new VerifyCountDownTimer(120000L, 1000L, btnVerifyEmail);

        btnModify = (Button) findViewById(R.id.button_modify);
        btnModify.setOnClickListener(this);

        loadingLayout = findViewById(R.id.layout_loading);

        contentLayout = findViewById(R.id.layout_content);

        // The content starts out visible here. updateView, called next from onCreate, decides the
        // final state.
        loadingLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);

        noBindTip = findViewById(R.id.tv_nobind_tip);
    }

    /**
     * Phone wins when both are bound. With only an email, mode becomes 2 and the email get-code
     * button replaces the phone one. With neither, the form is hidden and the no-binding tip is
     * shown.
     */
    private void updateView() {
        loadingLayout.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(phone)) {
            noBindTip.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            showPhoneMode();
        } else if (!TextUtils.isEmpty(email)) {
            noBindTip.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            mode = 2;
            showEmailMode();
            btnVerifyPhone.setVisibility(View.GONE);
            btnVerifyEmail.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.GONE);
            noBindTip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The button tags record the active channel, and onClick reads them to route get-code and
     * submit. The submit button is enabled only when that channel's address is known.
     */
    private void showPhoneMode() {
        btnPhone.setTag(true);
        btnEmail.setTag(false);
        phoneEmailIcon.setImageResource(R.drawable.icon_phone);
        btnPhone.setBackgroundColor(ContextCompat.getColor(this, R.color.orange));
        btnEmail.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_button));
        btnEmail.setTextColor(ContextCompat.getColor(this, R.color.text_button));
        btnPhone.setTextColor(ContextCompat.getColor(this, R.color.white));
        if (TextUtils.isEmpty(phone)) {
            tvPhoneOrEmail.setHint(getString(R.string.bind_phone));
            btnModify.setEnabled(false);
        } else {
            tvPhoneOrEmail.setHint(phone);
            btnModify.setEnabled(true);
        }
    }

    /**
     * Mirror of showPhoneMode for the email channel, with the tags reversed.
     */
    private void showEmailMode() {
        btnPhone.setTag(false);
        btnEmail.setTag(true);
        phoneEmailIcon.setImageResource(R.drawable.icon_email);
        btnEmail.setBackgroundColor(ContextCompat.getColor(this, R.color.orange));
        btnPhone.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_button));
        btnEmail.setTextColor(ContextCompat.getColor(this, R.color.white));
        btnPhone.setTextColor(ContextCompat.getColor(this, R.color.text_button));
        if (TextUtils.isEmpty(email)) {
            tvPhoneOrEmail.setHint(getString(R.string.bind_email));
            btnModify.setEnabled(false);
        } else {
            tvPhoneOrEmail.setHint(email);
            btnModify.setEnabled(true);
        }
    }

    /**
     * Switching channel clears the code and both password fields, so a code from one channel is
     * not submitted through the other. Tapping the channel already active changes nothing.
     * Get-code starts the countdown before asking the presenter to send a code of type 1 for phone
     * or 2 for email to the user name.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.btn_phone: // 短信验证
            if (TextUtils.isEmpty(phone)) {
                showToast(getString(R.string.toast_error_get_phone));
                break;
            }
            if (mode == 2) {
                mode = 1;
                showPhoneMode();
                etVerify.setText("");
                etPwd.setText("");
                etPwdConfirm.setText("");
                btnVerifyPhone.setVisibility(View.VISIBLE);
                btnVerifyEmail.setVisibility(View.GONE);
            }
            break;
        case R.id.btn_email: // 邮箱验证
            if (TextUtils.isEmpty(email)) {
                showToast(getString(R.string.toast_error_get_email));
                break;
            }
            if (mode == 1) {
                mode = 2;
                showEmailMode();
                etVerify.setText("");
                etPwd.setText("");
                etPwdConfirm.setText("");
                btnVerifyPhone.setVisibility(View.GONE);
                btnVerifyEmail.setVisibility(View.VISIBLE);
            }
            break;
        case R.id.btn_verify_get_phone:
            // 点击获取短信验证码
            if ((Boolean) btnPhone.getTag()) {
                if (TextUtils.isEmpty(phone)) {
                    showToast(getString(R.string.toast_error_get_phone));
                    break;
                }
                phoneTimer.start();
                presenter.requestVerifyCode(username, 1);
            }
            break;
        case R.id.btn_verify_get_email:
            // 点击获取邮箱验证码
            if ((Boolean) btnEmail.getTag()) {
                if (TextUtils.isEmpty(email)) {
                    showToast(getString(R.string.toast_error_get_email));
                    break;
                }
                emailTimer.start();
                presenter.requestVerifyCode(username, 2);
            }
            break;
        // Routes by the active tag: the phone tag submits with 1 and the email tag with 2. Each
        // path first rechecks that its address is known.
        case R.id.button_modify:
            if ((Boolean) btnPhone.getTag()) {
                if (TextUtils.isEmpty(phone)) {
                    showToast(getString(R.string.toast_error_get_phone));
                    break;
                }
                // 短信验证
                submit(1);
            } else if ((Boolean) btnEmail.getTag()) {
                // 邮箱验证
                if (TextUtils.isEmpty(email)) {
                    showToast(getString(R.string.toast_error_get_email));
                    break;
                }
                submit(2);
            }
            break;
        case R.id.arrow_back:
            finish();
            break;
        default:
            break;
        }

    }

    /**
     * Order matters here. Extras are read before initViews and updateView, which use phone and
     * email. The presenter is built last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_forget);
        initToolbar(getString(R.string.login_forget));
        username = getIntent().getStringExtra("username");
        if (TextUtils.isEmpty(username)) {
            username = AccountManager.getAccount(this).getName();
        }
        phone = getIntent().getStringExtra("data_phone");
        email = getIntent().getStringExtra("data_email");
        initViews();
        updateView();
        presenter = new AccountPresenter(this, this);
    }

    /*
     * 修改成功后更新密码
     */
    @Override
    public void onPasswordUpdated(Account account) {
        // Only the password is copied from the returned account. The rest of the stored account is
        // kept and saved back.
        Account currentAccount = AccountManager.getAccount(this);
        currentAccount.setPassword(account.getPassword());
        AccountManager.saveAccount(this, currentAccount);
        showToast(getString(R.string.pwd_uploading_success));
        finish();
    }

    /**
     * Stores the phone without refreshing the view. The next onEmailReturned runs updateView,
     * which shows it.
     */
    @Override
    public void onPhoneReturned(String returnPhone) {
        phone = returnPhone;
        AppLog.debug("returnPhone:" + returnPhone);
    }

    @Override
    public void onEmailReturned(String returnEmail) {
        email = returnEmail;
        AppLog.debug("returnEmail:" + returnEmail);
        updateView();
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void showError(String error) {
        if (!TextUtils.isEmpty(error)) {
            showToast(error);
        }
    }

    /**
     * A dialog that is already showing is kept, so repeated calls don't stack dialogs. The dialog
     * is not cancelable, and its cancel listener aborts the presenter's request.
     */
    @Override
    public void showSendingDialog() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = DialogUtil.createProgressDialog(this, getString(R.string.pwd_sending), new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    presenter.cancelRequest();
                }
            });
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Clearing the field lets the next show call build a fresh dialog.
     */
    @Override
    public void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void showSentToast() {
        showToast(getString(R.string.pwd_sended));
    }

    /**
     * Works like showSendingDialog but shows the uploading message while the reset request runs.
     */
    @Override
    public void showUploadingDialog() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = DialogUtil.createProgressDialog(this, getString(R.string.pwd_uploading), new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    presenter.cancelRequest();
                }
            });
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

    /**
     * Stops both countdowns, then calls each timer's onFinish directly. The null checks cover
     * timers that initViews never created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (phoneTimer != null) {
            phoneTimer.cancel();
            phoneTimer.onFinish();
        }
        if (emailTimer != null) {
            emailTimer.cancel();
            emailTimer.onFinish();
        }
    }

    /**
     * Back while the loading layout is visible cancels the pending request before the default
     * handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && loadingLayout.getVisibility() == View.VISIBLE) {
            presenter.cancelRequest();
        }
        return super.onKeyDown(keyCode, event);
    }

}
