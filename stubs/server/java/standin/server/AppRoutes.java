// Part of the stand-in server (see StandInServer): feedback, app and firmware upgrades, location reports and the mall page.
package standin.server;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.server.StandInServer.ApiError;
import standin.server.StandInServer.Call;

public class AppRoutes {
    private static final int MAX_MEDIA = 9;
    private static final int MAX_VIDEOS = 3;

    /** The app version the server offers (the app is "V1.1.0"); a test may raise it. */
    public String latestVersion = "V1.1.0";
    public String latestUpdateLog = "1. 优化肺部听诊筛查流程\n2. 修复已知问题，提升稳定性";
    /** Whether the offered version must be installed; a test may set it. */
    public boolean forceUpdate = false;
    /** The store channel of the offered version: "" has the app download the APK itself. */
    public String channel = "";
    /** The stethoscope firmware the server offers ("V10012.x.y"). */
    public String latestFirmware = "V10012.1.0";
    public String firmwareUpdateLog = "提升蓝牙连接稳定性";

    private final Map<Integer, String> feedbackTypes = new LinkedHashMap<>();
    private final List<Feedback> feedbacks = new ArrayList<>();
    private final Map<Integer, double[]> locations = new HashMap<>();
    private final StandInServer server;

    /** One committed feedback; the media are OSS object keys. */
    public static class Feedback {
        public int userId;
        public int type;
        public String contact;
        public String content;
        public List<String> imgKeys;
        public List<String> videoKeys;
        public long time;
    }

    public AppRoutes(StandInServer server) {
        this.server = server;
        feedbackTypes.put(1, "设备故障");
        feedbackTypes.put(2, "使用问题");
        feedbackTypes.put(3, "功能建议");
        feedbackTypes.put(4, "其他");

        server.on("/app/feedback/listType", true, call -> StandInServer.typeList(feedbackTypes));
        server.on("/app/feedback/commit", true, this::commitFeedback);
        server.on("/app/upgrade", false, call -> {
            if (compareVersion(latestVersion, call.required("currentVersion")) <= 0) {
                return JsonNull.INSTANCE;
            }
            JsonObject data = new JsonObject();
            data.addProperty("versionName", latestVersion);
            data.addProperty("downloadUrl", offer("app/tinfeifei_" + latestVersion + ".apk", latestVersion));
            data.addProperty("title", "发现新版本 " + latestVersion);
            data.addProperty("updateLog", latestUpdateLog);
            data.addProperty("channel", channel);
            data.addProperty("forceUpdate", forceUpdate);
            return data;
        });
        server.on("/app/upgrade/history", false, call -> {
            JsonObject data = new JsonObject();
            data.addProperty("updateLog", latestVersion + "\n" + latestUpdateLog);
            return data;
        });
        server.on("/app/upgrade/download", false, call -> {
            if (compareVersion(latestFirmware, call.required("currentVersion")) <= 0) {
                return JsonNull.INSTANCE;
            }
            JsonObject data = new JsonObject();
            data.addProperty("versionName", latestFirmware);
            data.addProperty("downloadUrl", offer("firmware/" + latestFirmware + ".zip", latestFirmware));
            data.addProperty("updateLog", firmwareUpdateLog);
            return data;
        });
        server.on("/app/location/update", true, call -> {
            double[] location;
            try {
                location = new double[]{Double.parseDouble(call.required("latitude")), Double.parseDouble(call.required("longitude"))};
            } catch (NumberFormatException e) {
                throw new ApiError(400, "位置信息有误");
            }
            if (Math.abs(location[0]) > 90 || Math.abs(location[1]) > 180) {
                throw new ApiError(400, "位置信息有误");
            }
            locations.put(call.user.userId, location);
            return null;
        });
    }

    /** The feedback committed so far, oldest first. */
    public List<Feedback> feedbacks() {
        synchronized (server.store) {
            return new ArrayList<>(feedbacks);
        }
    }

    /** The user's last reported {latitude, longitude}, or null. */
    public double[] location(int userId) {
        synchronized (server.store) {
            return locations.get(userId);
        }
    }

    /**
     * The mall's page content, for server.page("mall.html", "商城", mallPageText()): products with
     * a buy button that calls the app's JS bridge control.postMessage, and the showDemo(text)
     * function the app calls back with its result. The page reads accessId from its query.
     */
    public String mallPageText() {
        String[][] products = {{"儿童电子听诊器", "1299.00"}, {"听诊器硅胶耳塞（2对）", "39.00"}, {"听诊头保护套", "29.00"}};
        StringBuilder html = new StringBuilder("<span id=\"user\"></span><br>");
        for (String[] product : products) {
            html.append("<br><b>").append(product[0]).append("</b> ￥").append(product[1])
                    .append(" <button onclick=\"buy('").append(product[0]).append("')\">购买</button><br>");
        }
        html.append("<br><span id=\"result\"></span>")
                .append("<script>")
                .append("var id = new URLSearchParams(location.search).get('accessId');")
                .append("if (id) { document.getElementById('user').textContent = '用户ID：' + id; }")
                .append("function buy(name) {")
                .append(" if (window.control && control.postMessage) { control.postMessage('已加入订单：' + name); }")
                .append(" else { alert('请在App中打开商城'); } }")
                .append("function showDemo(text) { document.getElementById('result').textContent = text; }")
                .append("</script>");
        return html.toString();
    }

    private Object commitFeedback(Call call) throws ApiError {
        String content = call.str("content");
        if (content == null || content.trim().isEmpty()) {
            throw new ApiError(400, "请输入反馈内容");
        }
        int type = call.integer("feedBackType", 0);
        if (!feedbackTypes.containsKey(type)) {
            throw new ApiError(400, "反馈类型不存在");
        }
        Feedback feedback = new Feedback();
        feedback.imgKeys = keys(call.str("imgUrl"));
        feedback.videoKeys = keys(call.str("videoUrl"));
        if (feedback.imgKeys.size() + feedback.videoKeys.size() > MAX_MEDIA || feedback.videoKeys.size() > MAX_VIDEOS) {
            throw new ApiError(400, "最多上传" + MAX_MEDIA + "个文件，其中视频最多" + MAX_VIDEOS + "个");
        }
        feedback.userId = call.user.userId;
        feedback.type = type;
        feedback.contact = call.str("contact");
        feedback.content = content;
        feedback.time = System.currentTimeMillis();
        feedbacks.add(feedback);
        return null;
    }

    /** The comma-joined object keys, each of which must have been uploaded. */
    private List<String> keys(String joined) throws ApiError {
        if (joined == null || joined.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> keys = new ArrayList<>();
        for (String key : joined.split(",")) {
            if (server.object(key.trim()) == null) {
                throw new ApiError(400, "附件未上传成功，请重新提交");
            }
            keys.add(key.trim());
        }
        return keys;
    }

    /** Stores the file the server offers for a version (once) and answers its URL. */
    private String offer(String key, String version) {
        if (server.object(key) == null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("version.txt"));
                zip.write(version.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.putObject(key, bytes.toByteArray());
        }
        return server.objectUrl(key);
    }

    /**
     * Compares dotted versions part by part as numbers, ignoring a leading "V"; a missing part
     * counts as 0.
     */
    static int compareVersion(String a, String b) throws ApiError {
        String[] pa = a.replaceFirst("^[Vv]", "").split("\\.");
        String[] pb = b.trim().replaceFirst("^[Vv]", "").split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            try {
                long na = i < pa.length ? Long.parseLong(pa[i]) : 0;
                long nb = i < pb.length ? Long.parseLong(pb[i]) : 0;
                if (na != nb) {
                    return Long.compare(na, nb);
                }
            } catch (NumberFormatException e) {
                throw new ApiError(400, "版本号有误");
            }
        }
        return 0;
    }
}
