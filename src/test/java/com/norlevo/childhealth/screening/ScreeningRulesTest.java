/*
 * Checks the rules the screening tests depend on, one area per test. It covers how non-breathing
 * sounds and a wheeze are judged, and when the report becomes ready. It checks when the symptom
 * check is skipped, and what happens when fewer positions than the server needs are sent. It
 * covers the title, icon and wording of each result level for families and doctors, and how
 * follow-up questions come and go with their answers. The last test calls ScreenSymptomRulesUtil
 * directly on a list of PneumoniaItemBean, changing items the way a questionnaire row does.
 */
package com.norlevo.childhealth.screening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FamilyPneumoniaScreeningActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.model.PneumoniaItemBean;
import com.norlevo.childhealth.model.ScreenResultBean;
import com.norlevo.childhealth.util.PublicView;
import com.norlevo.childhealth.util.ScreenSymptomRulesUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.server.Store;

/** The rules the screening jobs rest on. */
public class ScreeningRulesTest extends ScreeningTestBase {

    @Test
    public void soundsThatAreNoBreathingAreNotLungSoundsAndAWhistleIsAbnormal() throws Exception {
        startScreening(family("13800000631", "小宝", 6));
        // Noise at amplitude 3 is clipped, noise at 0.05 is quiet, and neither has a breath
        // rhythm, so both are judged 9. The wheeze is breathing at 40 a minute with a 400 Hz tone.
        record(LungSounds.noise(3), LungSounds.noise(0.05), LungSounds.wheezing(40));
        int[] verdicts = {9, 9, 2};
        for (int i = 0; i < 3; i++) {
            assertEquals("position " + (i + 1), verdicts[i], (int) screen.voiceBeanArrayList.get(i).getAnalysisResultType());
        }
        assertEquals(R.drawable.position_number_not_bg, stateOf(0));
        assertEquals(R.drawable.position_number_not_bg, stateOf(1));
        // The wheeze's verdict of 2 still takes the healthy marker; only 9 gets the not-lung one.
        assertEquals(R.drawable.position_number_health_bg, stateOf(2));
    }

    @Test
    public void theReportWaitsForTheMinimumAndThreeAbnormalPositionsNeedNoSymptomCheck() throws Exception {
        // Six months old (fast breathing from 50), breathing 40: no breath count is asked for.
        Store.User family = family("13800000632", "小宝", 6);
        startScreening(family);
        Constant.minScreenCount = 6;        // the server's setting: six positions make a screening
        record(ABNORMAL, ABNORMAL, ABNORMAL, HEALTHY, HEALTHY);
        // Five positions are one short of minScreenCount, so no report yet.
        assertFalse(reportReady());
        record(HEALTHY);
        assertTrue(reportReady());

        click(reportButton());
        FamilyPneumoniaScreeningActivity questions = awaitScreen(main, FamilyPneumoniaScreeningActivity.class);
        // idle gives the questionnaire time to build its rows before they are counted.
        idle(100);
        // There are six rows because 40 a minute is under the limit of 50 at six months, so the
        // breath-count row from RiskQuestionnaireTest is missing.
        assertEquals(6, questionTitles(questions).size());
        answerAllNo(questions);
        click(questions, R.id.button_commit);
        confirmPopup(questions, questions.getString(R.string.pneumonia_screening_commit_hint));
        // Straight to the report: 3 abnormal positions (3 points), nothing else.
        waitFor("the result", () -> inDialog(questions.getString(R.string.bronchitis_risk)) != null);
        // screenResultType 2 is the bronchitis-risk level whose title the wait above found.
        assertEquals(2, post(family, "/v2/customer/screen/record/list", Map.of("pageNum", 0))
                .getAsJsonArray("dataList").get(0).getAsJsonObject().get("screenResultType").getAsInt());
    }

    @Test
    public void tooFewLungPositionsForTheServerStartTheScreeningOver() throws Exception {
        Store.User family = family("13800000633", "小宝", 6);
        family.modules.put("screenReport", 0);
        startScreening(family);
        // The app allows a report after five positions, but the server's report needs six. The
        // report click therefore starts the screening over instead of keeping a report.
        Constant.minScreenCount = 5;        // fewer than the server's report needs (6)
        record(HEALTHY, HEALTHY, HEALTHY, HEALTHY, HEALTHY);
        click(reportButton());
        // Every voice back at -10 marks the start-over.
        waitFor("the screening to start over", () -> screen.voiceBeanArrayList.stream()
                .allMatch(voice -> voice.getAnalysisResultType() == -10));
        assertEquals(0, waitForButton());
        assertFalse(reportReady());
        // The server kept no report for the short screening.
        assertEquals(0, post(family, "/v2/customer/screen/record/list", Map.of("pageNum", 0)).getAsJsonArray("dataList").size());
    }

    @Test
    public void eachResultLevelHasItsTitleIconAndWordsForFamiliesAndDoctors() throws Exception {
        FunctionMainActivity main = startLoggedIn(Store.FAMILY, "13800000634");
        // Each row holds a result level, its title string and its icon. Level 5 shares the
        // no-danger title and icon with 0, and -1 and 7 share the warning icon.
        Object[][] levels = {
                {-1, R.string.rescreening_again, R.mipmap.warning},
                {0, R.string.no_danger, R.mipmap.safety_smile},
                {1, R.string.pneumonia_related, R.mipmap.catch_risk},
                {2, R.string.bronchitis_risk, R.mipmap.bronchitis_risk},
                {3, R.string.pneumonia_risk, R.mipmap.pneumonia_risk},
                {5, R.string.no_danger, R.mipmap.safety_smile},
                {7, R.string.exception_found, R.mipmap.warning},
        };
        ImageView icon = new ImageView(main);
        TextView title = new TextView(main);
        for (Object[] level : levels) {
            int type = (int) level[0];
            // The second argument picks the audience: 0 gives the family wording and 1 the
            // doctor's.
            ScreenResultBean family = Constant.getScreenResult(main, 0, type);
            ScreenResultBean doctor = Constant.getScreenResult(main, 1, type);
            assertEquals("type " + type, main.getString((int) level[1]), family.getTitle());
            assertEquals("type " + type, family.getTitle(), doctor.getTitle());
            // Both audiences get the same title but different copy text.
            assertNotEquals("type " + type, family.getCopyText(), doctor.getCopyText());
            // actionShowScreenResult fills the given views for a level, and the icon is read back
            // for comparison.
            PublicView.actionShowScreenResult(main, icon, title, type);
            assertEquals("type " + type, (int) level[2], imageOf(icon));
        }
        // The parts of the verdict in words: lung sounds 5 疑似异常偏异常, breathing 3 异常.
        String text = PublicView.getSpannableResultText(main, Constant.getScreenResult(main, 1, 2), "", 5, 3).toString();
        assertTrue(text, text.contains("：疑似异常偏异常") && text.contains(main.getString(R.string.respiratory_rate) + "：异常"));
        assertTrue(text, text.endsWith("提示支气管炎风险，建议结合临床进一步检查。"));
    }

    @Test
    public void followUpQuestionsComeAndGoWithTheirAnswers() throws Exception {
        startLoggedIn(Store.FAMILY, "13800000635");
        // learnStudyUrl pointing at this server, plus a non-empty rules list, shows the config
        // came from the test server. That way initByRules works on its rules.
        waitFor("the questions", () -> Constant.learnStudyUrl.startsWith(server().baseUrl()) && !Constant.screenSymptomRulesList.isEmpty());
        ArrayList<PneumoniaItemBean> items = new ArrayList<>();
        // initByRules fills the list with the rows shown at once and leaves the follow-ups out.
        ScreenSymptomRulesUtil.initByRules(items);
        assertEquals(Arrays.asList("fever", "cough", "wheeze", "threeConcaveSign", "poorSpirit", "poorFeeding"), keys(items));

        answer(items, "fever", true);
        answer(items, "cough", true);
        // A yes to fever inserts highFever right after it, and a yes to cough inserts coughType
        // right after cough.
        assertEquals(Arrays.asList("fever", "highFever", "cough", "coughType", "wheeze", "threeConcaveSign", "poorSpirit", "poorFeeding"), keys(items));
        PneumoniaItemBean coughType = items.get(3);
        // coughType comes out as item type 3, a two-option row whose names come from its params.
        assertEquals(3, coughType.getType());
        assertEquals(Arrays.asList("干咳", "有痰"), Arrays.asList(coughType.getLeftName(), coughType.getRightName()));

        answer(items, "fever", false);
        // A no to fever takes highFever out again. coughType stays, because cough is still yes.
        assertEquals(Arrays.asList("fever", "cough", "coughType", "wheeze", "threeConcaveSign", "poorSpirit", "poorFeeding"), keys(items));
    }

    /** Taps yes or no on the question as its row does. */
    private static void answer(ArrayList<PneumoniaItemBean> items, String key, boolean yes) {
        // indexOf finds the item through PneumoniaItemBean equality with a bean built from the key
        // alone. A key that is not in the list gives -1, and get then throws. The check is set
        // before changeByKey updates the follow-ups.
        items.get(items.indexOf(new PneumoniaItemBean(key))).setCheck(yes ? 1 : 0);
        ScreenSymptomRulesUtil.changeByKey(items, key, yes);
    }

    /**
     * Keys in list order, for comparing the row layout as a plain list.
     */
    private static List<String> keys(List<PneumoniaItemBean> items) {
        return items.stream().map(PneumoniaItemBean::getKey).collect(Collectors.toList());
    }
}
