/*
 * Drives the message centre through the UI for a family account and a doctor account. Notices are
 * seeded on the server through server().messages. Each test then clicks the Me tab's
 * message-centre entry and checks the category list, then one category's detail list, by row count
 * and by shown text. A family sees two categories and a doctor three. Every check first waits on
 * the RecyclerView's child count, because both lists fill from network replies after the screen
 * opens.
 */
package com.norlevo.childhealth.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.MessageCenterActivity;
import com.norlevo.childhealth.activity.MessageDetailActivity;

import org.junit.Test;

import standin.server.MessageRoutes;
import standin.server.Store;

/** Job 50: the message centre's categories and a category's messages. */
public class MessageTest extends HomeTestBase {

    @Test
    public void centreListsTheCategoriesAndADetailShowsItsMessages() throws Exception {
        Store.User user = account(Store.FAMILY, "13800000061");
        // Both notices go to the same 家庭医生 category, so that category's detail list must end up
        // with exactly two rows.
        server().messages.notify(user.userId, MessageRoutes.FAMILY_DOCTOR, "医生已通过您的申请", "医生0099已成为您的家庭医生。");
        server().messages.notify(user.userId, MessageRoutes.FAMILY_DOCTOR, "医生已回复求助", "您的筛查记录已由医生查看。");
        FunctionMainActivity main = home(user);
        click(main, R.id.btn_user);
        click(main, R.id.message_center_view);
        MessageCenterActivity centre = next(main, MessageCenterActivity.class);

        RecyclerView categories = centre.findViewById(R.id.swipe_target);
        // The count of 2 includes 系统通知, even though no system notice was sent to this family.
        waitFor("the categories", () -> categories.getChildCount() == 2);
        assertTrue(shows(centre, "系统通知"));
        screenshot(centre, "message-centre.png");

        tap(centre, "家庭医生");
        MessageDetailActivity detail = next(centre, MessageDetailActivity.class);
        RecyclerView messages = detail.findViewById(R.id.swipe_target);
        waitFor("the messages", () -> messages.getChildCount() == 2);
        assertTrue(shows(detail, "医生已回复求助"));
        assertTrue(shows(detail, "您的筛查记录已由医生查看。"));
        assertTrue(shows(detail, "医生已通过您的申请"));
        screenshot(detail, "message-detail.png");
    }

    @Test
    public void doctorHasItsOwnCategories() throws Exception {
        FunctionMainActivity main = home(account(Store.DOCTOR, "13800000062"));
        click(main, R.id.btn_user);
        click(main, R.id.message_center_view);
        MessageCenterActivity centre = next(main, MessageCenterActivity.class);

        RecyclerView categories = centre.findViewById(R.id.swipe_target);
        waitFor("the categories", () -> categories.getChildCount() == 3);
        assertTrue(shows(centre, "粉丝申请"));
        assertTrue(shows(centre, "求助消息"));

        tap(centre, "系统通知");
        MessageDetailActivity detail = next(centre, MessageDetailActivity.class);
        // The doctor's system category is expected to hold only the welcome message, which the
        // account gets without any notify call here.
        waitFor("the welcome", () -> shows(detail, "欢迎使用"));
        assertEquals(1, ((RecyclerView) detail.findViewById(R.id.swipe_target)).getChildCount());
    }
}
