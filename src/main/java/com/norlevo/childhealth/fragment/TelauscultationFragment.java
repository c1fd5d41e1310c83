package com.norlevo.childhealth.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.message.PushAgent;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.DoctorRemoteRecordActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.adapter.TelausculationItemAdapter;
import com.norlevo.childhealth.model.PageInfoBean;
import com.norlevo.childhealth.model.ReportBean;
import com.norlevo.childhealth.model.VoiceBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.util.UiUtil;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TelauscultationFragment extends Fragment implements OnRefreshListener, OnLoadMoreListener {

    protected final static String TAG = "TelauscultationFragment";
    private View thisView;
    private SwipeToLoadLayout swipeToLoadLayout;
    private final int visibleThreshold = 5;

    private SwipeRecyclerView recyclerView;
    private int previousTotalItemCount = 0;
    private boolean loading = true;
    /** Set while a load-more request, from the pull-up or from the scroll listener, is on its way. */
    private boolean loadingMore = false;

    private final List<ReportBean> reportList = new ArrayList<>();
    private TelausculationItemAdapter adapter;
    private final Gson gson = new Gson();
    private PageInfoBean pageInfoBean = new PageInfoBean();
    private View noDataView;

    @Override
    public void onLoadMore() {
        initData(1);
    }

    @Override
    public void onRefresh() {
        pageInfoBean = new PageInfoBean();
        reportList.clear();
        // The list is told at once; a scroll before the new rows come would otherwise ask for rows
        // that are gone.
        adapter.notifyDataSetChanged();
        previousTotalItemCount = 0;
        initData(2);
    }

    private boolean loadData = false;
    Handler loadDataHandle = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (!loadData) {
                initData(0);
            }
        }
    };

    public void loadDataOnNet() {
        loadDataHandle.sendEmptyMessageDelayed(0, 500);
    }

    public interface OnItemClickListener {
        void OnBadgeItemClick();
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public OnItemClickListener itemClickListener;

    public TelauscultationFragment() {
    }

    @SuppressLint("HandlerLeak")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        thisView = inflater.inflate(R.layout.telauscultation_fragment, container, false);
        initView();
        initData(0);
        return thisView;
    }

    public void reloadBadgeData() {
        reportList.clear();
        adapter.notifyDataSetChanged();
        pageInfoBean = new PageInfoBean();
        previousTotalItemCount = 0;
        initData(0);
    }

    private void initData(final int requestCode) {
        // Both load-more paths ask for the next page; while one is on its way the page number has
        // not moved on yet, so the other would fetch the same page again.
        if (requestCode == 1) {
            if (loadingMore) {
                return;
            }
            loadingMore = true;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("pageNum", pageInfoBean.getPageNum());
        HttpUtil.doAsynchronousPost(getActivity(), AllUrl.doctorRemoteListV2(), map, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject data) throws JSONException {
                JSONObject json = data.getJSONObject("data");
                pageInfoBean = gson.fromJson(json.getString("pageInfo"), PageInfoBean.class);
                pageInfoBean.setPageNum(pageInfoBean.getPageNum() + 1);
                List<ReportBean> list = gson.fromJson(json.getString("dataList"), new TypeToken<List<ReportBean>>() {
                }.getType());
                // The rows are added on the main thread, by the handler, just before it redraws the list.
                getDataSuccessHandler.obtainMessage(requestCode, list).sendToTarget();
            }

            @Override
            public void onFailure() {
                getDataSuccessHandler.sendEmptyMessage(requestCode);
            }
        });
    }

    @SuppressLint("HandlerLeak")
    Handler getDataSuccessHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            loadData = true;
            if (msg.obj != null) {
                reportList.addAll((List<ReportBean>) msg.obj);

                ArrayList<Integer> telauscultationDatas = FunctionMainActivity.unUnreadDB.getTelauscultationDatas();
                for (ReportBean report :reportList) {
                    for (Integer item:telauscultationDatas) {
                        if (item == report.getId()) {
                            report.setBadgeValue(1);
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
            if (msg.what == 1) {
                loadingMore = false;
                swipeToLoadLayout.setLoadingMore(false);
            } else if (msg.what == 2) {
                swipeToLoadLayout.setRefreshing(false);
            }
            if (msg.what == 0) {
                recyclerView.smoothScrollToPosition(0);
            }
            swipeToLoadLayout.setLoadMoreEnabled(!pageInfoBean.isLastPage());
            showNoDataView();
        }
    };

    private void showNoDataView() {
        if (reportList.size() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            swipeToLoadLayout.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            swipeToLoadLayout.setVisibility(View.VISIBLE);
        }

    }

    private void initView() {
        View navigationView = thisView.findViewById(R.id.top_navigation_layout);
        navigationView.findViewById(R.id.navigation_back_im).setVisibility(View.GONE);
        ((TextView) navigationView.findViewById(R.id.navigation_title_tv)).setText(R.string.telauscultation);

        noDataView = thisView.findViewById(R.id.no_data_view);
        swipeToLoadLayout = thisView.findViewById(R.id.swipeToLoadLayout);
        swipeToLoadLayout.setOnRefreshListener(this);
        swipeToLoadLayout.setOnLoadMoreListener(this);
        recyclerView = thisView.findViewById(R.id.swipe_target);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setSwipeMenuCreator(mSwipeMenuCreator);
        recyclerView.setOnItemMenuClickListener(mItemMenuClickListener);

        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new TelausculationItemAdapter(getActivity(), reportList);
        recyclerView.setAdapter(adapter);

        adapter.setmItemClickListener(position -> {
            Intent intent = new Intent(getActivity(), DoctorRemoteRecordActivity.class);
            ReportBean data = reportList.get(position);
            if (data.getBadgeValue() == 1) {
                data.setBadgeValue(0);
                FunctionMainActivity.unUnreadDB.deleteTelauscultationData(data.getId());
                int badge = FunctionMainActivity.unUnreadDB.getTelauscultationDataCount() + ((FunctionMainActivity.unUnreadDB.getDoctorFansWaitDataCount() > 0) ? 1 : 0);
                PushAgent.getInstance(getActivity()).setBadgeNum(badge);

                if (itemClickListener != null) {
                    itemClickListener.OnBadgeItemClick();
                }
            }

            intent.putExtra("reportInfo", data);
            intent.putExtra("from", 3);
            startActivityForResult(intent, 15);
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    int visibleItemCount = recyclerView.getLayoutManager().getChildCount();
                    int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                    int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    //上拉刷新
                    if (loading) {
                        if (totalItemCount > previousTotalItemCount) {
                            loading = false;
                            previousTotalItemCount = totalItemCount;
                        }
                    }

                    if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                        initData(1);
                        loading = true;
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 15 && resultCode == Activity.RESULT_OK && data != null) {
            int id = data.getIntExtra("id", 0);
            if (id > 0) {
                for (int i = 0; i < reportList.size(); i++) {
                    if (reportList.get(i).getScreenId() == id) {
                        reportList.remove(i);
                        adapter.notifyDataSetChanged();
                        showNoDataView();
                        break;
                    }
                }
            }
        }
    }

    private final OnItemMenuClickListener mItemMenuClickListener = (menuBridge, adapterPosition) -> {
        menuBridge.closeMenu();
        int direction = menuBridge.getDirection(); // 左侧还是右侧菜单。
        int menuPosition = menuBridge.getPosition(); // 菜单在RecyclerView的item中的Position。

        if (direction == SwipeRecyclerView.RIGHT_DIRECTION && menuPosition == 0) {

            Log.i(TAG, "删除");

            UiUtil.showConfirmationDismissOnTouchOutsideView(getActivity(), "", getString(R.string.sure_delete_screening_record), getString(R.string.delete), () -> actionDeleteRecord(adapterPosition));
        }
    };

    private void actionDeleteRecord(int position) {
        ReportBean record = reportList.get(position);
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("id", record.getId());
        HttpUtil.doAsynchronousPost(getActivity(), AllUrl.doctorRemoteDel(), paramsMap, data -> {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    UiUtil.hintShow(getActivity(), R.string.delete_success, Toast.LENGTH_SHORT);
                    // The list may have been reloaded while the request was on its way, so the row
                    // is found again by its id.
                    for (int i = 0; i < reportList.size(); i++) {
                        if (reportList.get(i).getId() == record.getId()) {
                            deleteFile(i);
                            reportList.remove(i);
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    showNoDataView();
                });
        });
    }

    private void deleteFile(int position) {
        for (VoiceBean item : reportList.get(position).getVoiceList()) {
            String[] fileinfo = item.getVoiceUrl().split("/");
            String filename = fileinfo[fileinfo.length - 1];
            String filePath = FunctionMainActivity.userSoundFolderPath + filename;
            File file = new File(filePath);
            if (file.exists()) {
                boolean isDelete = file.delete();
                if (isDelete)
                    Log.e(TAG, "delete success");
            }
        }
    }

    private SwipeMenuCreator mSwipeMenuCreator = (leftMenu, rightMenu, viewType) -> {
        DisplayMetrics dm = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;

        SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
        deleteItem.setBackground(AppCompatResources.getDrawable(requireActivity(), R.color.seek_doctor_help)).setImage(R.mipmap.delete_red);
        int width = (int) (48 * density);
        deleteItem.setHeight(width).setWidth(width);
        rightMenu.addMenuItem(deleteItem);
    };

    @Override
    public void onDestroy() {
        loadDataHandle.removeMessages(0);
        super.onDestroy();
    }
}
