/*
 * First step of password recovery: the user enters an account name, and AccountPresenter looks it
 * up. The bound phone and email it returns decide whether ForgetPwdActivity can open. The answers
 * arrive through onPhoneReturned and onEmailReturned. The email callback triggers the hand-off,
 * which carries the name, phone and email as extras, and this activity then finishes. The
 * presenter is created only on a verify tap, so onDestroy checks it for null.
 */
package com.snail.market.login.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.snail.market.widget.ClearEditText;

/**
 * 请求安全验证信息，确定绑定手机或邮箱
 */
public class ForgetPwdPreActivity extends AppCompatActivity implements View.OnClickListener, LoginView, PwdVerifyView {

    private EditText etAccount;
    private Button btnVerify;
    private Dialog progressDialog;
    /**
     * Starts from the "username" extra and is overwritten by the trimmed input on each verify tap.
     */
    private String username;
    private String phone;
    private String email;

    private AccountPresenter presenter;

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

    /**
     * Pre-fills the account field with the trimmed extra when one was passed.
     */
    private void initViews() {
        etAccount = (ClearEditText) findViewById(R.id.et_phone_pre);
        if (!TextUtils.isEmpty(username)) {
            etAccount.setText(username.trim());
        }
        btnVerify = (Button) findViewById(R.id.button_verify_pre);
        btnVerify.setOnClickListener(this);
    }

    /**
     * Needs at least one of phone or email to be non-empty. With neither bound, a toast explains
     * and the user stays here. The extra keys match those that ForgetPwdActivity reads in
     * onCreate.
     */
    private void goToForgetPwd() {
        if (TextUtils.isEmpty(phone) && TextUtils.isEmpty(email)) {
            showToast(getString(R.string.login_forget_pre_error));
        } else {
            Intent it = new Intent(ForgetPwdPreActivity.this, ForgetPwdActivity.class);
            it.putExtra("username", username);
            it.putExtra("data_phone", phone);
            it.putExtra("data_email", email);
            startActivity(it);
            finish();
        }
    }

    /**
     * Same as in ForgetPwdActivity: only the password is copied into the stored account before it
     * is saved.
     */
    @Override
    public void onPasswordUpdated(Account account) {
        Account currentAccount = AccountManager.getAccount(this);
        currentAccount.setPassword(account.getPassword());
        AccountManager.saveAccount(this, currentAccount);
        showToast(getString(R.string.pwd_uploading_success));
        finish();
    }

    @Override
    public void onPhoneReturned(String returnPhone) {
        phone = returnPhone;
        AppLog.debug("returnPhone:" + returnPhone);
    }

    /**
     * The hand-off waits for this callback. A phone stored earlier by onPhoneReturned travels with
     * it.
     */
    @Override
    public void onEmailReturned(String returnEmail) {
        email = returnEmail;
        AppLog.debug("returnEmail:" + returnEmail);
        goToForgetPwd();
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
     * Keeps an open dialog instead of stacking a second one. dismissDialog clears the field so
     * that the next call builds a new one.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_forget_pre);
        initToolbar(getString(R.string.login_forget));
        username = getIntent().getStringExtra("username");
        initViews();
    }

    /**
     * Each verify tap with a non-empty name builds a new AccountPresenter and queries that name.
     * An empty name shows a toast and nothing is sent.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
        case R.id.button_verify_pre:
            username = etAccount.getText().toString().trim();
            if (TextUtils.isEmpty(username)) {
                showToast(getString(R.string.toast_account_null));
                break;
            }
            presenter = new AccountPresenter(this, this);
            presenter.queryAccount(username);
            break;
        case R.id.arrow_back:
            finish();
            break;
        default:
            break;
        }

    }

    /**
     * Dismisses any open dialog, and cancels the pending lookup when a verify tap has started one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissDialog();
        if (presenter != null) {
            presenter.cancelRequest();
        }
    }

}
