/*
 * Drives the article editor end to end as a doctor: choosing a type, typing, picking photos
 * through PictureSelector and publishing. Each outcome is checked against the server's own article
 * listing and the uploaded objects. Other tests cover the draft kept in the "article" preferences,
 * the nine-photo cap, a draft type the server no longer offers, and types the editor must fetch
 * itself because the Science tab's fetch failed. A final test covers an upload the storage
 * refuses.
 */
package com.norlevo.childhealth.science;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.ArticleAddActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;

import org.junit.Test;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.StandInServer;
import standin.server.Store;

/** Job 48: a doctor writes an article, with photos picked and uploaded, and publishes it. */
public class PublishArticleTest extends ScienceTestBase {

    @Test
    public void doctorPublishesAnArticleWithPhotos() throws Exception {
        // Each test uses its own phone number, so the server's article lists start empty for that
        // doctor.
        Store.User me = account(Store.DOCTOR, "13900000481");
        FunctionMainActivity main = logIn(openLogin(), me, PASSWORD);
        openScience(main);
        // Loads the "my" page now so the same view can be watched for the new row after
        // publishing.
        View mine = page(main, 0);
        ArticleAddActivity add = openEditor(main);
        chooseType(add, "日常护理");
        type(add.findViewById(R.id.scrollView), R.id.title_et, "雾化后如何护理");
        type(add.findViewById(R.id.scrollView), R.id.content_et, "雾化后要洗脸、漱口。");
        GridView grid = add.findViewById(R.id.img_grid);
        // Three photos go into the gallery and the first two are ticked, so two uploads are
        // expected.
        pickPhotos(add, grid.getChildAt(0).findViewById(R.id.content_img), 3, 2);
        idle(500);
        screenshot(add, "science-add.png");
        click(add, R.id.commit_tv);
        waitFor("the article to be sent", add::isFinishing);

        // A successful publish also clears the saved draft, hence the empty preferences.
        assertEquals("提交成功，请等待审核", latestToast());
        assertTrue(add.getSharedPreferences("article", 0).getAll().isEmpty());
        JsonObject stored = post(me, "/health/science/article/listMySelf", Map.of("pageNum", 1)).getAsJsonArray("dataList").get(0).getAsJsonObject();
        // The listing returns the title with a review-state prefix added in front of what was
        // typed.
        assertEquals("【审核中】雾化后如何护理", stored.get("title").getAsString());
        assertEquals(3, stored.get("healthScienceType").getAsInt());
        assertEquals(2, stored.getAsJsonArray("imgList").size());
        for (JsonElement image : stored.getAsJsonArray("imgList")) {
            // Strips the server base URL and bucket path from the image URL to get the storage key
            // the app uploaded under.
            String key = image.getAsJsonObject().get("imgUrl").getAsString().substring((server().baseUrl() + "/" + StandInServer.BUCKET + "/").length());
            assertTrue(key, key.startsWith("health-science/" + me.userId + "/"));
            byte[] upload = server().object(key);
            // Cropped to a square, then compressed.
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(upload, 0, upload.length, size);
            // inJustDecodeBounds reads only the size. Equal, non-zero sides show the 300x200
            // source was cropped square.
            assertTrue(size.outWidth > 0 && size.outWidth == size.outHeight);
        }
        // Back on the science tab it shows in "my" and in its own tab.
        shadowOf(main).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        page(main, 0);
        // The row reaches the "my" view captured before the editor opened, once the reload
        // triggered by the result finishes.
        waitFor("the new article in my tab", () -> titles(mine).contains("【审核中】雾化后如何护理"));
        assertTrue(titles(page(main, 3)).contains("【审核中】雾化后如何护理"));
    }

    @Test
    public void aDraftIsKeptWhenLeavingAndRestoredOnReturn() throws Exception {
        // Pressing back with a title typed saves a draft holding the title and the chosen type's
        // id.
        FunctionMainActivity main = startLoggedIn(Store.DOCTOR, "13900000482");
        openScience(main);
        ArticleAddActivity add = openEditor(main);
        chooseType(add, "营养饮食");
        type(add.findViewById(R.id.scrollView), R.id.title_et, "给孩子补充维生素D");
        click(add, R.id.navigation_back_im);
        assertTrue(add.isFinishing());
        SharedPreferences draft = add.getSharedPreferences("article", 0);
        assertEquals("给孩子补充维生素D", draft.getString("title", null));
        assertEquals(4, draft.getInt("healthScienceType", 0));

        // A second editor reads the draft back into both the title field and the spinner.
        ArticleAddActivity again = openEditor(main);
        assertEquals("给孩子补充维生素D", ((TextView) again.findViewById(R.id.title_et)).getText().toString());
        assertEquals("营养饮食", ((TextView) again.findViewById(R.id.spinner)).getText().toString());
        // Without a content nothing is sent.
        click(again, R.id.commit_tv);
        waitFor("the hint", () -> "请输入文章内容".equals(latestToast()));
        // The doctor is looked up by country code and phone number, to prove nothing was
        // published.
        assertEquals(0, post(server().store.user("86", "13900000482"), "/health/science/article/listMySelf", Map.of("pageNum", 1))
                .getAsJsonArray("dataList").size());
        // Leaving with both fields empty keeps the earlier draft.
        type(again.findViewById(R.id.scrollView), R.id.title_et, "");
        click(again, R.id.navigation_back_im);
        assertEquals("给孩子补充维生素D", draft.getString("title", null));
    }

    @Test
    public void atMostNinePhotosAndNoAddCellOnceNineArePicked() throws Exception {
        FunctionMainActivity main = startLoggedIn(Store.DOCTOR, "13900000483");
        openScience(main);
        ArticleAddActivity add = openEditor(main);
        GridView grid = add.findViewById(R.id.img_grid);
        // Ten photos are offered and all ten ticked, but the grid keeps nine. Every cell shows a
        // delete button, so none of them is the add cell.
        pickPhotos(add, grid.getChildAt(0).findViewById(R.id.content_img), 10, 10);
        idle(500);

        assertEquals(9, grid.getAdapter().getCount());
        for (int i = 0; i < 9; i++) {
            assertTrue(grid.getChildAt(i).findViewById(R.id.delete_img).isShown());
        }
    }

    @Test
    public void draftOfATypeNoLongerOfferedGoesUnderTheFirstType() throws Exception {
        Store.User me = account(Store.DOCTOR, "13900000484");
        FunctionMainActivity main = logIn(openLogin(), me, PASSWORD);
        // A draft kept under a type the server no longer offers.
        SharedPreferences draft = main.getSharedPreferences("article", 0);
        // Type 9 is not among the server's types, so the editor must fall back.
        draft.edit().putString("title", "春季过敏防护").putInt("healthScienceType", 9).apply();
        openScience(main);
        ArticleAddActivity add = openEditor(main);
        // The spinner shows the first type offered, and leaving saves that type's id 1 over the 9.
        assertEquals("呼吸健康", ((TextView) add.findViewById(R.id.spinner)).getText().toString());
        click(add, R.id.navigation_back_im);
        assertEquals(1, draft.getInt("healthScienceType", 0));

        ArticleAddActivity again = openEditor(main);
        type(again.findViewById(R.id.scrollView), R.id.content_et, "外出戴口罩。");
        // Only content is typed here, because the title and the fallen-back type come from the
        // draft.
        click(again, R.id.commit_tv);
        waitFor("the article to be sent", again::isFinishing);
        assertEquals(1, post(me, "/health/science/article/listMySelf", Map.of("pageNum", 1))
                .getAsJsonArray("dataList").get(0).getAsJsonObject().get("healthScienceType").getAsInt());
    }

    @Test
    public void editorFetchesTheTypesTheScienceTabCouldNotLoad() throws Exception {
        Store.User me = account(Store.DOCTOR, "13900000485");
        logInElsewhere(me);
        JsonObject types = post(me, "/health/science/type/listAll", Map.of());
        AtomicBoolean busy = new AtomicBoolean(true);
        AtomicInteger refused = new AtomicInteger();
        CountDownLatch editorShown = new CountDownLatch(1);
        // The server is busy whenever the Science tab asks for the types, and answers the editor
        // once it is on the screen.
        server().on("/health/science/type/listAll", true, call -> {
            if (busy.get()) {
                refused.incrementAndGet();
                throw new StandInServer.ApiError(500, "服务器繁忙");
            }
            try {
                editorShown.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return types;
        });
        FunctionMainActivity main = logIn(openLogin(), me, PASSWORD);
        waitFor("the main tabs", () -> main.findViewById(R.id.btn_science) != null);
        click(main, R.id.btn_science);
        waitFor("the refusal", () -> refused.get() > 0);

        click(main, R.id.science_add_img);
        // Cleared only after the tap, so a request the Science tab may still make stays refused.
        busy.set(false);
        ArticleAddActivity add;
        try {
            add = awaitNext(main, ArticleAddActivity.class);
        } finally {
            // In finally, so a failed wait for the editor cannot leave the route blocked on the
            // latch.
            editorShown.countDown();
        }
        TextView spinner = add.findViewById(R.id.spinner);
        // The first type appearing in the spinner shows the editor fetched the list itself.
        waitFor("the types", () -> "呼吸健康".contentEquals(spinner.getText()));
        chooseType(add, "日常护理");
        assertEquals("日常护理", spinner.getText().toString());
    }

    @Test
    public void failedPhotoUploadIsReported() throws Exception {
        FunctionMainActivity main = startLoggedIn(Store.DOCTOR, "13900000486");
        openScience(main);
        ArticleAddActivity add = openEditor(main);
        type(add.findViewById(R.id.scrollView), R.id.title_et, "雾化后如何护理");
        type(add.findViewById(R.id.scrollView), R.id.content_et, "雾化后要洗脸、漱口。");
        GridView grid = add.findViewById(R.id.img_grid);
        pickPhotos(add, grid.getChildAt(0).findViewById(R.id.content_img), 1, 1);
        // Set after picking, so only the upload on commit is refused.
        storageRefusesUploads();
        click(add, R.id.commit_tv);

        awaitToast("上传失败，请重试");
        // The editor stays open, keeping what was typed for another try.
        assertFalse(add.isFinishing());
    }

    private static ArticleAddActivity openEditor(FunctionMainActivity main) {
        click(main, R.id.science_add_img);
        return awaitNext(main, ArticleAddActivity.class);
    }

    /** Opens the type list under the spinner and picks the type. */
    private static void chooseType(ArticleAddActivity add, String type) {
        click(add, R.id.spinner);
        View list = shadowOf(app()).getLatestPopupWindow().getContentView();
        click(find(list, view -> view instanceof TextView && type.equals(((TextView) view).getText().toString())));
    }
}
