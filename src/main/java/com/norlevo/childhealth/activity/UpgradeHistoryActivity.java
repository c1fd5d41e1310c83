/*
 * Shows the app's upgrade history as a list. onCreate builds the RecyclerView around infoList,
 * then posts a request whose callback appends one entry and signals a main-looper handler to
 * refresh the adapter. Network state is watched between onStart and onDestroy, and changes are
 * forwarded to a NetWorkHandler as message 0 or 1.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.adapter.UpgradeHistoryAdapter;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.util.NetWorkHandler;
import com.norlevo.childhealth.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeHistoryActivity extends BaseActivity {

    private NetWorkHandler netWorkHandler;
    private final Activity thisActivity = this;
    private UpgradeHistoryAdapter upgradeHistoryAdapter;
    /**
     * Shared by the adapter and the request callback; it only grows, by one entry per parsed
     * response.
     */
    private final ArrayList<String> infoList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
        setContentView(R.layout.activity_upgrade_history);
        netWorkHandler = new NetWorkHandler(thisActivity);
        initView();
        // initView must run first so upgradeHistoryAdapter exists before initDataSuccessHandler
        // can fire.
        initData();
    }

    /**
     * 加载网络数据
     */
    private void initData() {
        String url = AllUrl.appUpgradeHistory();
        // The request is sent with an empty parameter map.
        HashMap<String, String> parameters = new HashMap<>();
        HttpUtil.doAsynchronousPost(thisActivity, url, parameters, result -> {
            try {
                // Expects the response to hold data.updateLog; if either key is missing, a
                // JSONException is thrown, only its stack trace is printed, and the list stays
                // empty.
                JSONObject object = result.getJSONObject("data");
                String log = object.getString("updateLog");
                // An empty log is replaced by the this_is_latest_version text, so a parsed
                // response always adds exactly one visible entry.
                if (Util.isStringEmpty(log)) infoList.add(getString(R.string.this_is_latest_version));
                else infoList.add(log);
                initDataSuccessHandler.sendEmptyMessage(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    private void initView() {
        ((TextView) findViewById(R.id.navigation_title_tv)).setText(R.string.historical_update);
        findViewById(R.id.navigation_back_im).setOnClickListener(v -> finish());
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(thisActivity));
        upgradeHistoryAdapter = new UpgradeHistoryAdapter(thisActivity, infoList);
        recyclerView.setAdapter(upgradeHistoryAdapter);
    }

    /**
     * Routes the refresh through the main looper so notifyDataSetChanged runs on the UI thread,
     * whichever thread delivers the HTTP callback.
     */
    Handler initDataSuccessHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            upgradeHistoryAdapter.notifyDataSetChanged();
        }
    };

    /**
     * 页面离开销毁等
     */
    @Override
    protected void onDestroy() {
        NetWorkMonitorManager.getInstance().unregister(thisActivity);
        // Drops any pending delayed message 0 so it does not fire after the activity is gone.
        netWorkHandler.removeMessages(0);
        super.onDestroy();
    }

    /**
     * 页面显示
     */
    @Override
    protected void onStart() {
        super.onStart();
        NetWorkMonitorManager.getInstance().register(thisActivity);
    }

    /**
     * 网络状态监听
     *
     * @param netWorkState 网络状态
     */
    public void onNetWorkStateChange(NetWorkState netWorkState) {
        Log.i("TAG", "onNetWorkStateChange >>> :" + netWorkState.name());
        if (netWorkState == NetWorkState.NONE) {
            // Losing the network sends message 0 after one second; any other state sends message 1
            // at once.
            netWorkHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            netWorkHandler.sendEmptyMessage(1);
        }
    }

}
