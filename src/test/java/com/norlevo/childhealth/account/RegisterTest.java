/*
 * Registers new accounts through the register screen started from the login screen: one test per
 * user type and one with a non-default region. The register helper drives the whole form: type
 * choice, the operating guide's 30 s reading timer, region, phone, captcha, SMS code and password.
 * It then hands the register screen's result back to the login screen, which must log in and open
 * the main screen. Each test then checks the server's stored user and the fragment shown for that
 * user type.
 */
package com.norlevo.childhealth.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.LoginActivity;
import com.norlevo.childhealth.activity.RegisterActivity;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.fragment.CommonUserFragment;
import com.norlevo.childhealth.fragment.DoctorCommonUserFragment;

import org.junit.Test;

import standin.server.Store;

/** Job 4: registering as a family or as a doctor, then the automatic log-in. */
public class RegisterTest extends AccountTestBase {

    @Test
    public void familyRegistersAndIsLoggedIn() throws Exception {
        FunctionMainActivity main = register(R.id.type_family_tv, null, "13900000001");

        Store.User user = server().store.user("86", "13900000001");
        assertEquals(Store.FAMILY, user.userType);
        assertEquals(user.accessToken, FunctionMainActivity.userBean.getAccessToken());
        // Fragments are added after the main screen starts, so the test waits for them rather than
        // asserting once.
        waitFor("the family screens", () -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof CommonUserFragment));
    }

    @Test
    public void doctorRegistersAndIsLoggedIn() throws Exception {
        FunctionMainActivity main = register(R.id.type_doctor_tv, null, "13900000002");

        Store.User user = server().store.user("86", "13900000002");
        assertEquals(Store.DOCTOR, user.userType);
        assertEquals(Integer.valueOf(Store.DOCTOR), FunctionMainActivity.userBean.getUserType());
        waitFor("the doctor screens", () -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof DoctorCommonUserFragment));
        screenshot(main, "main-doctor.png");
    }

    @Test
    public void registeredUnderMacauIsLoggedInUnderMacau() throws Exception {
        // The text after '+' in the row gives the country code 853, which register uses for the
        // SMS code and the server lookup.
        register(R.id.type_family_tv, "中国澳门   +853", "66000001");

        assertEquals(server().store.user("853", "66000001").accessToken, FunctionMainActivity.userBean.getAccessToken());
    }

    /**
     * From the login screen through the register form (in the region of that list row, or +86 when null), back
     * to the login screen and on to the main screen.
     */
    private FunctionMainActivity register(int typeId, String region, String phone) throws Exception {
        LoginActivity login = openLogin();
        clickText(login, "同意");
        click(login, R.id.button_register);
        // Peeked, not taken, so the request stays for next and is still at hand for receiveResult
        // at the end.
        Intent request = shadowOf(login).peekNextStartedActivity();
        RegisterActivity register = next(login, RegisterActivity.class);
        click(register, typeId);

        // The operating guide is read for 30 s before the agreement can be ticked.
        click(register, R.id.check_agreement);
        // Ticking the agreement first opens the guide popup, which is then the app's latest popup
        // window.
        PopupWindow guide = shadowOf(app()).getLatestPopupWindow();
        TextView confirm = guide.getContentView().findViewById(R.id.commit_btn);
        assertEquals(Constant.screenOperateGuideUrl,
                shadowOf((WebView) guide.getContentView().findViewById(R.id.webview)).getLastLoadedUrl());
        // One second into the 30 s timer the label shows 29s and confirm is disabled; 29 more
        // seconds bring it to its end.
        idle(1000);
        assertEquals("请阅读规范说明（29s）", confirm.getText().toString());
        assertFalse(confirm.isEnabled());
        idle(29_000);
        click(confirm);
        assertFalse(guide.isShowing());

        // The code is the text after '+', e.g. a region ending in +853 gives 853, and no region
        // gives 86; a region without '+' would give its whole text.
        String countryCode = region == null ? "86" : region.substring(region.indexOf('+') + 1);
        if (region != null) {
            click(register.findViewById(R.id.phone_input_layout).findViewById(R.id.area_code_view));
            clickText(register, region);
        }
        type(register.findViewById(R.id.phone_input_layout), R.id.input_text, phone);
        awaitCaptcha(register.findViewById(R.id.vercode_input_layout), null);
        sendSmsCode(register.findViewById(R.id.vercode_input_layout), countryCode, phone);
        type(register.findViewById(R.id.password_input_layout), R.id.input_message, PASSWORD);
        type(register.findViewById(R.id.confirm_password_input_layout), R.id.input_message, PASSWORD);
        screenshot(register, "register.png");
        click(register, R.id.btn_register);
        // The register screen finishes once the server accepts the form, after which the success
        // toast is checked.
        waitFor("the registration", register::isFinishing);
        assertEquals("注册成功", latestToast());
        assertNotNull(server().store.user(countryCode, phone));

        // Delivers the register screen's result code and intent to the login screen as if it had
        // returned, which is what starts the log-in.
        shadowOf(login).receiveResult(request, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        return awaitNext(login, FunctionMainActivity.class);
    }
}
