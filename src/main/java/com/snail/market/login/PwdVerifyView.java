package com.snail.market.login;

import com.snail.market.modem.Account;

/**
 * The forgotten-password screens: the contacts bound to an account, and a reset password.
 */
public interface PwdVerifyView extends LoginView {

    void onPhoneReturned(String phone);

    void onEmailReturned(String email);

    void onPasswordUpdated(Account account);
}
