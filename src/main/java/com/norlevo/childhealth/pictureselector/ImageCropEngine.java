/*
 * Implements PictureSelector's crop step on a background thread and answers through the fragment's
 * onActivityResult on the main thread. A single source uses the given destination, and its crop
 * values go out as separate extras. Several sources each get a new CROP_ file next to the
 * destination and one JSON object per source. cropSquare does the work in two decodes, bounds
 * first and then a sub-sampled bitmap, cuts the centre square, applies the EXIF rotation and
 * writes a JPEG. openInput and openOutput let file and content Uris be read and written the same
 * way.
 */
package com.norlevo.childhealth.pictureselector;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.luck.picture.lib.config.Crop;
import com.luck.picture.lib.config.CustomIntentKey;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.engine.CropFileEngine;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Crops without a crop screen: each selected image is cut to its largest centred square and saved
 * as JPEG. The result goes to the selector fragment's onActivityResult under the request code and
 * with the extras PictureSelector reads from a crop activity.
 */
public class ImageCropEngine implements CropFileEngine {

    /**
     * Images are decoded at no more than about this many pixels per side.
     */
    private static final int MAX_SIDE = 2048;

    /**
     * The application context is kept, so the worker thread holds no Activity.
     */
    private final Context context;

    public ImageCropEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onStartCrop(Fragment fragment, Uri srcUri, Uri destinationUri, ArrayList<String> dataSource, int requestCode) {
        // The Handler is bound to the main looper, so the result arrives on the main thread
        // whichever thread called onStartCrop.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each call starts its own thread for decoding and writing.
        new Thread(() -> {
            Intent data = new Intent();
            int resultCode;
            try {
                // A null or one-item dataSource takes the single path, using srcUri and
                // destinationUri as given.
                if (dataSource == null || dataSource.size() <= 1) {
                    // Single selection: the output Uri and the crop values as separate extras.
                    int[] info = cropSquare(srcUri, destinationUri);
                    // An image that yields no size is turned into an exception, caught below and
                    // reported as RESULT_CROP_ERROR.
                    if (info == null) {
                        throw new IOException("not an image: " + srcUri);
                    }
                    data.putExtra(CustomIntentKey.EXTRA_OUTPUT_URI, destinationUri);
                    data.putExtra(Crop.EXTRA_OUTPUT_IMAGE_WIDTH, info[0]);
                    data.putExtra(Crop.EXTRA_OUTPUT_IMAGE_HEIGHT, info[1]);
                    data.putExtra(Crop.EXTRA_OUTPUT_OFFSET_X, info[2]);
                    data.putExtra(Crop.EXTRA_OUTPUT_OFFSET_Y, info[3]);
                    data.putExtra(Crop.EXTRA_OUTPUT_CROP_ASPECT_RATIO, 1f);
                } else {
                    // Several selected: a JSON array with one entry per selected item, in order.
                    // Items that are not images (videos) get an entry without an output path.
                    File dir = new File(destinationUri.getPath()).getParentFile();
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < dataSource.size(); i++) {
                        JSONObject item = new JSONObject();
                        // The index keeps names apart when the clock reads the same for several
                        // items.
                        File out = new File(dir, "CROP_" + System.currentTimeMillis() + "_" + i + ".jpg");
                        // An IOException from any item, such as an unreadable source, aborts the
                        // whole batch, and the result becomes an error.
                        int[] info = cropSquare(toUri(dataSource.get(i)), Uri.fromFile(out));
                        // An undecodable item still adds its empty object, so array positions keep
                        // matching dataSource.
                        if (info != null) {
                            item.put(CustomIntentKey.EXTRA_OUT_PUT_PATH, out.getAbsolutePath());
                            item.put(CustomIntentKey.EXTRA_IMAGE_WIDTH, info[0]);
                            item.put(CustomIntentKey.EXTRA_IMAGE_HEIGHT, info[1]);
                            item.put(CustomIntentKey.EXTRA_OFFSET_X, info[2]);
                            item.put(CustomIntentKey.EXTRA_OFFSET_Y, info[3]);
                            item.put(CustomIntentKey.EXTRA_ASPECT_RATIO, 1.0);
                        }
                        array.put(item);
                    }
                    // The array travels as text under the same key the single case uses for a Uri.
                    data.putExtra(CustomIntentKey.EXTRA_OUTPUT_URI, array.toString());
                }
                resultCode = Activity.RESULT_OK;
            } catch (Exception e) {
                e.printStackTrace();
                data.putExtra(Crop.EXTRA_ERROR, e);
                resultCode = Crop.RESULT_CROP_ERROR;
            }
            // resultCode is assigned in two branches, so the lambda needs this effectively final
            // copy.
            int code = resultCode;
            mainHandler.post(() -> {
                // The fragment may have been removed while cropping ran. In that case the result
                // is dropped.
                if (fragment.isAdded()) {
                    fragment.onActivityResult(requestCode, code, data);
                }
            });
        }).start();
    }

    /**
     * Writes the largest centred square of src, upright, to dst. Returns {width, height, offsetX,
     * offsetY} (offsets in source pixels), or null when src does not decode as an image.
     */
    private int[] cropSquare(Uri src, Uri dst) throws IOException {
        // The first pass reads only the size and allocates no pixels. A non-image leaves the width
        // and height not positive.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = openInput(src)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int side = Math.min(bounds.outWidth, bounds.outHeight);
        int sampleSize = 1;
        // The sample size doubles while the short side divided by twice the sample size still
        // reaches MAX_SIDE. For a short side of 8192, the divisions give 4096 and then 2048, so
        // sampleSize becomes 4 and the decode is 2048. For 4000, the first division gives 2000,
        // which is below the limit, so the image decodes at full size.
        while (side / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        // The source is opened again because the first stream has been consumed.
        try (InputStream in = openInput(src)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // Reading the bounds can succeed while the full decode fails. That case is also treated as
        // not an image.
        if (bitmap == null) {
            return null;
        }
        // The square is centred in the decoded bitmap. For 3000x2000, size is 2000, x is 500 and y
        // is 0.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int x = (bitmap.getWidth() - size) / 2;
        int y = (bitmap.getHeight() - size) / 2;
        Matrix matrix = new Matrix();
        // createBitmap rotates after the cut, so x and y are in the stored, unrotated orientation.
        matrix.postRotate(readRotation(src));
        // Rotating a square keeps its side, so the output's width and height stay equal.
        Bitmap square = Bitmap.createBitmap(bitmap, x, y, size, size, matrix, true);
        try (OutputStream out = openOutput(dst)) {
            // The output is JPEG at quality 90 whatever the source format, so any alpha is lost.
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Offsets are scaled back to source pixels, so x 250 at sampleSize 2 reports 500. Width
        // and height are those of the decoded square, not of the source.
        int[] info = {square.getWidth(), square.getHeight(), x * sampleSize, y * sampleSize};
        // createBitmap can return the source bitmap itself, so this check makes sure it is
        // recycled only once.
        if (square != bitmap) {
            square.recycle();
        }
        bitmap.recycle();
        return info;
    }

    /**
     * The EXIF rotation of a photo in degrees, 0 when it has none.
     */
    private int readRotation(Uri src) {
        // Any failure, from opening the stream to missing EXIF data, gives 0, and the image is
        // then kept as stored.
        try (InputStream in = openInput(src)) {
            ExifInterface exif = new ExifInterface(in);
            return exif.getRotationDegrees();
        } catch (Exception e) {
            return 0;
        }
    }

    private static Uri toUri(String path) {
        if (PictureMimeType.isContent(path) || PictureMimeType.isHasHttp(path)) {
            return Uri.parse(path);
        }
        return Uri.fromFile(new File(path));
    }

    private InputStream openInput(Uri uri) throws FileNotFoundException {
        // file Uris are opened directly, and every other scheme goes through the ContentResolver.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        return context.getContentResolver().openInputStream(uri);
    }

    /**
     * Works like openInput but for writing. A file path is opened with FileOutputStream, which
     * replaces any existing content.
     */
    private OutputStream openOutput(Uri uri) throws FileNotFoundException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileOutputStream(uri.getPath());
        }
        return context.getContentResolver().openOutputStream(uri);
    }
}
