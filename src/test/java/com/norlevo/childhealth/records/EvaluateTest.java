/*
 * Drives the doctor's rating screen for a report, adding pictures through the picker and the image
 * editor. One helper opens the rating screen from a fresh doctor record. Another walks one picture
 * through the picker and the editor, handing each started activity's result back by hand. One test
 * fills the picture grid to nine and checks its last cell; the other makes the upload fail and
 * checks that the screen stays open.
 */
package com.norlevo.childhealth.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.TextView;

import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.DoctorScreeningRecordActivity;
import com.norlevo.childhealth.activity.EvaluateActivity;
import com.norlevo.childhealth.fragment.DoctorRecordFragment;
import com.norlevo.childhealth.imaging.IMGEditActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import standin.server.Store;

/** Job 38: rating a report, with its outpatient and result pictures. */
public class EvaluateTest extends RecordsTestBase {

    @Test
    public void aFullGridKeepsItsNinthPicture() throws Exception {
        EvaluateActivity evaluate = openRating("13800000791");
        GridView grid = evaluate.findViewById(R.id.medical_history_grid);
        for (int i = 0; i < 9; i++) {
            // Each picture gets its own colour, from rgb(0,60,60) for the first to rgb(160,60,60)
            // for the ninth, so the picked files differ.
            pick(evaluate, R.id.medical_history_grid, Color.rgb(20 * i, 60, 60));
        }
        assertEquals(9, grid.getAdapter().getCount());
        Object ninth = grid.getAdapter().getItem(8);

        // Nine pictures leave no add tile: the last cell is a picture, which opens no picker.
        idle(100);
        // pick consumes every request it starts, so this holds whatever is left queued, possibly
        // nothing; the same value after the tap shows the tap started no picker.
        ShadowActivity.IntentForResult last = shadowOf(evaluate).peekNextStartedActivityForResult();
        click(grid.getChildAt(8).findViewById(R.id.content_img));
        assertSame(last, shadowOf(evaluate).peekNextStartedActivityForResult());
        assertEquals(ninth, grid.getAdapter().getItem(8));
    }

    @Test
    public void aRefusedUploadIsReportedAndNothingIsRated() throws Exception {
        EvaluateActivity evaluate = openRating("13800000792");
        click(evaluate.findViewById(R.id.hint_view).findViewById(R.id.yes_txt));
        pick(evaluate, R.id.medical_history_grid, Color.WHITE);
        // The storage refuses the upload: the credentials name a bucket it does not keep.
        storageRefusesUploads();

        // The picture was picked before uploads were refused, so only the upload made on commit
        // fails.
        click(evaluate, R.id.commit_tv);
        awaitToast("上传失败，请重试");
        // No progress text remains and the screen stays open, so nothing was submitted.
        assertFalse(shows(evaluate, evaluate.getString(R.string.updating)));
        assertFalse(evaluate.isFinishing());
    }

    /** A doctor's report two days old, opened from the Records tab, and its rating screen. */
    private static EvaluateActivity openRating(String phone) {
        Store.User doctor = account(Store.DOCTOR, phone);
        logInElsewhere(doctor);
        doctorRecord(doctor, "李四", 1, "4,1,2", 2, Map.of(), recordings(doctor, new HashMap<>()), Duration.ofDays(2));
        DoctorScreeningRecordActivity record = openFirstRecord(doctor, DoctorRecordFragment.class, DoctorScreeningRecordActivity.class);
        TextView evaluateTv = record.findViewById(R.id.evaluate_tv);
        // The rating control appears only once the record has loaded; a click before that would
        // miss it.
        waitFor("the rating state", evaluateTv::isShown);
        click(evaluateTv);
        return awaitNext(record, EvaluateActivity.class);
    }

    /** Taps the grid's add tile, picks a picture of the colour and saves it in the editor as it comes. */
    private static void pick(EvaluateActivity evaluate, int gridId, int color) throws Exception {
        GridView grid = evaluate.findViewById(gridId);
        idle(100); // the grid lays out the picture picked before, which moves the add tile on
        // After layout the add tile is the grid's last child, because picked pictures are placed
        // before it.
        click(grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.content_img));
        ShadowActivity.IntentForResult picker = shadowOf(evaluate).getNextStartedActivityForResult();
        ArrayList<LocalMedia> picked = new ArrayList<>();
        picked.add(LocalMedia.generateLocalMedia(evaluate, picture(evaluate, "p" + color + ".png", color).getPath()));
        // The picker's result has to be delivered first, since it is what makes the screen start
        // the editor fetched on the next line.
        shadowOf(evaluate).receiveResult(picker.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(picked));
        ShadowActivity.IntentForResult editing = shadowOf(evaluate).getNextStartedActivityForResult();
        IMGEditActivity editor = Robolectric.buildActivity(IMGEditActivity.class, editing.intent).setup().get();
        click(editor, R.id.tv_done);
        // The editor's own result code and intent are passed back, so the screen receives the
        // saved picture exactly as the editor returned it.
        shadowOf(evaluate).receiveResult(editing.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }
}
