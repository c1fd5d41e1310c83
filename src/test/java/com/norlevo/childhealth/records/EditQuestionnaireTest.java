/*
 * Adds one extra count question to the symptom rules the server sends, makes the app reload its
 * rules, then stores a family questionnaire record whose detail answers that question with 0. The
 * record is opened and its editor entered, and a tap on an earlier answer forces every row to be
 * drawn again. The test then checks that the breath count and the extra count each keep their own
 * value and that the extra row stays editable.
 */
package com.norlevo.childhealth.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FamilyEditPneumoniaScreeningActivity;
import com.norlevo.childhealth.activity.FamilyScreeningRecordActivity;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.fragment.FamilyRecordFragment;

import org.junit.Test;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.server.Store;

/** Job 32: the questionnaire of a record edited, its typed answers each kept in its own row. */
public class EditQuestionnaireTest extends RecordsTestBase {

    /** The server asks one more count besides the breaths, and the record answered it with 0 (no answer). */
    @Test
    public void eachTypedAnswerStaysInItsRowWhenTheRowsAreRedrawn() {
        // The current rules are fetched first, so the extra rule is appended to the real list
        // rather than replacing it.
        JsonObject rules = post(null, "/config/screenSymptomRules", Map.of());
        JsonObject days = new JsonObject();
        days.addProperty("field", "coughDays");
        days.addProperty("name", "咳嗽天数");
        days.addProperty("type", 3);
        days.addProperty("userType", 1);
        days.add("rules", new JsonArray());
        days.add("fieldParams", new JsonArray());
        rules.getAsJsonArray("dataList").add(days);
        server().on("/config/screenSymptomRules", false, call -> rules);
        // The app reloads its settings and rules when the network comes back.
        Constant.getInstance().loadOnNet(app(), () -> {
        });
        // The size check counts the appended rule, so the editor opened later is built from the
        // reloaded list.
        waitFor("the new rules", () -> Constant.screenSymptomRulesList.size() == rules.getAsJsonArray("dataList").size());

        Store.User family = account(Store.FAMILY, "13800000731");
        logInElsewhere(family);
        int ming = member(family, "小明", "2021-03-01");
        int screenId = familyRecord(family, ming, 1, FamilyRecordsTest.ANSWERS, recordings(family, new HashMap<>()), Duration.ofHours(2));
        JsonObject detail = post(family, "/v2/customer/screen/record/detail", Map.of("screenId", screenId));
        // The handler below serves this altered copy of the detail, which carries the extra answer
        // as 0.
        detail.getAsJsonObject("symptom").addProperty("coughDays", 0);
        server().on("/v2/customer/screen/record/detail", true, call -> detail);

        FamilyScreeningRecordActivity record = openFirstRecord(family, FamilyRecordFragment.class, FamilyScreeningRecordActivity.class);
        waitFor("the edit button", () -> record.findViewById(R.id.edit_tv).isShown());
        click(record, R.id.edit_tv);
        FamilyEditPneumoniaScreeningActivity edit = awaitNext(record, FamilyEditPneumoniaScreeningActivity.class);
        RecyclerView items = edit.findViewById(R.id.recycler_view);
        // Nine rows: the eight of a plain questionnaire, as the other edit test counts, plus the
        // appended rule.
        assertEquals(9, items.getAdapter().getItemCount());

        // A tap on an answer redraws every row.
        click(items.getLayoutManager().findViewByPosition(6).findViewById(R.id.no_txt));
        idle(100);
        EditText breaths = items.getLayoutManager().findViewByPosition(7).findViewById(R.id.input_et);
        EditText coughDays = items.getLayoutManager().findViewByPosition(8).findViewById(R.id.input_et);
        // 36 comes from ANSWERS; the 0 answer shows as an empty field, not as the breath count of
        // the row above it.
        assertEquals("36", breaths.getText().toString());
        assertEquals("", coughDays.getText().toString());
        assertTrue(coughDays.isFocusableInTouchMode());
    }
}
