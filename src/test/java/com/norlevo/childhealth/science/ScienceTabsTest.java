/*
 * Reproduces a category-tab reload that races with the Science tab. A route on the types request
 * parks the first request until a second one arrives. That second request is sent by the broadcast
 * of a move to Wi-Fi, and it is itself parked until the tabs are showing. The test then deletes
 * the doctor's own article from the "my" page and checks that it also leaves the article's
 * category page, meaning the late reload left the tabs' pages linked.
 */
package com.norlevo.childhealth.science;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.Store;

/**
 * Jobs 46 and 49: the Science tab's category tabs when the phone changes network while they load.
 * A class of its own: the app starts watching the network once per process, with its first test.
 */
public class ScienceTabsTest extends ScienceTestBase {
    /**
     * The title as the list shows it while the article awaits review.
     */
    private static final String MINE = "【审核中】家长如何判断喘息";

    @Test
    public void aTitleReloadAnsweredAfterTheTabsShowLeavesDeletesReachingThem() throws Exception {
        // The first title request is answered only once the phone's move to Wi-Fi has sent a
        // reload, and the reload only once the tabs show. Routes run holding the store's lock,
        // which waiting on it lets go.
        AtomicInteger asked = new AtomicInteger();
        AtomicBoolean answerReload = new AtomicBoolean();
        server().on("/health/science/type/listAll", true, call -> {
            boolean first = asked.incrementAndGet() == 1;
            // Each wait lasts at most 100 ms and there are at most 200 of them, so a parked
            // request is answered after about 20 s even if its condition never comes true.
            for (int i = 0; i < 200 && (first ? asked.get() < 2 : !answerReload.get()); i++) {
                try {
                    server().store.wait(100);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return Map.of("dataList", List.of(Map.of("typeId", 1, "typeName", "呼吸健康"), Map.of("typeId", 2, "typeName", "疾病预防")));
        });
        Store.User me = account(Store.DOCTOR, "13900000494");
        FunctionMainActivity main = logIn(openLogin(), me, PASSWORD);
        // Published as type 2, so the article shows on the category page at index 2 as well as in
        // "my".
        publish(me, 2, "家长如何判断喘息");
        waitFor("the title request", () -> asked.get() == 1);
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network Wi-Fi and connected before the connectivity broadcast, which
        // the app is expected to read on receiving it.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the reload", () -> asked.get() == 2);
        openScience(main);
        assertTrue(titles(page(main, 2)).contains(MINE));
        answerReload.set(true);
        // Two logged responses for the types path mean both the first request and the reload have
        // been answered.
        waitFor("the reload's answer", () -> ShadowLog.getLogsForTag("onResponse").stream()
                .filter(log -> log.msg.contains("/health/science/type/listAll")).count() == 2);

        View mine = page(main, 0);
        click(row(mine, MINE).findViewById(R.id.more_img));
        // The delete text is tapped twice in turn before the row is expected to go.
        clickText(main, "删除");
        clickText(main, "删除");
        waitFor("the row to go", () -> mine.findViewById(R.id.no_data_layout).isShown());
        // The category page drops the article too.
        assertFalse(titles(page(main, 2)).contains(MINE));
    }
}
