// Stand-in for XPopup (com.lxj.xpopup), which the registry does not serve: the base of every popup, a full-window overlay added to the activity's decor view.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/**
 * show() adds the popup over the whole window of its activity (decor view), so it is found among
 * the activity's views; the popup's own view (contentView) sits inside it. Touches outside the
 * content dismiss it when dismissOnTouchOutside is set and fall through to the views below when
 * isTouchThrough is set. show() and dismiss() may be called from any thread.
 */
public abstract class BasePopupView extends FrameLayout {
    private static final int SHADOW_COLOR = 0x7F000000;

    public PopupInfo popupInfo = new PopupInfo();
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The direct child holding the popup's own view. */
    protected View contentView;
    private View implView;

    public BasePopupView(@NonNull Context context) {
        super(context);
        setFocusableInTouchMode(true);
    }

    /** Layout that a custom popup shows; popups that build their view in code override onCreateImplView instead. */
    protected int getImplLayoutId() {
        return 0;
    }

    /** Builds the popup's own view, by default from getImplLayoutId(). */
    protected View onCreateImplView() {
        return LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false);
    }

    /** Lets a popup put its view into a container (e.g. a bubble); the result becomes contentView. */
    protected View wrapImplView(View implView) {
        return implView;
    }

    /** Where contentView sits in the window: centred by default. */
    protected LayoutParams createContentLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    /** The popup's own view (the root of getImplLayoutId()), once built. */
    public View getPopupImplView() {
        return implView;
    }

    /** Called once the view is built, before the first show (and again after a destroy). */
    protected void onCreate() {
    }

    protected void onDismiss() {
    }

    /**
     * Adds the popup to the window at once with no show animation, unlike XPopup, whose popups
     * animate in when shown.
     */
    public BasePopupView show() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::show);
            return this;
        }
        if (getParent() != null) {
            return this;
        }
        Activity activity = findActivity(getContext());
        if (activity == null && popupInfo.atView != null) {
            activity = findActivity(popupInfo.atView.getContext());
        }
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return this;
        }
        if (contentView == null) {
            implView = onCreateImplView();
            contentView = wrapImplView(implView);
            addView(contentView, createContentLayoutParams());
            onCreate();
        }
        // hasBlurBg only gives the same dim colour as the shadow here, whereas XPopup blurs the
        // content behind the popup.
        setBackgroundColor(popupInfo.hasShadowBg || popupInfo.hasBlurBg ? SHADOW_COLOR : Color.TRANSPARENT);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Attach popups leave the focus where it is (e.g. in an input field).
        if (popupInfo.atView == null) {
            requestFocus();
        }
        return this;
    }

    /**
     * Removes the popup at once and calls onDismiss synchronously, with none of the dismiss
     * animation that XPopup runs first.
     */
    public void dismiss() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::dismiss);
            return;
        }
        if (getParent() == null) {
            return;
        }
        ((ViewGroup) getParent()).removeView(this);
        onDismiss();
        if (popupInfo.isDestroyOnDismiss) {
            removeAllViews();
            contentView = null;
            implView = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (contentView != null && event.getX() >= contentView.getLeft() && event.getX() < contentView.getRight()
                && event.getY() >= contentView.getTop() && event.getY() < contentView.getBottom()) {
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && popupInfo.dismissOnTouchOutside) {
            dismiss();
        }
        return !popupInfo.isTouchThrough;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && popupInfo.dismissOnBackPressed) {
                dismiss();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    protected static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    protected int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
