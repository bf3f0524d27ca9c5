/*
 * Collects a phone number and an SMS code to bind a phone or switch to a new one, and passes each
 * request to the hosting PhoneBindActivity. The bind type comes from the "data_type" argument in
 * onAttach, and onActivityCreated wires the host and the views. The two buttons lead to
 * sendVerifyCode and submitBind, and each one checks the phone number before doing anything.
 * Sending a code starts a countdown on the verify button, and onDestroy cancels it.
 */
package com.snail.market.main.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.snail.market.R;
import com.snail.market.util.PhoneUtil;
import com.snail.market.util.VerifyCountDownTimer;

/**
 * @Description 绑定手机号界面的fragment
 */
public class BindPhoneFragment extends Fragment implements View.OnClickListener {


    /**
     * Expected values of the "data_type" argument; dataType is compared with them to choose which
     * host method is called.
     */
    public static int TYPE_BIND = 1;//绑定手机
    public static int TYPE_REBIND = 2;//改绑手机
    private PhoneBindActivity activity;
    private EditText phoneInput, smsCodeInput;
    private int dataType;//绑定类型

    private VerifyCountDownTimer countDownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bind_phone, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getArguments() must not be null. If "data_type" is missing, getInt returns 0, which
        // matches neither type, so input is still checked but nothing is sent.
        dataType = getArguments().getInt("data_type");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a PhoneBindActivity or this cast throws; it is set before initViews so
        // click handlers can use it.
        activity = (PhoneBindActivity) getActivity();
        activity.showBindTitle(getString(R.string.title_phone_bind));
        initViews();
    }

    /**
     * 初始化控件，监听，倒计时计时器
     */
    private void initViews() {
        Button verifyButton = (Button) getView().findViewById(R.id.btn_verify);
        verifyButton.setOnClickListener(this);
        // Built here, before any click can reach sendVerifyCode, so start() never meets a null
        // timer; it gets 120 * 1000 = 120000, 1000 and the verify button.
        countDownTimer = new VerifyCountDownTimer(120 * 1000, 1000, verifyButton);
        getView().findViewById(R.id.button_confirm).setOnClickListener(this);

        phoneInput = (EditText) getView().findViewById(R.id.et_phone_bind);
        smsCodeInput = (EditText) getView().findViewById(R.id.et_smscode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_verify:
                sendVerifyCode();//发送验证码
                break;
            case R.id.button_confirm:
                submitBind();
                break;
        }
    }

    /**
     * 提交绑定信息
     */
    private void submitBind() {

        // Checks run in order (empty phone, bad format, empty code), and the first failure shows
        // its toast and stops.
        String phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            activity.showToast(getString(R.string.toast_error_null_phone));
            return;
        } else if (!PhoneUtil.isPhoneNumber(phone)) {
            activity.showToast(getString(R.string.toast_error_none_phone));
            return;
        }

        String verifyCode = smsCodeInput.getText().toString().trim();
        if (TextUtils.isEmpty(verifyCode)) {
            activity.showToast(getString(R.string.toast_error_null_verify));
            return;
        }

        if (dataType == TYPE_BIND) {
            activity.bindPhone(phone, verifyCode);
        } else if (dataType == TYPE_REBIND) {
            // A rebind sends the new number and its code through unbindPhone.
            activity.unbindPhone(phone, verifyCode);
        }
    }

    /**
     * 发送短信验证码
     */
    private void sendVerifyCode() {
        String phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            activity.showToast(getString(R.string.toast_error_null_phone));
            return;
        } else if (!PhoneUtil.isPhoneNumber(phone)) {
            activity.showToast(getString(R.string.toast_error_none_phone));
            return;
        }
        // Started only after the number passes both checks, so an invalid number never starts the
        // countdown.
        countDownTimer.start(); //开始倒计时
        if (dataType == TYPE_BIND) {
            activity.sendSmsCode(phone);
        } else if (dataType == TYPE_REBIND) {
            // The literal 2 passed here equals TYPE_REBIND.
            activity.requestVerifyCode(phone, 2);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onFinish is called directly after cancel so the timer's finish handling runs even though
        // the countdown stopped early.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer.onFinish();
        }
    }
}
