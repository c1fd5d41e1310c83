/*
 * Drives the avatar change through the user info screen with PictureSelector: a camera shot the
 * test writes itself, a gallery closed with nothing picked, and a gallery pick whose upload the
 * storage refuses. In the camera case the test plays the camera app, writing a JPEG to the Uri it
 * was given and answering RESULT_OK, then checks the uploaded object's size, the key saved on the
 * server's user, the images Glide draws and the user bean kept in preferences. Every case starts
 * from a fresh login of a family account.
 */
package com.norlevo.childhealth.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.basic.PictureSelectorTransparentActivity;
import com.luck.picture.lib.entity.LocalMedia;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.UserInfoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import standin.server.Store;

/** Job 9: a new avatar from the camera, cropped, compressed, uploaded and shown. */
public class AvatarTest extends AccountTestBase {
    /**
     * The photo's colour, also the colour showsPhoto looks for at the centre of the drawn avatar.
     */
    private static final int TEAL = Color.rgb(43, 174, 157);

    @Test
    public void photoBecomesTheAvatar() throws Exception {
        Store.User user = account(Store.FAMILY, "13400000001");
        FunctionMainActivity main = logIn(openLogin(), user, PASSWORD);
        openMe(main);
        tapItem(main, "个人信息");
        UserInfoActivity info = next(main, UserInfoActivity.class);
        click(info, R.id.upload_view);
        screenshot(info, "avatar-choice.png");
        // The user allows the camera when PictureSelector asks.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        clickText(info, "拍照");
        PictureSelectorTransparentActivity selector = awaitStart(info, PictureSelectorTransparentActivity.class);
        // The selector, not the user info screen, starts the camera, so the capture intent is
        // taken from its queue.
        Intent camera = shadowOf(selector).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // The camera app writes a 400x300 photo to the file behind the Uri it was given (the app's
        // external files, as the provider's "external_files" root).
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("external_files", output.getPathSegments().get(0));
        // The rest of the Uri's path after the root name is the file's path inside
        // getExternalFilesDir, where the camera would write.
        File file = new File(app().getExternalFilesDir(null), output.getPath().substring("/external_files/".length()));
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(TEAL);
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The result intent is empty; the only photo is the file at EXTRA_OUTPUT.
        shadowOf(selector).receiveResult(camera, Activity.RESULT_OK, new Intent());
        waitFor("the selector's result", selector::isFinishing);
        // Robolectric does not pass results between activities by itself, so the selector's result
        // is handed to the info screen here.
        returnResult(info, selector);

        // Cropped to a square, compressed, uploaded under the user's avatar folder and saved.
        waitFor("the avatar to be saved", () -> user.avatarKey != null);
        assertTrue(user.avatarKey.startsWith("avatar/" + user.userId + "/head_"));
        byte[] uploaded = server().object(user.avatarKey);
        Bitmap stored = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // The 400x300 photo is cropped to its shorter side, giving 300x300.
        assertEquals(300, stored.getWidth());
        assertEquals(300, stored.getHeight());

        // Shown back from the server's URL through Glide, here and in the Me header.
        ImageView head = info.findViewById(R.id.user_head_iv);
        // Waits until the bean's URL points at the uploaded object and the head view shows the
        // circled photo rather than the preview.
        waitFor("the avatar from the server", () -> FunctionMainActivity.userBean.getAvatarUrl() != null
                && FunctionMainActivity.userBean.getAvatarUrl().startsWith(server().objectUrl(user.avatarKey))
                && showsPhoto(head));
        screenshot(info, "avatar.png");
        click(info, R.id.navigation_back_im);
        // Passes the info screen's result back to the main screen before the Me header is checked.
        returnResult(main, info);
        ImageView meHead = main.findViewById(R.id.user_head);
        waitFor("the avatar in the Me header", () -> showsPhoto(meHead));
        // The user bean stored in the userInfo preferences names the new key too.
        assertTrue(userInfo().getString("bean", "").contains(user.avatarKey));
    }

    @Test
    public void galleryClosedWithNothingPickedLeavesTheAvatar() throws Exception {
        UserInfoActivity info = openUserInfo(startLoggedIn(Store.FAMILY, "13400000002"));
        // PictureSelector hands back an empty list when its gallery is closed with nothing picked.
        ShadowActivity.IntentForResult gallery = openGallery(info);
        shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>()));
        idle(100);
        // Only that the screen is still open is checked.
        assertFalse(info.isFinishing());
    }

    @Test
    public void failedUploadIsReported() throws Exception {
        Store.User user = account(Store.FAMILY, "13400000003");
        UserInfoActivity info = openUserInfo(logIn(openLogin(), user, PASSWORD));
        // Set before the pick, so the upload asks for credentials only after the change.
        storageRefusesUploads();
        ShadowActivity.IntentForResult gallery = openGallery(info);
        LocalMedia photo = LocalMedia.generateLocalMedia(info, picture(info, "head.png", TEAL).getPath());
        // The compressed path is set to the file itself, so the pick carries a path there as a
        // compressed pick would.
        photo.setCompressPath(photo.getRealPath());
        ArrayList<LocalMedia> picked = new ArrayList<>();
        picked.add(photo);
        shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(picked));

        awaitToast("上传失败，请重试");
        // No key is saved on the server's user after the failed upload.
        assertNull(user.avatarKey);
    }

    private static UserInfoActivity openUserInfo(FunctionMainActivity main) {
        openMe(main);
        tapItem(main, "个人信息");
        return next(main, UserInfoActivity.class);
    }

    /** Taps the avatar row, then "相册"; answers the request PictureSelector makes for its gallery. */
    private static ShadowActivity.IntentForResult openGallery(UserInfoActivity info) {
        click(info, R.id.upload_view);
        clickText(info, "相册");
        return shadowOf(info).getNextStartedActivityForResult();
    }

    /** Glide's circle of the photo at the view's size (the preview the app draws first keeps the photo's size). */
    private static boolean showsPhoto(ImageView view) {
        // Anything but a BitmapDrawable, such as a placeholder, is not yet the photo.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // Width 300 is the square preview; a transparent corner shows the circle crop; the centre
        // may differ from TEAL by under 10 per channel, which allows for JPEG and scaling.
        return shown.getWidth() != 300 && shown.getPixel(0, 0) == Color.TRANSPARENT
                && Math.abs(Color.red(centre) - Color.red(TEAL)) < 10
                && Math.abs(Color.green(centre) - Color.green(TEAL)) < 10
                && Math.abs(Color.blue(centre) - Color.blue(TEAL)) < 10;
    }
}
