/*
 * Phone-number input row with a country or region code picker. The constructor inflates the row,
 * reads the hint, title and title-hiding flag from XML attributes, and makes the code area open a
 * bottom list popup built from areaList. areaList and setAreaIndex both index
 * Constant.openCountryRegionList, so the position the user picks in the popup maps straight to a
 * list entry. reloadAreaList must run again after that shared list changes to keep them aligned.
 * areaNumber holds the selected code without the plus sign, and checkIndex holds the selected
 * position.
 */
package com.norlevo.childhealth.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.XPopup;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.model.OpenCountryRegionBean;
import com.norlevo.childhealth.util.Util;

public class CountyPhoneView extends LinearLayout {

    /**
     * Position in Constant.openCountryRegionList of the selected code; the popup opens with this
     * entry preselected.
     */
    private int checkIndex = 0;
    public String areaNumber;
    public String[] areaList;
    private final PhoneEditText phoneEditText;
    private final TextView areaNumberText;
    private Context context;

    public CountyPhoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.input_info_item_layout, this);
        phoneEditText = findViewById(R.id.input_text);
        areaNumberText = findViewById(R.id.area_number_tv);

        TextView titleView = findViewById(R.id.input_title);
        // 默认为中国，+86,
        areaNumber = "86";
        // 初始化国家、地区列表
        reloadAreaList();
        TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.CountyPhoneView);
        String hintText = attrsArray.getString(R.styleable.CountyPhoneView_phoneHintText);
        String titleText = attrsArray.getString(R.styleable.CountyPhoneView_phoneTitleText);
        final boolean titleHidden = attrsArray.getBoolean(R.styleable.CountyPhoneView_hiddennTitle, false);

        if (titleHidden) {
            titleView.setVisibility(GONE);
        }

        this.phoneEditText.setHint(hintText);
        titleView.setText(titleText);

        View areaCodeView = findViewById(R.id.area_code_view);
        areaCodeView.setOnClickListener(v -> {
            Util.delayEnabled(context, areaCodeView);
            Util.actionHiddenKeyboard(v, context);
            new XPopup.Builder(context).
                    isViewMode(true)
                    .isDestroyOnDismiss(true)
                    .asBottomList(context.getString(R.string.select_country_or_region), areaList, null, checkIndex, (position, text) -> {
                        // Choosing an entry updates the code and clears the phone field, so a
                        // number typed for the previous code is not kept.
                        setAreaIndex(position);
                        phoneEditText.setText("");
                    }).show();
        });



        attrsArray.recycle();
    }

    /**
     * 重新加载地区列表
     */
    public void reloadAreaList() {
        // Each entry is the name, three spaces, a plus sign and the code, so code 86 ends in "
        // +86". An empty shared list gives an empty array.
        areaList = new String[Constant.openCountryRegionList.size()];
        for (int i = 0; i < Constant.openCountryRegionList.size(); i++) {
            OpenCountryRegionBean openCountryRegionBean = Constant.openCountryRegionList.get(i);
            areaList[i] = openCountryRegionBean.getName() + "   +" + openCountryRegionBean.getCode();
        }
    }

    /**
     * 设置可编辑状态
     */
    public void setEnabled(boolean enabled) {
        // Only the phone field is enabled or disabled; super is not called, so the row's own
        // enabled state is left unchanged.
        phoneEditText.setEnabled(enabled);

    }

    /**
     * 获取文本信息
     */
    public String getTextString() {
        return phoneEditText.getTextString();
    }

    /**
     * 设置文本信息
     *
     * @param str 设置的文本信息
     */
    public void setTextString(String str) {
        phoneEditText.setText(str);
    }

    /**
     * 设置电话区号
     */
    public void setAreaIndex(int position) {
        checkIndex = position;
        // position must lie within the shared list or get throws. The label shows the code with a
        // leading plus, e.g. "+86".
        areaNumber = Constant.openCountryRegionList.get(position).getCode();
        areaNumberText.setText("+" + areaNumber);
    }

    /**
     * 设置电话区号
     */
    public void setArea(String code) {
        // Linear search for the first entry whose code equals code. With no match the first entry
        // is selected, e.g. an unlisted code selects index 0.
        checkIndex = 0;
        for (int i = 0; i < Constant.openCountryRegionList.size(); i++) {
            if (Constant.openCountryRegionList.get(i).getCode().equals(code)) {
                checkIndex = i;
                break;
            }
        }
        if (checkIndex < 0) {
            checkIndex = 0;
        }
        setAreaIndex(checkIndex);
    }

}
