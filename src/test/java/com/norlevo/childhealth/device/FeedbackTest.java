/*
 * Sends device feedback from the device manager's feedback screen. It picks a type from the
 * drop-down list, feeds two pictures and a video back as the picture selector's result, types the
 * text and contact, and submits. A successful report is checked field by field on the test server,
 * including the bytes of the uploaded video. A second test makes the storage refuse uploads and
 * expects an error toast and no stored report. The helpers build LocalMedia entries for files
 * written to the activity's cache and tap a row in the open drop-down popup.
 */
package com.norlevo.childhealth.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectorConfig;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.DeviceManagerActivity;
import com.norlevo.childhealth.activity.FeedbackActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;

import org.angmarch.views.NiceSpinner;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import standin.server.AppRoutes;
import standin.server.Store;

public class FeedbackTest extends DeviceTestBase {

    @Test
    public void aMalfunctionReportWithPicturesAndAVideoReachesTheServer() throws Exception {
        FunctionMainActivity main = startLoggedIn(Store.FAMILY, "13800000305");
        DeviceManagerActivity manager = openDeviceManager(main);
        click(manager, R.id.malfunction_feedback);
        FeedbackActivity feedback = awaitNext(manager, FeedbackActivity.class);

        NiceSpinner spinner = feedback.findViewById(R.id.spinner);
        // The types load asynchronously; until the default type text appears, the list cannot be
        // opened.
        waitFor("the feedback types", () -> spinner.getText().toString().equals("设备故障"));
        click(spinner);
        clickInPopup("功能建议");
        assertEquals("功能建议", spinner.getText().toString());

        GridView grid = feedback.findViewById(R.id.img_grid);
        click(grid.getChildAt(0).findViewById(R.id.content_img));
        ShadowActivity.IntentForResult picker = shadowOf(feedback).getNextStartedActivityForResult();
        // The picker is started with request code 188, and the selector config holds the picture
        // and video limits the screen set up.
        assertEquals(188, picker.requestCode);
        SelectorConfig config = SelectorProviders.getInstance().getSelectorConfig();
        assertEquals(9, config.maxSelectNum);
        assertEquals(3, config.maxVideoSelectNum);
        ArrayList<LocalMedia> picked = new ArrayList<>();
        picked.add(media(picture(feedback, "a.png", Color.RED), "image/png"));
        picked.add(media(picture(feedback, "b.png", Color.BLUE), "image/png"));
        File video = new File(feedback.getCacheDir(), "c.mp4");
        // The bytes need not be a real video; they only need to arrive unchanged at the storage.
        Files.write(video.toPath(), "not really a film".getBytes());
        LocalMedia film = media(video, "video/mp4");
        film.setDuration(4000);
        film.setVideoThumbnailPath(picture(feedback, "c.png", Color.GREEN).getPath());   // made by the picker
        picked.add(film);
        // The picked media go back through the picker's own result format, as the app's result
        // handler expects.
        shadowOf(feedback).receiveResult(picker.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(picked));
        idle(100);
        // Three picked items make the grid report four cells, one more than the picks.
        assertEquals(4, grid.getAdapter().getCount());

        type(feedback.getWindow().getDecorView(), R.id.content_et, "听诊器按键失灵");
        type(feedback.getWindow().getDecorView(), R.id.phone_et, "13800000305");
        screenshot(feedback, "device-feedback.png");
        click(feedback, R.id.commit_tv);
        waitFor("the thanks", () -> "反馈成功，感谢您的宝贵意见".equals(latestToast()));
        assertEquals(1, server().app.feedbacks().size());

        AppRoutes.Feedback stored = server().app.feedbacks().get(0);
        assertEquals(FunctionMainActivity.userBean.getUserId(), stored.userId);
        // The suggestion type chosen in the spinner is stored as 3.
        assertEquals(3, stored.type);
        assertEquals("听诊器按键失灵", stored.content);
        assertEquals("13800000305", stored.contact);
        assertEquals(2, stored.imgKeys.size());
        assertEquals(1, stored.videoKeys.size());
        // Video keys are placed under feedback/ and the user's id.
        assertTrue(stored.videoKeys.get(0).startsWith("feedback/" + stored.userId + "/"));
        // Compares the stored object with the file's bytes, proving the video itself was uploaded
        // and not only its thumbnail.
        assertArrayEquals(Files.readAllBytes(video.toPath()), server().object(stored.videoKeys.get(0)));
    }

    @Test
    public void aRefusedUploadIsReportedAndNothingIsSent() throws Exception {
        FunctionMainActivity main = startLoggedIn(Store.FAMILY, "13800000307");
        DeviceManagerActivity manager = openDeviceManager(main);
        click(manager, R.id.malfunction_feedback);
        FeedbackActivity feedback = awaitNext(manager, FeedbackActivity.class);
        GridView grid = feedback.findViewById(R.id.img_grid);
        click(grid.getChildAt(0).findViewById(R.id.content_img));
        ArrayList<LocalMedia> picked = new ArrayList<>();
        picked.add(media(picture(feedback, "a.png", Color.RED), "image/png"));
        // The picture goes back as the result of the picker this tap just started; no need to wait
        // on the grid here.
        shadowOf(feedback).receiveResult(shadowOf(feedback).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                PictureSelector.putIntentResult(picked));
        type(feedback.getWindow().getDecorView(), R.id.content_et, "听诊器按键失灵");
        // The storage refuses the upload: the credentials name a bucket it does not keep.
        storageRefusesUploads();

        click(feedback, R.id.commit_tv);
        awaitToast("上传失败，请重试");
        // The upload-progress text must be gone after the failure, not left on screen.
        assertFalse(shows(feedback, feedback.getString(R.string.updating)));
        // A failed upload means the report itself is never sent.
        assertTrue(server().app.feedbacks().isEmpty());
    }

    private static LocalMedia media(File file, String mimeType) {
        // Sets the sandbox path to the same file, so the path the app uploads from also leads to
        // bytes written here.
        LocalMedia media = LocalMedia.generateLocalMedia(file.getPath(), mimeType);
        media.setSandboxPath(file.getPath());
        return media;
    }

    /** Taps the row with the text in the drop-down list that is open. */
    private static void clickInPopup(String text) {
        // Only the most recently opened popup is searched, which is the spinner's list opened just
        // before.
        View content = shadowOf(app()).getLatestPopupWindow().getContentView();
        click(find(content, text));
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given one; returns
     * null if none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
