/*
 * Holds the server's answer to the SMS-code request on a latch so the captcha refusal arrives
 * after the send button's double-tap guard has ended. The handler blocks until the test counts the
 * latch down, then throws an ApiError with code 1002. After the refusal toast and another 600 ms
 * the send button must be enabled again, so a late refusal does not leave it locked.
 */
package com.norlevo.childhealth.account;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.LoginActivity;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;

import standin.server.StandInServer;
import standin.server.Store;

/** Job 4: asking for the SMS code of the login form. */
public class SmsCodeTest extends AccountTestBase {

    /** The server's refusal comes after the tap's double-tap guard has passed, as on a slow network. */
    @Test
    public void aLateRefusalLeavesTheCodeToBeAskedForAgain() throws Exception {
        Store.User user = account(Store.FAMILY, "13800000006");
        LoginActivity login = openLogin();
        View codeView = smsLoginForm(login, user.phone);
        CountDownLatch answer = new CountDownLatch(1);
        server().on("/verify/code/send/register", false, call -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the refusal below is still thrown.
                Thread.currentThread().interrupt();
            }
            throw new StandInServer.ApiError(1002, "图形验证码错误");
        });

        type(codeView, R.id.identification_edittext, "0000");
        TextView send = codeView.findViewById(R.id.send_vercode_btn);
        click(send);
        idle(600);
        answer.countDown();
        waitFor("the captcha refusal", () -> "图形验证码错误".equals(latestToast()));
        idle(600);
        assertTrue(send.isEnabled());
    }
}
