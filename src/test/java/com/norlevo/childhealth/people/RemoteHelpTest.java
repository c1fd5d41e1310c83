/*
 * Checks the doctor's remote-help list. A family linked to its doctor sends two help requests,
 * each for a newly added member. The doctor's app lists them newest first, with a row badge only
 * on the request named in a push. Opening a request clears the tab badge and shows its six
 * recorded positions. One request is deleted from that record screen and the other by swipe, after
 * which both the server's list and the screen's list are empty.
 */
package com.norlevo.childhealth.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.DoctorRemoteRecordActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;

import org.junit.Test;

import java.util.Map;

import standin.server.Store;

/** Job 39: a family's seek-help request reaches its doctor's remote auscultation list. */
public class RemoteHelpTest extends PeopleTestBase {
    @Test
    public void doctorOpensAndDeletesAFamilysHelpRequests() throws Exception {
        Store.User family = account(Store.FAMILY, "13800000061");
        Store.User doctor = account(Store.DOCTOR, "13800000062");
        logInElsewhere(family);
        logInElsewhere(doctor);
        link(family, doctor, true);
        askHelp(family, member(family, "小明", "2022-05-01"), doctor);
        askHelp(family, member(family, "小红", "2022-05-01"), doctor);
        FunctionMainActivity main = logIn(openLogin(), doctor, PASSWORD);
        // The first entry of the server's list is taken as the newest request. The push below
        // names its id, so that row is the one badged.
        JsonArray requests = post(doctor, "/v2/doctor/remote/list", Map.of("pageNum", 1)).getAsJsonArray("dataList");
        int newest = requests.get(0).getAsJsonObject().get("id").getAsInt();

        // The badge lives on btn_reservation, so the tab must exist before the push arrives.
        waitFor("the main tabs", () -> main.findViewById(R.id.btn_reservation) != null);
        push(1, newest);
        assertTrue(main.findViewById(R.id.badge_reservation).isShown());
        click(main, R.id.btn_reservation);
        RecyclerView list = main.findViewById(R.id.swipe_target);
        // Waits until the adapter is set, holds both requests, and has laid out the first row, so
        // findViewByPosition(0) below is not null.
        waitFor("the requests", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2
                && list.getLayoutManager().findViewByPosition(0) != null);
        View first = list.getLayoutManager().findViewByPosition(0);
        // The member whose request was sent last is listed first.
        assertEquals("小红", ((TextView) first.findViewById(R.id.body_name_tv)).getText().toString());
        assertEquals("用户0061", ((TextView) first.findViewById(R.id.seek_help_tv)).getText().toString());
        assertTrue(first.findViewById(R.id.badge).isShown());
        // The older request was not named in the push, so its row shows no badge.
        assertFalse(list.getLayoutManager().findViewByPosition(1).findViewById(R.id.badge).isShown());
        screenshot(main, "people-remote-list.png");

        click(first);
        assertFalse(main.findViewById(R.id.badge_reservation).isShown());
        DoctorRemoteRecordActivity record = awaitNext(main, DoctorRemoteRecordActivity.class);
        RecyclerView voices = record.findViewById(R.id.voice_recycler_view);
        // Six recorded positions load; the bottom buttons stay hidden for this record.
        waitFor("the record", () -> voices.getAdapter().getItemCount() == 6);
        assertFalse(record.findViewById(R.id.bottom_buttons).isShown());
        click(record, R.id.show_voice);
        screenshot(record, "people-remote-record.png");
        click(voices.getLayoutManager().findViewByPosition(0).findViewById(R.id.play));
        // No stethoscope is connected in this test, so tapping play only asks for one to be
        // connected.
        awaitToast("听诊器未连接，请先连接听诊器");

        click(record, R.id.navigation_edit_tv);
        clickText(record, "删除");
        awaitToast("删除成功");
        // The deletion reaches the list only after returnTo delivers the record screen's result,
        // leaving one request.
        returnTo(main, record);
        assertEquals(1, list.getAdapter().getItemCount());

        swipeDelete(list, 0);
        clickText(main, "删除");
        waitFor("the last row to go", () -> list.getAdapter().getItemCount() == 0);
        // The swipe deletion also empties the doctor's list on the server, and the empty view then
        // shows.
        assertEquals(0, post(doctor, "/v2/doctor/remote/list", Map.of("pageNum", 1)).getAsJsonArray("dataList").size());
        assertTrue(main.findViewById(R.id.no_data_view).isShown());
    }
}
