/*
 * Checks that deleting one of a family's two approved doctors leaves the other card showing only
 * its own details. The unnamed doctor has an empty nickname and a hospital, and the named one has
 * a hospital and a title. After the first row is swiped away and deleted, the remaining card must
 * show 省人民医院 and no longer show the named doctor's hospital-title line.
 */
package com.norlevo.childhealth.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.recyclerview.widget.RecyclerView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FamilyDoctorActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;

import org.junit.Test;

import standin.server.Store;

/** Job 40: the cards of a family's doctors, each showing its own doctor. */
public class FamilyDoctorCardTest extends PeopleTestBase {

    @Test
    public void aCardLeftToADoctorWithoutNicknameShowsNoOtherDoctorsHospital() {
        Store.User family = account(Store.FAMILY, "13800000051");
        Store.User unnamed = account(Store.DOCTOR, "13800000052");
        unnamed.nickname = "";
        unnamed.hospitalName = "省人民医院";
        Store.User named = account(Store.DOCTOR, "13800000053");
        named.hospitalName = "市儿童医院";
        named.title = "主治医师";
        logInElsewhere(family);
        logInElsewhere(unnamed);
        logInElsewhere(named);
        // link with true makes both links approved, so both doctors appear in the have_been_add
        // list after log-in.
        link(family, unnamed, true);
        link(family, named, true);
        FunctionMainActivity main = logIn(openLogin(), family, PASSWORD);

        openFromMe(main, "家庭医生");
        FamilyDoctorActivity doctors = awaitNext(main, FamilyDoctorActivity.class);
        waitFor("both doctors", () -> rows(doctors, R.id.have_been_add_view) == 2);
        // The short idle lets the list finish its layout, so the swipe finds row 0.
        idle(100);
        RecyclerView list = doctors.findViewById(R.id.have_been_add_view).findViewById(R.id.swipe_target);
        swipeDelete(list, 0);
        clickText(doctors, "删除");
        awaitToast("删除成功");
        assertEquals(1, rows(doctors, R.id.have_been_add_view));
        idle(100);
        findText(doctors, "省人民医院");
        // The hospital-title text of the deleted doctor must not be left on the remaining card.
        assertFalse(shows(doctors, "市儿童医院-主治医师"));
    }
}
