/*
 * Shows one yes/no question with a title and an optional hint, inflated from a layout resource.
 * Tapping yes or no stores the answer in bCheck and restyles the pair so the chosen button is
 * highlighted. It then reports 1 or 0 to the callback. The buttons keep their layout styling until
 * the first tap, because restyling happens only on clicks.
 */
package com.norlevo.childhealth.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlevo.childhealth.R;

public class PneumoniaScreeningItemView extends LinearLayout {
    private final Context context;
    private final TextView titleTextView;
    private final TextView hintTextView;
    /**
     * Public so callers can read the last answer; it starts false even though neither button is
     * highlighted yet.
     */
    public Boolean bCheck = false;
    public PneumoniaScreeningItemClickCallBack callBack;
    private final TextView yesButton;
    private final TextView noButton;
    public interface PneumoniaScreeningItemClickCallBack {
        void actionItemClick(int iFlag);
    }
    /**
     * Must be set before either button is tapped, because the click handlers call it without a
     * null check.
     */
    public void setCallBack(PneumoniaScreeningItemClickCallBack callBack) {
        this.callBack = callBack;
    }

    public PneumoniaScreeningItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.pneumonia_screening_item_layout, this);
        titleTextView = findViewById(R.id.item_title_txt);
        hintTextView = findViewById(R.id.item_hint_txt);
        yesButton = findViewById(R.id.yes_txt);
        noButton = findViewById(R.id.no_txt);
        yesButton.setOnClickListener(view ->{
            bCheck = true;
            actionReloadButton();
            callBack.actionItemClick(1);
        });
        noButton.setOnClickListener(view->{
            bCheck = false;
            actionReloadButton();
            callBack.actionItemClick(0);


        });
    }

    /**
     * Restyles both buttons on every call, so exactly one shows the selected background with white
     * text and the other the normal background with black text.
     */
    private void actionReloadButton() {
        if(bCheck) {
            yesButton.setTextColor(context.getColor(R.color.white));
            yesButton.setBackground(context.getDrawable(R.drawable.button_select4_bg));
            noButton.setTextColor(context.getColor(R.color.black));
            noButton.setBackground(context.getDrawable(R.drawable.button_normal4_bg));
        } else {
            noButton.setTextColor(context.getColor(R.color.white));
            noButton.setBackground(context.getDrawable(R.drawable.button_select4_bg));
            yesButton.setTextColor(context.getColor(R.color.black));
            yesButton.setBackground(context.getDrawable(R.drawable.button_normal4_bg));
        }
    }

    public void setTitleText(String title) {
        titleTextView.setText(title);
    }

    /**
     * Setting text also makes the hint visible, and nothing in this view hides it again.
     */
    public void setHintText(String hintText) {
        hintTextView.setText(hintText);
        hintTextView.setVisibility(VISIBLE);
    }
}
