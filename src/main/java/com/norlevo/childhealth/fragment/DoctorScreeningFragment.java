/*
 * Doctor-side screening form built on ScreeningFragment: it collects the patient's name, an age
 * split into year, month and day, and sex, then sends the recorded voices to the server.
 * actionScreenReportPrefix posts a pre-check and, from the returned deepBreathStatus, opens
 * DoctorPneumoniaScreeningActivity with request 17; actionToReport posts the full report and hands
 * the parsed result to actionAfterScreenReport. Request 17 either keeps the form and takes back
 * the updated pneumonia items, or clears it; a scan result fills in the name. The name field's
 * right-hand icon switches between scan and clear as the text empties or fills, tracked by
 * editing. showScreeningResultView shows a dialog that cannot be cancelled and dims the activity
 * window until it is dismissed.
 */
package com.norlevo.childhealth.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.DoctorPneumoniaScreeningActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.hmsscan.ScanDeviceMacActivity;
import com.norlevo.childhealth.model.ScreenReportResultModel;
import com.norlevo.childhealth.model.ScreenResultBean;
import com.norlevo.childhealth.model.VoiceBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.util.PermissionUtil;
import com.norlevo.childhealth.util.PublicView;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;
import com.norlevo.childhealth.view.MaxHeightScrollView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生筛查
 */
public class DoctorScreeningFragment extends ScreeningFragment {

	private EditText yearEditText,monthEditText,dayEditText;
	private EditText userNameEditText;
	/**
	 * 0 means unset, 1 is set by the man button and 2 by the women button; while it is 0,
	 * patientSexType is left out of every request.
	 */
	private int patientSexType=0;
	/**
	 * True while the name field has text; it decides whether a tap on the field's icon starts a
	 * scan or clears the text.
	 */
	private boolean editing=false;
	/**
	 * Sent to the scan screen as the DECODE_MODE extra.
	 */
	public static final int BITMAP_CODE=333;
	/**
	 * Request code for the scan screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_SCAN_MULTI=4626;
	public static final String DECODE_MODE = "decode_mode";

	private RadioGroup sexRadioGroup;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// thisView and viewType are set before initView, because initView looks up every view
		// inside thisView, and before super.onCreateView runs.
		thisView = inflater.inflate(R.layout.doctor_screening_fragment, container, false);
		viewType=2;
		initView();
		super.onCreateView(inflater,container,savedInstanceState);		
		return thisView;
	}
	
	@Override
	public void actionScreenReportPrefix() {
		String userName=userNameEditText.getText().toString();
		// A name is required, and at least one of the three age parts must be filled in; a single
		// month value alone passes.
		if(Util.isStringEmpty(userName)){
			UiUtil.hintShow(getActivity(), R.string.please_enter_name, Toast.LENGTH_SHORT);
			return;
		}
		String year=yearEditText.getText().toString();
		String month=monthEditText.getText().toString();
		String day=dayEditText.getText().toString();
		if(Util.isStringEmpty(year) && Util.isStringEmpty(month) && Util.isStringEmpty(day)){
			UiUtil.hintShow(getActivity(), R.string.please_enter_age, Toast.LENGTH_SHORT);
			return;
		}
		ArrayList<HashMap<String, Object>> voiceList=new ArrayList<>();
        for (int i = 0; i < voiceBeanArrayList.size(); i++) {
            VoiceBean voiceBean = voiceBeanArrayList.get(i);
            int value = voiceBean.getAnalysisResultType();
            // Voices with a negative analysis result are skipped, but index keeps the voice's
            // position in voiceBeanArrayList: for results [-1, 0, 2] the items carry index 1 and
            // 2.
            if(value<0){
                continue;
            }
			HashMap<String, Object> item = new HashMap<>();
			item.put("analysisResultType",value);
			item.put("voiceUrl",voiceBean.getVoiceUrl());
			item.put("breathCycle",voiceBean.getBreathCycle());			
            item.put("voiceTimeDuration",voiceBean.getVoiceTimeDuration());
			item.put("voiceMD5",voiceBean.getVoiceMD5());

            item.put("index",i);
            
            voiceList.add(item);
		}
		
		HashMap<String, Object> prefixParamMap = new HashMap<>();
        StringBuilder age = new StringBuilder();
		// Empty parts become "0", so year "3", an empty month and day "5" give "3,0,5".
		age.append(Util.isStringEmpty(year) ? "0" : year).append(",");
		age.append(Util.isStringEmpty(month) ? "0" : month).append(",");
		age.append(Util.isStringEmpty(day) ? "0" : day);
		
		prefixParamMap.put("patientAge",age.toString());
		prefixParamMap.put("patientName",userName);
		if(patientSexType!=0) {
			prefixParamMap.put("patientSexType", patientSexType);
		}
        prefixParamMap.put("voiceList",voiceList);
		// Called with false before the request and with true again on the failure path.
		resetRiseEarlyWarningView(false);
		HttpUtil.doAsynchronousPost(getActivity(), AllUrl.doctorScreenReportPrefixV2(), prefixParamMap, new HttpUtil.HttpUtilRequestCallback() {
			@Override
			public void onSuccess(JSONObject bodyJSONObject) throws JSONException {
				// The reply may arrive after the fragment is detached, so nothing touches views
				// unless it is still added; a reply without data.breath.deepBreathStatus throws
				// JSONException out of onSuccess.
				if(!isAdded()) return;
				JSONObject dataJSONObject = bodyJSONObject.getJSONObject("data");
				JSONObject breathJSONObject = dataJSONObject.getJSONObject("breath");
				boolean deepBreathStatus = breathJSONObject.getBoolean("deepBreathStatus");
				//跳转肺炎筛查界面
				actionToPneumoniaScreening(deepBreathStatus);
			}

			@Override
			public void onFailure() {
				HttpUtil.HttpUtilRequestCallback.super.onFailure();
				if(!isAdded()) return;
				// The request result may arrive off the main thread, so the view reset is posted
				// to the UI thread.
				requireActivity().runOnUiThread(
					() -> resetRiseEarlyWarningView(true)
				);
			}
		});
	}

	@Override
	public void actionAfterScreenReport(ScreenReportResultModel model) {
		super.actionAfterScreenReport(model);
		int screenResultType = model.getScreenResultType();
		// The package is set, so only receivers in this app's own package receive the broadcast
		// carrying the patient name.
		Intent sendIntent=new Intent("com.norlevo.childhealth.doctorscreensuccess");
		sendIntent.putExtra("userName",userNameEditText.getText().toString());
		sendIntent.setPackage(requireActivity().getPackageName());
		requireActivity().sendBroadcast(sendIntent);
		// A result type of -1 leaves the form as it is; any other type clears the name, age and
		// sex, including the radio selection.
		if(screenResultType!=-1){
			userNameEditText.setText("");
			yearEditText.setText("");
			monthEditText.setText("");
			dayEditText.setText("");
			patientSexType=0;
			sexRadioGroup.clearCheck();
		}
	}

	@Override
	public void actionToReport() {
		String userName = userNameEditText.getText().toString();
		if(Util.isStringEmpty(userName)){
			// This hint is a literal string, unlike the resource hints used for the same check
			// elsewhere.
			UiUtil.hintShow(getActivity(), "请先填写受测者称谓", Toast.LENGTH_SHORT);
			return;
		}
		HashMap<String, Object> paramMap = new HashMap<>();
		paramMap.put("symptom", new HashMap<String,Object>());
		paramMap.put("patientName", userName);
		// screenType 2 and the stethoscope's serial number from FunctionMainActivity are sent with
		// an empty symptom map.
		paramMap.put("screenType", 2);
        paramMap.put("deviceNo", FunctionMainActivity.stethoscope.GetSerialNumber());
        ArrayList<HashMap<String, Object>> voiceList=new ArrayList<>();
        for (int i = 0; i < voiceBeanArrayList.size(); i++) {
            VoiceBean voiceBean = voiceBeanArrayList.get(i);
            int value = voiceBean.getAnalysisResultType();
            if(value<0){
                continue;
            }
			HashMap<String, Object> item = new HashMap<>();
			item.put("analysisResultType",value);
			item.put("voiceUrl",voiceBean.getVoiceUrl());
			item.put("breathCycle",voiceBean.getBreathCycle());			
            item.put("voiceTimeDuration",voiceBean.getVoiceTimeDuration());
            item.put("index",i);
			item.put("voiceMD5",voiceBean.getVoiceMD5());
            
            voiceList.add(item);
		}
		
        String year=yearEditText.getText().toString();
		String month=monthEditText.getText().toString();
		String day=dayEditText.getText().toString();
        // The age check comes after the voice list is built, so an empty age returns only after
        // the loop and before any request is sent.
        if(Util.isStringEmpty(year) && Util.isStringEmpty(month) && Util.isStringEmpty(day)){
			UiUtil.hintShow(getActivity(), R.string.please_enter_age, Toast.LENGTH_SHORT);
			return;
		}
        StringBuilder age = new StringBuilder();
		age.append(Util.isStringEmpty(year) ? "0" : year).append(",");
		age.append(Util.isStringEmpty(month) ? "0" : month).append(",");
		age.append(Util.isStringEmpty(day) ? "0" : day);
		paramMap.put("patientAge",age.toString());
		
		if(patientSexType!=0) {
			paramMap.put("patientSexType", patientSexType);
		}
		
		paramMap.put("voiceList",voiceList);
		
		resetRiseEarlyWarningView(false);	
		HttpUtil.doAsynchronousPost(getActivity(), AllUrl.doctorScreenReportV2(), paramMap, new HttpUtil.HttpUtilRequestCallback() {
			@Override
			public void onSuccess(JSONObject bodyJSONObject) {
				if(!isAdded()) return;
				// Parsing and the follow-up view work run on the UI thread; a missing data object
				// re-enables the view and then rethrows as a RuntimeException.
				requireActivity().runOnUiThread(() -> {
					try {
						JSONObject dataJSONObject = bodyJSONObject.getJSONObject("data");
						
						Gson gson = new Gson();
						ScreenReportResultModel model = gson.fromJson(dataJSONObject.toString(), ScreenReportResultModel.class);
						actionAfterScreenReport(model);
					} catch (JSONException e) {
						resetRiseEarlyWarningView(true);
						throw new RuntimeException(e);
					}
				});
			}
			
			@Override
			public void onFailure() {
				HttpUtil.HttpUtilRequestCallback.super.onFailure();
				if(!isAdded()) return;
				requireActivity().runOnUiThread(
					() -> resetRiseEarlyWarningView(true)
				);
			}
		});
	}

	private void actionToPneumoniaScreening(boolean deepBreathStatus){
		// Name and age are checked again when the pre-check reply arrives, using the field values
		// at that moment.
		String userName = userNameEditText.getText().toString();
		if(Util.isStringEmpty(userName)){
			UiUtil.hintShow(getActivity(), R.string.please_enter_name, Toast.LENGTH_SHORT);
			return;
		}
		
		String year=yearEditText.getText().toString();
		String month=monthEditText.getText().toString();
		String day=dayEditText.getText().toString();
		if(Util.isStringEmpty(year) && Util.isStringEmpty(month) && Util.isStringEmpty(day)){
			UiUtil.hintShow(getActivity(), R.string.please_enter_age, Toast.LENGTH_SHORT);
			return;
		}

		Intent intent=new Intent(getActivity(), DoctorPneumoniaScreeningActivity.class);
		Bundle bundle =new Bundle();		
		bundle.putParcelableArrayList("voiceList",voiceBeanArrayList);
        bundle.putParcelableArrayList("pneumoniaItemList",pneumoniaItemList);
		bundle.putString("userName",userName);
		// The raw year, month and day strings are passed, not the "0"-filled age string sent to
		// the server.
		bundle.putString("year",year);
		bundle.putString("month",month);
		bundle.putBoolean("deepBreathStatus",deepBreathStatus);
		bundle.putString("day",day);
		bundle.putInt("patientSexType",patientSexType);
		intent.putExtras(bundle);
		startActivityForResult(intent, 17);
        // The inherited abnormal markers are reset as soon as the pneumonia screen is launched.
        abnormalType = 0;
        haveAnalyzeAbnormal = false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==17){  //肺炎筛查返回
            haveAnalyzeAbnormal = false;
            // RESULT_CANCELED (0) with data means the screen returned normally. Any updated
            // pneumonia items are taken over, and the voices are checked. Any other result, or no
            // data, clears the form and takes the success path.
            if(resultCode==Activity.RESULT_CANCELED && data!=null){
                if(data.hasExtra("pneumoniaItemList")){
					pneumoniaItemList=data.getParcelableArrayListExtra("pneumoniaItemList");
                }
                
                boolean noExceptionVoice=true;
                for (int i = 0; i < voiceBeanArrayList.size(); i++) {
                    VoiceBean voiceBean = voiceBeanArrayList.get(i);
                    int analysisResultType=voiceBean.getAnalysisResultType();
                    // A single voice with analysis result 2 sends the flow to the exception path
                    // and stops the scan; only if none is found does the success path run.
                    if(analysisResultType==2){
                        actionScreenBackException();
                        noExceptionVoice=false;
                        break;
					}
				}
                if(noExceptionVoice){
                    actionScreenBackSuccss();
                }
			}else{
				userNameEditText.setText("");
				yearEditText.setText("");
				monthEditText.setText("");
				dayEditText.setText("");
				sexRadioGroup.clearCheck();
				// A finished screening leaves no answers kept from a retest for the next one.
				pneumoniaItemList.clear();
				actionScreenBackSuccss();
				// The sex is reset here because clearCheck only changes the radio buttons, not
				// patientSexType.
				patientSexType=0;
			}

		}else if(resultCode== Activity.RESULT_OK && requestCode==REQUEST_CODE_SCAN_MULTI){  //筛查识别界面
			// Fills the name with the scanned text and puts the cursor at its end.
			if(data!=null){
                String content = data.getStringExtra("codedContent");
                userNameEditText.setText(content);
                userNameEditText.setSelection(content.length());
			}
		}
	}

	@Override
	public void initView() {
		super.initView();
		yearEditText=thisView.findViewById(R.id.year_edittext);
		monthEditText=thisView.findViewById(R.id.month_edittext);
		dayEditText=thisView.findViewById(R.id.day_edittext);
		userNameEditText=thisView.findViewById(R.id.user_name_et);
		userNameEditText.setSingleLine(true);
		
		
		sexRadioGroup=thisView.findViewById(R.id.sex_group);
		RadioButton radioButtonMan=thisView.findViewById(R.id.radioButton_man);
		RadioButton radioButtonWomen=thisView.findViewById(R.id.radioButton_women);
		// The sex value is set on click and never read back from the group, so every reset must
		// clear both.
		radioButtonMan.setOnClickListener(v -> patientSexType=1);
		radioButtonWomen.setOnClickListener(v -> patientSexType=2);
        
		// The Done key hides the keyboard and consumes the action; other actions fall through.
		userNameEditText.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				Util.hideSoftInputFromWindow(requireActivity());
				return true;
			}
            return false;
        });
		userNameEditText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.mipmap.scan_666, 0);
		userNameEditText.setCompoundDrawablePadding(10);
		userNameEditText.setOnTouchListener((v, event) -> {
			if(event.getAction()==MotionEvent.ACTION_UP){
				// A release counts as a tap on the icon when its x position is within the right
				// drawable's width of the field's right edge.
				int right=userNameEditText.getRight()-userNameEditText.getCompoundDrawables()[2].getBounds().width();
				if(event.getRawX()>=right){
					if(!editing){
						// With no text the tap opens the scanner, asking for camera permission
						// first if needed; with text it clears the field, which the watcher then
						// turns back into scan mode.
						if(PermissionUtil.hasCameraPermission(getContext())){
							actionToScanView();
						}else{
							PermissionUtil.requestCameraPermission(getActivity());
						}
					}else{
						userNameEditText.setText("");
					}
					return true;
				}
				
			}
            return false;
        });
		userNameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The icon and editing flag always follow the current text, so the touch handler
				// knows which action the icon stands for.
				if(s.toString().isEmpty()){
					userNameEditText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.mipmap.scan_666, 0);
					editing=false;
				}else{
					userNameEditText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.mipmap.delete_db_96, 0);
					editing=true;
				}
			}
		});		
	}

	private void actionToScanView() {
		Intent intent = new Intent(getActivity(), ScanDeviceMacActivity.class);
        // Passes the scan type and decode mode expected by the scan screen; the result returns
        // under REQUEST_CODE_SCAN_MULTI.
        intent.putExtra("scanType", 8191);
        intent.putExtra(DECODE_MODE, BITMAP_CODE);
        startActivityForResult(intent, REQUEST_CODE_SCAN_MULTI);
	}


	@Override
	public void showScreeningResultView(ScreenReportResultModel model) {
		super.showScreeningResultView(model);
		
		View screeningResultView=View.inflate(getActivity(),R.layout.screening_result_layout,null);
		ImageView resultImageIv=screeningResultView.findViewById(R.id.result_tag_image);
		TextView resultTipsTv=screeningResultView.findViewById(R.id.result_tag_txt);
		TextView resultInfoTv=screeningResultView.findViewById(R.id.result_info);
		TextView knowTv=screeningResultView.findViewById(R.id.already_know_txt);
		TextView goSeeTv=screeningResultView.findViewById(R.id.seek_help_family_doctor_txt);
		TextView appointmentTv=screeningResultView.findViewById(R.id.hospital_appointment_txt);
		MaxHeightScrollView scrollView=screeningResultView.findViewById(R.id.scrollView);
		
		// The family-doctor and hospital-appointment options are always hidden in this doctor
		// view.
		goSeeTv.setVisibility(View.GONE);
		appointmentTv.setVisibility(View.GONE);
		
		//展示筛查结果
		int screenResultType = model.getScreenResultType();		
		// The title and image come from the result type looked up with category 1, while the
		// detail text also uses the voice and deep-breath results.
		ScreenResultBean screenResult = Constant.getScreenResult(getActivity(),1, screenResultType);
		String resultTipsStr = screenResult.getTitle();
		SpannableStringBuilder resultStr = PublicView.getSpannableResultText(requireActivity(),screenResult,model.getVoiceResultText(),model.getVoiceResultType(),model.getDeepBreathResultType());
		PublicView.actionShowScreenResult(requireActivity(),resultImageIv,resultTipsTv, screenResultType);
		resultTipsTv.setText(resultTipsStr);
		resultInfoTv.setText(resultStr);
		AlertDialog resultDialog = new AlertDialog.Builder(requireActivity(),0).create();
		resultDialog.setView(screeningResultView);
		// The dialog cannot be cancelled by touch or back, so the acknowledge button is the only
		// way to close it and continue the flow.
		resultDialog.setCanceledOnTouchOutside(false);
		resultDialog.setCancelable(false);
		resultDialog.show();
		WindowManager.LayoutParams lp = requireActivity().getWindow().getAttributes();
		// The activity window stays at half opacity while the dialog is open; the dismiss listener
		// restores it to 1.
		lp.alpha = 0.5f;
		requireActivity().getWindow().setAttributes(lp);
		
		//动态设置最大高度
		DisplayMetrics dm = new DisplayMetrics();
		
		//获取屏幕分辨率
		requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenHeight=dm.heightPixels;
		// The result text scrolls within half the screen height, for example 1200 px on a 2400 px
		// display.
		int maxHeight=screenHeight / 2;
		scrollView.setMaxHeight(maxHeight);
		resultDialog.setOnDismissListener(dialog -> {
            //设置透明度
            WindowManager.LayoutParams restoredLp = requireActivity().getWindow().getAttributes();
            restoredLp.alpha =1f;
            requireActivity().getWindow().setAttributes(restoredLp);
        });
		knowTv.setOnClickListener(v -> {
            Util.delayEnabled(requireActivity(),knowTv);
            resultDialog.dismiss();
            // A result type of -1 leads to the exception path after closing; any other type leads
            // to the success path.
            if (screenResultType == -1) {
                actionScreenBackException();
            } else {
                actionScreenBackSuccss();
            }
        });
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
