/*
 * Opens the back camera when the activity resumes, shows its preview on the layout's SurfaceView
 * and decodes every preview frame with one ZXing MultiFormatReader set up in onCreate from the
 * intent's scanType. The camera comes from onResume and the surface from the SurfaceHolder
 * callbacks, in either order, so startPreview is called from both paths and goes ahead only when
 * both are present. onPreviewFrame tries each frame as delivered and, on a rotated display, once
 * more turned a quarter turn. The first hit sets scanned, releases the camera and finishes with
 * the text. onPause always releases the camera, and a failure to open it ends the activity with a
 * hint.
 */
package com.norlevo.childhealth.hmsscan;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.huawei.hms.ml.scan.HmsScan;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.util.UiUtil;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Scans a QR code or barcode with the back camera and returns its raw text as the String extra
 * "codedContent" with RESULT_OK. Extra "scanType": HmsScan.QRCODE_SCAN_TYPE reads QR codes only,
 * any other value every format. Every caller passes "decode_mode" BITMAP_CODE, decoding each
 * preview frame as an image, which is the only mode here. The callers ask for the camera
 * permission before they start it.
 */
public class ScanDeviceMacActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "ScanDeviceMacActivity";

    /**
     * Built once with the hints set in onCreate; decode resets it after every attempt so state
     * from one frame does not carry into the next.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    /**
     * Clockwise degrees the preview is turned on screen, computed in openCamera; onPreviewFrame
     * checks whether it is 90 or 270 to decide on a rotated second try.
     */
    private int displayOrientation = 90;
    private SurfaceHolder surfaceHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed; startPreview needs it because
     * setPreviewDisplay needs a live surface.
     */
    private boolean surfaceReady = false;
    /**
     * Reset to false whenever a camera is opened, so the button state matches a camera whose flash
     * mode this class has not yet changed.
     */
    private boolean flashOn = false;
    /**
     * Set by the first successful decode; frames that are already queued are then ignored, so the
     * result is set and finish is called only once.
     */
    private boolean scanned = false;
    private ImageView flashBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        // With scanType equal to QRCODE_SCAN_TYPE the reader tries only QR; otherwise
        // POSSIBLE_FORMATS is absent and MultiFormatReader tries all its formats. A missing extra
        // reads as 0.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (getIntent().getIntExtra("scanType", 0) == HmsScan.QRCODE_SCAN_TYPE) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        }
        // Codes without an ECI mark are read as UTF-8, so Chinese names come out right.
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);

        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        // The activity itself receives the surface lifecycle callbacks, which drive surfaceReady.
        surfaceHolder.addCallback(this);

        ImageView backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(v -> finish());
        flashBtn = findViewById(R.id.open_flashlight_btn);
        flashBtn.setOnClickListener(v -> switchFlash());
        // No camera is open yet and flashOn is false, so this shows the dimmed off state.
        showFlashState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening here and releasing in onPause means the camera is held only while the activity
        // is in front; openCamera returns at once if a camera is still held.
        openCamera();
    }

    @Override
    protected void onPause() {
        // Released before super.onPause so the camera is already free when the next activity
        // resumes.
        releaseCamera();
        super.onPause();
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            // The first back-facing camera is chosen and its sensor orientation kept; if none is
            // found, cameraId stays -1, Camera.open() is used and the sensor is assumed to sit at
            // 90 degrees.
            int cameraId = -1;
            int sensorOrientation = 90;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    sensorOrientation = info.orientation;
                    break;
                }
            }
            camera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
            if (camera == null) {
                onCameraFailed();
                return;
            }
            // Display rotation constants count quarter turns.
            int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            // Example: a sensor at 90 with the phone in portrait (rotation 0) gives (90 - 0 + 360)
            // % 360 = 90; in landscape (rotation 1, 90 degrees) it gives 0. The + 360 keeps the
            // result non-negative, e.g. 90 - 270 + 360 = 180.
            displayOrientation = (sensorOrientation - degrees + 360) % 360;
            camera.setDisplayOrientation(displayOrientation);

            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only when the device lists it; otherwise the camera keeps
            // its default focus mode and no parameters are written.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // The callback is set before the preview starts, so the first frame already reaches
            // onPreviewFrame.
            camera.setPreviewCallback(this);
            flashOn = false;
            showFlashState();
            // Does nothing while the surface does not exist yet; surfaceCreated starts the preview
            // later.
            startPreview();
        } catch (RuntimeException e) {
            // Camera.open throws without the permission or while another app holds the camera.
            Log.e(TAG, "open camera failed", e);
            onCameraFailed();
        }
    }

    private void onCameraFailed() {
        // releaseCamera returns at once when open gave null, and releases a half-configured camera
        // when a later step threw.
        releaseCamera();
        UiUtil.hintShow(this, R.string.Please_approve_camera_access, Toast.LENGTH_SHORT);
        finish();
    }

    /**
     * The preview starts once both the camera and the surface are there, whichever comes last.
     */
    private void startPreview() {
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            // Errors here are only logged; the activity stays open without a preview.
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "start preview failed", e);
        }
    }

    private void releaseCamera() {
        if (camera == null) {
            return;
        }
        // The callback is cleared first so no frame reaches onPreviewFrame after release; camera
        // is set to null so openCamera opens a new one on the next resume.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    /**
     * Size changes need no action: the preview size is never set here and the orientation is fixed
     * in openCamera.
     */
    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            // Only the preview stops; the camera stays open until onPause, and surfaceCreated
            // restarts the preview on the same camera.
            camera.stopPreview();
        }
    }

    /**
     * Decodes each NV21 frame on the thread that opened the camera (the main thread); the first
     * code found ends the scan.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (scanned || data == null || camera == null) {
            return;
        }
        // The size is read from the camera on every frame, so decode always uses the dimensions
        // the camera currently reports.
        Camera.Size size = camera.getParameters().getPreviewSize();
        Result result = decode(data, size.width, size.height);
        // Example: at displayOrientation 90, a 1280x720 frame that fails is turned into a 720x1280
        // buffer and tried again; at 0 or 180 the second try is skipped.
        if (result == null && displayOrientation % 180 != 0) {
            // A barcode upright on a portrait screen lies across the landscape frame: turn it.
            result = decode(rotateLuminance(data, size.width, size.height), size.height, size.width);
        }
        if (result == null) {
            return;
        }
        // Order matters: scanned blocks further frames, releaseCamera stops the callbacks, and the
        // result is set before finish so the caller receives it.
        scanned = true;
        releaseCamera();
        Intent intent = new Intent();
        intent.putExtra("codedContent", result.getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Reads the luminance (the first width * height bytes of an NV21 frame). Returns null if no
     * code is found.
     */
    private Result decode(byte[] data, int width, int height) {
        // A buffer shorter than the luminance plane is treated as no code instead of being read
        // past its end.
        if (data.length < width * height) {
            return null;
        }
        // The crop covers the whole frame (left 0, top 0, full width and height) and the image is
        // not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            // decodeWithState keeps the hints set in onCreate instead of taking new ones per call.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            // MultiFormatReader reports every miss as NotFoundException, the normal outcome for
            // most frames.
            return null;
        } finally {
            // Runs after a hit and after a miss alike, clearing the reader's per-decode state.
            reader.reset();
        }
    }

    /**
     * The luminance plane turned 90 degrees clockwise, height * width bytes.
     */
    private static byte[] rotateLuminance(byte[] data, int width, int height) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Source pixel (x, y) goes to row x, column height-1-y of the turned image, whose
                // rows are height bytes long. Example with width 3 and height 2: top-left (0,0)
                // lands at 0*2+1 = 1, the end of the new first row, and bottom-left (0,1) lands at
                // 0. Only luminance is copied, which is all decode reads.
                rotated[x * height + height - 1 - y] = data[y * width + x];
            }
        }
        return rotated;
    }

    private void switchFlash() {
        // The button does nothing while no camera is open.
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        // Torch mode keeps the light on during the preview; devices that do not list it get a
        // hint, and the state stays unchanged.
        if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            UiUtil.hintShow(this, R.string.current_device_not_support_flash, Toast.LENGTH_SHORT);
            return;
        }
        // flashOn flips only after support is confirmed, so it keeps matching the camera's flash
        // mode.
        flashOn = !flashOn;
        parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        showFlashState();
    }

    /**
     * The button is dimmed while the light is off.
     */
    private void showFlashState() {
        flashBtn.setAlpha(flashOn ? 1f : 0.5f);
    }
}
