/*
 * Shows a family's screening records as a paged, swipeable list, filtered by one member or by all
 * members and by an optional date range. onCreateView builds the views and asks the server for the
 * member list. That reply puts an "all" entry with id 0 at the front, picks it when nothing is
 * selected yet, starts the first page load and fills the spinner. Each page reply goes through
 * getDataSuccessHandler on the main thread, which appends rows, tracks which rows can still be
 * edited and schedules redraws for when their edit windows close. Swipe menus, activity results
 * and four app broadcasts all lead back to clearData plus initData or to a member refetch.
 */
package com.norlevo.childhealth.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.icu.text.SimpleDateFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.core.date.DateUtil;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FamilyEditPneumoniaScreeningActivity;
import com.norlevo.childhealth.activity.FamilyScreeningRecordActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.MemberAddEditActivity;
import com.norlevo.childhealth.adapter.RecordItemAdapter;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.model.DoctorBean;
import com.norlevo.childhealth.model.MemberBean;
import com.norlevo.childhealth.model.PageInfoBean;
import com.norlevo.childhealth.model.ReportBean;
import com.norlevo.childhealth.model.VoiceBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;
import com.norlevo.childhealth.widget.DateScrollerDialog;
import com.norlevo.childhealth.widget.data.Type;
import com.norlevo.childhealth.widget.listener.OnDateSetListener;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.angmarch.views.NiceSpinner;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyRecordFragment extends Fragment {

    protected static final String TAG = FamilyRecordFragment.class.getSimpleName();
    protected View thisView;
    private SwipeToLoadLayout swipeToLoadLayout;
    private TextView startTimeTv;
    private TextView endTimeTv;
    private TextView memberAddTv;
    private NiceSpinner niceSpinner;

    /**
     * Distance from the end, in rows, at which the scroll listener asks for the next page. With 20
     * items, 8 on screen and the first visible at 7, 20 - 8 = 12 <= 7 + 5, so a load starts.
     */
    private final int visibleThreshold = 5;
    /**
     * Item count recorded once the scroll listener sees a load has landed; clearData resets it to
     * 0 so the first page counts as growth.
     */
    private int previousTotalItemCount = 0;
    /**
     * Gate for the scroll listener only. It is set after asking for more and cleared when the item
     * count grows past previousTotalItemCount.
     */
    private boolean loading = true;
    /** Set while a load-more request, from the pull-up or from the scroll listener, is on its way. */
    private boolean loadingMore = false;
    /**
     * Start and end of the date range, in milliseconds, that the date dialog opens at. onDateSet
     * updates them.
     */
    private long mLastTime = System.currentTimeMillis();
    private long mLastFinishTime = System.currentTimeMillis();

    /**
     * Null means no receiver is registered; registerBoradcastReceiver and onDestroy both rely on
     * this.
     */
    private BroadcastReceiverListener receiverListener;
    private final List<ReportBean> reportList = new ArrayList<>();
    /**
     * 100 × 365 days in milliseconds, leap days ignored. The 100L makes the product a long, so it
     * cannot overflow int. It bounds the date dialog on both sides of now.
     */
    private static final long HUNDRED_YEARS = 100L * 365 * 1000 * 60 * 60 * 24L;
    private RecordItemAdapter adapter;
    /**
     * Produces the yyyy-MM-dd text shown in the time fields, which initData later sends as
     * startDate and endDate.
     */
    private final SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /**
     * Holds the page to ask for next. Each reply replaces it with the server's page info plus one,
     * and clearData swaps in a fresh instance.
     */
    private PageInfoBean pageInfoBean = new PageInfoBean();
    private final Gson gson = new Gson();

    private List<DoctorBean> doctorList = new ArrayList<>();
    /**
     * Server members with the synthetic "all" entry at index 0. Spinner positions index straight
     * into this list.
     */
    private List<MemberBean> memberList = new ArrayList<>();

    /**
     * Member whose records are shown; id 0 stands for all members. It stays null until the first
     * member reply, and initData refuses to run until then.
     */
    private MemberBean currentBean;
    /**
     * Names in the same order as memberList, so a spinner position maps to the same member.
     */
    private final List<String> members = new ArrayList<>();
    /**
     * Becomes true once a member reply has reached the spinner; after that, loadDataOnNet no
     * longer refetches members.
     */
    private boolean loadData = false;
    /**
     * Rows of screenType 1 whose edit limit is still ahead, in arrival order. Only the last
     * entry's limit decides when the next redraw happens.
     */
    private ArrayList<ReportBean> canEditList = new ArrayList<>();

    /**
     * The fetch runs 500 ms later, and only if no member reply has been handled yet.
     */
    public void loadDataOnNet() {
        loadDataHandle.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * Bound to the looper of the thread that creates the fragment, so initMemberData is called
     * from that thread.
     */
    Handler loadDataHandle = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!loadData) {
                initMemberData();
            }
        }
    };
    /**
     * Runs on the main thread after each member reply. An empty list hides the spinner and empties
     * the records. Otherwise the spinner is refilled and the current selection kept.
     */
    Handler getMemberDataSuccessHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadData = true;
            if (memberList.isEmpty()) {
                niceSpinner.setVisibility(View.GONE);
                memberAddTv.setVisibility(View.GONE);
                reportList.clear();
                canEditList.clear();
                adapter.notifyDataSetChanged();
            } else {
                members.clear();
                for (MemberBean member : memberList) {
                    members.add(member.getName());
                }
                niceSpinner.setGravity(Gravity.END);
                niceSpinner.attachDataSource(members);
                if (currentBean != null) {
                    // indexOf relies on MemberBean's equals. A member no longer in the list, for
                    // example after a delete broadcast, falls back to the "all" entry at index 0.
                    int selectedIndex = memberList.indexOf(currentBean);
                    if(selectedIndex == -1){
                        currentBean = memberList.get(0);
                        niceSpinner.setSelectedIndex(0);
                    } else {
                        niceSpinner.setSelectedIndex(selectedIndex);
                    }
                }
                niceSpinner.setVisibility(View.VISIBLE);
                memberAddTv.setVisibility(View.GONE);
            }
        }
    };
    /**
     * msg.what is the loadWhat passed to initData: 0 for a first or filter load, 1 for load-more,
     * 2 for pull-to-refresh. msg.obj holds the page's rows, or null when the request failed.
     */
    Handler getDataSuccessHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null) {
                List<ReportBean> list = (List<ReportBean>) msg.obj;
                reportList.addAll(list);

                for(ReportBean bean : list){
                    // DateUtil.compare above 0 means the edit limit is later than now. The same
                    // test decides whether the swipe menu shows an edit button.
                    if(DateUtil.compare(DateUtil.parse(bean.getCanEditLastTimeLimit()), new Date()) > 0
                        && bean.getScreenType() == 1
                    ){
                        canEditList.add(bean);
                    }
                }
            }
            // Checked after the append, so the hint appears only when no page at all has produced
            // rows.
            if (reportList.isEmpty()) {
                UiUtil.hintShow(getActivity(), R.string.no_data, Toast.LENGTH_SHORT);
            }
            adapter.notifyDataSetChanged();
            // Only the spinner that started the request is stopped. Clearing loadingMore here lets
            // the next load-more through, after a failure too.
            if (msg.what == 1) {
                loadingMore = false;
                swipeToLoadLayout.setLoadingMore(false);
            } else if (msg.what == 2) {
                swipeToLoadLayout.setRefreshing(false);
            }

            // On failure pageInfoBean is unchanged, so the last page info that arrived still
            // decides this.
            swipeToLoadLayout.setLoadMoreEnabled(!pageInfoBean.isLastPage());
            actionSetReloadEdit();
        }
    };

    /**
     * Fires when the last canEditList entry's edit limit passes. The redraw lets the menu creator
     * rebuild that row without its edit button. Then the entry is dropped and a timer is set for
     * the next last one.
     */
    Handler reloadEditHanlder = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            adapter.notifyDataSetChanged();
            if (!canEditList.isEmpty()) {
                canEditList.remove(canEditList.size() - 1);
                actionSetReloadEdit();
            }
        }
    };

    /**
     * initView must run before initMemberData, because the member and data handlers use the
     * spinner, the adapter and the swipe layout it sets up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        thisView = inflater.inflate(R.layout.record_fragment, container, false);
        initView();
        initMemberData();
        return thisView;
    }

    //1.填写我的成员，获取成员的列表 2. 选择一个成员，列出这个成员的录音和筛查记录
    private void initMemberData() {
        // Cleared at once; the list is then replaced as a whole when the reply arrives.
        memberList.clear();
        HashMap<String, Object> params = new HashMap<>();
        params.put("pageNum", 0 );
        HttpUtil.doAsynchronousPost(getActivity(), AllUrl.customerFamilyMemberList(), params, response -> {
            // A reply that arrives after the fragment is detached is dropped; getString would fail
            // without a host.
            if (!isAdded()) return;
            JSONObject data = response.getJSONObject("data");
            memberList = new Gson().fromJson(data.getString("dataList"), new TypeToken<List<MemberBean>>(){}.getType());

            // Synthetic entry with id 0. initData turns id 0 into an empty familyId, which asks
            // for every member's records.
            MemberBean all = new MemberBean();
            all.setId(0);
            all.setName(getString(R.string.all));
            memberList.add(0, all);

            // Only the first member reply picks a member and loads records. Later replies keep the
            // selection, and the member handler re-finds it in the spinner.
            if(this.currentBean == null){
                this.currentBean = memberList.get(0);
                // The list is cleared and asked for on the main thread, where the adapter is told.
                getDataSuccessHandler.post(this::loadReportList);
            }

            // Both the loadReportList post and this message go to the main looper. The report load
            // therefore runs before the spinner is filled.
            getMemberDataSuccessHandler.sendEmptyMessage(0);
            Log.i(TAG, response.toString());
        });
    }

    /**
     * loadWhat is passed unchanged to getDataSuccessHandler as msg.what, which then stops the
     * matching spinner.
     */
    private void initData(int loadWhat) {
        if(currentBean == null){
            UiUtil.hintShow(getActivity(), R.string.no_data, Toast.LENGTH_SHORT);
            return;
        }

        // Both load-more paths ask for the next page; while one is on its way the page number has
        // not moved on yet, so the other would fetch the same page again.
        if (loadWhat == 1) {
            if (loadingMore) {
                return;
            }
            loadingMore = true;
        }

        String startTime = startTimeTv.getText().toString();
        String endTime = endTimeTv.getText().toString();

        HashMap<String, Object> params = new HashMap<>();
        // pageNum comes from pageInfoBean, which always points one past the last page received, or
        // holds a fresh instance's value after clearData.
        params.put("pageNum", pageInfoBean.getPageNum());

        if(currentBean.getId() == 0){ //'0'代表所有的成员.
            params.put("familyId", "");
        } else {
            params.put("familyId", currentBean.getId());
        }

        // The fields show placeholder strings until a date is picked. Only real dates are sent, so
        // an untouched field leaves that end of the range open.
        if (!startTime.equals(getString(R.string.start_time_ch))) {
            params.put("startDate", startTime);
        }

        if (!endTime.equals(getString(R.string.end_time_ch))) {
            params.put("endDate", endTime);
        }

        HttpUtil.doAsynchronousPost(getActivity(), AllUrl.customerScreenRecordListV2(), params, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                JSONObject json = response.getJSONObject("data");
                // Suppose the server reports pageNum 1: it is stored as 2, so the next load-more
                // asks for page 2.
                pageInfoBean = gson.fromJson(json.getString("pageInfo"), PageInfoBean.class);
                pageInfoBean.setPageNum(pageInfoBean.getPageNum() + 1);
                List<ReportBean> list = gson.fromJson(json.getString("dataList"), new TypeToken<List<ReportBean>>() {}.getType());
                // The rows are added on the main thread, by the handler, just before it redraws the
                // list.
                getDataSuccessHandler.obtainMessage(loadWhat, list).sendToTarget();
                Log.i(TAG, json.toString());
            }

            @Override
            public void onFailure() {
                // No rows, only the loadWhat, so the handler still stops the spinner and clears
                // loadingMore.
                getDataSuccessHandler.sendEmptyMessage(loadWhat);
            }
        });
    }

    /**
     * The delay is the edit limit minus now. A limit 90 s ahead gives 90000 ms; a limit already
     * past gives a negative delay, which Handler treats as zero.
     */
    private void actionSetReloadEdit(){
        if(!canEditList.isEmpty()){
            Date canEditLimit = DateUtil.parse(canEditList.get(canEditList.size() - 1).getCanEditLastTimeLimit());
            long diff = canEditLimit.getTime() - (new Date().getTime());
            reloadEditHanlder.sendEmptyMessageDelayed(0, diff);
        }
    }

    /**
     * Wires the header, the member spinner, the list with its swipe menus, paging, the date picker
     * and the add-member button. Spinner positions index memberList directly.
     */
    private void initView() {
        ImageView backIm = thisView.findViewById(R.id.navigation_back_im);
        backIm.setVisibility(View.INVISIBLE);
        TextView title = thisView.findViewById(R.id.navigation_title_tv);
        title.setText(R.string.record);
        View selectTimeLL = thisView.findViewById(R.id.select_time_ll);
        startTimeTv = thisView.findViewById(R.id.start_time);
        endTimeTv = thisView.findViewById(R.id.end_time);
        TextView searchTv = thisView.findViewById(R.id.search_tv);
        searchTv.setVisibility(View.GONE);

        memberAddTv = thisView.findViewById(R.id.add_member_tv);
        niceSpinner = thisView.findViewById(R.id.spinner);
        niceSpinner.setOnSpinnerItemSelectedListener((parent, view, position, id) -> {
            // Choosing a member always restarts from the first page with an empty list.
            currentBean = memberList.get(position);
            loadReportList();
        });

        swipeToLoadLayout = thisView.findViewById(R.id.swipeToLoadLayout);
        SwipeRecyclerView recyclerView = thisView.findViewById(R.id.swipe_target);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());

        recyclerView.setSwipeMenuCreator(mSwipeMenuCreator);

        recyclerView.setOnItemMenuClickListener(mItemMenuClickListener);

        recyclerView.setLayoutManager(manager);
        adapter = new RecordItemAdapter(getActivity(), reportList);
        recyclerView.setAdapter(adapter);
        swipeToLoadLayout.setOnLoadMoreListener(() -> initData(1));
        // A refresh empties everything first, so the reply replaces the list rather than appending
        // to it.
        swipeToLoadLayout.setOnRefreshListener(() -> {
            clearData();
            initData(2);
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    int visibleItemCount = recyclerView.getLayoutManager().getChildCount();
                    int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                    int pastVisiblesItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                    // Growth past the recorded count means the previous load has landed, so the
                    // gate reopens.
                    if (loading && (totalItemCount > previousTotalItemCount)) {
                        loading = false;
                        previousTotalItemCount = totalItemCount;
                    }

                    if (loading) {
                        return;
                    }
                    if ((totalItemCount - visibleItemCount) <= (pastVisiblesItems + visibleThreshold)) {
                        //加载更多功能的代码
                        initData(1);
                        loading = true;
                    }
                }
            }
        });

        // Request code 15 is handled in onActivityResult, which removes the row whose id comes
        // back.
        adapter.setmItemClickListener(position -> {
            Intent intent = new Intent(getActivity(), FamilyScreeningRecordActivity.class);
            ReportBean reportBean = reportList.get(position);
            intent.putExtra("from", 1);
            intent.putExtra("reportInfo", reportBean);
            startActivityForResult(intent, 15);
        });

        selectTimeLL.setOnClickListener((clicked) -> {
            Util.delayEnabled(requireActivity(), selectTimeLL);
            actionShowDate();
        });

        // Opens the member editor in add mode with request code 13.
        memberAddTv.setOnClickListener((clicked)-> {
            Util.delayEnabled(requireActivity(), memberAddTv);
            Intent intent = new Intent(getActivity(), MemberAddEditActivity.class);
            intent.putExtra("isEdit", false);
            startActivityForResult(intent, 13);
        });
    }

    /**
     * Resets paging, rows, edit tracking, the scroll listener's count and any pending edit-expiry
     * redraw. Every full reload goes through here.
     */
    private void clearData(){
        pageInfoBean = new PageInfoBean();
        reportList.clear();
        // The list is told at once; a scroll before the new rows come would otherwise ask for rows
        // that are gone.
        adapter.notifyDataSetChanged();
        canEditList.clear();
        previousTotalItemCount = 0;
        reloadEditHanlder.removeMessages(0);
    }

    private void loadReportList(){
        clearData();
        initData(0);
    }

    /**
     * The null check makes repeated onResume calls register just once. One receiver gets four
     * actions, each through its own filter. On API 26 and later it is registered with the
     * not-exported flag.
     */
    public void registerBoradcastReceiver() {
        if (receiverListener != null) {
            return;
        }
        receiverListener = new BroadcastReceiverListener();

        IntentFilter filterScreenSuccess = new IntentFilter();
        filterScreenSuccess.addAction("com.norlevo.childhealth.screensuccess");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireActivity().registerReceiver(receiverListener, filterScreenSuccess, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireActivity().registerReceiver(receiverListener, filterScreenSuccess);
        }

        IntentFilter filterMemberDelete = new IntentFilter();
        filterMemberDelete.addAction("com.norlevo.childhealth.memberdelete");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireActivity().registerReceiver(receiverListener, filterMemberDelete, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireActivity().registerReceiver(receiverListener, filterMemberDelete);
        }

        IntentFilter intentFilterModuleEdit = new IntentFilter();
        intentFilterModuleEdit.addAction("com.norlevo.childhealth.module.edit");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireActivity().registerReceiver(receiverListener, intentFilterModuleEdit, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireActivity().registerReceiver(receiverListener, intentFilterModuleEdit);
        }

        IntentFilter modifyRecord = new IntentFilter();
        modifyRecord.addAction("com.norlevo.childhealth.modify.record");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireActivity().registerReceiver(receiverListener, modifyRecord, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireActivity().registerReceiver(receiverListener, modifyRecord);
        }

    }

    @Override
    public void onResume() {
        // Registration happens here; unregistering happens only in onDestroy, so the receiver
        // stays active while the fragment is paused.
        registerBoradcastReceiver();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // IllegalArgumentException, thrown when the receiver is not registered with this activity,
        // is logged and ignored. The field is nulled either way.
        if (receiverListener != null) {
            try {
                requireActivity().unregisterReceiver(receiverListener);
            } catch (IllegalArgumentException e) {
                Log.e("UserFragment", e.getMessage());
            }
            receiverListener = null;
        }
        // Stops a pending delayed member fetch from running after destruction.
        loadDataHandle.removeMessages(0);
        super.onDestroy();
    }

    private class BroadcastReceiverListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!action.equals("com.norlevo.childhealth.screensuccess")) {
                if (action.equals("com.norlevo.childhealth.memberdelete")) {
                    initMemberData();
                } else if(action.equals("com.norlevo.childhealth.module.edit") || action.equals("com.norlevo.childhealth.modify.record")){
                    if(!reportList.isEmpty()){
                        clearData();
                        initData(0);
                    }
                }
            } else if(currentBean != null){
                // A missing extra reads as 0, which matches the "all" entry's id.
                int userId = intent.getIntExtra("userId", 0);
                if ((userId == currentBean.getId() && reportList.size() > 0) || currentBean.getId() == 0) {
                    clearData();
                    initData(0);
                }
            }
        }
    }

    /**
     * Builds each row's right-hand menu in this order: edit and divider when editable, seek-help
     * and divider when Constant.seekHelp is 1, then delete. The row is read from reportList at
     * index viewType. Sizes are dp times density: at density 3 a button is 144 px square and a
     * divider 3 px wide.
     */
    SwipeMenuCreator mSwipeMenuCreator = (leftMenu, rightMenu, viewType) -> {
        DisplayMetrics dm = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;

        ReportBean bean = reportList.get(viewType);
        Date canEditLimit = DateUtil.parse(bean.getCanEditLastTimeLimit());
        if(DateUtil.compare(canEditLimit, new Date()) > 0 && bean.getScreenType() == 1){
            SwipeMenuItem editButton = new SwipeMenuItem(getActivity());
            editButton.setBackground(AppCompatResources.getDrawable(getActivity(), R.color.seek_doctor_help))
                    .setImage(R.mipmap.edit_record)
                    .setHeight((int) (48 * density))
                    .setWidth((int) (48 * density));
            rightMenu.addMenuItem(editButton);

            SwipeMenuItem delim = new SwipeMenuItem(getActivity());
            delim.setBackground(AppCompatResources.getDrawable(getActivity(), R.color.white))
                    .setHeight((int) (48 * density))
                    .setWidth((int) (1 * density));
            rightMenu.addMenuItem(delim);
        }

        //如果发起求助审核了
        if (Constant.seekHelp == 1) {
            SwipeMenuItem seekHelpButton = new SwipeMenuItem(getActivity());
            seekHelpButton.setBackground(AppCompatResources.getDrawable(getActivity(), R.color.seek_doctor_help))
                    .setImage(R.mipmap.seek_doctor_help)
                    .setHeight((int) (48 * density))
                    .setWidth((int) (48 * density));
            rightMenu.addMenuItem(seekHelpButton);

            SwipeMenuItem delim = new SwipeMenuItem(getActivity());
            delim.setBackground(AppCompatResources.getDrawable(getActivity(), R.color.white))
                    .setHeight((int) (48 * density))
                    .setWidth((int) (1 * density));
            rightMenu.addMenuItem(delim);
        }

        SwipeMenuItem deleteButton = new SwipeMenuItem(getActivity());
        deleteButton.setBackground(AppCompatResources.getDrawable(requireActivity(), R.color.seek_doctor_help))
                .setImage(R.mipmap.delete_red)
                .setHeight((int) (48 * density))
                .setWidth((int) (48 * density));
        rightMenu.addMenuItem(deleteButton);
    };

    /**
     * Maps the tapped menu index back to a button, using the order mSwipeMenuCreator builds.
     */
    OnItemMenuClickListener mItemMenuClickListener = (menuBridge, position)->{
        menuBridge.closeMenu();
        ReportBean bean = reportList.get(position);
        Date canEditLimit = DateUtil.parse(bean.getCanEditLastTimeLimit());
        // This test must match the ones in mSwipeMenuCreator and getDataSuccessHandler. Otherwise a
        // tapped position maps to the wrong button.
        boolean canEdit = DateUtil.compare(canEditLimit, new Date()) > 0 && bean.getScreenType() == 1;
        // -2 shifts every index so that index 0 becomes seek-help or delete when there is no edit
        // button. No tap has index -2.
        int startIndex = canEdit ? 0 : -2;
        // the seek-help button and its divider are only in the menu when seeking help is enabled
        boolean hasSeekHelp = Constant.seekHelp == 1;
        // Editable with seek-help: delete is 4. Editable only: 2. Seek-help only: 2. Neither: 0.
        // Divider taps match no branch.
        int deleteIndex = hasSeekHelp ? startIndex + 4 : startIndex + 2;

        int direction = menuBridge.getDirection();
        int index = menuBridge.getPosition();
        if (direction == SwipeRecyclerView.RIGHT_DIRECTION) {
            if (index == startIndex) {
                Intent intent = new Intent(getActivity(), FamilyEditPneumoniaScreeningActivity.class);
                intent.putExtra("reportInfo", bean);
                startActivityForResult(intent, 32);
            } else if (hasSeekHelp && index == startIndex + 2) {
                Log.i(TAG, "求助家医");
                actionSeekHelp(position);
            } else if (index == deleteIndex) {
                Log.i(TAG, "删除");
                UiUtil.showConfirmationDismissOnTouchOutsideView(getActivity(), "",
                        getString(R.string.sure_delete_screening_record), getString(R.string.delete), () -> {
                            actionDeleteRecord(position);
                        });
            }
        }
    };

    /**
     * The row is captured when the delete is tapped, and the server deletes it by screenId. The
     * reply removes the matching local row and its recorded sound files, but only while the
     * fragment is still added.
     */
    private void actionDeleteRecord(int position) {
        ReportBean reportBean = this.reportList.get(position);
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", reportBean.getScreenId());
        HttpUtil.doAsynchronousPost(getActivity(), AllUrl.customerScreenRecordDel(), params, response -> {
            if (!isAdded()) return;
            requireActivity().runOnUiThread(() -> {
                UiUtil.hintShow(getActivity(), R.string.delete_success, Toast.LENGTH_SHORT);
                // The list may have been reloaded while the request was on its way, so the row is
                // found again by its screenId.
                for (int i = 0; i < reportList.size(); i++) {
                    if (reportList.get(i).getScreenId() == reportBean.getScreenId()) {
                        deleteFile(i);
                        reportList.remove(i);
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            });
        });
    }

    /**
     * Each voice URL's last path segment, for example c.wav from a/b/c.wav, is appended straight
     * to FunctionMainActivity.userSoundFolderPath. Files that do not exist are skipped.
     */
    private void deleteFile(int position){
        List<VoiceBean > beans = reportList.get(position).getVoiceList();
        for(VoiceBean b : beans){
            String url = b.getVoiceUrl();
            String[] urlArray = url.split("/");
            String fileNameExtension = urlArray[urlArray.length-1];
            String path = FunctionMainActivity.userSoundFolderPath + fileNameExtension;

            File file = new File(path);
            if(file.exists()){
                file.delete();
                Log.e(TAG, "delete success");
            }
        }
    }

    /**
     * Stores both ends so the dialog reopens at them, and writes them as yyyy-MM-dd text. The list
     * is not reloaded here; initData reads the new range on the next request.
     */
    OnDateSetListener mOnDateSetListener = new OnDateSetListener() {
        @Override
        public void onDateSet(DateScrollerDialog timePickerView, long milliseconds, long endMilliseconds) {
            mLastTime = milliseconds;

            mLastFinishTime = endMilliseconds;

            startTimeTv.setText(getDateToString(milliseconds));
            endTimeTv.setText(getDateToString(mLastFinishTime));
        }
    };

    /**
     * The range runs from 100 years before now to 100 years after, and the dialog opens at the
     * last chosen start and end. It is shown only if it is not already added.
     */
    public void actionShowDate() {
        DateScrollerDialog dialog = new DateScrollerDialog
                .Builder()
                .setType(Type.YEAR_MONTH_DAY)
                .setMinMilliseconds(System.currentTimeMillis() - HUNDRED_YEARS)
                .setMaxMilliseconds(System.currentTimeMillis() + HUNDRED_YEARS)
                .setCurMilliseconds(mLastTime, mLastFinishTime)
                .setOkButtonColor(getActivity().getColor(R.color.main_color))
                .setCallback(mOnDateSetListener)
                .build();
        if (dialog != null && !dialog.isAdded()) {
            dialog.show(getActivity().getSupportFragmentManager(), "year_month_day");
        }
    }

    /**
     * Starts a new doctor list and fetches page 0 from AllUrl.customerFamilyDoctorListPassed. The
     * row position is kept so the chosen doctor's request can name the record.
     */
    private void actionSeekHelp(int position) {
        doctorList = new ArrayList<>();
        HashMap<String, Object> params = new HashMap<>();
        params.put("pageNum", 0);
        HttpUtil.doAsynchronousPost(getActivity(), AllUrl.customerFamilyDoctorListPassed(), params, response -> {
            JSONObject data = response.getJSONObject("data");
            List<DoctorBean> doctors = gson.fromJson(data.getString("dataList"), new TypeToken<List<DoctorBean>>() {
            }.getType());
            doctorList.addAll(doctors);
            if (!isAdded()) return;
            requireActivity().runOnUiThread(() -> {
                showPopDoctorList(position);
            });
        });
    }

    /**
     * Only request code 15 with RESULT_OK is handled. An id of 0 or below, which includes a
     * missing extra, removes nothing; otherwise the first row with that screenId is removed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 15 && resultCode == (Activity.RESULT_OK)) {
            if (data != null && data.hasExtra("id")) {
                int id = data.getIntExtra("id", 0);
                if (id > 0) {
                    for (int i = 0; i < reportList.size(); i++) {
                        ReportBean report = reportList.get(i);
                        if (report.getScreenId() == id) {
                            reportList.remove(i);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * With no doctors a hint is shown. Otherwise picking one sends the help request for the row at
     * position.
     */
    private void showPopDoctorList(int position) {
        if (doctorList.size() == 0) {
            UiUtil.hintShow(getActivity(), R.string.no_family_doctor, Toast.LENGTH_SHORT);
            return;
        }
        UiUtil.showDoctorList(getActivity(), doctorList, (doctorBean) -> {
            Log.i(TAG, doctorBean.getNickname());
            actionSeekHelpRequest(doctorBean, position);
        });
    }

    /**
     * Sends the row's screenId and the chosen doctor's userId. Success shows a long hint on the UI
     * thread, and only while the fragment is still added.
     */
    private void actionSeekHelpRequest(DoctorBean bean, int position) {
        ReportBean reportBean = reportList.get(position);
        HashMap<String, Object> params = new HashMap<>();
        params.put("screenId", reportBean.getScreenId());
        params.put("userId", bean.getUserId());
        HttpUtil.doAsynchronousPost(getActivity(), AllUrl.customerScreenRecordAskHelp(), params, response -> {
            if (!isAdded()) return;
            requireActivity().runOnUiThread(() -> {
                UiUtil.hintShow(getActivity(), R.string.seek_success_wait, Toast.LENGTH_LONG);
            });
        });
    }

    /**
     * Formats milliseconds as yyyy-MM-dd with sf; this is the form initData later sends as a date
     * filter.
     */
    public String getDateToString(long milSecond) {
        Date date = new Date(milSecond);
        return sf.format(date);
    }

}
