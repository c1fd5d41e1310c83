/*
 * Adds or edits one family member and can delete it, using a form built from views in the layout.
 * initData reads the mode and, when editing, the member from the launching intent into memberBean;
 * the listeners then write gender, birthday and later name and remark into that bean. actionCommit
 * validates the form and posts it to the add or edit endpoint. On success a main-looper handler
 * calls onBackPressed, which broadcasts a refresh and returns the bean in the result extras.
 * Deleting needs two confirm taps in a dialog, then posts the id and finishes with RESULT_OK. A
 * network-state listener is registered in onStart and unregistered in onDestroy.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.google.gson.Gson;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.model.MemberBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.util.NetWorkHandler;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;
import com.norlevo.childhealth.view.CountyPhoneView;
import com.norlevo.childhealth.view.VercodeInfoView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberAddEditActivity extends BaseActivity {
    protected Activity thisActivity = this;
    protected static final String TAG = "MemberAddEditActivity";
    /**
     * Read once in initData. It decides the title, whether the delete button shows, which endpoint
     * actionCommit posts to, and whether the request id is the bean's id or 0.
     */
    private boolean isEdit;    //编辑还是添加
    private TextView editTv;   //删除
    private TextView changeTv; //变更手机号码

    private TextView timeTextview;
    private TextView manTv, womanTv;
    private EditText appellationEt, remarkEt;
    private View allowLoginView; //允许登录
    private TextView  yesTv, noTv; //是, 否
    private CountyPhoneView phoneView; //手机号码
    private VercodeInfoView vercodeInputView;
    private CountyPhoneView newCountPhoneView;
    private View newPhoneView;
    /**
     * Stays this empty bean in add mode; edit mode replaces it with the intent's "member" extra.
     * Gender taps and the date picker write into it at once, while name and remark are copied in
     * only when actionCommit has passed validation.
     */
    private MemberBean memberBean = new MemberBean();
    private final Gson gson = new Gson();

    /**
     * Set true only by a delete whose response has "data"; onBackPressed returns it in the result
     * extras.
     */
    private boolean isDelete = false;
    /**
     * Toggled by changeTv. While true, both the verify-code request and actionCommit read phone
     * and area number from the new-phone view instead of phoneView, and a verify code becomes
     * mandatory.
     */
    private boolean isChangePhone = false;
    /**
     * Set by the yes/no buttons, or in edit mode from allowLoginStatus == 1. When false, phone,
     * verifyCode and countryCode are left out of the request and allowLoginStatus 0 is sent.
     */
    private boolean bAllowLogin = false;

    /**
     * Set after any successful add, edit or delete; onBackPressed only sends its refresh broadcast
     * when this is true.
     */
    private boolean changed = false; //是否成功刷新列表，如果有编辑或添加的情况就需要刷新

    /**
     * 0 means the first confirm tap has not happened yet. It is reset each time the dialog is
     * built, so every delete needs two taps.
     */
    private int confirmCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before initView, because initView reads isEdit and memberBean to
        // choose the title and fill the form.
        super.onCreate(savedInstanceState);

        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));

        setContentView(R.layout.activity_member_add_edit);

        initData();
        initView();

        //网络状态处理
        netWorkHandler = new NetWorkHandler(thisActivity);
    }

    private void initData() {
        Intent intent = getIntent();
        isEdit = intent.getBooleanExtra("isEdit", false);
        if (isEdit){
            // The whole bean comes from the intent, so its id, phone, country code and login
            // status all come from the caller.
            memberBean= intent.getParcelableExtra("member");
        }
    }

    /**
     * Looks up the views, wires every listener and, in edit mode, fills the form from memberBean.
     * The order of the steps matters: later blocks override what earlier ones set, for example the
     * birthday placeholder after the edit prefill.
     */
    private void initView() {
        ImageView back = findViewById(R.id.navigation_back_im);
        back.setOnClickListener(view -> {
            Util.delayEnabled(thisActivity, back);
            onBackPressed();
        });
        editTv = findViewById(R.id.navigation_edit_tv);
        TextView title = findViewById(R.id.navigation_title_tv);
        if (isEdit) {
            title.setText(R.string.member_edit);
            editTv.setVisibility(View.VISIBLE);

            editTv.setText(R.string.delete);

        } else {
            title.setText(R.string.member_add);
        }
        //验证码输入框
        vercodeInputView = findViewById(R.id.vercode_input_layout);
        vercodeInputView.mActivity = thisActivity;
        vercodeInputView.actionGetCodeImage();

        //生日
        timeTextview = findViewById(R.id.time_textview);
        View selectTimeView = findViewById(R.id.select_time);

        TextView commitTv = findViewById(R.id.commit_txt);

        manTv= findViewById(R.id.man_txt);
        womanTv= findViewById(R.id.woman_txt);

        appellationEt= findViewById(R.id.appellation_editext);
        remarkEt= findViewById(R.id.remark_edittext);


        //允许登录手机号码
        allowLoginView= findViewById(R.id.allow_login_layout);
        yesTv = findViewById(R.id.yes_txt);
        noTv = findViewById(R.id.no_txt);
        phoneView = findViewById(R.id.phone_et);


        changeTv = findViewById(R.id.button_change);
        newCountPhoneView = findViewById(R.id.new_phone_et);
        newPhoneView = findViewById(R.id.new_phone_view);


        yesTv.setOnClickListener((View view) -> {
            Util.delayEnabled(thisActivity, yesTv);
            bAllowLogin = true;
            actionAllowLogin();
        });
        noTv.setOnClickListener((View view) -> {
            Util.delayEnabled(thisActivity, noTv);
            bAllowLogin = false;
            actionNotAllowLogin();
        });

        // The first tap shows the new-phone row and the code input and relabels the button to
        // cancel; the second tap hides them again. The flag is flipped after the UI update, so the
        // branch tests the old value.
        changeTv.setOnClickListener(view -> {
            if (!isChangePhone) {
                changeTv.setText(R.string.cancel);
                newPhoneView.setVisibility(View.VISIBLE);

                vercodeInputView.setVisibility(View.VISIBLE);
            } else {
                changeTv.setText(R.string.change);

                newPhoneView.setVisibility(View.GONE);

                vercodeInputView.setVisibility(View.GONE);
            }
            isChangePhone = !isChangePhone;
        });

        /*获取短信验证码*/
        vercodeInputView.setmSendVercodeListener(this::actionGetVerifyCode);

        if (isEdit){
            appellationEt.setText(memberBean.getName());
            remarkEt.setText(memberBean.getRemark());
            actionReloadGenderButton();
            timeTextview.setText(memberBean.getBirthday());

            changeTv.setVisibility(View.VISIBLE);
        }

        selectTimeView.setOnClickListener(view -> {
            Util.delayEnabled(thisActivity, selectTimeView);
            actionHiddenKeyboard();
            try {
                showTimerPicker();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        });
        // An empty birthday shows a grey placeholder. In edit mode this replaces the empty text
        // set above. The picker callback later turns the label black again.
        if (Util.isStringEmpty(memberBean.getBirthday())) {
            timeTextview.setTextColor(getColor(R.color.grey_bcbcbc));
            timeTextview.setText(R.string.please_enter_year_month);
        }

        if (isEdit) {
            actionReloadGenderButton();

            // An existing phone makes phoneView read-only. The only way to replace the number is
            // the change flow through newCountPhoneView. The code input stays hidden until change
            // is tapped.
            if (!Util.isStringEmpty(memberBean.getPhone())) {
                //是否允许登录
                phoneView.setEnabled(false);
                if (memberBean.getAllowLoginStatus() == 1) {
                    bAllowLogin = true;
                    actionAllowLogin();
                    phoneView.setTextString(memberBean.getPhone());
                } else {
                    bAllowLogin = false;
                    actionNotAllowLogin();
                }

                changeTv.setVisibility(View.VISIBLE);
                vercodeInputView.setVisibility(View.GONE);
            }
        }

        commitTv.setOnClickListener(view -> {
            Util.delayEnabled(thisActivity, commitTv);
            actionHiddenKeyboard();
            actionCommit();
        });

        // Gender taps store Constant.MAN_TYPE or WOMAN_TYPE in the bean straight away.
        // actionCommit rejects a bean whose sexType is still 0.
        manTv.setOnClickListener(view -> {
            memberBean.setSexType(Constant.MAN_TYPE);
            actionReloadGenderButton();
        });

        womanTv.setOnClickListener(view -> {
            memberBean.setSexType(Constant.WOMAN_TYPE);
            actionReloadGenderButton();
        });
        editTv.setOnClickListener(view -> {
            Util.delayEnabled(thisActivity, editTv);
            showConfirmationDeleteView();
        });

        // A member without a phone has nothing to change, so the change button is hidden and
        // isChangePhone is forced false. Commit then always reads phoneView.
        if (TextUtils.isEmpty(memberBean.getPhone())) {
            changeTv.setVisibility(View.GONE);
            isChangePhone = false;
        }

        ScrollView scrollView = findViewById(R.id.scrollView);
        // Returning false leaves the touch unconsumed, so the ScrollView still scrolls after the
        // keyboard is hidden.
        scrollView.setOnTouchListener((view, motionEvent) -> {
            actionHiddenKeyboard();
            return false;
        });
    }


   /*确认删除弹框*/
   private void showConfirmationDeleteView() {
          // 得到LayoutInflater用于把layout文件实例化为View。
        View popupView = View.inflate(thisActivity,R.layout.popup_2btn_layout, null);
           // 把从里面加载的View当成一个View来处理
        TextView titleTv = popupView.findViewById(R.id.title_tv);
        // The first confirm tap only swaps this message for a second warning. The second tap
        // closes the dialog, shows a loading view and starts actionDeleteMember.
        TextView contentView = popupView.findViewById(R.id.content_tv);
        TextView cancelView = popupView.findViewById(R.id.cancel_btn);
        TextView confirmTv = popupView.findViewById(R.id.confirm_btn);
        titleTv.setVisibility(View.GONE);
        contentView.setText(R.string.sure_delete_member);
        confirmTv.setText(R.string.confirm);

        AlertDialog dialog = new AlertDialog.Builder(thisActivity).create();
        // The dialog can't be cancelled by tapping outside or by back, so it closes only through
        // its two buttons, each of which ends in dismiss. The dismiss listener then restores the
        // window alpha.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setView(popupView);
        dialog.show();
        //弹框显示时将界面调暗，关闭后恢复
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha=0.5f;
        getWindow().setAttributes(params);
        dialog.setOnDismissListener(dialogInterface -> {
            WindowManager.LayoutParams params1 = getWindow().getAttributes();
            params1.alpha=1.0f;
            getWindow().setAttributes(params1);
        });
        confirmCount = 0;
        confirmTv.setOnClickListener(view -> {
            if (confirmCount == 0) {
                confirmCount = 1;
                contentView.setText(R.string.sure_you_to_continue_deleting);
            } else {
                dialog.dismiss();

                UiUtil.loadShow(thisActivity, getString(R.string.deleting));
                actionDeleteMember();
            }
        });
       cancelView.setOnClickListener(view -> dialog.dismiss());
    }

    //是否允许会员登录设置
    private void actionAllowLogin() {
        // Highlights yes and shows the phone block. If the bean already has a phone, the phone,
        // area and change button are filled from it; otherwise change stays hidden. The code image
        // is refreshed each time.
        yesTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.button_select4_bg));
        yesTv.setTextColor(this.getColor(R.color.white));

        noTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.button_normal4_bg));
        noTv.setTextColor(this.getColor(R.color.black));

        allowLoginView.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(memberBean.getPhone())) {
            phoneView.setTextString(memberBean.getPhone());
            phoneView.setArea(memberBean.getCountryCode());
            changeTv.setVisibility(View.VISIBLE);
        } else {
            changeTv.setVisibility(View.GONE);
        }
        vercodeInputView.actionGetCodeImage();
    }

    //不允许会员登录设置
    private void actionNotAllowLogin() {
        // Only restyles the buttons and hides the phone block. The typed phone and isChangePhone
        // are kept, but actionCommit no longer sends them because bAllowLogin is false.
        noTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.button_select4_bg));
        noTv.setTextColor(this.getColor(R.color.white));

        yesTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.button_normal4_bg));
        yesTv.setTextColor(this.getColor(R.color.black));

        allowLoginView.setVisibility(View.GONE);
    }

    //删除成员
    private void actionDeleteMember() {
        // A response counts as success only when it contains "data". Otherwise the loading view is
        // closed on the UI thread and the screen stays open. On success, deleteSuccessHandeler
        // closes the loading view after 100 ms on the main looper.
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", memberBean.getId());
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.customerFamilyMemberDel(), params, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (json.has("data")) {
                    isDelete = true;
                    changed = true;
                    deleteSuccessHandeler.sendEmptyMessageDelayed(0, 100);
                } else {
                    runOnUiThread(UiUtil::closeLoad);
                }
            }

            @Override
            public void onFailure() {
                runOnUiThread(UiUtil::closeLoad);
            }
        });
    }


    //隐藏键盘事件
    private void actionHiddenKeyboard() {
        // Does nothing when no view has focus, because the window token is taken from the focused
        // view.
        if (getCurrentFocus() != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    //标记被选中的性别
    private void actionReloadGenderButton() {
        // Restyles only when sexType is one of the two constants. A new member with sexType 0
        // leaves both buttons in their layout look.
        if (memberBean.getSexType() == Constant.WOMAN_TYPE) {
            //女
            womanTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.button_select4_bg));
            womanTv.setTextColor(this.getColor(R.color.white));
            manTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.button_normal4_bg));
            manTv.setTextColor(this.getColor(R.color.black));

        } else if (memberBean.getSexType() == Constant.MAN_TYPE) {
            //男
            manTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.button_select4_bg));
            manTv.setTextColor(this.getColor(R.color.white));
            womanTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.button_normal4_bg));
            womanTv.setTextColor(this.getColor(R.color.black));
        }
    }


    @Override
    public void onBackPressed() {
        // The refresh broadcast goes out after any successful change, not only a delete.
        // setPackage limits it to this app. After an add, userId carries the id from the server.
        if (changed) {
            //发送广播
            Intent refreshIntent = new Intent("com.norlevo.childhealth.memberdelete");
            refreshIntent.setPackage(getPackageName());
            refreshIntent.putExtra("userId", memberBean.getId());
            sendBroadcast(refreshIntent);
        }

        // The result code is RESULT_CANCELED, so callers must read the extras (member, isEdit,
        // isDelete) rather than rely on the code. After an add, the returned member carries the id
        // the server assigned.
        Intent intent = getIntent();
        intent.putExtra("member", memberBean);
        intent.putExtra("isEdit", isEdit);
        intent.putExtra("isDelete", isDelete);
        setResult(RESULT_CANCELED, intent);
        finish();
        super.onBackPressed();
    }


    //提交数据
    private void actionCommit() {
        // Checks name, then birthday, then gender, and stops at the first missing one with its
        // hint. Only after these pass is the phone checked.
        String name = String.valueOf(appellationEt.getText());
        if (Util.isStringEmpty(name)) {
            UiUtil.hintShow(thisActivity, R.string.appellation_hint, Toast.LENGTH_SHORT);
            return;
        }
        if (Util.isStringEmpty(memberBean.getBirthday())) {
            UiUtil.hintShow(thisActivity, R.string.please_enter_year_month, Toast.LENGTH_SHORT);
            return;
        }

        if (memberBean.getSexType() == 0) {
            UiUtil.hintShow(thisActivity, R.string.please_enter_gender, Toast.LENGTH_SHORT);
            return;
        }

        // phoneView is the default source; in the change flow it is hidden, so the new-phone view
        // replaces both values.
        String text = phoneView.getTextString();
        String areaNumber = phoneView.areaNumber;
        String verifyCode;

        if (isChangePhone) {
            //原来的已经隐藏，需要用要输入的
            text = newCountPhoneView.getTextString();
            areaNumber = newCountPhoneView.areaNumber;
        }
        verifyCode = vercodeInputView.getVerifyCode();

        // The phone is checked only when login is allowed. For area number "86" Util.isPhone is
        // used and for "852" Util.isHKPhone; any other area number skips the format check. A code
        // is required when adding or when changing the phone. Example: an edit with login on and
        // no phone change passes with an empty code, and that empty code is sent.
        if( bAllowLogin) {
            boolean needVerify = false;
            String phoneHint = getString(R.string.input_correct_phone);
            if (isChangePhone) {
                needVerify = true;
                phoneHint = getString(R.string.input_correct_new_phone);
            }

            if (areaNumber.equals("86")) {
                if (!Util.isPhone(text)) {
                    UiUtil.hintShow(thisActivity, phoneHint, Toast.LENGTH_SHORT);
                    return;
                }
            } else if (areaNumber.equals("852")) {
                if (!Util.isHKPhone(text)) {
                    UiUtil.hintShow(thisActivity, phoneHint, Toast.LENGTH_SHORT);
                    return;
                }
            }
            if (!isEdit && bAllowLogin) {
                needVerify = true;
            }
            if (Util.isStringEmpty(verifyCode) && needVerify) {
                UiUtil.hintShow(thisActivity, R.string.phone_code_hint, Toast.LENGTH_SHORT);
                return;
            }
        }
        String remark = String.valueOf(remarkEt.getText());

        memberBean.setName(name);
        memberBean.setRemark(remark);

        // The request carries birthday, id (the bean id when editing, 0 when adding), name,
        // remark, sexType and allowLoginStatus 1 or 0. Phone, verifyCode and countryCode are added
        // only when login is allowed.
        HashMap<String, Object> params = new HashMap<>();
        params.put("birthday", memberBean.getBirthday());

        if (isEdit){
            params.put("id", memberBean.getId());
            if( bAllowLogin) {
                params.put("phone", text);
                params.put("verifyCode", verifyCode);
                params.put("countryCode", areaNumber);
            }
        }else {
            params.put("id", 0);
            if( bAllowLogin){
                params.put("phone", text);
                params.put("verifyCode", verifyCode);
                params.put("countryCode", areaNumber);
            }
        }
        params.put("name", name);
        params.put("remark", remark);
        params.put("sexType", memberBean.getSexType());
        params.put("allowLoginStatus", bAllowLogin? 1:0);

        if (isEdit) {
            // text and areaNumber are reassigned above, so final copies are needed for the
            // anonymous callback to capture them.
            String finalText = text;
            String finalCountryCode = areaNumber;
            HttpUtil.doAsynchronousPost(thisActivity, AllUrl.customerFamilyMemberEdit(), params, new HttpUtil.HttpUtilRequestCallback() {
                @Override
                public void onSuccess(JSONObject json) throws JSONException {

                    // Marks the list as changed and, after 500 ms, closes through onBackPressed,
                    // which returns the updated bean with isEdit true.
                    UiUtil.hintShow(thisActivity, R.string.modified_successfully, Toast.LENGTH_SHORT);
                    changed = true;
                    // Phone, country code and login state are copied into the bean only after
                    // the server accepts the edit; phone and country code only when login is
                    // allowed, as only then were they sent.
                    if (bAllowLogin) {
                        memberBean.setCountryCode(finalCountryCode);
                        memberBean.setPhone(finalText);
                    }
                    memberBean.setAllowLoginStatus(bAllowLogin ? 1 : 0);
                    actionSuccessHandler.sendEmptyMessageDelayed(0, 500);
                }

                @Override
                public void onFailure() {
                    // A failed edit refreshes the code image and then runs the interface's default
                    // failure handling.
                    vercodeInputView.actionGetCodeImage();
                    HttpUtil.HttpUtilRequestCallback.super.onFailure();
                }
            });
        }else {
            String finalText = text;
            String finalCountryCode = areaNumber;
            HttpUtil.doAsynchronousPost(thisActivity, AllUrl.customerFamilyMemberAdd(), params, new HttpUtil.HttpUtilRequestCallback() {
                @Override
                public void onSuccess(JSONObject json) throws JSONException {
                    // The new id is read from data.id. If either is missing, JSONException leaves
                    // onSuccess before changed or the id is set, so no success path runs.
                    JSONObject jsonObject = json.getJSONObject("data");
                    int id = jsonObject.getInt("id");
                    if (bAllowLogin) {
                        memberBean.setPhone(finalText);
                        memberBean.setCountryCode(finalCountryCode);
                        memberBean.setAllowLoginStatus(1);
                    }
                    changed = true;
                    memberBean.setId(id);
                    UiUtil.hintShow(thisActivity, R.string.add_success, Toast.LENGTH_SHORT);
                    // The handler ignores msg.what, so 1 here and 0 after an edit lead to the same
                    // onBackPressed.
                    actionSuccessHandler.sendEmptyMessageDelayed(1, 500);
                }

                @Override
                public void onFailure() {
                    // A failed add also refreshes the code image and stops the code countdown on
                    // the UI thread before the default failure handling.
                    vercodeInputView.actionGetCodeImage();
                    runOnUiThread(() -> {
                        vercodeInputView.endTimer();
                    });
                    HttpUtil.HttpUtilRequestCallback.super.onFailure();
                }
            });
        }
    }

    /**
     * Bound to the main looper, so UI work here is safe from the network callback. It closes the
     * loading view, broadcasts the refresh and returns RESULT_OK with isDelete and the id. It then
     * finishes directly, without going through onBackPressed.
     */
    Handler deleteSuccessHandeler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            UiUtil.closeLoad();
            //发送广播
            Intent refreshIntent = new Intent("com.norlevo.childhealth.memberdelete");
            refreshIntent.setPackage(getPackageName());
            refreshIntent.putExtra("userId", memberBean.getId());
            sendBroadcast(refreshIntent);
            Intent intent = getIntent();
            intent.putExtra("isDelete", true);
            intent.putExtra("id", memberBean.getId());
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Delays posted from the add and edit callbacks end here on the main thread. The screen always
     * closes through onBackPressed so the bean is returned to the caller.
     */
    Handler actionSuccessHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            onBackPressed();
        }
    };


    //选择日期
    private void showTimerPicker() throws ParseException{
        // The six flags are year, month, day, hour, minute and second, so only a date can be
        // picked.
        boolean type[] = new boolean[]{true, true, true, false, false, false};
        Calendar startDate = Calendar.getInstance();
        // The range runs from the start_time string to today. Both ends are parsed with the
        // format_ymd pattern, and a string that doesn't match throws ParseException, which the
        // click listener catches, so no picker is shown.
        startDate.setTime(Objects.requireNonNull(new SimpleDateFormat(getString(R.string.format_ymd), Locale.getDefault(Locale.Category.FORMAT)).parse(getString(R.string.start_time))));
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(Objects.requireNonNull(new SimpleDateFormat(getString(R.string.format_ymd), Locale.getDefault(Locale.Category.FORMAT)).parse(Util.getTimeYMD())));
        Calendar defaultDate = Calendar.getInstance();
        // The picker opens on the stored birthday, or on today when there is none.
        if (Util.isStringEmpty(memberBean.getBirthday())){
            defaultDate.setTime(Objects.requireNonNull(new SimpleDateFormat(getString(R.string.format_ymd), Locale.getDefault(Locale.Category.FORMAT)).parse(Util.getTimeYMD())));
        } else{
            defaultDate.setTime(Objects.requireNonNull(new SimpleDateFormat(getString(R.string.format_ymd), Locale.getDefault(Locale.Category.FORMAT)).parse(memberBean.getBirthday())));

        }
        TimePickerView pickerView = new TimePickerBuilder(this, (date, v) -> {
            // 这里回调过来的v,就是show()方法里面所添加的 View 参数，如果show的时候没有添加参数，v则为null
            SimpleDateFormat format = new SimpleDateFormat(getString(R.string.format_ymd), Locale.getDefault(Locale.Category.FORMAT));
            // The chosen date is formatted back with the same format_ymd pattern, so a later parse
            // for the default date matches. The label turns black, replacing the grey placeholder.
            memberBean.setBirthday(format.format(date));
            timeTextview.setText(memberBean.getBirthday());
            this.timeTextview.setTextColor(getColor(R.color.black));
        }).setTimeSelectChangeListener(date -> {
            // 选中事件回调
        })
                .setType(type)// 只显示年月日
                .isDialog(false) //是否显示为对话框样式
                .setSubmitText(getString(R.string.confirm))
                .setCancelText(getString(R.string.cancel))
                .setCancelColor(getColor(R.color.grey68686A))
                .setSubmitColor(getColor(R.color.main_color))
                .setSubCalSize(16)
                .isCenterLabel(false)
                .setRangDate(startDate, endDate)
                .setLineSpacingMultiplier(2f)
                .isAlphaGradient(true)
                .build();
        pickerView.setDate(defaultDate);
        pickerView.show();
    }

    /**
     * Reads the phone from the same source actionCommit will use and validates it the same way,
     * with a toast for the current or new phone. Any area number other than "86" and "852" goes
     * through unchecked to the code request.
     */
    private void actionGetVerifyCode() {

        String phone = "";
        String areaNumber;
        if (isChangePhone) {
            phone = newCountPhoneView.getTextString();
            areaNumber = newCountPhoneView.areaNumber;
        } else {
            phone = phoneView.getTextString();
            areaNumber = this.phoneView.areaNumber;
        }

        if (areaNumber.equals("86")) {
            if(!Util.isPhone(phone)) {
                // 手机号码
                if (isChangePhone) {
                    Toast.makeText(thisActivity, R.string.input_correct_new_phone, Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(thisActivity, R.string.input_correct_phone, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        } else if (areaNumber.equals("852")) {
            if (!Util.isHKPhone(phone)) {
                // 手机号码
                if (isChangePhone) {
                    Toast.makeText(thisActivity, R.string.input_correct_new_phone, Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(thisActivity, R.string.input_correct_phone, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
        vercodeInputView.getVerifyCode(phone, areaNumber);
    }

    /**
     * Created in onCreate; onNetWorkStateChange sends messages to it and onDestroy removes its
     * pending message 0.
     */
    private NetWorkHandler netWorkHandler;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //反注册网络监听
        NetWorkMonitorManager.getInstance().unregister(thisActivity);
        // Removes a still-pending delayed message 0 from onNetWorkStateChange so it can't run
        // after destroy.
        netWorkHandler.removeMessages(0);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with the unregister in onDestroy.
        NetWorkMonitorManager.getInstance().register(thisActivity);
    }
    public void onNetWorkStateChange(NetWorkState netWorkState) {
        Log.i("TAG", "onNetWorkStateChange >>> :" + netWorkState.name());
        // NONE queues message 0 after 1000 ms; any other state sends message 1 at once.
        if (netWorkState == NetWorkState.NONE) {
            netWorkHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            netWorkHandler.sendEmptyMessage( 1);
        }
    }


    /*view点击空白区 隐藏输入法*/
    public void onClickBlank(View view) {
        // Has the public (View) signature that an XML onClick attribute needs; it passes the
        // tapped view to Util to hide the keyboard.
        Util.actionHiddenKeyboard(view, thisActivity);
    }
}
