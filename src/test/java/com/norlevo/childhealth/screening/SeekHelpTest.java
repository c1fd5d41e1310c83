package com.norlevo.childhealth.screening;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.core.Constant;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.server.Store;

/** Job 25: a result sent to one of the family's doctors for an opinion. */
public class SeekHelpTest extends ScreeningTestBase {

    @Test
    public void aResultGoesToTheFamilyDoctorPickedFromTheList() throws Exception {
        Store.User doctor = account(Store.DOCTOR, "13900000625");
        post(doctor, "/login/password", Map.of("countryCode", doctor.countryCode, "phone", doctor.phone, "password", PASSWORD));
        Store.User family = family("13800000625", "小宝", 30);
        link(family, doctor, true);
        family.modules.put("screenReport", 0);
        startScreening(family);
        Constant.minScreenCount = 6;        // the server's setting: six positions make a screening
        record(HEALTHY, HEALTHY, HEALTHY, HEALTHY, HEALTHY, HEALTHY);
        click(reportButton());
        waitFor("the result", () -> inDialog(main.getString(R.string.no_danger)) != null);

        click(ShadowDialog.getLatestDialog().findViewById(R.id.seek_help_family_doctor_txt));
        waitFor("the family doctors", () -> ShadowDialog.getLatestDialog().findViewById(R.id.close_img) != null
                && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView doctors = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        idle(100);
        assertEquals(1, doctors.getAdapter().getItemCount());
        View row = doctors.getLayoutManager().findViewByPosition(0);
        screenshotDialog("screening-seek-help.png");
        click(row.findViewById(R.id.seek_help_tv));
        waitFor("the answer", () -> "寻求医生帮助成功， 请耐心等待回应".equals(ShadowToast.getTextOfLatestToast()));

        JsonArray requests = post(doctor, "/v2/doctor/remote/list", Map.of("pageNum", 0)).getAsJsonArray("dataList");
        assertEquals(1, requests.size());
        assertEquals(family.nickname, requests.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("小宝", requests.get(0).getAsJsonObject().get("patientName").getAsString());
    }
}
