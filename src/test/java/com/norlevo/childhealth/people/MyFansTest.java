/*
 * Drives a doctor's fan list from start to finish. Two family accounts ask to link with the
 * doctor, and the doctor logs in. A push raises the Me tab's badge, which clears once the fans
 * screen opens. The test then passes one waiting request, rejects the other, and deletes the
 * passed fan by swipe. After each step it checks the on-screen lists and the server's view from
 * the family's side, and at the end the broadcast the app sends when a fan is removed.
 */
package com.norlevo.childhealth.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.MyFansActivity;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import standin.server.Store;

/** Job 41: a doctor passes, rejects and removes the families that asked for him. */
public class MyFansTest extends PeopleTestBase {

    /**
     * Returns the laid-out row at this position in the swipe_target list inside the container. A
     * position not yet laid out gives null, so callers first wait for the row count.
     */
    private static View row(MyFansActivity fans, int containerId, int position) {
        RecyclerView list = fans.findViewById(containerId).findViewById(R.id.swipe_target);
        return list.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void passRejectAndRemoveFans() throws Exception {
        Store.User doctor = account(Store.DOCTOR, "13800000051");
        Store.User first = account(Store.FAMILY, "13800000052");
        Store.User second = account(Store.FAMILY, "13800000053");
        logInElsewhere(first);
        logInElsewhere(second);
        // Linked with the flag false, both requests stay waiting for the doctor, as the two
        // waiting rows below show.
        link(first, doctor, false);
        link(second, doctor, false);
        FunctionMainActivity main = logIn(openLogin(), doctor, PASSWORD);
        openMe(main);
        // A push of type 2 naming the first family raises the Me badge. It is sent after openMe,
        // so the tabs already exist.
        push(2, first.userId);
        assertTrue(main.findViewById(R.id.badge_user).isShown());

        openFromMe(main, "我的粉丝");
        // Tapping the grid item clears the badge before the fans screen is even awaited.
        assertFalse(main.findViewById(R.id.badge_user).isShown());
        MyFansActivity fans = awaitNext(main, MyFansActivity.class);
        // Rows arrive asynchronously, so the count is polled rather than read once.
        waitFor("the waiting families", () -> rows(fans, R.id.to_be_dispose_view) == 2);
        assertTrue(fans.findViewById(R.id.to_be_dispose_view).isShown());
        screenshot(fans, "people-fans-waiting.png");

        // Newest request first: the second family, then the first.
        click(row(fans, R.id.to_be_dispose_view, 1).findViewById(R.id.agreement_tv));
        awaitToast("已同意，粉丝添加成功");
        // Passing moves the row from the waiting list to the added list. The server then lists
        // this doctor first among the first family's passed doctors.
        waitFor("the pass", () -> rows(fans, R.id.have_been_add_view) == 1);
        assertEquals(doctor.userId, post(first, "/customer/familyDoctor/listPassed", Map.of("pageNum", 0))
                .getAsJsonArray("dataList").get(0).getAsJsonObject().get("userId").getAsInt());

        // After the pass, only the second family's request is left, now at position 0.
        click(row(fans, R.id.to_be_dispose_view, 0).findViewById(R.id.refuse_tv));
        awaitToast("已拒绝");
        waitFor("the reject", () -> rows(fans, R.id.to_be_dispose_view) == 0);
        // Once rejected, the request is gone from the second family's waiting list on the server
        // as well.
        assertEquals(0, post(second, "/customer/familyDoctor/listWaitPass", Map.of("pageNum", 0)).getAsJsonArray("dataList").size());

        // The added list is shown through its tab text before its row can be swiped.
        click(fans, R.id.have_been_add_text);
        swipeDelete(fans.findViewById(R.id.have_been_add_view).findViewById(R.id.swipe_target), 0);
        // The swipe's delete item opens a confirmation, and its 删除 button performs the removal.
        clickText(fans, "删除");
        awaitToast("删除成功");
        assertEquals(0, rows(fans, R.id.have_been_add_view));
        assertEquals(0, post(first, "/customer/familyDoctor/listPassed", Map.of("pageNum", 0)).getAsJsonArray("dataList").size());
        // The last broadcast sent is taken as the delete notice. Its userId extra must equal the
        // removed family's id, and a missing extra reads as the default 0.
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        Intent deleted = sent.get(sent.size() - 1);
        assertEquals("com.norlevo.childhealth.delete.fans", deleted.getAction());
        assertEquals(first.userId, deleted.getIntExtra("userId", 0));
    }
}
