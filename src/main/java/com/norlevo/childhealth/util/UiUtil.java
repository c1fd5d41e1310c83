/*
 * Static helpers that show and close the app's modal UI: an ExoPlayer video dialog, a doctor
 * picker, XPopup confirm and loading popups, a network prompt, a text-input window and
 * repeat-suppressed toasts. Popups that should exist only once are kept in static fields. Their
 * show methods take popup_mutex, dismiss the previous popup, then build the next one, so each
 * field points at the latest popup. The AlertDialog and PopupWindow variants dim the activity
 * window to alpha 0.5 when shown, and a dismiss listener sets it back to 1.0.
 */
package com.norlevo.childhealth.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.adapter.FamilyDoctorItemAdapter;
import com.norlevo.childhealth.model.DoctorBean;
import com.norlevo.childhealth.view.MaxHeightLinearLayoutManager;

import java.util.List;

/**
 * Every member is static, so popup state is shared by all callers and all activities in the
 * process.
 */
public class UiUtil {

    /**
     * Opens a dialog that cannot be cancelled and plays video_path in a new ExoPlayer; playback
     * starts only when the player reports STATE_READY, and the close image is the button that ends
     * it.
     */
    public static void showVideoLayout(Activity activity, String video_path) {
        synchronized (popup_mutex) {
            @SuppressLint("InflateParams")
            View mainView = View.inflate(activity, R.layout.popup_video_layout, null);

            // The previous player must be released before the field is reassigned below; otherwise
            // the old player would be overwritten without release and its dialog would stay open.
            closePlayer();
            //获取期望关闭的按钮
            final ImageView closeImg = mainView.findViewById(R.id.close_img);

            player = new SimpleExoPlayer.Builder(activity).build();
            PlayerView videoView = mainView.findViewById(R.id.video_view);
            // With the controller hidden, the view shows only the video surface.
            videoView.hideController();
            videoView.setPlayer(player);
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(video_path));
            player.setMediaItem(mediaItem);
            player.prepare();
            Player.Listener listener = new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(@Player.State int state) {
                    Player.Listener.super.onPlaybackStateChanged(state);
                    switch (state) {
                        // Play is called only once enough media is buffered, and stopAudio is
                        // called at the same moment so the audio manager's track does not overlap
                        // the video.
                        case Player.STATE_READY:
                            player.play();
                            AudioPlayerManager.getInstance().stopAudio();
                            break;
                        case Player.STATE_ENDED:
                            if (player != null) {
                                player.release();
                            }
                    }
                }
            };
            player.addListener(listener);

            // setCancelable(false) together with setCanceledOnTouchOutside(false) means neither
            // Back nor an outside tap closes the dialog; only explicit dismiss() calls do.
            playerDialog = new AlertDialog.Builder(activity, com.bigkoo.pickerview.R.style.custom_dialog2).create();
            playerDialog.setCanceledOnTouchOutside(false);
            playerDialog.setCancelable(false);
            playerDialog.setView(mainView);
            playerDialog.show();

            // Dims the host window; the dismiss listener set below restores alpha to 1.0 on every
            // dismiss path, including closePlayer.
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = 0.5f;
            activity.getWindow().setAttributes(lp);

            playerDialog.setOnDismissListener(dialog -> {
                WindowManager.LayoutParams lp1 = activity.getWindow().getAttributes();
                lp1.alpha = 1.0f;
                activity.getWindow().setAttributes(lp1);
            });

            //点击关闭按钮
            closeImg.setOnClickListener(view -> {
                // Nulling the field after release stops a later closePlayer from releasing the
                // player again.
                if (player != null) {
                    player.release();
                }
                if (playerDialog != null) {
                    playerDialog.dismiss();
                }
                player = null;
            });
        }

    }

    /**
     * onSelectItem receives the tapped doctor; onCloseClick is a no-op by default, so callers only
     * need to handle selection.
     */
    public interface DoctorListCallback {
        void onSelectItem(DoctorBean doctorBean);

        default void onCloseClick() {

        }
    }


    /**
     * Lists dataList in a dialog that cannot be cancelled; it closes either after a seek-help tap
     * or through the close image, and each path calls its own callback method.
     */
    public static void showDoctorList(Activity activity, List<DoctorBean> dataList, DoctorListCallback callback) {
        View popupview = View.inflate(activity, R.layout.pop_seek_helper_layout, null);
        ImageView close_img = popupview.findViewById(R.id.close_img);
        RecyclerView recyclerView = popupview.findViewById(R.id.recycler_view);

        AlertDialog dialog = new AlertDialog.Builder(activity, com.bigkoo.pickerview.R.style.custom_dialog2).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setView(popupview);
        dialog.show();

        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 0.5f;
        activity.getWindow().setAttributes(lp);

        DisplayMetrics metric = new DisplayMetrics();
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        defaultDisplay.getMetrics(metric);
        // Example: with heightPixels = 2340 the list limit is 2340 * 2 / 3 = 1560 pixels;
        // multiplying before dividing keeps the integer result exact here.
        int height = metric.heightPixels;

        recyclerView.setLayoutManager(new MaxHeightLinearLayoutManager(activity, height * 2 / 3));

        FamilyDoctorItemAdapter adapter = new FamilyDoctorItemAdapter(activity, dataList, true);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new FamilyDoctorItemAdapter.OnItemClickListener() {

            // Plain item taps are ignored; only the seek-help action selects a doctor.
            @Override
            public void onItemClick(int position) {

            }

            @Override
            public void onSeekHelpItemClick(int position) {
                // position indexes dataList directly, so the adapter must show the same list in
                // the same order.
                DoctorBean doctorBean = dataList.get(position);
                // The callback runs while the dialog is still showing; it is dismissed right
                // after.
                callback.onSelectItem(doctorBean);
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(dismissed -> {
            WindowManager.LayoutParams lp1 = activity.getWindow().getAttributes();
            lp1.alpha = 1.0f;
            activity.getWindow().setAttributes(lp1);
        });

        //关闭弹窗
        close_img.setOnClickListener(v -> {
            dialog.dismiss();
            callback.onCloseClick();
        });

    }

    /**
     * The latest confirm popup from the showConfirmation methods; it is replaced on each call
     * after the old one is dismissed.
     */
    public static BasePopupView mainPopupView;
    /**
     * Reused by loadShow within the same activity; closeLoad hides it without clearing the field.
     */
    public static LoadingPopupView loadingPopup;

    public static AlertDialog netDialog;
    private static AlertDialog playerDialog;
    private static AlertDialog noisyDialog;
    /**
     * The current video player, or null once closePlayer or the close image has released it.
     */
    private static SimpleExoPlayer player;

    /**
     * Guards the shared popup fields. Java monitors are reentrant, so a show method holding this
     * lock can call the matching close method, which locks it again.
     */
    public static final Object popup_mutex = new Object();

    /**
     * Does nothing while no confirm popup has been created; the field still refers to the popup
     * after dismiss.
     */
    public static void closeConfirmationButton() {
        synchronized (popup_mutex) {
            if (mainPopupView != null) {
                mainPopupView.dismiss();
            }
        }
    }

    /**
     * Used by the XPopup confirm popups and the network dialog; onCancelBtn defaults to a no-op.
     */
    public interface ConfirmationViewCallback {
        void onConfirmBtn();

        default void onCancelBtn() {

        }
    }

    /**
     * Shows a two-button confirm popup with a fixed cancel label; Back dismisses it, an outside
     * tap does not.
     */
    public static void showConfirmationView(Activity activity, String title, String contentStr, String confirmBtn, ConfirmationViewCallback callback) {
        synchronized (popup_mutex) {
            closeConfirmationButton();

            // isDestroyOnDismiss(true) discards the popup when it closes, which is why a new one
            // is built on every call instead of being reshown.
            mainPopupView = new XPopup.Builder(activity).isDestroyOnDismiss(true)
                    .isTouchThrough(false)
                    .dismissOnBackPressed(true)
                    .dismissOnTouchOutside(false)
                    .hasBlurBg(true)
                    .asConfirm(title, contentStr, "取消",
                            confirmBtn,
                            callback::onConfirmBtn, callback::onCancelBtn, false);
            mainPopupView.show();
        }

    }

    /**
     * Same as showConfirmationView except that dismissOnTouchOutside is not set, so the library
     * default applies.
     */
    public static void showConfirmationDismissOnTouchOutsideView(Activity activity, String title, String contentStr, String confirmBtn, ConfirmationViewCallback callback) {
        synchronized (popup_mutex) {
            closeConfirmationButton();

            mainPopupView = new XPopup.Builder(activity).isDestroyOnDismiss(true)
                    .isTouchThrough(false)
                    .dismissOnBackPressed(true)
                    .hasBlurBg(true)
                    .asConfirm(title, contentStr, "取消",
                            confirmBtn,
                            callback::onConfirmBtn, callback::onCancelBtn, false);
            mainPopupView.show();
        }
    }

    /**
     * Same as showConfirmationView except for the final true passed to asConfirm in place of
     * false; a cancel label is still supplied.
     */
    public static void showConfirmationOneButtonView(Activity activity, String title, String contentStr, String confirmBtn, ConfirmationViewCallback callback) {
        synchronized (popup_mutex) {
            closeConfirmationButton();

            mainPopupView = new XPopup.Builder(activity).isDestroyOnDismiss(true)
                    .isTouchThrough(false)
                    .dismissOnBackPressed(true)
                    .dismissOnTouchOutside(false)
                    .hasBlurBg(true)
                    .asConfirm(title, contentStr, "取消",
                            confirmBtn,
                            callback::onConfirmBtn, callback::onCancelBtn, true);
            mainPopupView.show();
        }
    }

    /**
     * Hides the loading popup but keeps the instance, so loadShow can show it again with new text.
     */
    public static void closeLoad() {
        synchronized (popup_mutex) {
            if (loadingPopup != null) {
                loadingPopup.dismiss();
            }
        }
    }

    public static void loadShow(Activity context, String loadingStr) {
        synchronized (popup_mutex) {
            closeLoad();
            // The loading popup is built once per activity and then reshown there with a new
            // title; another activity gets a popup of its own.
            if (loadingPopup == null || loadingPopup.getContext() != context) {
                // show() returns the base popup type, hence the cast back to LoadingPopupView.
                loadingPopup = (LoadingPopupView) new XPopup.Builder(context)
                        .dismissOnBackPressed(false)
                        .dismissOnTouchOutside(false)
                        .isLightNavigationBar(true)
                        .asLoading(loadingStr, LoadingPopupView.Style.Spinner)
                        .show();
            } else {
                loadingPopup.setTitle(loadingStr);
                loadingPopup.show();
            }
        }
    }

    /**
     * The last text passed to hintShow, or "" once its suppression delay has run out. The caller's
     * thread writes it and a main-looper handler clears it.
     */
    private static String oldHintStr = "";

    @SuppressLint("HandlerLeak")
    public static final void hintShow(final Context context, final int string_id, final int flag) {
        hintShow(context, context.getString(string_id), flag);
    }

    @SuppressLint("HandlerLeak")
    public static final void hintShow(final Context context, final String hintStr, final int flag) {
        // Repeats of the same text are dropped until oldHintStr is cleared: after 3000 ms for
        // LENGTH_SHORT or 4000 ms for LENGTH_LONG, about the two toast durations. Any other flag
        // never schedules the reset, so that text stays suppressed until a different text is shown.
        if (!oldHintStr.equals(hintStr)) {
            // An empty hintStr equals the initial and reset value, so an empty text is never
            // toasted.
            oldHintStr = hintStr;
            // The toast is posted to the main looper, so hintShow may be called from a background
            // thread.
            Handler toastHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Toast.makeText(context, hintStr, flag).show();
                }
            };
            toastHandler.sendMessage(new Message());

            Handler resetHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    oldHintStr = "";
                }
            };
            // Example: two LENGTH_SHORT calls with "Saved" 1 s apart show one toast; a third call
            // 3.5 s after the first shows it again.
            if (flag == Toast.LENGTH_SHORT) {
                resetHandler.sendMessageDelayed(new Message(), 3000L);
            } else if (flag == Toast.LENGTH_LONG) {
                resetHandler.sendMessageDelayed(new Message(), 4000L);
            }

        }
    }


    /**
     * onConfirmBtn receives the popup still open, so the implementer decides when to dismiss it;
     * cancel and close receive it after it has already been dismissed.
     */
    public interface InputConfirmationViewCallback {
        void onConfirmBtn(PopupWindow popupWindow, String content);

        default void onCancelBtn(PopupWindow popupWindow, String content) {

        }

        default void onCloseBtn(PopupWindow popupWindow, String content) {

        }
    }

    /**
     * 带输入框的双按钮弹出框
     */
    public static void showInputConfirmationView(Activity activity, String title, String oldContent, int maxInputCount, boolean isClose, InputConfirmationViewCallback callback) {
        // Shows a centered input window pre-filled with oldContent; the result goes out through
        // the callback, and the window dims the activity the same way as the dialogs.
        final View popupView = View.inflate(activity, R.layout.popup_2btn_1input_layout, null);
        TextView title_tv = popupView.findViewById(R.id.title_tv);
        EditText content_et = popupView.findViewById(R.id.content_et);
        ImageView close_btn = popupView.findViewById(R.id.close_btn);
        TextView cancel_btn = popupView.findViewById(R.id.cancel_btn);
        TextView confirm_btn = popupView.findViewById(R.id.confirm_btn);

        // Focusable so the EditText can take focus and the soft keyboard.
        PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 0.5f;
        activity.getWindow().setAttributes(lp);

        title_tv.setText(title);
        content_et.setText(oldContent);
        // A maxInputCount of zero or less adds no LengthTextWatcher, leaving input length
        // unlimited.
        if (maxInputCount > 0) {
            content_et.addTextChangedListener(new LengthTextWatcher(activity, maxInputCount));
        }

        // isClose controls only the close icon; cancel and confirm are always shown.
        if (isClose) {
            close_btn.setVisibility(View.VISIBLE);
        } else {
            close_btn.setVisibility(View.GONE);
        }

        // Restores full window alpha on every dismissal of the input window.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.alpha = 1.0f;
                activity.getWindow().setAttributes(lp);
            }
        });

        confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, so it includes all edits up to the tap.
                String content = content_et.getText().toString();
                callback.onConfirmBtn(popup, content);
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first does not clear the EditText, so the content read next is still
                // the user's text.
                popup.dismiss();

                String content = content_et.getText().toString();
                callback.onCancelBtn(popup, content);
            }
        });

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();

                String content = content_et.getText().toString();
                callback.onCloseBtn(popup, content);
            }
        });
    }

    /**
     * Does nothing while no network dialog has been created.
     */
    public static void closeNetPopup() {
        synchronized (popup_mutex) {
            if (netDialog != null) {
                netDialog.dismiss();
            }
        }
    }

    /**
     * Shows a network prompt with the title hidden and a fixed confirm label; it cannot be
     * cancelled, so only its two buttons close it, and each button dismisses before calling the
     * callback.
     */
    public static void showNetConfirmationView(Activity activity, String content, ConfirmationViewCallback callback) {
        synchronized (popup_mutex) {
            closeNetPopup();

            @SuppressLint("InflateParams")
            View mainView = View.inflate(activity, R.layout.popup_2btn_layout, null);
            TextView title_tv = mainView.findViewById(R.id.title_tv);
            TextView content_tv = mainView.findViewById(R.id.content_tv);
            TextView cancel_btn = mainView.findViewById(R.id.cancel_btn);
            TextView confirm_btn = mainView.findViewById(R.id.confirm_btn);

            title_tv.setVisibility(View.GONE);
            content_tv.setText(content);
            confirm_btn.setText("去连接");

            netDialog = new AlertDialog.Builder(activity, com.bigkoo.pickerview.R.style.custom_dialog2).create();
            netDialog.setCanceledOnTouchOutside(false);
            netDialog.setCancelable(false);
            netDialog.setView(mainView);
            netDialog.show();

            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = 0.5f;
            activity.getWindow().setAttributes(lp);

            netDialog.setOnDismissListener(dialog -> {
                WindowManager.LayoutParams lp1 = activity.getWindow().getAttributes();
                lp1.alpha = 1.0f;
                activity.getWindow().setAttributes(lp1);
            });

            confirm_btn.setOnClickListener(view -> {
                // Dismiss runs before the callback, so the callback may open another network
                // popup, which first passes through closeNetPopup.
                netDialog.dismiss();
                callback.onConfirmBtn();
            });

            cancel_btn.setOnClickListener(view -> {
                netDialog.dismiss();
                callback.onCancelBtn();
            });
        }

    }

    /**
     * Releases the player, clears the field and dismisses the dialog. It takes no lock of its own,
     * and showVideoLayout calls it while holding popup_mutex.
     */
    public static void closePlayer() {
        // Release before nulling, so the player's resources are freed exactly once by this path.
        if (player != null) {
            player.release();
            player = null;
        }
        // Dismissing triggers the dialog's listener, which restores the activity's alpha.
        if (playerDialog != null) {
            playerDialog.dismiss();
        }
    }

    /**
     * Does nothing while noisyDialog is null.
     */
    public static void closeNoisyPopup() {
        synchronized (popup_mutex) {
            if (noisyDialog != null) {
                noisyDialog.dismiss();
            }
        }
    }
}
