/*
 * Replaces the server's symptom rules with six rules of the test's own, reloads them, then takes a
 * family screening into the questionnaire to see how the app lays out the rows. A type 2 rule
 * becomes a two-option row whose buttons are labelled from its fieldParams. A rule with conditions
 * stays hidden until they hold. It is then inserted after the row named by its superField, not
 * after the row its condition tests.
 */
package com.norlevo.childhealth.screening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FamilyPneumoniaScreeningActivity;
import com.norlevo.childhealth.core.Constant;

import org.junit.Test;

import java.util.Arrays;

import standin.server.Store;

/** The risk questionnaire as the server's symptom rules build it: each row's kind, and where the rows a yes brings appear. */
public class QuestionnaireRulesTest extends ScreeningTestBase {

    @Test
    public void rowsTakeTheirKindFromTheRulesAndFollowTheRowTheyBelongTo() throws Exception {
        // Shown at once: two yes/no rows and a two-option row. A yes to 发热 brings two rows after
        // 发热 and one after 咳嗽.
        server().on("/config/screenSymptomRules", false, call -> JsonParser.parseString("{dataList:["
                + "{field:'fever',name:'发热',type:1,userType:0,rules:[],fieldParams:[]},"
                + "{field:'cough',name:'咳嗽',type:1,userType:0,rules:[],fieldParams:[]},"
                + "{field:'coughType',name:'咳嗽性质',type:2,userType:0,rules:[],fieldParams:[{label:'干咳',value:'1'},{label:'有痰',value:'2'}]},"
                + "{field:'highFever',name:'高热',type:1,userType:0,rules:[{field:'fever',value:'1',superField:'fever'}],fieldParams:[]},"
                + "{field:'longFever',name:'发热超过3天',type:1,userType:0,rules:[{field:'fever',value:'1',superField:'fever'}],fieldParams:[]},"
                + "{field:'feverCough',name:'发热时咳嗽加重',type:1,userType:0,rules:[{field:'fever',value:'1',superField:'cough'}],fieldParams:[]}]}"));
        // The app loaded the rules when it started; it loads them again as when the network returns.
        Constant.getInstance().loadOnNet(app(), () -> {
        });
        // Six matches the rules defined above, so this waits for the reloaded set rather than the
        // one loaded when the app started.
        waitFor("the rules", () -> Constant.screenSymptomRulesList.size() == 6);
        // The last argument to family is the age in months, as the ages in the other tests show.
        startScreening(family("13800000628", "小宝", 40));
        Constant.minScreenCount = 6;
        record(HEALTHY, HEALTHY, HEALTHY, HEALTHY, HEALTHY, HEALTHY);
        click(reportButton());
        FamilyPneumoniaScreeningActivity questions = awaitScreen(main, FamilyPneumoniaScreeningActivity.class);
        waitFor("the questions", () -> questionRow(questions, "咳嗽性质") != null);

        // coughType is looked up by its name, the title the row shows.
        View kind = questionRow(questions, "咳嗽性质");
        TextView left = kind.findViewById(R.id.radioButton_Left);
        assertNotNull("a two-option row", left);
        assertEquals("干咳", left.getText().toString());
        assertEquals("有痰", ((TextView) kind.findViewById(R.id.radioButton_Right)).getText().toString());

        answer(questions, "发热", true);
        // The two fever follow-ups keep their rule order right after fever. feverCough lands after
        // cough, ahead of coughType, not at the end of the list.
        assertEquals(Arrays.asList("发热", "高热", "发热超过3天", "咳嗽", "发热时咳嗽加重", "咳嗽性质"), questionTitles(questions));
    }
}
