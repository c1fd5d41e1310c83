/*
 * Covers the home screen as each role sees it and how the server's module switches shape it. Store
 * accounts carry a role and a module map, and setting a module to 0 before home() turns it off for
 * that login. Tests then read the visible page through shownPage, tab labels through shows, and
 * container visibility by id. One test restarts the app with no session in memory; another backs
 * out of the splash screen before it moves on.
 */
package com.norlevo.childhealth.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.MainActivity;
import com.norlevo.childhealth.fragment.DoctorCommonUserFragment;
import com.norlevo.childhealth.fragment.DoctorScreeningFragment;
import com.norlevo.childhealth.fragment.FamilyRecordFragment;
import com.norlevo.childhealth.fragment.FamilyScreeningFragment;
import com.norlevo.childhealth.fragment.TelauscultationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.server.Store;

/** Jobs 1 and 2: the home screen of each role, the restored session and the module switches. */
public class HomeTest extends HomeTestBase {

    @Test
    public void familyHomeOpensOnScreeningWithFourTabs() throws Exception {
        FunctionMainActivity main = home(account(Store.FAMILY, "13800000001"));

        // For a family account the activity keeps a visible commonUserFragment; for a doctor the
        // same field stays null.
        assertTrue(main.commonUserFragment.isVisible());
        assertTrue(shownPage(main) instanceof FamilyScreeningFragment);
        for (String tab : new String[]{"记录", "筛查", "科普", "我的"}) {
            // The tab label is the assertion message, so a failure names the missing tab.
            assertTrue(tab, shows(main, tab));
        }
        screenshot(main, "home-family.png");

        click(main, R.id.btn_record);
        assertTrue(shownPage(main) instanceof FamilyRecordFragment);
    }

    @Test
    public void doctorHomeOpensOnScreeningWithFiveTabs() throws Exception {
        FunctionMainActivity main = home(account(Store.DOCTOR, "13800000002"));

        assertNull(main.commonUserFragment);
        assertTrue(shownPage(main) instanceof DoctorScreeningFragment);
        for (String tab : new String[]{"远程听诊", "记录", "筛查", "科普", "我的"}) {
            assertTrue(tab, shows(main, tab));
        }
        screenshot(main, "home-doctor.png");

        click(main, R.id.btn_reservation);
        assertTrue(shownPage(main) instanceof TelauscultationFragment);
    }

    @Test
    public void laterStartRestoresTheSessionWithoutLogin() throws Exception {
        Store.User user = account(Store.DOCTOR, "13800000003");
        home(user);
        // restart clears the in-memory session, so the id and token compared below can only come
        // from what was stored.
        FunctionMainActivity main = restart();

        assertEquals(user.userId, FunctionMainActivity.userBean.getUserId());
        assertEquals(user.accessToken, FunctionMainActivity.userBean.getAccessToken());
        // The module switches came with the stored token: the doctor's tabs are there.
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof DoctorCommonUserFragment);
        assertTrue(shows(main, "远程听诊"));
    }

    @Test
    public void backDuringTheSplashLeavesTheApp() throws Exception {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup().get();
        // Back is pressed 100 ms in; after 2000 ms more, the splash must still have started
        // nothing.
        idle(100);
        splash.onBackPressed();
        idle(2000);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void moduleSwitchesHideTabsEntriesAndChangeTheReportButton() throws Exception {
        Store.User family = account(Store.FAMILY, "13800000004");
        // Three modules are turned off on the account before it logs in, so the home screen is
        // built with them off.
        family.modules.put("healthScience", 0);
        family.modules.put("screenRecord", 0);
        family.modules.put("screenReport", 0);
        FunctionMainActivity main = home(family);

        // With these off, view3 must be hidden, and the Me tab keeps the family-members entry but
        // loses the family-doctor entry.
        assertFalse(visible(main, R.id.view3));
        click(main, R.id.btn_user);
        assertTrue(shows(main, "家庭成员"));
        assertFalse(shows(main, "家庭医生"));
        // The screening tab labels its report button by the risk-assessment switch when shown.
        click(main, R.id.btn_screening);
        // With these switches the label must be "查看报告"; the next test, with everything on, expects
        // "风险预警".
        assertEquals("查看报告", ((TextView) main.findViewById(R.id.risk_early_warning_txt)).getText().toString());
    }

    @Test
    public void allSwitchesOnShowEverything() throws Exception {
        // A fresh account with no module changed must show view3 and the family-doctor and mall
        // entries.
        FunctionMainActivity main = home(account(Store.FAMILY, "13800000005"));

        assertTrue(visible(main, R.id.view3));
        click(main, R.id.btn_user);
        assertTrue(shows(main, "家庭医生"));
        assertTrue(shows(main, "商城"));
        click(main, R.id.btn_screening);
        assertEquals("风险预警", ((TextView) main.findViewById(R.id.risk_early_warning_txt)).getText().toString());
    }

    @Test
    public void doctorWithoutRemoteListeningHasNoRemoteTab() throws Exception {
        Store.User doctor = account(Store.DOCTOR, "13800000006");
        doctor.modules.put("remoteListening", 0);
        doctor.modules.put("healthScience", 0);
        FunctionMainActivity main = home(doctor);

        // Both view1 and view4 must hide, and the page shown first is still
        // DoctorScreeningFragment.
        assertFalse(visible(main, R.id.view1));
        assertFalse(visible(main, R.id.view4));
        assertTrue(shownPage(main) instanceof DoctorScreeningFragment);
    }
}
