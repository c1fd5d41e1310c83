/*
 * Each request runs on its own thread. It opens the video with MediaMetadataRetriever, grabs the
 * frame at time zero, writes it as JPEG at quality 80, releases the retriever and posts the answer
 * to the main thread. Content Uris and plain paths are opened differently. Any failure ends in the
 * empty result rather than an exception, so the caller always gets one callback per request.
 */
package com.norlevo.childhealth.pictureselector;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnVideoThumbnailEventListener;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes the first frame of a picked video and writes it as a JPEG into the target directory. The
 * path is reported, keyed by the video path, on the main thread; "" when no frame could be read.
 */
public class MeOnVideoThumbnailEventListener implements OnVideoThumbnailEventListener {

    /**
     * Ends with a separator.
     */
    private final String targetPath;

    public MeOnVideoThumbnailEventListener(String targetPath) {
        this.targetPath = targetPath;
    }

    @Override
    public void onVideoThumbnail(Context context, String videoPath, OnKeyValueResultCallbackListener call) {
        // The thread keeps only the application context, not the caller's.
        Context appContext = context.getApplicationContext();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String thumbnailPath = "";
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Content Uris need a Context to open. Any other string is passed as a path.
                if (PictureMimeType.isContent(videoPath)) {
                    retriever.setDataSource(appContext, Uri.parse(videoPath));
                } else {
                    retriever.setDataSource(videoPath);
                }
                // Time 0 is in microseconds, so the retriever returns a frame at or near the
                // start.
                Bitmap frame = retriever.getFrameAtTime(0);
                if (frame != null) {
                    // The hash keeps names apart when several videos are handled in the same ms.
                    File file = new File(targetPath + "thumbnails_" + System.currentTimeMillis()
                            + "_" + Integer.toHexString(videoPath.hashCode()) + ".jpg");
                    // If writing throws, the path is never set, and the callback gets the empty
                    // result.
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    }
                    frame.recycle();
                    thumbnailPath = file.getAbsolutePath();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // release is guarded so a failure there cannot stop the callback from being
                // posted.
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            String result = thumbnailPath;
            // Posted on success and on failure alike, so call always gets exactly one answer for
            // this video.
            mainHandler.post(() -> {
                if (call != null) {
                    call.onCallback(videoPath, result);
                }
            });
        }).start();
    }
}
