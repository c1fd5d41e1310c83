/*
 * Checks deleting a doctor's article from its detail screen and from the row menu, and that only
 * the author is offered delete. Each test publishes one article through the server, opens the
 * Science tab, and checks both the doctor's own tab and a category tab afterwards.
 */
package com.norlevo.childhealth.science;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.ArticleDetailActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;

import org.junit.Test;

import java.util.Map;

import standin.server.Store;

/** Job 49: a doctor deletes one of his articles, which leaves every tab. */
public class DeleteArticleTest extends ScienceTestBase {
    /**
     * The list shows the doctor's new article with its status prefix before the title.
     */
    private static final String MINE = "【审核中】家长如何判断喘息";

    @Test
    public void doctorDeletesHisArticleOnItsDetailScreen() throws Exception {
        Store.User me = account(Store.DOCTOR, "13900000491");
        FunctionMainActivity main = logIn(openLogin(), me, PASSWORD);
        publish(me, 1, "家长如何判断喘息");
        openScience(main);
        View breath = page(main, 1);
        View mine = page(main, 0);
        assertTrue(titles(breath).contains(MINE));

        click(row(mine, MINE));
        ArticleDetailActivity detail = awaitNext(main, ArticleDetailActivity.class);
        waitFor("the article", () -> shows(detail, "家长如何判断喘息的正文。"));
        screenshot(detail, "science-detail-mine.png");
        click(detail, R.id.navigation_edit_tv);
        // On the detail screen a single tap on 删除 is enough for the screen to close.
        clickText(detail, "删除");
        waitFor("the screen to close", detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The finished screen's result is handed to the main screen by hand before the tabs are
        // checked.
        shadowOf(main).receiveResult(detail.getIntent(), Activity.RESULT_OK, shadowOf(detail).getResultIntent());

        assertTrue(mine.findViewById(R.id.no_data_layout).isShown());
        assertFalse(titles(page(main, 1)).contains(MINE));
        // The server's own list of the doctor's articles totals 0, so the delete reached it.
        assertEquals(0, post(me, "/health/science/article/listMySelf", Map.of("pageNum", 1)).get("pageInfo").getAsJsonObject().get("total").getAsInt());
    }

    @Test
    public void deletingFromTheRowMenuDropsTheRowFromEveryTab() throws Exception {
        Store.User me = account(Store.DOCTOR, "13900000492");
        FunctionMainActivity main = logIn(openLogin(), me, PASSWORD);
        publish(me, 2, "家长如何判断喘息");
        openScience(main);
        assertTrue(titles(page(main, 2)).contains(MINE));
        View mine = page(main, 0);

        click(row(mine, MINE).findViewById(R.id.more_img));
        screenshot(main, "science-row-menu.png");
        // The first 删除 is the row menu's item and the second is its confirmation.
        clickText(main, "删除");
        clickText(main, "删除");
        waitFor("the row to go", () -> mine.findViewById(R.id.no_data_layout).isShown());
        assertEquals("删除成功", latestToast());
        assertFalse(titles(page(main, 2)).contains(MINE));
    }

    @Test
    public void deleteIsOfferedOnlyOnMyOwnArticles() throws Exception {
        Store.User me = account(Store.DOCTOR, "13900000493");
        FunctionMainActivity main = logIn(openLogin(), me, PASSWORD);
        publish(me, 1, "家长如何判断喘息");
        openScience(main);
        View breath = page(main, 1);
        // The more button shows only on the doctor's own row; another author's row, and that
        // article's detail screen, offer no delete.
        assertTrue(row(breath, MINE).findViewById(R.id.more_img).isShown());
        View other = row(breath, "孩子咳嗽老不好，要警惕哪些情况");
        assertFalse(other.findViewById(R.id.more_img).isShown());

        click(other);
        ArticleDetailActivity detail = awaitNext(main, ArticleDetailActivity.class);
        waitFor("the article", () -> shows(detail, "作者：李医生"));
        assertFalse(detail.findViewById(R.id.navigation_edit_tv).isShown());
    }
}
