/*
 * Covers the password manager screen reached from the Me tab in two cases. Changing the password
 * with an SMS code leads to the success screen while the session stays alive. That is checked by
 * loading the profile and by server logins with the old and new passwords. Changing the phone,
 * using the old phone, the password and an SMS code sent to the new number, moves the server's
 * user to that number. The app then signs out to the login screen.
 */
package com.norlevo.childhealth.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.LoginActivity;
import com.norlevo.childhealth.activity.PasswordManagerActivity;
import com.norlevo.childhealth.activity.SuccessActivity;
import com.norlevo.childhealth.activity.UserInfoActivity;

import org.junit.Test;

import standin.server.Store;

/** Job 7: changing the password and the registered phone while logged in. */
public class PasswordManagerTest extends AccountTestBase {

    @Test
    public void passwordIsChangedAndTheSessionGoesOn() throws Exception {
        Store.User user = account(Store.FAMILY, "13600000001");
        FunctionMainActivity main = logIn(openLogin(), user, PASSWORD);
        openMe(main);
        tapItem(main, "密码管理");
        PasswordManagerActivity manager = next(main, PasswordManagerActivity.class);

        type(manager.findViewById(R.id.phone_input_layout), R.id.input_text, user.phone);
        awaitCaptcha(manager.findViewById(R.id.vercode_input_layout), null);
        sendSmsCode(manager.findViewById(R.id.vercode_input_layout), "86", user.phone);
        type(manager.findViewById(R.id.password_input_layout), R.id.input_message, "next2468");
        type(manager.findViewById(R.id.confirm_password_input_layout), R.id.input_message, "next2468");
        screenshot(manager, "password-manager.png");
        click(manager, R.id.btn_commit);

        // The manager finishes as it starts the success screen, so its result is handed back to
        // the main screen with returnResult below.
        SuccessActivity success = awaitStart(manager, SuccessActivity.class);
        assertEquals("密码修改成功", ((TextView) success.findViewById(R.id.success_message)).getText().toString());
        assertTrue(manager.isFinishing());
        returnResult(main, manager);

        // Still logged in: the profile loads.
        tapItem(main, "个人信息");
        UserInfoActivity info = next(main, UserInfoActivity.class);
        // The phone row fills only after the profile request succeeds, so waiting on it proves the
        // session still works after the change.
        waitFor("the profile", () -> ((TextView) info.findViewById(R.id.user_phone_layout).findViewById(R.id.info_et))
                .getText().toString().contains(user.phone));
        assertTrue(FunctionMainActivity.bLogin);
        // serverLogin returns the server's code; the old password must no longer give the 0 that
        // the new one gives.
        assertEquals(1001, serverLogin(user.phone, PASSWORD));
        assertEquals(0, serverLogin(user.phone, "next2468"));
    }

    @Test
    public void phoneIsChangedThenTheAppSignsOut() throws Exception {
        Store.User user = account(Store.FAMILY, "13600000002");
        // The old number is kept because the same user object is moved to the new number on the
        // server.
        String oldPhone = user.phone;
        FunctionMainActivity main = logIn(openLogin(), user, PASSWORD);
        openMe(main);
        tapItem(main, "密码管理");
        PasswordManagerActivity manager = next(main, PasswordManagerActivity.class);
        click(manager, R.id.change_phone_layout);

        View form = manager.findViewById(R.id.change_phone_b_layout);
        type(form.findViewById(R.id.old_phone_input_layout), R.id.input_text, oldPhone);
        type(form.findViewById(R.id.phone_password_input_layout), R.id.input_message, PASSWORD);
        type(form.findViewById(R.id.new_phone_input_layout), R.id.input_text, "13600000009");
        awaitCaptcha(form.findViewById(R.id.phone_vercode_input_layout), null);
        sendSmsCode(form.findViewById(R.id.phone_vercode_input_layout), "86", "13600000009");
        screenshot(manager, "change-phone.png");
        click(form.findViewById(R.id.btn_commit));

        waitFor("the change", manager::isFinishing);
        // assertSame shows the server moved the existing user to the new number rather than
        // creating another one.
        assertSame(user, server().store.user("86", "13600000009"));
        assertNull(server().store.user("86", oldPhone));
        returnResult(main, manager);
        // Returning the manager's result makes the main screen start the login screen and finish.
        LoginActivity login = next(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(FunctionMainActivity.bLogin);
        assertFalse(userInfo().getBoolean("isLogin", true));
        assertEquals(0, serverLogin("13600000009", PASSWORD));
        assertTrue(login.findViewById(R.id.btn_login).isShown());
    }
}
