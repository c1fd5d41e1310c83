// Part of the stand-in server (see StandInServer): symptom rules, lung-sound analysis, reports, records, remote auscultation and evaluations.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.server.PeopleRoutes.Member;
import standin.server.StandInServer.ApiError;
import standin.server.StandInServer.Call;
import standin.server.Store.User;

/**
 * The screening part of the server. Create this class once per server: it creates PeopleRoutes
 * (members, family doctors, fans) itself and keeps the screenings of those members.
 * <p>
 * /screen/analysis runs LungSoundAnalyzer on the uploaded WAV and remembers the verdict per
 * object key; reports and edits use these verdicts (not the types the app sends back), so a voice
 * the server never analysed counts as failed.
 * <p>
 * The report rule (screenResultType and its parts):
 * <ul>
 * <li>n = positions analysed as lung sound (0/1/2). Fewer than 6 → -1 "retest" with a reportText
 * naming the count; nothing is stored.</li>
 * <li>Lung sounds (voiceResultType): 3 or more abnormal positions → 3 异常; 1-2 abnormal → 5
 * 疑似异常偏异常; none abnormal but 3 or more warnings → 2 疑似异常; 1-2 warnings → 4 疑似异常偏正常;
 * else 1 正常.</li>
 * <li>Breathing rate: the manual count (symptom breathCount, per minute) when given, else
 * breathCycleAvg, the mean breathCycle of the analysed positions. The limit is the WHO fast
 * breathing limit for the age (under 2 months 60, under 12 months 50, under 5 years 40, else 30;
 * 40 when the age is unknown). deepBreathResultType 3 异常 when the rate is 10 or more over the limit,
 * or at the limit and the doctor ticked deepBreathStatus; 2 疑似异常 when at the limit or
 * deepBreathStatus is ticked; else 1 正常.</li>
 * <li>Points: lung 3 (3+ abnormal) / 2 (1-2 abnormal) / 1 (warnings only); rate 2 (type 3) / 1
 * (type 2); a danger sign ticked (三凹征, 口唇发绀, 鼻翼扇动) 3; each other ticked symptom (fever,
 * high fever, cough, wet cough, wheeze, poor spirit, poor feeding) 1, at most 3. Total 0 → 0 no
 * risk, 1-2 → 1 low, 3-4 → 2 middle, 5 or more → 3 high.</li>
 * </ul>
 * The prefix's breath check: without a count, deepBreathStatus is true when breathCycleAvg is 0 or
 * at the age limit; with a count (breathCount), it is true when the count looks wrong (under 10,
 * over 100, or more than 40 % away from breathCycleAvg), which makes the app offer a recount.
 * <p>
 * A questionnaire report (screenType 1) may be edited until 24 hours after the screening
 * (canEditLastTimeLimit); a quick one (screenType 2) gets the screening time itself, so never.
 */
public class ScreeningRoutes {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter EVALUATE_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    static final int MIN_POSITIONS = 6;
    static final int EDIT_HOURS = 24;
    private static final String[] DANGER_SIGNS = {"threeConcaveSign", "cyanosis", "nasalFlaring"};
    private static final String[] SYMPTOMS = {"fever", "highFever", "cough", "wheeze", "poorSpirit", "poorFeeding"};
    /** coughType value of a wet cough. */
    private static final int WET_COUGH = 2;

    /** The server's verdict on one uploaded recording. */
    private static class Analysis {
        final int id;
        final int ownerId;
        final String key;
        final String md5;
        final LungSoundAnalyzer.Result result;

        Analysis(int id, int ownerId, String key, String md5, LungSoundAnalyzer.Result result) {
            this.id = id;
            this.ownerId = ownerId;
            this.key = key;
            this.md5 = md5;
            this.result = result;
        }
    }

    private static class Verdict {
        int screenResultType;
        String reportText = "";
        int voiceResultType;
        String voiceResultText = "";
        int deepBreathResultType;
        String deepBreathResultText = "";
        int breathCycleAvg;
    }

    private static class Screening {
        final int id;
        final int ownerId;
        final boolean doctor;
        final LocalDateTime time;
        final LocalDateTime editLimit;
        final int screenType;
        int memberId;
        String patientName = "";
        int patientSexType;
        String patientAge = "";
        String deviceNo;
        Map<String, Integer> symptom;
        /** index → analysis. */
        TreeMap<Integer, Analysis> voices;
        Verdict verdict;
        int editCount;
        JsonObject evaluation;

        Screening(int id, User owner, int screenType, LocalDateTime time) {
            this.id = id;
            this.ownerId = owner.userId;
            this.doctor = owner.userType == Store.DOCTOR;
            this.screenType = screenType;
            this.time = time;
            this.editLimit = screenType == 1 ? time.plusHours(EDIT_HOURS) : time;
        }
    }

    /** A family's request for a doctor's opinion on a screening. */
    private static class Remote {
        final int id;
        final int screeningId;
        final int familyUserId;
        final int doctorId;
        final LocalDateTime time;

        Remote(int id, int screeningId, int familyUserId, int doctorId, LocalDateTime time) {
            this.id = id;
            this.screeningId = screeningId;
            this.familyUserId = familyUserId;
            this.doctorId = doctorId;
            this.time = time;
        }
    }

    /** A symptom rule as the app's ScreenSymptomRulesBean reads it. */
    private static class Rule {
        final String field;
        final String name;
        final int type;
        final int userType;
        final String[] tips;
        final String[][] conditions;
        final String[][] params;

        Rule(String field, String name, int type, int userType, String[] tips, String[][] conditions, String[][] params) {
            this.field = field;
            this.name = name;
            this.type = type;
            this.userType = userType;
            this.tips = tips;
            this.conditions = conditions;
            this.params = params;
        }
    }

    private static final String[][] NONE = {};

    /**
     * The questionnaire, in the order the app shows it. Items without conditions show at once; a
     * condition {field, value, superField} shows an item while field has that value, placed after
     * superField. deepBreathStatus (doctors) and breathCount (families) are put on the list by the
     * app when the breath check asks for them, so their only conditions are on themselves.
     */
    private static final Rule[] RULES = {
            new Rule("fever", "发热（体温≥37.5℃）", 1, 0, null, NONE, NONE),
            new Rule("highFever", "高热（≥39℃）或发热超过3天", 1, 0, null,
                    new String[][]{{"fever", "1", "fever"}}, NONE),
            new Rule("cough", "咳嗽", 1, 0, null, NONE, NONE),
            new Rule("coughType", "咳嗽性质", 2, 0, null,
                    new String[][]{{"cough", "1", "cough"}}, new String[][]{{"干咳", "1"}, {"有痰", "2"}}),
            new Rule("wheeze", "喘息或喉中有痰鸣声", 1, 0, null, NONE, NONE),
            new Rule("threeConcaveSign", "三凹征（吸气时胸骨上窝、锁骨上窝、肋间隙凹陷）", 1, 0,
                    new String[]{"什么是三凹征？点击观看视频", "1"}, NONE, NONE),
            new Rule("poorSpirit", "精神差、嗜睡或烦躁不安", 1, 1, null, NONE, NONE),
            new Rule("poorFeeding", "拒食、拒奶或频繁呕吐", 1, 1, null, NONE, NONE),
            new Rule("cyanosis", "口唇或甲床发绀", 1, 2, null, NONE, NONE),
            new Rule("nasalFlaring", "鼻翼扇动", 1, 2, null, NONE, NONE),
            new Rule("deepBreathStatus", "呼吸频率增快", 1, 2, new String[]{"呼吸频率异常", "0"},
                    new String[][]{{"deepBreathStatus", "1", null}, {"deepBreathStatus", "0", null}}, NONE),
            new Rule("breathCount", "每分钟呼吸次数", 3, 1, new String[]{"点击开始数呼吸次数", "0"},
                    new String[][]{{"breathCount", "1", null}}, NONE),
    };

    public final PeopleRoutes people;
    private final StandInServer server;
    private final Map<String, Analysis> analyses = new HashMap<>();
    /** Oldest first. */
    private final List<Screening> screenings = new ArrayList<>();
    private final List<Remote> remotes = new ArrayList<>();
    private int nextAnalysisId = 1;
    private int nextScreeningId = 1;
    private int nextRemoteId = 1;
    /** The time of screenings and edit checks; tests may replace it. */
    public Clock clock = Clock.systemDefaultZone();

    public ScreeningRoutes(StandInServer server) {
        this.server = server;
        this.people = new PeopleRoutes(server);
        people.memberDeleted = member -> {
            for (Screening screening : new ArrayList<>(screenings)) {
                if (!screening.doctor && screening.memberId == member.id) {
                    remove(screening);
                }
            }
        };

        server.on("/config/screenSymptomRules", false, call -> {
            JsonObject data = new JsonObject();
            data.add("dataList", rulesJson());
            return data;
        });
        server.on("/screen/analysis", true, this::analysis);

        server.on("/v2/customer/screen/report/prefix", true, call -> {
            Member member = people.member(PeopleRoutes.role(call, Store.FAMILY), PeopleRoutes.number(call, "customerFamilyId"));
            return prefix(call, ageMonths(member, LocalDate.now(clock)));
        });
        server.on("/v2/doctor/screen/report/prefix", true, call -> {
            PeopleRoutes.role(call, Store.DOCTOR);
            return prefix(call, ageMonths(patientAge(call)));
        });
        server.on("/v2/customer/screen/report", true, call -> {
            User user = PeopleRoutes.role(call, Store.FAMILY);
            Member member = people.member(user, PeopleRoutes.number(call, "customerFamilyId"));
            Screening screening = new Screening(nextScreeningId, user, screenType(call), LocalDateTime.now(clock));
            screening.memberId = member.id;
            return report(call, screening, ageMonths(member, screening.time.toLocalDate()));
        });
        server.on("/v2/doctor/screen/report", true, call -> {
            User user = PeopleRoutes.role(call, Store.DOCTOR);
            Screening screening = new Screening(nextScreeningId, user, screenType(call), LocalDateTime.now(clock));
            patient(call, screening);
            return report(call, screening, ageMonths(screening.patientAge));
        });
        server.on("/v2/customer/screen/record/edit", true, call -> {
            Screening screening = editable(call, Store.FAMILY);
            if (PeopleRoutes.number(call, "customerFamilyId") != screening.memberId) {
                throw new ApiError(400, "受测者与记录不符");
            }
            return edit(call, screening, ageMonths(member(screening), screening.time.toLocalDate()), () -> {
            });
        });
        server.on("/v2/doctor/screen/record/edit", true, call -> {
            Screening screening = editable(call, Store.DOCTOR);
            Screening patient = new Screening(0, call.user, 1, screening.time);
            patient(call, patient);
            return edit(call, screening, ageMonths(patient.patientAge), () -> {
                screening.patientName = patient.patientName;
                screening.patientSexType = patient.patientSexType;
                screening.patientAge = patient.patientAge;
            });
        });

        server.on("/v2/customer/screen/record/list", true, call -> {
            User user = PeopleRoutes.role(call, Store.FAMILY);
            String familyId = call.str("familyId");
            Integer memberId = familyId == null || familyId.trim().isEmpty() ? null
                    : people.member(user, PeopleRoutes.number(call, "familyId")).id;
            LocalDate[] range = dateRange(call);
            List<JsonElement> rows = new ArrayList<>();
            for (int i = screenings.size() - 1; i >= 0; i--) {
                Screening screening = screenings.get(i);
                if (!screening.doctor && screening.ownerId == user.userId && (memberId == null || memberId == screening.memberId)
                        && inRange(screening, range)) {
                    rows.add(reportJson(screening));
                }
            }
            return PeopleRoutes.page(rows, call);
        });
        server.on("/v2/doctor/screen/record/list", true, call -> {
            User user = PeopleRoutes.role(call, Store.DOCTOR);
            String name = call.str("patientName") == null ? "" : call.str("patientName").trim();
            LocalDate[] range = dateRange(call);
            List<JsonElement> rows = new ArrayList<>();
            for (int i = screenings.size() - 1; i >= 0; i--) {
                Screening screening = screenings.get(i);
                if (screening.doctor && screening.ownerId == user.userId && screening.patientName.contains(name)
                        && inRange(screening, range)) {
                    rows.add(reportJson(screening));
                }
            }
            return PeopleRoutes.page(rows, call);
        });
        server.on("/v2/customer/screen/record/detail", true, call -> reportJson(own(call, Store.FAMILY, "screenId")));
        server.on("/v2/doctor/screen/record/detail", true, call -> reportJson(own(call, Store.DOCTOR, "screenId")));
        server.on("/customer/screen/record/del", true, call -> {
            remove(own(call, Store.FAMILY, "id"));
            return null;
        });
        server.on("/doctor/screen/record/del", true, call -> {
            remove(own(call, Store.DOCTOR, "id"));
            return null;
        });

        server.on("/customer/screen/record/askHelp", true, call -> {
            Screening screening = own(call, Store.FAMILY, "screenId");
            int doctorId = PeopleRoutes.number(call, "userId");
            User doctor = server.store.user(doctorId);
            if (doctor == null || doctor.userType != Store.DOCTOR) {
                throw new ApiError(404, "医生不存在");
            }
            if (!people.isFamilyDoctor(call.user.userId, doctorId)) {
                throw new ApiError(403, "该医生还不是您的家庭医生");
            }
            for (Remote remote : remotes) {
                if (remote.screeningId == screening.id && remote.doctorId == doctorId) {
                    throw new ApiError(1301, "已向该医生求助，请耐心等待");
                }
            }
            remotes.add(new Remote(nextRemoteId, screening.id, call.user.userId, doctorId, LocalDateTime.now(clock)));
            server.push(doctorId, 1, nextRemoteId++, "您有一条新的远程听诊求助");
            return null;
        });
        server.on("/v2/doctor/remote/list", true, call -> {
            User user = PeopleRoutes.role(call, Store.DOCTOR);
            List<JsonElement> rows = new ArrayList<>();
            for (int i = remotes.size() - 1; i >= 0; i--) {
                Remote remote = remotes.get(i);
                User family = server.store.user(remote.familyUserId);
                if (remote.doctorId == user.userId && family != null) {
                    JsonObject row = remoteJson(remote);
                    row.addProperty("name", family.nickname);
                    rows.add(row);
                }
            }
            return PeopleRoutes.page(rows, call);
        });
        server.on("/v2/doctor/remote/detail/*", true, call -> {
            if (!call.tail.matches("\\d{1,9}")) {
                throw new ApiError(404, "求助记录不存在");
            }
            int id = Integer.parseInt(call.tail);
            if (PeopleRoutes.optionalNumber(call, "remoteId", id) != id) {
                throw new ApiError(400, "参数有误 remoteId");
            }
            return remoteJson(ownRemote(call, id));
        });
        server.on("/doctor/remote/del", true, call -> {
            remotes.remove(ownRemote(call, PeopleRoutes.number(call, "id")));
            return null;
        });

        server.on("/doctor/screen/record/evaluate/get", true, call -> {
            Screening screening = own(call, Store.DOCTOR, "screenId");
            return screening.evaluation == null ? new JsonPrimitive("") : screening.evaluation;
        });
        server.on("/doctor/screen/record/evaluate/do", true, call -> {
            Screening screening = own(call, Store.DOCTOR, "screenId");
            if (screening.evaluation != null) {
                throw new ApiError(1302, "该报告已评价");
            }
            int accurate = PeopleRoutes.number(call, "accurateStatus");
            if (accurate != 0 && accurate != 1) {
                throw new ApiError(400, "参数有误 accurateStatus");
            }
            JsonArray medical = images(call, "medicalUrlList");
            if (medical.isEmpty()) {
                throw new ApiError(400, "请上传门诊病历");
            }
            JsonObject evaluation = new JsonObject();
            evaluation.add("medicalUrlList", medical);
            evaluation.add("resultUrlList", images(call, "resultUrlList"));
            evaluation.addProperty("accurateStatus", accurate);
            evaluation.addProperty("remark", call.str("remark") == null ? "" : call.str("remark"));
            LocalDateTime time;
            try {
                time = LocalDateTime.parse(call.required("createTime"), EVALUATE_TIME);
            } catch (DateTimeParseException e) {
                throw new ApiError(400, "参数有误 createTime");
            }
            evaluation.addProperty("createTime", time.format(TIME));
            screening.evaluation = evaluation;
            return null;
        });
    }

    /** Checks the uploaded WAV against its MD5, analyses it and answers the VoiceBean. */
    private Object analysis(Call call) throws ApiError {
        String key = objectKey(call.required("voiceUrl"));
        int index = position(PeopleRoutes.number(call, "index"));
        String md5 = call.required("voiceMD5");
        if (!key.startsWith("pulmonary/" + call.user.userId + "/")) {
            throw new ApiError(403, "无权分析该录音");
        }
        byte[] wav = server.object(key);
        if (wav == null) {
            throw new ApiError(404, "录音文件不存在，请重新上传");
        }
        String actual = StandInServer.md5(wav);
        if (!actual.equalsIgnoreCase(md5)) {
            throw new ApiError(1303, "录音文件校验失败，请重新上传");
        }
        LungSoundAnalyzer.Result result;
        try {
            result = LungSoundAnalyzer.analyse(wav);
        } catch (LungSoundAnalyzer.BadWavException e) {
            throw new ApiError(1304, e.getMessage());
        }
        Analysis analysis = new Analysis(nextAnalysisId++, call.user.userId, key, actual, result);
        analyses.put(key, analysis);
        return voiceJson(index, analysis);
    }

    private JsonObject prefix(Call call, double ageMonths) throws ApiError {
        TreeMap<Integer, Analysis> voices = voices(call);
        int average = breathCycleAvg(voices);
        boolean status;
        String count = call.str("breathCount");
        if (count == null && call.body.has("symptom") && call.body.get("symptom").isJsonObject()) {
            JsonElement value = call.body.getAsJsonObject("symptom").get("breathCount");
            count = value == null || value.isJsonNull() ? null : value.getAsString();
        }
        if (count == null) {
            status = average == 0 || average >= breathLimit(ageMonths);
        } else {
            if (!count.trim().matches("\\d{1,4}")) {
                throw new ApiError(400, "参数有误 breathCount");
            }
            int perMinute = Integer.parseInt(count.trim());
            status = perMinute < 10 || perMinute > 100 || (average > 0 && Math.abs(perMinute - average) > 0.4 * average);
        }
        JsonObject breath = new JsonObject();
        breath.addProperty("deepBreathStatus", status);
        breath.addProperty("breathCycleAvg", average);
        JsonObject data = new JsonObject();
        data.add("breath", breath);
        return data;
    }

    /** Judges and, unless it is a retest, stores a new screening. */
    private JsonObject report(Call call, Screening screening, double ageMonths) throws ApiError {
        screening.deviceNo = call.str("deviceNo");
        screening.symptom = symptoms(call, screening.screenType, call.user.userType);
        screening.voices = voices(call);
        screening.verdict = judge(screening.voices, screening.symptom, ageMonths);
        if (screening.verdict.screenResultType != -1) {
            nextScreeningId++;
            screenings.add(screening);
        }
        return resultJson(screening.verdict, screening.verdict.screenResultType == -1 ? 0 : screening.id);
    }

    /**
     * Judges the edited answers again and stores them with the changes of apply; a retest verdict
     * leaves the record as it was.
     */
    private JsonObject edit(Call call, Screening screening, double ageMonths, Runnable apply) throws ApiError {
        if (screenType(call) != 1) {
            throw new ApiError(400, "参数有误 screenType");
        }
        Map<String, Integer> symptom = symptoms(call, 1, call.user.userType);
        TreeMap<Integer, Analysis> voices = voices(call);
        Verdict verdict = judge(voices, symptom, ageMonths);
        if (verdict.screenResultType != -1) {
            screening.symptom = symptom;
            screening.voices = voices;
            screening.verdict = verdict;
            screening.deviceNo = call.str("deviceNo");
            screening.editCount++;
            apply.run();
        }
        return resultJson(verdict, screening.id);
    }

    /** The record being edited: the caller's own questionnaire record inside its edit window. */
    private Screening editable(Call call, int userType) throws ApiError {
        Screening screening = own(call, userType, "screenId");
        if (screening.screenType != 1) {
            throw new ApiError(1305, "快速筛查记录不能修改");
        }
        if (!LocalDateTime.now(clock).isBefore(screening.editLimit)) {
            throw new ApiError(1306, "已超过可修改时间（筛查后" + EDIT_HOURS + "小时内可修改）");
        }
        return screening;
    }

    private Verdict judge(TreeMap<Integer, Analysis> voices, Map<String, Integer> symptom, double ageMonths) {
        Verdict verdict = new Verdict();
        int analysed = 0;
        int abnormal = 0;
        int warning = 0;
        for (Analysis analysis : voices.values()) {
            int type = analysis.result.type;
            if (type != LungSoundAnalyzer.NOT_LUNG) {
                analysed++;
            }
            if (type == LungSoundAnalyzer.ABNORMAL) {
                abnormal++;
            } else if (type == LungSoundAnalyzer.WARNING) {
                warning++;
            }
        }
        verdict.breathCycleAvg = breathCycleAvg(voices);
        if (analysed < MIN_POSITIONS) {
            verdict.screenResultType = -1;
            verdict.reportText = "本次仅" + analysed + "个部位采集到有效肺音（至少需要" + MIN_POSITIONS
                    + "个），请在安静环境中让孩子保持平静，重新采集未通过的部位。";
            return verdict;
        }

        int points;
        if (abnormal >= 3) {
            verdict.voiceResultType = 3;
            points = 3;
        } else if (abnormal > 0) {
            verdict.voiceResultType = 5;
            points = 2;
        } else if (warning >= 3) {
            verdict.voiceResultType = 2;
            points = 1;
        } else if (warning > 0) {
            verdict.voiceResultType = 4;
            points = 1;
        } else {
            verdict.voiceResultType = 1;
            points = 0;
        }
        verdict.voiceResultText = abnormal + warning == 0 ? analysed + "个部位未见异常"
                : analysed + "个部位中异常" + abnormal + "个、可疑" + warning + "个";

        int manual = symptom.getOrDefault("breathCount", 0);
        int rate = manual > 0 ? manual : verdict.breathCycleAvg;
        int limit = breathLimit(ageMonths);
        boolean confirmed = symptom.getOrDefault("deepBreathStatus", 0) == 1;
        if (rate >= limit + 10 || (rate >= limit && confirmed)) {
            verdict.deepBreathResultType = 3;
            points += 2;
        } else if (rate >= limit || confirmed) {
            verdict.deepBreathResultType = 2;
            points += 1;
        } else {
            verdict.deepBreathResultType = 1;
        }
        verdict.deepBreathResultText = rate > 0 ? "呼吸频率" + rate + "次/分钟（参考上限" + limit + "次/分钟）" : "未测得呼吸频率";

        for (String sign : DANGER_SIGNS) {
            if (symptom.getOrDefault(sign, 0) == 1) {
                points += 3;
                break;
            }
        }
        int others = symptom.getOrDefault("coughType", 0) == WET_COUGH ? 1 : 0;
        for (String field : SYMPTOMS) {
            others += symptom.getOrDefault(field, 0) == 1 ? 1 : 0;
        }
        points += Math.min(3, others);
        verdict.screenResultType = points == 0 ? 0 : points <= 2 ? 1 : points <= 4 ? 2 : 3;
        return verdict;
    }

    /** Mean breathCycle of the positions analysed as lung sound with a rhythm; 0 when none. */
    private static int breathCycleAvg(TreeMap<Integer, Analysis> voices) {
        int sum = 0;
        int count = 0;
        for (Analysis analysis : voices.values()) {
            if (analysis.result.type != LungSoundAnalyzer.NOT_LUNG && analysis.result.breathCycle > 0) {
                sum += analysis.result.breathCycle;
                count++;
            }
        }
        return count == 0 ? 0 : Math.round(sum / (float) count);
    }

    /** WHO fast-breathing limit per minute for the age in months (negative: unknown). */
    private static int breathLimit(double ageMonths) {
        if (ageMonths < 0) {
            return 40;
        }
        return ageMonths < 2 ? 60 : ageMonths < 12 ? 50 : ageMonths < 60 ? 40 : 30;
    }

    private static double ageMonths(Member member, LocalDate on) {
        Period age = Period.between(LocalDate.parse(member.birthday), on);
        return age.toTotalMonths() + age.getDays() / 30.0;
    }

    /** From "y,m,d"; -1 for "". */
    private static double ageMonths(String patientAge) {
        if (patientAge.isEmpty()) {
            return -1;
        }
        String[] parts = patientAge.split(",");
        return Integer.parseInt(parts[0]) * 12 + Integer.parseInt(parts[1]) + Integer.parseInt(parts[2]) / 30.0;
    }

    /** patientAge as "y,m,d" (blank parts 0), or "" when not given. */
    private static String patientAge(Call call) throws ApiError {
        String age = call.str("patientAge") == null ? "" : call.str("patientAge").trim();
        if (age.isEmpty()) {
            return "";
        }
        String[] parts = age.split(",", -1);
        if (parts.length != 3) {
            throw new ApiError(400, "年龄格式有误");
        }
        int[] numbers = new int[3];
        for (int i = 0; i < 3; i++) {
            String part = parts[i].trim();
            if (!part.isEmpty() && !part.matches("\\d{1,3}")) {
                throw new ApiError(400, "年龄格式有误");
            }
            numbers[i] = part.isEmpty() ? 0 : Integer.parseInt(part);
        }
        if (numbers[0] > 18 || numbers[1] > 11 || numbers[2] > 31) {
            throw new ApiError(400, "年龄格式有误");
        }
        return numbers[0] + "," + numbers[1] + "," + numbers[2];
    }

    /** The doctor's patient: name, sex (1 male, 2 female, left out when unknown) and age. */
    private static void patient(Call call, Screening screening) throws ApiError {
        String name = call.required("patientName");
        if (name.length() > 20) {
            throw new ApiError(400, "称谓不能超过20个字");
        }
        int sex = PeopleRoutes.optionalNumber(call, "patientSexType", 0);
        if (sex < 0 || sex > 2) {
            throw new ApiError(400, "参数有误 patientSexType");
        }
        screening.patientAge = patientAge(call);
        screening.patientName = name;
        screening.patientSexType = sex;
    }

    private static int screenType(Call call) throws ApiError {
        int type = PeopleRoutes.number(call, "screenType");
        if (type != 1 && type != 2) {
            throw new ApiError(400, "参数有误 screenType");
        }
        return type;
    }

    /**
     * The symptom answers as ints, checked against the rules: yes/no 0 or 1, a two-option answer
     * one of its values, a count 0-200. A quick screening has none.
     */
    private static Map<String, Integer> symptoms(Call call, int screenType, int userType) throws ApiError {
        Map<String, Integer> symptom = new LinkedHashMap<>();
        JsonElement element = call.body.get("symptom");
        if (element != null && !element.isJsonNull() && !element.isJsonObject()) {
            throw new ApiError(400, "参数有误 symptom");
        }
        JsonObject answers = element == null || element.isJsonNull() ? new JsonObject() : element.getAsJsonObject();
        if (screenType == 2 && answers.size() > 0) {
            throw new ApiError(400, "快速筛查不含症状问卷");
        }
        for (Rule rule : RULES) {
            JsonElement value = answers.get(rule.field);
            if (value == null || value.isJsonNull()) {
                continue;
            }
            String text = value.isJsonPrimitive() ? value.getAsString().trim() : "";
            if (!text.matches("-?\\d{1,4}") || (rule.userType != 0 && rule.userType != userType)) {
                throw new ApiError(400, "症状“" + rule.name + "”的回答有误");
            }
            int answer = Integer.parseInt(text);
            boolean valid = rule.type == 1 ? answer == 0 || answer == 1 : rule.type == 3 ? answer >= 0 && answer <= 200 : false;
            for (String[] param : rule.params) {
                valid |= param[1].equals(String.valueOf(answer));
            }
            if (!valid) {
                throw new ApiError(400, "症状“" + rule.name + "”的回答有误");
            }
            symptom.put(rule.field, answer);
        }
        for (String field : answers.keySet()) {
            if (!symptom.containsKey(field) && !answers.get(field).isJsonNull()) {
                throw new ApiError(400, "未知的症状项 " + field);
            }
        }
        return symptom;
    }

    /**
     * The voiceList by position, each with the server's own analysis of its recording. Voices the
     * server has not analysed (a failed analysis) are left out; someone else's recording or an
     * MD5 that differs from the analysed file is refused.
     */
    private TreeMap<Integer, Analysis> voices(Call call) throws ApiError {
        JsonElement list = call.body.get("voiceList");
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().isEmpty()) {
            throw new ApiError(400, "请先完成肺音采集");
        }
        TreeMap<Integer, Analysis> voices = new TreeMap<>();
        for (JsonElement item : list.getAsJsonArray()) {
            if (!item.isJsonObject()) {
                throw new ApiError(400, "参数有误 voiceList");
            }
            Call voice = new Call(item.getAsJsonObject(), call.user, "");
            int index = position(PeopleRoutes.number(voice, "index"));
            String url = voice.str("voiceUrl");
            Analysis analysis = url == null ? null : analyses.get(objectKey(url));
            if (analysis == null) {
                continue;
            }
            if (analysis.ownerId != call.user.userId) {
                throw new ApiError(403, "无权使用该录音");
            }
            String md5 = voice.str("voiceMD5");
            if (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(analysis.md5)) {
                throw new ApiError(1303, "录音文件校验失败，请重新录制");
            }
            voices.put(index, analysis);
        }
        return voices;
    }

    private static int position(int index) throws ApiError {
        if (index < 0 || index > 7) {
            throw new ApiError(400, "参数有误 index");
        }
        return index;
    }

    /** The object key of an uploaded file, whether sent as the key or as its full URL. */
    private String objectKey(String voiceUrl) {
        String prefix = server.objectUrl("x");
        prefix = prefix.substring(0, prefix.length() - 1);
        return voiceUrl.startsWith(prefix) ? voiceUrl.substring(prefix.length()) : voiceUrl;
    }

    /** The caller's own screening named by the key, refused when missing or someone else's. */
    private Screening own(Call call, int userType, String key) throws ApiError {
        User user = PeopleRoutes.role(call, userType);
        int id = PeopleRoutes.number(call, key);
        for (Screening screening : screenings) {
            if (screening.id == id) {
                if (screening.ownerId != user.userId) {
                    throw new ApiError(403, "无权访问该记录");
                }
                return screening;
            }
        }
        throw new ApiError(404, "记录不存在");
    }

    private Remote ownRemote(Call call, int id) throws ApiError {
        User user = PeopleRoutes.role(call, Store.DOCTOR);
        for (Remote remote : remotes) {
            if (remote.id == id && server.store.user(remote.familyUserId) != null) {
                if (remote.doctorId != user.userId) {
                    throw new ApiError(403, "无权访问该求助记录");
                }
                return remote;
            }
        }
        throw new ApiError(404, "求助记录不存在");
    }

    /** Drops a screening with its remote requests. */
    private void remove(Screening screening) {
        screenings.remove(screening);
        remotes.removeIf(remote -> remote.screeningId == screening.id);
    }

    /** Members are deleted with their screenings, so a family screening's member exists. */
    private Member member(Screening screening) throws ApiError {
        User owner = server.store.user(screening.ownerId);
        if (owner == null) {
            throw new ApiError(404, "筛查记录不存在");
        }
        return people.member(owner, screening.memberId);
    }

    /** startDate and endDate ("yyyy-MM-dd", both optional and inclusive). */
    private static LocalDate[] dateRange(Call call) throws ApiError {
        LocalDate[] range = new LocalDate[2];
        String[] keys = {"startDate", "endDate"};
        for (int i = 0; i < 2; i++) {
            String value = call.str(keys[i]);
            if (value != null && !value.trim().isEmpty()) {
                try {
                    range[i] = LocalDate.parse(value.trim(), DAY);
                } catch (DateTimeParseException e) {
                    throw new ApiError(400, "日期格式有误");
                }
            }
        }
        if (range[0] != null && range[1] != null && range[0].isAfter(range[1])) {
            throw new ApiError(400, "开始日期不能晚于结束日期");
        }
        return range;
    }

    private static boolean inRange(Screening screening, LocalDate[] range) {
        LocalDate day = screening.time.toLocalDate();
        return (range[0] == null || !day.isBefore(range[0])) && (range[1] == null || !day.isAfter(range[1]));
    }

    private JsonArray images(Call call, String key) throws ApiError {
        JsonElement element = call.body.get(key);
        JsonArray urls = new JsonArray();
        if (element == null || element.isJsonNull()) {
            return urls;
        }
        if (!element.isJsonArray() || element.getAsJsonArray().size() > 9) {
            throw new ApiError(400, "参数有误 " + key);
        }
        for (JsonElement item : element.getAsJsonArray()) {
            String image = item.isJsonPrimitive() ? objectKey(item.getAsString()) : "";
            if (server.object(image) == null) {
                throw new ApiError(404, "图片未上传成功，请重新上传");
            }
            urls.add(server.objectUrl(image));
        }
        return urls;
    }

    private static JsonObject resultJson(Verdict verdict, int screenId) {
        JsonObject data = new JsonObject();
        data.addProperty("screenResultType", verdict.screenResultType);
        data.addProperty("reportText", verdict.reportText);
        data.addProperty("screenId", screenId);
        data.addProperty("voiceResultType", verdict.voiceResultType);
        data.addProperty("voiceResultText", verdict.voiceResultText);
        data.addProperty("deepBreathResultType", verdict.deepBreathResultType);
        data.addProperty("deepBreathResultText", verdict.deepBreathResultText);
        return data;
    }

    private JsonObject voiceJson(int index, Analysis analysis) {
        JsonObject voice = new JsonObject();
        voice.addProperty("voiceId", analysis.id);
        voice.addProperty("voiceUrl", server.objectUrl(analysis.key));
        voice.addProperty("index", index);
        voice.addProperty("analysisResultType", analysis.result.type);
        voice.addProperty("analysisResultText", analysis.result.text);
        voice.addProperty("breathCycle", analysis.result.breathCycle);
        voice.addProperty("voiceMD5", analysis.md5);
        voice.addProperty("voiceTimeDuration", analysis.result.seconds);
        voice.addProperty("recordTime", analysis.result.seconds);
        voice.addProperty("recordDuration", 0);
        voice.addProperty("play", 0);
        return voice;
    }

    /** A screening as the app's ReportBean reads it. */
    private JsonObject reportJson(Screening screening) throws ApiError {
        String name = screening.patientName;
        String age = screening.patientAge;
        int sex = screening.patientSexType;
        if (!screening.doctor) {
            Member member = member(screening);
            name = member.name;
            Period period = Period.between(LocalDate.parse(member.birthday), screening.time.toLocalDate());
            age = period.getYears() + "," + period.getMonths() + "," + period.getDays();
            sex = member.sexType == 2 ? 1 : 2;
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", screening.id);
        data.addProperty("screenId", screening.id);
        data.addProperty("userId", screening.ownerId);
        data.addProperty("familyId", screening.doctor ? 0 : screening.memberId);
        data.addProperty("name", name);
        data.addProperty("familyName", name);
        data.addProperty("patientId", "");
        data.addProperty("patientName", name);
        data.addProperty("patientSexType", sex);
        data.addProperty("patientAge", age);
        data.addProperty("date", screening.time.format(TIME));
        data.addProperty("screenDate", screening.time.format(TIME));
        data.addProperty("receiveDate", "");
        data.addProperty("screenType", screening.screenType);
        data.addProperty("screenResultType", screening.verdict.screenResultType);
        data.addProperty("voiceResultType", screening.verdict.voiceResultType);
        data.addProperty("voiceResultText", screening.verdict.voiceResultText);
        data.addProperty("deepBreathResultType", screening.verdict.deepBreathResultType);
        data.addProperty("deepBreathResultText", screening.verdict.deepBreathResultText);
        data.addProperty("breathCycleAvg", screening.verdict.breathCycleAvg);
        data.addProperty("editCount", screening.editCount);
        data.addProperty("canEditLastTimeLimit", screening.editLimit.format(TIME));
        JsonObject symptom = new JsonObject();
        screening.symptom.forEach(symptom::addProperty);
        data.add("symptom", symptom);
        JsonArray voices = new JsonArray();
        screening.voices.forEach((index, analysis) -> voices.add(voiceJson(index, analysis)));
        data.add("voiceList", voices);
        return data;
    }

    /** A remote request: the screening's ReportBean with the request's id and receive time. */
    private JsonObject remoteJson(Remote remote) throws ApiError {
        Screening screening = null;
        for (Screening candidate : screenings) {
            if (candidate.id == remote.screeningId) {
                screening = candidate;
            }
        }
        if (screening == null) {
            throw new ApiError(404, "筛查记录不存在");
        }
        JsonObject data = reportJson(screening);
        data.addProperty("id", remote.id);
        data.addProperty("receiveDate", remote.time.format(TIME));
        return data;
    }

    private static JsonArray rulesJson() {
        JsonArray list = new JsonArray();
        for (Rule rule : RULES) {
            JsonObject item = new JsonObject();
            item.addProperty("field", rule.field);
            item.addProperty("name", rule.name);
            item.addProperty("type", rule.type);
            item.addProperty("userType", rule.userType);
            if (rule.tips != null) {
                JsonObject tips = new JsonObject();
                tips.addProperty("title", rule.tips[0]);
                tips.addProperty("type", Integer.parseInt(rule.tips[1]));
                item.add("tips", tips);
            }
            JsonArray conditions = new JsonArray();
            for (String[] condition : rule.conditions) {
                JsonObject entry = new JsonObject();
                entry.addProperty("field", condition[0]);
                entry.addProperty("value", condition[1]);
                entry.addProperty("superField", condition[2]);
                conditions.add(entry);
            }
            item.add("rules", conditions);
            JsonArray params = new JsonArray();
            for (String[] param : rule.params) {
                JsonObject entry = new JsonObject();
                entry.addProperty("label", param[0]);
                entry.addProperty("value", param[1]);
                params.add(entry);
            }
            item.add("fieldParams", params);
            list.add(item);
        }
        return list;
    }
}
