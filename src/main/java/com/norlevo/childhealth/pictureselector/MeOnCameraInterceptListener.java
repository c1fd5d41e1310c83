/*
 * Launches the system camera with ACTION_IMAGE_CAPTURE and a FileProvider Uri for a new time-named
 * JPEG. The file's path is recorded in the selector config before the launch.
 */
package com.norlevo.childhealth.pictureselector;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.interfaces.OnCameraInterceptListener;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.util.Util;

import java.io.File;

/**
 * Takes the photo with the system camera into a file in the user's image folder. The file path is
 * set as the selector's camera path, which PictureSelector reads when the camera returns.
 */
public class MeOnCameraInterceptListener implements OnCameraInterceptListener {

    private final Context context;

    public MeOnCameraInterceptListener(Context context) {
        this.context = context;
    }

    @Override
    public void openCamera(Fragment fragment, int cameraMode, int requestCode) {
        // The folder is passed as the File parent, so no separator is needed at the end of
        // userImageFolderPath.
        File file = new File(FunctionMainActivity.userImageFolderPath, "IMG_" + Util.getTimeStr_wavName() + ".jpg");
        // This must be set before launching, because the result intent does not carry the path
        // back.
        SelectorProviders.getInstance().getSelectorConfig().cameraPath = file.getAbsolutePath();
        // The authority must match the FileProvider declared under this package name. Otherwise
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write the photo through the Uri without any storage permission of
        // its own.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fragment.startActivityForResult(intent, requestCode);
    }
}
