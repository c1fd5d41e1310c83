/*
 * Displays a numbered marker whose text comes from the value XML attribute. Its look is switched
 * between states by PublicView helpers applied to the number text view. A loading indicator shares
 * the space with the number, and the show and hide methods swap which of the two is visible.
 * Callers choose the look either from a screening result code or from an explicit state code.
 */
package com.norlevo.childhealth.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.util.PublicView;

public class PositionView extends RelativeLayout {

    private TextView positionNumberTV;
    private Context context;
    private LoadingView loadingView;

    public PositionView(Context context) {
        super(context);
        init(context,null);
    }

    public void actionShowLoadingView()
    {
        loadingView.setVisibility(VISIBLE);
        positionNumberTV.setVisibility(GONE);
    }
    public void actionHiddenLoadingView()
    {
        loadingView.setVisibility(GONE);
        positionNumberTV.setVisibility(VISIBLE);
    }
    /**
     * Only 12 and 9 have their own looks; any other code, including 0, shows the healthy style.
     */
    public void showScreenResultView(int resultType) {
        if(resultType==12) {
            PublicView.actionShowWarmingState(context,positionNumberTV);
        } else if(resultType==9) {
            PublicView.actionShowNotLungState(context,positionNumberTV);
        } else {
            PublicView.actionShowHealthState(context,positionNumberTV);
        }
    }

    /**
     * Unlike showScreenResultView, codes not listed here leave the current style unchanged. State
     * 1 here and result 12 there both select the warning style.
     */
    public void resetPosionView(int state) {
        if (state==-10) {
            PublicView.actionShowNormalState(this.context,positionNumberTV);
        } else if (state==-7) {  //选择态
            PublicView.actionShowSelectState(this.context,positionNumberTV);
        } else if (state==0) {  //健康
            PublicView.actionShowHealthState(this.context,positionNumberTV);
        }  else if (state==1) {  //不健康
            PublicView.actionShowWarmingState(this.context,positionNumberTV);
        } else if (state==2) {  //不健康
            PublicView.actionShowDangerState(this.context,positionNumberTV);
        } else if(state==9) {
            PublicView.actionShowNotLungState(this.context,positionNumberTV);
        }
    }

    public PositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);

    }

    public PositionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // With null attrs, as passed by the one-argument constructor, no value is found, so the
        // text is set to null.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PositionView);
        //positionNumberTV value　的值
        String value = ta.getString(R.styleable.PositionView_value);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.position_number_item, this);

        positionNumberTV = findViewById(R.id.position_number);
        loadingView = findViewById(R.id.record_loadingview);

        // Recycled once the attribute has been read, so the typed array must not be used after
        // this point.
        ta.recycle();

        positionNumberTV.setText(value);
    }

}
