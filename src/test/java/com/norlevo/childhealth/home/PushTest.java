/*
 * Feeds notification payloads into the app's push handlers and checks what they leave behind. That
 * means rows in FunctionMainActivity.unUnreadDB, the badges on the remote and Me tabs, the red dot
 * on one Me grid item, the launcher badge count and the sound that was loaded. message builds a
 * payload carrying positionType and dataId in its custom extra. push hands it to the message
 * handler and idles so the UI catches up, and launcherBadge reads PushAgent's private badgeNum by
 * reflection. Opening the badged item clears a badge, and rows kept in the unread database come
 * back as badges after restart().
 */
package com.norlevo.childhealth.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.AboutSoftActivity;
import com.norlevo.childhealth.activity.FamilyDoctorActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.FunctionManagerActivity;
import com.norlevo.childhealth.activity.LoginActivity;
import com.norlevo.childhealth.activity.MyFansActivity;
import com.norlevo.childhealth.core.Constant;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.server.Store;

/** Job 51: the app's push handlers, the unread rows behind the badges and the badges they show. */
public class PushTest extends HomeTestBase {
    /**
     * Collects the shadow of every MediaPlayer created during a test, so that played can tell
     * whether the push sound was loaded.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void listenToSounds() {
        // Registered before each test so that players created during home() and during the pushes
        // are all recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void remoteRequestPushBadgesTheRemoteTabOnce() throws Exception {
        FunctionMainActivity main = home(account(Store.DOCTOR, "13800000021"));

        // A positionType 1 push for data 77 is expected to store a remote row for 77, set the
        // reservation badge to 1 and load the bi sound.
        push(main, 1, 77);
        waitFor("the remote tab's badge", () -> visible(main, R.id.badge_reservation));
        assertEquals("1", text(main, R.id.badge_reservation));
        assertTrue(FunctionMainActivity.unUnreadDB.hasTelauscultationData(77));
        waitFor("the push sound", () -> played(R.raw.bi));
        assertEquals(1, launcherBadge(main));
        screenshot(main, "push-remote.png");

        // Pushing 77 a second time adds nothing, and 78 raises the count: the badge and the
        // launcher both read 2, not 3, so a repeated data id counts once.
        push(main, 1, 77);
        push(main, 1, 78);
        assertEquals("2", text(main, R.id.badge_reservation));
        assertEquals(2, launcherBadge(main));
    }

    @Test
    public void fanWaitingPushBadgesMyFansUntilOpened() throws Exception {
        FunctionMainActivity main = home(account(Store.DOCTOR, "13800000022"));
        // This earlier remote push is why the launcher reads 2 after the fan push, and still 1
        // after the fans item has been opened.
        push(main, 1, 5);

        push(main, 2, 31);
        assertEquals("1", text(main, R.id.badge_user));
        assertEquals(2, launcherBadge(main));
        click(main, R.id.btn_user);
        assertEquals("我的粉丝", badgedGridItem(main));

        // Opening 我的粉丝 must pass unread=true and clear the waiting-fan rows. That hides the Me
        // badge and the grid dot, while the remote row keeps the launcher at 1.
        tap(main, "我的粉丝");
        Intent fans = shadowOf(main).getNextStartedActivity();
        assertEquals(MyFansActivity.class.getName(), fans.getComponent().getClassName());
        assertTrue(fans.getBooleanExtra("unread", false));
        assertEquals(0, FunctionMainActivity.unUnreadDB.getDoctorFansWaitDataCount());
        assertFalse(visible(main, R.id.badge_user));
        assertEquals(null, badgedGridItem(main));
        assertEquals(1, launcherBadge(main));
    }

    @Test
    public void doctorAcceptedPushBadgesFamilyDoctorUntilOpened() throws Exception {
        FunctionMainActivity main = home(account(Store.FAMILY, "13800000023"));

        // Goes through the click handler's launchApp instead of the message handler; positionType
        // 11 is the push a family gets when a doctor accepts it.
        PushAgent.getInstance(main).getNotificationClickHandler().launchApp(main, message(11, 9));
        waitFor("the Me tab's badge", () -> visible(main, R.id.badge_user));
        assertEquals(1, launcherBadge(main));
        click(main, R.id.btn_user);
        assertEquals("家庭医生", badgedGridItem(main));
        screenshot(main, "push-family.png");

        tap(main, "家庭医生");
        assertEquals(FamilyDoctorActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Opening 家庭医生 clears the custom-add rows, and with no other unread row the launcher drops
        // to 0.
        assertEquals(0, FunctionMainActivity.unUnreadDB.getCustomAddSuccessDataCount());
        assertFalse(visible(main, R.id.badge_user));
        assertEquals(0, launcherBadge(main));
    }

    @Test
    public void familyDoctorBadgeStaysWhenTheModulesChange() throws Exception {
        Store.User user = account(Store.FAMILY, "13800000025");
        FunctionMainActivity main = home(user);
        // The accepted-doctor row is stored before the module switch, so the test shows the dot
        // survives the Me grid being rebuilt with one module fewer.
        push(main, 11, 3);
        click(main, R.id.btn_user);
        tap(main, "功能管理");
        FunctionManagerActivity manager = nextForResult(main, FunctionManagerActivity.class);
        click(manager.findViewById(R.id.screenReport_layout).findViewById(R.id.switch_btn));
        // Waits until the server holds screenReport as 0 before leaving, so the grid main returns
        // to is built from the saved modules.
        waitFor("risk assessment saved off", () -> server().modules.module(user, "screenReport") == 0);
        leaveSaved(main, manager);

        assertEquals("家庭医生", badgedGridItem(main));
    }

    @Test
    public void withoutTheMallTheGridShiftsAndTheBadgeFollowsMyFans() throws Exception {
        Store.User user = account(Store.DOCTOR, "13800000026");
        LoginActivity login = openLogin();
        waitFor("the global config", () -> Constant.homeUrl.startsWith(server().baseUrl()));
        // The stand-in server's config always opens the mall; this start has it closed.
        Constant.shopStatus = 0;
        // shopStatus is lowered only after the global config has arrived, so the config does not
        // overwrite it. The finally puts 1 back because Constant is static and shared with later
        // tests.
        try {
            FunctionMainActivity main = tabs(logIn(login, user, PASSWORD));
            push(main, 2, 8);
            click(main, R.id.btn_user);

            assertFalse(shows(main, "商城"));
            // Without the mall item the grid's positions shift, yet the dot must still sit on 我的粉丝
            // and 关于我们 must still open AboutSoftActivity.
            assertEquals("我的粉丝", badgedGridItem(main));
            tap(main, "关于我们");
            assertEquals(AboutSoftActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            Constant.shopStatus = 1;
        }
    }

    @Test
    public void unreadRowsComeBackAsBadgesOnTheNextStart() throws Exception {
        FunctionMainActivity first = home(account(Store.DOCTOR, "13800000024"));
        push(first, 1, 40);
        push(first, 1, 41);
        push(first, 2, 42);
        // restart() makes a new main activity, whose badges can only come from the rows kept in
        // unUnreadDB: two remote rows and one fan row.
        FunctionMainActivity main = restart();

        assertEquals("2", text(main, R.id.badge_reservation));
        assertEquals("1", text(main, R.id.badge_user));
        click(main, R.id.btn_user);
        assertEquals("我的粉丝", badgedGridItem(main));
    }

    @Test
    public void aFamilysRequestsArePushedToTheDoctorsApp() throws Exception {
        Store.User doctor = account(Store.DOCTOR, "13800000027");
        FunctionMainActivity main = home(doctor);
        // Waits for the doctor's push alias to be registered before the family acts, since the
        // server's pushes reach this app through it.
        awaitPushAlias(doctor);
        Store.User family = account(Store.FAMILY, "13800000028");
        logInElsewhere(family);

        // From the family's own app: the doctor is asked to be its family doctor, passes it, then is asked for help.
        link(family, doctor, false);
        // link with false leaves the family waiting for the doctor, which reaches the doctor's app
        // as one waiting-fan row.
        waitFor("the fan's push", () -> FunctionMainActivity.unUnreadDB.getDoctorFansWaitDataCount() == 1);
        post(doctor, "/doctor/fans/pass", Map.of("userId", family.userId));
        askHelp(family, member(family, "小明", "2022-05-01"), doctor);
        // Reads the id of the newest remote request from the server, so the row the push stored
        // can be matched against it.
        int remoteId = post(doctor, "/v2/doctor/remote/list", Map.of("pageNum", 1)).getAsJsonArray("dataList")
                .get(0).getAsJsonObject().get("id").getAsInt();
        waitFor("the remote tab's badge", () -> visible(main, R.id.badge_reservation));
        assertEquals("1", text(main, R.id.badge_reservation));
        assertTrue(FunctionMainActivity.unUnreadDB.hasTelauscultationData(remoteId));
        List<Notification> shown = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
        // Two notifications are expected, one for the fan request and one for the help request,
        // and only the help text is checked.
        assertEquals(2, shown.size());
        assertTrue(shown.stream().anyMatch(n -> "您有一条新的远程听诊求助".contentEquals(shadowOf(n).getContentText())));
    }

    /** A notification the Umeng service hands to the app: {positionType, dataId} in its custom payload. */
    private static UMessage message(int positionType, int dataId) throws JSONException {
        // msg_id joins both values, so each pair gets its own id; positionType 1 with dataId 77
        // gives uu1-77.
        JSONObject custom = new JSONObject().put("positionType", positionType).put("dataId", dataId);
        // Only custom varies between messages; the display type, title and text in body are the
        // same for every push.
        return new UMessage(new JSONObject()
                .put("msg_id", "uu" + positionType + "-" + dataId)
                .put("display_type", "notification")
                .put("body", new JSONObject().put("title", "儿童肺健康").put("text", "您有一条新消息"))
                .put("extra", new JSONObject().put("custom", custom)));
    }

    private static void push(FunctionMainActivity main, int positionType, int dataId) throws JSONException {
        // Calls the handler directly, then idles 200 ms so work posted to the main looper, such as
        // badge updates, has run before the caller asserts.
        PushAgent.getInstance(main).getMessageHandler().dealWithNotificationMessage(main, message(positionType, dataId));
        idle(200);
    }

    /**
     * Returns true once any player recorded since listenToSounds was given this raw resource id;
     * that shows the sound was loaded, not that it finished playing.
     */
    private boolean played(int sound) {
        for (ShadowMediaPlayer player : players) {
            if (player.getSourceResId() == sound) {
                return true;
            }
        }
        return false;
    }

    /** The number the app gave the launcher icon (the push stand-in keeps it). */
    private static int launcherBadge(FunctionMainActivity main) throws Exception {
        // badgeNum is private to PushAgent. If the field is renamed, getDeclaredField throws
        // NoSuchFieldException and the calling test fails.
        java.lang.reflect.Field field = PushAgent.class.getDeclaredField("badgeNum");
        field.setAccessible(true);
        return field.getInt(PushAgent.getInstance(main));
    }

    private static String text(FunctionMainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The title of the Me grid's item that shows its red dot, or null. */
    private static String badgedGridItem(FunctionMainActivity main) {
        // Looks in the grid of the page now shown, so the Me tab must be open first, as every
        // caller ensures with btn_user.
        GridView grid = shownPage(main).getView().findViewById(R.id.grid_view);
        String badged = null;
        // Only the grid's child views are checked, so an item outside the laid-out children is
        // never counted.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (item.findViewById(R.id.badge_tv).getVisibility() == View.VISIBLE) {
                // Fails as soon as a second item also shows its dot, so at most one grid item may
                // be badged.
                assertEquals(null, badged);
                badged = ((TextView) item.findViewById(R.id.item_title)).getText().toString();
            }
        }
        return badged;
    }
}
