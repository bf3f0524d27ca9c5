package com.snail.market.main;

import com.snail.market.login.LoginView;

/**
 * The phone binding screen.
 */
public interface PhoneBindView extends LoginView {

    /** The bound phone, null or empty when none is bound. */
    void onPhoneChecked(String phone);

    /** The code sent to the bound phone was right: the new phone may be bound. */
    void showBindStep();

    void onBindSuccess();
}
