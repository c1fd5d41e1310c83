/*
 * Exercises the family's Records tab and the screens reached from it, with each test creating its
 * own family account, members and screening records on the server before logging in. Records are
 * reached from the list, through the swipe menu or the record screen. Every change made in the app
 * is checked again by reading the server's record endpoints directly. ANSWERS feeds these records
 * and the separate questionnaire edit test.
 */
package com.norlevo.childhealth.records;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FamilyEditPneumoniaScreeningActivity;
import com.norlevo.childhealth.activity.FamilyScreeningRecordActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.core.HanhongDevice;
import com.norlevo.childhealth.fragment.FamilyRecordFragment;
import com.norlevo.childhealth.model.ReportBean;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.device.StandInStethoscope;
import standin.server.Store;

/** Jobs 30-33: the family's Records tab and its record screens. */
public class FamilyRecordsTest extends RecordsTestBase {
    /** A questionnaire's answers as the family's app sends them, with a manual breath count. */
    static final Map<String, Object> ANSWERS = Map.of("fever", 1, "highFever", 0, "cough", 0, "wheeze", 0,
            "threeConcaveSign", 0, "poorSpirit", 0, "poorFeeding", 0, "breathCount", 36);

    @Test
    public void browsesItsRecordsByMemberAndDates() throws Exception {
        Store.User family = account(Store.FAMILY, "13800000701");
        Store.User doctor = account(Store.DOCTOR, "13800000702");
        logInElsewhere(family);
        logInElsewhere(doctor);
        link(family, doctor, true);
        int ming = member(family, "小明", "2021-03-01");
        int hong = member(family, "小红", "2023-06-01");
        List<Map<String, Object>> voices = recordings(family, new HashMap<>());
        // The same recordings serve every record made here.
        familyRecord(family, ming, 2, Map.of(), voices, Duration.ofDays(10));
        familyRecord(family, hong, 2, Map.of(), voices, Duration.ofDays(3));
        int questionnaire = familyRecord(family, ming, 1, ANSWERS, voices, Duration.ZERO);
        int quick = familyRecord(family, hong, 2, Map.of(), voices, Duration.ZERO);

        // Everyone's records, newest first.
        FunctionMainActivity main = logIn(openLogin(), family, PASSWORD);
        RecyclerView list = openRecords(main, FamilyRecordFragment.class, 4);
        View page = fragment(main, FamilyRecordFragment.class).requireView();
        // Newest first: the quick 小红 record, then the 小明 questionnaire made just before it, then
        // 小红 three days back and 小明 ten days back.
        assertEquals(List.of("小红", "小明", "小红", "小明"), rowNames(list));
        screenshot(main, "records-family.png");

        // A date range: the wheels start on today; the start is turned back three days, then the list is pulled down.
        click(page.findViewById(R.id.select_time_ll));
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("year_month_day");
        // The start is three days back from today, and each wheel is turned to its own part of
        // that date.
        LocalDate from = LocalDate.now().minusDays(3);
        turn(picker.requireView().findViewById(R.id.year), from.getYear());
        turn(picker.requireView().findViewById(R.id.month), from.getMonthValue());
        turn(picker.requireView().findViewById(R.id.day), from.getDayOfMonth());
        screenshot(picker.getDialog().getWindow().getDecorView(), "records-dates.png");
        click(picker.requireView().findViewById(R.id.tv_sure));
        // The start label shows the ISO date, and the end label keeps today because only the start
        // was changed.
        assertEquals(from.toString(), ((TextView) page.findViewById(R.id.start_time)).getText().toString());
        assertEquals(LocalDate.now().toString(), ((TextView) page.findViewById(R.id.end_time)).getText().toString());
        pull(page.findViewById(R.id.swipeToLoadLayout), 600);
        // Three rows: the ten-day-old record falls before the start date, while the three-day-old
        // one and both of today's stay.
        awaitRows(list, 3);

        // One member, then all of them again.
        click(page.findViewById(R.id.spinner));
        clickInPopup("小红");
        // Only 小红's three-day-old record and today's quick one are left.
        awaitRows(list, 2);
        assertEquals(List.of("小红", "小红"), rowNames(list));
        click(page.findViewById(R.id.spinner));
        clickInPopup("全部");
        awaitRows(list, 3);

        // The swipe menu: a questionnaire record inside its edit window offers edit, seek help and delete
        // (with 1 dp dividers between them); a quick one seek help and delete.
        ViewGroup menu = openMenu(list, 1);
        assertEquals(5, menu.getChildCount());
        screenshot(main, "records-family-menu.png");
        click(menu.getChildAt(0));
        // The edit screen receives the record as a ReportBean extra, identified here by its screen
        // id.
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(FamilyEditPneumoniaScreeningActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(questionnaire, ((ReportBean) edit.getParcelableExtra("reportInfo")).getScreenId());
        menu = openMenu(list, 0);
        // Row 0, the quick record, has seek help and delete with one divider between them, seek
        // help first.
        assertEquals(3, menu.getChildCount());
        click(menu.getChildAt(0));
        // The dialog lists the doctors linked to the family, here the one linked above.
        waitFor("the family doctors", () -> inDialog("医生0702") != null);
        RecyclerView doctors = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        click(doctors.getChildAt(0).findViewById(R.id.seek_help_tv));
        awaitToast("寻求医生帮助成功，请耐心等待回应");
        JsonArray requests = post(doctor, "/v2/doctor/remote/list", Map.of("pageNum", 1)).getAsJsonArray("dataList");
        // The doctor's remote list is read straight from the server; its first entry is the quick
        // record just sent for help.
        assertEquals(quick, requests.get(0).getAsJsonObject().get("screenId").getAsInt());
    }

    @Test
    public void opensARecordAndReplaysAPositionOnTheStethoscope() throws Exception {
        Store.User family = account(Store.FAMILY, "13800000711");
        logInElsewhere(family);
        int ming = member(family, "小明", "2021-03-01");
        Map<String, byte[]> wavs = new HashMap<>();
        List<Map<String, Object>> voices = recordings(family, wavs);
        int screenId = familyRecord(family, ming, 1, ANSWERS, voices, Duration.ofHours(1));
        // The stored detail is read first, so the expected texts below use the server's values
        // rather than fixed ones.
        JsonObject stored = post(family, "/v2/customer/screen/record/detail", Map.of("screenId", screenId));
        // The stethoscope was paired before, but Bluetooth starts off, so the first play attempt
        // finds no connection.
        pairedBefore(MAC);
        bluetooth(false);

        FamilyScreeningRecordActivity record = openFirstRecord(family, FamilyRecordFragment.class, FamilyScreeningRecordActivity.class);
        RecyclerView positions = record.findViewById(R.id.voice_recycler_view);
        RecyclerView symptoms = record.findViewById(R.id.result_recycler_view);
        // Seven symptom rows: the seven yes/no answers of ANSWERS, while breathCount gets its own
        // line beside the system average.
        waitFor("the record", () -> symptoms.getAdapter() != null && symptoms.getAdapter().getItemCount() == 7);
        idle(100);
        assertEquals("称谓：小明", ((TextView) record.findViewById(R.id.name_tv)).getText().toString());
        // The expected title comes from Constant.getScreenResult fed the stored result type, so
        // the test fixes no result text of its own.
        String title = Constant.getScreenResult(record, 0, stored.get("screenResultType").getAsInt()).getTitle();
        assertEquals("(" + title + ")", ((TextView) record.findViewById(R.id.analysis_type_tv)).getText().toString());
        assertEquals("呼吸频率（系统:" + stored.get("breathCycleAvg").getAsInt() + "次/分钟,手动:36次/分钟）",
                ((TextView) record.findViewById(R.id.breath_count_tv)).getText().toString());
        assertEquals("发热（体温≥37.5℃）", ((TextView) symptoms.getChildAt(0).findViewById(R.id.title_tv)).getText().toString());
        click(record, R.id.show_voice);
        assertEquals(8, positions.getAdapter().getItemCount());
        assertEquals("胸部右上", ((TextView) positions.getChildAt(0).findViewById(R.id.item_position)).getText().toString());
        screenshot(record, "records-family-record.png");

        // Without the stethoscope the app says so; once it is connected the first position is fetched and played on it.
        click(positions.getChildAt(0).findViewById(R.id.play));
        awaitToast("听诊器未连接，请先连接听诊器");
        StandInStethoscope stethoscope = StandInStethoscope.inRange(MAC, null, true);
        bluetooth(true);
        // Connection is watched on the app's shared stethoscope object, not on the one just put in
        // range.
        waitFor("the stethoscope", () -> FunctionMainActivity.stethoscope.ConnectState() == HanhongDevice.CONNECT_STATE.DEVICE_CONNECTED);
        click(positions.getChildAt(0).findViewById(R.id.play));
        String key = (String) voices.get(0).get("voiceUrl");
        // wavs is keyed by the part of the URL from pulmonary/ on, so the same substring finds the
        // bytes recorded for this position.
        byte[] wav = wavs.get(key.substring(key.indexOf("pulmonary/")));
        // The stethoscope receives the sound without its first 44 bytes, the size of a plain WAV
        // header, while the copy kept on the phone holds the whole file.
        waitFor("the sound to be played", () -> stethoscope.played().length == wav.length - 44);
        assertArrayEquals(Arrays.copyOfRange(wav, 44, wav.length), stethoscope.played());
        // The downloaded copy is named after the URL's last segment inside the user sound folder.
        File kept = new File(FunctionMainActivity.userSoundFolderPath + key.substring(key.lastIndexOf('/') + 1));
        assertArrayEquals(wav, Files.readAllBytes(kept.toPath()));
    }

    @Test
    public void editsTheQuestionnaireInsideItsWindow() throws Exception {
        Store.User family = account(Store.FAMILY, "13800000721");
        logInElsewhere(family);
        int ming = member(family, "小明", "2021-03-01");
        List<Map<String, Object>> voices = recordings(family, new HashMap<>());
        // Two hours old, still inside its edit window, so the record screen shows the edit button.
        int screenId = familyRecord(family, ming, 1, ANSWERS, voices, Duration.ofHours(2));

        FamilyScreeningRecordActivity record = openFirstRecord(family, FamilyRecordFragment.class, FamilyScreeningRecordActivity.class);
        waitFor("the edit button", () -> record.findViewById(R.id.edit_tv).isShown());
        click(record, R.id.edit_tv);
        FamilyEditPneumoniaScreeningActivity edit = awaitNext(record, FamilyEditPneumoniaScreeningActivity.class);
        RecyclerView items = edit.findViewById(R.id.recycler_view);
        // Eight rows: the seven yes/no answers, then the breath count as the last row.
        assertEquals(8, items.getAdapter().getItemCount());

        // The fever was wrong; the breaths are counted again for 30 seconds, a tap a breath.
        items.scrollToPosition(0);
        idle(100);
        // Row 0 is the fever question; answering no turns the stored fever from 1 to 0.
        click(items.getLayoutManager().findViewByPosition(0).findViewById(R.id.no_txt));
        int breaths = items.getAdapter().getItemCount() - 1;
        items.scrollToPosition(breaths);
        idle(100);
        click(items.getLayoutManager().findViewByPosition(breaths).findViewById(R.id.item_hint_txt));
        TextView count = ShadowDialog.getLatestDialog().findViewById(R.id.count_tv);
        int taps = 0;
        // Taps every 700 ms until the dialog shows 完成, with 40 taps as a cap in case it never
        // does.
        while (!"完成".equals(count.getText().toString()) && taps < 40) {
            click(count);
            idle(700);
            taps++;
        }
        screenshot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "records-family-breaths.png");
        click(count);
        // The formula leaves one tap out and doubles the rest over the 30 seconds: 21 taps give 2
        // × 20 = 40 per minute.
        String perMinute = String.valueOf(2 * (taps - 1));
        waitFor("the new count", () -> perMinute.equals(((TextView) items.getLayoutManager().findViewByPosition(breaths)
                .findViewById(R.id.input_et)).getText().toString()));
        screenshot(edit, "records-family-edit.png");

        click(edit, R.id.button_commit);
        confirmPopup(edit);
        waitFor("the result", () -> inDialog("我知道了") != null);
        screenshot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "records-family-edited.png");
        // The server copy must show fever 0, the new count and an edit count of 1, so exactly one
        // save happened.
        JsonObject stored = post(family, "/v2/customer/screen/record/detail", Map.of("screenId", screenId));
        JsonObject symptom = stored.getAsJsonObject("symptom");
        assertEquals(0, symptom.get("fever").getAsInt());
        assertEquals(perMinute, symptom.get("breathCount").getAsString());
        assertEquals(1, stored.get("editCount").getAsInt());

        // "Got it" closes the editor; the record screen has heard of the change and shows the new count.
        click(inDialog("我知道了"));
        assertTrue(edit.isFinishing());
        waitFor("the record to be shown again", () -> ((TextView) record.findViewById(R.id.breath_count_tv)).getText().toString()
                .endsWith("手动:" + perMinute + "次/分钟）"));
    }

    @Test
    public void deletesRecordsWithTheirLocalSounds() throws Exception {
        Store.User family = account(Store.FAMILY, "13800000731");
        logInElsewhere(family);
        int ming = member(family, "小明", "2021-03-01");
        List<Map<String, Object>> voices = recordings(family, new HashMap<>());
        // Two quick records share the same recordings; the older one is a day back, so it sits
        // second in the newest-first list.
        int older = familyRecord(family, ming, 2, Map.of(), voices, Duration.ofDays(1));
        familyRecord(family, ming, 2, Map.of(), voices, Duration.ZERO);

        FunctionMainActivity main = logIn(openLogin(), family, PASSWORD);
        RecyclerView list = openRecords(main, FamilyRecordFragment.class, 2);
        // The positions were played before, so their sounds are kept on the phone.
        File[] kept = new File[voices.size()];
        for (int i = 0; i < kept.length; i++) {
            String url = (String) voices.get(i).get("voiceUrl");
            kept[i] = new File(FunctionMainActivity.userSoundFolderPath + url.substring(url.lastIndexOf('/') + 1));
            // Any content will do here, because only whether the files exist is checked later.
            Files.write(kept[i].toPath(), new byte[]{1, 2, 3});
        }

        // From the swipe menu.
        ViewGroup menu = openMenu(list, 0);
        // Row 0 is the newer record, and its last menu child is delete.
        click(menu.getChildAt(menu.getChildCount() - 1));
        clickText(main, "删除");
        awaitToast("删除成功");
        awaitRows(list, 1);
        // Every kept file is gone, even though the older record, which uses the same recordings,
        // remains.
        for (File file : kept) {
            assertFalse(file.exists());
        }
        JsonArray rows = post(family, "/v2/customer/screen/record/list", Map.of("pageNum", 1, "familyId", "")).getAsJsonArray("dataList");
        assertEquals(1, rows.size());
        assertEquals(older, rows.get(0).getAsJsonObject().get("screenId").getAsInt());

        // From the record screen, which hands the deleted id back to the list.
        click(list.getChildAt(0));
        FamilyScreeningRecordActivity record = awaitScreen(main, FamilyScreeningRecordActivity.class);
        click(record, R.id.navigation_edit_tv);
        clickText(record, "删除");
        awaitToast("删除成功");
        waitFor("the record screen to close", record::isFinishing);
        // Robolectric does not pass a finished screen's result to its caller, so the test hands
        // the record screen's result code and intent to the main screen by hand.
        shadowOf(main).receiveResult(record.getIntent(), shadowOf(record).getResultCode(), shadowOf(record).getResultIntent());
        // The list drops the row named by the returned id, and the server confirms that no record
        // is left.
        awaitRows(list, 0);
        assertEquals(0, post(family, "/v2/customer/screen/record/list", Map.of("pageNum", 1, "familyId", ""))
                .getAsJsonArray("dataList").size());
    }
}
