/*
 * Runs a doctor's quick report, where the report button goes straight to a verdict with no
 * questionnaire because the account's screenReport module is set to 0. The patient name comes from
 * the scan screen's result, and the age and sex come from the form. Each of the six uploads is
 * checked for the doctor's recording length before the report is asked for. After the verdict the
 * test checks the kept report, then checks that the form is already emptied while the result
 * dialog is still open. Last, it checks that the doctor's record list picks up the new entry.
 */
package com.norlevo.childhealth.screening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.fragment.DoctorRecordFragment;
import com.norlevo.childhealth.hmsscan.ScanDeviceMacActivity;
import com.norlevo.childhealth.model.VoiceBean;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.server.Store;

/** Job 28: a doctor screens a patient (name scanned), records for the doctor's time and gets the quick report. */
public class DoctorQuickReportTest extends ScreeningTestBase {

    @Test
    public void theDoctorsQuickReportIsKeptAndTheFormCleared() throws Exception {
        Store.User doctor = account(Store.DOCTOR, "13900000628");
        doctor.modules.put("screenReport", 0);
        // The camera permission is granted before the scan icon is tapped, because that tap starts
        // the scan screen.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        startScreening(doctor);
        Constant.minScreenCount = 6;        // the server's setting: six positions make a screening
        View form = screen.requireView();
        EditText name = form.findViewById(R.id.user_name_et);

        // The name is scanned from the patient's code: a tap on the field's scan icon.
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP 4 px in from the field's right edge, at half its height, lands on the
        // trailing scan icon. The scan start asserted next shows the release alone is enough.
        name.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, name.getRight() - 4, name.getHeight() / 2f, 0));
        // Robolectric records startActivityForResult instead of launching the activity. The scan
        // intent is read back here, and its answer is injected with receiveResult.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanDeviceMacActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(8191, scan.intent.getIntExtra("scanType", 0));
        // codedContent carries the scanned text, which ends up in the name field.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("codedContent", "张小明"));
        assertEquals("张小明", name.getText().toString());
        type(form, R.id.month_edittext, "8");
        type(form, R.id.day_edittext, "15");
        click(form.findViewById(R.id.radioButton_women));
        screenshot(main, "screening-doctor-form.png");

        // 8 months (fast breathing from 50), breathing 40: one abnormal and one doubtful position.
        record(HEALTHY, WARNING, HEALTHY, HEALTHY, ABNORMAL, HEALTHY);
        for (int i = 0; i < 6; i++) {
            VoiceBean voice = screen.voiceBeanArrayList.get(i);
            // Each upload is a 44-byte WAV header plus 22050 bytes per second. A recording that
            // lasts DOCTOR_SECONDS therefore has exactly this many bytes, which tells it apart
            // from a family recording of FAMILY_SECONDS.
            assertEquals("the doctor's seconds", 44 + DOCTOR_SECONDS * 22050, server().object(objectKey(voice.getVoiceUrl())).length);
        }
        click(reportButton());
        waitFor("the result", () -> inDialog(main.getString(R.string.pneumonia_related)) != null);
        View result = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String info = ((TextView) result.findViewById(R.id.result_info)).getText().toString();
        assertTrue(info, info.contains("提示肺炎相关低风险，建议结合临床症状观察随访。"));
        // The family-doctor link stays hidden on a doctor's report. RiskQuestionnaireTest taps the
        // same link on a family report.
        assertTrue(!result.findViewById(R.id.seek_help_family_doctor_txt).isShown());
        screenshotDialog("screening-doctor-report.png");

        JsonObject report = post(doctor, "/v2/doctor/screen/record/list", Map.of("pageNum", 0))
                .getAsJsonArray("dataList").get(0).getAsJsonObject();
        assertEquals("张小明", report.get("patientName").getAsString());
        // Age is kept as years,months,days, so the blank year with 8 months and 15 days gives
        // "0,8,15".
        assertEquals("0,8,15", report.get("patientAge").getAsString());
        // The radioButton_women choice is kept as patientSexType 2.
        assertEquals(2, report.get("patientSexType").getAsInt());
        assertEquals(2, report.get("screenType").getAsInt());
        // screenType 2 marks the quick report. screenResultType 1 is the pneumonia-related level
        // that the dialog wait found.
        assertEquals(1, report.get("screenResultType").getAsInt());

        // The form is cleared for the next patient, and the doctor's records show the new one.
        assertEquals("", name.getText().toString());
        assertEquals("", ((EditText) form.findViewById(R.id.month_edittext)).getText().toString());
        assertEquals(-1, ((RadioGroup) form.findViewById(R.id.sex_group)).getCheckedRadioButtonId());
        // The records tab is a fragment inside the same main activity, so its list is found
        // through the fragment manager; swipe_target is its RecyclerView.
        RecyclerView records = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DoctorRecordFragment).findFirst().get().requireView().findViewById(R.id.swipe_target);
        waitFor("the records to show it", () -> records.getAdapter().getItemCount() == 1);
        // Dismissing the result dialog leaves the screen waiting on the first position.
        clickInDialog(main.getString(R.string.already_know));
        assertEquals(0, waitForButton());
    }
}
