/*
 * Checks the password screens against the account server: the forgotten-password lookup and reset,
 * the logged-in password change, and the local password rules. Screens are built with Robolectric,
 * filled and clicked in place, and results are awaited through the latest toast or the activity
 * finishing. Server effects are checked by logging in directly through AccountPresenter.post,
 * where code 0 means accepted and 1 refused.
 */
package com.snail.market;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.snail.market.login.view.ForgetPwdActivity;
import com.snail.market.login.view.ForgetPwdPreActivity;
import com.snail.market.login.view.LoginActivity;
import com.snail.market.main.view.ModifyPwdActivity;
import com.snail.market.modem.Account;
import com.snail.market.presenter.AccountPresenter;
import com.snail.market.util.AccountInfo;
import com.snail.market.util.AccountManager;
import com.snail.market.util.PasswordUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PasswordScreensTest extends AppTestBase {

    /**
     * Extras come in key and value pairs, so a trailing key without a value is dropped by the loop
     * bound.
     */
    private <T extends Activity> T open(Class<T> type, String... extras) {
        Intent intent = new Intent(app, type);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private ForgetPwdActivity reset(String name, String phone, String email) {
        return open(ForgetPwdActivity.class, "username", name, "data_phone", phone, "data_email", email);
    }

    /**
     * Only the listed fields are set, and the others keep their earlier text; later calls rely on
     * this to change one or two fields between attempts.
     */
    private static void fill(Activity a, int button, Object... idText) {
        for (int i = 0; i + 1 < idText.length; i += 2) {
            ((TextView) a.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
        }
        a.findViewById(button).performClick();
    }

    private void toast(String text) throws Exception {
        // Polls, because several checks only toast after a server reply on another thread.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private int login(String name, String pwd) throws Exception {
        return AccountPresenter.post(app, "login", "name", name, "pwd", pwd).getInt("code");
    }

    @Test
    public void lookupOpensResetWithContacts() throws Exception {
        // The username extra fills the lookup field, so the button is clicked with no typing.
        ForgetPwdPreActivity a = open(ForgetPwdPreActivity.class, "username", "player01");
        fill(a, R.id.button_verify_pre);
        waitFor(a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ForgetPwdActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("player01", next.getStringExtra("username"));
        // Phone and email come from the server's seed record for player01, not from the extras.
        assertEquals("13800138000", next.getStringExtra("data_phone"));
        assertEquals("player01@example.com", next.getStringExtra("data_email"));
    }

    @Test
    public void lookupErrors() throws Exception {
        ForgetPwdPreActivity a = open(ForgetPwdPreActivity.class);
        // Each attempt waits for its own toast before the next one, so the three messages are
        // checked in order on one screen.
        fill(a, R.id.button_verify_pre, R.id.et_phone_pre, "player03");
        toast(app.getString(R.string.login_forget_pre_error));
        fill(a, R.id.button_verify_pre, R.id.et_phone_pre, "nobody");
        // This text is the server's own message, shown as received.
        toast("账号不存在");
        // A single space is refused as an empty account.
        fill(a, R.id.button_verify_pre, R.id.et_phone_pre, " ");
        toast(app.getString(R.string.toast_account_null));
        assertFalse(a.isFinishing());
    }

    @Test
    public void resetWithRightCodeOnly() throws Exception {
        ForgetPwdActivity a = reset("player01", "13800138000", "player01@example.com");
        Button get = a.findViewById(R.id.btn_verify_get_phone);
        // Requests a code by SMS; the server records what it sent per number, which the test reads
        // back.
        get.performClick();
        waitFor(() -> server.codeSentTo("13800138000") != null);
        // Right after sending, the button is disabled and shows the seconds left, starting from
        // 120.
        assertEquals("120秒", get.getText().toString());
        assertFalse(get.isEnabled());
        String code = server.codeSentTo("13800138000");
        // Chooses a code that differs from the real one, whatever that is.
        String wrong = code.equals("000000") ? "111111" : "000000";
        fill(a, R.id.button_modify, R.id.et_verify, wrong, R.id.et_pwd, "newpwd1", R.id.et_pwd_confirm, "newpwd1");
        toast("验证码错误");
        // Code 1 here shows the wrong code left the old password in force.
        assertEquals(1, login("player01", "newpwd1"));
        fill(a, R.id.button_modify, R.id.et_verify, code);
        waitFor(a::isFinishing);
        assertEquals(0, login("player01", "newpwd1"));
        // The login screen must still open after the reset.
        Robolectric.buildActivity(LoginActivity.class).setup();
    }

    @Test
    public void resetChecksAndEmailMode() throws Exception {
        // Stored locally first so the final check can see the reset also updated the saved
        // password.
        AccountManager.saveAccount(app, new Account("10002", "player02", "", "abc456"));
        // With no phone number, the email button is the one shown.
        ForgetPwdActivity a = reset("player02", "", "player02@example.com");
        View get = a.findViewById(R.id.btn_verify_get_email);
        assertEquals(View.VISIBLE, get.getVisibility());
        get.performClick();
        toast(app.getString(R.string.pwd_sended));
        int v = R.id.et_verify, p = R.id.et_pwd, c = R.id.et_pwd_confirm, m = R.id.button_modify;
        fill(a, m, v, " ", p, "newpwd2", c, "newpwd2");
        toast(app.getString(R.string.toast_error_null_verify));
        // The confirm field keeps newpwd2 from the previous fill; only the empty new password is
        // being tested.
        fill(a, m, v, "123456", p, "");
        toast(app.getString(R.string.toast_error_null_pwd));
        // The code field still holds 123456, so the two differing passwords are the only fault
        // left.
        fill(a, m, p, "newpwd2", c, "newpwd3");
        toast(app.getString(R.string.toast_error_diffrent_pwd));
        // Three characters fail the length rule, which admits 6 to 16 characters.
        fill(a, m, p, "abc", c, "abc");
        toast(app.getString(R.string.pwd_error_length));
        // Uses the code the server mailed, so only this attempt can succeed.
        fill(a, m, v, server.codeSentTo("player02@example.com"), p, "newpwd2", c, "newpwd2");
        waitFor(a::isFinishing);
        assertEquals(0, login("player02", "newpwd2"));
        assertEquals("newpwd2", AccountManager.getLoginAccount(app).getPassword());
    }

    /**
     * Logs in on the server for a live token and saves the account with alias hero01, so the
     * change screen opens as a logged-in user.
     */
    private ModifyPwdActivity modify() throws Exception {
        AccountInfo.getInstance().setToken(AccountPresenter.post(app, "login", "name", "player01", "pwd", "abc123").getString("token"));
        AccountManager.saveAccount(app, new Account("10001", "player01", "hero01", "abc123"));
        return open(ModifyPwdActivity.class);
    }

    private void change(ModifyPwdActivity a, String old, String pwd) {
        fill(a, R.id.button_confirm, R.id.et_pwd_old, old, R.id.et_pwd_new, pwd, R.id.et_pwd_confirm, pwd);
    }

    /**
     * A successful change must toast, finish, update the stored password and be accepted by the
     * server.
     */
    private void changed(ModifyPwdActivity a) throws Exception {
        toast(app.getString(R.string.pwd_uploading_success));
        assertTrue(a.isFinishing());
        assertEquals("newpwd1", AccountManager.getLoginAccount(app).getPassword());
        assertEquals(0, login("player01", "newpwd1"));
    }

    @Test
    public void changeNeedsRightOldPassword() throws Exception {
        ModifyPwdActivity a = modify();
        // A new password equal to the account name is refused locally.
        change(a, "abc123", "player01");
        toast(app.getString(R.string.pwd_error_same_name));
        change(a, "wrong99", "newpwd1");
        // A wrong old password is refused by the server, whose message is shown as received.
        toast("原密码错误");
        // The alias counts like the name, so it is refused with the same message.
        change(a, "abc123", "hero01");
        toast(app.getString(R.string.pwd_error_same_name));
        assertFalse(a.isFinishing());
        change(a, "abc123", "newpwd1");
        changed(a);
    }

    @Test
    public void expiredSessionLogsInAgainAndResubmits() throws Exception {
        ModifyPwdActivity a = modify();
        // A second server login is expected to make the token set in modify() stale, so the change
        // succeeds only if the screen logs in again and resubmits.
        login("player01", "abc123");
        change(a, "abc123", "newpwd1");
        changed(a);
    }

    @Test
    public void passwordRules() {
        String length = app.getString(R.string.pwd_error_length);
        String chars = app.getString(R.string.pwd_error_char);
        String name = app.getString(R.string.pwd_error_same_name);
        // Length bounds traced: "ab123" has 5 characters and fails, the 17-character string fails,
        // and 6 and 16 characters pass.
        assertEquals(length, PasswordUtil.validatePassword(app, "player01", "ab123"));
        assertEquals(length, PasswordUtil.validatePassword(app, "player01", "abcdefgh123456789"));
        assertTrue(isOk(PasswordUtil.validatePassword(app, "player01", "abc123")));
        assertTrue(isOk(PasswordUtil.validatePassword(app, "player01", "abcdefgh12345678")));
        assertEquals(chars, PasswordUtil.validatePassword(app, "player01", "abc_123"));
        assertEquals(chars, PasswordUtil.validatePassword(app, "player01", "abc 123"));
        // The name check ignores case.
        assertEquals(name, PasswordUtil.validatePassword(app, "player01", "Player01"));
        // checkPassword adds the old-password comparison and still applies the character rule to
        // the new one.
        assertEquals(app.getString(R.string.pwd_error_same_old), PasswordUtil.checkPassword(app, "player01", "abc123", "abc123"));
        assertEquals(chars, PasswordUtil.checkPassword(app, "player01", "abc123", "abc-1234"));
        assertTrue(isOk(PasswordUtil.checkPassword(app, "player01", "abc123", "abc1234")));
    }

    /**
     * The validators signal acceptance with null or an empty string.
     */
    private static boolean isOk(String reason) {
        return reason == null || reason.isEmpty();
    }
}
