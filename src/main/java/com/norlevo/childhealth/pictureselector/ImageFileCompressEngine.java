/*
 * Hands the whole source list to one Luban request that writes into the app's external "compress"
 * folder. Each per-image outcome is passed on to PictureSelector's key/value callback, pairing
 * Luban's source key with the new absolute path, or with null on error.
 */
package com.norlevo.childhealth.pictureselector;

import android.content.Context;
import android.net.Uri;

import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;

import java.io.File;
import java.util.ArrayList;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

/**
 * Compresses the selected images with Luban. Every image is compressed, however small, so each
 * one gets its own compressPath; a failed one is reported with a null path.
 */
public class ImageFileCompressEngine implements CompressFileEngine {

    /**
     * Results come later through the listener, not from this method.
     */
    @Override
    public void onStartCompress(Context context, ArrayList<Uri> source, OnKeyValueResultCallbackListener call) {
        // Luban reports each source by the same key PictureSelector used: the content Uri text,
        // or the file path.
        Luban.with(context)
                .load(source)
                .ignoreBy(0)
                // PictureSelector keeps a compressed file only from the app's own storage
                // (".../Android/data/<package>/..."), so it is written there.
                .setTargetDir(context.getExternalFilesDir("compress").getPath())
                .setCompressListener(new OnNewCompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(String source, File compressFile) {
                        // When call is null, results are discarded.
                        if (call != null) {
                            // The absolute path of Luban's output file is reported under the key
                            // of its source.
                            call.onCallback(source, compressFile.getAbsolutePath());
                        }
                    }

                    @Override
                    public void onError(String source, Throwable e) {
                        if (call != null) {
                            // null marks the failed image. The callback still fires, so that
                            // source is answered.
                            call.onCallback(source, null);
                        }
                    }
                })
                .launch();
    }
}
