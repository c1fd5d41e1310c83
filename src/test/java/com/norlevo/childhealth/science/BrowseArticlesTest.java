/*
 * Checks the Science tab as a family that follows a seeded doctor and as a doctor with many
 * articles of his own, through the tab names, the row titles and the paging gestures.
 */
package com.norlevo.childhealth.science;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.server.Store;

/** Job 46: the Science tab lists articles by category, page by page. */
public class BrowseArticlesTest extends ScienceTestBase {

    @Test
    public void familyBrowsesItsDoctorsArticlesByCategory() throws Exception {
        Store.User family = account(Store.FAMILY, "13900000461");
        FunctionMainActivity main = logIn(openLogin(), family, PASSWORD);
        // Following the seeded doctor after login is what gives the family that doctor's articles.
        follow(family, server().science.seedDoctor);
        TabLayout tabs = openScience(main);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(tabs.getTabAt(i).getText().toString());
        }
        // The tab order is fixed; the last tab has no articles and shows its empty layout.
        assertEquals(List.of("呼吸健康", "疾病预防", "日常护理", "营养饮食"), names);
        assertEquals(List.of("如何在家数孩子的呼吸次数", "孩子咳嗽老不好，要警惕哪些情况"), titles(page(main, 0)));
        assertTrue(shows(main, "作者：李医生"));
        screenshot(main, "science-family.png");
        assertTrue(page(main, 3).findViewById(R.id.no_data_layout).isShown());
    }

    @Test
    public void aLongListLoadsPageByPageAndRefreshesFromTheTop() throws Exception {
        Store.User me = account(Store.DOCTOR, "13900000462");
        FunctionMainActivity main = logIn(openLogin(), me, PASSWORD);
        // Eleven articles in one category are more than a first page of ten holds.
        for (int i = 1; i <= 11; i++) {
            publish(me, 2, "预防第" + i + "讲");
        }
        openScience(main);
        View prevent = page(main, 2);
        RecyclerView list = prevent.findViewById(R.id.swipe_target);
        View layout = prevent.findViewById(R.id.swipeToLoadLayout);
        assertEquals(10, rows(prevent));

        list.scrollToPosition(9);
        idle(100);
        // Pulling up at row 9 loads the next page; pulling down at the top then reloads page one
        // only, dropping back to 10 rows with the newest article first and its status prefix on
        // the title.
        pull(layout, -300);
        waitFor("the second page", () -> rows(prevent) == 12);
        list.scrollToPosition(0);
        idle(100);
        pull(layout, 300);
        waitFor("the refresh", () -> rows(prevent) == 10);
        assertEquals("【审核中】预防第11讲", titles(prevent).get(0));
    }
}
