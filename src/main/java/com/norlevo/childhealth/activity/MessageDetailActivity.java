/*
 * Shows the notifications of one type, which MessageCenterActivity passes in as the
 * "messageNotificationType" extra, with 0 if the extra is absent. onCreate reads that type and
 * builds the list with MessageCenterAdapter using the message_detail_item row layout. It then
 * requests the notifications from a URL built from the type with "/1" appended. Results are
 * appended to notificationList, the list the adapter holds, and the adapter is redrawn through
 * runOnUiThread. While started, the activity is registered with NetWorkMonitorManager and forwards
 * connectivity changes to a NetWorkHandler.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.adapter.MessageCenterAdapter;
import com.norlevo.childhealth.model.NotificationBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.util.NetWorkHandler;
import com.norlevo.childhealth.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailActivity extends BaseActivity {
    protected Activity thisActivity = this;
    private int messageNotificationType = 0;
    /**
     * Handed to the adapter by reference in initView, so appending here and notifying is enough to
     * show the new rows.
     */
    private ArrayList<NotificationBean> notificationList = new ArrayList<>();
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
        setContentView(R.layout.activity_message_detail);
        // Read before initView and initData, since initData builds the request URL from it.
        messageNotificationType = getIntent().getIntExtra("messageNotificationType", 0);
        initView();
        netWorkHandler = new NetWorkHandler(thisActivity);
        initData();
    }

    private void initView() {
        TextView titleTv = findViewById(R.id.navigation_title_tv);
        titleTv.setText(getString(R.string.message_detail));
        ImageView backIm = findViewById(R.id.navigation_back_im);
        backIm.setOnClickListener((View v) -> {
            Util.delayEnabled(thisActivity, backIm);
            finish();
        });
        recyclerView = findViewById(R.id.swipe_target);
        recyclerView.setLayoutManager(new LinearLayoutManager(thisActivity));
        // No field keeps this adapter; the success callback reaches it again through
        // recyclerView.getAdapter().
        recyclerView.setAdapter(new MessageCenterAdapter(notificationList, R.layout.message_detail_item));
    }

    private void initData() {
        Map<String, Object> map = new HashMap<>();
        String messageUrl = AllUrl.getMessageNotification(messageNotificationType) + "/1";
        map.put("messageNotificationType", 1);
        HttpUtil.doAsynchronousPostFormUrlencodedContext(thisActivity, messageUrl, map, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject data) throws JSONException {
                Log.e("x", data.toString());
                JSONObject jsonObject = data.getJSONObject("data");
                Gson                       gson             = new Gson();
                List<NotificationBean> notificationBeanList = gson.fromJson(jsonObject.getString("notificationList"), new TypeToken<List<NotificationBean>>() {}.getType());
                notificationList.addAll(notificationBeanList);
                // recyclerView is assigned in initView, which onCreate runs before initData, so it
                // is set when a response arrives.
                runOnUiThread(() -> recyclerView.getAdapter().notifyDataSetChanged());
            }
        });


    }

    private NetWorkHandler netWorkHandler;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetWorkMonitorManager.getInstance().unregister(thisActivity);
        netWorkHandler.removeMessages(0);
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
