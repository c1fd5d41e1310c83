/*
 * Runs a two-tab screen of fans: those already added and those waiting for a decision. Each tab
 * has its own list, paging state, adapter, refresh layout and main-looper handler. Both lists load
 * in onCreate. Load-more fetches the next page, and refresh clears the list and its paging state
 * before fetching again. Each request carries a type code (0 initial, 1 load more, 2 refresh)
 * through to its handler, which redraws, stops the matching spinner and keeps load-more enabled
 * until the last page arrives. Added fans can be deleted from a swipe menu after confirmation.
 * Pending fans can be accepted or refused, and an accepted fan moves locally to the added tab.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.adapter.MyFansItemAdapter;
import com.norlevo.childhealth.model.FansBean;
import com.norlevo.childhealth.model.PageInfoBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.util.NetWorkHandler;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFansActivity extends BaseActivity {
    protected Activity thisActivity = this;
    protected static final String TAG               = "MyFansActivity";
    protected static final int    ADD_STATE         = 0;
    protected static final int    WAIT_STATE        = 1;
    /**
     * Selects the visible tab; showView and showNoDataView read it to decide which of addView,
     * waitView and noDataView is shown.
     */
    private                int    fansState         = ADD_STATE;
    private                View   addView, waitView;
    private                TextView addTv, waitTv;
    private                SwipeToLoadLayout addToLoadLayout, waitToLoadLayout;
    private                View       noDataView;
    private final Gson gson = new Gson();
    /**
     * Set from the "unread" extra; when true, init switches to the pending tab instead of leaving
     * the added tab selected.
     */
    private boolean unread = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
        unread = getIntent().getBooleanExtra("unread", false);
        setContentView(R.layout.activity_my_fans);
        init();
        initFansAddData(0);
        initFansWaitData(0);
        netWorkHandler = new NetWorkHandler(thisActivity);
    }

    /**
     * Replaced by the server's pageInfo after each successful load, with pageNum then advanced by
     * one, so it holds the page to ask for next; refresh swaps in a new instance to start over.
     */
    private PageInfoBean addPageInfoBean = new PageInfoBean();
    private final List<FansBean>      addLists       = new ArrayList<>();

    private PageInfoBean waitPageInfoBean = new PageInfoBean();
    private final List<FansBean>      waitLists    = new ArrayList<>();


    /**
     * type is not sent to the server; it only travels to getAddDataSuccessHandler as msg.what,
     * which tells it which spinner to stop.
     */
    private void initFansAddData(int type) {
        Map<String, Object> map = new HashMap<>();
        map.put("pageNum", addPageInfoBean.getPageNum());
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.doctorFansListPassed(), map, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject data) throws JSONException {
                JSONObject jsonObject = data.getJSONObject("data");
                addPageInfoBean = gson.fromJson(jsonObject.getString("pageInfo"), PageInfoBean.class);
                // For example, if the server reports page 1, pageNum becomes 2, so the next
                // load-more asks for page 2.
                addPageInfoBean.setPageNum(addPageInfoBean.getPageNum() + 1);
                List<FansBean> list = gson.fromJson(jsonObject.getString("dataList"), new TypeToken<List<FansBean>>() {
                }.getType());
                // Appended, so on load-more the new page follows the earlier ones; refresh clears
                // the list before calling this.
                addLists.addAll(list);
                getAddDataSuccessHandler.sendEmptyMessage(type);
            }

            @Override
            public void onFailure() {
                // A failure still posts the message, so a running load-more or refresh spinner
                // stops and the empty view is rechecked; the list and page state stay as they
                // were.
                getAddDataSuccessHandler.sendEmptyMessage(type);
            }
        });
    }

    /**
     * Same flow as initFansAddData, but for the pending list, and it reports to
     * addWaitSuccessHandler.
     */
    private void initFansWaitData(int type) {
        Map<String, Object> map = new HashMap<>();
        map.put("pageNum", waitPageInfoBean.getPageNum());
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.doctorFansListWaitPass(), map, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject data) throws JSONException {
                JSONObject jsonObject = data.getJSONObject("data");
                waitPageInfoBean = gson.fromJson(jsonObject.getString("pageInfo"), PageInfoBean.class);
                waitPageInfoBean.setPageNum(waitPageInfoBean.getPageNum() + 1);
                List<FansBean> list = gson.fromJson(jsonObject.getString("dataList"), new TypeToken<List<FansBean>>() {
                }.getType());
                waitLists.addAll(list);
                addWaitSuccessHandler.sendEmptyMessage(type);
            }

            @Override
            public void onFailure() {
                addWaitSuccessHandler.sendEmptyMessage(type);
            }
        });
    }

    private void init() {
        View topNavigationLayout = findViewById(R.id.top_navigation_layout);
        ImageView backIm         = topNavigationLayout.findViewById(R.id.navigation_back_im);
        TextView  titleTv        = topNavigationLayout.findViewById(R.id.navigation_title_tv);
        titleTv.setText(R.string.my_fans);
        addView = findViewById(R.id.have_been_add_view);
        waitView = findViewById(R.id.to_be_dispose_view);

        addToLoadLayout = addView.findViewById(R.id.swipeToLoadLayout);
        SwipeRecyclerView addRecyclerView = addView.findViewById(R.id.swipe_target);

        waitToLoadLayout = waitView.findViewById(R.id.swipeToLoadLayout);
        RecyclerView waitRecyclerView = waitView.findViewById(R.id.swipe_target);

        addToLoadLayout.setOnLoadMoreListener(() -> {
            initFansAddData(1);
        });
        // Clearing the list and resetting the page state before the request makes refresh reload
        // from the start instead of appending to the old pages.
        addToLoadLayout.setOnRefreshListener(() -> {
            addLists.clear();
            addPageInfoBean = new PageInfoBean();
            initFansAddData(2);
        });
        waitToLoadLayout.setOnLoadMoreListener(() -> {
            initFansWaitData(1);
        });
        waitToLoadLayout.setOnRefreshListener(() -> {
            waitLists.clear();
            waitPageInfoBean = new PageInfoBean();
            initFansWaitData(2);
        });
        noDataView = findViewById(R.id.no_data_view);

        addTv = findViewById(R.id.have_been_add_text);
        waitTv = findViewById(R.id.to_be_dispose_text);

        addTv.setOnClickListener(v -> {
            fansState = ADD_STATE;
            showView();
        });

        waitTv.setOnClickListener(v -> {
            fansState = WAIT_STATE;
            showView();
        });

        backIm.setOnClickListener((View v) -> {
            finish();
        });
        // Only the added list gets the swipe delete menu; the pending list instead gets accept and
        // refuse callbacks through its adapter.
        addRecyclerView.setLayoutManager(new LinearLayoutManager(thisActivity));
        addRecyclerView.setSwipeMenuCreator(mSwipeMenuCreator);
        addRecyclerView.setOnItemMenuClickListener(mItemMenuClickListener);
        addAdapter = new MyFansItemAdapter(thisActivity, addLists, ADD_STATE);

        addRecyclerView.setAdapter(addAdapter);
        waitRecyclerView.setLayoutManager(new LinearLayoutManager(thisActivity));
        waitAdapter = new MyFansItemAdapter(thisActivity, waitLists, WAIT_STATE);
        waitAdapter.setOnItemClickListener(new MyFansItemAdapter.OnItemClickListener() {
            @Override
            public void onItemAgreementClick(int position) {
                actionAgreement(position);
            }

            @Override
            public void onItemRefuseClick(int position) {
                actionRefuse(position);
            }
        });
        waitRecyclerView.setAdapter(waitAdapter);
        // Runs after both adapters are set up. The lists are still empty here because the loads
        // start after init, so the empty view shows until a handler rechecks it.
        if(unread){
            fansState=WAIT_STATE;
            showView();
        }
    }

    /**
     * Hides the other tab's container and lets showNoDataView choose between this tab's container
     * and the empty view. It then swaps the selected and normal styles on the two tab labels.
     */
    private void showView() {
        if (fansState == ADD_STATE) {
            waitView.setVisibility(View.GONE);
            showNoDataView();
            addTv.setTextColor(getColor(R.color.white));
            addTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.family_doctor_top_item_select_layout));

            waitTv.setTextColor(getColor(R.color.black));
            waitTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.family_doctor_top_item_normal_layout));
        } else {
            addView.setVisibility(View.GONE);
            showNoDataView();
            waitTv.setTextColor(getColor(R.color.white));
            waitTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.family_doctor_top_item_select_layout));

            addTv.setTextColor(getColor(R.color.black));
            addTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.family_doctor_top_item_normal_layout));
        }
    }

    /**
     * Looks only at the current tab: an empty list shows noDataView and hides that tab's
     * container, and otherwise the reverse; the other tab's container is left as it is.
     */
    private void showNoDataView() {
        if (fansState == ADD_STATE) {
            if (addLists.size() == 0) {
                noDataView.setVisibility(View.VISIBLE);
                addView.setVisibility(View.GONE);
            } else {
                noDataView.setVisibility(View.GONE);
                addView.setVisibility(View.VISIBLE);
            }
        } else {
            if (waitLists.size() == 0) {
                noDataView.setVisibility(View.VISIBLE);
                waitView.setVisibility(View.GONE);
            } else {
                noDataView.setVisibility(View.GONE);
                waitView.setVisibility(View.VISIBLE);
            }
        }
    }

    //右滑菜单
    SwipeMenuCreator mSwipeMenuCreator = (leftMenu, rightMenu, viewType) -> {
        // The item is sized at 48 density-independent pixels, converted by the display density; at
        // density 3.0 that gives 144 px each way.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float factor = dm.density;
        SwipeMenuItem deleteItem = new SwipeMenuItem(thisActivity)
                .setBackground(AppCompatResources.getDrawable(thisActivity, R.color.seek_doctor_help))
                .setImage(R.mipmap.delete_red)
                .setHeight((int) (48 * factor))
                .setWidth((int) (48 * factor));
        // Added as the only right-side item, so it has menu position 0, which the click listener
        // below checks for.
        rightMenu.addMenuItem(deleteItem);
    };
    private final OnItemMenuClickListener mItemMenuClickListener = (menuBridge, adapterPosition) -> {
        menuBridge.closeMenu();

        // 左侧还是右侧菜单。
        int direction = menuBridge.getDirection();
        // 菜单在Item中的Position。
        int menuPosition = menuBridge.getPosition();
        // Only the right-side item at position 0, the delete icon, opens the confirmation, and the
        // delete request is sent only when the user confirms.
        if (direction == SwipeRecyclerView.RIGHT_DIRECTION && menuPosition == 0) {
            Log.i(TAG, "0");
            UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity, "", getString(R.string.sure_delete_fans), getString(R.string.delete), () -> {
                actionDeleteRecord(adapterPosition);
            });
        }
    };
    /**
     * position is the adapter position captured when the menu was clicked; it reads the fan now
     * and removes that entry once the server replies.
     */
    private void actionDeleteRecord(int position) {
        FansBean fansBean = addLists.get(position);
        Map<String, Object> map = new HashMap<>();
        map.put("userId",fansBean.getUserId());
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.doctorFansDel(), map, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject data) throws JSONException {
                runOnUiThread(()->{
                    // The broadcast is restricted to this app's package and carries the deleted
                    // fan's userId for receivers within the app.
                    Intent deleteIntent = new Intent("com.norlevo.childhealth.delete.fans");
                    deleteIntent.setPackage(getPackageName());
                    deleteIntent.putExtra("userId",fansBean.getUserId());
                    sendBroadcast(deleteIntent);
                    UiUtil.hintShow(thisActivity, R.string.delete_success, Toast.LENGTH_SHORT);
                    // The list change and the adapter notification run together inside
                    // runOnUiThread, along with the toast.
                    addLists.remove(position);
                    addAdapter.notifyDataSetChanged();
                });

            }
        });
    }
    private MyFansItemAdapter addAdapter;
    /**
     * msg.what is the type given to initFansAddData: 1 stops the load-more spinner, 2 stops the
     * refresh spinner, and 0, the first load, has no spinner to stop. Load-more then stays enabled
     * unless addPageInfoBean reports the last page.
     */
    Handler getAddDataSuccessHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            showNoDataView();
            addAdapter.notifyDataSetChanged();
            if (msg.what == 1) {
                addToLoadLayout.setLoadingMore(false);
            } else if (msg.what == 2) {
                addToLoadLayout.setRefreshing(false);
            }
            addToLoadLayout.setLoadMoreEnabled(!addPageInfoBean.isLastPage());
        }
    };
    private MyFansItemAdapter waitAdapter;
    /**
     * Same as getAddDataSuccessHandler, but for the pending list and waitToLoadLayout.
     */
    Handler addWaitSuccessHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            showNoDataView();
            waitAdapter.notifyDataSetChanged();
            if (msg.what == 1) {
                waitToLoadLayout.setLoadingMore(false);
            } else if (msg.what == 2) {
                waitToLoadLayout.setRefreshing(false);
            }
            waitToLoadLayout.setLoadMoreEnabled(!waitPageInfoBean.isLastPage());
        }
    };

    /**
     * Reads the fan at position now, but removes that position only after the server accepts the
     * refusal, in actionAfterRefuse.
     */
    public void actionRefuse(int position) {
        //拒绝
        FansBean    fansBean = waitLists.get(position);
        Map<String, Object> map      = new HashMap<>();
        map.put("userId", fansBean.getUserId());
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.doctorFansReject(), map, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject data) throws JSONException {
                actionAfterRefuse(position);

            }
        });
    }

    /**
     * Removes the refused request from the pending list, then redraws and rechecks the empty view,
     * all on the UI thread.
     */
    public void actionAfterRefuse(int position) {
        UiUtil.hintShow(thisActivity, R.string.declined, Toast.LENGTH_SHORT);
        runOnUiThread(() -> {
            waitLists.remove(position);
            showNoDataView();
            waitAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Sends the pending fan's userId to the accept endpoint; the local move between the lists
     * happens in actionAfterAgreement once the request succeeds.
     */
    public void actionAgreement(int position) {
        //同意
        FansBean    fansBean = waitLists.get(position);
        Map<String, Object> map      = new HashMap<>();
        map.put("userId", fansBean.getUserId());
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.doctorFansPass(), map, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject data) throws JSONException {
                actionAfterAgreement(position);
            }
        });
    }

    public void actionAfterAgreement(int position) {
        UiUtil.hintShow(thisActivity, R.string.add_fans_success, Toast.LENGTH_SHORT);
        runOnUiThread(() -> {
            FansBean fansBean = waitLists.get(position);
            // The fan is marked with passType 2 and moved from waitLists to addLists locally, on
            // the UI thread, so both tabs update without a refetch.
            fansBean.setPassType(2);
            addLists.add(fansBean);
            waitLists.remove(position);
            // Called after both lists have changed, so the current tab's empty view reflects the
            // new sizes.
            showNoDataView();
            addAdapter.notifyDataSetChanged();
            waitAdapter.notifyDataSetChanged();
        });
    }

    private NetWorkHandler netWorkHandler;

    @Override
    protected void onDestroy() {
        // Unregisters from the network monitor and drops a queued message 0 before the base class
        // is destroyed.
        NetWorkMonitorManager.getInstance().unregister(thisActivity);
        netWorkHandler.removeMessages(0);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        NetWorkMonitorManager.getInstance().register(thisActivity);
    }

    /**
     * A lost network queues message 0 after one second; any other state sends message 1
     * immediately.
     */
    public void onNetWorkStateChange(NetWorkState state) {
        Log.i("TAG", "onNetWorkStateChange >>> :" + state.name());
        if (state == NetWorkState.NONE) {
            netWorkHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            netWorkHandler.sendEmptyMessage(1);
        }
    }
}
