// Part of the stand-in server (see StandInServer): health-science article types, articles, publishing and the three article lists.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import standin.server.StandInServer.ApiError;
import standin.server.StandInServer.Call;
import standin.server.Store.User;

/**
 * Articles as ArticleDetailActivity, ArticleAddActivity and fragment/ArticleListFragment use them.
 * Review: a published article waits for review (the app says "submitted, waiting for review").
 * Until {@link #review} passes it, only its author sees it: in listMySelf, in listByType of its
 * type and in the detail, with "【审核中】" before its title in the lists. A rejected article is
 * removed. Either way the author gets a system notification once {@link #messages} is set.
 */
public class ScienceRoutes {
    static final int PAGE_SIZE = 10;
    private static final int MAX_IMAGES = 9;
    private static final String PENDING_MARK = "【审核中】";

    /** typeId → typeName; typeId 0 is the app's local "my" tab, so the server's start at 1. */
    private final Map<Integer, String> types = new LinkedHashMap<>();
    private final List<Article> articles = new ArrayList<>();
    private int nextArticleId = 1;
    private final StandInServer server;

    /** Whether the family (customerId) follows the doctor (doctorId); listFollow lists only those doctors' articles. */
    public BiPredicate<Integer, Integer> follows = (customerId, doctorId) -> true;
    /** Where the author is told the review result; null sends nothing. */
    public MessageRoutes messages;
    /** The doctor who wrote the seed articles. */
    public final User seedDoctor;

    /** One article; imgKeys are the uploaded OSS object keys. */
    static class Article {
        int id;
        int userId;
        String authorName;
        int type;
        String title;
        String content;
        List<String> imgKeys = new ArrayList<>();
        long createTime;
        boolean reviewed;
    }

    public ScienceRoutes(StandInServer server) {
        this.server = server;
        types.put(1, "呼吸健康");
        types.put(2, "疾病预防");
        types.put(3, "日常护理");
        types.put(4, "营养饮食");
        seedDoctor = server.store.addUser(Store.DOCTOR, "86", "19900000001", "Seed" + server.digits(8));
        seedDoctor.nickname = "李医生";
        seedDoctor.hospitalName = "市儿童医院";
        seedDoctor.title = "主任医师";
        seed();

        server.on("/health/science/type/listAll", true, call -> StandInServer.typeList(types));
        server.on("/health/science/article/detail", true, call -> detail(find(call), call.user));
        server.on("/health/science/article/del", true, call -> {
            Article article = find(call);
            if (article.userId != call.user.userId) {
                throw new ApiError(403, "只能删除自己发布的文章");
            }
            articles.remove(article);
            return null;
        });
        server.on("/health/science/article/publisher", true, this::publish);
        server.on("/health/science/article/listMySelf", true,
                call -> list(call, article -> article.userId == call.user.userId));
        server.on("/health/science/article/listByType", true, call -> {
            int type = type(call);
            return list(call, article -> article.type == type
                    && (article.reviewed || article.userId == call.user.userId));
        });
        server.on("/health/science/article/listFollow", true, call -> {
            int type = type(call);
            return list(call, article -> article.type == type && article.reviewed
                    && follows.test(call.user.userId, article.userId));
        });
    }

    /**
     * Passes (the article is listed for everyone) or rejects (the article is removed) an article
     * waiting for review. False when no such article waits.
     */
    public boolean review(int articleId, boolean pass) {
        synchronized (server.store) {
            for (Article article : articles) {
                if (article.id == articleId && !article.reviewed) {
                    if (pass) {
                        article.reviewed = true;
                    } else {
                        articles.remove(article);
                    }
                    if (messages != null) {
                        messages.notify(article.userId, MessageRoutes.SYSTEM, pass ? "文章审核通过" : "文章审核未通过",
                                "您发布的文章《" + article.title + "》" + (pass ? "已通过审核，所有用户均可查看。" : "未通过审核，已被删除。"));
                    }
                    return true;
                }
            }
            return false;
        }
    }

    private Object publish(Call call) throws ApiError {
        User user = call.user;
        if (user.userType != Store.DOCTOR) {
            throw new ApiError(403, "只有医生可以发布科普文章");
        }
        int type = type(call);
        Article article = new Article();
        article.title = call.required("title");
        article.content = call.required("content");
        JsonElement imgList = call.body.get("imgList");
        if (imgList != null && imgList.isJsonArray()) {
            for (JsonElement item : imgList.getAsJsonArray()) {
                JsonElement key = item.isJsonObject() ? item.getAsJsonObject().get("imgUrl") : null;
                if (key == null || key.isJsonNull() || server.object(key.getAsString()) == null) {
                    throw new ApiError(400, "图片未上传成功，请重新提交");
                }
                article.imgKeys.add(key.getAsString());
            }
        }
        if (article.imgKeys.size() > MAX_IMAGES) {
            throw new ApiError(400, "最多上传" + MAX_IMAGES + "张图片");
        }
        article.id = nextArticleId++;
        article.userId = user.userId;
        article.authorName = user.nickname;
        article.type = type;
        article.createTime = System.currentTimeMillis();
        articles.add(article);
        return null;
    }

    private void seed() {
        String[][] seeds = {
                {"1", "孩子咳嗽老不好，要警惕哪些情况", "咳嗽是呼吸道的保护性反射。若孩子咳嗽超过两周，或伴有发热、气促、精神差，应及时就医，必要时做肺部听诊检查。"},
                {"1", "如何在家数孩子的呼吸次数", "在孩子安静或睡着时，观察胸腹部一起一伏为一次，数满一分钟。2个月以下婴儿每分钟超过60次、1岁以下超过50次、1至5岁超过40次，属于呼吸增快。"},
                {"2", "秋冬季节预防儿童肺炎的五个要点", "按时接种疫苗；勤洗手、少去人群密集场所；室内常通风；保证睡眠和营养；感冒后留意呼吸是否费力。"},
                {"3", "雾化治疗时家长要注意什么", "雾化前不要让孩子吃得太饱，雾化时保持坐位或半坐位，结束后清洁面部并漱口，面罩和药杯用后要清洗晾干。"},
        };
        long now = System.currentTimeMillis();
        for (int i = 0; i < seeds.length; i++) {
            Article article = new Article();
            article.id = nextArticleId++;
            article.userId = seedDoctor.userId;
            article.authorName = seedDoctor.nickname;
            article.type = Integer.parseInt(seeds[i][0]);
            article.title = seeds[i][1];
            article.content = seeds[i][2];
            article.createTime = now - (seeds.length - i) * 86400000L;
            article.reviewed = true;
            articles.add(article);
        }
    }

    /** The healthScienceType of the call, which must name a type. */
    private int type(Call call) throws ApiError {
        int type = call.integer("healthScienceType", 0);
        if (!types.containsKey(type)) {
            throw new ApiError(400, "文章分类不存在");
        }
        return type;
    }

    /** The article the call's id names, if the caller may see it. */
    private Article find(Call call) throws ApiError {
        int id = call.integer("id", 0);
        for (Article article : articles) {
            if (article.id == id && (article.reviewed || article.userId == call.user.userId)) {
                return article;
            }
        }
        throw new ApiError(404, "文章不存在或已删除");
    }

    /** Newest first, one page of ArticleBean rows. */
    private JsonObject list(Call call, Predicate<Article> filter) {
        List<JsonObject> rows = new ArrayList<>();
        for (int i = articles.size() - 1; i >= 0; i--) {
            Article article = articles.get(i);
            if (filter.test(article)) {
                JsonObject row = detail(article, call.user);
                if (!article.reviewed) {
                    row.addProperty("title", PENDING_MARK + article.title);
                }
                rows.add(row);
            }
        }
        return page(rows, call.integer("pageNum", 1), PAGE_SIZE);
    }

    /** An article as ArticleBean reads it, images as full URLs. */
    private JsonObject detail(Article article, User viewer) {
        User author = server.store.user(article.userId);
        String name = author != null ? author.nickname : article.authorName;
        JsonObject data = new JsonObject();
        data.addProperty("id", article.id);
        data.addProperty("userId", article.userId);
        data.addProperty("title", article.title);
        data.addProperty("nickName", name);
        data.addProperty("nickname", name);
        data.addProperty("content", article.content);
        data.addProperty("healthScienceType", article.type);
        data.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(article.createTime)));
        JsonArray images = new JsonArray();
        for (int i = 0; i < article.imgKeys.size(); i++) {
            JsonObject image = new JsonObject();
            image.addProperty("id", i);
            image.addProperty("imgUrl", server.objectUrl(article.imgKeys.get(i)));
            images.add(image);
        }
        data.add("imgList", images);
        return data;
    }

    /**
     * One page of rows with its pageInfo; pageNum <= 0 answers every row as the last page.
     * Past the end the page is empty, with the asked pageNum and isLastPage true.
     */
    static JsonObject page(List<? extends JsonElement> rows, int pageNum, int pageSize) {
        int total = rows.size();
        int pages = Math.max(1, (total + pageSize - 1) / pageSize);
        JsonArray list = new JsonArray();
        int from = pageNum <= 0 ? 0 : Math.min((pageNum - 1) * pageSize, total);
        int to = pageNum <= 0 ? total : Math.min(from + pageSize, total);
        for (JsonElement row : rows.subList(from, to)) {
            list.add(row);
        }
        boolean last = pageNum <= 0 || pageNum >= pages;
        JsonObject info = new JsonObject();
        info.addProperty("pageNum", pageNum <= 0 ? pages : pageNum);
        info.addProperty("pageSize", pageNum <= 0 ? total : pageSize);
        info.addProperty("total", total);
        info.addProperty("pages", pages);
        info.addProperty("isLastPage", last);
        info.addProperty("lastPage", last);
        JsonObject data = new JsonObject();
        data.add("pageInfo", info);
        data.add("dataList", list);
        return data;
    }
}
