/*
 * Reads the bound number from its arguments in onAttach, then wires the views and a two-minute
 * countdown in onActivityCreated. onClick handles both buttons: the verify button starts the
 * countdown and asks the host to send a code, and the confirm button passes the typed code to the
 * host for checking. Every request goes through PhoneBindActivity's public methods.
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
import android.widget.TextView;

import com.snail.market.R;
import com.snail.market.util.PhoneUtil;
import com.snail.market.util.VerifyCountDownTimer;

/**
 * Shows the masked bound number and lets the user request an SMS code and confirm unbinding. The
 * host must be PhoneBindActivity, as the cast in onActivityCreated requires.
 */
public class UnBindPhoneFragment extends Fragment implements View.OnClickListener {
    private VerifyCountDownTimer countDownTimer;
    private EditText codeInput;
    private PhoneBindActivity phoneActivity;
    private String phone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters from the container are not applied to the
        // root view.
        return inflater.inflate(R.layout.fragment_unbind_phone, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Requires the "data_phone" argument set by PhoneBindActivity.showUnbindFragment. Without
        // arguments, getArguments() returns null here.
        phone = getArguments().getString("data_phone");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        phoneActivity = (PhoneBindActivity) getActivity();
        phoneActivity.showBindTitle(getString(R.string.title_phone_unbind));

        TextView tipView = (TextView) getView().findViewById(R.id.tv_phone);
        // Only the masked form is ever displayed; phone keeps the full number for requests.
        tipView.setText(getString(R.string.bind_has_bind) + PhoneUtil.maskPhone(phone));
        TextView phoneView = (TextView) getView().findViewById(R.id.tv_phone_num);
        phoneView.setHint(PhoneUtil.maskPhone(phone));
        codeInput = (EditText) getView().findViewById(R.id.et_smscode_unbind);
        Button verifyBtn = (Button) getView().findViewById(R.id.btn_verify);
        verifyBtn.setOnClickListener(this);

        // 2 * 60 * 1000 = 120000 ms in total with 1000 ms ticks, which is 120 one-second ticks
        // driving verifyBtn.
        countDownTimer = new VerifyCountDownTimer(2 * 60 * 1000, 1000, verifyBtn);
        View confirmButton = getView().findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is created in onActivityCreated, so it stays null if that never ran.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            // onFinish is called directly after cancel to run the timer's end-of-countdown
            // handling on the button.
            countDownTimer.onFinish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_confirm: {
                // An empty code gets a toast and sends no request.
                String verifyCode = codeInput.getText().toString().trim();
                if (TextUtils.isEmpty(verifyCode)) {
                    phoneActivity.showToast(getString(R.string.toast_error_null_verify));
                    return;
                }
                phoneActivity.checkUnbindCode(phone, verifyCode);
                break;
            }
            case R.id.btn_verify: {
                // The countdown starts before the request is sent and runs whatever the request's
                // outcome; type 1 is passed on to requestVerifyCode.
                countDownTimer.start();
                phoneActivity.requestVerifyCode(phone, 1);
                break;
            }
            default:
        }
    }
}
