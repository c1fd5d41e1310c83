// Part of the stand-in server (see StandInServer): captcha, SMS code, login, register, passwords, phone, profile, modules and config.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.UUID;

import javax.imageio.ImageIO;

import standin.server.StandInServer.ApiError;
import standin.server.StandInServer.Call;
import standin.server.Store.User;

class AccountRoutes {
    private static final String CAPTCHA_LETTERS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    /** The province → city → district tree of /config/cityarea: {id, name, children}. */
    private static final Object[][] AREAS = {
            {110000, "北京市", new Object[][]{{110100, "北京市", new Object[][]{{110101, "东城区"}, {110105, "朝阳区"}, {110108, "海淀区"}}}}},
            {440000, "广东省", new Object[][]{
                    {440100, "广州市", new Object[][]{{440104, "越秀区"}, {440106, "天河区"}}},
                    {440300, "深圳市", new Object[][]{{440304, "福田区"}, {440305, "南山区"}}}}},
            {310000, "上海市", new Object[][]{{310100, "上海市", new Object[][]{{310101, "黄浦区"}, {310104, "徐汇区"}}}}},
    };

    static void register(StandInServer server) {
        Store store = server.store;
        server.on("/verify/image/get", false, call -> captcha(server));
        server.on("/verify/code/send/register", false, call -> {
            String imageKey = call.required("imageKey");
            String expected = store.captchas.remove(imageKey);
            if (expected == null || !expected.equalsIgnoreCase(call.required("imageValue"))) {
                throw new ApiError(1002, "图形验证码错误");
            }
            // The six-digit code is kept under "countryCode-phone" for checkSmsCode; nothing here
            // sends it by text message.
            store.smsCodes.put(call.required("countryCode") + "-" + call.required("phone"), server.digits(6));
            return null;
        });
        server.on("/register", false, call -> {
            String countryCode = call.required("countryCode");
            String phone = call.required("phone");
            checkSmsCode(store, call, countryCode, phone);
            if (store.user(countryCode, phone) != null) {
                throw new ApiError(1003, "该手机号已注册");
            }
            int userType = call.integer("userType", 0);
            if (userType != Store.FAMILY && userType != Store.DOCTOR) {
                throw new ApiError(400, "用户类型有误");
            }
            store.addUser(userType, countryCode, phone, newPassword(call));
            return null;
        });
        server.on("/login/password", false, call -> {
            User user = store.user(call.required("countryCode"), call.required("phone"));
            if (user == null || !store.checkPassword(user, call.str("password"))) {
                throw new ApiError(1001, "手机号或密码错误");
            }
            return login(server, user);
        });
        server.on("/login/verifyCode", false, call -> {
            String countryCode = call.required("countryCode");
            String phone = call.required("phone");
            checkSmsCode(store, call, countryCode, phone);
            User user = store.user(countryCode, phone);
            if (user == null) {
                // A member allowed to log in enters the account of the family they belong to.
                user = server.screening.people.memberLogin(countryCode, phone);
            }
            if (user == null) {
                throw new ApiError(1004, "该手机号未注册");
            }
            return login(server, user);
        });
        server.on("/account/findPassword", false, call -> {
            String countryCode = call.required("countryCode");
            String phone = call.required("phone");
            User user = store.user(countryCode, phone);
            if (user == null) {
                throw new ApiError(1004, "该手机号未注册");
            }
            checkSmsCode(store, call, countryCode, phone);
            store.setPassword(user, newPassword(call));
            // Other sessions end; the one changing its own password (password manager) goes on.
            if (call.user != user) {
                user.accessToken = null;
            }
            return null;
        });
        server.on("/account/changePhone", true, call -> {
            User user = call.user;
            if (!user.phone.equals(call.required("oldPhone")) || !user.countryCode.equals(call.required("oldCountryCode"))) {
                throw new ApiError(1005, "原手机号不正确");
            }
            if (!store.checkPassword(user, call.str("password"))) {
                throw new ApiError(1001, "密码错误");
            }
            String countryCode = call.required("newCountryCode");
            String phone = call.required("newPhone");
            if (store.user(countryCode, phone) != null) {
                throw new ApiError(1003, "该手机号已注册");
            }
            checkSmsCode(store, call, countryCode, phone);
            user.countryCode = countryCode;
            user.phone = phone;
            user.accessToken = null;
            return null;
        });
        server.on("/account/logout", true, call -> {
            store.removeUser(call.user);
            return null;
        });
        server.on("/customer/info/get", true, call -> info(server, call.user));
        server.on("/doctor/info/get", true, call -> info(server, call.user));
        server.on("/customer/info/edit", true, call -> editInfo(call));
        server.on("/doctor/info/edit", true, call -> editInfo(call));
        server.on("/config/cityarea", false, call -> {
            JsonObject data = new JsonObject();
            data.add("dataList", areas(AREAS));
            return data;
        });
        server.on("/config/global/get", false, call -> globalConfig(server));
        server.on("/config/oss/sts", true, call -> {
            JsonObject data = new JsonObject();
            // The endpoint is this server's base URL, and the key id, secret and token below are
            // random strings that no STS service issued.
            data.addProperty("endpoint", server.baseUrl());
            data.addProperty("bucket", StandInServer.BUCKET);
            data.addProperty("accessKeyId", "STS." + UUID.randomUUID().toString().replace("-", "").substring(0, 16));
            data.addProperty("accessKeySecret", UUID.randomUUID().toString().replace("-", ""));
            data.addProperty("securityToken", UUID.randomUUID().toString());
            return data;
        });
    }

    /** The settings Constant reads (see its class comment); the pages are served by this server. */
    private static JsonObject globalConfig(StandInServer server) {
        JsonObject data = new JsonObject();
        data.addProperty("phone", "400-820-1234");
        data.addProperty("slogan", "守护孩子的每一次呼吸");
        data.addProperty("serviceTermsUrl", server.page("terms.html", "服务条款", "使用本应用即表示您同意本服务条款。"));
        data.addProperty("privacyPolicyUrl", server.page("privacy.html", "隐私政策", "我们仅为提供筛查服务收集必要的信息，并妥善保护您的个人信息。"));
        data.addProperty("screenOperateGuideUrl", server.page("guide.html", "操作指南", "连接听诊器后，按提示依次采集八个肺部位置的呼吸音。"));
        data.addProperty("descriptionUrl", server.page("description.html", "肺炎风险评估说明", "评估结合肺部呼吸音与症状问卷，结果仅供参考，不能代替医生诊断。"));
        data.addProperty("afterSaleOperateGuideUrl", server.page("after-sale-guide.html", "售后操作指南", "设备故障时请先在设备管理中提交故障反馈。"));
        data.addProperty("afterSaleServicePolicyUrl", server.page("after-sale-policy.html", "售后服务政策", "设备自生产日期起三年内享受保修服务。"));
        data.addProperty("learnStudyUrl", media(server, "teaching.mp4"));
        data.addProperty("threeConcaveSignUrl", media(server, "three_concave_sign.mp4"));
        data.addProperty("homeUrl", server.page("mall.html", "商城", server.app.mallPageText()));
        data.addProperty("shopStatus", 1);
        data.addProperty("customerRecordTime", 15);
        data.addProperty("doctorRecordTime", 20);
        data.addProperty("minScreenCount", 8);
        data.addProperty("environmentalCount", 3);
        data.addProperty("environmentalDuration", 3000);
        data.addProperty("maxEnvironmentalVolume", 70.0);
        JsonArray regions = new JsonArray();
        for (String[] region : new String[][]{{"中国大陆", "86"}, {"中国香港", "852"}, {"中国澳门", "853"}, {"中国台湾", "886"}}) {
            JsonObject item = new JsonObject();
            item.addProperty("name", region[0]);
            item.addProperty("code", region[1]);
            regions.add(item);
        }
        data.add("openCountryRegionList", regions);
        return data;
    }

    /** Offers a video of this folder's resources for download and returns its URL. */
    private static String media(StandInServer server, String name) {
        try (java.io.InputStream in = AccountRoutes.class.getResourceAsStream(name)) {
            server.putObject("media/" + name, in.readAllBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return server.objectUrl("media/" + name);
    }

    /** A 4-letter captcha drawn into a PNG, sent as plain base64 with the key that names it. */
    private static JsonObject captcha(StandInServer server) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            text.append(CAPTCHA_LETTERS.charAt(server.random.nextInt(CAPTCHA_LETTERS.length())));
        }
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xEEF7F5));
        g.fillRect(0, 0, 100, 40);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(server.random.nextInt(0xFFFFFF)));
            g.drawLine(server.random.nextInt(100), server.random.nextInt(40), server.random.nextInt(100), server.random.nextInt(40));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        for (int i = 0; i < text.length(); i++) {
            g.setColor(new Color(0x1E6F64 + i * 0x101010));
            g.drawString(String.valueOf(text.charAt(i)), 10 + i * 22, 29 + server.random.nextInt(5) - 2);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String imageKey = UUID.randomUUID().toString();
        server.store.captchas.put(imageKey, text.toString());
        JsonObject data = new JsonObject();
        data.addProperty("imageKey", imageKey);
        data.addProperty("imageBase64", Base64.getEncoder().encodeToString(png.toByteArray()));
        return data;
    }

    /** An SMS code is good once, for the phone it was sent to. */
    private static void checkSmsCode(Store store, Call call, String countryCode, String phone) throws ApiError {
        String sent = store.smsCodes.get(countryCode + "-" + phone);
        if (sent == null || !sent.equals(call.str("verifyCode"))) {
            throw new ApiError(1006, "短信验证码错误");
        }
        store.smsCodes.remove(countryCode + "-" + phone);
    }

    private static String newPassword(Call call) throws ApiError {
        String password = call.required("password");
        if (!password.equals(call.str("confirmPassword"))) {
            throw new ApiError(1007, "两次输入的密码不一致");
        }
        if (!password.matches("(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,20}")) {
            throw new ApiError(1008, "密码须为6-20位字母和数字的组合");
        }
        return password;
    }

    /** Issues a new access token and answers the user as the app's UserBean reads it. */
    private static JsonObject login(StandInServer server, User user) {
        user.accessToken = UUID.randomUUID().toString().replace("-", "");
        JsonObject data = info(server, user);
        data.addProperty("userId", user.userId);
        data.addProperty("userType", user.userType);
        data.addProperty("roleType", user.userType);
        data.addProperty("accessToken", user.accessToken);
        return data;
    }

    static JsonObject info(StandInServer server, User user) {
        JsonObject data = new JsonObject();
        data.addProperty("nickname", user.nickname);
        data.addProperty("avatarUrl", server.objectUrl(user.avatarKey));
        data.addProperty("phone", user.phone);
        data.addProperty("countryCode", user.countryCode);
        data.addProperty("address", user.address);
        data.addProperty("provinceId", user.provinceId);
        data.addProperty("cityId", user.cityId);
        data.addProperty("districtId", user.districtId);
        data.addProperty("provinceText", user.provinceText);
        data.addProperty("cityText", user.cityText);
        data.addProperty("districtText", user.districtText);
        if (user.userType == Store.DOCTOR) {
            data.addProperty("hospitalName", user.hospitalName == null ? "" : user.hospitalName);
            data.addProperty("title", user.title);
        }
        return data;
    }

    /** Each call edits one group: nickname, address, area, avatar, and for doctors title or hospital. */
    private static Object editInfo(Call call) throws ApiError {
        User user = call.user;
        boolean doctor = user.userType == Store.DOCTOR;
        if (call.str("nickname") != null) {
            user.nickname = call.required("nickname");
        } else if (call.str("address") != null) {
            user.address = call.str("address");
        } else if (call.str("avatarUrl") != null) {
            user.avatarKey = call.required("avatarUrl");
        } else if (call.str("provinceId") != null) {
            user.provinceId = call.integer("provinceId", 0);
            user.cityId = call.integer("cityId", 0);
            user.districtId = call.integer("districtId", 0);
            user.provinceText = call.str("provinceName");
            user.cityText = call.str("cityName");
            user.districtText = call.str("districtName");
        } else if (doctor && call.str("title") != null) {
            user.title = call.str("title");
        } else if (doctor && call.str("hospitalName") != null) {
            user.hospitalName = call.required("hospitalName");
        } else {
            throw new ApiError(400, "没有可修改的内容");
        }
        return null;
    }

    private static JsonArray areas(Object[][] level) {
        JsonArray list = new JsonArray();
        for (Object[] area : level) {
            JsonObject item = new JsonObject();
            item.addProperty("id", (Integer) area[0]);
            item.addProperty("name", (String) area[1]);
            if (area.length > 2) {
                item.add("dataList", areas((Object[][]) area[2]));
            }
            list.add(item);
        }
        return list;
    }
}
