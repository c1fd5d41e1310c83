/*
 * Logs a family account in and checks that two taps each put the user's numeric ID on the system
 * clipboard as text: the Me tab's header view, then the profile screen's ID row. The text is
 * compared with String.valueOf(user.userId).
 */
package com.norlevo.childhealth.account;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.UserInfoActivity;

import org.junit.Test;

import standin.server.Store;

/** Job 10: the user's ID is copied from the Me header and from the profile's ID row. */
public class CopyIdTest extends AccountTestBase {

    @Test
    public void headerAndIdRowCopyTheId() throws Exception {
        Store.User user = account(Store.FAMILY, "13200000001");
        FunctionMainActivity main = logIn(openLogin(), user, PASSWORD);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        openMe(main);
        screenshot(main, "me-family.png");

        click(main, R.id.user_info_view);
        assertEquals(String.valueOf(user.userId), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("ID已复制到剪贴板", latestToast());

        // Emptied first so the second assertion can only pass if the ID row wrote the clip itself,
        // not on text left over from the header tap.
        clipboard.clearPrimaryClip();
        tapItem(main, "个人信息");
        UserInfoActivity info = next(main, UserInfoActivity.class);
        click(info, R.id.user_id_layout);
        assertEquals(String.valueOf(user.userId), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
