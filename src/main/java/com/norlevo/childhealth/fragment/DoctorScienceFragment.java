/*
 * Shows science articles in tabs: a local "my" tab with type id 0 comes first, then one tab per
 * category fetched from the server. onCreateView builds the views and starts the category request.
 * The network callback parses the categories and posts them to getTitleSuccessHandler, which
 * rebuilds titleBeans, tabFragments and pagesList in step on the main thread and then attaches the
 * pager adapter, which reads them by index. When a tab reports an article id and type id, that
 * article is removed from the "my" tab and from the first other tab of that type; a successful add
 * result refreshes the same two kinds of tab. loadDataOnNet schedules a delayed retry that runs
 * only while no categories have been applied.
 */
package com.norlevo.childhealth.fragment;

import android.content.Intent;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.ArticleAddActivity;
import com.norlevo.childhealth.model.ArticleBean;
import com.norlevo.childhealth.model.ScienceTitleBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DoctorScienceFragment extends Fragment{
	protected static final String TAG = "DoctorScienceFragment";

	/**
	 * Tab titles, index-aligned with tabFragments and pagesList; index 0 is always the local "my"
	 * entry.
	 */
	private final ArrayList<ScienceTitleBean> titleBeans = new ArrayList<>();
	private final Gson gson = new Gson();
	private int currentPage = 0;
	private TabLayout tabLayout = null;
	private ViewPager viewPager;
	/**
	 * Static, so it is shared by every instance of this fragment; it is cleared and refilled on
	 * each category load, and the adapter and page listener index it by pager position.
	 */
	public static ArrayList<ArticleListFragment> tabFragments = new ArrayList<>();

	private final ArrayList<ArrayList<ArticleBean>> pagesList=new ArrayList<>();
	protected View thisView;
	/**
	 * Becomes true once categories are applied, after which loadDataHandle stops asking for them
	 * again.
	 */
	private boolean loadData=false;

	/**
	 * Bound to the looper of the thread that creates the fragment; each message re-requests the
	 * categories unless they have already been applied.
	 */
	Handler loadDataHandle = new Handler(Looper.myLooper()){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(!loadData){
				initTitleData();
			}
		}
	};

	Handler getTitleSuccessHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The lists are built here, on the main thread, only for a pager that has no adapter yet:
			// a reload answered after the pager is built leaves it alone, and so does an answer that
			// comes after the fragment is gone.
			if (!isAdded() || viewPager.getAdapter() != null) {
				return;
			}
			loadData=true;
			// This local entry is added before the server list, so server category i lands at tab
			// i + 1; with three categories the tabs are 0 to 3.
			ScienceTitleBean bean = new ScienceTitleBean();
			bean.setTypeId(0);
			bean.setSelect(true);
			bean.setTypeName(getString(R.string.my));
			// All three lists are cleared together so that they stay the same length and aligned
			// by position.
			titleBeans.clear();
			tabFragments.clear();
			pagesList.clear();
			currentPage = 0;
			titleBeans.add(bean);
			titleBeans.addAll((List<ScienceTitleBean>) msg.obj);
			for (int i = 0; i < titleBeans.size(); i++) {
				ArticleListFragment articleListFragment = ArticleListFragment.newInstance(i,titleBeans.get(i).getTypeId());
				tabFragments.add(articleListFragment);
				// The search starts at 1 because tab 0 has already been handled, and break stops
				// at the first tab whose type matches.
				articleListFragment.setItemClickListener((articleId, typeId) -> {
					tabFragments.get(0).deleteItem(articleId);
					for (int j = 1; j < titleBeans.size(); j++) {
						ArticleListFragment fragment=tabFragments.get(j);
						if(fragment.mTypeId==typeId){
							fragment.deleteItem(articleId);
							break;
						}
					}
				});
				pagesList.add(new ArrayList<>());
			}
			// The adapter reads the lists as soon as it is attached, so it comes after them.
			final MyViewPagerAdapter adapter = new MyViewPagerAdapter(getActivity().getSupportFragmentManager());
			viewPager.setAdapter(adapter);
			// Tab labels come from the adapter's getPageTitle, so this must follow setAdapter.
			tabLayout.setupWithViewPager(viewPager);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		thisView = inflater.inflate(R.layout.science_fragment, container, false);		
		initView();
		initTitleData();
		return thisView;
	}

	/**
	 * Posts an empty parameter map and reads the categories from data.dataList in the reply.
	 */
	private void initTitleData(){
		HashMap<String, Object> map = new HashMap<>();
		HttpUtil.doAsynchronousPost(getActivity(), AllUrl.healthScienceTypeListAll(), map, object -> {
            JSONObject dataJSONObject = object.getJSONObject("data");
                    List<ScienceTitleBean> list = gson.fromJson(dataJSONObject.getString("dataList"), new TypeToken<List<ScienceTitleBean>>() {
                    }.getType());
            // The lists change on the main thread, where the adapter reads them.
            getTitleSuccessHandler.obtainMessage(0, list).sendToTarget();
        });
	}

	/**
	 * Each call queues another message after 500 ms; once loadData is true the handler ignores
	 * them, and onDestroy drops any still pending.
	 */
	public void loadDataOnNet(){
		loadDataHandle.sendEmptyMessageDelayed(0,500);
	}

	//清除handler
	@Override
	public void onDestroy() {
		// Pending retries are dropped so initTitleData cannot run after the fragment is destroyed;
		// getTitleSuccessHandler is not cleared here and relies on its own isAdded check instead.
		loadDataHandle.removeMessages(0);
		super.onDestroy();
	}

	private void initView() {
		ImageView backIv=thisView.findViewById(R.id.navigation_back_im);
		backIv.setVisibility(View.INVISIBLE);
		TextView titleTv=thisView.findViewById(R.id.navigation_title_tv);
		titleTv.setText(R.string.science);
		
		tabLayout = thisView.findViewById(R.id.tab_layout);
		viewPager = thisView.findViewById(R.id.tab_viewpager);

		ImageView addHealthScienceIv=thisView.findViewById(R.id.science_add_img);
		addHealthScienceIv.setVisibility(View.VISIBLE);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			/**
			 * 滑动过程中实时的回调 position 当前页面，及你点击滑动的页面
			 * positionOffset 当前页面偏移的百分比
			 * positionOffsetPixels 当前页面偏移的像素位置
			 */
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			/**
			 * position 产看的页面
			 */
			@Override
			public void onPageSelected(int position) {
				Log.e(TAG, "onPageSelected:" + position);
				// The position is used directly as an index into tabFragments, which matches the
				// adapter's order.
				ArticleListFragment articleListFragment = tabFragments.get(position);
				articleListFragment.showNoDataView();
			}

			/**
			 * state 三种状态 0空闲、1滑动、2滑动后固定
			 */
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
		// Scrollable mode lets the tab strip fit any number of categories returned by the server.
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		ImageView add_science_iv = thisView.findViewById(R.id.science_add_img);
		add_science_iv.setOnClickListener(v -> {
			Util.delayEnabled(requireActivity(),add_science_iv);
			Intent intent=new Intent(getActivity(), ArticleAddActivity.class);
			// The whole title list, including the local "my" entry, is sent as JSON; request code
			// 24 is matched in onActivityResult.
			intent.putExtra("titles",gson.toJson(titleBeans));
			startActivityForResult(intent,24);
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 发布成功后刷新“我的”和文章所属类别的列表
		if (requestCode == 24 && resultCode == android.app.Activity.RESULT_OK && data != null) {
			int typeId = data.getIntExtra("id", 0);
			for (ArticleListFragment fragment : tabFragments) {
				// Tab 0 always has type 0, so it is always refreshed; if the result has no "id"
				// extra the default is 0, and only tabs of type 0 refresh.
				if (fragment.mTypeId == 0 || fragment.mTypeId == typeId) {
					fragment.refresh();
				}
			}
		}
	}

	/**
	 * Serves pages from the shared tabFragments list and titles from titleBeans, so their sizes
	 * must stay equal; it is created with the activity's fragment manager.
	 */
	final class MyViewPagerAdapter extends FragmentPagerAdapter {
		public MyViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public MyViewPagerAdapter(FragmentManager fm, int behavior) {
			super(fm, behavior);
		}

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
