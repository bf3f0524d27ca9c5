/*
 * Collects the old, new and confirmation passwords, checks them locally, and asks AccountPresenter
 * to change the password on the server. onCreate sets the layout, toolbar and views before
 * creating the presenter, and onClick sends the confirm button to submitPasswordChange and the
 * back arrow to finish. The presenter reports back through the LoginView and AccountRequestView
 * methods. showProgress and hideProgress wrap requests in one loading dialog, and onUpdateSuccess
 * saves the returned account and closes the screen. onLoginRequested logs in again with the stored
 * credentials, and onAccountLoaded saves the loaded account and resubmits the same change.
 */
package com.snail.market.main.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.snail.market.R;
import com.snail.market.presenter.AccountPresenter;
import com.snail.market.login.LoginView;
import com.snail.market.main.AccountRequestView;
import com.snail.market.modem.Account;
import com.snail.market.util.AccountInfo;
import com.snail.market.util.AccountManager;
import com.snail.market.util.DialogUtil;
import com.snail.market.util.PasswordUtil;

/**
 * 修改密码界面
 */
public class ModifyPwdActivity extends AppCompatActivity implements View.OnClickListener,
        LoginView, AccountRequestView {
    /**
     * Read only when confirm is tapped, and always trimmed, so leading or trailing spaces never
     * reach the checks or the request.
     */
    private EditText oldPwdInput, newPwdInput, confirmPwdInput;
    private AccountPresenter presenter;
    /**
     * The dialog now on screen, or null when none is; showProgress and hideProgress use the null
     * state to avoid stacking or double-dismissing.
     */
    private Dialog progressDialog;

    /**
     * Puts the title in the custom toolbar TextView and routes the back arrow to this activity's
     * onClick, which finishes. Home-as-up is turned off so only the custom arrow navigates. Any
     * exception from the action bar call, such as a null action bar, is only logged.
     */
    private void setupToolbar(String title) {
    	 Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
         TextView titleName = (TextView) findViewById(R.id.toolbar_title);
         LinearLayout arrow = (LinearLayout) findViewById(R.id.arrow_back);
         arrow.setOnClickListener(this);
         titleName.setText(title);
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

    private void bindViews() {
        oldPwdInput = (EditText) findViewById(R.id.et_pwd_old);
        newPwdInput = (EditText) findViewById(R.id.et_pwd_new);
        confirmPwdInput = (EditText) findViewById(R.id.et_pwd_confirm);
        View confirmBtn = findViewById(R.id.button_confirm);
        confirmBtn.setOnClickListener(this);
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast: empty old password,
     * empty new or confirmation, empty account name, new and confirmation differing, then
     * PasswordUtil rules for the name and, if an alias exists, for the alias. Only when all pass
     * is modifyPassword sent with the session token and the stored aid. Example: old "abc", new
     * "x1", confirm "x2" passes the empty checks but stops at the mismatch toast.
     */
    private void submitPasswordChange() {
        String oldPwd = oldPwdInput.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast(getString(R.string.toast_error_null_pwd_old));
            return;
        }

        String newPwd = newPwdInput.getText().toString().trim();
        String confirmPwd = confirmPwdInput.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(confirmPwd)) {
            showToast(getString(R.string.toast_error_null_pwd));
            return;
        }

        // The stored account supplies the name and alias that the new password is checked against.
        Account account = AccountManager.getAccount(this);
        String accountName = account.getName();
        String accountAlias = account.getAlias();

        if (TextUtils.isEmpty(accountName)) {
            showToast("当前账号用户名为空");
            return;
        }

        if (!newPwd.equals(confirmPwd)) {
            showToast(getString(R.string.toast_error_diffrent_pwd));
            return;
        }

        // A non-empty result is a message to show. The name's message wins, and the alias's
        // message is shown only when the name passed.
        String accountError = PasswordUtil.checkPassword(this, accountName, oldPwd, confirmPwd);
        String aliasError = "";
        if (!TextUtils.isEmpty(accountAlias)) {
            aliasError = PasswordUtil.checkPassword(this, accountAlias, oldPwd, confirmPwd);
        }

        if (!TextUtils.isEmpty(accountError)) {
            showToast(accountError);
        } else {
            // Any exception from reading the token or aid or from the presenter call is only
            // logged, so the user then sees no message.
            try {
                if (TextUtils.isEmpty(aliasError)) {
                    presenter.modifyPassword(AccountInfo.getInstance().getToken(),
                            AccountManager.getAccount(this).getAid(), oldPwd, newPwd);
                } else {
                    showToast(aliasError);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_pwd_modify);
        setupToolbar(getString(R.string.menu_password_modify));
        bindViews();
        // Created after the views are bound, because presenter callbacks such as onAccountLoaded
        // read the input fields.
        presenter = new AccountPresenter(this, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_confirm:
                submitPasswordChange();
                break;
            case R.id.arrow_back:
                this.finish();
                break;
            default:
        }
    }

    @Override
    public void showProgress() {
        // A dialog is built only when none is showing, so repeated calls reuse the visible one.
        // setCancelable(false) stops the back key from cancelling it, so cancelRequest runs only
        // if the dialog is cancelled another way.
        if ((progressDialog == null) || !progressDialog.isShowing()) {
            progressDialog = DialogUtil.createLoadingDialog(this, getString(R.string.pwd_uploading),
                    new DialogInterface.OnCancelListener() {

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
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so the next showProgress builds a fresh dialog instead of reusing a
            // dismissed one.
            progressDialog = null;
        }
    }

    @Override
    public void onUpdateSuccess(Account newAccount) {
        // The account returned by the presenter replaces the stored one before the screen closes.
        AccountManager.saveAccount(this, newAccount);
        showToast(getString(R.string.pwd_uploading_success));
        finish();
    }

    @Override
    public void showMessage(String msg) {
        showToast(msg);
    }

    @Override
    public void onAccountLoaded(Account info) {
        // Copies the locally stored password onto the loaded account before saving it, then reruns
        // submitPasswordChange, which rereads the fields and repeats every check.
        Account oldAccount = AccountManager.getAccount(this);
        info.setPassword(oldAccount.getPassword());
        AccountManager.saveAccount(this, info);
        submitPasswordChange();
    }

    @Override
    public void onLoginRequested() {
        // Uses the stored name and password, not the fields on screen, for the login the presenter
        // asked for.
        Account account = AccountManager.getAccount(this);
        presenter.login(account.getName(), account.getPassword());
    }

    @Override
    public void onCloseRequested() {
        finish();
    }
}
