/*
 * Shows health-science articles in tabs, one per category fetched from the server, each backed by
 * an ArticleListFragment. onCreateView inflates the layout, sets up the tab bar and pager, then
 * requests the categories. The network callback parses the list and hands it to a main-looper
 * handler, which fills titleBeans, tabFragments and pagesList in the same order and attaches the
 * pager adapter once. loadDataOnNet schedules a retry after 500 ms that sends a new request only
 * if no answer has yet arrived, using the shared loadData flag.
 */
package com.norlevo.childhealth.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.model.ArticleBean;
import com.norlevo.childhealth.model.ScienceTitleBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FamilyScienceFragment extends Fragment {
    
    protected static final String TAG = FamilyScienceFragment.class.getSimpleName();

    protected View thisView;

    private final ArrayList<ScienceTitleBean> titleBeans = new ArrayList<>();
    private ViewPager viewPager;
    /**
     * One Gson instance is reused for every response.
     */
    private final Gson gson = new Gson();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // 引用 science_fragment 布局
        thisView = inflater.inflate(R.layout.science_fragment, container, false);
        init();
        initTitleData();
        return thisView;
    }

    public void loadDataOnNet() {
        // If categories have arrived within 500 ms, the delayed message does nothing.
        loadDataHandle.sendEmptyMessageDelayed(0,500);
    }

    @Override
    public void onDestroy() {
        // Drops a pending retry so it cannot fire after the fragment is destroyed.
        loadDataHandle.removeMessages(0);
        super.onDestroy();
    }

    //延迟后若数据尚未加载则重新请求
    Handler loadDataHandle = new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // loadData turns true only when a response arrives, so a request still in flight or
            // one that never answered leads to a second request.
            if(!loadData){
                initTitleData();
            }
        }
    };

    /**
     * Set only by the response callback and never reset, so once any answer arrives retries stop
     * for the rest of the fragment's life.
     */
    private boolean loadData = false;
    /**
     * Synchronized on the fragment, so two callers cannot start a request at the same moment; it
     * does not stop a later call from sending another.
     */
    synchronized public void initTitleData(){
        Map<String, String> params = new HashMap<>();
        //获取科普信息类别数据
        String url = AllUrl.healthScienceTypeListAll();
        HttpUtil.doAsynchronousPost(getActivity(), url, params, object -> {
            // Set before parsing, so even an answer that fails to parse stops later retries.
            loadData = true;
            JSONObject objData = object.getJSONObject("data");

            // TypeToken keeps the generic List<ScienceTitleBean> type that Gson needs; getString
            // returns the array's JSON text for Gson to parse.
            Type listType = new TypeToken<List<ScienceTitleBean>>() {}.getType();
            String sResult = objData.getString("dataList");
            List<ScienceTitleBean> beans = gson.fromJson(sResult, listType);

            // The lists and the adapter are set through the main-looper handler, because the
            // adapter reads the lists and view changes must run on the main thread.
            getTitleSuccessHandler.obtainMessage(0, beans).sendToTarget();
        });
    }


    private TabLayout tabLayout = null;
    /**
     * tabFragments and pagesList are indexed in step with titleBeans, one entry per category.
     */
    private final ArrayList<ArticleListFragment> tabFragments = new ArrayList<>();
    private final ArrayList<ArrayList<ArticleBean>> pagesList = new ArrayList<>();

    /**
     * 获取类别成功后设置ViewPager适配器
     * */
    Handler getTitleSuccessHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Only the first answer builds the pager, and only while the fragment is attached: a
            // retry answered after the pager is built would rebuild the lists under it.
            if (!isAdded() || viewPager.getAdapter() != null) {
                return;
            }
            // Cleared before refilling so the three lists keep the same length and order.
            titleBeans.clear();
            pagesList.clear();
            tabFragments.clear();

            titleBeans.addAll((List<ScienceTitleBean>) msg.obj);
            for (int i = 0; i < titleBeans.size(); i++) {
                ScienceTitleBean titleBean = titleBeans.get(i);
                // Each tab fragment gets its position and its category's type id.
                tabFragments.add(ArticleListFragment.newInstance(i, titleBean.getTypeId()));
                ArrayList<ArticleBean> articleBeans = new ArrayList<>();
                pagesList.add(articleBeans);
            }

            // The adapter is built once per pager, using the activity's fragment manager.
            MyViewPagerAdapter adapter = new MyViewPagerAdapter(requireActivity().getSupportFragmentManager());
            viewPager.setAdapter(adapter);
            // setupWithViewPager makes the tabs follow the adapter's page count and titles.
            if (tabLayout != null) {
                tabLayout.setupWithViewPager(viewPager);
            }
        }
    };

    /**
     * 界面初始化
     * */
    private void init() {
        ImageView imageView = thisView.findViewById(R.id.navigation_back_im);
        // Hidden, as this top-level page has nowhere to go back to.
        imageView.setVisibility(View.INVISIBLE);

        TextView titleTv = thisView.findViewById(R.id.navigation_title_tv);
        titleTv.setText(R.string.science);

        tabLayout = thisView.findViewById(R.id.tab_layout);
        viewPager = thisView.findViewById(R.id.tab_viewpager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.e(TAG, "onPageSelected:" + position);
                // The position must exist in tabFragments, which holds only while categories are
                // loaded.
                tabFragments.get(position).showNoDataView();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.e(TAG, "onTabSelected:" + tab.getId());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Scrollable mode lets many categories fit in a row wider than the screen.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    /**
     * ViewPager的适配器
     * */
    final class MyViewPagerAdapter extends FragmentPagerAdapter {

        public MyViewPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        public MyViewPagerAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return tabFragments.get(position);
        }

        @Override
        public int getCount() {
            return tabFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titleBeans.get(position).getTypeName();
        }

    }

}
