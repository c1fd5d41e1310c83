/*
 * Holds the app's shared settings as static fields that screens read directly, plus a singleton
 * whose instance methods refresh them from the server. initConfiguration seeds the country list
 * from string resources and then calls loadOnNet, which sends two posts. Each response is parsed
 * on the HTTP callback thread, but the static fields and lists are written only inside a
 * main-looper post, so readers on the main thread never see a half-applied answer. A shared
 * counter of two lets the broadcast and the callback run only after both writes. getScreenResult
 * is a separate static builder that maps a result type and an audience to display texts.
 */
package com.norlevo.childhealth.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.model.OpenCountryRegionBean;
import com.norlevo.childhealth.model.ScreenResultBean;
import com.norlevo.childhealth.model.ScreenSymptomRulesBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * App-wide settings. The fields start with working defaults and are refreshed from the server by
 * {@link #initConfiguration} at start and by {@link #loadOnNet} when the network comes back. Once
 * both answers are in, the broadcast {@value #CONFIG_ACTION} is sent and the callback runs.
 * <p>
 * Both requests are POSTs with the body {@code {}} and the envelope {@code {"code":0,"data":...}}.
 * <ul>
 * <li>{@code /config/global/get} reads {@code data.<field>} for each of these fields; a missing or
 * null key keeps the current value:
 * {@code phone, serviceTermsUrl, privacyPolicyUrl, screenOperateGuideUrl, descriptionUrl,
 * afterSaleOperateGuideUrl, afterSaleServicePolicyUrl, homeUrl, threeConcaveSignUrl, learnStudyUrl,
 * slogan} (strings), {@code shopStatus, customerRecordTime, doctorRecordTime, minScreenCount,
 * environmentalCount} (ints), {@code environmentalDuration} (long, ms),
 * {@code maxEnvironmentalVolume} (double, dB), and
 * {@code openCountryRegionList: [{"name":"中国大陆","code":"86"}, ...]} (codes without "+"; code 86
 * must come first and 852 second; an empty list keeps the current one).</li>
 * <li>{@code /config/screenSymptomRules} reads {@code data.dataList: [ScreenSymptomRulesBean]}
 * ({@code field, name, type, userType, rules:[{field,value,superField}], tips:{title,type},
 * fieldParams:[{label,value}]}).</li>
 * </ul>
 * The module switches (appointment ... screenReport) come from the module endpoints instead, and
 * requesturl is never taken from the config.
 */
public class Constant {

    /**
     * Sent once a configuration load has finished; login, register and find-password reload
     * their country lists on it.
     */
    public static final String CONFIG_ACTION = "com.norlevo.childhealth.config";

    /**
     * Server base without a trailing "/"; AllUrl appends the paths.
     */
    public static String requesturl = "http://127.0.0.1:8080";

    /**
     * Mirrors the privacy agreement check; being logged in counts as agreed.
     */
    public static boolean agreementPrivacy = false;

    // 功能模块开关（0 关，1 开），由 customer|doctor/module/get 写入
    public static int appointment = 0;
    public static int remoteListening = 0;
    public static int healthScience = 0;
    public static int seekHelp = 0;
    public static int screenReport = 0;

    // 全局配置
    public static String phone = "";
    /**
     * These strings are replaced only by applyGlobalConfig on the main thread, so until the first
     * answer they keep their initial values.
     */
    public static String serviceTermsUrl = "";
    public static String privacyPolicyUrl = "";
    public static String screenOperateGuideUrl = "";
    public static String descriptionUrl = "";
    public static String afterSaleOperateGuideUrl = "";
    public static String afterSaleServicePolicyUrl = "";
    /**
     * Mall page without a query string; callers append their own.
     */
    public static String homeUrl = "";
    public static String threeConcaveSignUrl = "";
    public static String learnStudyUrl = "";
    public static String slogan = "";
    public static int shopStatus = 0;

    /**
     * Seconds recorded per position, for family and doctor users (3 to 3600).
     */
    public static int customerRecordTime = 15;
    /**
     * Gets the same server refresh as customerRecordTime; optInt keeps the current value when the
     * key is absent or not a number.
     */
    public static int doctorRecordTime = 15;
    /**
     * Analysed positions a screening needs; the screen has 8 positions.
     */
    public static int minScreenCount = 8;

    // 环境噪音检测：environmentalDuration 毫秒内有 environmentalCount 次超过 maxEnvironmentalVolume 分贝即为嘈杂
    public static double maxEnvironmentalVolume = 60;
    /**
     * With the defaults, three readings above 60 dB within 1000 ms would make a recording
     * environment count as noisy.
     */
    public static int environmentalCount = 3;
    public static long environmentalDuration = 1000;

    /**
     * Recording waits for the device button and runs until the record duration.
     */
    public static HanhongDevice.RECORD_TYPE recordType = HanhongDevice.RECORD_TYPE.RECORD_LUNG;
    /**
     * Neither recordType nor recordMode is touched by applyGlobalConfig, so only code assigning
     * them directly changes them.
     */
    public static HanhongDeviceHelper.RECORD_MODE recordMode = HanhongDeviceHelper.RECORD_MODE.RecordingUntilRecordDuration;

    // 成员性别
    public static final int MAN_TYPE = 2;
    public static final int WOMAN_TYPE = 1;

    /**
     * Country or region codes for phone numbers. Never reassigned, only refilled, and filled with
     * the built-in list by initConfiguration.
     */
    public static final List<OpenCountryRegionBean> openCountryRegionList = new ArrayList<>();
    /**
     * Symptom rules of the screening questionnaire. Never reassigned, because ScreenSymptomRulesUtil
     * keeps this reference.
     */
    public static final List<ScreenSymptomRulesBean> screenSymptomRulesList = new ArrayList<>();

    /**
     * Created lazily by getInstance; the synchronized getter keeps two threads from building two
     * instances with separate Gson and Handler objects.
     */
    private static Constant instance;

    /**
     * One Gson serves both server list parses and the built-in country list.
     */
    private final Gson gson = new Gson();
    /**
     * Bound to the main looper, so every field and list update posted here runs in order with UI
     * reads on that thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized Constant getInstance() {
        if (instance == null) {
            instance = new Constant();
        }
        return instance;
    }

    /**
     * Private, so the only instance is the one getInstance hands out.
     */
    private Constant() {
    }

    /**
     * Fills the built-in country list at once, then loads the configuration from the server.
     */
    public void initConfiguration(Context context, Runnable callback) {
        // Fills only an empty list, so a second call, or a call after a server list arrived, does
        // not replace loaded entries with the built-in ones.
        if (openCountryRegionList.isEmpty()) {
            openCountryRegionList.addAll(defaultCountryRegions(context));
        }
        // Runs whether or not the built-in list was added; a non-empty server list replaces it
        // later.
        loadOnNet(context, callback);
    }

    /**
     * Loads the global config and the symptom rules. The fields are updated on the main thread
     * when each answer arrives; after both, the config broadcast is sent and the callback runs
     * there. A failed request changes nothing and skips the broadcast and the callback.
     */
    public void loadOnNet(Context context, Runnable callback) {
        // The callbacks below capture only the application context, not the context passed in.
        Context appContext = context.getApplicationContext();
        // Counts the two outstanding answers. Example: the rules arrive first and take it from 2
        // to 1, so nothing is sent; the global config then takes it from 1 to 0, which sends the
        // broadcast and runs the callback.
        AtomicInteger pending = new AtomicInteger(2);
        Runnable finish = () -> {
            if (pending.decrementAndGet() == 0) {
                // setPackage limits delivery to receivers inside this app.
                appContext.sendBroadcast(new Intent(CONFIG_ACTION).setPackage(appContext.getPackageName()));
                // finish always runs inside a mainHandler post, so the callback runs on the main
                // thread after both updates are applied.
                callback.run();
            }
        };

        HttpUtil.doAsynchronousPostContext(appContext, AllUrl.configGlobalGet(), new HashMap<>(), jsonObject -> {
            // getJSONObject throws when data is missing or not an object, so none of this answer
            // is applied and finish is never reached for it.
            JSONObject data = jsonObject.getJSONObject("data");
            JSONArray regionArray = data.optJSONArray("openCountryRegionList");
            // A missing list becomes an empty one, which the main-thread step treats as keeping
            // the current list.
            List<OpenCountryRegionBean> regions = regionArray == null ? new ArrayList<>()
                    : gson.fromJson(regionArray.toString(), new TypeToken<List<OpenCountryRegionBean>>() {
                    }.getType());
            mainHandler.post(() -> {
                applyGlobalConfig(data);
                // An empty or missing server list keeps the current entries, whether built-in or
                // from an earlier load.
                if (!regions.isEmpty()) {
                    // Refilled in place rather than reassigned, so every holder of this final list
                    // sees the new entries.
                    openCountryRegionList.clear();
                    openCountryRegionList.addAll(regions);
                }
                // Counted only after the fields and list are written, so broadcast receivers read
                // the new values.
                finish.run();
            });
        });

        HttpUtil.doAsynchronousPostContext(appContext, AllUrl.getScreenSymptomRules(), new HashMap<>(), jsonObject -> {
            JSONObject data = jsonObject.getJSONObject("data");
            // getJSONArray throws when dataList is missing, so this answer never reaches finish
            // and the load ends without the broadcast or the callback.
            List<ScreenSymptomRulesBean> rules = gson.fromJson(data.getJSONArray("dataList").toString(),
                    new TypeToken<List<ScreenSymptomRulesBean>>() {
                    }.getType());
            mainHandler.post(() -> {
                // Refilled in place because the list reference is shared; unlike the country list,
                // an empty dataList here clears all rules.
                screenSymptomRulesList.clear();
                screenSymptomRulesList.addAll(rules);
                finish.run();
            });
        });
    }

    /**
     * Each field takes the server value or keeps its current one. The numeric opt calls use the
     * current value as the fallback, so a key whose text does not parse as a number also keeps the
     * old value.
     */
    private static void applyGlobalConfig(JSONObject data) {
        phone = optString(data, "phone", phone);
        serviceTermsUrl = optString(data, "serviceTermsUrl", serviceTermsUrl);
        privacyPolicyUrl = optString(data, "privacyPolicyUrl", privacyPolicyUrl);
        screenOperateGuideUrl = optString(data, "screenOperateGuideUrl", screenOperateGuideUrl);
        descriptionUrl = optString(data, "descriptionUrl", descriptionUrl);
        afterSaleOperateGuideUrl = optString(data, "afterSaleOperateGuideUrl", afterSaleOperateGuideUrl);
        afterSaleServicePolicyUrl = optString(data, "afterSaleServicePolicyUrl", afterSaleServicePolicyUrl);
        homeUrl = optString(data, "homeUrl", homeUrl);
        threeConcaveSignUrl = optString(data, "threeConcaveSignUrl", threeConcaveSignUrl);
        learnStudyUrl = optString(data, "learnStudyUrl", learnStudyUrl);
        slogan = optString(data, "slogan", slogan);
        shopStatus = data.optInt("shopStatus", shopStatus);
        customerRecordTime = data.optInt("customerRecordTime", customerRecordTime);
        doctorRecordTime = data.optInt("doctorRecordTime", doctorRecordTime);
        minScreenCount = data.optInt("minScreenCount", minScreenCount);
        environmentalCount = data.optInt("environmentalCount", environmentalCount);
        environmentalDuration = data.optLong("environmentalDuration", environmentalDuration);
        maxEnvironmentalVolume = data.optDouble("maxEnvironmentalVolume", maxEnvironmentalVolume);
    }

    /**
     * The string at key, or fallback when the key is missing or null.
     */
    private static String optString(JSONObject data, String key, String fallback) {
        // isNull is true both for an absent key and for a JSON null, so neither replaces the
        // fallback. Any other value is turned into its string form, e.g. the number 5 becomes "5".
        return data.isNull(key) ? fallback : data.optString(key);
    }

    /**
     * Mainland 86 first and Hong Kong 852 second, as the login and member screens expect, then
     * Macau and Taiwan. Built through Gson like the list from the server.
     */
    private List<OpenCountryRegionBean> defaultCountryRegions(Context context) {
        // Built as a Gson JsonArray and read with the same TypeToken as the server list, so the
        // built-in beans are filled the same way as loaded ones.
        JsonArray regions = new JsonArray();
        // Names come from string resources so they follow the app language; the codes carry no
        // "+", matching the server's.
        regions.add(region(context.getString(R.string.chinese_mainland), "86"));
        regions.add(region(context.getString(R.string.chinese_hong_kong), "852"));
        regions.add(region(context.getString(R.string.chinese_macau), "853"));
        regions.add(region(context.getString(R.string.chinese_taiwan), "886"));
        Type type = new TypeToken<List<OpenCountryRegionBean>>() {
        }.getType();
        return gson.fromJson(regions, type);
    }

    private static JsonObject region(String name, String code) {
        JsonObject region = new JsonObject();
        region.addProperty("name", name);
        region.addProperty("code", code);
        return region;
    }

    /**
     * Title and copy texts for a screening result. table 0 is the family wording, 1 the doctor
     * wording. Result types: -1 retest, 0 and 5 healthy, 1 low, 2 middle and 3 high risk, anything
     * else abnormal or not screened. The pulmonary and deep-breath texts carry the words PublicView
     * colors (正常, 异常, 疑似异常, 疑似异常偏正常, 疑似异常偏异常). Never null.
     */
    public static ScreenResultBean getScreenResult(Context context, int table, int screenResultType) {
        // A new bean on every call, so callers can change it without affecting other results.
        ScreenResultBean bean = new ScreenResultBean();
        bean.setScreenResultType(screenResultType);

        // The label ends with a full-width colon and each setter appends one status word, so all
        // five pulmonary texts share the same prefix.
        String lung = context.getString(R.string.pulmonary_respiration_sound) + "：";
        bean.setCopyTextForPulmonaryNormal(lung + "正常");
        bean.setCopyTextForPulmonaryAbnormal(lung + "异常");
        bean.setCopyTextForPulmonarySuspectedAbnormal(lung + "疑似异常");
        bean.setCopyTextForPulmonarySuspectedAbnormalSlightlyNormal(lung + "疑似异常偏正常");
        bean.setCopyTextForPulmonarySuspectedAbnormalSlightlyAbnormal(lung + "疑似异常偏异常");

        // Deep breath has only three texts; there is no slightly-normal or slightly-abnormal
        // variant as for the pulmonary sound.
        String breath = context.getString(R.string.respiratory_rate) + "：";
        bean.setCopyTextForDeepBreathStatusNormal(breath + "正常");
        bean.setCopyTextForDeepBreathStatusAbnormal(breath + "异常");
        bean.setCopyTextForDeepBreathSuspectedAbnormal(breath + "疑似异常");

        // Any table other than 1, not only 0, gets the family wording.
        boolean doctor = table == 1;
        switch (screenResultType) {
            case -1:
                bean.setTitle(context.getString(R.string.rescreening_again));
                bean.setCopyText(doctor ? "录音质量不符合分析要求，请重新采集肺音。"
                        : "本次录音不符合分析要求，请按操作指引重新筛查。");
                break;
            case 0:
            // Example: type 5 with table 1 gives the no_danger title and the doctor routine
            // follow-up text, exactly as type 0 does.
            case 5:
                bean.setTitle(context.getString(R.string.no_danger));
                bean.setCopyText(doctor ? "本次筛查未见明显风险，建议常规随访。"
                        : "本次筛查未发现肺炎风险，请继续保持良好的生活习惯，注意防寒保暖。");
                break;
            case 1:
                bean.setTitle(context.getString(R.string.pneumonia_related));
                bean.setCopyText(doctor ? "提示肺炎相关低风险，建议结合临床症状观察随访。"
                        : "存在较低的肺炎相关风险，建议在家密切观察孩子的呼吸和精神状态，如有加重请及时就医。");
                break;
            case 2:
                bean.setTitle(context.getString(R.string.bronchitis_risk));
                bean.setCopyText(doctor ? "提示支气管炎风险，建议结合临床进一步检查。"
                        : "存在支气管炎风险，建议及时咨询医生，必要时到医院就诊。");
                break;
            case 3:
                bean.setTitle(context.getString(R.string.pneumonia_risk));
                bean.setCopyText(doctor ? "提示肺炎高风险，建议尽快结合胸部影像等检查明确诊断。"
                        : "存在较高的肺炎风险，建议尽快到医院就诊。");
                break;
            // Covers 4 and anything outside -1 to 5, e.g. 7 or -2.
            default:
                bean.setTitle(context.getString(R.string.exception_found));
                bean.setCopyText(doctor ? "筛查结果不完整，建议结合临床综合判断。"
                        : "本次筛查结果不完整，建议咨询医生或重新筛查。");
                break;
        }
        return bean;
    }
}
