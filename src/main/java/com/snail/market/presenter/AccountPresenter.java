/*
 * Every request takes one path. A public method shows progress on the view, then send posts form
 * pairs to a server path on a new thread via post. The JSON answer returns to the main looper,
 * where deliver hides the loading state and routes by the answer's code to that request's Reply.
 * The shared requestId lets only the latest request reach the view, and the relogin flag ties the
 * default session-ended handling to login's failure handling. Some replies cast the view to
 * PwdVerifyView, AccountRequestView or PhoneBindView, so it must implement what those calls need.
 */
package com.snail.market.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.snail.market.R;
import com.snail.market.login.LoginView;
import com.snail.market.login.PwdVerifyView;
import com.snail.market.main.AccountRequestView;
import com.snail.market.main.PhoneBindView;
import com.snail.market.modem.Account;
import com.snail.market.util.AccountInfo;
import com.snail.market.util.AccountManager;
import com.snail.market.util.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the account server for the screens: login, logout, session check, password reset and
 * change, phone binding. Requests run off the main thread; their callbacks come back on it.
 */
public class AccountPresenter {
    private static final int CODE_OK = 0;
    /** The server no longer knows the session token. */
    private static final int CODE_SESSION_ENDED = 2;

    private final Context context;
    private final LoginView view;
    /**
     * Bound to the main looper, so replies and the requestId check run on the main thread whatever
     * thread the worker runs on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Only the answer to the latest request is delivered; cancel moves it on. */
    private int requestId;
    /** A login that follows an expired session: if it is refused, the page closes. */
    private boolean relogin;

    /**
     * The in-memory token wins. Only when it is null is the token saved by an earlier login read
     * from preferences, so a fresh process still sends the stored session.
     */
    public AccountPresenter(Context context, LoginView view) {
        this.context = context;
        this.view = view;
        if (AccountInfo.getInstance().getToken() == null) {
            AccountInfo.getInstance().setToken(AccountManager.getToken(context));
        }
    }

    /**
     * Posts the form (name, value pairs) to a path of the account server and reads its JSON answer.
     */
    public static JSONObject post(Context context, String path, String... params) throws Exception {
        // Builds name=value pairs joined by &; only values are URL-encoded, and names go as given.
        // Example: ("name", "a b", "pwd", null) gives name=a+b, since a null value drops its pair.
        StringBuilder body = new StringBuilder();
        // The i + 1 bound skips a trailing name that has no value.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                body.append(body.length() == 0 ? "" : "&").append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
        }
        // The path is appended to the account_server_url string with nothing between them.
        URL url = new URL(context.getString(R.string.account_server_url) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Both waits are capped at 10 seconds. A timeout throws out of post, and send turns it
            // into a null answer.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // An error HTTP status makes getInputStream throw, so such answers also reach send as
            // an exception rather than as JSON.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read gives -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            // A body that is not a JSON object throws JSONException here, and send also turns that
            // into a null answer.
            return new JSONObject(answer.toString("UTF-8"));
        } finally {
            // Runs on success and on every throw, so the connection is released even when the
            // answer is never read.
            connection.disconnect();
        }
    }

    /** What a request does with the server's answer, on the main thread. */
    private abstract class Reply {
        /**
         * Throwing JSONException here, as account does when aid or name is missing, makes deliver
         * report the network error instead.
         */
        abstract void onSuccess(JSONObject answer) throws JSONException;

        /**
         * Default for answer code 2: marks the next login as a relogin and asks the view for the
         * password again. logout and checkAccount override it.
         */
        void onSessionEnded() {
            relogin = true;
            view.onPasswordRequested();
        }

        /**
         * The default failure only shows the text. login overrides it to also close the page after
         * a refused relogin.
         */
        void onFailure(String message) {
            view.showMessage(message);
        }
    }

    private void send(final String path, final Reply reply, final String... params) {
        // Each request takes a fresh id. Its answer is delivered only if no later send or cancel
        // has moved requestId since, so an older request's answer is dropped silently.
        final int id = ++requestId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = null;
                try {
                    answer = post(context, path, params);
                } catch (Exception e) {
                    // Any failure, network or parse, is only logged. answer stays null, and
                    // deliver reports it as a network error.
                    AppLog.debug(path + ": " + e);
                }
                // A final copy of answer, since the inner Runnable can only capture final locals.
                final JSONObject result = answer;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Compared on the main thread. A mismatch drops the answer, and
                        // hideLoading is not called either.
                        if (id == requestId) {
                            deliver(result, reply);
                        }
                    }
                });
            }
        }).start();
    }

    private void deliver(JSONObject answer, Reply reply) {
        // Called for every delivered answer, whatever show method the request used, before any
        // reply callback.
        view.hideLoading();
        try {
            if (answer == null) {
                reply.onFailure(context.getString(R.string.toast_network_error));
            } else if (answer.optInt("code", -1) == CODE_OK) {
                reply.onSuccess(answer);
            } else if (answer.optInt("code") == CODE_SESSION_ENDED) {
                reply.onSessionEnded();
            } else {
                reply.onFailure(answer.optString("msg"));
            }
        } catch (JSONException e) {
            // A JSONException thrown by a callback is reported like a lost connection.
            reply.onFailure(context.getString(R.string.toast_network_error));
        }
    }

    /**
     * aid and name are required and throw if absent, and alias falls back to an empty string. The
     * password is the one the caller supplied, not one from the server.
     */
    private static Account account(JSONObject answer, String password) throws JSONException {
        return new Account(answer.getString("aid"), answer.getString("name"),
                answer.optString("alias"), password);
    }

    private String token() {
        return AccountInfo.getInstance().getToken();
    }

    /**
     * Sends the device model and id from AccountInfo; if either is still null, its pair is left
     * out of the form.
     */
    public void login(String name, String pwd) {
        view.showLoading();
        AccountInfo info = AccountInfo.getInstance();
        send("login", new Reply() {
            @Override
            void onSuccess(JSONObject answer) throws JSONException {
                // A successful login ends any relogin state, so a later refusal no longer closes
                // the page.
                relogin = false;
                String token = answer.getString("token");
                AccountInfo.getInstance().setToken(token);
                // The token is kept both in memory for later requests and in preferences for the
                // constructor of a later presenter.
                AccountManager.saveToken(context, token);
                // The account passed on carries no password.
                view.onLoginSuccess(account(answer, null));
            }

            @Override
            void onFailure(String message) {
                view.showMessage(message);
                // Only a refused login that follows a session-ended answer closes the page. The
                // flag is cleared, so the next refusal just shows its message.
                if (relogin) {
                    relogin = false;
                    view.closePage();
                }
            }
        }, "name", name, "pwd", pwd, "model", info.model, "deviceId", info.deviceId);
    }

    /** Drops the pending request: no callback follows. */
    public void cancel() {
        // Moving requestId on makes the pending request's id stale, so its answer is dropped in
        // the main-thread check. The worker thread and its connection still run to the end.
        requestId++;
    }

    /**
     * Same as cancel: it drops whichever request is pending, whatever kind it is.
     */
    public void cancelRequest() {
        cancel();
    }

    public void cancelLogout() {
        cancel();
    }

    /**
     * Sends no request. It only asks the view to reload games, passing the message to show if that
     * fails.
     */
    public void onNetworkAvailable() {
        view.requestGames(context.getString(R.string.toast_game_list_error));
    }

    /** Ends the session at the server and clears the login account. */
    public void logout(String aid) {
        view.showLogoutProgress();
        send("logout", new Reply() {
            @Override
            void onSuccess(JSONObject answer) {
                // The account is read before it is cleared, so the view can be told which one
                // became invalid.
                Account account = AccountManager.getLoginAccount(context);
                AccountManager.clearLoginAccount(context);
                // Clearing the in-memory token too keeps later requests from sending the ended
                // session.
                AccountInfo.getInstance().setToken(null);
                view.onAccountInvalid(account);
            }

            @Override
            void onSessionEnded() {
                // A session the server already ended counts as logged out, so the same local
                // clearing runs; onSuccess does not use its argument.
                onSuccess(null);
            }
        }, "token", token(), "aid", aid);
    }

    /** With no login account, or a session the server no longer knows: onAccountInvalid. */
    public void checkAccount() {
        // With no stored login account there is nothing to check, and no request is sent.
        final Account account = AccountManager.getLoginAccount(context);
        if (account == null) {
            view.onAccountInvalid(null);
            return;
        }
        // A valid session needs no action, so onSuccess is empty. Other errors fall through to the
        // default onFailure message.
        send("check", new Reply() {
            @Override
            void onSuccess(JSONObject answer) {
            }

            @Override
            void onSessionEnded() {
                // Unlike the default, this reports the account invalid instead of asking for the
                // password, and it leaves relogin unset.
                view.onAccountInvalid(account);
            }
        }, "token", token());
    }

    /** The contacts bound to an account: onPhoneReturned, then onEmailReturned. */
    public void queryAccount(String name) {
        // The view must implement PwdVerifyView. phone and email come back as empty strings when
        // the answer lacks them.
        view.showProgress();
        send("contacts", new Reply() {
            @Override
            void onSuccess(JSONObject answer) {
                ((PwdVerifyView) view).onPhoneReturned(answer.optString("phone"));
                ((PwdVerifyView) view).onEmailReturned(answer.optString("email"));
            }
        }, "name", name);
    }

    /** A code for a password reset, to the account's phone (type 1) or e-mail (type 2). */
    public void requestVerifyCode(String name, int type) {
        // The type goes to the server as its decimal text, for example "1".
        view.showSendingProgress();
        send("reset/code", new Reply() {
            @Override
            void onSuccess(JSONObject answer) {
                view.onCodeSent();
            }
        }, "name", name, "type", String.valueOf(type));
    }

    public void resetPwdByPhone(String name, String code, String pwd) {
        // Type 1 here matches the phone type of requestVerifyCode, and 2 below matches e-mail.
        resetPassword(name, 1, code, pwd);
    }

    public void resetPwdByEmail(String name, String code, String pwd) {
        resetPassword(name, 2, code, pwd);
    }

    /**
     * The new password is both sent and kept in the returned Account, which the PwdVerifyView
     * receives.
     */
    private void resetPassword(String name, int type, String code, final String pwd) {
        view.showProgress();
        send("reset", new Reply() {
            @Override
            void onSuccess(JSONObject answer) throws JSONException {
                ((PwdVerifyView) view).onPasswordUpdated(account(answer, pwd));
            }
        }, "name", name, "type", String.valueOf(type), "code", code, "pwd", pwd);
    }

    /**
     * Takes the token as an argument instead of reading AccountInfo, and needs the view to
     * implement AccountRequestView.
     */
    public void modifyPassword(String token, String aid, String oldPwd, final String newPwd) {
        view.showProgress();
        send("password", new Reply() {
            @Override
            void onSuccess(JSONObject answer) throws JSONException {
                ((AccountRequestView) view).onUpdateSuccess(account(answer, newPwd));
            }
        }, "token", token, "aid", aid, "old", oldPwd, "pwd", newPwd);
    }

    /**
     * The view must implement PhoneBindView. An answer without phone gives an empty string.
     */
    public void queryBoundPhone(String aid) {
        view.showProgress();
        send("phone", new Reply() {
            @Override
            void onSuccess(JSONObject answer) {
                ((PhoneBindView) view).onPhoneChecked(answer.optString("phone"));
            }
        }, "token", token(), "aid", aid);
    }

    /** Type 1 sends a code to the phone; type 2 binds the phone with that code. */
    public void bindPhone(String aid, String phone, String code, final int type) {
        // The type picks both the progress shown and the callback onSuccess makes, so both steps
        // share one path.
        if (type == 1) {
            view.showSendingProgress();
        } else {
            view.showProgress();
        }
        send("phone/bind", new Reply() {
            @Override
            void onSuccess(JSONObject answer) {
                if (type == 1) {
                    view.onCodeSent();
                } else {
                    ((PhoneBindView) view).onBindSuccess();
                }
            }
        }, "token", token(), "aid", aid, "phone", phone, "code", code, "type", String.valueOf(type));
    }

    /** A code to the bound phone (type 1) or to the phone that replaces it (type 2). */
    public void sendSmsCode(String phone, int type) {
        view.showSendingProgress();
        send("phone/code", new Reply() {
            @Override
            void onSuccess(JSONObject answer) {
                view.onCodeSent();
            }
        }, "token", token(), "phone", phone, "type", String.valueOf(type));
    }

    /**
     * Success moves a PhoneBindView on to its bind step. No data from the answer is used.
     */
    public void verifyUnbindCode(String phone, String code) {
        view.showProgress();
        send("phone/verify", new Reply() {
            @Override
            void onSuccess(JSONObject answer) {
                ((PhoneBindView) view).showBindStep();
            }
        }, "token", token(), "phone", phone, "code", code);
    }

    /** Replaces the bound phone with the new one, given the code sent to it. */
    public void unbindPhone(String aid, String phone, String code) {
        // Uses the phone/rebind path and reports success through the same onBindSuccess as
        // bindPhone type 2.
        view.showProgress();
        send("phone/rebind", new Reply() {
            @Override
            void onSuccess(JSONObject answer) {
                ((PhoneBindView) view).onBindSuccess();
            }
        }, "token", token(), "aid", aid, "phone", phone, "code", code);
    }
}
