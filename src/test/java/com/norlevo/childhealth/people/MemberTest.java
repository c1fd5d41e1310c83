/*
 * Tests a family's member list and its add and edit screen from start to finish. openMembers
 * creates the family and its members on the server, then hands off to openMemberList, which logs
 * in, opens 家庭成员 and waits for the first page. The fields family and main are set there and used
 * by the later helpers and checks. pull drives the list's swipe layout with raw touch events to
 * refresh or load more, and server().on replaces the list answer to hold a reply or break it.
 * storedMembers, memberWithLogin and smsCode call the server directly to seed data and confirm
 * what the UI saved.
 */
package com.norlevo.childhealth.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.LoginActivity;
import com.norlevo.childhealth.activity.MemberActivity;
import com.norlevo.childhealth.activity.MemberAddEditActivity;
import com.norlevo.childhealth.fragment.FamilyScreeningFragment;

import org.junit.Test;

import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.server.Store;

/** Jobs 42-45: a family's members, listed, added, edited with their own login, and deleted. */
public class MemberTest extends PeopleTestBase {
    /**
     * Set by openMembers, or by a test itself before it calls openMemberList; storedMembers and
     * the seeding calls act as this account.
     */
    private Store.User family;
    /**
     * Set by openMemberList; the delete test reads its fragments to find the screening spinner.
     */
    private FunctionMainActivity main;

    /** A family account with these members, from the app's start to its member list. */
    private MemberActivity openMembers(String... names) {
        family = account(Store.FAMILY, "13800000021");
        logInElsewhere(family);
        for (int i = 0; i < names.length; i++) {
            // Birthdays cycle through 2021-03-01 to 2021-03-09 by index mod 9, so the day stays
            // one digit; with 11 members the tenth is 2021-03-01 again.
            member(family, names[i], "2021-03-0" + (i % 9 + 1));
        }
        return openMemberList(names.length);
    }

    /** The family's member list from the app's start, once its first rows are shown. */
    private MemberActivity openMemberList(int count) {
        main = logIn(openLogin(), family, PASSWORD);
        openFromMe(main, "家庭成员");
        MemberActivity members = awaitNext(main, MemberActivity.class);
        // For count 0 the empty view must show. Otherwise rows must reach count capped at 10, so
        // 11 members wait for 10 rows, and row 0 must be laid out so callers can click it.
        waitFor("the list", () -> count == 0 ? members.findViewById(R.id.no_data_view).isShown()
                : rows(members, android.R.id.content) == Math.min(count, 10)
                && ((RecyclerView) members.findViewById(R.id.swipe_target)).getLayoutManager().findViewByPosition(0) != null);
        return members;
    }

    private JsonArray storedMembers() {
        // Reads the members straight from the server, so checks see what was saved rather than
        // what the list shows.
        return post(family, "/customer/familyMember/list", Map.of("pageNum", 0)).getAsJsonArray("dataList");
    }

    @Test
    public void listLoadsTheNextPageWhenPulledUp() throws Exception {
        String[] names = new String[11];
        for (int i = 0; i < names.length; i++) {
            names[i] = "孩子" + (i + 1);
        }
        MemberActivity members = openMembers(names);
        RecyclerView list = members.findViewById(R.id.swipe_target);
        // Row 0 is the first member created.
        assertEquals("孩子1", ((TextView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.item_name)).getText().toString());
        screenshot(members, "people-members.png");

        // Scrolled to the end, a finger pulls the list up past the load-more trigger.
        list.scrollToPosition(9);
        idle(100);
        // Dragging from y 800 up to 400 is an upward pull.
        pull(members, 800, 400);
        // Eleven items means the second page, holding the one extra member, was appended after the
        // first ten.
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 11);
        list.scrollToPosition(10);
        idle(100);
        assertEquals("孩子11", ((TextView) list.getLayoutManager().findViewByPosition(10).findViewById(R.id.item_name)).getText().toString());
    }

    @Test
    public void listScrollsWhileItsRefreshIsAwaited() throws Exception {
        String[] names = new String[11];
        for (int i = 0; i < names.length; i++) {
            names[i] = "孩子" + (i + 1);
        }
        MemberActivity members = openMembers(names);
        // Fetched before the handler is replaced, so the held reply can still return a real first
        // page.
        JsonObject firstPage = post(family, "/customer/familyMember/list", Map.of("pageNum", 1));
        CountDownLatch reply = new CountDownLatch(1);
        // The handler blocks on the latch, leaving the refresh unanswered until countDown. If
        // interrupted, it restores the flag and answers with the page anyway.
        server().on("/customer/familyMember/list", true, call -> {
            try {
                reply.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return firstPage;
        });
        RecyclerView list = members.findViewById(R.id.swipe_target);
        try {
            // Pulled down to refresh, the list is scrolled before the server has answered.
            pull(members, 200, 600);
            // Scrolls one full list height while the reply is held. The finally releases the latch
            // even if the pull or scroll throws, so the server's thread is not left blocked.
            list.scrollBy(0, list.getHeight());
        } finally {
            reply.countDown();
        }
        // Once answered, the refresh must leave the list holding the first page of 10 again.
        waitFor("the first page again", () -> list.getAdapter().getItemCount() == 10);
    }

    @Test
    public void refreshAnsweredWithoutItsListCanBePulledAgain() throws Exception {
        MemberActivity members = openMembers("大宝");
        JsonObject page = post(family, "/customer/familyMember/list", Map.of("pageNum", 1));
        AtomicBoolean broken = new AtomicBoolean(true);
        // The server answers the first refresh with no page info and no list.
        server().on("/customer/familyMember/list", true, call -> broken.get() ? null : page);
        pull(members, 200, 600);
        // The broken refresh must end with the empty view, and the next pull must still be taken
        // and fill the list.
        waitFor("the refresh to end", () -> members.findViewById(R.id.no_data_view).isShown());

        broken.set(false);
        pull(members, 200, 600);
        waitFor("the list again", () -> rows(members, android.R.id.content) == 1);
    }

    @Test
    public void memberWhoseLogInIsOffKeepsTheirPhoneWhenRenamed() throws Exception {
        family = account(Store.FAMILY, "13800000024");
        logInElsewhere(family);
        memberWithLogin("86", "13900000033");
        // The family has turned the member's log-in off; the server keeps the phone.
        JsonObject listed = post(family, "/customer/familyMember/list", Map.of("pageNum", 0));
        // The copied list marks the member's log-in off but keeps its phone, and it is served for
        // every later list call.
        listed.getAsJsonArray("dataList").get(0).getAsJsonObject().addProperty("allowLoginStatus", 0);
        server().on("/customer/familyMember/list", true, call -> listed);
        MemberActivity members = openMemberList(1);
        click(((RecyclerView) members.findViewById(R.id.swipe_target)).getLayoutManager().findViewByPosition(0));
        MemberAddEditActivity edit = awaitNext(members, MemberAddEditActivity.class);
        type(edit.getWindow().getDecorView(), R.id.remark_edittext, "哥哥");
        click(edit, R.id.commit_txt);
        awaitToast("修改成功");
        returnTo(members, edit);

        // Opened again from the list, the log-in is turned back on with the same phone.
        click(((RecyclerView) members.findViewById(R.id.swipe_target)).getLayoutManager().findViewByPosition(0));
        MemberAddEditActivity again = awaitNext(members, MemberAddEditActivity.class);
        click(again, R.id.yes_txt);
        // The phone is shown in groups of 3, 4 and 4 digits, so 13900000033 reads 139 0000 0033.
        assertEquals("139 0000 0033", ((TextView) again.findViewById(R.id.phone_et).findViewById(R.id.input_text)).getText().toString());
    }

    /** Drags a finger over the list's layout from y to y2 (down to refresh, up to load more) and lets go. */
    private static void pull(MemberActivity members, int y, int y2) {
        // Events go to the swipeToLoadLayout, so it, not the RecyclerView, decides between refresh
        // and load more.
        View layout = members.findViewById(R.id.swipeToLoadLayout);
        long now = SystemClock.uptimeMillis();
        // Moves in 20-pixel steps toward y2, and the last move lands on y2 itself. 200 to 600
        // sends moves at 220, 240 and so on up to 600. The distance must be a multiple of 20,
        // otherwise at never equals y2 + step.
        int step = y2 > y ? 20 : -20;
        // Down, moves and up all carry the same time, now, as both their down time and their event
        // time.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, y, 0));
        for (int at = y + step; at != y2 + step; at += step) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200, at, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, y2, 0));
    }

    @Test
    public void addsAChildWithBirthdayFromThePicker() throws Exception {
        MemberActivity members = openMembers();
        click(members, R.id.navigation_edit_tv);
        MemberAddEditActivity add = awaitNext(members, MemberAddEditActivity.class);

        type(add.getWindow().getDecorView(), R.id.appellation_editext, "小明");
        click(add, R.id.man_txt);
        type(add.getWindow().getDecorView(), R.id.remark_edittext, "早产");
        click(add, R.id.select_time);
        // The year column is the NumberPicker holding the current year followed by 年, found
        // through that text.
        NumberPicker year = (NumberPicker) findText(add, LocalDate.now().getYear() + "年").getParent();
        // Scrolling by one full height moves the picker to an earlier year, which the next line
        // checks.
        year.scrollBy(0, year.getHeight());
        assertTrue(year.getValue() < LocalDate.now().getYear());
        screenshot(add, "people-member-birthday.png");
        clickText(add, "确认");
        // The chosen date is read back from the screen, so the stored birthday can be compared
        // with it whatever year the scroll landed on.
        String birthday = ((TextView) add.findViewById(R.id.time_textview)).getText().toString();
        click(add, R.id.commit_txt);

        awaitToast("添加成功");
        returnTo(members, add);
        waitFor("the new row", () -> rows(members, android.R.id.content) == 1);
        JsonObject stored = storedMembers().get(0).getAsJsonObject();
        assertEquals("小明", stored.get("name").getAsString());
        assertEquals(birthday, stored.get("birthday").getAsString());
        // Choosing man_txt is stored as sexType 2.
        assertEquals(2, stored.get("sexType").getAsInt());
        assertEquals("早产", stored.get("remark").getAsString());
    }

    @Test
    public void memberMayLogInWithTheirOwnVerifiedPhone() throws Exception {
        MemberActivity members = openMembers("大宝");
        click(((RecyclerView) members.findViewById(R.id.swipe_target)).getLayoutManager().findViewByPosition(0));
        MemberAddEditActivity edit = awaitNext(members, MemberAddEditActivity.class);
        // The edit screen asks for a captcha when it opens, and the value is kept so the next wait
        // can tell when another has been issued.
        waitFor("the captcha", () -> server().store.lastCaptcha() != null);
        String shown = server().store.lastCaptcha();
        click(edit, R.id.yes_txt);
        waitFor("a new captcha", () -> server().store.lastCaptcha() != shown);

        View login = edit.findViewById(R.id.allow_login_layout);
        type(login.findViewById(R.id.phone_et), R.id.input_text, "13900000031");
        // The captcha is read after yes_txt, because switching the log-in on fetched a fresh one.
        type(login, R.id.identification_edittext, server().store.lastCaptcha());
        click(edit, R.id.send_vercode_btn);
        waitFor("the SMS", () -> server().store.smsCode("86", "13900000031") != null);
        type(login, R.id.vercode_edittext, server().store.smsCode("86", "13900000031"));
        screenshot(edit, "people-member-login.png");
        click(edit, R.id.commit_txt);

        awaitToast("修改成功");
        returnTo(members, edit);
        JsonObject stored = storedMembers().get(0).getAsJsonObject();
        assertEquals(1, stored.get("allowLoginStatus").getAsInt());
        assertEquals("13900000031", stored.get("phone").getAsString());
        assertEquals("86", stored.get("countryCode").getAsString());

        // Opened again from the same list, the member still may log in, and a remark saved there keeps it so.
        click(((RecyclerView) members.findViewById(R.id.swipe_target)).getLayoutManager().findViewByPosition(0));
        MemberAddEditActivity again = awaitNext(members, MemberAddEditActivity.class);
        assertTrue(again.findViewById(R.id.allow_login_layout).isShown());
        assertEquals("139 0000 0031", ((TextView) again.findViewById(R.id.phone_et).findViewById(R.id.input_text)).getText().toString());
        type(again.getWindow().getDecorView(), R.id.remark_edittext, "哥哥");
        click(again, R.id.commit_txt);
        // Polls the server until the remark appears, since no toast is awaited for this save.
        waitFor("the remark to be saved", () -> "哥哥".equals(storedMembers().get(0).getAsJsonObject().get("remark").getAsString()));
        stored = storedMembers().get(0).getAsJsonObject();
        assertEquals(1, stored.get("allowLoginStatus").getAsInt());
        assertEquals("13900000031", stored.get("phone").getAsString());
    }

    @Test
    public void memberAllowedToLogInEntersTheFamilysAccountWithAnSmsCode() throws Exception {
        family = account(Store.FAMILY, "13800000022");
        logInElsewhere(family);
        int id = memberWithLogin("86", "13900000032");

        LoginActivity login = openLogin();
        sendSmsCode(smsLoginForm(login, "13900000032"), "86", "13900000032");
        click(login, R.id.check_agreement);
        click(login, R.id.btn_login);
        awaitNext(login, FunctionMainActivity.class);
        assertEquals(family.userId, FunctionMainActivity.userBean.getUserId());

        // Once the family takes the log-in away, the member's phone is not known any more.
        post(family, "/customer/familyMember/edit", Map.of("id", id, "name", "大宝", "birthday", "2015-03-01",
                "sexType", 2, "remark", "", "allowLoginStatus", 0));
        // With allowLoginStatus 0, code log-in for that phone is answered with 1004, even with a
        // freshly issued SMS code.
        assertEquals(1004, call(null, "/login/verifyCode", Map.of("countryCode", "86", "phone", "13900000032",
                "verifyCode", smsCode("86", "13900000032"))).get("code").getAsInt());
    }

    /** The family's member 大宝, allowed to log in with this verified phone; its id. */
    private int memberWithLogin(String countryCode, String phone) {
        // Adding with allowLoginStatus 1 needs a valid SMS code for the phone, which smsCode
        // fetches first; the id from the answer is returned.
        return post(family, "/customer/familyMember/add", Map.of("id", 0, "name", "大宝", "birthday", "2015-03-01",
                "sexType", 2, "remark", "", "allowLoginStatus", 1, "phone", phone, "countryCode", countryCode,
                "verifyCode", smsCode(countryCode, phone))).get("id").getAsInt();
    }

    /** The SMS code sent to the phone when asked for as the apps ask for it, after a captcha. */
    private static String smsCode(String countryCode, String phone) {
        // Follows the apps' order: get an image captcha, then send its key with the captcha value
        // the store issued last. The code the store recorded for this phone is then read back. No
        // one is logged in, so the user is null.
        JsonObject captcha = post(null, "/verify/image/get", Map.of());
        call(null, "/verify/code/send/register", Map.of("imageKey", captcha.get("imageKey").getAsString(),
                "imageValue", server().store.lastCaptcha(), "countryCode", countryCode, "phone", phone));
        return server().store.smsCode(countryCode, phone);
    }

    @Test
    public void memberWithAMacauPhoneIsReopenedUnderMacau() throws Exception {
        family = account(Store.FAMILY, "13800000023");
        logInElsewhere(family);
        memberWithLogin("853", "62345678");
        MemberActivity members = openMemberList(1);
        click(((RecyclerView) members.findViewById(R.id.swipe_target)).getLayoutManager().findViewByPosition(0));
        MemberAddEditActivity edit = awaitNext(members, MemberAddEditActivity.class);
        // A member saved under 853 reopens with +853 as its area prefix.
        assertEquals("+853", ((TextView) edit.findViewById(R.id.phone_et).findViewById(R.id.area_number_tv)).getText().toString());

        type(edit.getWindow().getDecorView(), R.id.remark_edittext, "哥哥");
        click(edit, R.id.commit_txt);
        waitFor("the remark to be saved", () -> "哥哥".equals(storedMembers().get(0).getAsJsonObject().get("remark").getAsString()));
        JsonObject stored = storedMembers().get(0).getAsJsonObject();
        assertEquals(1, stored.get("allowLoginStatus").getAsInt());
        // Saving only a remark keeps the log-in, the phone and the country code as they were.
        assertEquals("62345678", stored.get("phone").getAsString());
        assertEquals("853", stored.get("countryCode").getAsString());
    }

    @Test
    public void deleteTakesTwoConfirmationsAndReloadsTheScreeningSpinner() throws Exception {
        MemberActivity members = openMembers("大宝", "二宝");
        TextView spinner = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FamilyScreeningFragment).findFirst().get().requireView().findViewById(R.id.spinner);
        waitFor("the screening spinner", () -> "大宝".contentEquals(spinner.getText()));
        click(((RecyclerView) members.findViewById(R.id.swipe_target)).getLayoutManager().findViewByPosition(0));
        MemberAddEditActivity edit = awaitNext(members, MemberAddEditActivity.class);

        click(edit, R.id.navigation_edit_tv);
        // The first 确认 only leads to a second warning, and the server still holds both members
        // until the second 确认.
        click(inDialog("确认"));
        assertNotNull(inDialog("删除后该成员的筛查记录将一并删除且无法恢复，确定继续删除吗？"));
        assertEquals(2, storedMembers().size());
        screenshotDialog("people-member-delete.png");
        click(inDialog("确认"));

        returnTo(members, edit);
        assertEquals(1, rows(members, android.R.id.content));
        assertEquals("二宝", storedMembers().get(0).getAsJsonObject().get("name").getAsString());
        // Deleting the first member must make the screening spinner reload and show the remaining
        // one.
        waitFor("the spinner to reload", () -> "二宝".contentEquals(spinner.getText()));
    }

    @Test
    public void emptyNameIsRefusedBeforeSending() throws Exception {
        MemberActivity members = openMembers();
        click(members, R.id.navigation_edit_tv);
        MemberAddEditActivity add = awaitNext(members, MemberAddEditActivity.class);
        click(add, R.id.woman_txt);
        // Only the gender is chosen, so the name is empty when commit is pressed.
        click(add, R.id.commit_txt);

        awaitToast("请输入称谓");
        // The screen stays open, and no member reaches the server.
        assertFalse(add.isFinishing());
        assertEquals(0, storedMembers().size());
    }
}
