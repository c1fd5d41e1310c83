/*
 * Shows the message center: a list of notifications fetched once from the server. Tapping a row
 * opens MessageDetailActivity for that row's notification type. onCreate builds the views and the
 * adapter before it starts the request, so the adapter already exists when the result arrives.
 * Fetched beans are appended to messageList, the list the adapter was built on, and a main-looper
 * Handler then tells the adapter to redraw. While started, the activity is registered with
 * NetWorkMonitorManager, and connectivity changes are forwarded to a NetWorkHandler as message
 * codes.
 */
package com.norlevo.childhealth.activity;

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

public class MessageCenterActivity extends BaseActivity {
    protected Activity thisActivity = this;
    private MessageCenterAdapter     messageCenterAdapter;
    /**
     * The adapter is built on this same list, so appending here and then notifying the adapter is
     * enough to show new rows.
     */
    private List<NotificationBean> messageList   = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
        setContentView(R.layout.activity_message_center);
        // initView must run before initData, because the success handler calls
        // notifyDataSetChanged on messageCenterAdapter, which initView creates.
        initView();
        netWorkHandler = new NetWorkHandler(thisActivity);
        initData();
    }

    private void initData() {
        Map<String, Object> map = new HashMap<>();
        // Posts an empty form body, so the endpoint alone decides what comes back; on success the
        // data.notificationList JSON string is parsed by Gson into NotificationBean objects.
        HttpUtil.doAsynchronousPostFormUrlencodedContext(thisActivity, AllUrl.getMessageIndex(), map, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject data) throws JSONException {
                JSONObject jsonObject = data.getJSONObject("data");
                Gson                       gson             = new Gson();
                List<NotificationBean> notificationBeanList = gson.fromJson(jsonObject.getString("notificationList"), new TypeToken<List<NotificationBean>>() {}.getType());
                messageList.addAll(notificationBeanList);
                // The callback only changes the list; the redraw goes through the main-looper
                // handler so the adapter is notified on the UI thread.
                actionGetNotificationSuccess.sendEmptyMessage(0);
            }
        });
    }

    private void initView() {
        TextView titleTv = findViewById(R.id.navigation_title_tv);
        titleTv.setText(getString(R.string.message_center));
        ImageView backIm = findViewById(R.id.navigation_back_im);
        backIm.setOnClickListener((View v) -> {
            Util.delayEnabled(thisActivity, backIm);
            finish();
        });
        TextView allReadTv = findViewById(R.id.navigation_edit_tv2);
        allReadTv.setVisibility(View.VISIBLE);
        allReadTv.setText(R.string.all_read);
        allReadTv.setOnClickListener((View v) -> {

        });
        RecyclerView recyclerView = findViewById(R.id.swipe_target);
        recyclerView.setLayoutManager(new LinearLayoutManager(thisActivity));
        messageCenterAdapter = new MessageCenterAdapter(messageList);
        messageCenterAdapter.setOnItemClickListener((int postion) -> {
            // The clicked position indexes messageList directly, which lines up because the
            // adapter holds this same list; only the bean's notification type is passed on.
            NotificationBean bean = messageList.get(postion);
            Intent           intent      =new Intent(thisActivity,MessageDetailActivity.class);
            intent.putExtra("messageNotificationType", bean.getMessageNotificationType());
            startActivity(intent);
        });
        recyclerView.setAdapter(messageCenterAdapter);
    }

    private NetWorkHandler netWorkHandler;

    Handler actionGetNotificationSuccess = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            messageCenterAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetWorkMonitorManager.getInstance().unregister(thisActivity);
        // Removes a delayed message 0 that may still be queued from a network loss.
        netWorkHandler.removeMessages(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        NetWorkMonitorManager.getInstance().register(thisActivity);
    }

    /**
     * A lost network queues message 0 after a one-second delay; any other state sends message 1 at
     * once.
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
