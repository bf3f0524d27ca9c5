/*
 * Hosts the bind and unbind phone screens in one frame and forwards their requests to
 * AccountPresenter. onCreate asks the presenter for the phone bound to the stored aid.
 * onPhoneChecked then shows BindPhoneFragment when none is bound, or UnBindPhoneFragment with the
 * number otherwise. Each fragment calls the public methods here to set the title, request SMS
 * codes, and bind or unbind. bindType, phoneNumber and verifyCode remember the last request so
 * onAccountLoaded can resend a bind after a login. The two progress methods share one dialog
 * field, and onBindSuccess shows a toast and finishes.
 */
package com.snail.market.main.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.snail.market.R;
import com.snail.market.presenter.AccountPresenter;
import com.snail.market.login.LoginView;
import com.snail.market.main.PhoneBindView;
import com.snail.market.modem.Account;
import com.snail.market.util.AccountManager;
import com.snail.market.util.DialogUtil;

/**
 * 绑定手机界面
 */
public class PhoneBindActivity extends AppCompatActivity implements LoginView, PhoneBindView {

    private Dialog progressDialog;
    private AccountPresenter presenter;
    private FragmentManager fragmentManager;
    /**
     * Set to 1 by the code-only requests (sendSmsCode, requestVerifyCode) and to 2 by the requests
     * that carry a code (bindPhone, unbindPhone). onAccountLoaded passes it on.
     */
    private int bindType;
    /**
     * verifyCode is written only by bindPhone and unbindPhone, so after a code-only request it
     * still holds any earlier value.
     */
    private String phoneNumber, verifyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        fragmentManager = getSupportFragmentManager();
        presenter = new AccountPresenter(this, this);
        // The frame stays empty until onPhoneChecked picks a fragment from this query's answer.
        presenter.queryBoundPhone(AccountManager.getAid(this));
    }

    /**
     * Replaces whatever fragment is in the frame with a new BindPhoneFragment, passing the mode
     * under "data_type". The transaction is not added to the back stack, so back leaves the
     * activity rather than returning to the previous fragment.
     */
    private void showFragment(int type) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        BindPhoneFragment bindFragment = new BindPhoneFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("data_type", type);
        bindFragment.setArguments(bundle);
        transaction.replace(R.id.framLayout, bindFragment);
        transaction.commit();
    }

    /**
     * Passes the bound number under "data_phone", the key UnBindPhoneFragment reads in onAttach,
     * and replaces the current fragment the same way as showFragment.
     */
    private void showUnbindFragment(String phone) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        UnBindPhoneFragment unbindFragment = new UnBindPhoneFragment();
        Bundle bundle = new Bundle();
        bundle.putString("data_phone", phone);
        unbindFragment.setArguments(bundle);
        transaction.replace(R.id.framLayout, unbindFragment);
        transaction.commit();
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called again by each fragment through showBindTitle, so the title follows the fragment being
     * shown. The arrow finishes the whole activity instead of popping fragments.
     */
    private void setupToolbar(String title) {
       	 Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
         TextView titleName = (TextView) findViewById(R.id.toolbar_title);
         LinearLayout arrow = (LinearLayout) findViewById(R.id.arrow_back);
         arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
         });

         titleName.setText(title);
         setSupportActionBar(toolbar);
         try {
             getSupportActionBar().setDisplayHomeAsUpEnabled(false);
         } catch (Exception e) {
             e.printStackTrace();
         }
    }

    public void showBindTitle(String title) {
        setupToolbar(title);
    }

    @Override
    public void showBindStep() {
        // Switches the frame to a fresh BindPhoneFragment in rebind mode.
        showFragment(BindPhoneFragment.TYPE_REBIND);
    }

    /**
     * Reuses the bind endpoint with a null code and type 1 to ask only for an SMS code.
     */
    public void sendSmsCode(String phoneNumber) {
        this.bindType = 1;
        this.phoneNumber = phoneNumber;
        String aid = AccountManager.getAid(this);
        presenter.bindPhone(aid, phoneNumber, null, bindType);
    }

    public void bindPhone(String phoneNumber, String code) {
        this.bindType = 2;
        this.phoneNumber = phoneNumber;
        this.verifyCode = code;
        String aid = AccountManager.getAid(this);
        presenter.bindPhone(aid, phoneNumber, code, bindType);
    }

    public void unbindPhone(String phoneNumber, String code) {
        this.bindType = 2;
        this.phoneNumber = phoneNumber;
        this.verifyCode = code;
        String aid = AccountManager.getAid(this);
        presenter.unbindPhone(aid, phoneNumber, code);
    }

    /**
     * Goes through the presenter's SMS endpoint with a type chosen by the caller;
     * UnBindPhoneFragment passes 1.
     */
    public void requestVerifyCode(String phoneNumber, int type) {
        this.bindType = 1;
        this.phoneNumber = phoneNumber;
        presenter.sendSmsCode(phoneNumber, type);
    }

    /**
     * Records nothing, so onAccountLoaded does not replay this check.
     */
    public void checkUnbindCode(String phoneNumber, String code) {
        presenter.verifyUnbindCode(phoneNumber, code);
    }

    @Override
    public void showProgress() {
        // Both progress methods write progressDialog, so whichever dialog is up is the one
        // hideProgress dismisses. A new dialog appears only when none is showing.
        if ((progressDialog == null) || !progressDialog.isShowing()) {
            progressDialog = DialogUtil.createLoadingDialog(this, getString(R.string.bind_tip_doing),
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
    public void showSendingProgress() {
        // Same guard and non-cancelable setup as showProgress, with the sending text instead.
        if ((progressDialog == null) || !progressDialog.isShowing()) {
            progressDialog = DialogUtil.createLoadingDialog(this, getString(R.string.pwd_sending),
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
            progressDialog = null;
        }
    }

    @Override
    public void showMessage(String msg) {
        showToast(msg);
    }

    @Override
    public void onAccountLoaded(Account account) {
        // Keeps the locally stored password on the loaded account, saves it, then resends
        // bindPhone with the stored aid and the remembered values. Example: after
        // bindPhone("138…", "1234"), the resend carries that number, code "1234" and type 2.
        Account info = AccountManager.getAccount(this);
        account.setPassword(info.getPassword());
        AccountManager.saveAccount(this, account);
        presenter.bindPhone(info.getAid(), phoneNumber, verifyCode,
                bindType);
    }

    @Override
    public void onCodeSent() {
        showToast(getString(R.string.pwd_sended));
    }

    @Override
    public void onPhoneChecked(String phoneNumber) {
        // A null or empty number means no phone is bound yet.
        if (TextUtils.isEmpty(phoneNumber)) {
            // 显示绑定手机页面
            showFragment(BindPhoneFragment.TYPE_BIND);
        } else {
            // 显示解绑页面
            showUnbindFragment(phoneNumber);
        }
    }

    @Override
    public void onBindSuccess() {
        showToast(getString(R.string.bind_tip_done));
        finish();
    }

    @Override
    public void onPasswordRequested() {
        // Logs in with the stored name and password, not with any values typed into the fragments.
        Account account = AccountManager.getAccount(this);
        presenter.login(account.getName(), account.getPassword());
    }

    @Override
    public void onCloseRequested() {
        finish();
    }
}
