/*
 * Exercises the doctor's Records tab against screenings posted to the server before login. The
 * list is searched by a typed name, by a start date, and by a name scanned from a camera frame.
 * Other tests open a record and replay one position on a paired stethoscope byte for byte, and
 * edit the questionnaire, after which the new result reaches both the record screen and the list.
 * Records are deleted from the swipe menu and from the record screen, and a report is rated with
 * pictures marked in the image editor, then reopened read-only. Child screens are built by hand
 * where needed, and their results are handed back with receiveResult.
 */
package com.norlevo.childhealth.records;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.DoctorEditPneumoniaScreeningActivity;
import com.norlevo.childhealth.activity.DoctorScreeningRecordActivity;
import com.norlevo.childhealth.activity.EvaluateActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.core.HanhongDevice;
import com.norlevo.childhealth.fragment.DoctorRecordFragment;
import com.norlevo.childhealth.hmsscan.ScanDeviceMacActivity;
import com.norlevo.childhealth.imaging.IMGEditActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.device.StandInStethoscope;
import standin.server.Store;

/** Jobs 34-38: the doctor's Records tab and its record screens. */
public class DoctorRecordsTest extends RecordsTestBase {
    /** A doctor's questionnaire answers as the doctor's app sends them. */
    static final Map<String, Object> ANSWERS = Map.of("fever", 1, "highFever", 0, "cough", 0, "wheeze", 0,
            "threeConcaveSign", 0, "cyanosis", 0, "nasalFlaring", 0, "deepBreathStatus", 0);

    /**
     * The three records are posted 5 days, 1 day and 0 days back, and the list shows them in that
     * order reversed, newest first. The later date search relies on these ages.
     */
    @Test
    public void searchesItsRecordsByNameTypedOrScannedAndByDates() throws Exception {
        Store.User doctor = account(Store.DOCTOR, "13800000741");
        logInElsewhere(doctor);
        List<Map<String, Object>> voices = recordings(doctor, new HashMap<>());
        doctorRecord(doctor, "张三", 1, "3,0,0", 2, Map.of(), voices, Duration.ofDays(5));
        doctorRecord(doctor, "张小花", 2, "1,6,0", 2, Map.of(), voices, Duration.ofDays(1));
        doctorRecord(doctor, "李四", 1, "4,1,2", 1, ANSWERS, voices, Duration.ZERO);
        // A back camera at index 0 with orientation 90 is registered, so the scan screen can open
        // a camera and read its preview size.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);

        FunctionMainActivity main = logIn(openLogin(), doctor, PASSWORD);
        // The permission dialog shown at launch is accepted, so the main screen carries on.
        allowPermissionDialog(main);
        RecyclerView list = openRecords(main, DoctorRecordFragment.class, 3);
        View page = fragment(main, DoctorRecordFragment.class).requireView();
        assertEquals(List.of("李四", "张小花", "张三"), rowNames(list));
        screenshot(main, "records-doctor.png");

        // A name typed, then a date range, which searches at once while a name is entered.
        EditText name = page.findViewById(R.id.user_name_et);
        // The typed character begins two of the three names, so searching leaves two rows.
        type(name, R.id.user_name_et, "张");
        click(page.findViewById(R.id.search_tv));
        awaitRows(list, 2);
        click(page.findViewById(R.id.select_time_ll));
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("year_month_day");
        // Starting two days back drops the five-day-old match and keeps the one made a day ago, so
        // one row remains.
        LocalDate from = LocalDate.now().minusDays(2);
        turn(picker.requireView().findViewById(R.id.year), from.getYear());
        turn(picker.requireView().findViewById(R.id.month), from.getMonthValue());
        turn(picker.requireView().findViewById(R.id.day), from.getDayOfMonth());
        click(picker.requireView().findViewById(R.id.tv_sure));
        awaitRows(list, 1);
        assertEquals(List.of("张小花"), rowNames(list));

        // The icon at the end of the field clears the name; on an empty field it scans the patient's code
        // (the camera is allowed first).
        tapEndIcon(name);
        // The field holds text, so this first tap clears it instead of scanning.
        assertEquals("", name.getText().toString());
        tapEndIcon(name);
        allowPermissionDialog(main);
        // The scan screen is only requested by the main screen. The test builds it from that same
        // intent, so the result can be matched back.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanDeviceMacActivity.class.getName(), started.intent.getComponent().getClassName());
        ScanDeviceMacActivity scan = Robolectric.buildActivity(ScanDeviceMacActivity.class, started.intent).setup().get();
        // The camera the scan screen opened is read from its field named camera. A frame of
        // exactly its preview size is then fed to the preview callback.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frameShowing("李四", size.width, size.height));
        // One decoded frame is enough for the scan screen to finish. Its result, handed back by
        // hand, fills the name field and starts a search.
        assertTrue(scan.isFinishing());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        assertEquals("李四", name.getText().toString());
        awaitRows(list, 1);
        assertEquals(List.of("李四"), rowNames(list));

        // A screening just done on the Screening tab, with the field empty again, shows up at once.
        tapEndIcon(name);
        // This record is posted after the list loaded, so it appears only once the broadcast makes
        // the list reload. The start date picked above still applies, so the five-day-old record
        // stays out: three rows, not four.
        doctorRecord(doctor, "王五", 2, "2,0,0", 2, Map.of(), voices, Duration.ZERO);
        app().sendBroadcast(new Intent("com.norlevo.childhealth.doctorscreensuccess").putExtra("userName", "王五"));
        awaitRows(list, 3);
        assertEquals(List.of("王五", "李四", "张小花"), rowNames(list));
    }

    @Test
    public void opensARecordAndReplaysAPositionOnTheStethoscope() throws Exception {
        Store.User doctor = account(Store.DOCTOR, "13800000751");
        logInElsewhere(doctor);
        Map<String, byte[]> wavs = new HashMap<>();
        List<Map<String, Object>> voices = recordings(doctor, wavs);
        // The stored detail supplies the result type that the record screen's heading is checked
        // against.
        int screenId = doctorRecord(doctor, "李四", 1, "4,1,2", 1, ANSWERS, voices, Duration.ofHours(1));
        JsonObject stored = post(doctor, "/v2/doctor/screen/record/detail", Map.of("screenId", screenId));
        // The stethoscope is in range at MAC and paired before, and Bluetooth is on, so the app
        // can connect to it once the record opens.
        StandInStethoscope stethoscope = StandInStethoscope.inRange(MAC, null, true);
        pairedBefore(MAC);
        bluetooth(true);

        DoctorScreeningRecordActivity record = openFirstRecord(doctor, DoctorRecordFragment.class, DoctorScreeningRecordActivity.class);
        RecyclerView symptoms = record.findViewById(R.id.result_recycler_view);
        // Eight symptom rows and the rating button mark a fully loaded record. The idle then lets
        // the header texts settle.
        waitFor("the record", () -> symptoms.getAdapter() != null && symptoms.getAdapter().getItemCount() == 8
                && record.findViewById(R.id.evaluate_tv).isShown());
        idle(100);
        assertEquals("称谓：李四", ((TextView) record.findViewById(R.id.name_tv)).getText().toString());
        assertEquals("男", ((TextView) record.findViewById(R.id.sex_tv)).getText().toString());
        assertEquals("4岁1个月2天", ((TextView) record.findViewById(R.id.age_tv)).getText().toString());
        // The expected heading is derived from the stored result type through
        // Constant.getScreenResult, rather than written out.
        String title = Constant.getScreenResult(record, 1, stored.get("screenResultType").getAsInt()).getTitle();
        assertEquals("(" + title + ")", ((TextView) record.findViewById(R.id.analysis_type_tv)).getText().toString());
        assertEquals("评价", ((TextView) record.findViewById(R.id.evaluate_tv)).getText().toString());
        click(record, R.id.show_voice);
        RecyclerView positions = record.findViewById(R.id.voice_recycler_view);
        assertEquals(8, positions.getAdapter().getItemCount());
        screenshot(record, "records-doctor-record.png");

        // Play needs a connected device, so the test first waits for the app's shared stethoscope
        // to report DEVICE_CONNECTED.
        waitFor("the stethoscope", () -> FunctionMainActivity.stethoscope.ConnectState() == HanhongDevice.CONNECT_STATE.DEVICE_CONNECTED);
        click(positions.getChildAt(3).findViewById(R.id.play));
        // Position 3's voice URL is cut at pulmonary/ to get the key its file was stored under.
        // The stethoscope must receive exactly that file's bytes after the first 44.
        String key = (String) voices.get(3).get("voiceUrl");
        byte[] wav = wavs.get(key.substring(key.indexOf("pulmonary/")));
        waitFor("the sound to be played", () -> stethoscope.played().length == wav.length - 44);
        assertArrayEquals(Arrays.copyOfRange(wav, 44, wav.length), stethoscope.played());
    }

    @Test
    public void editsTheQuestionnaireInsideItsWindow() throws Exception {
        Store.User doctor = account(Store.DOCTOR, "13800000761");
        logInElsewhere(doctor);
        List<Map<String, Object>> voices = recordings(doctor, new HashMap<>());
        int screenId = doctorRecord(doctor, "李四", 1, "4,1,2", 1, ANSWERS, voices, Duration.ofHours(3));
        // The result type before the edit is kept, to show that the edit changes it.
        int before = post(doctor, "/v2/doctor/screen/record/detail", Map.of("screenId", screenId)).get("screenResultType").getAsInt();

        FunctionMainActivity main = logIn(openLogin(), doctor, PASSWORD);
        RecyclerView list = openRecords(main, DoctorRecordFragment.class, 1);
        // There is only one record, so child 0 is its row.
        click(list.getChildAt(0));
        DoctorScreeningRecordActivity record = awaitScreen(main, DoctorScreeningRecordActivity.class);
        waitFor("the edit button", () -> record.findViewById(R.id.edit_tv).isShown());
        click(record, R.id.edit_tv);
        DoctorEditPneumoniaScreeningActivity edit = awaitNext(record, DoctorEditPneumoniaScreeningActivity.class);
        RecyclerView items = edit.findViewById(R.id.recycler_view);
        assertEquals(8, items.getAdapter().getItemCount());

        // The lips were blue after all.
        items.scrollToPosition(5);
        idle(100);
        View cyanosis = items.getLayoutManager().findViewByPosition(5);
        assertEquals("6、口唇或甲床发绀", ((TextView) cyanosis.findViewById(R.id.item_title_txt)).getText().toString());
        click(cyanosis.findViewById(R.id.yes_txt));
        screenshot(edit, "records-doctor-edit.png");
        click(edit, R.id.button_commit);
        // Commit asks for confirmation in a popup. The dialog with 我知道了 appears once the change is
        // saved.
        confirmPopup(edit);
        waitFor("the result", () -> inDialog("我知道了") != null);
        JsonObject stored = post(doctor, "/v2/doctor/screen/record/detail", Map.of("screenId", screenId));
        // The server now holds cyanosis 1, an edit count of 1, the same patient name, and a
        // changed result type.
        assertEquals(1, stored.getAsJsonObject("symptom").get("cyanosis").getAsInt());
        assertEquals(1, stored.get("editCount").getAsInt());
        assertEquals("李四", stored.get("patientName").getAsString());
        assertNotEquals(before, stored.get("screenResultType").getAsInt());

        // The record screen and the list hear of the change and show the new result.
        click(inDialog("我知道了"));
        assertTrue(edit.isFinishing());
        String title = Constant.getScreenResult(record, 1, stored.get("screenResultType").getAsInt()).getTitle();
        waitFor("the new result", () -> ("(" + title + ")").equals(((TextView) record.findViewById(R.id.analysis_type_tv)).getText().toString())
                && list.getChildCount() == 1 && title.equals(((TextView) list.getChildAt(0).findViewById(R.id.record_item_result)).getText().toString()));
    }

    @Test
    public void deletesRecords() throws Exception {
        Store.User doctor = account(Store.DOCTOR, "13800000771");
        logInElsewhere(doctor);
        List<Map<String, Object>> voices = recordings(doctor, new HashMap<>());
        // The older record is a day back, so the newer one is the top row that the swipe menu
        // deletes.
        int older = doctorRecord(doctor, "张三", 1, "3,0,0", 2, Map.of(), voices, Duration.ofDays(1));
        doctorRecord(doctor, "李四", 1, "4,1,2", 2, Map.of(), voices, Duration.ZERO);

        // From the swipe menu.
        FunctionMainActivity main = logIn(openLogin(), doctor, PASSWORD);
        RecyclerView list = openRecords(main, DoctorRecordFragment.class, 2);
        ViewGroup menu = openMenu(list, 0);
        // The swipe menu offers only one item, the delete.
        assertEquals(1, menu.getChildCount());
        click(menu.getChildAt(0));
        clickText(main, "删除");
        awaitToast("删除成功");
        awaitRows(list, 1);
        List<Integer> left = screenIds(doctor);
        assertEquals(List.of(older), left);

        // From the record screen.
        click(list.getChildAt(0));
        DoctorScreeningRecordActivity record = awaitScreen(main, DoctorScreeningRecordActivity.class);
        click(record, R.id.navigation_edit_tv);
        clickText(record, "删除");
        awaitToast("删除成功");
        waitFor("the record screen to close", record::isFinishing);
        // The record screen's result is handed to the main screen by hand, after which the list
        // drops its last row.
        shadowOf(main).receiveResult(record.getIntent(), shadowOf(record).getResultCode(), shadowOf(record).getResultIntent());
        awaitRows(list, 0);
        assertTrue(screenIds(doctor).isEmpty());
    }

    @Test
    public void ratesAReportWithEditedImagesThenSeesItReadOnly() throws Exception {
        Store.User doctor = account(Store.DOCTOR, "13800000781");
        logInElsewhere(doctor);
        List<Map<String, Object>> voices = recordings(doctor, new HashMap<>());
        // The record is unrated, so its button reads 评价 and opens the rating screen.
        int screenId = doctorRecord(doctor, "李四", 1, "4,1,2", 2, Map.of(), voices, Duration.ofDays(2));

        DoctorScreeningRecordActivity record = openFirstRecord(doctor, DoctorRecordFragment.class, DoctorScreeningRecordActivity.class);
        TextView evaluateTv = record.findViewById(R.id.evaluate_tv);
        waitFor("the rating state", evaluateTv::isShown);
        assertEquals("评价", evaluateTv.getText().toString());
        click(evaluateTv);
        EvaluateActivity evaluate = awaitNext(record, EvaluateActivity.class);

        // Nothing chosen yet, then no outpatient record: each is asked for.
        click(evaluate, R.id.commit_tv);
        assertEquals("请先选择报告是否准确", latestToast());
        click(evaluate.findViewById(R.id.hint_view).findViewById(R.id.yes_txt));
        click(evaluate, R.id.commit_tv);
        assertEquals("请上传门诊病历", latestToast());

        // One outpatient picture and eight results (the add tile stays beside them), picked and then marked in the editor.
        type(evaluate.getWindow().getDecorView(), R.id.content_et, "复诊胸片示右下肺炎");
        // The add tile stays after the pictures, so one outpatient picture gives a count of 2 and
        // eight results give 9.
        File outpatient = pick(evaluate, R.id.medical_history_grid, picture(evaluate, "outpatient.png", Color.WHITE));
        List<File> results = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // The red channel is 30 * i, for example rgb(90, 40, 40) for i = 3, so the eight files
            // differ and each can be matched after upload.
            results.add(pick(evaluate, R.id.image_result_grid, picture(evaluate, "xray" + i + ".png", Color.rgb(30 * i, 40, 40))));
        }
        assertEquals(2, ((GridView) evaluate.findViewById(R.id.medical_history_grid)).getAdapter().getCount());
        assertEquals(9, ((GridView) evaluate.findViewById(R.id.image_result_grid)).getAdapter().getCount());
        screenshot(evaluate, "records-evaluate.png");
        click(evaluate, R.id.commit_tv);
        awaitToast("评价成功");
        waitFor("the rating screen to close", evaluate::isFinishing);
        // The rating screen's result is handed back by hand, and only then does the button read
        // 已评价.
        shadowOf(record).receiveResult(evaluate.getIntent(), shadowOf(evaluate).getResultCode(), shadowOf(evaluate).getResultIntent());
        waitFor("the rated state", () -> "已评价".equals(evaluateTv.getText().toString()));

        // Accuracy 1 comes from the yes tap. The outpatient picture is stored under the doctor's
        // evaluate folder with exactly the saved, marked file's bytes.
        JsonObject stored = post(doctor, "/doctor/screen/record/evaluate/get", Map.of("screenId", screenId));
        assertEquals(1, stored.get("accurateStatus").getAsInt());
        assertEquals("复诊胸片示右下肺炎", stored.get("remark").getAsString());
        String medical = stored.getAsJsonArray("medicalUrlList").get(0).getAsString();
        assertTrue(medical.contains("/evaluate/" + doctor.userId + "/"));
        assertArrayEquals(Files.readAllBytes(outpatient.toPath()), server().object(medical.substring(medical.indexOf("evaluate/"))));
        // Uploads answer in any order; each picture is stored once and nothing else is.
        assertEquals(8, stored.getAsJsonArray("resultUrlList").size());
        // Each stored picture and each saved file becomes the text of its byte array. Sorting both
        // lists compares them as sets with duplicates counted.
        List<String> storedResults = new ArrayList<>();
        stored.getAsJsonArray("resultUrlList").forEach(url -> storedResults.add(Arrays.toString(
                server().object(url.getAsString().substring(url.getAsString().indexOf("evaluate/"))))));
        List<String> picked = new ArrayList<>();
        for (File result : results) {
            picked.add(Arrays.toString(Files.readAllBytes(result.toPath())));
        }
        storedResults.sort(null);
        picked.sort(null);
        assertEquals(picked, storedResults);

        // A rated report opens read-only.
        click(evaluateTv);
        EvaluateActivity rated = awaitNext(record, EvaluateActivity.class);
        TextView commit = rated.findViewById(R.id.commit_tv);
        assertEquals("已评价", commit.getText().toString());
        assertFalse(commit.isEnabled());
        assertEquals("复诊胸片示右下肺炎", ((TextView) rated.findViewById(R.id.content_et)).getText().toString());
        assertFalse(rated.findViewById(R.id.content_et).isEnabled());
        assertEquals(1, ((GridView) rated.findViewById(R.id.medical_history_grid)).getAdapter().getCount());
        screenshot(rated, "records-evaluated.png");
    }

    /**
     * Taps the grid's add tile, answers the picker with the picture as PictureSelector returns it, marks it
     * in IMGEditActivity and saves it there; returns the saved file.
     */
    private static File pick(EvaluateActivity evaluate, int gridId, File picture) throws Exception {
        GridView grid = evaluate.findViewById(gridId);
        idle(100); // the grid lays out the picture picked before, which moves the add tile on
        // The last child is the add tile, so this taps after every picture already picked.
        click(grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.content_img));
        ShadowActivity.IntentForResult picker = shadowOf(evaluate).getNextStartedActivityForResult();
        // The picker must be started with request code 188 and the editor with 30. The picker's
        // answer is built with PictureSelector.putIntentResult, so the screen reads it as it would
        // the library's own.
        assertEquals(188, picker.requestCode);
        ArrayList<LocalMedia> picked = new ArrayList<>();
        picked.add(LocalMedia.generateLocalMedia(evaluate, picture.getPath()));
        shadowOf(evaluate).receiveResult(picker.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(picked));

        // Receiving the picker's answer makes the rating screen start the editor at once, with the
        // picture's file URI.
        ShadowActivity.IntentForResult editing = shadowOf(evaluate).getNextStartedActivityForResult();
        assertEquals(30, editing.requestCode);
        assertEquals(Uri.fromFile(picture), editing.intent.getParcelableExtra("IMAGE_URI"));
        IMGEditActivity editor = Robolectric.buildActivity(IMGEditActivity.class, editing.intent).setup().get();
        click(editor, R.id.rb_doodle);
        View canvas = editor.findViewById(R.id.image_canvas);
        // In doodle mode, a horizontal stroke at mid height, from one third to two thirds of the
        // canvas width, marks the picture before it is saved.
        long time = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, canvas.getWidth() / 3f, canvas.getHeight() / 2f, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, canvas.getWidth() * 2 / 3f, canvas.getHeight() / 2f, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, canvas.getWidth() * 2 / 3f, canvas.getHeight() / 2f, 0));
        screenshot(editor, "records-image-edit.png");
        click(editor, R.id.tv_done);
        assertTrue(editor.isFinishing());
        shadowOf(evaluate).receiveResult(editing.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // The editor writes to the path the rating screen gave in IMAGE_SAVE_PATH. That file must
        // not be empty, and it is the one later compared with the upload.
        File saved = new File(editing.intent.getStringExtra("IMAGE_SAVE_PATH"));
        assertTrue(saved.length() > 0);
        return saved;
    }

    /**
     * Reads the ids on the doctor's first list page with an empty name filter, in the server's
     * order.
     */
    private static List<Integer> screenIds(Store.User doctor) {
        List<Integer> ids = new ArrayList<>();
        post(doctor, "/v2/doctor/screen/record/list", Map.of("pageNum", 1, "patientName", ""))
                .getAsJsonArray("dataList").forEach(row -> ids.add(row.getAsJsonObject().get("screenId").getAsInt()));
        return ids;
    }

    /** A tap on the icon at the end of the field. */
    private static void tapEndIcon(EditText field) {
        long time = SystemClock.uptimeMillis();
        // The tap lands two pixels left of the field's right coordinate, at half its height, where
        // the end icon is.
        float x = field.getRight() - 2;
        float y = field.getHeight() / 2f;
        // A down and an up 80 ms apart at one spot make a tap. The idle lets the field act on it
        // before the caller checks.
        field.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(time, time + 80, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }
}
