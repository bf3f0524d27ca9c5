/*
 * Checks a new password in a fixed order and returns the first broken rule's message, so a
 * password that breaks several rules reports only the first.
 */
package com.snail.market.util;

import android.content.Context;

import com.snail.market.R;

/**
 * The rules of a new password. Each check gives null for a valid password, else the reason.
 */
public class PasswordUtil {
    private static final int MIN_LENGTH = 6;
    private static final int MAX_LENGTH = 16;

    public static String validatePassword(Context context, String username, String pwd) {
        // Length must be from 6 to 16 inclusive. A null pwd throws here.
        if (pwd.length() < MIN_LENGTH || pwd.length() > MAX_LENGTH) {
            return context.getString(R.string.pwd_error_length);
        }
        // matches needs the whole string to be ASCII letters and digits, so spaces or symbols
        // fail.
        if (!pwd.matches("[A-Za-z0-9]+")) {
            return context.getString(R.string.pwd_error_char);
        }
        // Compared ignoring case, so "Alice1" is refused for the user "alice1".
        if (pwd.equalsIgnoreCase(username)) {
            return context.getString(R.string.pwd_error_same_name);
        }
        return null;
    }

    public static String checkPassword(Context context, String name, String oldPwd, String newPwd) {
        String error = validatePassword(context, name, newPwd);
        // Only a password that passes every rule is compared with the old one, exactly and
        // case-sensitively.
        if (error == null && newPwd.equals(oldPwd)) {
            error = context.getString(R.string.pwd_error_same_old);
        }
        return error;
    }
}
