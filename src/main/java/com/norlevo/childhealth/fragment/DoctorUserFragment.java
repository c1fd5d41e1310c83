/*
 * Builds the doctor's user-centre screen: a header with nickname, id and round avatar, a grid of
 * menu entries, a logout button and a message-centre entry. The grid comes from paired string and
 * icon arrays whose order depends on Constant.shopStatus, and actionClickAdapter and badgeIndex
 * must follow the same order. The fragment reads and writes the shared user in
 * FunctionMainActivity.userBean. The fans badge comes from the waiting count in
 * FunctionMainActivity.unUnreadDB. Results from the user-info, password and function screens
 * return through onActivityResult, keyed by request codes 14, 21 and 27.
 */
package com.norlevo.childhealth.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebStorage;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.umeng.message.PushAgent;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.AboutSoftActivity;
import com.norlevo.childhealth.activity.DeviceManagerActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.FunctionManagerActivity;
import com.norlevo.childhealth.activity.LoginActivity;
import com.norlevo.childhealth.activity.MessageCenterActivity;
import com.norlevo.childhealth.activity.MyFansActivity;
import com.norlevo.childhealth.activity.PasswordManagerActivity;
import com.norlevo.childhealth.activity.ShoppingActivity;
import com.norlevo.childhealth.activity.UserInfoActivity;
import com.norlevo.childhealth.adapter.UserItemAdapter;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.model.UserBean;
import com.norlevo.childhealth.model.UserItemBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;
import com.norlevo.childhealth.view.ExpandableGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生用户中心
 */
public class DoctorUserFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; initView finds every child view through it.
     */
    protected View thisView;
    /**
     * The adapter holds this same list, so reloadBadge and actionToMyFans change its items in
     * place and then notify the adapter.
     */
    private final ArrayList<UserItemBean> dataList = new ArrayList<>();
    /**
     * Told when the fans badge is cleared so the host can drop its own count; may be null, which
     * actionToMyFans checks.
     */
    public FamilyUserFragment.OnItemClickListener itemClickListener;
    private UserItemAdapter itemAdapter;

    public void setItemClickListener(FamilyUserFragment.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private TextView userInfoTextView;
    private ImageView userHeadImageView;
    private View userInfoView;

    /**
     * Taken from FunctionMainActivity.userBean when the fragment is constructed; this reference
     * stays the same even if the static field is later replaced.
     */
    private final UserBean userBean;

    public DoctorUserFragment() {
        userBean = FunctionMainActivity.userBean;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // 引用 user_fragment 布局
        thisView = inflater.inflate(R.layout.user_fragment, container, false);
        // initView needs thisView to be set first.
        initView();
        return thisView;
    }

    /**
     * 初始化数据
     * */
    private void initData() {
        Map<String, String> params = new HashMap<>();
        // 获取医生信息
        String url = AllUrl.doctorInfoGet();

        // The lambda calls reloadAfterGetData, which throws JSONException, so the callback's
        // interface must allow that exception.
        HttpUtil.doAsynchronousPost(getActivity(), url, params, object -> {

            JSONObject objData = object.getJSONObject("data");

            reloadAfterGetData(objData);

        });
    }

    /**
     * 刷新数据
     * */
    private void reloadAfterGetData(JSONObject objData) throws JSONException {
        // A missing or null key leaves the stored value unchanged rather than clearing it.
        if (!objData.isNull("nickname")) {
            String nickName = objData.getString("nickname");
            userBean.setNickname(nickName);
        }

        if (!objData.isNull("avatarUrl")) {
            String avatarUrl = objData.getString("avatarUrl");
            // A time string is appended so the URL differs on each fetch and Glide does not serve
            // a cached image; avatar path P becomes P?a=T.
            avatarUrl = avatarUrl + "?a=" + Util.getTimeStr();
            userBean.setAvatarUrl(avatarUrl);
        }

        // The header redraw is posted to the UI thread because views may only be changed there.
        requireActivity().runOnUiThread(this::actionReloadUserInfo);

        // 更新用户信息
        SharedPreferences userInfo = requireActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userInfo.edit();
        Gson bGson = new Gson();
        String strJson = bGson.toJson(userBean, UserBean.class);
        editor.putString("bean", strJson);
        editor.apply();
    }

    /**
     * 界面初始化
     * */
    private void initView() {
        userInfoTextView = thisView.findViewById(R.id.user_info_textview);
        userHeadImageView = thisView.findViewById(R.id.user_head);
        userInfoView = thisView.findViewById(R.id.user_info_view);


        // Tapping the header copies the numeric user id to the clipboard as plain text and shows a
        // toast.
        userInfoView.setOnClickListener(v -> {
            Util.delayEnabled(requireActivity(), userInfoView);
            ClipboardManager clipboardManager = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("label", String.valueOf(userBean.getUserId()));
            clipboardManager.setPrimaryClip(clipData);
            Toast.makeText(getActivity(), R.string.user_id_has_copy, Toast.LENGTH_SHORT).show();
        });

        int resLength;
        int[] names;
        int[] nRes;
        // Read once while building the grid; later changes to the badge go through reloadBadge and
        // actionToMyFans.
        int nMyFansCount = FunctionMainActivity.unUnreadDB.getDoctorFansWaitDataCount();
        // With the shop on, the mall sits at index 1 and the list has 7 entries; otherwise 6.
        // resLength must match the array lengths, and names[i] pairs with nRes[i].
        if (Constant.shopStatus == 1) {
            resLength = 7;
            names = new int[]{R.string.user_info,
                R.string.mall, R.string.my_fans,
                R.string.device_manager, R.string.password_manager,
                R.string.function_manager, R.string.about_soft};
            nRes = new int[]{R.mipmap.user_message,
                R.mipmap.mall, R.mipmap.family_doctor,
                R.mipmap.device_manager, R.mipmap.password_manager,
                R.mipmap.function_management, R.mipmap.about_soft};
        }else {
            resLength = 6;
            names = new int[]{R.string.user_info, R.string.my_fans,
                    R.string.device_manager, R.string.password_manager,
                    R.string.function_manager, R.string.about_soft};
            nRes = new int[]{R.mipmap.user_message, R.mipmap.family_doctor,
                    R.mipmap.device_manager, R.mipmap.password_manager,
                    R.mipmap.function_management, R.mipmap.about_soft};
        }
        // A view created again fills the list anew instead of appending a second set.
        dataList.clear();
        for (int i = 0; i < resLength; ++i) {
            UserItemBean userItemBean = new UserItemBean(names[i], nRes[i]);
            // The badge goes on the fans item whenever fan entries are waiting. reloadBadge and
            // actionToMyFans change the same index.
            if (i == badgeIndex() && nMyFansCount > 0) {
                userItemBean.setShowBadge(true);
            }
            dataList.add(userItemBean);

        }
        ExpandableGridView gridView = thisView.findViewById(R.id.grid_view);
        itemAdapter = new UserItemAdapter(getActivity(), dataList);

        gridView.setAdapter(itemAdapter);

        // Clicks arrive as grid positions and are mapped back to screens in actionClickAdapter.
        itemAdapter.setItemClickListener(this::actionClickAdapter);

        TextView exitLogin = thisView.findViewById(R.id.login_out);
        exitLogin.setOnClickListener(v -> {
            Util.delayEnabled(requireActivity(), exitLogin);
            // The dialog has an empty title; actionLogout runs only when the user confirms.
            UiUtil.showConfirmationDismissOnTouchOutsideView(getActivity(),
                    "",
                    getString(R.string.sure_to_logout),
                    getString(R.string.confirm),
                    this::actionLogout);
        });

        // Fills the header from the current user as soon as the view exists.
        actionReloadUserInfo();

        thisView.findViewById(R.id.message_center_view).setOnClickListener(v -> {
            Util.delayEnabled(requireActivity(), v);
            Intent intent = new Intent(requireActivity(), MessageCenterActivity.class);
            startActivity(intent);
        });
    }

    /**
     * gridview点击事件
     * */
    private void actionClickAdapter(int nPosition) {
        // Must mirror the array order in initView: with the shop on, position 2 opens fans; with
        // it off, the same entry is at position 1, and an out-of-range position does nothing.
        if (Constant.shopStatus == 1) {
            if (nPosition == 0) {
                //用户资料
                actionToUserInfo();
            } else if (nPosition == 1) {
                //商城
                actionToMall();
            } else if (nPosition == 2) {
                //我的粉丝
                actionToMyFans();
            } else if (nPosition == 3) {
                //设备管理
                actionToDeviceManager();
            } else if (nPosition == 4) {
                //密码修改
                actionToPasswordManager();
            } else if (nPosition == 5) {
                //功能管理
                actionToFunctionmanager();
            } else if (nPosition == 6) {
                //关于
                actionAboutSoft();
            }
        }
        else
        {
            if (nPosition == 0) {
                //用户资料
                actionToUserInfo();
            } else if (nPosition == 1){
                //我的粉丝
                actionToMyFans();
            } else if (nPosition == 2) {
                //设备管理
                actionToDeviceManager();
            }else if (nPosition == 3){
                //密码修改
                actionToPasswordManager();
            }else if(nPosition==4){
                //功能管理
                actionToFunctionmanager();
            } else if (nPosition == 5) {
                //关于
                actionAboutSoft();
            }
        }

    }

    /**
     * 点击商城
     * */
    private void actionToMall() {
        Intent intent = new Intent(getActivity(), ShoppingActivity.class);
        String url = Constant.homeUrl;
        // With home URL H, token t and user id 5 the page opens H?accessToken=t&accessId=5&a=T,
        // where T is the current time string.
        url += "?accessToken=" + userBean.getAccessToken() + "&accessId=" + userBean.getUserId() + "&a=" + Util.getTimeStr();
        intent.putExtra("url", url);

        startActivity(intent);
    }

    // 角标所在项：我的粉丝，开商城时商城排在它前面
    private int badgeIndex() {
        // The mall entry comes before fans only when the shop is on, moving fans from index 1 to
        // 2.
        return Constant.shopStatus == 1 ? 2 : 1;
    }

    /**
     * Any nonzero count shows the badge and zero hides it; itemAdapter must already exist, so
     * initView has to have run.
     */
    public void reloadBadge(int nShowCount) {
        dataList.get(badgeIndex()).setShowBadge(nShowCount != 0);
        itemAdapter.notifyDataSetChanged();
    }

    private void actionReloadUserInfo() {
        // An empty nickname shows the id alone; otherwise nickname N and id 1024 show as "N:1024".
        if (Util.isStringEmpty(FunctionMainActivity.userBean.getNickname())) {
            userInfoTextView.setText(FunctionMainActivity.userBean.getStringUserId());
        } else {
            userInfoTextView.setText(FunctionMainActivity.userBean.getNickname() + ":" + FunctionMainActivity.userBean.getUserId());
        }

        // Shows the default head while loading and crops the image to a circle.
        Glide.with(requireActivity()).load(FunctionMainActivity.userBean.getAvatarUrl())
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .placeholder(R.mipmap.default_user_head)
                .into(userHeadImageView);
    }

    private void actionToUserInfo() {
        Intent intent = new Intent(getActivity(), UserInfoActivity.class);
        // Code 14: onActivityResult redraws the header on return, whatever the result code.
        startActivityForResult(intent, 14);
    }

    private void actionToFunctionmanager(){
        Intent intent = new Intent(getActivity(), FunctionManagerActivity.class);
        // Code 27: on RESULT_OK with changeData set, onActivityResult sends the module-edit
        // broadcast.
        startActivityForResult(intent, 27);
    }

    /**
     * The waiting count is read for the extra before the entries are deleted; deleting first would
     * always pass false. The app-icon badge is then set to the remaining auscultation count alone.
     */
    private void actionToMyFans() {
        //先读取有没有未审批的好友数量
        Intent intent = new Intent(getActivity(), MyFansActivity.class);
        intent.putExtra("unread", FunctionMainActivity.unUnreadDB.getDoctorFansWaitDataCount() > 0);
        startActivity(intent);
        //设置全部已读
        FunctionMainActivity.unUnreadDB.deleteAllDoctorFansWaitData();
        int nShowCount = FunctionMainActivity.unUnreadDB.getTelauscultationDataCount();
        PushAgent.getInstance(getActivity()).setBadgeNum(nShowCount);

        //通知首页消除角标数量
        if (itemClickListener != null) {
            itemClickListener.itemBadgeClickListener();
        }
        dataList.get(badgeIndex()).setShowBadge(false);
        itemAdapter.notifyDataSetChanged();
    }

    private void actionToDeviceManager() {
        Intent intent = new Intent(getActivity(), DeviceManagerActivity.class);
        startActivity(intent);
    }

    private void actionToPasswordManager() {
        Intent intent = new Intent(getActivity(), PasswordManagerActivity.class);
        // Code 21: if the result carries changePhone true, onActivityResult logs the user out.
        startActivityForResult(intent, 21);
    }

    private void actionAboutSoft() {
        //关于软件
        Intent intent = new Intent(getActivity(), AboutSoftActivity.class);
        startActivity(intent);
    }

    /**
     * Clears the saved user and login flag, resets the shared login state, wipes WebView storage,
     * opens login, disconnects the stethoscope and finishes the main activity. The activity is
     * still used to start the login screen before it is finished.
     */
    private void actionLogout() {
        //退出登录
        //首先清除登录过的状态
        SharedPreferences userInfo = requireActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = userInfo.edit();
        edit.putString("bean", "");
        edit.putBoolean("isLogin", false);
        edit.apply();

        FunctionMainActivity.bLogin = false;
        FunctionMainActivity.userBean = null;

        //清除WebView的所有缓存
        WebStorage.getInstance().deleteAllData();

        Intent intent = new Intent(getActivity(), LoginActivity.class);
        requireActivity().startActivity(intent);
        FunctionMainActivity.stethoscope.Disconnect();
        FunctionMainActivity.thisActivity.finish();
    }

    /**
     * Dispatches on the request codes used by actionToUserInfo, actionToPasswordManager and
     * actionToFunctionmanager; other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 14) {
            actionReloadUserInfo();
        } else if (requestCode == 21) {
            if (data != null) {
                //退出登录
                if (data.getBooleanExtra("changePhone", false)) {
                    actionLogout();
                }
            }
        } else if (requestCode == 27) {//从功能管理界面回来，如果有数据变化，则刷新数据
            if (resultCode == Activity.RESULT_OK) {
                if (data.getBooleanExtra("changeData", false)){
                    //发广播
                    Intent intent = new Intent("com.norlevo.childhealth.module.edit");
                    // Setting the package limits delivery of the broadcast to receivers in this
                    // app.
                    intent.setPackage(requireActivity().getPackageName());
                    requireActivity().sendBroadcast(intent);
                }

            }
        }
    }


    /**
     * Callback for the host when the unread badge is tapped.
     */
    public interface OnItemClickListener {
        /**
         * 点击未读数的回调
         */
        void itemBadgeClickListener();

    }
}
