/*
 * Shows a doctor's screening records as a paged, searchable list, with swipe menus for editing and
 * deleting. A search (typed, scanned or date-filtered) clears the list state and calls initData.
 * initData posts the page number, patient name and optional dates, then hands the parsed page to
 * getReportListSuccessHandle. That handler appends the rows, switches the empty view, updates the
 * pull-up state and schedules redraws for when edit windows close. Pull-down refresh, pull-up and
 * a scroll listener reuse initData with a mode code (0 search, 1 load more, 2 refresh), which the
 * handler uses to stop the matching spinner. Broadcasts and results from record screens reload or
 * trim the shared reportList.
 */
package com.norlevo.childhealth.fragment;

import android.annotation.SuppressLint;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.core.date.DateUtil;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.DoctorEditPneumoniaScreeningActivity;
import com.norlevo.childhealth.activity.DoctorScreeningRecordActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.adapter.RecordItemAdapter;
import com.norlevo.childhealth.hmsscan.ScanDeviceMacActivity;
import com.norlevo.childhealth.model.PageInfoBean;
import com.norlevo.childhealth.model.ReportBean;
import com.norlevo.childhealth.model.VoiceBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.util.PermissionUtil;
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

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class DoctorRecordFragment extends Fragment {
    public static final String DECODE_MODE = "decode_mode";
    public static final int BITMAP_CODE = 333;
    protected static final String TAG = DoctorRecordFragment.class.getSimpleName();
    private static final int REQUEST_CODE_SCAN_MULTI = 4626;
    /**
     * One hundred 365-day years in milliseconds, 3,153,600,000,000. The 100L makes the whole
     * product long arithmetic, so it cannot overflow int; the date picker uses it as its range on
     * each side of now.
     */
    private static final long HUNDRED_YEARS = 100L * 365 * 1000 * 60 * 60 * 24L;

    protected View thisView;
    private TextView startTimeTv;
    private TextView endTimeTv;
    private TextView searchTv;
    private EditText userNameEt;

    private final int visibleThreshold = 5; //设置预加载
    private View noDataView;
    private int previousTotalItemCount = 0; // 上次的总条目数
    /**
     * Gate for the scroll listener: while true it waits until it sees an item count above
     * previousTotalItemCount, and only then may it ask for another page.
     */
    private boolean loading = true; // 是否正在刷新
    private boolean loadingMore = false; // A load-more request, from the pull-up or from the scroll listener, is on its way.
    /**
     * Start and end of the last range picked in the dialog, in epoch milliseconds; actionShowDate
     * opens the picker on them, and both begin at the time the fragment was created.
     */
    private long mLastTime = System.currentTimeMillis();
    private long mLastFinishTime = System.currentTimeMillis();
    /**
     * The adapter is built on this same list object, so every change to it is followed by a notify
     * call.
     */
    private final List<ReportBean> reportList = new ArrayList<>();
    private RecordItemAdapter adapter;
    private final Gson gson = new Gson();
    private SimpleDateFormat sf;
    /**
     * Holds the page number to request next. initData sends it, the success callback replaces this
     * object with the server's pageInfo and raises pageNum by one, and clearData resets it to a
     * fresh bean to start over. Its isLastPage decides whether pull-up stays enabled.
     */
    private PageInfoBean pageInfoBean = new PageInfoBean();
    private BroadcastReceiverListener receiverListener;
    /**
     * Patient name used by the last request; initData compares the field with it and clears the
     * list when they differ, so pages for another name are not appended to the old rows.
     */
    private String userName = "";
    /**
     * True while the name field has text; then the trailing icon is the delete icon and a tap
     * clears the field instead of opening the scanner.
     */
    private boolean editing = false;

    /**
     * Rows still inside their edit window (deadline in the future and screenType 1), in the order
     * they were loaded; the deadline of its last entry is the next scheduled redraw.
     */
    private ArrayList<ReportBean> canEditList = new ArrayList<>();
    private SwipeToLoadLayout swipeToLoadLayout;

    @SuppressLint("HandlerLeak")
    Handler getReportListSuccessHandle = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null) {
                List<ReportBean> list = (List<ReportBean>) msg.obj;
                reportList.addAll(list);
                for (ReportBean reportBean : list) {
                    // A row joins canEditList only when its edit deadline is later than now and
                    // its screenType is 1, the same test the swipe menu uses to show the edit
                    // item.
                    if (DateUtil.compare(DateUtil.parse(reportBean.getCanEditLastTimeLimit()), new Date()) > 0 && reportBean.getScreenType() == 1) {
                        canEditList.add(reportBean);
                    }
                }
            }
            showNoDataView();
            if (reportList.isEmpty()) {
                UiUtil.hintShow(getActivity(), R.string.no_data, Toast.LENGTH_SHORT);
            }
            adapter.notifyDataSetChanged();
            // Mode 1 is load-more, so its guard flag is released here; mode 2 is pull-down
            // refresh; mode 0 has no spinner to stop.
            if (msg.what == 1) {
                loadingMore = false;
                swipeToLoadLayout.setLoadingMore(false);
            } else if (msg.what == 2) {
                swipeToLoadLayout.setRefreshing(false);
            }
            //表示是否还用更多数据;若果true表示没有更多数据了
            swipeToLoadLayout.setLoadMoreEnabled(!pageInfoBean.isLastPage());
            // Calling this here means each loaded page re-arms the redraw timer from the newest
            // editable row.
            actionSetReloadEdit();
        }
    };

    /**
     * Schedules one redraw at the edit deadline of the last row in canEditList; deltaTime is the
     * milliseconds from now to that deadline, e.g. a deadline 90 seconds ahead gives 90000.
     */
    private void actionSetReloadEdit() {
        if (!canEditList.isEmpty()) {
            ReportBean reportBean = canEditList.get(canEditList.size() - 1);
            long deltaTime = DateUtil.parse(reportBean.getCanEditLastTimeLimit()).getTime() - new Date().getTime();
            reloadEditHanlder.sendEmptyMessageDelayed(0, deltaTime);
        }
    }

    @SuppressLint("HandlerLeak")
    Handler reloadEditHanlder = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            adapter.notifyDataSetChanged();
            if(!canEditList.isEmpty()) {
                canEditList.remove(canEditList.size() - 1);
                actionSetReloadEdit();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        thisView = inflater.inflate(R.layout.record_fragment, container, false);
        // The formatter is built here, so getDateToString and the date callback work only after
        // the view has been created.
        sf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // Tapping empty space on the page hides the soft keyboard.
        thisView.setOnClickListener((v) -> Util.actionHiddenKeyboard(thisView, requireActivity()));
        initView();
        return thisView;
    }

    /**
     * loadWhat is 0 for a new search, 1 for load-more and 2 for pull-down refresh, and is passed
     * on to the handler so the right spinner stops. Requests are asynchronous, and each page is
     * appended when its response arrives.
     */
    private void initData(int loadWhat) {
        // Both load-more paths ask for the next page; while one is on its way the page number has
        // not moved on yet, so the other would fetch the same page again.
        if (loadWhat == 1) {
            if (loadingMore) {
                return;
            }
            loadingMore = true;
        }
        String patientName = userNameEt.getText().toString();
        if (!userName.equals(patientName)) {
            clearData();
        }
        userName = patientName;
        String startStr = startTimeTv.getText().toString();
        String endStr = endTimeTv.getText().toString();
        HashMap<String, Object> params = new HashMap<>();
        params.put("pageNum", pageInfoBean.getPageNum());
        params.put("patientName", patientName);
        // The time labels show placeholder strings until a range is picked, so a date is sent only
        // once its label differs from its placeholder.
        if (!startStr.equals(getString(R.string.start_time_ch))) {
            params.put("startDate", startStr);
        }
        if (!endStr.equals(getString(R.string.end_time_ch))) {
            params.put("endDate", endStr);
        }
        HttpUtil.doAsynchronousPost(getActivity(), AllUrl.doctorScreenRecordListV2(), params, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                JSONObject data = result.getJSONObject("data");
                // The server's pageInfo replaces the local one, and its pageNum is raised by one
                // so the next load-more asks for the following page; e.g. page 3 returned means
                // page 4 is requested next.
                pageInfoBean = gson.fromJson(data.getString("pageInfo"), PageInfoBean.class);
                pageInfoBean.setPageNum(pageInfoBean.getPageNum() + 1);
                List<ReportBean> list = gson.fromJson(data.getString("dataList"), new TypeToken<List<ReportBean>>() {
                }.getType());
                // The rows are added on the main thread, by the handler, just before it redraws the list.
                getReportListSuccessHandle.obtainMessage(loadWhat, list).sendToTarget();
                Log.i(TAG, data.toString());
            }

            @Override
            public void onFailure() {
                // On failure the same mode is sent with no rows, so the spinners and the
                // loadingMore guard are still released.
                getReportListSuccessHandle.sendEmptyMessage(loadWhat);
            }
        });
    }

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
        ImageView backIv = thisView.findViewById(R.id.navigation_back_im);
        backIv.setVisibility(View.INVISIBLE);
        TextView navTitle = thisView.findViewById(R.id.navigation_title_tv);
        navTitle.setText(R.string.record);
        View selectTimeView = thisView.findViewById(R.id.select_time_ll);
        startTimeTv = thisView.findViewById(R.id.start_time);
        endTimeTv = thisView.findViewById(R.id.end_time);
        searchTv = thisView.findViewById(R.id.search_tv);
        userNameEt = thisView.findViewById(R.id.user_name_et);

        userNameEt.setVisibility(View.VISIBLE);
        userNameEt.setSingleLine(true);
        swipeToLoadLayout = thisView.findViewById(R.id.swipeToLoadLayout);
        SwipeRecyclerView swipeRecyclerView = thisView.findViewById(R.id.swipe_target);
        swipeRecyclerView.setSwipeMenuCreator(mSwipeMenuCreator);
        swipeRecyclerView.setOnItemMenuClickListener(mItemMenuClickListener);
        final LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        swipeRecyclerView.setLayoutManager(manager);
        // 设置adapter。
        adapter = new RecordItemAdapter(getActivity(), reportList);
        swipeRecyclerView.setAdapter(adapter);

        // Pull-up keeps the current rows and asks for the next page; pull-down clears all state
        // first so page counting restarts from the beginning.
        swipeToLoadLayout.setOnLoadMoreListener(() -> initData(1));
        swipeToLoadLayout.setOnRefreshListener(() -> {
            clearData();
            initData(2);
        });

        swipeRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {     // 判断是否向下滑动
                    int currentItemCount = recyclerView.getLayoutManager().getChildCount();
                    int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                    int pastItemCount = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    // After a load the total grows; seeing the larger count reopens the gate and
                    // records the new total.
                    if (loading && (totalItemCount > previousTotalItemCount)) { // 根据当前的状态和总的条目数是否大于上次的总条目数
                        loading = false;
                        previousTotalItemCount = totalItemCount;
                    }
                    // Example: with 20 rows, 8 laid-out children and the first visible row at 7,
                    // 20 - 8 = 12 <= 7 + 5, so the next page is requested and the gate stays
                    // closed until the total grows again.
                    if (!loading && (totalItemCount - currentItemCount) <= (pastItemCount + visibleThreshold)) {
                        // 调用上拉加载更多（实际开发中在这里访问网络数据）
                        // loading状态为true
                        Log.e(TAG, "onScrolled");
                        initData(1);
                        loading = true;
                    }
                }
            }
        });
        noDataView = thisView.findViewById(R.id.no_data_view);
        // A record opened here uses request code 15; onActivityResult removes the row whose id
        // comes back from that screen.
        adapter.setmItemClickListener((position) -> {
            ReportBean reportBean = reportList.get(position);
            Intent intent = new Intent(getActivity(), DoctorScreeningRecordActivity.class);
            intent.putExtra("reportInfo", reportBean);
            intent.putExtra("from", 2);
            startActivityForResult(intent, 15); // 删除了需要改变数据
        });

        selectTimeView.setOnClickListener(v -> {
            Util.delayEnabled(requireActivity(), selectTimeView);
            actionShowDate();
        });
        searchTv.setOnClickListener(v -> {
            Util.delayEnabled(requireActivity(), searchTv);
            actinToSearch();
        });
        // The trailing drawable also acts as a button: the touch listener below tests taps against
        // its width, and afterTextChanged swaps it between the scan and delete icons.
        userNameEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.scan_666, 0);
        userNameEt.setCompoundDrawablePadding(10);

        userNameEt.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // 执行搜索操作
                Util.hideSoftInputFromWindow(requireActivity());
                actinToSearch();
                return true;
            }
            return false;
        });
        // Leaving the field also starts a search, so editing the name and tapping elsewhere
        // reloads the list.
        userNameEt.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                // 焦点离开
                actinToSearch();
            }
        });
        userNameEt.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A release counts as an icon tap when its x lies within the drawable's width of
                // the field's right edge; returning true then keeps the tap from going on to the
                // text field.
                if (event.getRawX() >= (userNameEt.getRight() - userNameEt.getCompoundDrawables()[2].getBounds().width())) {
                    // 这里处理点击事件
                    if (!editing) {
                        if (PermissionUtil.hasCameraPermission(getContext())) {
                            actionToScanView();
                        } else {
                            // If camera permission is missing it is requested, and
                            // onRequestPermissionsResult opens the scanner once it is granted.
                            PermissionUtil.requestCameraPermission(this);
                        }
                    } else {
                        // Clearing the text fires afterTextChanged, which puts back the scan icon
                        // and resets editing.
                        userNameEt.setText("");
                    }
                    return true;
                }
            }
            return false;
        });
        userNameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    userNameEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.scan_666, 0);
                    editing = false;
                } else {
                    userNameEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.delete_db_96, 0);
                    editing = true;
                }
            }
        });
        // The first page is loaded as soon as the views are set up.
        actinToSearch();
    }

    /**
     * Resets the page state, the rows, the scroll gate's count, the edit-window list and any
     * pending deadline redraw, so the next initData starts from a fresh page state.
     */
    private void clearData() {
        pageInfoBean = new PageInfoBean();
        reportList.clear();
        // The list is told at once; a scroll before the new rows come would otherwise ask for rows
        // that are gone.
        adapter.notifyDataSetChanged();
        previousTotalItemCount = 0;
        canEditList.clear();
        reloadEditHanlder.removeMessages(0);
    }

    private void actionToScanView() {
        // 跳转到扫码界面，扫码请求授权
        Intent intent = new Intent(getActivity(), ScanDeviceMacActivity.class);
        // The scan result returns to onActivityResult under REQUEST_CODE_SCAN_MULTI, where the
        // decoded text fills the name field.
        intent.putExtra("scanType", 8191);
        intent.putExtra(DECODE_MODE, BITMAP_CODE);
        // 必须使用startActivityForResult请求方式，切莫使用startActivity
        startActivityForResult(intent, REQUEST_CODE_SCAN_MULTI);
    }

    /**
     * Every search starts over: it drops all rows and state and fetches in mode 0.
     */
    private void actinToSearch() {
        clearData();
        initData(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A record screen opened with code 15 may return the id of a removed record; only the
        // first row with that screenId is removed, and ids of zero or less are ignored.
        if (requestCode == 15 && resultCode == Activity.RESULT_OK && data != null) {
            if (data.hasExtra("id")) {
                int screenId = data.getIntExtra("id", 0);
                if (screenId > 0) {
                    // 先找出来id
                    for (int i = 0; i < reportList.size(); i++) {
                        if (reportList.get(i).getScreenId() == screenId) {
                            reportList.remove(i);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
            return;
        } else if (requestCode == REQUEST_CODE_SCAN_MULTI && resultCode == Activity.RESULT_OK && data != null) {
            // 无需处理直接使用
            String result = data.getStringExtra("codedContent");
            // The scanned text becomes the patient name, the cursor moves to its end, and a fresh
            // search runs with it.
            userNameEt.setText(result);
            userNameEt.setSelection(result.length());
            actinToSearch();
        }
    }

    /**
     * The null check keeps repeated onResume calls from registering twice. One receiver object
     * serves both actions, and where the flags overload exists it is registered with
     * RECEIVER_NOT_EXPORTED.
     */
    public void registerBoradcastReceiver() {
        //注册广播
        if (receiverListener != null) {
            return;
        }
        receiverListener = new BroadcastReceiverListener();
        IntentFilter intentFilter = new IntentFilter("com.norlevo.childhealth.doctorscreensuccess");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireActivity().registerReceiver(receiverListener, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireActivity().registerReceiver(receiverListener, intentFilter);
        }
        IntentFilter modifyFilter = new IntentFilter("com.norlevo.childhealth.modify.record");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireActivity().registerReceiver(receiverListener, modifyFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireActivity().registerReceiver(receiverListener, modifyFilter);
        }
    }

    @Override
    public void onResume() {
        registerBoradcastReceiver();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // 销毁在onResume()方法中的广播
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
     * 右侧滑动菜单：可编辑时显示编辑项，始终显示删除项
     */
    SwipeMenuCreator mSwipeMenuCreator = (leftMenu, rightMenu, viewType) -> {
        DisplayMetrics metrics = new DisplayMetrics(); //创建了一张白纸
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);//给白纸设置宽高
        float density = metrics.density;
        // 判断下是否在编辑时间范围内 或者 满足
        ReportBean reportBean = reportList.get(viewType);
        // This edit-window test (deadline still in the future and screenType 1) also appears in
        // getReportListSuccessHandle and the menu click listener. All three must stay identical, or
        // the menu layout and the click positions disagree.
        if (DateUtil.compare(DateUtil.parse(reportBean.getCanEditLastTimeLimit()), new Date()) > 0 && reportBean.getScreenType() == 1) {
            SwipeMenuItem modifyItem = new SwipeMenuItem(getActivity())
                    .setBackground(AppCompatResources.getDrawable(getActivity(), R.color.seek_doctor_help)) // 点击的背景。
                    .setImage(R.mipmap.edit_record); // 图标。
            modifyItem.setHeight((int) (48 * density));
            modifyItem.setWidth((int) (48 * density));
            rightMenu.addMenuItem(modifyItem);

            SwipeMenuItem fakeItem = new SwipeMenuItem(getActivity())
                    .setBackground(AppCompatResources.getDrawable(getActivity(), R.color.white)); // 点击的背景。
            fakeItem.setHeight((int) (48 * density));
            fakeItem.setWidth((int) (1 * density));
            rightMenu.addMenuItem(fakeItem);
        }
        SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity())
                .setBackground(AppCompatResources.getDrawable(getActivity(), R.color.seek_doctor_help)) // 点击的背景。
                .setImage(R.mipmap.delete_red); // 图标。
        deleteItem.setHeight((int) (48 * density));
        deleteItem.setWidth((int) (48 * density));
        rightMenu.addMenuItem(deleteItem);
    };

    /**
     * Right-menu positions depend on the edit window: editable rows have edit at 0, the spacer at
     * 1 and delete at 2, while other rows have only delete at 0.
     */
    private final OnItemMenuClickListener mItemMenuClickListener = (menuBridge, adapterPosition) -> {
        menuBridge.closeMenu();
        int direction = menuBridge.getDirection();
        int menuPosition = menuBridge.getPosition();
        if (direction == SwipeRecyclerView.RIGHT_DIRECTION) { // 右侧菜单
            ReportBean reportBean = reportList.get(adapterPosition);
            // 判断下是否可编辑
            int editPos = 0;
            if (DateUtil.compare(DateUtil.parse(reportBean.getCanEditLastTimeLimit()), new Date()) <= 0 || reportBean.getScreenType() != 1) {
                editPos = -2;
            }
            if (menuPosition == editPos) {
                // 编辑
                Intent intent = new Intent(getActivity(), DoctorEditPneumoniaScreeningActivity.class);
                intent.putExtra("reportInfo", reportBean);
                startActivityForResult(intent, 32); // 编辑了需要改变数据
            } else if (menuPosition == editPos + 2) {
                Log.i(TAG, "求助家医");
                // Deletion starts only after the user confirms in the dialog.
                UiUtil.showConfirmationDismissOnTouchOutsideView(getActivity(), "", getString(R.string.sure_delete_screening_record),
                        getString(R.string.delete), () -> {
                            actionDeleteRecord(adapterPosition);
                        });
            }
        }
    };

    /**
     * Deletes a record on the server by its screenId. Then, on the UI thread, it shows a toast,
     * removes the row and its local voice files, and redraws. The row is read by position only
     * once, before the request.
     */
    private void actionDeleteRecord(int position) {
        ReportBean reportBean = reportList.get(position);
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", reportBean.getScreenId());
        HttpUtil.doAsynchronousPost(getActivity(), AllUrl.doctorScreenRecordDel(), params, (result)->{
            // The callback can arrive after the fragment is detached, when requireActivity would
            // throw, so it stops there.
            if (!isAdded()) return;
            requireActivity().runOnUiThread(()->{
                UiUtil.hintShow(getActivity(), R.string.delete_success, Toast.LENGTH_SHORT);
                // The list may have been reloaded while the request was on its way, so the row is
                // found again by its screenId.
                for (int i = 0; i < reportList.size(); i++) {
                    if (reportList.get(i).getScreenId() == reportBean.getScreenId()) {
                        // The voice files are removed before the row, because deleteFile reads the
                        // row at this same index.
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
     * For each voice of the row, it takes the part of the voice URL after the last slash as the
     * file name and deletes that file from the user's sound folder if it exists; e.g.
     * ".../rec/a1.mp3" maps to userSoundFolderPath + "a1.mp3".
     */
    private void deleteFile(int position) {
        List<VoiceBean> voiceList = reportList.get(position).getVoiceList();
        for (VoiceBean voiceBean : voiceList) {
            String[] res = voiceBean.getVoiceUrl().split("/");
            String voiceName = res[res.length - 1];
            String filePath = FunctionMainActivity.userSoundFolderPath + voiceName;
            File file = new File(filePath);
            if (file.exists()) {
                // 如果文件存在，则删除它
                boolean deleted = file.delete();
                if (deleted) {
                    // 文件删除成功
                    Log.d(TAG, "delete success");
                }
            }
        }
    }

    /**
     * 显示时间滚轮弹窗
     */
    public void actionShowDate() {
        // The picker spans a hundred years on each side of now and opens on the last picked range.
        DateScrollerDialog dialog = new DateScrollerDialog.Builder()
                .setType(Type.YEAR_MONTH_DAY)
                .setMinMilliseconds(System.currentTimeMillis() - HUNDRED_YEARS)
                .setMaxMilliseconds(System.currentTimeMillis() + HUNDRED_YEARS)
                .setCurMilliseconds(mLastTime, mLastFinishTime)
                .setOkButtonColor(getResources().getColor(R.color.main_color))
                .setCallback(mOnDateSetListener)
                .build();
        if (dialog != null && !dialog.isAdded()) {
            dialog.show(requireActivity().getSupportFragmentManager(), "year_month_day");
        }
    }

    private final OnDateSetListener mOnDateSetListener = new OnDateSetListener() {
        @Override
        public void onDateSet(DateScrollerDialog timePickerDialog, long startMillseconds, long endMillseconds) {
            mLastTime = startMillseconds;
            mLastFinishTime = endMillseconds;
            startTimeTv.setText(getDateToString(startMillseconds));
            endTimeTv.setText(getDateToString(mLastFinishTime));
            if (!Util.isStringEmpty(userNameEt.getText().toString()))
                actinToSearch();
        }
    };

    /**
     * Formats epoch milliseconds as yyyy-MM-dd using sf, which exists only after onCreateView.
     */
    public String getDateToString(long milSecond) {
        Date date = new Date(milSecond);
        return sf.format(date);
    }

    public void onClickBlank(View view) {
        Util.actionHiddenKeyboard(view, requireActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, getActivity());
        // When the result for request code 106 arrives and camera permission is now held, the
        // scanner opens.
        if (requestCode == 106) {
            if (PermissionUtil.hasCameraPermission(getActivity())) {
                actionToScanView();
            }
        }
    }

    //创建一个广播监听类
    private class BroadcastReceiverListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.norlevo.childhealth.doctorscreensuccess")) {
                String userName = intent.getStringExtra("userName");
                String nowUserName = userNameEt.getText().toString();
                if (Util.isStringEmpty(nowUserName)) {
                    clearData();
                    initData(0);
                }
                if (userName.equals(nowUserName) && reportList.size() > 0) {
                    clearData();
                    initData(0);
                }
            } else if (action.equals("com.norlevo.childhealth.modify.record")) {
                clearData();
                initData(0);
            }
        }
    }
}
