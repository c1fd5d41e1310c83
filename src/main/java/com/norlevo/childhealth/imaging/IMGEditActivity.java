/*
 * Decodes the image named by the intent into a mutable, size-limited bitmap, shows it in an
 * ImageView and lets touches paint straight into that same bitmap through a Canvas, so the view
 * and the saved file share one set of pixels. Touch points are mapped from view to bitmap
 * coordinates with the inverse of the ImageView's image matrix. Done writes the bitmap out and
 * returns its path. If the image cannot be opened, the activity ends at once with RESULT_CANCELED.
 */
package com.norlevo.childhealth.imaging;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.luck.picture.lib.config.CustomIntentKey;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.util.UiUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simple image editor: shows the image of "IMAGE_URI" and, in doodle mode, draws finger strokes
 * onto it in one colour. Done saves it as JPEG to "IMAGE_SAVE_PATH" and returns RESULT_OK with
 * "imagePath" (the saved path) and PictureSelector's EXTRA_OUTPUT_URI (its file Uri); cancel
 * returns RESULT_CANCELED.
 */
public class IMGEditActivity extends AppCompatActivity {
    private static final String TAG = "IMGEditActivity";
    private static final String EXTRA_IMAGE_URI = "IMAGE_URI";
    private static final String EXTRA_IMAGE_SAVE_PATH = "IMAGE_SAVE_PATH";
    /**
     * Longest side the image is decoded with, so a camera photo fits in memory.
     */
    private static final int MAX_SIZE = 2048;

    private ImageView imageCanvas;
    private CheckBox doodleCb;
    private Bitmap bitmap;
    /**
     * Wraps bitmap, so every stroke changes the pixels that are shown and saved.
     */
    private Canvas canvas;
    /**
     * Stroke settings are applied in onCreate; the width is set again on each ACTION_DOWN.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Last point in bitmap coordinates, the start of the next ACTION_MOVE segment.
     */
    private float lastX, lastY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_edit_activity);
        Uri uri = getIntent().getParcelableExtra(EXTRA_IMAGE_URI);
        // A missing extra and an unreadable image both take the same cancel path.
        bitmap = uri == null ? null : loadBitmap(uri);
        if (bitmap == null) {
            UiUtil.hintShow(this, "图片打开失败", Toast.LENGTH_SHORT);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Canvas needs a mutable bitmap, which loadBitmap provides.
        canvas = new Canvas(bitmap);
        paint.setColor(getColor(R.color.image_color_red));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // initView runs only after bitmap and canvas exist, since its listeners use both.
        initView();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        doodleCb = findViewById(R.id.rb_doodle);
        // The label turns to the app colour while doodle mode is on.
        doodleCb.setOnCheckedChangeListener((buttonView, isChecked) ->
                doodleCb.setTextColor(isChecked ? getColor(R.color.main_color) : getColor(R.color.white)));

        imageCanvas = findViewById(R.id.image_canvas);
        imageCanvas.setImageBitmap(bitmap);
        // Touches draw only in doodle mode.
        imageCanvas.setOnTouchListener((v, event) -> doodleCb.isChecked() && onDoodle(event));

        TextView cancelTv = findViewById(R.id.tv_cancel);
        cancelTv.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        TextView doneTv = findViewById(R.id.tv_done);
        doneTv.setOnClickListener(v -> onDone());
    }

    /**
     * Draws the finger's path onto the bitmap, segment by segment, in bitmap coordinates.
     */
    private boolean onDoodle(MotionEvent event) {
        Matrix inverse = new Matrix();
        // If the image matrix cannot be inverted (for example at zero scale), the touch is not
        // consumed and nothing is drawn.
        if (!imageCanvas.getImageMatrix().invert(inverse)) {
            return false;
        }
        // Padding is subtracted because the image matrix maps drawable coordinates into the
        // content area inside the padding.
        float[] point = {event.getX() - imageCanvas.getPaddingLeft(), event.getY() - imageCanvas.getPaddingTop()};
        inverse.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 6 dp on screen, whatever the image's scale.
                paint.setStrokeWidth(inverse.mapRadius(6 * getResources().getDisplayMetrics().density));
                // A tap without movement still leaves a dot, made round by the round cap.
                canvas.drawPoint(point[0], point[1], paint);
                break;
            case MotionEvent.ACTION_MOVE:
                canvas.drawLine(lastX, lastY, point[0], point[1], paint);
                break;
            // Other actions (up, cancel, extra pointers) are consumed without drawing and leave
            // lastX and lastY unchanged.
            default:
                return true;
        }
        lastX = point[0];
        lastY = point[1];
        // invalidate makes the ImageView redraw the changed bitmap.
        imageCanvas.invalidate();
        return true;
    }

    private void onDone() {
        String savePath = getIntent().getStringExtra(EXTRA_IMAGE_SAVE_PATH);
        File file = new File(savePath);
        File parent = file.getParentFile();
        // The result of mkdirs is not checked; if the directory is still missing, opening the
        // stream fails with an IOException below.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 90 of 100; the bitmap already holds the strokes. After an I/O error the
            // activity stays open with a hint.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "save failed", e);
            UiUtil.hintShow(this, "图片保存失败", Toast.LENGTH_SHORT);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("imagePath", savePath);
        // Both the plain path and a file Uri of the same file are returned, the Uri under
        // PictureSelector's EXTRA_OUTPUT_URI key.
        intent.putExtra(CustomIntentKey.EXTRA_OUTPUT_URI, Uri.fromFile(file));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Decodes the image scaled down to at most MAX_SIZE per side, as a bitmap that can be drawn
     * on. Returns null if it cannot be read.
     */
    private Bitmap loadBitmap(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, with no pixels allocated.
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sampleSize = 1;
            // Example: a 4000x3000 photo gives 4000/2 = 2000, which fits, so sampleSize is 2 and
            // the decode is about 2000x1500. If the bounds could not be read, outWidth and
            // outHeight are -1 and sampleSize stays 1.
            while (options.outWidth / sampleSize > MAX_SIZE || options.outHeight / sampleSize > MAX_SIZE) {
                sampleSize *= 2;
            }
            // New options, so inJustDecodeBounds from the first pass does not carry over.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            // The stream is opened a second time because the first pass consumed it.
            options.inMutable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap decoded;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in, null, options);
            }
            if (decoded == null || decoded.isMutable()) {
                return decoded;
            }
            // If the decoder still returned an immutable bitmap, a mutable ARGB_8888 copy is
            // returned instead.
            return decoded.copy(Bitmap.Config.ARGB_8888, true);
        } catch (IOException | SecurityException e) {
            // SecurityException covers a Uri the app may not read; both failures return null, and
            // onCreate then cancels.
            Log.e(TAG, "open failed: " + uri, e);
            return null;
        }
    }
}
