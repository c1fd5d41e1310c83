/*
 * Shows the signed-in user's account page: a header with the nickname, user id and round avatar, a
 * grid of menu items, a message-center entry and a logout button. initView builds the grid from
 * Constant.shopStatus and Constant.seekHelp, and actionClickAdapter maps a tapped position back to
 * an action using the same two flags, so the two must agree on item order. The family doctor item
 * can carry a badge, kept in step by initView, reloadBadge, actionFamilyDoctor and
 * onActivityResult through badgeIndex. The user data comes from the static
 * FunctionMainActivity.userBean, and logout clears it along with the stored login state.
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
import com.norlevo.childhealth.activity.FamilyDoctorActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.FunctionManagerActivity;
import com.norlevo.childhealth.activity.LoginActivity;
import com.norlevo.childhealth.activity.MemberActivity;
import com.norlevo.childhealth.activity.MessageCenterActivity;
import com.norlevo.childhealth.activity.PasswordManagerActivity;
import com.norlevo.childhealth.activity.ShoppingActivity;
import com.norlevo.childhealth.activity.UserInfoActivity;
import com.norlevo.childhealth.adapter.UserItemAdapter;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.model.UserBean;
import com.norlevo.childhealth.model.UserItemBean;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;
import com.norlevo.childhealth.view.ExpandableGridView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyUserFragment extends Fragment {

    /**
     * Root of the inflated layout. initView looks every child view up through it, so it must be
     * set before initView runs.
     */
    protected View thisView;
    private TextView userInfoTextView;
    private ImageView userHeadImageView;
    /**
     * Holds the reference FunctionMainActivity.userBean had when this fragment was constructed. If
     * the static is reassigned later, as actionLogout does, this field still points at the earlier
     * object.
     */
    private final UserBean userBean = FunctionMainActivity.userBean;
    private View userInfoView;//用户信息跳转
    /**
     * Backing list for the grid. It is handed to UserItemAdapter, and later rebuilds clear and
     * refill this same instance before notifying the adapter.
     */
    private final ArrayList<UserItemBean> dataList = new ArrayList<>();
    private UserItemAdapter itemAdapter;
    private TextView unReadTv;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is inflated without attaching it to the container, because the fragment manager
        // adds the returned view itself. initView depends on thisView, so it runs only after this
        // assignment.
        thisView = inflater.inflate(R.layout.user_fragment, container, false);
        initView();
        return thisView;
    }

    /**
     * Callback for the host. It is fired only from actionFamilyDoctor, after that method clears
     * the badge and the stored request records, so the host can refresh its own badge.
     */
    public interface OnItemClickListener {
        void itemBadgeClickListener();
    }

    public OnItemClickListener itemClickListener;

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Applies a profile response to the shared user bean, refreshes the header and saves the bean.
     * isNull is true for both a missing key and a JSON null, so only fields that are present
     * overwrite the current values.
     */
    private void reloadAfterGetData(JSONObject response) throws JSONException {
        if (!response.isNull("nickname")) {
            String nickname = response.getString("nickname");
            userBean.setNickname(nickname);
        }
        if (!response.isNull("avatarUrl")) {
            // A time string is appended as a query parameter. When that string differs, Glide sees
            // a new URL and fetches the image again instead of reusing the one cached for the
            // previous URL.
            String avatarUrl = response.getString("avatarUrl") + "?a=" + Util.getTimeStr();
            userBean.setAvatarUrl(avatarUrl);
        }

        // The header refresh is posted to the UI thread because view updates must run there. The
        // preference write below does not need that thread.
        requireActivity().runOnUiThread(this::actionReloadUserInfo);
        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        // The whole bean is stored as Gson JSON under "bean" in the "userInfo" preferences, the
        // same key that actionLogout empties. apply() writes it in the background without
        // blocking.
        String jsonStr = gson.toJson(userBean, UserBean.class);
        editor.putString("bean", jsonStr);
        editor.apply();
    }


    private void initView() {
        userInfoTextView = thisView.findViewById(R.id.user_info_textview);
        userHeadImageView = thisView.findViewById(R.id.user_head);

        userInfoView = thisView.findViewById(R.id.user_info_view);
        // Tapping the header copies the numeric user id as plain text to the clipboard and
        // confirms it with a toast.
        userInfoView.setOnClickListener(v -> {
            Util.delayEnabled(requireActivity(), userInfoView);
            ClipboardManager cm = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("label", String.valueOf(userBean.getUserId()));
            cm.setPrimaryClip(clipData);
            Toast.makeText(getActivity(), R.string.user_id_has_copy, Toast.LENGTH_SHORT).show();
        });
        //获取未处理请求数
        int unHandleRequestCount = FunctionMainActivity.unUnreadDB.getCustomAddSuccessDataCount();
        int[] textArray;
        int[] imgArray;
        // There are four layouts, chosen by two flags. With shopStatus 1 the mall item is inserted
        // at position 1. With seekHelp other than 0 the family doctor item follows it. User info
        // always comes first, and the last five items are always in the same order.
        if (Constant.shopStatus == 1) {
            if (Constant.seekHelp == 0) {
                textArray = new int[]{
                        R.string.user_info,
                        R.string.mall,
                        R.string.add_member,
                        R.string.device_manager,
                        R.string.password_manager,
                        R.string.function_manager,
                        R.string.about_soft,
                };
                imgArray = new int[]{
                        R.mipmap.user_message,
                        R.mipmap.mall,
                        R.mipmap.member_add,
                        R.mipmap.device_manager,
                        R.mipmap.password_manager,
                        R.mipmap.function_management,
                        R.mipmap.about_soft,
                };
            } else {
                textArray = new int[]{
                        R.string.user_info,
                        R.string.mall,
                        R.string.my_family_doctor,
                        R.string.add_member,
                        R.string.device_manager,
                        R.string.password_manager,
                        R.string.function_manager,
                        R.string.about_soft,
                };
                imgArray = new int[]{
                        R.mipmap.user_message,
                        R.mipmap.mall,
                        R.mipmap.family_doctor,
                        R.mipmap.member_add,
                        R.mipmap.device_manager,
                        R.mipmap.password_manager,
                        R.mipmap.function_management,
                        R.mipmap.about_soft,
                };
            }

        } else {
            if (Constant.seekHelp == 0) {
                textArray = new int[]{
                        R.string.user_info,
                        R.string.add_member,
                        R.string.device_manager,
                        R.string.password_manager,
                        R.string.function_manager,
                        R.string.about_soft,
                };
                imgArray = new int[]{
                        R.mipmap.user_message,
                        R.mipmap.member_add,
                        R.mipmap.device_manager,
                        R.mipmap.password_manager,
                        R.mipmap.function_management,
                        R.mipmap.about_soft,
                };
            } else {
                textArray = new int[]{
                        R.string.user_info,
                        R.string.my_family_doctor,
                        R.string.add_member,
                        R.string.device_manager,
                        R.string.password_manager,
                        R.string.function_manager,
                        R.string.about_soft,
                };
                imgArray = new int[]{
                        R.mipmap.user_message,
                        R.mipmap.family_doctor,
                        R.mipmap.member_add,
                        R.mipmap.device_manager,
                        R.mipmap.password_manager,
                        R.mipmap.function_management,
                        R.mipmap.about_soft,
                };
            }
        }
        // A view created again fills the list anew instead of appending a second set.
        dataList.clear();
        // Text and icon arrays are paired by index, so each branch must list both in the same
        // order and with the same length.
        for (int i = 0; i < textArray.length; i++) {
            UserItemBean userItemBean = new UserItemBean(textArray[i], imgArray[i]);
            // The badge goes on the family doctor item (see badgeIndex), when it is shown and there
            // is at least one unhandled request.
            if (i == badgeIndex() && Constant.seekHelp == 1 && unHandleRequestCount > 0) {
                userItemBean.setShowBadge(true);
            }
            dataList.add(userItemBean);
        }
        // The adapter gets the fragment's own list. Its click callback reports a position, which
        // actionClickAdapter turns back into an action.
        ExpandableGridView gridView = thisView.findViewById(R.id.grid_view);
        itemAdapter = new UserItemAdapter(getActivity(), dataList);
        gridView.setAdapter(itemAdapter);
        itemAdapter.setItemClickListener(this::actionClickAdapter);

        TextView loginOut = thisView.findViewById(R.id.login_out);
        loginOut.setOnClickListener(v -> {
            Util.delayEnabled(requireActivity(), loginOut);
            // Logout only happens after the user confirms. actionLogout is passed as the confirm
            // action.
            UiUtil.showConfirmationDismissOnTouchOutsideView(getActivity(),
                    "", getString(R.string.sure_to_logout), getString(R.string.confirm),
                    this::actionLogout);
        });

        // The header is filled once here from the shared user bean. onActivityResult and
        // reloadAfterGetData refresh it again later.
        actionReloadUserInfo();

        View messageView = thisView.findViewById(R.id.message_center_view);
        unReadTv = thisView.findViewById(R.id.badge_tv);
        messageView.setOnClickListener(v -> {
            Util.delayEnabled(requireActivity(), messageView);
            Intent intent = new Intent(requireActivity(), MessageCenterActivity.class);
            startActivity(intent);
        });
    }

    //点击item
    private void actionClickAdapter(int position) {
        // Each position must match the item order built in initView. For example, with shopStatus
        // 1 and seekHelp 1, position 2 is the family doctor. With shopStatus 1 and seekHelp 0,
        // position 2 is member add, because every later item shifts up by one.
        if (Constant.shopStatus == 1) {
            if (position == 0) {
                actionToUserInfo();
            } else if (position == 1) {//商城
                actionToMall();
            } else if (position == 2) {
                if (Constant.seekHelp == 1) {
                    actionFamilyDoctor();
                } else {
                    actionToMemberAdd();
                }
            } else if (position == 3) {
                if (Constant.seekHelp == 1) {
                    actionToMemberAdd();
                } else {
                    actionToDeviceManager();
                }
            } else if (position == 4) {
                if (Constant.seekHelp == 1) {
                    actionToDeviceManager();
                } else {
                    actionToPasswordManager();
                }
            } else if (position == 5) {
                if (Constant.seekHelp == 1) {
                    actionToPasswordManager();
                } else {
                    actionToFunctionmanager();
                }
            } else if (position == 6) {
                if (Constant.seekHelp == 1) {
                    actionToFunctionmanager();
                } else {
                    actionAboutSoft();
                }

            } else if (position == 7) {
                if (Constant.seekHelp == 1) {
                    actionAboutSoft();
                }
            }

        } else {
            if (position == 0) {
                actionToUserInfo();
            } else if (position == 1) {
                if (Constant.seekHelp == 1) {
                    actionFamilyDoctor();
                } else {
                    actionToMemberAdd();
                }
            } else if (position == 2) {
                if (Constant.seekHelp == 1) {
                    actionToMemberAdd();
                } else {
                    actionToDeviceManager();
                }

            } else if (position == 3) {
                if (Constant.seekHelp == 1) {
                    actionToDeviceManager();
                } else {
                    actionToPasswordManager();
                }
            } else if (position == 4) {
                if (Constant.seekHelp == 1) {
                    actionToPasswordManager();
                } else {
                    actionToFunctionmanager();
                }

            } else if (position == 5) {
                if (Constant.seekHelp == 1) {
                    actionToFunctionmanager();
                } else {
                    actionAboutSoft();
                }

            } else if (position == 6) {
                if (Constant.seekHelp == 1) {
                    actionAboutSoft();
                }
            }

        }
    }

    // 角标所在项：家庭医生，开商城时商城排在它前面
    private int badgeIndex() {
        // The mall item, when shown, sits at position 1, which pushes the family doctor from 1 to
        // 2. For example, shopStatus 1 gives 2, and any other value gives 1.
        return Constant.shopStatus == 1 ? 2 : 1;
    }

    //刷新角标
    public void reloadBadge(int unReadCount) {
        // This needs at least two items, which every layout has, and needs itemAdapter, so it must
        // not be called before onCreateView. Without the family doctor item no item takes it.
        if (Constant.seekHelp != 1) return;
        // Any nonzero count shows the badge and zero hides it. For example, 3 shows it and 0
        // clears it.
        dataList.get(badgeIndex()).setShowBadge(unReadCount != 0);
        itemAdapter.notifyDataSetChanged();
    }


    //修改用户信息，更新界面
    private void actionReloadUserInfo() {
        // With an empty nickname only the id string is shown. Otherwise the text is nickname,
        // colon, id, for example "nick:1024".
        if (Util.isStringEmpty(FunctionMainActivity.userBean.getNickname())) {
            userInfoTextView.setText(FunctionMainActivity.userBean.getStringUserId());
        } else {
            userInfoTextView.setText(FunctionMainActivity.userBean.getNickname() + ":" + FunctionMainActivity.userBean.getUserId());
        }
        //显示头像
        Glide.with(requireActivity())
                .load(FunctionMainActivity.userBean.getAvatarUrl())
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .placeholder(R.mipmap.default_user_head)
                .into(userHeadImageView);

    }

    private void actionToMall() {
        Intent intent = new Intent(getActivity(), ShoppingActivity.class);
        // The mall page gets the access token and user id as query parameters, plus a time value
        // that makes each URL differ. The result has the form
        // homeUrl?accessToken=…&accessId=…&a=….
        intent.putExtra("url", Constant.homeUrl + "?accessToken="
                + userBean.getAccessToken() + "&accessId=" + userBean.getUserId()+"&a="+Util.getTimeStr());
        startActivity(intent);
    }

    //修改用户信息
    private void actionToUserInfo() {
        Intent intent = new Intent(getActivity(), UserInfoActivity.class);
        // Request code 14 makes onActivityResult refresh the header on return, whatever the result
        // code.
        startActivityForResult(intent, 14);
    }

    private void actionToFunctionmanager() {
        Intent intent = new Intent(getActivity(), FunctionManagerActivity.class);
        // Request code 27 makes onActivityResult rebuild the grid when the result is RESULT_OK and
        // carries changeData.
        startActivityForResult(intent, 27);
    }


    //前往添加家庭成员
    private void actionToMemberAdd() {
        Intent intent = new Intent(getActivity(), MemberActivity.class);
        startActivity(intent);
    }

    //家庭医生
    private void actionFamilyDoctor() {
        Intent intent = new Intent(getActivity(), FamilyDoctorActivity.class);
        startActivity(intent);
        // Opening the family doctor clears its badge. It also deletes stored
        // custom-add-success records, resets the push badge to 0 and notifies the host, so every
        // badge source agrees.
        dataList.get(badgeIndex()).setShowBadge(false);
        itemAdapter.notifyDataSetChanged();

        FunctionMainActivity.unUnreadDB.deleteAllCustomAddSuccess();
        PushAgent.getInstance(getActivity()).setBadgeNum(0);
        // The listener is optional. Without a host callback the local badge is still cleared.
        if (itemClickListener != null) {
            itemClickListener.itemBadgeClickListener();
        }
    }


    //前往设备管理
    private void actionToDeviceManager() {
        Intent intent = new Intent(getActivity(), DeviceManagerActivity.class);
        startActivity(intent);
    }

    //密码管理
    private void actionToPasswordManager() {
        Intent intent = new Intent(getActivity(), PasswordManagerActivity.class);
        // Request code 21 makes onActivityResult log out when the returned data has changePhone
        // set to true. The result code is not checked.
        startActivityForResult(intent, 21);
    }

    //关于应用
    private void actionAboutSoft() {
        Intent intent = new Intent(getActivity(), AboutSoftActivity.class);
        startActivity(intent);
    }

    // 退出登录
    private void actionLogout() {
        // "bean" is emptied and "isLogin" is set to false in the same preferences that
        // reloadAfterGetData writes, so the stored login does not survive.
        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("bean", "");
        editor.putBoolean("isLogin", false);
        editor.apply();
        // The static login flag and user bean are reset so other screens no longer see a user.
        // This fragment's own userBean field keeps its earlier reference.
        FunctionMainActivity.bLogin = false;
        FunctionMainActivity.userBean = null;
        // Web storage data held by WebViews, such as the mall page's local storage, is deleted as
        // part of logging out.
        WebStorage.getInstance().deleteAllData();
        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
        // The login screen is started before the host activity finishes and the stethoscope
        // connection is closed, so the app still has a screen when the host goes away.
        requireActivity().startActivity(loginIntent);
        FunctionMainActivity.stethoscope.Disconnect();
        FunctionMainActivity.thisActivity.finish();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes 14, 21 and 27 are handled. Any other code is passed to super and
        // otherwise ignored.
        if (requestCode == 14) {
            actionReloadUserInfo();
        } else if (requestCode == 21 && data != null) {
            if (data.getBooleanExtra("changePhone", false)) {
                actionLogout();
            }
        } else if (requestCode == 27 && resultCode == Activity.RESULT_OK) {
            // A changed module set is broadcast within the app, and then the grid is rebuilt from
            // the current shopStatus and seekHelp values.
            if (data.getBooleanExtra("changeData", false)) {
                // The broadcast, kept inside the app, tells its other registered receivers that the
                // module set changed.
                Intent intent = new Intent("com.norlevo.childhealth.module.edit");
                // Setting the package limits delivery to receivers in this app.
                intent.setPackage(requireActivity().getPackageName());
                requireActivity().sendBroadcast(intent);
                int[] textArray;
                int[] imgArray;
                // These four layouts must stay identical to the ones in initView, because
                // actionClickAdapter uses a single mapping for both.
                if (Constant.shopStatus == 1) {
                    if (Constant.seekHelp == 0) {
                        textArray = new int[]{
                                R.string.user_info,
                                R.string.mall,
                                R.string.add_member,
                                R.string.device_manager,
                                R.string.password_manager,
                                R.string.function_manager,
                                R.string.about_soft,
                        };
                        imgArray = new int[]{
                                R.mipmap.user_message,
                                R.mipmap.mall,
                                R.mipmap.member_add,
                                R.mipmap.device_manager,
                                R.mipmap.password_manager,
                                R.mipmap.function_management,
                                R.mipmap.about_soft,
                        };
                    } else {
                        textArray = new int[]{
                                R.string.user_info,
                                R.string.mall,
                                R.string.my_family_doctor,
                                R.string.add_member,
                                R.string.device_manager,
                                R.string.password_manager,
                                R.string.function_manager,
                                R.string.about_soft,
                        };
                        imgArray = new int[]{
                                R.mipmap.user_message,
                                R.mipmap.mall,
                                R.mipmap.family_doctor,
                                R.mipmap.member_add,
                                R.mipmap.device_manager,
                                R.mipmap.password_manager,
                                R.mipmap.function_management,
                                R.mipmap.about_soft,
                        };
                    }

                } else {
                    if (Constant.seekHelp == 0) {
                        textArray = new int[]{
                                R.string.user_info,
                                R.string.add_member,
                                R.string.device_manager,
                                R.string.password_manager,
                                R.string.function_manager,
                                R.string.about_soft,
                        };
                        imgArray = new int[]{
                                R.mipmap.user_message,
                                R.mipmap.member_add,
                                R.mipmap.device_manager,
                                R.mipmap.password_manager,
                                R.mipmap.function_management,
                                R.mipmap.about_soft,
                        };
                    } else {
                        textArray = new int[]{
                                R.string.user_info,
                                R.string.my_family_doctor,
                                R.string.add_member,
                                R.string.device_manager,
                                R.string.password_manager,
                                R.string.function_manager,
                                R.string.about_soft,
                        };
                        imgArray = new int[]{
                                R.mipmap.user_message,
                                R.mipmap.family_doctor,
                                R.mipmap.member_add,
                                R.mipmap.device_manager,
                                R.mipmap.password_manager,
                                R.mipmap.function_management,
                                R.mipmap.about_soft,
                        };
                    }
                }
                // Clearing first keeps the new layout from being appended after the old one. The
                // refilled list is the same instance the adapter was given, so
                // notifyDataSetChanged below is enough to redraw it.
                dataList.clear();
                for (int i = 0; i < textArray.length; i++) {
                    UserItemBean userItemBean = new UserItemBean(textArray[i], imgArray[i]);
                    // As in initView, the badge is set only when seekHelp is 1.
                    if (i == badgeIndex() && Constant.seekHelp == 1) {
                        //获取未处理请求数
                        int unHandleRequestCount = FunctionMainActivity.unUnreadDB.getCustomAddSuccessDataCount();
                        if (unHandleRequestCount > 0) {
                            userItemBean.setShowBadge(true);
                        }
                    }
                    dataList.add(userItemBean);
                }
                itemAdapter.notifyDataSetChanged();
            }
        }
    }

}
