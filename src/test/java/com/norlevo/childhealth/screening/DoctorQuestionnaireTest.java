/*
 * Drives a doctor's screening from start to finish. It fills the patient form, records six
 * positions, answers the doctor questionnaire, then checks both the on-screen verdict and the
 * report the server keeps. The values typed into the form come back in the stored report, so an
 * age of 6 years in the year field is kept as "6,0,0" (years, months, days). Account set-up,
 * recording, waiting and server calls come from ScreeningTestBase. The test ends by returning the
 * questionnaire's result to the main screen and checking that the form starts over.
 */
package com.norlevo.childhealth.screening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.DoctorPneumoniaScreeningActivity;
import com.norlevo.childhealth.core.Constant;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

import standin.server.Store;

/** Job 29: the doctor's risk questionnaire, with the fast-breathing question the recordings called for. */
public class DoctorQuestionnaireTest extends ScreeningTestBase {

    @Test
    public void theDoctorsQuestionnaireAsksAboutFastBreathingAndMakesAKeptReport() throws Exception {
        Store.User doctor = account(Store.DOCTOR, "13900000629");
        startScreening(doctor);
        Constant.minScreenCount = 6;        // the server's setting: six positions make a screening
        View form = screen.requireView();
        type(form, R.id.user_name_et, "李小花");
        type(form, R.id.year_edittext, "6");
        click(form.findViewById(R.id.radioButton_man));

        // Six years old (fast breathing from 30 a minute), breathing 40 a minute.
        record(HEALTHY, HEALTHY, HEALTHY, HEALTHY, HEALTHY, HEALTHY);
        click(reportButton());
        // awaitScreen waits for the questionnaire activity that the report button starts from
        // main.
        DoctorPneumoniaScreeningActivity questions = awaitScreen(main, DoctorPneumoniaScreeningActivity.class);
        // The fast-breathing row is expected because 40 a minute is over this age's limit. Waiting
        // for it keeps the title check below from reading a list that is still being built.
        waitFor("the fast-breathing question", () -> questionRow(questions, "呼吸频率增快") != null);
        // The doctor's list differs from the family list in RiskQuestionnaireTest. It has the
        // lip/nail-bed and nostril rows, and it asks about fast breathing as a yes/no row instead
        // of a counted rate.
        assertEquals(Arrays.asList("发热（体温≥37.5℃）", "咳嗽", "喘息或喉中有痰鸣声", "三凹征（吸气时胸骨上窝、锁骨上窝、肋间隙凹陷）",
                "口唇或甲床发绀", "鼻翼扇动", "呼吸频率增快"), questionTitles(questions));
        assertEquals(questions.getString(R.string.abnormal_respiratory_rate),
                ((TextView) questionRow(questions, "呼吸频率增快").findViewById(R.id.item_hint_txt)).getText().toString());

        // Fever brings its follow-up question.
        answer(questions, "发热", true);
        assertTrue(questionTitles(questions).contains("高热（≥39℃）或发热超过3天"));
        answer(questions, "呼吸频率增快", true);
        // answerAllNo leaves the two yes answers in place and gives every other row, including the
        // high-fever follow-up, a no, as the symptom flags below show.
        answerAllNo(questions);
        // Commit raises the confirmation popup. The popup is answered after the screenshot, so the
        // image shows the filled questionnaire.
        click(questions, R.id.button_commit);
        screenshot(questions, "screening-doctor-questionnaire.png");
        confirmPopup(questions, questions.getString(R.string.pneumonia_screening_commit_hint));

        // Normal lung sounds; fast breathing confirmed (2 points); fever (1 point): middle risk.
        waitFor("the result", () -> inDialog(questions.getString(R.string.bronchitis_risk)) != null);
        String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.result_info)).getText().toString();
        assertTrue(info, info.contains("提示支气管炎风险，建议结合临床进一步检查。"));
        screenshotDialog("screening-doctor-questionnaire-report.png");
        // The newest record comes first on page 0, so get(0) is this screening's report.
        JsonObject report = post(doctor, "/v2/doctor/screen/record/list", Map.of("pageNum", 0))
                .getAsJsonArray("dataList").get(0).getAsJsonObject();
        assertEquals("李小花", report.get("patientName").getAsString());
        assertEquals("6,0,0", report.get("patientAge").getAsString());
        // screenType 1 is what a questionnaire report is kept with; the quick reports in the other
        // tests are kept with 2. screenResultType 2 is the level titled bronchitis risk, which the
        // dialog wait above found.
        assertEquals(1, report.get("screenType").getAsInt());
        assertEquals(2, report.get("screenResultType").getAsInt());
        assertEquals(3, report.get("deepBreathResultType").getAsInt());
        JsonObject symptom = report.getAsJsonObject("symptom");
        // Symptom flags are 1 for yes and 0 for no. Fever and the fast-breathing row (kept as
        // deepBreathStatus) were answered yes; highFever got its no from answerAllNo.
        assertEquals(1, symptom.get("fever").getAsInt());
        assertEquals(0, symptom.get("highFever").getAsInt());
        assertEquals(1, symptom.get("deepBreathStatus").getAsInt());

        // Got it: back on the Screening tab with the form cleared.
        clickInDialog(questions.getString(R.string.already_know));
        waitFor("the questionnaire to close", questions::isFinishing);
        // Robolectric does not hand a finished activity's result back to its caller, so it is
        // delivered by hand. The cleared form checked next only shows up once that result reaches
        // the main screen.
        shadowOf(main).receiveResult(questions.getIntent(), shadowOf(questions).getResultCode(), shadowOf(questions).getResultIntent());
        assertEquals("", ((EditText) form.findViewById(R.id.user_name_et)).getText().toString());
        // 0 means the next position to record is the first one again.
        assertEquals(0, waitForButton());
    }
}
