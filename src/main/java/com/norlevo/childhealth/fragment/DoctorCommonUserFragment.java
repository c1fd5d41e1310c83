package com.norlevo.childhealth.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.util.Util;
import com.norlevo.childhealth.view.DoctorCommonUserBottomNavigation;

import java.util.ArrayList;
import java.util.List;

/**
 * 带有导航栏的Fragment
 */
public class DoctorCommonUserFragment extends Fragment {
    private static FragmentManager fragmentManager;
    // 当前选中的底部菜单
    public static int fragmentNum;
    private static final List<Fragment> fragmentList = new ArrayList<>();
    private DoctorCommonUserBottomNavigation bottomNavigation;
    private TelauscultationFragment telauscultationFragment;
    protected View thisView;
    private BroadcastReceiverListener receiverListener;
    private DoctorUserFragment userFragment;
    private DoctorScienceFragment doctorScienceFragment;
    private DoctorScreeningFragment screeningFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        thisView = inflater.inflate(R.layout.doctor_common_user_fragment, container, false);
        init();
        bottomNavigation.btn1OnClickListener(view -> {
            if (fragmentNum == 0) return;

            if (FunctionMainActivity.stethoscope.IsRecording()) {
                Toast.makeText(getActivity(), R.string.recording_no_change, Toast.LENGTH_SHORT).show();
                return;
            }
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Util.setStutusBarColor(requireActivity().getWindow(), requireActivity().getColor(R.color.main_color));
            fragmentNum = 0;
            switchFragment();
        });
        bottomNavigation.btn2OnClickListener(view -> {
            if (fragmentNum == 1) return;
            if (FunctionMainActivity.stethoscope.IsRecording()) {
                Toast.makeText(getActivity(), R.string.recording_no_change, Toast.LENGTH_SHORT).show();
                return;
            }
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Util.setStutusBarColor(requireActivity().getWindow(), requireActivity().getColor(R.color.main_color));
            fragmentNum = 1;
            switchFragment();
        });

        bottomNavigation.btn3OnClickListener(view -> {
            if (fragmentNum == 2) return;
            Util.setStutusBarColor(requireActivity().getWindow(), requireActivity().getColor(R.color.status_bar_color));
            fragmentNum = 2;
            switchFragment();
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//设置屏幕常亮
        });

        bottomNavigation.btn4OnClickListener(view -> {
            if (fragmentNum == 3) return;
            if (FunctionMainActivity.stethoscope.IsRecording()) {
                Toast.makeText(getActivity(), R.string.recording_no_change, Toast.LENGTH_SHORT).show();
                return;
            }
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Util.setStutusBarColor(requireActivity().getWindow(), requireActivity().getColor(R.color.main_color));
            fragmentNum = 3;
            switchFragment();
        });

        bottomNavigation.btn5OnClickListener(view -> {
            if (fragmentNum == 4) return;
            if (FunctionMainActivity.stethoscope.IsRecording()) {
                Toast.makeText(getActivity(), R.string.recording_no_change, Toast.LENGTH_SHORT).show();
                return;
            }
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Util.setStutusBarColor(requireActivity().getWindow(), requireActivity().getColor(R.color.main_color));
            fragmentNum = 4;
            switchFragment();
        });
        return thisView;
    }

    public void changeToItem(int fragment) {
        fragmentNum = fragment;
        switchFragment();
    }

    /**
     * 设置获取通知的标志
     *
     * @param type 1：有新信息了，2：有人加粉了，11：添加宝宝成功
     */
    public void setBadge(int type, int id, String info) {
        if (type == 1) { // 听诊
            if (FunctionMainActivity.unUnreadDB.hasTelauscultationData(id)) return;
            FunctionMainActivity.unUnreadDB.addTelauscultation(id, info);
            int count = FunctionMainActivity.unUnreadDB.getTelauscultationDataCount();
            bottomNavigation.setBadge(0, count);
            if (telauscultationFragment != null)
                telauscultationFragment.reloadBadgeData();
        } else if (type == 2) { // 医生添加宝宝
            if (FunctionMainActivity.unUnreadDB.hasDoctorFansWait(id)) return;
            FunctionMainActivity.unUnreadDB.addDoctorFansWait(id, info);
            int count = FunctionMainActivity.unUnreadDB.getDoctorFansWaitDataCount();
            bottomNavigation.setBadge(4, count);
            if (userFragment != null)
                userFragment.reloadBadge(count);
        } else if (type == 11) { // 医生添加宝宝成功
            if (FunctionMainActivity.unUnreadDB.hasCustomAddSuccess(id)) return;
            FunctionMainActivity.unUnreadDB.addCustomAddSuccess();
            int count = FunctionMainActivity.unUnreadDB.getCustomAddSuccessDataCount();
            bottomNavigation.setBadge(4, count);
            if (userFragment != null)
                userFragment.reloadBadge(count);
        }
    }

    /**
     * 断开连接播放语音
     */
    public void playNoConnectAudio(){
        if(screeningFragment != null){
            screeningFragment.actionPlayNoConnectAudio();
        }
    }

    private void init() {
        fragmentList.clear();
        bottomNavigation = thisView.findViewById(R.id.bottomNavigation);
        fragmentManager = requireActivity().getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        telauscultationFragment = new TelauscultationFragment();
        telauscultationFragment.setItemClickListener(() -> {
            int count = FunctionMainActivity.unUnreadDB.getTelauscultationDataCount();
            bottomNavigation.setBadge(0, count);
        });
        fragTransaction.add(R.id.fun_fragment_container, telauscultationFragment);
        fragmentList.add(telauscultationFragment);

        DoctorRecordFragment doctorRecordFragment = new DoctorRecordFragment();
        fragTransaction.add(R.id.fun_fragment_container, doctorRecordFragment);
        fragmentList.add(doctorRecordFragment);


        //导入筛查数据
        screeningFragment = new DoctorScreeningFragment();
        fragTransaction.add(R.id.fun_fragment_container, screeningFragment, DoctorScreeningFragment.TAG);
        fragmentList.add(screeningFragment);

        doctorScienceFragment = new DoctorScienceFragment();
        fragTransaction.add(R.id.fun_fragment_container, doctorScienceFragment);
        fragmentList.add(doctorScienceFragment);

        userFragment = new DoctorUserFragment();
        userFragment.setItemClickListener(() -> bottomNavigation.setBadge(4, 0));
        fragTransaction.add(R.id.fun_fragment_container, userFragment);
        fragmentList.add(userFragment);
        fragTransaction.commit();

        fragmentNum = 2;
        bottomNavigation.showBottomView();
        switchFragment();
        //设置屏幕常亮
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Util.setStutusBarColor(requireActivity().getWindow(), requireActivity().getColor(R.color.status_bar_color)); // 调整StatusBar的颜色
    }

    /**
     * 注册广播
     */
    public void registerBoradcastReceiver() {
        // Registered once, on the first resume; onDestroy unregisters it.
        if (receiverListener != null) {
            return;
        }
        receiverListener = new BroadcastReceiverListener();
        //注册广播
        IntentFilter myIntentFilter = new IntentFilter("com.norlevo.childhealth.module.edit");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireActivity().registerReceiver(receiverListener, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireActivity().registerReceiver(receiverListener, myIntentFilter);
        }
    }

    @Override
    public void onResume() {
        registerBoradcastReceiver();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (receiverListener != null) {
            try {
                requireActivity().unregisterReceiver(receiverListener);
            } catch (IllegalArgumentException e) {
                Log.e("UserFragment", e.getMessage());
            }
            receiverListener = null;
        }
        super.onDestroy();
    }

    /**
     * 虚拟数据当前页播放，其它页停止
     * @param isCurrentPage true：当前页面
     */
    public void screeningFragmentPage(boolean isCurrentPage){
        // Back on another tab, the screening page stays out of view, as the pause left it.
        if (isCurrentPage == false && fragmentNum != 2) return;
        screeningFragment.actionIsInCurentPage(isCurrentPage == false);
    }

    public void switchFragment() {
        bottomNavigation.switchTo(fragmentNum);
        FragmentTransaction trx = fragmentManager.beginTransaction();
        for (int i = 0; i < fragmentList.size(); i++) {
            if (i == fragmentNum) {
                trx.show(fragmentList.get(i));
            } else {
                trx.hide(fragmentList.get(i));
            }
        }
        trx.commit();
        // 虚拟数据当前页播放，其它页停止
        screeningFragment.actionIsInCurentPage(fragmentNum == 2);
    }

    /**
     * 初始化的时候获取已经的数据，便与离线使用
     */
    public void loadOnNet() {
        doctorScienceFragment.loadDataOnNet();
        telauscultationFragment.loadDataOnNet();
        screeningFragment.reUpdateFile();
    }

    //这里写了个内部类，专门用来实现广播接收器
    private class BroadcastReceiverListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //通过intent.getAction（）来获取我们发送广播中的唯一标识符,来保证接受的唯一性
            if (intent.getAction().equals("com.norlevo.childhealth.module.edit")) {
                bottomNavigation.showBottomView();
                // 刷新fragment
                switchFragment();
            }
        }
    }
}
