package com.norlevo.childhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.norlevo.childhealth.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: launches the manifest's launcher as the system would and follows it to the screen it
 * shows, which is written to target/start.png (the README's start command runs this class).
 */
public class StartAppTest extends AppTestBase {

    @Test
    public void launcherOpensTheLoginForm() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();

        waitFor("the splash to move on", splash::isFinishing);
        LoginActivity login = next(splash, LoginActivity.class);

        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
        assertTrue(login.findViewById(R.id.phone_password_input_layout).isShown());
        screenshot(login, "start.png");
    }
}
