/*
 * Runs PhoneBindActivity against the account server kept by the test base as server, with codes
 * read back through server.codeSentTo as a user would read them from the console. open() signs in
 * with AccountPresenter and stores the account and token before building the activity. page()
 * waits for the fragment shown in framLayout: the tests expect BindPhoneFragment for player02 and
 * UnBindPhoneFragment for player01, whose phone is already bound. toast() waits for an exact text
 * and then resets, so each check sees only a toast raised after the previous one.
 */
package com.snail.market.main;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.snail.market.AppTestBase;
import com.snail.market.R;
import com.snail.market.main.view.BindPhoneFragment;
import com.snail.market.main.view.PhoneBindActivity;
import com.snail.market.main.view.UnBindPhoneFragment;
import com.snail.market.modem.Account;
import com.snail.market.presenter.AccountPresenter;
import com.snail.market.util.AccountInfo;
import com.snail.market.util.AccountManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PhoneBindActivityTest extends AppTestBase {
    private PhoneBindActivity activity;

    /**
     * Every call opens a new session; the server keeps one session per account, so the previous
     * token stops working.
     */
    private JSONObject login(String name, String pwd) throws Exception {
        return AccountPresenter.post(app, "login", "name", name, "pwd", pwd);
    }

    private void open(String name, String pwd) throws Exception {
        JSONObject answer = login(name, pwd);
        // The same token goes both to AccountManager and to the AccountInfo instance before the
        // activity is built.
        AccountManager.saveAccount(app, new Account(answer.getString("aid"), name, answer.optString("alias"), pwd));
        AccountManager.saveToken(app, answer.getString("token"));
        AccountInfo.getInstance().setToken(answer.getString("token"));
        activity = Robolectric.buildActivity(PhoneBindActivity.class).setup().get();
    }

    private Fragment page(Class<?> type) throws Exception {
        // Fragments and their views appear after setup() returns, so this waits until framLayout
        // holds the wanted type with its view created.
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.framLayout);
            return type.isInstance(f) && f.getView() != null;
        });
        return activity.getSupportFragmentManager().findFragmentById(R.id.framLayout);
    }

    private void type(Fragment page, int id, String text) {
        ((EditText) page.getView().findViewById(id)).setText(text);
    }

    private void click(Fragment page, int id) {
        page.getView().findViewById(id).performClick();
    }

    private void toast(int id) throws Exception {
        toast(activity.getString(id));
    }

    private void toast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // The reset means a later wait for the same text needs a new toast.
        ShadowToast.reset();
    }

    private void bindDone(String phone) throws Exception {
        toast(R.string.bind_tip_done);
        waitFor(activity::isFinishing);
        // Reads the bound phone with the token AccountInfo holds now, which after a renewed
        // session may differ from the one open() stored.
        JSONObject answer = AccountPresenter.post(app, "phone", "token", AccountInfo.getInstance().getToken());
        assertEquals(phone, answer.getString("phone"));
    }

    private Fragment bindPage(String phone) throws Exception {
        Fragment page = page(BindPhoneFragment.class);
        type(page, R.id.et_phone_bind, phone);
        click(page, R.id.btn_verify);
        toast(R.string.pwd_sended);
        return page;
    }

    @Test
    public void bindsPhoneWithItsCode() throws Exception {
        open("player02", "abc456");
        Fragment page = bindPage("13900139000");
        type(page, R.id.et_smscode, server.codeSentTo("13900139000"));
        click(page, R.id.button_confirm);
        bindDone("13900139000");
    }

    @Test
    public void replacesBoundPhone() throws Exception {
        open("player01", "abc123");
        Fragment page = page(UnBindPhoneFragment.class);
        // The bound 13800138000 is expected masked as 138****8000.
        assertEquals("138****8000", ((TextView) page.getView().findViewById(R.id.tv_phone_num)).getHint().toString());
        // The first step sends a code to the bound phone and confirms it; only then does the bind
        // page for the new number appear.
        click(page, R.id.btn_verify);
        toast(R.string.pwd_sended);
        type(page, R.id.et_smscode_unbind, server.codeSentTo("13800138000"));
        click(page, R.id.button_confirm);
        page = bindPage("13700137000");
        type(page, R.id.et_smscode, server.codeSentTo("13700137000"));
        click(page, R.id.button_confirm);
        bindDone("13700137000");
    }

    @Test
    public void refusesBadNumbersAndCodes() throws Exception {
        open("player02", "abc456");
        Fragment page = page(BindPhoneFragment.class);
        // Confirm with no phone gives the empty-phone toast before any request.
        click(page, R.id.button_confirm);
        toast(R.string.toast_error_null_phone);
        type(page, R.id.et_phone_bind, "12345678901");
        click(page, R.id.btn_verify);
        // An invalid number gives the none_phone toast, no code is sent to it, and the verify
        // button stays enabled.
        toast(R.string.toast_error_none_phone);
        assertNull(server.codeSentTo("12345678901"));
        assertTrue(page.getView().findViewById(R.id.btn_verify).isEnabled());
        type(page, R.id.et_phone_bind, "13900139000");
        click(page, R.id.button_confirm);
        toast(R.string.toast_error_null_verify);
        type(page, R.id.et_smscode, "x");
        click(page, R.id.button_confirm);
        // A wrong code gets the server's own message text.
        toast("验证码错误");
    }

    @Test
    public void expiredSessionResendsPhoneAndCode() throws Exception {
        open("player02", "abc456");
        Fragment page = bindPage("13900139000");
        type(page, R.id.et_smscode, server.codeSentTo("13900139000"));
        // Signing in again ends the session the activity holds, so the confirm meets an ended
        // token; the test still expects the bind to succeed.
        login("player02", "abc456");
        click(page, R.id.button_confirm);
        bindDone("13900139000");
    }
}
