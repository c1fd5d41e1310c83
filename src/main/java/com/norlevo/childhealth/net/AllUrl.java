/*
 * Builds the server endpoint URLs the app uses, each by appending a fixed path to
 * Constant.requesturl when the method is called. The two product activation methods target
 * hanhongServer instead, and headPath returns a local file path rather than a URL. getVerifyImage
 * is the only method that sends a request: it posts through HttpUtil and relays the outcome to the
 * caller's HttpRequestCallback. The class keeps no mutable state of its own.
 */
package com.norlevo.childhealth.net;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.norlevo.childhealth.core.Constant;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AllUrl {
    public static String configGlobalGet(){
        return Constant.requesturl+"/config/global/get";
    }

    /**
     * Callback contract for getVerifyImage. onSuccess may throw JSONException, so a handler can
     * parse the response without catching, and the exception passes back out through the relay to
     * whatever invoked it. onFailure carries no details.
     */
    public interface HttpRequestCallback {
        void onSuccess(JSONObject jsonObject) throws JSONException;

        void onFailure();
    }
    public static void getVerifyImage(Activity activity, HashMap<String, Object> mapParams,
                                      final HttpRequestCallback callback) {
        // The anonymous adapter only forwards: onSuccess hands on the same JSONObject, and
        // onFailure is relayed with nothing added. activity and mapParams go to HttpUtil
        // unchanged. callback is not checked, so a null callback throws NullPointerException when
        // either method is invoked.
        HttpUtil.doAsynchronousPost(activity, Constant.requesturl+"/verify/image/get", mapParams, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {
                callback.onSuccess(jsonObject);
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
    }

    public static String getVerifyCodeRegister(){
        return Constant.requesturl+"/verify/code/send/register";
    }
    public static String accountFindPassword(){
        return Constant.requesturl+"/account/findPassword";
    }
    public static String getConfigOssSts(){
        return Constant.requesturl+"/config/oss/sts";
    }
    /**
     * The login, register, verify-code and account paths have no customer or doctor segment,
     * unlike most methods below.
     */
    public static String loginPassword(){
        return Constant.requesturl+"/login/password";
    }
    public static String loginVerifyCode(){
        return Constant.requesturl+"/login/verifyCode";
    }
    public static String register(){
        return Constant.requesturl+"/register";
    }
    public static String accoutChangePhone(){
        return Constant.requesturl+"/account/changePhone";
    }
    public static String customerMedicalFollowList(){
        return Constant.requesturl+"/customer/medical/follow/list";
    }
    public static String customerMedicalFollowCommit(){
        return Constant.requesturl+"/customer/medical/follow/commit";
    }
    public static String customerScreenReport(){
        return Constant.requesturl+"/customer/screen/report";
    }

    /**
     * The V2 variants differ only by inserting /v2 right after requesturl. For example,
     * customerScreenReport yields requesturl + /customer/screen/report and this method yields
     * requesturl + /v2/customer/screen/report; both methods remain available.
     */
    public static String customerScreenReportV2(){
        return Constant.requesturl+"/v2/customer/screen/report";
    }
    /**
     * The familyDoctor methods share the /customer/familyDoctor base and differ only in the final
     * segment; the del variant appears further down.
     */
    public static String customerFamilyDoctorAdd(){
        return Constant.requesturl+"/customer/familyDoctor/add";
    }
    public static String customerFamilyDoctorFind(){
        return Constant.requesturl+"/customer/familyDoctor/find";
    }
    public static String customerFamilyDoctorListPassed(){
        return Constant.requesturl+"/customer/familyDoctor/listPassed";
    }
    public static String customerFamilyDoctorListWaitPass(){
        return Constant.requesturl+"/customer/familyDoctor/listWaitPass";
    }
    /**
     * add, del, edit and list all sit under /customer/familyMember, so a change to that base must
     * be made in all four methods.
     */
    public static String customerFamilyMemberAdd(){
        return Constant.requesturl+"/customer/familyMember/add";
    }
    public static String customerFamilyMemberDel(){
        return Constant.requesturl+"/customer/familyMember/del";
    }
    public static String customerFamilyMemberEdit(){
        return Constant.requesturl+"/customer/familyMember/edit";
    }
    public static String customerFamilyMemberList(){
        return Constant.requesturl+"/customer/familyMember/list";
    }
    public static String customerInfoEdit(){
        return Constant.requesturl+"/customer/info/edit";
    }
    public  static String screenAnalysis(){
        return Constant.requesturl+"/screen/analysis";
    }
    public static String customerInfoGet(){
        return Constant.requesturl+"/customer/info/get";
    }
    public static String customerScreenRecordList(){
        return Constant.requesturl+"/customer/screen/record/list";
    }
    public static String customerScreenRecordListV2(){
        return Constant.requesturl+"/v2/customer/screen/record/list";
    }
    public static String customerScreenRecordAskHelp(){
        return Constant.requesturl+"/customer/screen/record/askHelp";
    }
    public static String customerScreenRecordDel(){
        return Constant.requesturl+"/customer/screen/record/del";
    }
    public static String customerScreenRecordDetail(){
        return Constant.requesturl+"/customer/screen/record/detail";
    }
    public static String customerScreenRecordDetailV2(){
        return Constant.requesturl+"/v2/customer/screen/record/detail";
    }
    /**
     * Booking uses /customer/medical/hospital/appointment, while list, cancel and signin use
     * /customer/medical/appointment/..., so these paths cannot be built from one shared base.
     */
    public static String customerMedicalHospitalAppointment(){
        return Constant.requesturl+"/customer/medical/hospital/appointment";
    }
    public static String customerMedicalAppointmentList(){
        return Constant.requesturl+"/customer/medical/appointment/list";
    }
    public static String customerMedicalHospitalList(){
        return Constant.requesturl+"/customer/medical/hospital/list";
    }
    public static String customerMedicalAppointmentCancel(){
        return Constant.requesturl+"/customer/medical/appointment/cancel";
    }
    public static String customerMedicalAppointmentSignin(){
        return Constant.requesturl+"/customer/medical/appointment/signin";
    }
    public static String customerFamilyDoctorDel(){
        return Constant.requesturl+"/customer/familyDoctor/del";
    }
    /**
     * The customer module edit/get pair has a doctor counterpart under /doctor/module further
     * down.
     */
    public static String customerModuleEdit(){
        return Constant.requesturl+"/customer/module/edit";
    }
    public static String customerModuleGet(){
        return Constant.requesturl+"/customer/module/get";
    }
    public static String customerScreenReportPrefix(){
        return Constant.requesturl+"/customer/screen/report/prefix";
    }
    public static String customerScreenReportPrefixV2(){
        return Constant.requesturl+"/v2/customer/screen/report/prefix";
    }
    public static String customerScreenRecordEdit(){
        return Constant.requesturl+"/customer/screen/record/edit";
    }
    public static String customerScreenRecordEditV2(){
        return Constant.requesturl+"/v2/customer/screen/record/edit";
    }
    //健康科普
    public static String healthScienceArticleDetail(){
        // These /health/science paths have neither a role segment nor a /v2 variant.
        return Constant.requesturl+"/health/science/article/detail";
    }
    public static String healthScienceTypeListAll(){
        return Constant.requesturl+"/health/science/type/listAll";
    }
    public static String healthScienceArticleListFollow(){
        return Constant.requesturl+"/health/science/article/listFollow";
    }
    public static String healthScienceArticleListByType(){
        return Constant.requesturl+"/health/science/article/listByType";
    }
    public static String healthScienceArticleListMySelf(){
        return Constant.requesturl+"/health/science/article/listMySelf";
    }
    public static String healthScienceArticleDel(){
        return Constant.requesturl+"/health/science/article/del";
    }
    public static String healthScienceArticlePublisher(){
        return Constant.requesturl+"/health/science/article/publisher";
    }
    public static String configCityarea(){
        return Constant.requesturl+"/config/cityarea";
    }
    /**
     * The doctor methods mirror the customer ones, with /doctor in place of /customer. For
     * example, this yields requesturl + /doctor/screen/report/prefix, while
     * customerScreenReportPrefix yields requesturl + /customer/screen/report/prefix.
     */
    public static String doctorScreenReportPrefix(){
        return Constant.requesturl+"/doctor/screen/report/prefix";
    }
    public static String doctorScreenReportPrefixV2(){
        return Constant.requesturl+"/v2/doctor/screen/report/prefix";
    }
    public static String doctorFansListPassed(){
        return Constant.requesturl+"/doctor/fans/listPassed";
    }
    public static String doctorFansListWaitPass(){
        return Constant.requesturl+"/doctor/fans/listWaitPass";
    }
    public static String doctorRemoteList(){
        return Constant.requesturl+"/doctor/remote/list";
    }
    public static String doctorRemoteListV2(){
        return Constant.requesturl+"/v2/doctor/remote/list";
    }
    public static String doctorScreenRecordList(){
        return Constant.requesturl+"/doctor/screen/record/list";
    }
    public static String doctorScreenRecordListV2(){
        return Constant.requesturl+"/v2/doctor/screen/record/list";
    }
    /**
     * V3 puts the version last, giving requesturl + /doctor/screen/record/list/v3, whereas the V2
     * methods put /v2 first. Copying the V2 pattern here would build a different path.
     */
    public static String doctorScreenRecordListV3(){
        return Constant.requesturl+"/doctor/screen/record/list/v3";
    }
    public static String doctorDetailScreenRecord(){
        return Constant.requesturl+"/doctor/screen/record/detail";
    }
    public static String doctorDetailScreenRecordV2(){
        return Constant.requesturl+"/v2/doctor/screen/record/detail";
    }
    public static String doctorScreenReport(){
        return Constant.requesturl+"/doctor/screen/report";
    }
    public static String doctorScreenReportV2(){
        return Constant.requesturl+"/v2/doctor/screen/report";
    }
    public static String doctorFansPass(){
        return Constant.requesturl+"/doctor/fans/pass";
    }
    public static String doctorFansReject(){
        return Constant.requesturl+"/doctor/fans/reject";
    }
    public static String doctorInfoEdit(){
        return Constant.requesturl+"/doctor/info/edit";
    }
    public static String doctorInfoGet(){
        return Constant.requesturl+"/doctor/info/get";
    }
    public static String doctorScreenRecordDel(){
        return Constant.requesturl+"/doctor/screen/record/del";
    }
    /**
     * id becomes the last path segment. For example, 3 gives requesturl +
     * "/v2/doctor/remote/detail/3".
     */
    public static String doctorRemoteDetail(int id){
        // This is plain concatenation with no range check, so a negative id such as -3 gives
        // .../v2/doctor/remote/detail/-3.
        return Constant.requesturl+"/v2/doctor/remote/detail/"+id;
    }
    public static String doctorScreenRecordEvaluateGet(){
        return Constant.requesturl+"/doctor/screen/record/evaluate/get";
    }
    public static String doctorScreenRecordEvaluateDo(){
        return Constant.requesturl+"/doctor/screen/record/evaluate/do";
    }
    public static String doctorFansDel(){
        return Constant.requesturl+"/doctor/fans/del";
    }
    public static String doctorModuleEdit(){
        return Constant.requesturl+"/doctor/module/edit";
    }
    public static String doctorModuleGet(){
        return Constant.requesturl+"/doctor/module/get";
    }
    public static String doctorRemoteDel(){
        return Constant.requesturl+"/doctor/remote/del";
    }
    public static String doctorScreenRecordEdit(){
        return Constant.requesturl+"/doctor/screen/record/edit";
    }
    public static String doctorScreenRecordEditV2(){
        return Constant.requesturl+"/v2/doctor/screen/record/edit";
    }
    /**
     * Base for the two product activation methods only. Their paths start with a slash and are
     * appended directly, so this value must not end with one.
     */
    public final static String hanhongServer = "https://www.vendorcloud.example";
    /**
     * The file name is fixed, so every call for the same context returns the same path.
     * getExternalFilesDir returns null when shared storage is unavailable, and the getPath call
     * then throws NullPointerException.
     */
    public static String headPath(Context context){
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath()+"/head.jpg";
    }
    public static String appLocationUpdate(){
        return Constant.requesturl+"/app/location/update";
    }
    public static String appFeedbackCommit(){
        return Constant.requesturl+"/app/feedback/commit";
    }
    public static String appFeedbackListType(){
        return Constant.requesturl+"/app/feedback/listType";
    }
    /**
     * The three upgrade methods share the /app/upgrade base; this one and appUpgradeHistory add
     * one more segment.
     */
    public static String appUpgradeDownload(){
        return Constant.requesturl+"/app/upgrade/download";
    }
    public static String appUpgrade(){
        return Constant.requesturl+"/app/upgrade";
    }
    public static String appUpgradeHistory(){
        return Constant.requesturl+"/app/upgrade/history";
    }
    public static String accountLogout(){
        return Constant.requesturl+"/account/logout";
    }
    public static String getMessageIndex(){
        return Constant.requesturl+"/message/index";
    }
    /**
     * type becomes the last path segment. For example, 1 gives requesturl +
     * "/message/notification/1".
     */
    public static String getMessageNotification(int type){
        return Constant.requesturl+"/message/notification/"+type;
    }
    /**
     *筛查量表规则
     * */
    public static String getScreenSymptomRules(){
        // This path sits under /config like configGlobalGet and getConfigOssSts, not under a
        // customer or doctor base.
        return Constant.requesturl+"/config/screenSymptomRules";
    }
    /**
     * These use hanhongServer rather than Constant.requesturl and are unaffected by its value. For
     * example, this returns hanhongServer + /api/product/activate_state.
     */
    public  static String get_product_activate_state(){
        return hanhongServer + "/api/product/activate_state";
    }
    public  static String get_product_activate(){
        return  hanhongServer+"/api/product/activate";
    }
}
