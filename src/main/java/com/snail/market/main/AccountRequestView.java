package com.snail.market.main;

import com.snail.market.login.LoginView;
import com.snail.market.modem.Account;

/**
 * The password change screen.
 */
public interface AccountRequestView extends LoginView {

    /** The server changed the password: the account holds the new one. */
    void onUpdateSuccess(Account account);
}
