/*
 * Shows one health-science article loaded by the "id" extra, with its author, time, text and
 * pictures, under the title passed in the "title" extra. Request callbacks only store data and
 * signal main-looper handlers, which do the view work. Tapping a picture opens a full-screen
 * viewer over all of the article's pictures. The delete action appears only to the article's
 * author. On back, the article id and type id go back to the caller, with RESULT_OK only after a
 * deletion.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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

import com.blankj.utilcode.util.ConvertUtils;
import com.google.gson.Gson;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.XPopupImageLoader;
import com.lxj.xpopup.util.SmartGlideImageLoader;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.adapter.ImageRecyAdapter;
import com.norlevo.childhealth.model.ArticleBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.util.NetWorkHandler;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ArticleDetailActivity extends BaseActivity {
    protected String TAG = this.getClass().getSimpleName();
    protected Activity thisActivity = this;
    private NetWorkHandler netWorkHandler;
    private TextView articleAuthorTv, articleTimeTv, articleInfoTv;
    private RecyclerView recyclerView;
    private ArticleBean articleBean;
    /**
     * Type id passed in by the caller and handed back unchanged on back.
     */
    private int articleTypeId;
    private TextView deleteTv;
    /**
     * Set only when the server confirms a delete; onBackPressed reads it to decide whether to
     * return RESULT_OK.
     */
    private boolean bDelete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
        setContentView(R.layout.activity_article_detail);
        int id = getIntent().getIntExtra("id", 0);
        articleTypeId = getIntent().getIntExtra("typeid", 0);
        initView(getIntent().getStringExtra("title"));
        initData(id);
        netWorkHandler = new NetWorkHandler(thisActivity);
    }

    private void initView(String title) {
        TextView titleTv = findViewById(R.id.navigation_title_tv);
        titleTv.setText(title);
        ImageView backView = findViewById(R.id.navigation_back_im);
        backView.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, backView);
            onBackPressed();
        });
        deleteTv = findViewById(R.id.navigation_edit_tv);
        articleAuthorTv = findViewById(R.id.article_author_tv);
        articleTimeTv = findViewById(R.id.article_time_tv);
        articleInfoTv = findViewById(R.id.article_info_tv);
        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(thisActivity);
        recyclerView.setLayoutManager(layoutManager);
        // Deleting needs a confirmation in a dialog that closes when touched outside; confirming
        // runs actionToDeleteArticle.
        deleteTv.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, deleteTv);
            UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity, "", "您确定要删除当前文章", "删除"
                    , this::actionToDeleteArticle
            );
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        // The id is added only once the article has loaded.
        if (articleBean != null) {
            intent.putExtra("id", articleBean.getId());
        }
        intent.putExtra("typeid", articleTypeId);
        // Without a deletion no result is set, so the caller gets the default result.
        if (bDelete) {
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    private void actionToDeleteArticle() {
        // Nothing to delete until the detail request has filled articleBean.
        if (articleBean == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("id", articleBean.getId());
        UiUtil.loadShow(thisActivity, getString(R.string.deleting));
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.healthScienceArticleDel(), params, (JSONObject result) -> {
            // A reply with "data" counts as deleted and leaves through onBackPressed, which
            // returns RESULT_OK; any other reply just closes the loading dialog.
            if (result.has("data")) {
                bDelete = true;
                deleteSuccessHandle.sendEmptyMessage(0);
            } else {
                Util.actionCloseLoad(thisActivity);
            }
        });
    }

    private void initData(int id) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.healthScienceArticleDetail(), params, (JSONObject result) -> {
            // A reply without "data" leaves the screen blank.
            if (result.has("data")) {
                articleBean = new Gson().fromJson(result.getString("data"), ArticleBean.class);
                getDataSuccessHandler.sendEmptyMessage(0);
            }
        });
    }

    Handler getDataSuccessHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            articleAuthorTv.setText(String.format(getString(R.string.author_name), articleBean.getNickName()));
            articleTimeTv.setText(String.format(getString(R.string.write_time_value), articleBean.getCreateTime()));
            articleInfoTv.setText(articleBean.getContent());
            ImageRecyAdapter imageAdapter = new ImageRecyAdapter(thisActivity
                    , articleBean.getImgList());
            recyclerView.setAdapter(imageAdapter);

            // Collects every picture URL so the viewer opens at the tapped position and can swipe
            // through the rest.
            imageAdapter.setItemClickListener((int position, ImageView srcView) -> {
                ArrayList<String> imgList = new ArrayList<>();
                for (ArticleBean.ImgListDTO item : articleBean.getImgList()) {
                    imgList.add(item.getImgUrl());
                }
                XPopupImageLoader loader = new SmartGlideImageLoader(true, R.mipmap.ic_launcher);
                new XPopup.Builder(thisActivity).isTouchThrough(true).asImageViewer(srcView, position, imgList, false, true, -1, -1, ConvertUtils.dp2px(10), true,
                        Color.rgb(32, 36, 46), (popupView, index) -> {
                            // 保证弹窗过程中，原图一直在
                            ImageView imageView = (ImageView) recyclerView.getLayoutManager().findViewByPosition(index);
                            // As the viewer moves to another picture, its source view is swapped
                            // for the matching row.
                            popupView.updateSrcView(imageView);
                        }, loader, null).show();
            });
            // The delete action is shown only when the article's user id equals the signed-in
            // user's id.
            if (articleBean.getUserId() == FunctionMainActivity.userBean.getUserId()) {
                deleteTv.setText(R.string.delete);
                deleteTv.setVisibility(View.VISIBLE);
            }
        }
    };

    Handler deleteSuccessHandle = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            UiUtil.closeLoad();
            // Leaves through onBackPressed so the deletion result reaches the caller.
            onBackPressed();
        }
    };

    @Override
    protected void onDestroy() {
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
     * Called with each network state change: a lost connection sends message 0 after 1000 ms, and
     * any other state sends message 1 at once.
     */
    public void onNetWorkStateChange(NetWorkState state) {
        Log.i("TAG", "onNetWorkStateChange >>> :" + state.name());
        if (state == NetWorkState.NONE) {
            // 没有网络连接
            netWorkHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            netWorkHandler.sendEmptyMessage(1);
        }
    }
}
