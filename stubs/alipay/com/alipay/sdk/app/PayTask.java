/*
 * Billing stand-in for the Alipay payment SDK, which cannot be had here. It never takes a
 * payment: whatever the order, it answers unpaid, with the result the SDK gives when the user
 * cancels the payment.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static final String RESULT_CANCELLED = "resultStatus={6001};memo={用户取消};result={}";

    public PayTask(Activity activity) {
    }

    /**
     * Takes no payment and returns the result text of a payment the user cancelled.
     */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        return RESULT_CANCELLED;
    }

    public String getVersion() {
        return "stub-1.0";
    }
}
