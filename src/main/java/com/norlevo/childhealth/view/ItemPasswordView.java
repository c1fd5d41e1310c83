/*
 * Labeled single-line password field with a show/hide icon and a shakeable hint area. The
 * constructor reads the title and hint texts from XML attributes, inflates the layout and starts
 * the field masked, with the hidden-password icon on its right. It then installs a touch listener
 * that toggles masking when the icon is tapped. showPassword tracks the current mode, and the
 * input type and icon always switch together with it. shakeHintView reveals and shakes the hint
 * area, and the setters and getEditText pass straight through to the title and field views.
 */
package com.norlevo.childhealth.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.util.LengthTextWatcher;

// 自定义的view
public class ItemPasswordView extends LinearLayout {
    private final CustomEditText editText;
    private final TextView textView;
    private final View hintLayout;
    private Context context;
    /**
     * False while the text is masked; it flips only after the input type and icon have been
     * swapped.
     */
    private Boolean showPassword = false;

    public ItemPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.ItemPasswordView);
        String hintText = attrsArray.getString(R.styleable.ItemPasswordView_editHintText);
        String titleText = attrsArray.getString(R.styleable.ItemPasswordView_passwordTitleText);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_password_layout, this);
        editText = findViewById(R.id.input_message);
        textView = findViewById(R.id.input_title);
        hintLayout = findViewById(R.id.hint_layout);

        editText.setSingleLine(true);
        textView.setText(titleText);
        editText.setHint(hintText);

        // TYPE_CLASS_TEXT combined with the password variation masks the characters, matching
        // showPassword starting as false.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.password_hidden, 0);
        editText.setCompoundDrawablePadding(16);
        editText.addTextChangedListener(new LengthTextWatcher(context, 20));
        editText.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // A release counts as an icon tap when its screen x is at or beyond the field's
                // right edge minus the icon width. For example, a 48 px icon on a field whose
                // right edge is 1000 gives a tap zone from 952 onward. The right compound drawable
                // must exist, and the constructor and both branches below always set one.
                if (motionEvent.getRawX() >= (editText.getRight() - editText.getCompoundDrawables()[2].getBounds().width())) {
                    if (showPassword) {
                        // 隐藏密码
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.password_hidden, 0);
                    } else {
                        // 显示密码
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.password_show, 0);
                    }
                    showPassword = !showPassword;
                    // Returning true consumes the icon tap so the field does not handle it as a
                    // normal touch; every other event returns false and reaches the field's own
                    // handling.
                    return true;
                }
            }
            return false;
        });

        attrsArray.recycle();
    }

    /**
     * 抖动
     */
    public void shakeHintView() {
        // translationX swings from -8 to 8 px and translationY from -4 to 4 px. With 3 repeats in
        // reverse mode each runs 4 passes of 100 ms, so the shake lasts about 400 ms.
        ObjectAnimator transXAnimator = ObjectAnimator.ofFloat(hintLayout, "translationX",
                -8f, 8);
        transXAnimator.setRepeatCount(3);
        transXAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        ObjectAnimator transYAnimator = ObjectAnimator.ofFloat(hintLayout, "translationY",
                -4f, 4);
        transYAnimator.setRepeatCount(3);
        transYAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(transXAnimator, transYAnimator);
        animatorSet.setDuration(100);
        animatorSet.start();

        // The hint area becomes visible as the shake starts, and nothing in this class hides it
        // again.
        hintLayout.setVisibility(VISIBLE);
    }

    public void setTitleText(int resid) {
        textView.setText(resid);
    }

    public void setTitleText(CharSequence text) {
        textView.setText(text);
    }

    public void setText(int resid) {
        editText.setText(resid);
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void setHint(int resid) {
        editText.setHint(resid);
    }

    public void setHintText(CharSequence text) {
        editText.setHint(text);
    }

    public String getEditText() {
        return String.valueOf(editText.getText());
    }

}
