/*
 * Checks two ways a session ends on the main screen. A confirmed sign-out on the Me tab clears the
 * static login state and the stored bean and opens the login screen, while the server's token
 * stays the same. Then a second server login for the same user makes the app's next request, the
 * profile load, end on the login screen with an expired-login toast.
 */
package com.norlevo.childhealth.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.LoginActivity;
import com.norlevo.childhealth.activity.UserInfoActivity;

import org.junit.Test;

import standin.server.Store;

/** Job 11: signing out on the Me tab, and the forced sign-out when the server no longer takes the token. */
public class SignOutTest extends AccountTestBase {

    @Test
    public void signOutClearsTheSessionLocally() throws Exception {
        Store.User user = account(Store.FAMILY, "13300000001");
        FunctionMainActivity main = logIn(openLogin(), user, PASSWORD);
        String token = user.accessToken;
        openMe(main);
        click(main, R.id.login_out);
        assertTrue(shows(main, "确定要退出登录吗？"));
        screenshot(main, "sign-out.png");
        clickText(main, "确认");

        LoginActivity login = awaitStart(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(FunctionMainActivity.bLogin);
        assertNull(FunctionMainActivity.userBean);
        assertFalse(userInfo().getBoolean("isLogin", true));
        // The bean is overwritten with an empty string rather than removed, so the null default is
        // not returned.
        assertEquals("", userInfo().getString("bean", null));
        // The sign-out is local only: the server's token for this user is unchanged.
        assertEquals(token, user.accessToken);
        assertTrue(login.findViewById(R.id.btn_login).isShown());
    }

    /** Logging in on another device ends this session: the next call answers 505 and the app signs out. */
    @Test
    public void rejectedTokenSignsOut() throws Exception {
        Store.User user = account(Store.FAMILY, "13300000002");
        FunctionMainActivity main = logIn(openLogin(), user, PASSWORD);
        openMe(main);
        assertEquals(0, serverLogin(user.phone, PASSWORD));

        tapItem(main, "个人信息");
        awaitStart(main, UserInfoActivity.class);
        // The profile screen opens first, and only its rejected request leads to the login screen.
        LoginActivity login = awaitStart(main, LoginActivity.class);
        assertEquals("登录已失效，请重新登录", latestToast());
        assertTrue(main.isFinishing());
        assertFalse(FunctionMainActivity.bLogin);
        assertFalse(userInfo().getBoolean("isLogin", true));
        assertTrue(login.findViewById(R.id.btn_login).isShown());
    }
}
