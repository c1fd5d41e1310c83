/*
 * Walks a logged-in family user from the Me tab through About to the account-deletion screen,
 * driving its reading timer with idle. The button and the tick box stay disabled until ten seconds
 * have passed. The button then only shows a hint toast until the tick is set. After confirming,
 * the test expects the login screen, the server's user removed, every earlier screen finishing and
 * the stored login flag cleared. Finally the same phone and password must be refused.
 */
package com.norlevo.childhealth.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.AboutSoftActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.LoginActivity;
import com.norlevo.childhealth.activity.LogoutActivity;

import org.junit.Test;

import standin.server.Store;

/** Job 12: deleting the account after the 10 s reading time and the tick; it can no longer log in. */
public class DeleteAccountTest extends AccountTestBase {

    @Test
    public void deletedAccountCannotLogIn() throws Exception {
        Store.User user = account(Store.FAMILY, "13100000001");
        FunctionMainActivity main = logIn(openLogin(), user, PASSWORD);
        openMe(main);
        tapItem(main, "关于我们");
        AboutSoftActivity about = next(main, AboutSoftActivity.class);
        click(about, R.id.log_out);
        clickText(about, "注销");
        LogoutActivity logout = next(about, LogoutActivity.class);

        TextView button = logout.findViewById(R.id.logout_account);
        idle(1000);
        assertEquals("请仔细阅读本页内容（10s）", ((TextView) logout.findViewById(R.id.read_tv)).getText().toString());
        assertFalse(button.isEnabled());
        assertFalse(logout.findViewById(R.id.check_agreement).isEnabled());
        screenshot(logout, "delete-account.png");
        // Ten more seconds, eleven in all, carry the countdown past its end, so the button becomes
        // enabled.
        idle(10_000);
        assertTrue(button.isEnabled());

        // Without the tick only a hint is shown.
        click(button);
        assertEquals("请先确认已阅读本页内容", latestToast());
        assertFalse(shows(logout, "注销"));
        click(logout, R.id.check_agreement);
        click(button);
        clickText(logout, "注销");

        LoginActivity login = awaitStart(logout, LoginActivity.class);
        assertEquals("账号已注销", latestToast());
        assertNull(server().store.user("86", user.phone));
        assertTrue(main.isFinishing());
        assertTrue(about.isFinishing());
        assertTrue(logout.isFinishing());
        // The default true makes this fail if the key were missing, so it proves isLogin was
        // written as false rather than removed.
        assertFalse(userInfo().getBoolean("isLogin", true));

        click(login, R.id.check_agreement);
        type(login.findViewById(R.id.phone_password_input_layout), R.id.input_text, user.phone);
        type(login.findViewById(R.id.password_input_layout), R.id.input_message, PASSWORD);
        click(login, R.id.btn_login);
        waitFor("the refusal", () -> "手机号或密码错误".equals(latestToast()));
    }
}
