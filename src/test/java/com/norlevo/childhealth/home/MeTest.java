/*
 * Tests the Me tab's header and entry grid for each role, and the function manager that turns
 * modules off. The grid helper reads every adapter item's title through getView, so the titles are
 * checked in order whether or not the grid has laid them out. The manager tests click a row's
 * switch, wait until the server stores 0 for that module, then use leaveSaved to return the result
 * so the home screen rebuilds its tabs and grid.
 */
package com.norlevo.childhealth.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.FunctionManagerActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.Store;

/** Jobs 3 and 4: the Me tab of each role, and the function manager that saves the module switches. */
public class MeTest extends HomeTestBase {

    @Test
    public void familyMeShowsHeaderAndGridAndCopiesTheId() throws Exception {
        Store.User user = account(Store.FAMILY, "13800000011");
        FunctionMainActivity main = home(user);
        click(main, R.id.btn_user);

        // The header joins the role label, the account's last four digits (0011 here) and the user
        // id after a colon.
        assertTrue(shows(main, "用户0011:" + user.userId));
        // The family grid lists eight entries in this exact order; the doctor's below lists seven.
        assertEquals(Arrays.asList("个人信息", "商城", "家庭医生", "家庭成员", "设备管理", "密码管理", "功能管理", "关于我们"), grid(main));
        screenshot(main, "me-family.png");

        // Tapping the header copies the user id alone to the clipboard, without the label.
        tap(main, "用户0011:" + user.userId);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(String.valueOf(user.userId), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void doctorMeShowsHeaderAndGrid() throws Exception {
        Store.User user = account(Store.DOCTOR, "13800000012");
        FunctionMainActivity main = home(user);
        click(main, R.id.btn_user);

        assertTrue(shows(main, "医生0012:" + user.userId));
        assertEquals(Arrays.asList("个人信息", "商城", "我的粉丝", "设备管理", "密码管理", "功能管理", "关于我们"), grid(main));
        screenshot(main, "me-doctor.png");
    }

    @Test
    public void functionManagerSavesTheSwitchesAndRebuildsTabsAndGrid() throws Exception {
        Store.User user = account(Store.FAMILY, "13800000013");
        FunctionMainActivity main = home(user);
        click(main, R.id.btn_user);
        tap(main, "功能管理");
        // nextForResult is used because the manager is started for a result that leaveSaved later
        // returns.
        FunctionManagerActivity manager = nextForResult(main, FunctionManagerActivity.class);
        // A family account has no appointment row; for a doctor the seek-help row is hidden
        // instead and the appointment row is titled for remote listening.
        assertFalse(manager.findViewById(R.id.appointment_layout).isShown());
        // Gives the rows time to load their switches before the screenshot and the clicks.
        idle(1000);
        screenshot(manager, "function-manager.png");

        // The science row saves healthScience and the seek-help row saves screenRecord, while
        // screenReport must stay 1, so each click changes exactly one module.
        click(toggle(manager, R.id.healthScience_layout));
        waitFor("science saved off", () -> server().modules.module(user, "healthScience") == 0);
        click(toggle(manager, R.id.seekHelp_layout));
        waitFor("seek help saved off", () -> server().modules.module(user, "screenRecord") == 0);
        assertEquals(1, server().modules.module(user, "screenReport"));
        leaveSaved(main, manager);

        assertFalse(visible(main, R.id.view3));
        assertFalse(shows(main, "家庭医生"));
        // With the family-doctor entry gone, the grid drops from eight entries to seven.
        assertEquals(7, grid(main).size());
    }

    @Test
    public void doctorTurnsRemoteListeningOff() throws Exception {
        Store.User user = account(Store.DOCTOR, "13800000014");
        FunctionMainActivity main = home(user);
        click(main, R.id.btn_user);
        tap(main, "功能管理");
        FunctionManagerActivity manager = nextForResult(main, FunctionManagerActivity.class);
        assertFalse(manager.findViewById(R.id.seekHelp_layout).isShown());
        assertEquals("远程听诊", ((TextView) manager.findViewById(R.id.appointment_layout).findViewById(R.id.title_tv)).getText().toString());

        click(toggle(manager, R.id.appointment_layout));
        waitFor("remote listening saved off", () -> server().modules.module(user, "remoteListening") == 0);
        leaveSaved(main, manager);

        // view1 must hide once remoteListening is saved as 0.
        assertFalse(visible(main, R.id.view1));
    }

    private static SwitchCompat toggle(FunctionManagerActivity manager, int row) {
        SwitchCompat toggle = manager.findViewById(row).findViewById(R.id.switch_btn);
        // Each switch must start checked, so every click in these tests turns a module off.
        assertTrue(toggle.isChecked());
        return toggle;
    }

    private static List<String> grid(FunctionMainActivity main) {
        List<String> titles = new ArrayList<>();
        // Reads the grid from the visible page's view; if shownPage finds no page, getView here
        // throws.
        View page = shownPage(main).getView();
        GridView grid = page.findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Passing null as convertView makes the adapter build a fresh item view for each
            // index.
            titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }
}
