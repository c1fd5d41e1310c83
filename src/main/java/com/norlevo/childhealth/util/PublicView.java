/*
 * Static helpers that style screening widgets and build the result text shown after a screening.
 * Six methods give a lung-position label one look each by setting its text appearance, a text
 * colour and a background drawable. The screen-result and record-list methods turn an integer
 * result code into an icon, a text colour or a background. The text builders pick copy strings
 * from a ScreenResultBean by pulmonary and deep-breath codes, and the spannable variant passes
 * each block through setTextColor so that one status phrase in it is coloured. No method keeps
 * state; each call styles only the views it is given.
 */
package com.norlevo.childhealth.util;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.util.XPopupUtils;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.model.ScreenResultBean;
import com.norlevo.childhealth.view.VerticalBubbleAttachPopup;

public class PublicView {


    //设置默认的肺音状态
    public static void actionShowNormalState(Context context, TextView positionLung) {
        // setTextAppearance can apply a colour from the style, so the explicit colour is set after
        // it to make that colour the one shown; the same order holds in every state method below.
        positionLung.setTextAppearance(R.style.position_number_normal);
        positionLung.setTextColor(context.getColor(R.color.black));
        positionLung.setBackground(AppCompatResources.getDrawable(context, R.drawable.position_number_normal_bg));
    }

    //设置选中状态
    public static void actionShowSelectState(Context context, TextView positionLung) {
        positionLung.setTextAppearance(R.style.position_number_select);
        positionLung.setTextColor(context.getColor(R.color.white));
        positionLung.setBackground(AppCompatResources.getDrawable(context, R.drawable.position_number_select_bg));
    }
    //设置健康状态
    public static void actionShowHealthState(Context context, TextView positionLung) {
        positionLung.setTextAppearance(R.style.position_number_health);
        positionLung.setTextColor(context.getColor(R.color.white));
        positionLung.setBackground(AppCompatResources.getDrawable(context, R.drawable.position_number_health_bg));
    }

    //设置警告状态
    public static void actionShowWarmingState(Context context, TextView positionLung) {
        // Uses the danger text appearance, so only the background drawable tells the warning look
        // apart from the danger look.
        positionLung.setTextAppearance(R.style.position_number_danger);
        positionLung.setTextColor(context.getColor(R.color.white));
        positionLung.setBackground(AppCompatResources.getDrawable(context, R.drawable.position_number_warning_bg));
    }
    //设置危险状态
    public static void actionShowDangerState(Context context, TextView positionLung) {
        positionLung.setTextAppearance(R.style.position_number_danger);
        positionLung.setTextColor(context.getColor(R.color.white));
        positionLung.setBackground(AppCompatResources.getDrawable(context, R.drawable.position_number_danger_bg));
    }
    //设置未录制状态
    public static void actionShowNotLungState(Context context, TextView positionLung) {
        positionLung.setTextAppearance(R.style.position_number_not);
        positionLung.setTextColor(context.getColor(R.color.white));
        positionLung.setBackground(AppCompatResources.getDrawable(context, R.drawable.position_number_not_bg));
    }

    /**
     * Codes 0 and 5 both give the healthy look, while 1, 2 and 3 pick the low, middle and high
     * risk icons. Any other value, including negatives, falls to the out-of-range state, so 4
     * shows the warning icon in the danger colour.
     */
    public static void actionShowScreenResult(Activity activity, ImageView screenResultIcon, TextView screenTvFirst, int checkResult) {
        if(checkResult == 0) {
            actionScreenResultHealthState(activity,screenResultIcon,screenTvFirst);
        }else  if(checkResult == 5) {
            actionScreenResultHealthState(activity,screenResultIcon,screenTvFirst);
        }else if (checkResult == 1) {
            actionScreenResultLowState(activity,screenResultIcon,screenTvFirst);
        } else if (checkResult == 2) {
            actionScreenResultMiddleState(activity,screenResultIcon,screenTvFirst);
        } else if (checkResult == 3) {
            actionScreenResultHighState(activity,screenResultIcon,screenTvFirst);
        }else {
            actionScreenResultOutState(activity,screenResultIcon,screenTvFirst);
        }
    }

    /**
     * Smile icon in the health colour; the four other result states below all use the danger
     * colour and differ only in their icon.
     */
    public static void actionScreenResultHealthState(Activity activity, ImageView screenResultIcon, TextView screenTvFirst) {
        screenResultIcon.setImageResource(R.mipmap.safety_smile);
        screenTvFirst.setTextColor(ContextCompat.getColor(activity, R.color.health_color));
    }

    public static void actionScreenResultLowState(Activity activity, ImageView screenResultIcon, TextView screenTvFirst) {
        screenResultIcon.setImageResource(R.mipmap.catch_risk);
        screenTvFirst.setTextColor(ContextCompat.getColor(activity, R.color.danger_color));
    }

    public static void actionScreenResultMiddleState(Activity activity, ImageView screenResultIcon, TextView screenTvFirst) {
        screenResultIcon.setImageResource(R.mipmap.bronchitis_risk);
        screenTvFirst.setTextColor(ContextCompat.getColor(activity, R.color.danger_color));
    }

    public static void actionScreenResultHighState(Activity activity, ImageView screenResultIcon, TextView screenTvFirst) {
        screenResultIcon.setImageResource(R.mipmap.pneumonia_risk);
        screenTvFirst.setTextColor(ContextCompat.getColor(activity, R.color.danger_color));
    }

    public static void actionScreenResultOutState(Activity context, ImageView screenResultIcon, TextView screenTvFirst) {
        screenResultIcon.setImageResource(R.mipmap.warning);
        screenTvFirst.setTextColor(ContextCompat.getColor(context, R.color.danger_color));
    }


    /**
     * Groups codes the same way as actionShowScreenResult, but sets the list item's background: 0
     * and 5 share the plain result background, 1, 2 and 3 each get their own, and any other code
     * gets the blue one.
     */
    public static void actionRecordListAdapterItem(Activity activity, TextView screeningResult, int checkResult) {
        if(checkResult == 0) {
            screeningResult.setBackground(AppCompatResources.getDrawable(activity, R.drawable.record_item_result_bg));
        }else if(checkResult == 5) {
            screeningResult.setBackground(AppCompatResources.getDrawable(activity, R.drawable.record_item_result_bg));
        } else if (checkResult == 1) {//低危人群
            screeningResult.setBackground(AppCompatResources.getDrawable(activity, R.drawable.screening_grass_yellow_bg));
        } else if (checkResult==2) {//中危
            screeningResult.setBackground(AppCompatResources.getDrawable(activity, R.drawable.screening_warning_bg));
        } else if(checkResult == 3) {//高危----肺炎危险
            screeningResult.setBackground(AppCompatResources.getDrawable(activity, R.drawable.screening_danger_bg));
        } else {//未录肺音 ### 未筛查
            screeningResult.setBackground(AppCompatResources.getDrawable(activity, R.drawable.screening_blue_bg));
        }
    }

    /**
     * Text-colour counterpart of actionRecordListAdapterItem: 0 and 5 give the health colour, 1 to
     * 3 the danger colour, and any other code blue.
     */
    public static void actionShowScreenRecordResult(Activity activity, TextView screeningResult,int checkResult) {
        if(checkResult == 0) {
            screeningResult.setTextColor(activity.getColor(R.color.health_color));
        }else if(checkResult == 5) {
            screeningResult.setTextColor(activity.getColor(R.color.health_color));
        } else if (checkResult == 1) {//低危人群
            screeningResult.setTextColor(activity.getColor(R.color.danger_color));
        } else if (checkResult==2) {//中危
            screeningResult.setTextColor(activity.getColor(R.color.danger_color));
        } else if(checkResult == 3) {//高危----肺炎危险
            screeningResult.setTextColor(activity.getColor(R.color.danger_color));
        } else {//未录肺音 ### 未筛查
            screeningResult.setTextColor(activity.getColor(R.color.blue));
        }
    }

    /**
     * Attaches a bubble tip to view. xOffset is in dp and is turned into pixels for this activity,
     * so 8 becomes about 16 px at density 2. Touch-through with no shadow lets taps outside the
     * bubble reach the views beneath it.
     */
    public static void actionShowAttachPopupView(Activity activity, View view,int xOffset,String tips){
        new XPopup.Builder(activity)
                .hasShadowBg(false)
                .isTouchThrough(true)
                .atView(view)
                .offsetX(XPopupUtils.dp2px(activity,xOffset))
                .hasShadowBg(false)
                .asCustom(new VerticalBubbleAttachPopup(activity,tips)).show();
    }

    /**
     * Builds three lines, each indented with four tabs. The first holds pulmonary copy chosen by
     * 5, 4, 3 or 2, with any other code taken as normal. The second holds deep-breath copy chosen
     * by 3 or 2, else normal. The third holds the general copy text, with no trailing line break.
     * For pulmonary 3 and deepBreath 0 the result is: tabs, abnormal pulmonary text, CRLF, tabs,
     * normal deep-breath text, CRLF, tabs, copy text.
     */
    public static String getResultText(ScreenResultBean screenResultBean, String lungNoise, int pulmonary, int deepBreath){
        String pulmonaryText = "";
        String deepBreathText = "";

        if(pulmonary ==5){
            pulmonaryText += "\t\t\t\t"+screenResultBean.getCopyTextForPulmonarySuspectedAbnormalSlightlyAbnormal()+"\r\n";
        }else {
            if(pulmonary ==4){
                pulmonaryText +="\t\t\t\t"+screenResultBean.getCopyTextForPulmonarySuspectedAbnormalSlightlyNormal()+"\r\n";
            }else {
                if (pulmonary == 3) {//异常
                    pulmonaryText +="\t\t\t\t"+screenResultBean.getCopyTextForPulmonaryAbnormal()+"\r\n";
                } else if(pulmonary ==2){
                    pulmonaryText += "\t\t\t\t"+screenResultBean.getCopyTextForPulmonarySuspectedAbnormal()+"\r\n";
                }else {
                    pulmonaryText += "\t\t\t\t"+screenResultBean.getCopyTextForPulmonaryNormal()+"\r\n";
                }
            }
        }

        if ( deepBreath== 3) {//异常
            deepBreathText += "\t\t\t\t"+ screenResultBean.getCopyTextForDeepBreathStatusAbnormal() +"\r\n";
        }else if(deepBreath == 2){
            deepBreathText += "\t\t\t\t"+ screenResultBean.getCopyTextForDeepBreathSuspectedAbnormal() +"\r\n";
        }else {
            deepBreathText += "\t\t\t\t"+ screenResultBean.getCopyTextForDeepBreathStatusNormal() +"\r\n";
        }
        return pulmonaryText + deepBreathText + "\t\t\t\t" + screenResultBean.getCopyText();
    }

    /**
     * Same three lines and code mapping as getResultText. The pulmonary and deep-breath lines are
     * wrapped separately so that setTextColor can colour a status phrase inside each one.
     */
    public static SpannableStringBuilder getSpannableResultText(Activity activity,ScreenResultBean screenResultBean, String lungNoise, int pulmonary, int deepBreath){
        String pulmonaryText = "";
        String deepBreathText = "";

        SpannableStringBuilder builder = new SpannableStringBuilder("");

        if(pulmonary ==5){
            pulmonaryText += "\t\t\t\t"+screenResultBean.getCopyTextForPulmonarySuspectedAbnormalSlightlyAbnormal()+"\r\n";
        }else {
            if(pulmonary ==4){
                pulmonaryText +="\t\t\t\t"+screenResultBean.getCopyTextForPulmonarySuspectedAbnormalSlightlyNormal()+"\r\n";
            }else {
                if (pulmonary == 3) {//异常
                    pulmonaryText +="\t\t\t\t"+screenResultBean.getCopyTextForPulmonaryAbnormal()+"\r\n";
                } else if(pulmonary ==2){
                    pulmonaryText += "\t\t\t\t"+screenResultBean.getCopyTextForPulmonarySuspectedAbnormal()+"\r\n";
                }else {
                    pulmonaryText += "\t\t\t\t"+screenResultBean.getCopyTextForPulmonaryNormal()+"\r\n";
                }
            }
        }

        // Span indices come from indexOf on the same string the SpannableString wraps, so they
        // line up; append then shifts them along with the text into the builder.
        SpannableString pulmonarySpannable = new SpannableString(pulmonaryText);
        setTextColor(activity,pulmonarySpannable, pulmonaryText);
        builder.append(pulmonarySpannable);


        if ( deepBreath== 3) {//异常
            deepBreathText += "\t\t\t\t"+ screenResultBean.getCopyTextForDeepBreathStatusAbnormal() +"\r\n";
        }else if(deepBreath == 2){
            deepBreathText += "\t\t\t\t"+ screenResultBean.getCopyTextForDeepBreathSuspectedAbnormal() +"\r\n";
        }else {
            deepBreathText += "\t\t\t\t"+ screenResultBean.getCopyTextForDeepBreathStatusNormal() +"\r\n";
        }

        SpannableString deepBreathSpannable = new SpannableString(deepBreathText);
        setTextColor(activity,deepBreathSpannable, deepBreathText);
        builder.append(deepBreathSpannable);

        // The general copy line gets no span, so any status words in it keep the default colour.
        builder.append(new SpannableString( "\t\t\t\t" + screenResultBean.getCopyText()));

        return builder;
    }

    /**
     * Colours only the first occurrence of the first phrase that matches. Longer phrases are
     * tested first because each shorter one is contained in them: a line holding 疑似异常偏异常 must get
     * the 7-character warning span, not the 4-character 疑似异常 span or the 2-character 异常 danger
     * span. With four leading tabs and the phrase at the start of the copy, start is 4 and the
     * span covers indices 4 to 11. Each span end adds the phrase length by hand, so that number
     * must change with the phrase.
     */
    public static void setTextColor(Activity activity, SpannableString spannableString, String building) {
        if (building.contains("疑似异常偏异常")) {
            int start = building.indexOf("疑似异常偏异常");
            spannableString.setSpan(new ForegroundColorSpan(activity.getColor(R.color.warning_color)), start, start + 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else if (building.contains("疑似异常偏正常")) {
            int start = building.indexOf("疑似异常偏正常");
            spannableString.setSpan(new ForegroundColorSpan(activity.getColor(R.color.warning_color)), start, start + 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (building.contains("疑似异常")) {
            int start = building.indexOf("疑似异常");
            spannableString.setSpan(new ForegroundColorSpan(activity.getColor(R.color.warning_color)), start, start + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if(building.contains("异常")){
            int start = building.indexOf("异常");
            spannableString.setSpan(new ForegroundColorSpan(activity.getColor(R.color.danger_color)), start, start + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if(building.contains("正常")){
            int start = building.indexOf("正常");
            spannableString.setSpan(new ForegroundColorSpan(activity.getColor(R.color.health_color)), start, start + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }


    /**
     * Uses a different code scale from getResultText: here pulmonary 2 is abnormal, 1 is suspected
     * and anything else is normal. lungNoise goes right after the label, and the two labelled
     * parts are joined with no separator. A screeningResult of 0 shows the normal pulmonary copy
     * in place of the general copy text.
     */
    public static String getFamilyNoReportResultText(ScreenResultBean screenResultBean, int screeningResult, String lungNoise, int pulmonary) {
        String screeningText = screenResultBean.getCopyText();

        //肺音结果
        String tvLungNoiseResult = "肺音结果：" + lungNoise;

        if (pulmonary == 2) {//异常
            tvLungNoiseResult += screenResultBean.getCopyTextForPulmonaryAbnormal();
        }else if(pulmonary == 1){
            tvLungNoiseResult += screenResultBean.getCopyTextForPulmonarySuspectedAbnormal();
        }else {
            tvLungNoiseResult += screenResultBean.getCopyTextForPulmonaryNormal();
        }

        String tvScreeningResult = "筛查结果：";
        if (screeningResult == 0) {
            tvScreeningResult += screenResultBean.getCopyTextForPulmonaryNormal();
        } else {
            tvScreeningResult += screeningText;
        }
        return tvLungNoiseResult + tvScreeningResult;
    }

    /**
     * Same lung-noise part and pulmonary scale as getFamilyNoReportResultText, but the screening
     * part always uses the general copy text.
     */
    public static String getDoctorNoReportResultText(ScreenResultBean screenResultBean, String lungNoise, int pulmonary) {
        //肺音结果
        String tvLungNoiseResult = "肺音结果：" + lungNoise;

        if (pulmonary == 2) {//异常
            tvLungNoiseResult += screenResultBean.getCopyTextForPulmonaryAbnormal();
        }else if(pulmonary == 1){
            tvLungNoiseResult += screenResultBean.getCopyTextForPulmonarySuspectedAbnormal();
        }else {
            tvLungNoiseResult += screenResultBean.getCopyTextForPulmonaryNormal();
        }

        String tvScreeningResult = "筛查结果：" + screenResultBean.getCopyText();

        return tvLungNoiseResult + tvScreeningResult;
    }
}
