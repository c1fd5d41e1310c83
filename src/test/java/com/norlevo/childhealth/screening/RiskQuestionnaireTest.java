/*
 * Takes a family screening through the full risk questionnaire. It covers the breath-counter
 * dialog, the sign video fetched from the server, the commit and symptom-check popups, the kept
 * report, and the family-doctor prompt on the result. The recorded breathing rate matters twice.
 * The counted-rate row appears because 40 a minute is over this age's limit, and a first count far
 * from 40 makes the app ask for a longer recount. countBreaths plays the counter dialog with
 * evenly timed taps.
 */
package com.norlevo.childhealth.screening;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FamilyPneumoniaScreeningActivity;
import com.norlevo.childhealth.activity.VideoActivity;
import com.norlevo.childhealth.core.Constant;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import standin.server.Store;

/**
 * Job 24: the pneumonia risk questionnaire after the recordings, with the breath counter (deep
 * breathing was found), the three-concave-sign video and the report; and a result with no family
 * doctor to ask (job 25's prompt).
 */
public class RiskQuestionnaireTest extends ScreeningTestBase {

    @Test
    public void theQuestionnaireWithACountedBreathRateMakesAKeptReport() throws Exception {
        // Six years old (fast breathing from 30 a minute), breathing 40 a minute.
        Store.User family = family("13800000624", "小宝", 72);
        startScreening(family);
        Constant.minScreenCount = 6;        // the server's setting: six positions make a screening
        // One abnormal position together with no symptoms is what later brings the extra symptom
        // check.
        record(ABNORMAL, HEALTHY, HEALTHY, HEALTHY, HEALTHY, HEALTHY);
        click(reportButton());
        FamilyPneumoniaScreeningActivity questions = awaitScreen(main, FamilyPneumoniaScreeningActivity.class);
        waitFor("the breath count to be asked for", () -> questionRow(questions, "每分钟呼吸次数") != null);
        // The family list ends with a counted-rate row, where the doctor's list in
        // DoctorQuestionnaireTest has a yes/no fast-breathing row. The family list also has the
        // spirit and feeding rows instead of the lip and nostril rows.
        assertEquals(Arrays.asList("发热（体温≥37.5℃）", "咳嗽", "喘息或喉中有痰鸣声", "三凹征（吸气时胸骨上窝、锁骨上窝、肋间隙凹陷）",
                "精神差、嗜睡或烦躁不安", "拒食、拒奶或频繁呕吐", "每分钟呼吸次数"), questionTitles(questions));
        screenshot(questions, "screening-questionnaire.png");

        // The breath counter: a tap starts 30 s, then one tap a breath. 5 breaths (10 a minute) are
        // far from what the recordings heard, so the app offers a count over 60 s: 40 breaths.
        click(questionRow(questions, "每分钟呼吸次数").findViewById(R.id.item_hint_txt));
        // 5 taps 5.5 s apart take 27.5 s, inside the 30 s window, which makes 10 a minute.
        countBreaths(questions, 5, 5500);
        confirmPopup(questions, "我们检测到您的呼吸次数可能存在异常，为了保证评估结果的准确性，我们建议您再次尝试计数");
        // The recount window is 60 s.
        assertEquals("01:00", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.end_time_tv)).getText().toString());
        // 40 taps 1.45 s apart take 58 s, inside the 60 s window, so the rate is 40 with no
        // scaling.
        countBreaths(questions, 40, 1450);
        waitFor("the counted rate", () -> "40".equals(((TextView) questionRow(questions, "每分钟呼吸次数").findViewById(R.id.input_et)).getText().toString()));

        // What the three-concave sign looks like.
        click(questionRow(questions, "三凹征").findViewById(R.id.item_hint_txt));
        VideoActivity video = awaitScreen(questions, VideoActivity.class);
        // The url extra is a local file holding the same bytes as the server's media object, so
        // the video was fetched before it played.
        assertArrayEquals(server().object("media/three_concave_sign.mp4"),
                Files.readAllBytes(new File(video.getIntent().getStringExtra("url")).toPath()));
        // Finishing the video returns to the questionnaire for the answers.
        video.finish();

        // No symptom, one abnormal position: the app asks to make sure.
        answerAllNo(questions);
        click(questions, R.id.button_commit);
        // The symptom check comes after the commit popup here. ScreeningRulesTest shows that three
        // abnormal positions go straight to the report without it.
        confirmPopup(questions, questions.getString(R.string.pneumonia_screening_commit_hint));
        waitFor("the symptom check", () -> shows(questions, questions.getString(R.string.sure_abnormal_symptoms)));
        screenshot(questions, "screening-questionnaire-check.png");
        confirmPopup(questions, questions.getString(R.string.sure_abnormal_symptoms));

        // Lung sounds 疑似异常偏异常 (2 points), counted 40, 10 over the limit (2 points): middle risk.
        waitFor("the result", () -> inDialog(questions.getString(R.string.bronchitis_risk)) != null);
        screenshotDialog("screening-questionnaire-report.png");
        JsonObject report = post(family, "/v2/customer/screen/record/list", Map.of("pageNum", 0))
                .getAsJsonArray("dataList").get(0).getAsJsonObject();
        // 1 marks a questionnaire report, and 2 is the level titled bronchitis risk that the
        // dialog wait found.
        assertEquals(1, report.get("screenType").getAsInt());
        assertEquals(2, report.get("screenResultType").getAsInt());
        JsonObject symptom = report.getAsJsonObject("symptom");
        // breathCount keeps the recounted 40, not the first 10.
        assertEquals(40, symptom.get("breathCount").getAsInt());
        assertEquals(0, symptom.get("fever").getAsInt());
        // threeConcaveSign is 0 from answerAllNo, even though its video was watched.
        assertEquals(0, symptom.get("threeConcaveSign").getAsInt());

        // Asking a family doctor with none added: the prompt, then back to the Screening tab.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.seek_help_family_doctor_txt));
        waitFor("the prompt", () -> shows(questions, questions.getString(R.string.please_add_doctor)));
        confirmPopup(questions, questions.getString(R.string.please_add_doctor));
        waitFor("the questionnaire to close", questions::isFinishing);
        // Robolectric does not pass the finished activity's result back, so it is delivered here.
        // The reset checked below happens on the main screen once the result arrives.
        shadowOf(main).receiveResult(questions.getIntent(), shadowOf(questions).getResultCode(), shadowOf(questions).getResultIntent());
        assertEquals(0, waitForButton());
        // Every voice at -10 is the state after the screening has started over.
        assertTrue(screen.voiceBeanArrayList.stream().allMatch(voice -> voice.getAnalysisResultType() == -10));
    }

    /** In the counter dialog: a tap to start, one tap a breath, then a tap on 完成 once the time is up. */
    private static void countBreaths(FamilyPneumoniaScreeningActivity questions, int breaths, long millisApart) throws Exception {
        // count_tv takes every tap: the one that starts the window, one per breath, and the final
        // tap once it reads 完成.
        TextView counter = ShadowDialog.getLatestDialog().findViewById(R.id.count_tv);
        click(counter);
        for (int breath = 0; breath < breaths; breath++) {
            // idle puts millisApart between taps; that spacing is the breath rate the dialog works
            // out.
            idle(millisApart);
            counter.performClick();
        }
        screenshotDialog("screening-breath-counter.png");
        // The final tap waits until the counter reads the complete string, that is, until the
        // window has run out.
        waitFor("the time to pass", () -> questions.getString(R.string.complete).contentEquals(counter.getText()));
        click(counter);
    }
}
