/*
 * Turns the selected media's path into a Uri and starts IMGEditActivity with it and a target save
 * path, both as string-keyed extras. The editor's result goes back to the fragment.
 */
package com.norlevo.childhealth.pictureselector;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnMediaEditInterceptListener;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.imaging.IMGEditActivity;
import com.norlevo.childhealth.util.Util;

import java.io.File;

/**
 * Opens the app's image editor for the picked image. The edited image is saved into the user's
 * image folder under a time-based name, and the editor's result returns to the selector fragment.
 */
public class MeOnMediaEditInterceptListener implements OnMediaEditInterceptListener {

    private final Context context;

    public MeOnMediaEditInterceptListener(Context context) {
        this.context = context;
    }

    @Override
    public void onStartMediaEdit(Fragment fragment, LocalMedia currentLocalMedia, int requestCode) {
        String path = currentLocalMedia.getAvailablePath();
        // Content and http text is parsed, and anything else is wrapped as a file Uri, the same
        // mapping as ImageCropEngine.toUri.
        Uri imageUri = PictureMimeType.isContent(path) || PictureMimeType.isHasHttp(path)
                ? Uri.parse(path) : Uri.fromFile(new File(path));
        // The parts are joined by plain concatenation, so userImageFolderPath must end with a
        // separator for the file to land inside the folder.
        String savePath = FunctionMainActivity.userImageFolderPath + Util.getTimeStr_wavName() + ".jpg";
        Intent intent = new Intent(context, IMGEditActivity.class);
        // IMGEditActivity must read these extras under the same literal keys.
        intent.putExtra("IMAGE_URI", imageUri);
        intent.putExtra("IMAGE_SAVE_PATH", savePath);
        fragment.startActivityForResult(intent, requestCode);
    }
}
