/*
 * Resets a family user's password through the forgot-password link on the login screen. The phone
 * is typed, the captcha awaited, an SMS code requested and answered, and the new password entered
 * twice. The success screen must show its message and finish on its button, leaving the login
 * screen below it. That login screen is then used to log in with the new password.
 */
package com.norlevo.childhealth.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FindPasswordActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.LoginActivity;
import com.norlevo.childhealth.activity.SuccessActivity;

import org.junit.Test;

import standin.server.Store;

/** Job 5: a forgotten password is replaced with an SMS code, and the new one logs in. */
public class FindPasswordTest extends AccountTestBase {

    @Test
    public void newPasswordIsSetAndLogsIn() throws Exception {
        Store.User user = account(Store.FAMILY, "13700000001");
        LoginActivity login = openLogin();
        clickText(login, "同意");
        click(login, R.id.forget_password_textview);
        FindPasswordActivity find = next(login, FindPasswordActivity.class);

        type(find.findViewById(R.id.phone_input_layout), R.id.input_text, user.phone);
        // The captcha image has to be loaded before sendSmsCode can answer it, and with null no
        // earlier image has to be replaced.
        awaitCaptcha(find.findViewById(R.id.vercode_input_layout), null);
        sendSmsCode(find.findViewById(R.id.vercode_input_layout), "86", user.phone);
        type(find.findViewById(R.id.password_input_layout), R.id.input_message, "new54321");
        type(find.findViewById(R.id.confirm_password_input_layout), R.id.input_message, "new54321");
        screenshot(find, "find-password.png");
        click(find, R.id.btn_commit);

        SuccessActivity success = awaitNext(find, SuccessActivity.class);
        assertEquals("密码修改成功", ((TextView) success.findViewById(R.id.success_message)).getText().toString());
        screenshot(success, "success.png");
        click(success, R.id.btn_success);
        assertTrue(success.isFinishing());

        // Back on the login screen the new password logs in.
        logIn(login, user, "new54321");
        // Matching the server user's token shows the log-in ran with the new password and got this
        // user's session.
        assertEquals(user.accessToken, FunctionMainActivity.userBean.getAccessToken());
    }
}
