/*
 * Walks a family through its family doctors: finding one by ID, asking them, the pushed approval
 * and removal. start creates the family, a doctor named approved and another doctor named other.
 * approved passes the family's request only after the app is open, so the approval arrives as a
 * push that badges the Me tab and the 家庭医生 item until the list is opened. search opens the add
 * panel, types an ID and fires the keyboard's search action, and doctors reads the server's lists
 * to confirm what the UI did. The fields are set by start and read by the helpers, so start must
 * run first in each test.
 */
package com.norlevo.childhealth.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FamilyDoctorActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;

import org.junit.Test;

import java.util.Map;

import standin.server.Store;

/** Job 40: a family's doctors, found by ID, asked, and removed. */
public class FamilyDoctorTest extends PeopleTestBase {
    /**
     * Set by start; approved is the doctor who passes the family's request, and other is searched
     * for and asked in the tests.
     */
    private Store.User family;
    private Store.User approved;
    private Store.User other;

    /** A family with one doctor, who approves it while the family's app is open, from the app's start to its main screen. */
    private FunctionMainActivity start() {
        return start(1);
    }

    /** The same, with the family doctor entries switched on (1) or off (0). */
    private FunctionMainActivity start(int familyDoctors) {
        family = account(Store.FAMILY, "13800000041");
        // The family's screenRecord module value switches the family-doctor entries on for 1 and
        // off for 0.
        family.modules.put("screenRecord", familyDoctors);
        approved = account(Store.DOCTOR, "13800000042");
        approved.hospitalName = "市儿童医院";
        approved.title = "主治医师";
        other = account(Store.DOCTOR, "13800000043");
        logInElsewhere(family);
        logInElsewhere(approved);
        // The link is left waiting here so that the pass below, made after log-in, reaches the
        // open app as a push.
        link(family, approved, false);
        FunctionMainActivity main = logIn(openLogin(), family, PASSWORD);
        // Waits for the family's push alias first; without it the approval could be sent before
        // the app can receive it.
        awaitPushAlias(family);
        post(approved, "/doctor/fans/pass", Map.of("userId", family.userId));
        return main;
    }

    private FamilyDoctorActivity openDoctors(FunctionMainActivity main) {
        openFromMe(main, "家庭医生");
        FamilyDoctorActivity doctors = awaitNext(main, FamilyDoctorActivity.class);
        waitFor("the approved doctor", () -> rows(doctors, R.id.have_been_add_view) == 1);
        return doctors;
    }

    private void search(FamilyDoctorActivity doctors, String id) {
        click(doctors, R.id.add_doctor_text);
        EditText search = doctors.findViewById(R.id.search_phone_et);
        type(search, R.id.search_phone_et, id);
        // The search runs on the keyboard's search action; no button is pressed.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private JsonArray doctors(String list) {
        // list is a path segment such as listWaitPass or listPassed, and the first page's dataList
        // is returned.
        return post(family, "/customer/familyDoctor/" + list, Map.of("pageNum", 0)).getAsJsonArray("dataList");
    }

    @Test
    public void findAddAndRemoveDoctors() throws Exception {
        FunctionMainActivity main = start();
        openMe(main);
        // The Me badge shows only once the pushed approval has been stored as an unread row.
        waitFor("the pushed approval", () -> main.findViewById(R.id.badge_user).isShown());
        View badge = meItem(main, "家庭医生").findViewById(R.id.badge_tv);
        assertTrue(badge.isShown());

        FamilyDoctorActivity doctors = openDoctors(main);
        // The badge view found before is hidden once the list opens, and the custom-add row count
        // drops to 0.
        assertFalse(badge.isShown());
        assertFalse(main.findViewById(R.id.badge_user).isShown());
        assertEquals(0, FunctionMainActivity.unUnreadDB.getCustomAddSuccessDataCount());
        screenshot(doctors, "people-family-doctors.png");

        search(doctors, String.valueOf(other.userId));
        TextView name = doctors.findViewById(R.id.add_doctor_item).findViewById(R.id.user_name);
        waitFor("the doctor's card", () -> name.isShown() && "医生0043".contentEquals(name.getText()));
        screenshot(doctors, "people-family-doctor-found.png");
        click(doctors, R.id.commit_button);
        awaitToast("添加成功，请等待医生通过");
        // Confirms on the server that the waiting request names other.
        assertEquals(other.userId, doctors("listWaitPass").get(0).getAsJsonObject().get("userId").getAsInt());
        click(doctors, R.id.to_be_passed_text);
        waitFor("the waiting doctor", () -> rows(doctors, R.id.wait_to_pass_view) == 1);

        click(doctors, R.id.have_been_add_text);
        swipeDelete(doctors.findViewById(R.id.have_been_add_view).findViewById(R.id.swipe_target), 0);
        clickText(doctors, "删除");
        awaitToast("删除成功");
        assertEquals(0, rows(doctors, R.id.have_been_add_view));
        assertEquals(0, doctors("listPassed").size());
        assertTrue(doctors.findViewById(R.id.no_data_view).isShown());
    }

    @Test
    public void aDoctorFoundWithoutNicknameShowsNoHospitalOfTheOneFoundBefore() throws Exception {
        FamilyDoctorActivity doctors = openDoctors(start());
        // other is changed after start, so the empty nickname and the new hospital are what its
        // search returns.
        other.nickname = "";
        other.hospitalName = "省人民医院";
        View card = doctors.findViewById(R.id.add_doctor_item);
        search(doctors, String.valueOf(approved.userId));
        waitFor("the first card", () -> shows(doctors, "市儿童医院-主治医师"));
        search(doctors, String.valueOf(other.userId));
        // The same card view serves the second search. With no nickname its name line shows the
        // hospital, and the first doctor's hospital-title line must be gone.
        waitFor("the second card", () -> "省人民医院".contentEquals(((TextView) card.findViewById(R.id.user_name)).getText()));
        assertFalse(shows(doctors, "市儿童医院-主治医师"));
    }

    @Test
    public void anApprovalWithTheFamilyDoctorsSwitchedOffMarksNoOtherItem() throws Exception {
        FunctionMainActivity main = start(0);
        openMe(main);
        waitFor("the pushed approval", () -> FunctionMainActivity.unUnreadDB.getCustomAddSuccessDataCount() == 1);
        // Idles after the row is stored, so any badge update has run before checking that 家庭成员
        // shows no dot.
        idle(500);
        assertFalse(meItem(main, "家庭成员").findViewById(R.id.badge_tv).isShown());
    }

    @Test
    public void unknownIdFindsNobodyAndTheSameDoctorCannotBeAskedTwice() throws Exception {
        FamilyDoctorActivity doctors = openDoctors(start());
        // 99999 is an ID that no account in this test has.
        search(doctors, "99999");
        awaitToast("未找到该医生，请确认医生ID");
        assertFalse(doctors.findViewById(R.id.add_doctor_item).isShown());
        // After a failed search the card is hidden, and committing with no doctor found asks for
        // an ID instead of sending a request.
        click(doctors, R.id.commit_button);
        awaitToast("请输入医生ID");

        search(doctors, String.valueOf(other.userId));
        waitFor("the doctor's card", () -> doctors.findViewById(R.id.add_doctor_item).isShown());
        click(doctors, R.id.commit_button);
        awaitToast("添加成功，请等待医生通过");
        // A second commit for the same doctor is refused with its own toast, and the server still
        // holds one waiting request.
        click(doctors, R.id.commit_button);
        awaitToast("已申请添加该医生，请等待医生通过");
        assertEquals(1, doctors("listWaitPass").size());
    }
}
