/*
 * Checks that a family which follows a doctor sees that doctor's approved article in the Science
 * tab's first page. The test opens the detail screen, checks the author, time, body and photo, and
 * the absence of an edit action, then opens the photo in the full-screen image viewer.
 */
package com.norlevo.childhealth.science;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.core.ImageViewerPopupView;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.ArticleDetailActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;

import org.junit.Test;

import java.util.List;

import standin.server.Store;

/** Job 47: a family reads an article of its doctor, photos included. */
public class ReadArticleTest extends ScienceTestBase {

    @Test
    public void familyReadsAnArticleWithItsPhoto() throws Exception {
        Store.User family = account(Store.FAMILY, "13900000471");
        Store.User doctor = account(Store.DOCTOR, "13900000472");
        FunctionMainActivity main = logIn(openLogin(), family, PASSWORD);
        // Following comes first, so the article published next belongs to a doctor the family
        // follows.
        follow(family, doctor);
        String key = "health-science/" + doctor.userId + "/chest.jpg";
        // The photo is stored under the key the article will name, so the detail screen can load
        // it from the server.
        server().putObject(key, photo(400, 300, 0xFF2BAE9D));
        // Approving the article (true) is what lets it reach the family's list.
        server().science.review(publish(doctor, 1, "听诊前的准备", key), true);
        openScience(main);

        assertEquals(List.of("听诊前的准备"), titles(page(main, 0)));
        click(row(page(main, 0), "听诊前的准备"));
        ArticleDetailActivity detail = awaitNext(main, ArticleDetailActivity.class);
        waitFor("the article", () -> shows(detail, "作者：" + doctor.nickname));
        assertEquals("听诊前的准备", ((TextView) detail.findViewById(R.id.navigation_title_tv)).getText().toString());
        // Only the leading "20" of the year is checked, so the test holds whenever it runs.
        assertTrue(((TextView) detail.findViewById(R.id.article_time_tv)).getText().toString().startsWith("发布时间：20"));
        assertTrue(shows(detail, "听诊前的准备的正文。"));
        assertFalse(detail.findViewById(R.id.navigation_edit_tv).isShown());
        RecyclerView photos = detail.findViewById(R.id.recycler_view);
        // Waits until the one photo cell has a drawable loaded, not just until the cell exists.
        waitFor("the photo", () -> photos.getChildCount() == 1 && ((ImageView) photos.getChildAt(0)).getDrawable() != null);
        screenshot(detail, "science-detail.png");

        click(photos.getChildAt(0));
        waitFor("the photo in the image viewer", () -> {
            // The viewer is a popup view added inside the activity's window, so it is searched for
            // from the decor view.
            View viewer = find(detail.getWindow().getDecorView(), view -> view instanceof ImageViewerPopupView);
            return viewer != null && find(viewer, view -> view instanceof ImageView && ((ImageView) view).getDrawable() != null) != null;
        });
        screenshot(detail, "science-viewer.png");
    }
}
