// Part of the stand-in server (see StandInServer): family members, family doctors and a doctor's fans.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import standin.server.StandInServer.ApiError;
import standin.server.StandInServer.Call;
import standin.server.Store.User;

/**
 * The examinees of a family user (/customer/familyMember/*) and the link between families and
 * doctors: a family's add request (/customer/familyDoctor/add) is a waiting fan of the doctor
 * (/doctor/fans/listWaitPass); the doctor's pass makes him the family's doctor, reject drops the
 * request, and either side's del ends the link. In DoctorBean passType is 1 once passed (0
 * waiting), in FansBean 2 once passed (1 waiting), as the app's beans read them.
 * <p>
 * Created by ScreeningRoutes, which keeps the screening records of the members.
 */
public class PeopleRoutes {
    static final int PAGE_SIZE = 10;
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);

    /** A family user's examinee; sexType 2 is male and 1 female (Constant.MAN_TYPE / WOMAN_TYPE). */
    public static class Member {
        public final int id;
        public final int ownerId;
        public String name;
        public String birthday;
        public String remark;
        public int sexType;
        public int allowLoginStatus;
        public String phone;
        public String countryCode;

        Member(int id, int ownerId) {
            this.id = id;
            this.ownerId = ownerId;
        }
    }

    /** A family's request to a doctor; passed once the doctor has accepted it. */
    private static class Link {
        final int familyId;
        final int doctorId;
        boolean passed;

        Link(int familyId, int doctorId) {
            this.familyId = familyId;
            this.doctorId = doctorId;
        }
    }

    private final StandInServer server;
    private final List<Member> members = new ArrayList<>();
    /** Newest last. */
    private final List<Link> links = new ArrayList<>();
    private int nextMemberId = 1;
    /** Runs after a member has been deleted. */
    Consumer<Member> memberDeleted = member -> {
    };

    PeopleRoutes(StandInServer server) {
        this.server = server;
        server.on("/customer/familyMember/list", true, call -> {
            User user = role(call, Store.FAMILY);
            List<JsonElement> rows = new ArrayList<>();
            for (Member member : members) {
                if (member.ownerId == user.userId) {
                    rows.add(memberJson(member));
                }
            }
            return page(rows, call);
        });
        server.on("/customer/familyMember/add", true, call -> {
            User user = role(call, Store.FAMILY);
            Member member = new Member(nextMemberId, user.userId);
            fillMember(call, member);
            nextMemberId++;
            members.add(member);
            JsonObject data = new JsonObject();
            data.addProperty("id", member.id);
            return data;
        });
        server.on("/customer/familyMember/edit", true, call -> {
            fillMember(call, member(role(call, Store.FAMILY), number(call, "id")));
            return null;
        });
        server.on("/customer/familyMember/del", true, call -> {
            Member member = member(role(call, Store.FAMILY), number(call, "id"));
            members.remove(member);
            memberDeleted.accept(member);
            return null;
        });

        server.on("/customer/familyDoctor/listPassed", true, call -> doctors(call, true));
        server.on("/customer/familyDoctor/listWaitPass", true, call -> doctors(call, false));
        server.on("/customer/familyDoctor/find", true, call -> {
            User user = role(call, Store.FAMILY);
            User doctor = doctor(call);
            Link link = link(user.userId, doctor.userId);
            return doctorJson(doctor, link != null && link.passed);
        });
        server.on("/customer/familyDoctor/add", true, call -> {
            User user = role(call, Store.FAMILY);
            User doctor = doctor(call);
            Link link = link(user.userId, doctor.userId);
            if (link != null) {
                throw new ApiError(1201, link.passed ? "该医生已是您的家庭医生" : "已申请添加该医生，请等待医生通过");
            }
            links.add(new Link(user.userId, doctor.userId));
            server.push(doctor.userId, 2, user.userId, "有用户申请添加您为家庭医生");
            return null;
        });
        server.on("/customer/familyDoctor/del", true, call -> {
            User user = role(call, Store.FAMILY);
            Link link = link(user.userId, number(call, "userId"));
            if (link == null) {
                throw new ApiError(404, "该医生不是您的家庭医生");
            }
            links.remove(link);
            return null;
        });

        server.on("/doctor/fans/listPassed", true, call -> fans(call, true));
        server.on("/doctor/fans/listWaitPass", true, call -> fans(call, false));
        server.on("/doctor/fans/pass", true, call -> {
            Link link = waitingFan(call);
            link.passed = true;
            server.push(link.familyId, 11, link.doctorId, "医生已通过您的家庭医生申请");
            return null;
        });
        server.on("/doctor/fans/reject", true, call -> {
            links.remove(waitingFan(call));
            return null;
        });
        server.on("/doctor/fans/del", true, call -> {
            User doctor = role(call, Store.DOCTOR);
            Link link = link(number(call, "userId"), doctor.userId);
            if (link == null) {
                throw new ApiError(404, "该粉丝不存在");
            }
            links.remove(link);
            return null;
        });
    }

    /** The family user's member, refused when it does not exist or is someone else's. */
    public Member member(User family, int memberId) throws ApiError {
        for (Member member : members) {
            if (member.id == memberId) {
                if (member.ownerId != family.userId) {
                    throw new ApiError(403, "无权操作该受测者");
                }
                return member;
            }
        }
        throw new ApiError(404, "受测者不存在");
    }

    /** The family account of the member whose log-in is allowed with this phone, or null. */
    User memberLogin(String countryCode, String phone) {
        for (Member member : members) {
            if (member.allowLoginStatus == 1 && phone.equals(member.phone) && countryCode.equals(member.countryCode)) {
                return server.store.user(member.ownerId);
            }
        }
        return null;
    }

    /** Whether the doctor has accepted the family's request. */
    public boolean isFamilyDoctor(int familyUserId, int doctorUserId) {
        Link link = link(familyUserId, doctorUserId);
        return link != null && link.passed;
    }

    /** Name, birthday, sex and remark; a member who may log in needs a phone verified by SMS. */
    private void fillMember(Call call, Member member) throws ApiError {
        String name = call.required("name");
        if (name.length() > 20) {
            throw new ApiError(400, "称谓不能超过20个字");
        }
        String birthday = call.required("birthday");
        try {
            LocalDate day = LocalDate.parse(birthday, DAY);
            if (day.isAfter(LocalDate.now()) || day.getYear() < 1900) {
                throw new ApiError(400, "请选择正确的出生日期");
            }
        } catch (DateTimeParseException e) {
            throw new ApiError(400, "请选择正确的出生日期");
        }
        int sexType = number(call, "sexType");
        if (sexType != 1 && sexType != 2) {
            throw new ApiError(400, "请选择性别");
        }
        int allowLogin = optionalNumber(call, "allowLoginStatus", 0);
        String phone = null;
        String countryCode = null;
        if (allowLogin == 1) {
            phone = call.required("phone");
            countryCode = call.required("countryCode");
            boolean samePhone = member.allowLoginStatus == 1 && phone.equals(member.phone) && countryCode.equals(member.countryCode);
            if (!samePhone) {
                for (Member other : members) {
                    if (other != member && other.allowLoginStatus == 1 && phone.equals(other.phone) && countryCode.equals(other.countryCode)) {
                        throw new ApiError(1202, "该手机号已被其他成员使用");
                    }
                }
                String sent = server.store.smsCodes.get(countryCode + "-" + phone);
                if (sent == null || !sent.equals(call.str("verifyCode"))) {
                    throw new ApiError(1006, "短信验证码错误");
                }
                server.store.smsCodes.remove(countryCode + "-" + phone);
            }
        } else if (allowLogin != 0) {
            throw new ApiError(400, "参数有误 allowLoginStatus");
        }
        member.name = name;
        member.birthday = birthday;
        member.sexType = sexType;
        member.remark = call.str("remark") == null ? "" : call.str("remark");
        member.allowLoginStatus = allowLogin;
        member.phone = phone;
        member.countryCode = countryCode;
    }

    private JsonObject doctors(Call call, boolean passed) throws ApiError {
        User user = role(call, Store.FAMILY);
        List<JsonElement> rows = new ArrayList<>();
        for (int i = links.size() - 1; i >= 0; i--) {
            Link link = links.get(i);
            User doctor = server.store.user(link.doctorId);
            if (link.familyId == user.userId && link.passed == passed && doctor != null) {
                rows.add(doctorJson(doctor, passed));
            }
        }
        return page(rows, call);
    }

    private JsonObject fans(Call call, boolean passed) throws ApiError {
        User user = role(call, Store.DOCTOR);
        List<JsonElement> rows = new ArrayList<>();
        for (int i = links.size() - 1; i >= 0; i--) {
            Link link = links.get(i);
            User family = server.store.user(link.familyId);
            if (link.doctorId == user.userId && link.passed == passed && family != null) {
                JsonObject fan = new JsonObject();
                fan.addProperty("userId", family.userId);
                fan.addProperty("nickname", family.nickname);
                fan.addProperty("avatarUrl", server.objectUrl(family.avatarKey));
                fan.addProperty("passType", passed ? 2 : 1);
                rows.add(fan);
            }
        }
        return page(rows, call);
    }

    private Link waitingFan(Call call) throws ApiError {
        User doctor = role(call, Store.DOCTOR);
        Link link = link(number(call, "userId"), doctor.userId);
        if (link == null || link.passed) {
            throw new ApiError(404, "该申请不存在或已处理");
        }
        return link;
    }

    /** The doctor named by the typed ID in userId. */
    private User doctor(Call call) throws ApiError {
        String id = call.required("userId");
        User doctor = id.matches("\\d{1,9}") ? server.store.user(Integer.parseInt(id)) : null;
        if (doctor == null || doctor.userType != Store.DOCTOR) {
            throw new ApiError(404, "未找到该医生，请确认医生ID");
        }
        return doctor;
    }

    private Link link(int familyId, int doctorId) {
        for (Link link : links) {
            if (link.familyId == familyId && link.doctorId == doctorId) {
                return link;
            }
        }
        return null;
    }

    private JsonObject doctorJson(User doctor, boolean passed) {
        JsonObject data = new JsonObject();
        data.addProperty("userId", doctor.userId);
        data.addProperty("nickname", doctor.nickname);
        data.addProperty("avatarUrl", server.objectUrl(doctor.avatarKey));
        data.addProperty("hospitalName", doctor.hospitalName == null ? "" : doctor.hospitalName);
        data.addProperty("title", doctor.title == null ? "" : doctor.title);
        data.addProperty("passType", passed ? 1 : 0);
        return data;
    }

    private static JsonObject memberJson(Member member) {
        JsonObject data = new JsonObject();
        data.addProperty("id", member.id);
        data.addProperty("name", member.name);
        data.addProperty("sexType", member.sexType);
        data.addProperty("birthday", member.birthday);
        data.addProperty("remark", member.remark);
        data.addProperty("allowLoginStatus", member.allowLoginStatus);
        data.addProperty("phone", member.phone);
        data.addProperty("countryCode", member.countryCode);
        return data;
    }

    /** The logged-in user, refused unless of the given type. */
    static User role(Call call, int userType) throws ApiError {
        if (call.user.userType != userType) {
            throw new ApiError(403, userType == Store.DOCTOR ? "仅医生账号可用" : "仅家庭账号可用");
        }
        return call.user;
    }

    /** A required whole number, sent as a number or as numeric text. */
    static int number(Call call, String key) throws ApiError {
        String value = call.required(key);
        if (!value.matches("-?\\d{1,9}(\\.0+)?")) {
            throw new ApiError(400, "参数有误 " + key);
        }
        return (int) Double.parseDouble(value);
    }

    /** An optional whole number; fallback when absent or blank. */
    static int optionalNumber(Call call, String key, int fallback) throws ApiError {
        String value = call.str(key);
        return value == null || value.trim().isEmpty() ? fallback : number(call, key);
    }

    /**
     * One page of rows (pageNum from 1, PAGE_SIZE rows; pageNum <= 0 is the whole list) as
     * {pageInfo:{pageNum, pageSize, total, isLastPage}, dataList}. A page past the end is empty
     * and last.
     */
    static JsonObject page(List<JsonElement> rows, Call call) throws ApiError {
        int pageNum = optionalNumber(call, "pageNum", 1);
        int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JsonArray list = new JsonArray();
        if (pageNum <= 0) {
            rows.forEach(list::add);
            pageNum = pages;
        } else {
            for (int i = (pageNum - 1) * PAGE_SIZE; i < Math.min(rows.size(), pageNum * PAGE_SIZE); i++) {
                list.add(rows.get(i));
            }
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("pageNum", pageNum);
        pageInfo.addProperty("pageSize", PAGE_SIZE);
        pageInfo.addProperty("total", rows.size());
        pageInfo.addProperty("isLastPage", pageNum >= pages);
        JsonObject data = new JsonObject();
        data.add("pageInfo", pageInfo);
        data.add("dataList", list);
        return data;
    }
}
