/*
 * Screens a family's children through the Screening tab's spinner, which opens its rows in a
 * popup. The test seeds ten children, more than fit on one server page. It picks the third, then
 * adds a child through the member screen reached from the tab. After that it checks that the
 * spinner reloads all eleven children, keeps the earlier choice, and lets the new child be chosen.
 * The helpers reopen the popup each time they read it, so counts reflect the current list.
 */
package com.norlevo.childhealth.screening;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaydenxiao.guider.HighLightGuideView;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.MemberAddEditActivity;
import com.norlevo.childhealth.fragment.ScreeningFragment;

import org.junit.Test;

import java.util.Map;

import standin.server.Store;

/** Job 21: the child to screen, chosen from all of the family's children or added on the spot. */
public class ChooseChildTest extends ScreeningTestBase {

    @Test
    public void theSpinnerListsEveryChildKeepsTheChosenOneAndTakesOneAddedFromTheScreeningTab() throws Exception {
        Store.User family = family("13800000621", "孩子1", 30);
        // With the first child, ten children in all.
        for (int i = 2; i <= 10; i++) {
            addChild(family, "孩子" + i, 30 + i);
        }
        FunctionMainActivity main = logIn(openLogin(), family, PASSWORD);
        waitFor("the Screening tab", () -> main.getSupportFragmentManager().findFragmentByTag(ScreeningFragment.TAG) != null);
        View tab = main.getSupportFragmentManager().findFragmentByTag(ScreeningFragment.TAG).requireView();
        TextView spinner = tab.findViewById(R.id.spinner);
        waitFor("the children", () -> spinner.isShown() && "孩子1".contentEquals(spinner.getText()));

        clickGuideAway(main);
        // Opens the list so its third row can be tapped.
        rows(spinner);
        click(shownRows().getChildAt(2));
        assertEquals("孩子3", spinner.getText().toString());
        click(tab.findViewById(R.id.add_member_tv));
        MemberAddEditActivity add = awaitScreen(main, MemberAddEditActivity.class);
        type(add.getWindow().getDecorView(), R.id.appellation_editext, "小明");
        click(add, R.id.man_txt);
        // Opens the date picker, and "确认" accepts its preset date.
        click(add, R.id.select_time);
        clickText(add, "确认");
        click(add, R.id.commit_txt);
        waitFor("the child to be added", add::isFinishing);
        // The new child sits at index 10 of the server's list, after the ten seeded ones.
        assertEquals("小明", post(family, "/customer/familyMember/list", Map.of("pageNum", 0))
                .getAsJsonArray("dataList").get(10).getAsJsonObject().get("name").getAsString());

        // The list is reloaded whole (more than a page), the chosen child stays chosen and the new child can be chosen.
        waitFor("the spinner to reload", () -> rows(spinner) == 11);
        assertEquals("孩子3", spinner.getText().toString());
        ViewGroup list = shownRows();
        assertEquals("小明", ((TextView) list.getChildAt(10)).getText().toString());
        screenshot(main, "screening-children.png");
        screenshot(list, "screening-children-list.png");
        click(list.getChildAt(10));
        assertEquals("小明", spinner.getText().toString());
    }

    /** The first visit shows the connect guide over the tab; a tap closes it. */
    private static void clickGuideAway(FunctionMainActivity main) {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // Searches from the topmost decor child down, so the guide drawn last is the one tapped.
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i) instanceof HighLightGuideView) {
                click(decor.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no connect guide");
    }

    /** The rows of the spinner's list that shows. */
    private static ViewGroup shownRows() {
        // The popup's content is a ScrollView. Its only child holds one row per child.
        return (ViewGroup) ((ScrollView) shadowOf(app()).getLatestPopupWindow().getContentView()).getChildAt(0);
    }

    /** Opens the spinner's list and counts its rows (0 while it has none). */
    private static int rows(TextView spinner) {
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            // Any list still showing is closed first, so the click opens a fresh one built from
            // the current data.
            popup.dismiss();
        }
        spinner.performClick();
        idle(100);
        popup = shadowOf(app()).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) {
            return 0;
        }
        // Counts the rows of the popup that was just opened.
        return shownRows().getChildCount();
    }
}
