package com.norlevo.childhealth.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.norlevo.childhealth.AppTestBase;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.LoginActivity;

import org.junit.Test;

import standin.server.Store;

public class LoginTest extends AppTestBase {

    @Test
    public void goodPasswordOpensTheMainScreen() throws Exception {
        Store.User user = account(Store.FAMILY, "13800000001");
        FunctionMainActivity main = logIn(openLogin(), user, PASSWORD);

        assertEquals(user.userId, FunctionMainActivity.userBean.getUserId());
        assertEquals(user.accessToken, FunctionMainActivity.userBean.getAccessToken());
        screenshot(main, "main-family.png");
    }
}
