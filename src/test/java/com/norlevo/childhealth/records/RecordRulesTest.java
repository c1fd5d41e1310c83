/*
 * Checks the records screens against rules the app must keep. Each test builds its own account and
 * records on the server through the base class's helpers, then logs in through the app's own
 * screens. Records are dated by shifting the server's clock, so ages such as 25 hours or 4 days
 * are exact when the record is made. Timing cases use hold to stall chosen server answers until a
 * latch opens, and asked to count the requests the app logged, so a test can act while a request
 * is pending and then prove how many went out. Private fields of the fragments are read by
 * reflection to check what the list holds, not only what is drawn.
 */
package com.norlevo.childhealth.records;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FamilyScreeningRecordActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.core.HanhongDevice;
import com.norlevo.childhealth.fragment.DoctorRecordFragment;
import com.norlevo.childhealth.fragment.FamilyRecordFragment;
import com.norlevo.childhealth.model.PageInfoBean;
import com.norlevo.childhealth.model.ReportBean;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import standin.device.StandInStethoscope;
import standin.server.StandInServer;
import standin.server.Store;

/**
 * The rules the records jobs rest on: the edit window, the date filter, paging past the end, one request a page, a
 * list that scrolls while it reloads, one reload a screening, a delete that takes out its own record, the MD5 check
 * before replay.
 */
public class RecordRulesTest extends RecordsTestBase {
    /**
     * Paths of the two list calls, used both to hold their answers and to count, from the app's
     * log, how many the app sent.
     */
    private static final String FAMILY_LIST = "/v2/customer/screen/record/list";
    private static final String DOCTOR_LIST = "/v2/doctor/screen/record/list";

    /**
     * A record made 25 hours ago is already outside the 24-hour edit window, so the first list has
     * one row, and its menu has no edit.
     */
    @Test
    public void editingIsOfferedOnlyInsideTheWindowAndEndsWithIt() throws Exception {
        Store.User family = account(Store.FAMILY, "13800000791");
        logInElsewhere(family);
        int ming = member(family, "小明", "2021-03-01");
        List<Map<String, Object>> voices = recordings(family, new HashMap<>());
        familyRecord(family, ming, 1, FamilyRecordsTest.ANSWERS, voices, Duration.ofHours(25));
        FunctionMainActivity main = logIn(openLogin(), family, PASSWORD);
        RecyclerView list = openRecords(main, FamilyRecordFragment.class, 1);

        // A record whose window closes in ten seconds comes in; it offers edit, seek help and delete,
        // the one closed a day ago seek help and delete.
        int closing = familyRecord(family, ming, 1, FamilyRecordsTest.ANSWERS, voices, Duration.ofHours(24).minusSeconds(10));
        // The server's detail answer gives the closing time as local wall-clock text, turned here
        // into epoch milliseconds in the system zone so it can be compared with the device clock.
        JsonObject stored = post(family, "/v2/customer/screen/record/detail", Map.of("screenId", closing));
        long limit = LocalDateTime.parse(stored.get("canEditLastTimeLimit").getAsString(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        View page = fragment(main, FamilyRecordFragment.class).requireView();
        // Pulling down reloads page one, which now holds both records, the new one first.
        pull(page.findViewById(R.id.swipeToLoadLayout), 600);
        awaitRows(list, 2);
        // The swipe menu counts buttons and the 1 dp dividers between them: three buttons make 5
        // children, two buttons make 3.
        assertEquals(5, menuSize(list, 0));
        assertEquals(3, menuSize(list, 1));
        click(list.getChildAt(0));
        FamilyScreeningRecordActivity record = awaitScreen(main, FamilyScreeningRecordActivity.class);
        View edit = record.findViewById(R.id.edit_tv);
        waitFor("the edit button", edit::isShown);

        // The window closes while the record is shown: its button goes, the server takes no edit any more,
        // and the list, pulled down again, offers none.
        while (System.currentTimeMillis() < limit + 1500) {     // the shown limit drops the fraction of a second
            // Each pass lets the app's main thread run 100 ms while the real clock moves 50 ms, so
            // both the app's checks and the wall time reach the limit; about ten seconds pass in
            // all.
            idle(100);
            Thread.sleep(50);
        }
        // Extra idle time gives the shown screen room to react to the passed limit before its
        // button is checked.
        idle(15_000);
        assertEquals(View.GONE, edit.getVisibility());
        // The edit request carries the fields an app edit sends, so only the server's time check
        // can refuse it.
        Map<String, Object> change = Map.of("symptom", Map.of("fever", 0), "customerFamilyId", ming, "deviceNo", "",
                "screenType", "1", "screenId", closing, "voiceList", voices);
        JsonObject refused = call(family, "/v2/customer/screen/record/edit", change);
        assertEquals(1306, refused.get("code").getAsInt());
        assertEquals("已超过可修改时间（筛查后24小时内可修改）", refused.get("message").getAsString());
        // After this reload the first row, the record that just closed, offers two buttons again,
        // so the list's offer follows the server's current answer.
        pull(page.findViewById(R.id.swipeToLoadLayout), 600);
        awaitRows(list, 2);
        assertEquals(3, menuSize(list, 0));
    }

    /**
     * Three quick records four, three and two days old; a range whose start and end are the same
     * day must still show that day's record, which proves both end days count.
     */
    @Test
    public void theDateRangeHoldsBothEndDaysAndMustNotRunBackwards() throws Exception {
        Store.User family = account(Store.FAMILY, "13800000792");
        logInElsewhere(family);
        int ming = member(family, "小明", "2021-03-01");
        List<Map<String, Object>> voices = recordings(family, new HashMap<>());
        familyRecord(family, ming, 2, Map.of(), voices, Duration.ofDays(4));
        int threeDaysAgo = familyRecord(family, ming, 2, Map.of(), voices, Duration.ofDays(3));
        familyRecord(family, ming, 2, Map.of(), voices, Duration.ofDays(2));

        FunctionMainActivity main = logIn(openLogin(), family, PASSWORD);
        RecyclerView list = openRecords(main, FamilyRecordFragment.class, 3);
        View page = fragment(main, FamilyRecordFragment.class).requireView();
        pickDates(main, page, LocalDate.now().minusDays(3), LocalDate.now().minusDays(3));
        pull(page.findViewById(R.id.swipeToLoadLayout), 600);
        awaitRows(list, 1);
        List<ReportBean> shown = ReflectionHelpers.getField(fragment(main, FamilyRecordFragment.class), "reportList");
        assertEquals(threeDaysAgo, shown.get(0).getScreenId());

        // Starting two days ago and ending four days ago runs backwards: the app shows its refusal
        // toast and the list ends with no rows.
        pickDates(main, page, LocalDate.now().minusDays(2), LocalDate.now().minusDays(4));
        pull(page.findViewById(R.id.swipeToLoadLayout), 600);
        waitFor("the refusal", () -> ShadowToast.showedToast("开始日期不能晚于结束日期"));
        awaitRows(list, 0);
    }

    @Test
    public void aPagePastTheEndIsEmpty() throws Exception {
        // Twelve records make a full first page of ten and a second page of two; the server is
        // asked directly for page 3 first.
        Store.User family = quickRecords("13800000793", 12);
        JsonObject third = post(family, "/v2/customer/screen/record/list", Map.of("pageNum", 3, "familyId", ""));
        assertEquals(0, third.getAsJsonArray("dataList").size());
        assertTrue(third.getAsJsonObject("pageInfo").get("isLastPage").getAsBoolean());

        // Scrolling down brings page 2, the last; scrolling on asks for page 3, which adds nothing.
        FunctionMainActivity main = logIn(openLogin(), family, PASSWORD);
        RecyclerView list = openRecords(main, FamilyRecordFragment.class, 10);
        FamilyRecordFragment records = fragment(main, FamilyRecordFragment.class);
        // The first scroll reaches the end of ten rows and brings page 2, taking the list to 12.
        list.scrollBy(0, 5000);
        awaitRows(list, 12);
        list.scrollBy(0, 5000);
        // The fragment's page counter reading 4 is taken as the sign that page 3 was asked for.
        waitFor("page 3", () -> ((PageInfoBean) ReflectionHelpers.getField(records, "pageInfoBean")).getPageNum() == 4);
        idle(100);
        List<ReportBean> shown = ReflectionHelpers.getField(records, "reportList");
        Set<Integer> ids = new HashSet<>();
        shown.forEach(report -> ids.add(report.getScreenId()));
        // Twelve rows with twelve distinct ids show that page 3 added nothing and that no row was
        // doubled.
        assertEquals(12, shown.size());
        assertEquals(12, ids.size());
    }

    @Test
    public void loadingMoreWhileThePageIsOnItsWayFetchesItOnce() throws Exception {
        Store.User family = quickRecords("13800000795", 12);
        // Only calls asking for page 2 are held; page 1 passes, so the list can open with ten
        // rows.
        CountDownLatch page2 = hold(FAMILY_LIST, call -> call.integer("pageNum", 1) == 2);

        // Scrolling to the end asks for page 2; before it has come, the user pulls up at the end as well.
        FunctionMainActivity main = logIn(openLogin(), family, PASSWORD);
        RecyclerView list = openRecords(main, FamilyRecordFragment.class, 10);
        list.scrollBy(0, 5000);
        // A negative dy pulls up, the load-more gesture, while the page-2 answer is still held.
        pull(fragment(main, FamilyRecordFragment.class).requireView().findViewById(R.id.swipeToLoadLayout), -600);
        // Exactly one page-2 request is in the app's log: the second trigger did not send another
        // while the first was pending.
        assertEquals(1, asked(FAMILY_LIST, 2));
        // Releasing the held answer lets page 2 arrive and the list reach 12 rows.
        page2.countDown();
        awaitRows(list, 12);
    }

    @Test
    public void theListScrollsWhileItsPulledReloadIsOnItsWay() throws Exception {
        Store.User family = quickRecords("13800000799", 10);
        FunctionMainActivity main = logIn(openLogin(), family, PASSWORD);
        RecyclerView list = openRecords(main, FamilyRecordFragment.class, 10);
        // Every later list call is held, so the pull-down reload below stays pending while the
        // list scrolls; the test passes if the reload then lands with ten rows.
        CountDownLatch reload = hold(FAMILY_LIST, call -> true);

        pull(fragment(main, FamilyRecordFragment.class).requireView().findViewById(R.id.swipeToLoadLayout), 600);
        list.scrollBy(0, 3000);
        reload.countDown();
        awaitRows(list, 10);
    }

    @Test
    public void aScreeningDoneReloadsTheListOnceHoweverOftenTheUserCameBack() throws Exception {
        Store.User family = account(Store.FAMILY, "13800000796");
        logInElsewhere(family);
        int ming = member(family, "小明", "2021-03-01");
        List<Map<String, Object>> voices = recordings(family, new HashMap<>());
        // One existing record gives a first list of one row; the screening's new record makes it
        // two.
        familyRecord(family, ming, 2, Map.of(), voices, Duration.ofDays(1));
        FunctionMainActivity main = logIn(openLogin(), family, PASSWORD);
        RecyclerView list = openRecords(main, FamilyRecordFragment.class, 1);

        // The screening runnable makes a record dated now; the done broadcast carries the member's
        // id with the family's action.
        reloadsOnceAfterComingBackTwice(main, list, FAMILY_LIST, () -> familyRecord(family, ming, 2, Map.of(), voices, Duration.ZERO),
                new Intent("com.norlevo.childhealth.screensuccess").putExtra("userId", ming));
    }

    @Test
    public void aDoctorsScreeningDoneReloadsTheListOnceHoweverOftenTheDoctorCameBack() throws Exception {
        Store.User doctor = account(Store.DOCTOR, "13800000797");
        logInElsewhere(doctor);
        List<Map<String, Object>> voices = recordings(doctor, new HashMap<>());
        // The doctor's records are made for named patients, so the done broadcast names the
        // patient instead of carrying a member id.
        doctorRecord(doctor, "张三", 1, "3,0,0", 2, Map.of(), voices, Duration.ofDays(1));
        FunctionMainActivity main = logIn(openLogin(), doctor, PASSWORD);
        RecyclerView list = openRecords(main, DoctorRecordFragment.class, 1);

        reloadsOnceAfterComingBackTwice(main, list, DOCTOR_LIST, () -> doctorRecord(doctor, "李四", 1, "4,1,2", 2, Map.of(), voices, Duration.ZERO),
                new Intent("com.norlevo.childhealth.doctorscreensuccess").putExtra("userName", "李四"));
    }

    @Test
    public void aDeleteAnsweredAfterAReloadTakesOutItsOwnRecord() throws Exception {
        Store.User family = account(Store.FAMILY, "13800000798");
        logInElsewhere(family);
        int ming = member(family, "小明", "2021-03-01");
        List<Map<String, Object>> voices = recordings(family, new HashMap<>());
        // Records one day and one hour old fill the list; the newest is made only after the list
        // is open, so only a reload shows it.
        int older = familyRecord(family, ming, 2, Map.of(), voices, Duration.ofDays(1));
        familyRecord(family, ming, 2, Map.of(), voices, Duration.ofHours(1));
        FunctionMainActivity main = logIn(openLogin(), family, PASSWORD);
        RecyclerView list = openRecords(main, FamilyRecordFragment.class, 2);
        int newest = familyRecord(family, ming, 2, Map.of(), voices, Duration.ZERO);
        // Every answer on the delete path is held until the latch opens.
        CountDownLatch deleted = hold("/customer/screen/record/del", call -> true);

        // The newer record shown is deleted; before the server answers, the list is pulled down and shows a new screening.
        ViewGroup menu = openMenu(list, 0);
        // The delete button is the menu's last child, after the other buttons and dividers.
        click(menu.getChildAt(menu.getChildCount() - 1));
        clickText(main, "删除");
        pull(fragment(main, FamilyRecordFragment.class).requireView().findViewById(R.id.swipeToLoadLayout), 600);
        // While the delete is held, the reload shows all three records: now, one hour old, one day
        // old.
        awaitRows(list, 3);
        deleted.countDown();
        awaitToast("删除成功");
        List<ReportBean> shown = ReflectionHelpers.getField(fragment(main, FamilyRecordFragment.class), "reportList");
        // Position 0 now holds the newest record, yet the one-hour record the user chose is the
        // one removed, so the removal follows the chosen record and not the row it sat in.
        assertEquals(List.of(newest, older), shown.stream().map(ReportBean::getScreenId).collect(Collectors.toList()));
    }

    @Test
    public void replayFetchesAKeptSoundAgainOnlyWhenItsMd5Differs() throws Exception {
        Store.User family = account(Store.FAMILY, "13800000794");
        logInElsewhere(family);
        int ming = member(family, "小明", "2021-03-01");
        Map<String, byte[]> wavs = new HashMap<>();
        // Each recording's bytes are kept in wavs under the URL's tail from pulmonary/ on, so the
        // test knows what the server serves.
        List<Map<String, Object>> voices = recordings(family, wavs);
        familyRecord(family, ming, 2, Map.of(), voices, Duration.ofHours(1));
        // The device set up here must end connected, which the wait below checks before any
        // replay.
        StandInStethoscope stethoscope = StandInStethoscope.inRange(MAC, null, true);
        pairedBefore(MAC);
        bluetooth(true);

        FunctionMainActivity main = logIn(openLogin(), family, PASSWORD);
        RecyclerView list = openRecords(main, FamilyRecordFragment.class, 1);
        // Sounds kept from earlier replays: the first position's file has gone stale, the second's is intact.
        byte[] first = wavs.get(key(voices.get(0)));
        byte[] second = wavs.get(key(voices.get(1)));
        File stale = kept(voices.get(0));
        File intact = kept(voices.get(1));
        // The stale file gets other content, so its MD5 cannot match; the intact file gets exactly
        // the served bytes.
        Files.write(stale.toPath(), breathing(999));
        Files.write(intact.toPath(), second);
        // A known modification time lets the end of the test see whether the intact file was
        // written again.
        assertTrue(intact.setLastModified(1_000_000_000_000L));

        click(list.getChildAt(0));
        FamilyScreeningRecordActivity record = awaitScreen(main, FamilyScreeningRecordActivity.class);
        RecyclerView positions = record.findViewById(R.id.voice_recycler_view);
        // Eight positions in the adapter and a connected device must both hold before anything is
        // played.
        waitFor("the record and the stethoscope", () -> positions.getAdapter().getItemCount() == 8
                && FunctionMainActivity.stethoscope.ConnectState() == HanhongDevice.CONNECT_STATE.DEVICE_CONNECTED);
        click(record, R.id.show_voice);
        click(positions.getChildAt(0).findViewById(R.id.play));
        // The device receives each file without its first 44 bytes, so the first sound is done
        // when that many fewer bytes have arrived.
        waitFor("the first sound", () -> stethoscope.played().length == first.length - 44);
        assertArrayEquals(Arrays.copyOfRange(first, 44, first.length), stethoscope.played());
        // The stale file was fetched again and now holds the served bytes.
        assertArrayEquals(first, Files.readAllBytes(stale.toPath()));

        click(positions.getChildAt(1).findViewById(R.id.play));
        // Played bytes accumulate, so the second sound ends at the sum of both lengths, less 44
        // for each.
        int both = first.length - 44 + second.length - 44;
        waitFor("the second sound", () -> stethoscope.played().length == both);
        assertArrayEquals(Arrays.copyOfRange(second, 44, second.length), Arrays.copyOfRange(stethoscope.played(), first.length - 44, both));
        // The unchanged time shows the intact file, its MD5 matching, was not written again.
        assertEquals(1_000_000_000_000L, intact.lastModified());
    }

    /** A family whose child has this many quick records, an hour apart, the newest an hour old. */
    private static Store.User quickRecords(String phone, int count) {
        Store.User family = account(Store.FAMILY, phone);
        logInElsewhere(family);
        int ming = member(family, "小明", "2021-03-01");
        List<Map<String, Object>> voices = recordings(family, new HashMap<>());
        // Ages run from count hours down to 1: with 12 records the first is 12 hours old and the
        // last 1 hour, the newest.
        for (int i = 0; i < count; i++) {
            familyRecord(family, ming, 2, Map.of(), voices, Duration.ofHours(count - i));
        }
        return family;
    }

    /**
     * Holds the server's answers to the calls on this path that match until the latch opens. The server runs one
     * call at a time under its store's lock; the held call waits on that lock, which lets the other calls through.
     */
    private static CountDownLatch hold(String path, Predicate<StandInServer.Call> which) {
        // The existing handler is read before on replaces it, so the wrapper can still answer with
        // it once released.
        Map<String, ?> routes = ReflectionHelpers.getField(server(), "routes");
        StandInServer.Route route = ReflectionHelpers.getField(routes.get(path), "route");
        CountDownLatch open = new CountDownLatch(1);
        server().on(path, true, call -> {
            // A 15-second cap keeps a latch that is never opened from stalling the server for
            // good.
            long end = System.currentTimeMillis() + 15_000;
            // The predicate is tested on every pass, so a call that does not match leaves at once;
            // wait gives up the store's monitor for its 50 ms, so other calls run meanwhile.
            while (which.test(call) && open.getCount() > 0 && System.currentTimeMillis() < end) {
                try {
                    server().store.wait(50);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Once released or timed out, the call is answered as it would have been.
            return route.handle(call);
        });
        return open;
    }

    /** How many calls on the path for this page the app has sent (it logs each one as it sends it). */
    private static long asked(String path, int page) {
        // Example: for the family list path and page 2, this counts log lines that begin with the
        // path and the app's submit marker and contain "pageNum":2.
        return ShadowLog.getLogsForTag("doPost").stream()
                .filter(log -> log.msg.startsWith(path + "提交数据") && log.msg.contains("\"pageNum\":" + page)).count();
    }

    /** The user leaves the main screen (the app goes to the background, or another screen opens) and comes back. */
    private static void leaveAndComeBack(FunctionMainActivity main) {
        // Pause and resume go through Activity's own perform methods, so the activity's pause and
        // resume callbacks run as on a real return.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        idle(100);
    }

    /**
     * The user leaves the main screen twice and comes back; then a screening is done (the record made, the app's
     * broadcast sent), and the list of one row asks for its first page once and shows the new record.
     */
    private static void reloadsOnceAfterComingBackTwice(FunctionMainActivity main, RecyclerView list, String path,
                                                        Runnable screening, Intent done) {
        leaveAndComeBack(main);
        leaveAndComeBack(main);
        screening.run();
        // The count is taken after the returns and the new record, so only requests caused by the
        // broadcast are measured.
        long before = asked(path, 1);
        // setPackage limits delivery of the broadcast to the app's own package.
        app().sendBroadcast(done.setPackage(app().getPackageName()));
        idle(100);
        // However many times the screen came back, exactly one page-1 request follows the
        // broadcast.
        assertEquals(1, asked(path, 1) - before);
        awaitRows(list, 2);
    }

    /** Opens the date range and turns the wheels to the two days. */
    private static void pickDates(FunctionMainActivity main, View page, LocalDate start, LocalDate end) {
        click(page.findViewById(R.id.select_time_ll));
        // The picker is found by the tag the app shows it under; the start wheels are turned
        // first, then the finish wheels, then the confirm button.
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("year_month_day");
        View wheels = picker.requireView();
        turn(wheels.findViewById(R.id.year), start.getYear());
        turn(wheels.findViewById(R.id.month), start.getMonthValue());
        turn(wheels.findViewById(R.id.day), start.getDayOfMonth());
        turn(wheels.findViewById(R.id.finish_year), end.getYear());
        turn(wheels.findViewById(R.id.finish_month), end.getMonthValue());
        turn(wheels.findViewById(R.id.finish_day), end.getDayOfMonth());
        click(wheels.findViewById(R.id.tv_sure));
    }

    /**
     * The URL must contain pulmonary/; without it indexOf returns -1 and substring throws.
     */
    private static String key(Map<String, Object> voice) {
        String url = (String) voice.get("voiceUrl");
        return url.substring(url.indexOf("pulmonary/"));
    }

    /** Where the app keeps a position's sound once fetched. */
    private static File kept(Map<String, Object> voice) {
        String url = (String) voice.get("voiceUrl");
        // The local file is the sound folder path joined with the URL's last segment, so a kept
        // file is found by its name alone.
        return new File(FunctionMainActivity.userSoundFolderPath + url.substring(url.lastIndexOf('/') + 1));
    }
}
