/*
 * Shows a paged list of family members, with pull-to-refresh, load-more and add or edit screens.
 * getMemberListData posts the current page number and appends the returned members to memberList,
 * the same list the adapter was given. It then sends the caller's flag to
 * getMemberDataSuccessHandle on the main thread. The handler updates the empty view and the
 * adapter, stops the refresh or load-more spinner the flag names, and turns load-more off on the
 * last page. Results from the add and edit screen come back under request code 13. The activity
 * registers with the network monitor in onStart and unregisters in onDestroy.
 */
package com.norlevo.childhealth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.adapter.MemberAddAdapter;
import com.norlevo.childhealth.model.MemberBean;
import com.norlevo.childhealth.model.PageInfoBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.util.NetWorkHandler;
import com.norlevo.childhealth.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberActivity extends BaseActivity {
	
    protected static final String TAG = "MemberActivity";
    protected Activity thisActivity = this;
    
    private RecyclerView memberRecylerView;
    private View noDataView;
    private SwipeToLoadLayout swipeToLoadLayout;
    
    /**
     * The adapter holds this same list, so every change here must be followed by a notify call.
     */
    private final ArrayList<MemberBean> memberList = new ArrayList<MemberBean>();
    private MemberAddAdapter adapter;
    private NetWorkHandler netWorkHandler;
    
    // 分页信息
    private PageInfoBean pageInfoBean = new PageInfoBean();
    private final Gson gson = new Gson();
 
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
        setContentView(R.layout.activity_member_add);
        initView();
        // 获取家庭成员列表
        getMemberListData(0);
        netWorkHandler = new NetWorkHandler(thisActivity);
    }
    
    /**
     *  获取家庭成员列表信息
     */
    private void getMemberListData(int getDataFlage) {
        // pageNum comes from the last reply. If the server reports pageNum 1, the stored value
        // becomes 2, so the next load-more asks for page 2.
        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("pageNum", pageInfoBean.getPageNum());
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.customerFamilyMemberList(), paramsMap,
                new HttpUtil.HttpUtilRequestCallback() {
                    @Override
                	public void onSuccess(JSONObject jsonObject) {
						try {
							JSONObject jsonDataObject = jsonObject.getJSONObject("data");
							
							// The whole object is replaced, including the last-page flag the
							// handler reads.
							pageInfoBean = gson.fromJson(jsonDataObject.getString("pageInfo"), PageInfoBean.class);
							pageInfoBean.setPageNum(pageInfoBean.getPageNum() + 1);
							    
							List<MemberBean> newMembers = gson.fromJson(jsonDataObject.getString("dataList"),
							        new TypeToken<List<MemberBean>>() {}.getType());
							// Results are appended; refresh and add clear the list first, so they
							// start from page one.
							memberList.addAll(newMembers);
							// The flag comes back as msg.what, which tells the handler which
							// spinner to stop: 0 for the first load and after an add, 1 for
							// load-more, 2 for refresh.
							getMemberDataSuccessHandle.sendEmptyMessage(getDataFlage);
						} catch (JSONException e) {
							// A reply without the expected fields ends as a failure does.
							onFailure();
						}
                    }
                    
                    @Override
                    public void onFailure() {
                        // A failure sends the same message, so the spinner still stops. The list
                        // and page info stay unchanged, so the next load-more asks for the same
                        // page again.
                        getMemberDataSuccessHandle.sendEmptyMessage(getDataFlage);
                    }
                });
    }
    
    @SuppressLint("HandlerLeak")
    Handler getMemberDataSuccessHandle = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            showNoDataView();
            adapter.notifyDataSetChanged();
            switch (msg.what) {
                case 1://加载更多
                    swipeToLoadLayout.setLoadingMore(false);
                    break;
                case 2://刷新数据
                    swipeToLoadLayout.setRefreshing(false);
                    break;
                default:
                    break;
            }
            // After a failure this uses the previous page info, so load-more stays in the state it
            // was in.
            swipeToLoadLayout.setLoadMoreEnabled(!pageInfoBean.isLastPage());
        }
    };
    
    /**
     * The list and the empty view are always shown one at a time, chosen by whether memberList has
     * any entries.
     */
    private void showNoDataView() {
        if (memberList.isEmpty()) {
            memberRecylerView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        } else {
            memberRecylerView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
        }
    }
    
    /**
     * 初始化view
     */
    private void initView() {
        
        //标题 
        ImageView navigationBackIm = findViewById(R.id.navigation_back_im);
        navigationBackIm.setOnClickListener(v -> {
        	Util.delayEnabled(thisActivity, navigationBackIm);
        	finish();
        });
        
        TextView navigationTitleTv = findViewById(R.id.navigation_title_tv);
        navigationTitleTv.setText(R.string.family_member);
        
        TextView navigationEditTv = findViewById(R.id.navigation_edit_tv);
        navigationEditTv.setVisibility(View.VISIBLE);
        navigationEditTv.setText(R.string.member_add);
        
        noDataView = findViewById(R.id.no_data_view);
        swipeToLoadLayout = findViewById(R.id.swipeToLoadLayout);
        memberRecylerView = findViewById(R.id.swipe_target);
        
        // 滑动刷新
        swipeToLoadLayout.setOnRefreshListener(() -> {
            // The page info must be reset before the request, because getMemberListData reads
            // pageNum from it. The list is cleared so the first page is not appended to old rows,
            // and the adapter told at once, so the list can be scrolled while the reply is awaited.
            pageInfoBean = new PageInfoBean();
            memberList.clear();
            adapter.notifyDataSetChanged();
            getMemberListData(2);
        });
        
        // 加载更多
        swipeToLoadLayout.setOnLoadMoreListener(() -> {
            // No reset here: the request uses the pageNum stored after the last successful reply.
            getMemberListData(1);
        });
        
        // 添加成员
        navigationEditTv.setOnClickListener(v -> {
        	Util.delayEnabled(thisActivity, navigationEditTv);
        	Intent intent = new Intent(thisActivity, MemberAddEditActivity.class);
        	intent.putExtra("isEdit", false);
        	// Add and edit share request code 13; onActivityResult tells them apart by the
        	// isDelete and isEdit extras.
        	startActivityForResult(intent,13);
        });
        
        memberRecylerView.setItemAnimator(new DefaultItemAnimator());
        //添加移除动画时间
        memberRecylerView.getItemAnimator().setAddDuration(100);
        memberRecylerView.getItemAnimator().setRemoveDuration(0);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(thisActivity);
        memberRecylerView.setLayoutManager(linearLayoutManager);
        adapter = new MemberAddAdapter(thisActivity, memberList);
        memberRecylerView.setAdapter(adapter);
        adapter.setOnItemClickListener(position -> {
	  	    // Positions at or past the end of the list are ignored.
	  	    if (position >= memberList.size()){
	  	    	return;
	  	    }
			MemberBean memberBean = memberList.get(position);
			Intent intent = new Intent(thisActivity, MemberAddEditActivity.class);
			intent.putExtra("member", memberBean);
	    	intent.putExtra("isEdit", true);
	    	startActivityForResult(intent,13);
	    });
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// A result without data is ignored. resultCode is not checked, so any returned intent is
    	// acted on.
    	if (requestCode == 13 && data != null) {
    		boolean isDelete = data.getBooleanExtra("isDelete", false);
    		if(isDelete){
    			// With the default of -1 and no matching id, the loop ends without changing the
    			// list.
    			int id = data.getIntExtra("id",-1);
    			for (int i = 0; i < memberList.size(); i++) {
    				MemberBean memberBean = memberList.get(i);
    	        	if (memberBean.getId() == id){
    	        		// Breaking right after the removal stops the loop from reading indexes
    	        		// that shifted.
    	        		memberList.remove(memberBean);
    	        		adapter.notifyDataSetChanged();      	        		
    	        		showNoDataView();
    	        		break;
    	        	}
    			} 
    		}else{
    			boolean isEdit = data.getBooleanExtra("isEdit", false);
    			MemberBean memberBean = data.getParcelableExtra("member");
    			if (isEdit){
    				// 修改数据
    	        	for (int i = 0; i < memberList.size(); i++) {
    	        		 MemberBean dataBean = memberList.get(i);
    	        		 if (memberBean.getId() == dataBean.getId()){
    	        			// An edited member replaces its row in place, and only that row is
    	        			// redrawn; no request is made.
    	        			memberList.set(i, memberBean);
    	        			adapter.notifyItemChanged(i);
    	        			break;
    	        		 }
    	        	}
    			} else {
    				// 添加数据
    		    	memberList.clear();
    		    	// A new member is not inserted locally. The list is reloaded from a fresh page
    		    	// info with flag 0, which stops neither spinner.
    		    	adapter.notifyDataSetChanged();
    		    	pageInfoBean = new PageInfoBean();
    		    	getMemberListData(0);
    			}
    		}
    	}
   	}
    
	@Override
	protected void onDestroy() {
		// 去网络管理器那里移除掉
		NetWorkMonitorManager.getInstance().unregister(thisActivity);
       	// Drops a pending offline message, so it cannot fire after the activity is destroyed.
       	netWorkHandler.removeMessages(0);
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// 向网络管理器那里注册 当前Activity
		NetWorkMonitorManager.getInstance().register(thisActivity);
	}
	
	/**
	 * 网络状态变化
	 */
	public void onNetWorkStateChange(NetWorkState netWorkState){
		Log.i("TAG", "onNetWorkStateChange >>> :" + netWorkState.name());
		// Losing the network posts message 0 after one second; any other state posts message 1 at
		// once.
		if (netWorkState == NetWorkState.NONE) {
			// 断网处理
			netWorkHandler.sendEmptyMessageDelayed(0, 1000);
		} else {
			// 联网处理
            netWorkHandler.sendEmptyMessage(1);
		}
	}
}
