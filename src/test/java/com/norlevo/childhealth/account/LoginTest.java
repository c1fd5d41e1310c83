/*
 * Exercises the login screen against the test server in five cases: a good password, a wrong
 * password, local form checks, SMS-code login and a refused SMS code. Each case creates an
 * account, opens the login screen and accepts the privacy popup. Success is judged by the static
 * FunctionMainActivity.userBean and the userInfo preferences. Failure is judged by a toast, no
 * started activity and a null access token on the server's user.
 */
package com.norlevo.childhealth.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.LoginActivity;
import com.norlevo.childhealth.model.UserBean;

import org.junit.Test;

import standin.server.Store;

/** Jobs 2 and 3: logging in with a password or an SMS code, and the checks on the way. */
public class LoginTest extends AccountTestBase {

    @Test
    public void goodPasswordOpensTheMainScreen() throws Exception {
        Store.User user = account(Store.FAMILY, "13800000001");
        FunctionMainActivity main = logIn(openLogin(), user, PASSWORD);

        assertEquals(user.userId, FunctionMainActivity.userBean.getUserId());
        assertEquals(user.accessToken, FunctionMainActivity.userBean.getAccessToken());
        assertTrue(userInfo().getBoolean("isLogin", false));
        // The saved bean is read back with Gson, so the stored JSON, not only the in-memory bean,
        // must carry the token the server issued.
        assertEquals(user.accessToken, new Gson().fromJson(userInfo().getString("bean", ""), UserBean.class).getAccessToken());
        screenshot(main, "main-family.png");
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndANewCaptcha() throws Exception {
        Store.User user = account(Store.FAMILY, "13800000002");
        LoginActivity login = openLogin();
        clickText(login, "同意");
        View codeView = login.findViewById(R.id.vercode_input_layout);
        // The first captcha is kept so the later check can show that the app fetched another image
        // after the refusal.
        Drawable first = awaitCaptcha(codeView, null);

        type(login.findViewById(R.id.phone_password_input_layout), R.id.input_text, user.phone);
        type(login.findViewById(R.id.password_input_layout), R.id.input_message, "wrong1234");
        click(login, R.id.check_agreement);
        click(login, R.id.btn_login);

        waitFor("the server's message", () -> "手机号或密码错误".equals(latestToast()));
        // assertNotSame compares object identity, so a new Drawable must be set even if the
        // picture looked alike.
        assertNotSame(first, awaitCaptcha(codeView, first));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(userInfo().getBoolean("isLogin", false));
        screenshot(login, "login-account.png");
    }

    /** The form checks the phone, the password and the agreement, in this order, before it sends anything. */
    @Test
    public void formIsCheckedBeforeItIsSent() {
        Store.User user = account(Store.FAMILY, "13800000003");
        LoginActivity login = openLogin();
        clickText(login, "同意");

        click(login, R.id.btn_login);
        assertEquals("请输入手机号", latestToast());
        type(login.findViewById(R.id.phone_password_input_layout), R.id.input_text, user.phone);
        // 123456 has an allowed length but no letter, and the password check refuses it with the
        // toast below.
        type(login.findViewById(R.id.password_input_layout), R.id.input_message, "123456");
        click(login, R.id.btn_login);
        assertEquals("密码须为6-20位字母和数字的组合", latestToast());
        assertTrue(login.findViewById(R.id.hint_layout).isShown());
        type(login.findViewById(R.id.password_input_layout), R.id.input_message, PASSWORD);
        click(login, R.id.btn_login);
        assertTrue(shows(login, "请先阅读并勾选协议"));

        // Three idle seconds give any request sent by mistake time to start a screen or set a
        // token, so the nulls below mean nothing was sent.
        idle(3000);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(user.accessToken);
    }

    @Test
    public void smsCodeLogsInAfterTheCaptcha() throws Exception {
        // A doctor account here also checks that the user type comes through the SMS login path.
        Store.User user = account(Store.DOCTOR, "13800000004");
        LoginActivity login = openLogin();
        View codeView = smsLoginForm(login, user.phone);

        sendSmsCode(codeView, "86", user.phone);
        TextView send = codeView.findViewById(R.id.send_vercode_btn);
        assertEquals("验证码已发送", latestToast());
        assertEquals("60s后重发", send.getText().toString());
        assertFalse(send.isEnabled());
        screenshot(login, "login-sms.png");
        // Half of the 60 s countdown later the label reads 30s, so the timer counts down in whole
        // seconds from the send.
        idle(30_000);
        assertEquals("30s后重发", send.getText().toString());

        click(login, R.id.check_agreement);
        click(login, R.id.btn_login);
        awaitNext(login, FunctionMainActivity.class);
        assertEquals(user.accessToken, FunctionMainActivity.userBean.getAccessToken());
        assertEquals(Integer.valueOf(Store.DOCTOR), FunctionMainActivity.userBean.getUserType());
    }

    @Test
    public void smsCodeThatDoesNotMatchIsRefused() {
        Store.User user = account(Store.FAMILY, "13800000005");
        LoginActivity login = openLogin();
        View codeView = smsLoginForm(login, user.phone);
        // The captcha on show now is kept so awaitCaptcha can wait for a different one after the
        // refusal.
        Drawable second = ((ImageView) codeView.findViewById(R.id.identification_img)).getDrawable();

        // A captcha answered wrongly sends no SMS code.
        type(codeView, R.id.identification_edittext, "0000");
        click(codeView.findViewById(R.id.send_vercode_btn));
        waitFor("the captcha refusal", () -> "图形验证码错误".equals(latestToast()));
        assertNull(server().store.smsCode("86", user.phone));
        // The refused captcha is used up, so the app shows a new one.
        awaitCaptcha(codeView, second);
        String code = sendSmsCode(codeView, "86", user.phone);
        // Picks whichever of two six-digit codes differs from the real one, so the answer is
        // always wrong; a real 123456 gets 654321, anything else gets 123456.
        type(codeView, R.id.vercode_edittext, code.equals("123456") ? "654321" : "123456");
        click(login, R.id.check_agreement);
        click(login, R.id.btn_login);
        waitFor("the SMS code refusal", () -> "短信验证码错误".equals(latestToast()));
        TextView send = codeView.findViewById(R.id.send_vercode_btn);
        // A refused SMS code stops the resend countdown, which shows in the button's text and in
        // its enabled state.
        waitFor("the timer to stop", () -> "重新发送".equals(send.getText().toString()));
        assertTrue(send.isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(user.accessToken);
    }
}
