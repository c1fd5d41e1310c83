/*
 * Runs a family's quick report for the account's second child. With screenReport set to 0, the
 * report button goes straight to a verdict with no questionnaire. The test checks the verdict
 * dialog and checks that the server kept one report under the chosen child's name with all six
 * recordings. It also checks that the Records tab lists that report, and that dismissing the
 * dialog resets the positions for a new screening.
 */
package com.norlevo.childhealth.screening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.fragment.FamilyRecordFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.server.Store;

/** Job 23: the quick report (no questionnaire) for the chosen child, judged and kept by the server. */
public class QuickReportTest extends ScreeningTestBase {

    @Test
    public void theQuickReportIsJudgedKeptAndShownForTheChosenChild() throws Exception {
        Store.User family = family("13800000623", "大宝", 40);
        // The second child is chosen below, and the report must be filed under that child rather
        // than the account's first child.
        addChild(family, "二宝", 6);
        family.modules.put("screenReport", 0);
        startScreening(family);
        Constant.minScreenCount = 6;        // the server's setting: six positions make a screening
        chooseChild("二宝");
        View records = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FamilyRecordFragment).findFirst().get().requireView();
        RecyclerView recordList = records.findViewById(R.id.swipe_target);
        // The Records tab starts empty, so the later count of 1 can only come from this screening.
        assertEquals(0, recordList.getAdapter().getItemCount());

        record(HEALTHY, ABNORMAL, HEALTHY, HEALTHY, ABNORMAL, HEALTHY);
        // Six recorded positions reach minScreenCount, so the report can be made.
        assertTrue(reportReady());
        click(reportButton());

        // 2 abnormal positions, breathing 40 a minute at 6 months (limit 50): low risk.
        waitFor("the result", () -> inDialog(main.getString(R.string.pneumonia_related)) != null);
        View result = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // catch_risk is the icon ScreeningRulesTest pairs with result level 1, the same level the
        // server keeps below.
        assertEquals(R.mipmap.catch_risk, imageOf((ImageView) result.findViewById(R.id.result_tag_image)));
        String info = ((TextView) result.findViewById(R.id.result_info)).getText().toString();
        assertTrue(info, info.contains("疑似异常偏异常"));
        screenshotDialog("screening-quick-report.png");

        // Exactly one entry on the customer list shows the report was kept once.
        JsonArray stored = post(family, "/v2/customer/screen/record/list", Map.of("pageNum", 0)).getAsJsonArray("dataList");
        assertEquals(1, stored.size());
        JsonObject report = stored.get(0).getAsJsonObject();
        assertEquals("二宝", report.get("name").getAsString());
        assertEquals(2, report.get("screenType").getAsInt());
        assertEquals(1, report.get("screenResultType").getAsInt());
        // All six uploaded recordings are attached to the kept report.
        assertEquals(6, report.getAsJsonArray("voiceList").size());
        waitFor("the Records tab to show it", () -> recordList.getAdapter().getItemCount() == 1);

        // Got it: the screen starts over for the next screening.
        clickInDialog(main.getString(R.string.already_know));
        assertFalse(reportReady());
        assertEquals(0, waitForButton());
        // Position 2's marker is back to the plain background of an unrecorded position.
        assertEquals(R.drawable.position_number_normal_bg, stateOf(1));
    }
}
