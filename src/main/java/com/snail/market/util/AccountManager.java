/*
 * Keeps accounts in one private SharedPreferences file. Each account is a JSON string: the
 * logged-in one sits under its own key, and the saved list is a JSON array with the most recent
 * entry last. getAccount falls back from the login account to the last saved one, then to an empty
 * Account. The gesture methods key on that account's aid, so gestures follow whichever account it
 * returns. The token and the preferred server are plain strings beside them.
 */
package com.snail.market.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.snail.market.modem.Account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts kept on the device: the logged-in one, the saved list behind the login screen's
 * drop-down, the last district and server, the session token and each account's gesture.
 */
public class AccountManager {
    private static final String PREFS = "account";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_SAVED = "saved";
    private static final String KEY_PRE_SERVER = "pre_server";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_GESTURE = "gesture_";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * org.json drops a key whose value is null, so an account without an alias or password is
     * stored without that field.
     */
    private static JSONObject toJson(Account account) throws JSONException {
        return new JSONObject().put("aid", account.getAid()).put("name", account.getName())
                .put("alias", account.getAlias()).put("password", account.getPassword());
    }

    private static Account fromJson(JSONObject json) {
        // The null fallbacks turn absent fields, such as those toJson left out, back into null.
        return new Account(json.optString("aid", null), json.optString("name", null),
                json.optString("alias", null), json.optString("password", null));
    }

    /**
     * Stores the logged-in account and puts it last in the saved list, in place of an entry with
     * the same aid. An account without a name, as getAccount gives when none is kept, is not kept.
     */
    public static void saveAccount(Context context, Account account) {
        if (account.getName() == null) {
            return;
        }
        try {
            JSONArray saved = new JSONArray();
            for (Account other : getSavedAccounts(context)) {
                // Entries with no aid are always kept; one whose aid matches is dropped, so the
                // account appears once. Example: saved [A, B, C] with B saved again gives [A, C,
                // B].
                if (other.getAid() == null || !other.getAid().equals(account.getAid())) {
                    saved.put(toJson(other));
                }
            }
            saved.put(toJson(account));
            // The login account and the list go in one edit, so they are written together.
            prefs(context).edit().putString(KEY_LOGIN, toJson(account).toString())
                    .putString(KEY_SAVED, saved.toString()).apply();
        } catch (JSONException e) {
            AppLog.debug("saveAccount: " + e);
        }
    }

    public static Account getLoginAccount(Context context) {
        String login = prefs(context).getString(KEY_LOGIN, null);
        try {
            // Stored text that no longer parses reads as no login account.
            return login == null ? null : fromJson(new JSONObject(login));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Clears the logged-in account and its session; the saved list stays.
     */
    public static void clearLoginAccount(Context context) {
        prefs(context).edit().remove(KEY_LOGIN).remove(KEY_TOKEN).apply();
    }

    public static List<Account> getSavedAccounts(Context context) {
        List<Account> accounts = new ArrayList<>();
        try {
            // An absent list parses as empty.
            JSONArray saved = new JSONArray(prefs(context).getString(KEY_SAVED, "[]"));
            for (int i = 0; i < saved.length(); i++) {
                accounts.add(fromJson(saved.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // A parse error keeps the accounts read before it and returns them.
            AppLog.debug("getSavedAccounts: " + e);
        }
        return accounts;
    }

    public static Account getSavedAccount(Context context) {
        List<Account> accounts = getSavedAccounts(context);
        // The last entry is the most recently saved, since saveAccount appends.
        return accounts.isEmpty() ? null : accounts.get(accounts.size() - 1);
    }

    /**
     * The logged-in account, else the last saved one, else an empty account.
     */
    public static Account getAccount(Context context) {
        Account account = getLoginAccount(context);
        if (account == null) {
            account = getSavedAccount(context);
        }
        // Returns an empty Account rather than null, so callers such as getAid need no null check
        // on the account itself.
        return account == null ? new Account() : account;
    }

    public static String getAid(Context context) {
        return getAccount(context).getAid();
    }

    public static String getPreServer(Context context) {
        return prefs(context).getString(KEY_PRE_SERVER, null);
    }

    public static void savePreServer(Context context, String preServer) {
        prefs(context).edit().putString(KEY_PRE_SERVER, preServer).apply();
    }

    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    public static void saveToken(Context context, String token) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply();
    }

    public static String getGesture(Context context) {
        // The key adds the current aid. With no aid it becomes gesture_null, which every
        // account-less state shares.
        return prefs(context).getString(KEY_GESTURE + getAid(context), null);
    }

    public static void saveGesture(Context context, String gesture) {
        prefs(context).edit().putString(KEY_GESTURE + getAid(context), gesture).apply();
    }

    /**
     * Only the current account's gesture is removed; the others stay.
     */
    public static void clearGesture(Context context) {
        prefs(context).edit().remove(KEY_GESTURE + getAid(context)).apply();
    }
}
