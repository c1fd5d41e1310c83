/*
 * Mirrors the stethoscope's connection state in an ImageView. The view shows the connected image
 * when connected and the not-connected image when not, and swaps between the two on every tick
 * while connecting, which makes it blink. A background thread sends a message every 250 ms to a
 * handler on the constructing thread's looper. That handler reads
 * FunctionMainActivity.stethoscope.ConnectState() and passes it to Update, so the image changes on
 * that looper. The ticking stops once the view is detached from its window.
 */
package com.norlevo.childhealth.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.core.HanhongDevice;

public class BluetoothBigIcon {

    private ImageView view = null;
    TimerThread timerThread = new TimerThread();
    /**
     * −1 means no image has been set yet, so the first On or Off always sets one; after that,
     * images are only set on a real change.
     */
    int state = -1;
    volatile boolean blink_thread_enable = false;

    public BluetoothBigIcon(ImageView view) {
        this.view = view;
        Update(FunctionMainActivity.stethoscope.ConnectState());
        blink_thread_enable = true;
        // The polling ends when the screen that shows the icon takes it off its window.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                blink_thread_enable = false;
            }
        });
        timerThread.start();
    }

    public void On() {
        if (state != 1) {
            state = 1;
            view.setImageResource(R.mipmap.device_connected);
        }
    }

    public void Off() {
        if (state != 0) {
            state = 0;
            view.setImageResource(R.mipmap.device_no_connected);
        }
    }

    public void toogle() {
        if (state == 1) {
            Off();
        } else {
            On();
        }
    }

    /**
     * CONNECTING flips the image on each call; any state other than the two named ones shows
     * connected. Exceptions are discarded.
     */
    public void Update(HanhongDevice.CONNECT_STATE state) {

        try {
            if (state == HanhongDevice.CONNECT_STATE.DEVICE_NOT_CONNECT) {
                Off();
            } else if (state == HanhongDevice.CONNECT_STATE.DEVICE_CONNECTING) {
                toogle();
            } else {
                On();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A field initialiser, so it binds to the looper of the thread running the constructor, which
     * must have one; it is created before the thread starts.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BluetoothBigIcon.this.Update(FunctionMainActivity.stethoscope.ConnectState());
        }
    };

    public class TimerThread extends Thread {
        @Override
        public void run() {
            try {
                // The flag is volatile, so a detach on the UI thread is seen here; at most one
                // more message follows a detach.
                while (blink_thread_enable == true) {
                    sleep(250);
                    handler.sendMessage(new Message());
                }
            } catch (Exception e) {
            }
        }
    }
}
