/*
 * Runs the family version of the screening screen: it loads the family member list into a spinner
 * and keeps the chosen member in currentMemberBean, and every screening request is sent for that
 * member. onCreateView builds the views before the first member load, so the spinner exists when
 * the load's callback fills it; a member-deletion broadcast reloads the list. Recordings in the
 * inherited voiceBeanArrayList whose analysis type is not negative are posted either for a full
 * report, which ends in showScreeningResultView, or for a breath prefix check that opens the
 * pneumonia screening activity. That activity's result comes back through onActivityResult, and
 * the result dialog's seek-help action offers the family doctor list.
 */
package com.norlevo.childhealth.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FamilyPneumoniaScreeningActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.MemberAddEditActivity;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.model.DoctorBean;
import com.norlevo.childhealth.model.MemberBean;
import com.norlevo.childhealth.model.ScreenReportResultModel;
import com.norlevo.childhealth.model.ScreenResultBean;
import com.norlevo.childhealth.model.VoiceBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.spinner.XLSpinner;
import com.norlevo.childhealth.util.PublicView;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;
import com.norlevo.childhealth.view.MaxHeightScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyScreeningFragment extends ScreeningFragment {
    private TextView addMemberTv;
    /**
     * Subject of every screening request; null means there is no member, and each report action
     * then shows a hint and stops. It is set by the first load, by spinner picks and by the id
     * match after each reload.
     */
    private MemberBean currentMemberBean;
    private XLSpinner niceSpinner;
    /**
     * Names shown in the spinner, in the same order as memberList, so a spinner position indexes
     * memberList directly.
     */
    private final List<String> membersList = new ArrayList<>();
    /**
     * Replaced by a new parsed list on each load rather than filled in place, which is why it is
     * not final.
     */
    private List<MemberBean> memberList = new ArrayList<>();
    /**
     * Reloads the members when the deletion broadcast arrives, so the spinner and the selection
     * drop a removed member.
     */
    private final BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "com.norlevo.childhealth.memberdelete")) {
                initUserData();
            }
        }
    };
    /**
     * Becomes true once a load has picked the first member; reUpdateFile reloads the members only
     * while it is still false.
     */
    private boolean getUserData = false;
    /**
     * Filled by actionSeekHelp's callback and read by showPopDoctorList.
     */
    private final ArrayList<DoctorBean> doctorList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // thisView is set and initView runs before initUserData, so niceSpinner exists by the time
        // the asynchronous member callback reaches afterGetMemberData.
        thisView = inflater.inflate(R.layout.screening_fragment, container, false);
        initView();
        initUserData();
        // The receiver stays registered until onDestroy unregisters it.
        registerUserBoradcastReceiver();
        super.onCreateView(inflater, container, savedInstanceState);
        return thisView;
    }

    private void registerUserBoradcastReceiver() {
        IntentFilter dynamic_filter = new IntentFilter("com.norlevo.childhealth.memberdelete");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the overload with flags is used, so the export setting is stated
            // explicitly: only the app's own broadcasts reach it.
            requireActivity().registerReceiver(userReceiver, dynamic_filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireActivity().registerReceiver(userReceiver, dynamic_filter);
        }
    }

    /**
     * Posts for page 0 and parses data.dataList into a new memberList. The first member is chosen
     * only when nothing is selected yet. For example, three members with no selection make member
     * 0 current and set getUserData, while an empty list clears the selection.
     */
    private void initUserData() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("pageNum", 0);
        HttpUtil.doAsynchronousPost(getActivity(), AllUrl.customerFamilyMemberList(), params, object -> {
            JSONObject jsonObject = object.getJSONObject("data");
            memberList = new Gson().fromJson(jsonObject.getString("dataList"),
                    new TypeToken<List<MemberBean>>() {
                    }.getType());
            if (memberList.size() > 0) {
                if (currentMemberBean == null) {
                    currentMemberBean = memberList.get(0);
                    getUserData = true;
                }
            }
            if (memberList.size() == 0) {
                currentMemberBean = null;
            }
            // The list is parsed in the HTTP callback, but the spinner can only be touched on the
            // UI thread. A fragment that has already left its activity has no spinner to update.
            if (!isAdded()) return;
            requireActivity().runOnUiThread(this::afterGetMemberData);
            Log.i(TAG, object.toString());
        });

    }

    /**
     * Rebuilds the spinner names from memberList and restores the selection by id. If the member
     * with id 42 now sits at index 1, index 1 is selected again; if that member is gone, index 0
     * becomes current. An empty list hides the spinner instead.
     */
    private void afterGetMemberData() {
        if (memberList.size() > 0) {
            membersList.clear();
            for (MemberBean memberBean : memberList) {
                membersList.add(memberBean.getName());
            }
            niceSpinner.setGravity(Gravity.END);
            niceSpinner.attachDataSource(membersList);
            if (currentMemberBean != null) {
                // The list holds new objects parsed by Gson, so the member is found by its id.
                int currentMemberPos = -1;
                // Without a break, the last matching index wins if an id occurs twice.
                for (int i = 0; i < memberList.size(); i++) {
                    if (memberList.get(i).getId() == currentMemberBean.getId()) {
                        currentMemberPos = i;
                    }
                }
                if (currentMemberPos == -1) {
                    currentMemberBean = memberList.get(0);
                    niceSpinner.setSelectedIndex(0);
                } else {
                    currentMemberBean = memberList.get(currentMemberPos);
                    niceSpinner.setSelectedIndex(currentMemberPos);
                }
            }
            niceSpinner.setVisibility(View.VISIBLE);
        } else {
            niceSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void actionToReport() {
        if (currentMemberBean == null) {
            UiUtil.hintShow(getActivity(), "请先添加受测者", Toast.LENGTH_SHORT);
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("symptom", new HashMap<>());
        params.put("customerFamilyId", currentMemberBean.getId());
        params.put("screenType", 2);
        // The serial number comes from the stethoscope held statically by FunctionMainActivity.
        params.put("deviceNo", FunctionMainActivity.stethoscope.GetSerialNumber());//设备号
        ArrayList<HashMap<String, Object>> voiceList = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            VoiceBean voiceBean = voiceBeanArrayList.get(i);
            int type = voiceBean.getAnalysisResultType();
            if (type >= 0) {
                HashMap<String, Object> voiceData = new HashMap<>();
                voiceData.put("analysisResultType", type);
                voiceData.put("voiceUrl", voiceBean.getVoiceUrl());
                voiceData.put("index", i);
                voiceData.put("breathCycle", voiceBean.getBreathCycle());
                voiceData.put("voiceTimeDuration", voiceBean.getVoiceTimeDuration());
                voiceData.put("voiceMD5", voiceBean.getVoiceMD5());
                voiceList.add(voiceData);
            }
        }
        params.put("voiceList", voiceList);
        resetRiseEarlyWarningView(false);
        HttpUtil.doAsynchronousPost(getActivity(), AllUrl.customerScreenReportV2(), params, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                // A response can arrive after the fragment has left its activity; it is dropped
                // then, because requireActivity would throw.
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    try {
                        ScreenReportResultModel screenReportResultModel = new Gson().fromJson(object.getJSONObject("data").toString(), ScreenReportResultModel.class);
                        // Hands the parsed report to the base handler first, then announces the
                        // screening with the member id.
                        actionAfterScreenReport(screenReportResultModel);
                        Intent intent = new Intent("com.norlevo.childhealth.screensuccess");
                        intent.putExtra("userId", currentMemberBean.getId());
                        // Setting the package limits delivery of this broadcast to receivers
                        // inside the app.
                        intent.setPackage(requireActivity().getPackageName());
                        requireActivity().sendBroadcast(intent);
                    } catch (JSONException e) {
                        resetRiseEarlyWarningView(true);
                        // The view is restored first, then the parse error is rethrown unchecked
                        // on the UI thread.
                        throw new RuntimeException(e);
                    }
                });
            }

            @Override
            public void onFailure() {
                HttpUtil.HttpUtilRequestCallback.super.onFailure();
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> resetRiseEarlyWarningView(true));
            }
        });
    }

    @Override
    public void actionScreenReportPrefix() {
        if (currentMemberBean == null) {
            UiUtil.hintShow(getActivity(), "请先添加受测者", Toast.LENGTH_SHORT);
            return;
        }
        ArrayList<HashMap<String, Object>> voiceList = new ArrayList<>();
        for (int i = 0; i < voiceBeanArrayList.size(); i++) {
            VoiceBean voiceBean = voiceBeanArrayList.get(i);
            int type = voiceBean.getAnalysisResultType();
            if (type < 0) {
                continue;
            }
            voiceList.add(voiceItem(type, voiceBean, i));
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("customerFamilyId", currentMemberBean.getId());
        params.put("voiceList", voiceList);
        resetRiseEarlyWarningView(false);
        HttpUtil.doAsynchronousPost(requireActivity(), AllUrl.customerScreenReportPrefixV2(), params, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject object) throws JSONException {
                if (!isAdded()) return;
                Log.e(TAG, object.toString());
                JSONObject jsonObject = object.getJSONObject("data").getJSONObject("breath");
                int breathCycleAvg = jsonObject.getInt("breathCycleAvg");
                boolean deepBreathStatus = jsonObject.getBoolean("deepBreathStatus");
                // An average breath cycle of 0 forces the flag to true even when deepBreathStatus
                // is false. For example, avg 0 with status false passes true, while avg 18 with
                // status false passes false.
                actionToPneumoniaScreening(deepBreathStatus || breathCycleAvg == 0, breathCycleAvg);
            }

            @Override
            public void onFailure() {
                HttpUtil.HttpUtilRequestCallback.super.onFailure();
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> resetRiseEarlyWarningView(true));
            }
        });
    }

    @NonNull
    private HashMap<String, Object> voiceItem(int type, VoiceBean voiceBean, int index) {
        HashMap<String, Object> voiceData = new HashMap<>();
        voiceData.put("analysisResultType", type);
        voiceData.put("voiceUrl", voiceBean.getVoiceUrl());
        voiceData.put("breathCycle", voiceBean.getBreathCycle());
        voiceData.put("voiceTimeDuration", voiceBean.getVoiceTimeDuration());
        voiceData.put("voiceMD5", voiceBean.getVoiceMD5());
        voiceData.put("index", index);
        return voiceData;
    }

    /**
     * Bundles the recordings, the member, any pneumonia answers kept from an earlier round and the
     * breath values, then starts the screening activity for a result. The abnormal flags are
     * cleared after the launch.
     */
    private void actionToPneumoniaScreening(boolean deepBreathStatus, int breathCycleAvg) {
        if (currentMemberBean == null) {
            UiUtil.hintShow(getActivity(), "请先添加受测者", Toast.LENGTH_SHORT);
            return;
        }
        Intent intent = new Intent(getActivity(), FamilyPneumoniaScreeningActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("voiceList", voiceBeanArrayList);
        bundle.putParcelable("memberBean", currentMemberBean);
        bundle.putParcelableArrayList("pneumoniaItemList", pneumoniaItemList);
        bundle.putInt("breathCycleAvg", breathCycleAvg);
        bundle.putBoolean("deepBreathStatus", deepBreathStatus);
        intent.putExtras(bundle);
        // Request code 17 is the value onActivityResult checks to recognise this result.
        startActivityForResult(intent, 17);
        haveAnalyzeAbnormal = false;
        abnormalType = 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only Activity.RESULT_CANCELED lets returned data switch to the exception path. Any
        // other code counts as success.
        if (requestCode == 17) {
            haveAnalyzeAbnormal = false;
            if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    if (data.hasExtra("pneumoniaItemList")) {
                        // The kept answers are sent again by actionToPneumoniaScreening on the
                        // next launch.
                        pneumoniaItemList = data.getParcelableArrayListExtra("pneumoniaItemList");
                    }
                    for (VoiceBean voiceBean : voiceBeanArrayList) {
                        if (voiceBean.getAnalysisResultType() == 2) {
                            actionScreenBackException();
                            return;
                        }
                    }
                }
                actionScreenBackSuccss();
            } else {
                // A finished screening leaves no answers kept from a retest for the next one.
                pneumoniaItemList.clear();
                actionScreenBackSuccss();
            }
        }
    }

    @Override
    public void initView() {
        super.initView();
        niceSpinner = thisView.findViewById(R.id.spinner);
        float density = getScreenDensity();
        niceSpinner.density = density;
        niceSpinner.setOnSpinnerItemSelectedListener((parent, view, position, id) -> currentMemberBean = memberList.get(position));
        addMemberTv = thisView.findViewById(R.id.add_member_tv);
        addMemberTv.setOnClickListener(v -> {
            Util.delayEnabled(requireActivity(), addMemberTv);
            if (deviceHelper.IsRecording()) {
                UiUtil.hintShow(getActivity(), "正在录音中", Toast.LENGTH_SHORT);
                return;
            }
            startActivity(new Intent(getActivity(), MemberAddEditActivity.class));
        });
    }

    private float getScreenDensity() {
        // DisplayMetrics.density is the scale from dp to pixels, for example 2.0 on a 320 dpi
        // screen.
        DisplayMetrics dm = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.density;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            requireActivity().unregisterReceiver(userReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void showScreeningResultView(ScreenReportResultModel screenReportResultModel) {
        @SuppressLint("InflateParams") View view = View.inflate(getActivity(), R.layout.screening_result_layout, null);
        ImageView resultTagImage = view.findViewById(R.id.result_tag_image);
        TextView resultTagTxt = view.findViewById(R.id.result_tag_txt);
        TextView resultInfo = view.findViewById(R.id.result_info);
        TextView alreadyKnowTxt = view.findViewById(R.id.already_know_txt);
        TextView seekHelpFamilyDoctorTxt = view.findViewById(R.id.seek_help_family_doctor_txt);
        TextView hospitalAppointmentTxt = view.findViewById(R.id.hospital_appointment_txt);
        //获取MaxHeightScrollView布局控件
        MaxHeightScrollView scrollView = view.findViewById(R.id.scrollView);
        if (Constant.appointment == 1) {
            hospitalAppointmentTxt.setVisibility(View.GONE);
        } else {
            //隐藏医院预约功能
            hospitalAppointmentTxt.setVisibility(View.GONE);
        }
        //寻求帮助
        int screenResultType = screenReportResultModel.getScreenResultType();
        if (screenResultType == -1 || Constant.seekHelp == 0) {
            seekHelpFamilyDoctorTxt.setVisibility(View.GONE);
        }

        // Supplies the title and the wording used for the result text below.
        ScreenResultBean screenResultBean = Constant.getScreenResult(getActivity(), 0, screenResultType);
        String resultText = screenResultBean.getTitle();
        //分类展示
        PublicView.actionShowScreenResult(requireActivity(), resultTagImage, resultTagTxt, screenResultType);
        CharSequence value = PublicView.getSpannableResultText(requireActivity(), screenResultBean, screenReportResultModel.getVoiceResultText(), screenReportResultModel.getVoiceResultType(), screenReportResultModel.getDeepBreathResultType());
        resultInfo.setText(value);
        resultTagTxt.setText(resultText);
        AlertDialog dialog = new AlertDialog.Builder(requireActivity(), 0).create();
        dialog.setView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        //设置半透明
        WindowManager.LayoutParams lp = requireActivity().getWindow().getAttributes();
        // This alpha applies to the activity's own window behind the dialog, not to the dialog.
        lp.alpha = 0.5f;
        requireActivity().getWindow().setAttributes(lp);

        //获取屏幕信息
        DisplayMetrics dm = new DisplayMetrics();
        // 通过WindowManager获取
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        // Caps the scrollable result text at half the screen, for example 1200 px on a 2400 px
        // tall display.
        int height = screenHeight / 2;
        scrollView.setMaxHeight(height);

        //监听关闭动作
        dialog.setOnDismissListener(dismissedDialog -> {
            WindowManager.LayoutParams restoredLp = requireActivity().getWindow().getAttributes();
            restoredLp.alpha = 1f;
            requireActivity().getWindow().setAttributes(restoredLp);
        });

        //寻求帮助
        seekHelpFamilyDoctorTxt.setOnClickListener(v -> {
            Util.delayEnabled(requireActivity(), seekHelpFamilyDoctorTxt);
            dialog.dismiss();
            actionSeekHelp();
            // The doctor list is loaded asynchronously, so the success path runs before the list
            // appears.
            actionScreenBackSuccss();
        });
        //知道了
        alreadyKnowTxt.setOnClickListener(v -> {
            Util.delayEnabled(requireActivity(), alreadyKnowTxt);
            dialog.dismiss();
            if (screenResultType == -1) {
                actionScreenBackException();
            } else {
                actionScreenBackSuccss();
            }

        });
        //预约医院
        hospitalAppointmentTxt.setOnClickListener(v -> {
            Util.delayEnabled(requireActivity(), alreadyKnowTxt);
            dialog.dismiss();
            // Passes 0 and the activity on to FunctionMainActivity.showStuView after closing the
            // dialog.
            FunctionMainActivity.showStuView(0, getActivity());
        });
    }

    /**
     * Clearing the list before the request keeps repeated requests from piling up duplicate
     * doctors. The parsed page is appended, and the list is shown on the UI thread.
     */
    private void actionSeekHelp() {
        doctorList.clear();
        HashMap<String, Object> params = new HashMap<>();
        params.put("pageNum", 0);
        HttpUtil.doAsynchronousPost(getActivity(), AllUrl.customerFamilyDoctorListPassed(), params, object -> {
            JSONObject jsonObject = object.getJSONObject("data");
            List<DoctorBean> doctorBeanList = new Gson().fromJson(jsonObject.getString("dataList"),
                    new TypeToken<List<DoctorBean>>() {
                    }.getType());
            doctorList.addAll(doctorBeanList);
            if (!isAdded()) return;
            requireActivity().runOnUiThread(this::showPopDoctorList);
        });
    }

    /**
     * With no doctors, a confirmation whose action does nothing is shown. Otherwise picking a
     * doctor from the list sends the help request for that doctor.
     */
    private void showPopDoctorList() {
        if (doctorList.isEmpty()) {
            UiUtil.showConfirmationDismissOnTouchOutsideView(getActivity(), "",
                    "您没有添加家庭医生，请到个人中心添加您熟识的医生。", "", () -> {

                    });
        } else {
            UiUtil.showDoctorList(getActivity(), doctorList, doctorBean -> {
                Log.i(TAG, doctorBean.getNickname());
                actionSeekHelpRequest(doctorBean);
            });
        }
    }

    /**
     * Links the inherited screenId to the chosen doctor's user id; success is reported with a long
     * hint.
     */
    private void actionSeekHelpRequest(DoctorBean doctorBean) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("screenId", screenId);
        params.put("userId", doctorBean.getUserId());
        HttpUtil.doAsynchronousPost(getActivity(), AllUrl.customerScreenRecordAskHelp(), params, object -> {
            if (!isAdded()) return;
            requireActivity().runOnUiThread(() -> UiUtil.hintShow(getActivity(), "寻求医生帮助成功， 请耐心等待回应", Toast.LENGTH_LONG));
        });
    }

    @Override
    public void reUpdateFile() {
        super.reUpdateFile();
        if (!getUserData) {
            initUserData();
        }
    }
}
