/*
 * Runs a breath-counting dialog. The user taps the count button once for each breath while a
 * countdown runs in tenths of a second on the main looper, shrinking the progress bar and
 * remaining-time label on each tick. The first tap starts the countdown, and every tap vibrates
 * briefly and increments breathCount. More than 6 s without a tap resets the count. At zero the
 * timer ends with a longer vibration, and the next tap checks the count against a range scaled by
 * the duration before passing it to the listener and closing the dialog.
 */
package com.norlevo.childhealth.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;

public class CountTimerView {

    private boolean hasVibrator;
    private Vibrator vibrator;
    /**
     * Counted in tenths of a second, since the runnable ticks every 100 ms and the display divides
     * by 10; the constructor replaces it with finalCount.
     */
    public int mTotalCountTime = 30 * 10;
    private final Activity mActivity;
    private ProgressBar progressBar;
    private ImageView popCloseImg;
    private TextView countTv, resetTv, endTimeTv;
    /**
     * Field initialisers run before the constructor body, so this gets 300, not finalCount;
     * showTimerConfirmationView reassigns it before use.
     */
    private int countTime = mTotalCountTime;
    /**
     * Starts at −1 because the tap that starts the timer also increments it: the first tap yields
     * 0 and each later tap counts one breath.
     */
    public int breathCount = -1;
    private boolean bEndTimer = false;
    public boolean bBreathcountAbnormalCheck;
    private final boolean mAbnormal;
    private long clickTime = 0;

    public CountTimerView(Activity activity, boolean abnormal, int finalCount) {
        this.mActivity = activity;
        this.mAbnormal = abnormal;
        this.mTotalCountTime = finalCount;
    }

    public interface OnCountTimerViewListener {
        void onActionScreenReportPrefix(int count);

        void onActionReloadBreathView(int count);
    }

    private OnCountTimerViewListener countTimerViewListener;

    public void setCountTimerViewListener(OnCountTimerViewListener countTimerViewListener) {
        this.countTimerViewListener = countTimerViewListener;
    }

    public void showTimerConfirmationView() {

        View pop = View.inflate(mActivity, R.layout.timer_out_layout, null);
        vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        hasVibrator = vibrator.hasVibrator();

        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setView(pop);
        dialog.show();

        bEndTimer = false;
        breathCount = -1;
        countTime = mTotalCountTime;

        progressBar = pop.findViewById(R.id.pop_progressbar);
        progressBar.setMax(mTotalCountTime);
        progressBar.setProgress(mTotalCountTime);

        popCloseImg = pop.findViewById(R.id.pop_close_img);
        popCloseImg.setOnClickListener(view -> {
            Util.delayEnabled(mActivity, popCloseImg);

            // 取消呼吸计数
            endTimer();
            dialog.dismiss();
        });

        countTv = pop.findViewById(R.id.count_tv);
        resetTv = pop.findViewById(R.id.reset_tv);
        endTimeTv = pop.findViewById(R.id.end_time_tv);
        endTimeTv.setText(getSecondTimeStr(mTotalCountTime / 10));
        resetTv.setVisibility(View.GONE);
        countTv.setOnClickListener(view -> {
            if (bEndTimer) {
                // 停止震动
                vibrator.cancel();
                // The allowed range is 3 to 15 breaths per 10 s, using integer division. With 300
                // (30 s) it is 9..45; with 250 it is 2 × 3 = 6 to 2 × 15 = 30.
                int breathMinValue = 3 * (mTotalCountTime / 100);
                int breathMaxValue = 15 * (mTotalCountTime / 100);
                // Out-of-range counts show a hint and return, which keeps the dialog open with
                // bEndTimer still true. Further taps re-check the same count until reset is
                // pressed.
                if (breathCount < breathMinValue) {
                    UiUtil.hintShow(mActivity, String.format(mActivity.getString(R.string.low_respiratory_rate), breathMinValue), Toast.LENGTH_SHORT);
                    return;
                }
                if (breathCount > breathMaxValue) {
                    UiUtil.hintShow(mActivity, String.format(mActivity.getString(R.string.fast_respiratory_rate), breathMaxValue), Toast.LENGTH_SHORT);
                    return;
                }

                // 呼吸结束
                if (countTimerViewListener != null) {
                    // The prefix route is taken only when built with abnormal true and
                    // bBreathcountAbnormalCheck is false; every other case reloads the breath
                    // view.
                    if (mAbnormal && !bBreathcountAbnormalCheck) {
                        // 进入筛查前置录音
                        countTimerViewListener.onActionScreenReportPrefix(breathCount);
                    } else {
                        // 返回结束
                        countTimerViewListener.onActionReloadBreathView(breathCount);
                    }
                }
                dialog.dismiss();
            } else {
                // 记录点击时间
                clickTime = System.currentTimeMillis();
                resetTv.setVisibility(View.VISIBLE);
                // countTime equals the total only before the first tick, so the runnable is posted
                // once per run; a reset restores the total so the next tap starts it again.
                if (countTime == mTotalCountTime) {
                    breathCount = -1;
                    countHandler.post(countRunnable);
                    countTv.setTextSize(30);
                }
                // 开始震动
                if (hasVibrator) {
                    vibrator.vibrate(50);
                }
                breathCount++;
                countTv.setText(String.valueOf(breathCount));
            }

        });

        resetTv.setOnClickListener(view -> {
            Util.delayEnabled(mActivity, resetTv);
            actionResetTimer();
        });

        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.alpha = 0.5f;

        // Puts the activity window's alpha back to fully opaque when the dialog closes.
        dialog.setOnDismissListener(dialog1 -> {
            WindowManager.LayoutParams lp1 = mActivity.getWindow().getAttributes();
            lp1.alpha = 1f;
            mActivity.getWindow().setAttributes(lp1);
        });
    }

    /**
     * Formats seconds as mm:ss, zero-padding each part with a leading "0". Examples: 75 gives
     * "01:15", 5 gives "00:05", and 600 gives "10:00".
     */
    private String getSecondTimeStr(int time) {
        int minute = time / 60;
        int second = time % 60;
        String secondStr = second < 10 ? 0 + String.valueOf(second) : String.valueOf(second);

        if (minute < 10) {
            return 0 + String.valueOf(minute) + ":" + secondStr;// 分钟
        } else {
            return String.valueOf(minute) + ":" + secondStr;// 分钟
        }
    }

    /**
     * 重置
     */
    private void actionResetTimer() {
        // Removing the pending tick first stops it from running after the state below is restored.
        countHandler.removeCallbacks(countRunnable);
        countTime = mTotalCountTime;
        resetTv.setVisibility(View.GONE);
        breathCount = -1;
        bEndTimer = false;
        progressBar.setProgress(countTime);
        countTv.setText(R.string.start);
        endTimeTv.setText(getSecondTimeStr(mTotalCountTime / 10));
        countTv.setTextSize(18);
    }

    /**
     * Restores full progress and shows the complete label. It leaves bEndTimer unchanged, so the
     * close button does not arm the validation branch.
     */
    private void endTimer() {
        countTime = mTotalCountTime;
        countHandler.removeCallbacks(countRunnable);
        progressBar.setProgress(countTime);
        countTv.setText(R.string.complete);
        countTv.setTextSize(18);
    }

    Handler countHandler = new Handler(Looper.getMainLooper());
    Runnable countRunnable = new Runnable() {
        @Override
        public void run() {

            // 6秒未点击--重置
            if (System.currentTimeMillis() - clickTime > 6000) {
                UiUtil.hintShow(mActivity, mActivity.getString(R.string.time_over_recount), Toast.LENGTH_LONG);
                actionResetTimer();
                return;
            }

            countTime--;
            progressBar.setProgress(countTime);
            // Integer division truncates; for example, countTime 295 shows "00:29".
            endTimeTv.setText(getSecondTimeStr(countTime / 10));
            if (countTime == 0) {
                // Set before endTimer so the next tap on the count button takes the validation
                // branch instead of counting.
                bEndTimer = true;
                // 开始震动
                vibrator.vibrate(250);
                endTimer();
                return;
            }

            // The runnable reschedules itself every 100 ms, and the chain stops on timeout, on
            // reaching zero, or when removeCallbacks is called.
            countHandler.postDelayed(countRunnable, 100);
        }
    };

}
