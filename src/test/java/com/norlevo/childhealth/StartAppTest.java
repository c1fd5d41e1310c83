/*
 * Checks that the launcher leads through the splash to the login form with its login button and
 * phone field shown, and saves that screen as start.png.
 */
package com.norlevo.childhealth;

import static org.junit.Assert.assertTrue;

import com.norlevo.childhealth.activity.LoginActivity;

import org.junit.Test;

/**
 * The start: launches the manifest's launcher as the system would and follows it to the screen it
 * shows, which is written to target/start.png (the README's start command runs this class).
 */
public class StartAppTest extends AppTestBase {

    @Test
    public void launcherOpensTheLoginForm() throws Exception {
        LoginActivity login = openLogin();

        assertTrue(login.findViewById(R.id.btn_login).isShown());
        assertTrue(login.findViewById(R.id.phone_password_input_layout).isShown());
        screenshot(login, "start.png");
    }
}
