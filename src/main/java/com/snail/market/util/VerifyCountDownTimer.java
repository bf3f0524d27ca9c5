package com.snail.market.util;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * Counts down on a "get code" button: disabled with the seconds left while it runs, given back
 * its text and enabled when it ends.
 */
public class VerifyCountDownTimer extends CountDownTimer {
    private final Button button;
    private final CharSequence text;

    public VerifyCountDownTimer(long millisInFuture, long countDownInterval, Button button) {
        super(millisInFuture, countDownInterval);
        this.button = button;
        this.text = button.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        button.setEnabled(false);
        button.setText((millisUntilFinished + 999) / 1000 + "秒");
    }

    @Override
    public void onFinish() {
        button.setEnabled(true);
        button.setText(text);
    }
}
