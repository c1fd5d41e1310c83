package com.norlevo.childhealth.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.ArticleDetailActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.adapter.ScienceArticleItemAdapter;
import com.norlevo.childhealth.model.ArticleBean;
import com.norlevo.childhealth.model.PageInfoBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.util.UiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tab of the science pager: the articles of one type, loaded page by page.
 * <p>
 * Endpoint by tab: typeId 0 is the doctor's local "my" tab and lists the doctor's own articles
 * through listMySelf. A family user's tabs list, per type, the articles of the doctors the family
 * follows through listFollow. A doctor's other tabs list all articles of the type through
 * listByType.
 * <p>
 * Request body: {@code pageNum} (int, from PageInfoBean) always, and {@code healthScienceType}
 * (int, the typeId, the key ArticleAddActivity publishes with) for listFollow and listByType.
 * Reply: {@code data.pageInfo} (PageInfoBean) and {@code data.dataList} (ArticleBean list).
 */
public class ArticleListFragment extends Fragment {
    protected static final String TAG = "ArticleListFragment";
    private static final int REQUEST_CODE_DETAIL = 25;

    int mTypeId;

    private View thisView;
    private View noDataView;
    private SwipeToLoadLayout swipeToLoadLayout;
    private RecyclerView recyclerView;
    private ScienceArticleItemAdapter adapter;
    private final ArrayList<ArticleBean> articleList = new ArrayList<>();
    private PageInfoBean pageInfoBean = new PageInfoBean();
    private final Gson gson = new Gson();
    private boolean loadData = false;

    /**
     * Reports an article deleted from this tab, with the article's type id.
     */
    public interface OnItemClickListener {
        void onItemDelete(int articleId, int typeId);
    }

    private OnItemClickListener itemClickListener;

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * position is the tab's index in the pager; each tab keeps its own list, so only typeId is
     * kept.
     */
    public static ArticleListFragment newInstance(int position, int typeId) {
        ArticleListFragment fragment = new ArticleListFragment();
        Bundle args = new Bundle();
        args.putInt("typeId", typeId);
        fragment.setArguments(args);
        // Set at once too: the pager's other tabs read mTypeId before this one is created.
        fragment.mTypeId = typeId;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTypeId = getArguments().getInt("typeId");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        thisView = inflater.inflate(R.layout.fragment_tab, container, false);
        initView();
        // The pager recreates the view of a tab it detached; the rows loaded before stay.
        if (loadData) {
            showNoDataView();
        } else {
            initData(0);
        }
        return thisView;
    }

    private void initView() {
        noDataView = thisView.findViewById(R.id.no_data_layout);
        swipeToLoadLayout = thisView.findViewById(R.id.swipeToLoadLayout);
        recyclerView = thisView.findViewById(R.id.swipe_target);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ScienceArticleItemAdapter(getActivity(), articleList);
        recyclerView.setAdapter(adapter);

        swipeToLoadLayout.setOnRefreshListener(() -> {
            // Reset before the request, which reads pageNum from the page info.
            pageInfoBean = new PageInfoBean();
            articleList.clear();
            initData(2);
        });
        swipeToLoadLayout.setOnLoadMoreListener(() -> initData(1));

        adapter.setOnItemClickListener(new ScienceArticleItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position >= articleList.size()) {
                    return;
                }
                ArticleBean bean = articleList.get(position);
                Intent intent = new Intent(getActivity(), ArticleDetailActivity.class);
                intent.putExtra("id", bean.getId());
                intent.putExtra("typeid", bean.getHealthScienceType());
                intent.putExtra("title", bean.getTitle());
                startActivityForResult(intent, REQUEST_CODE_DETAIL);
            }

            @Override
            public void onItemDeleteClick(int position) {
                if (position >= articleList.size()) {
                    return;
                }
                ArticleBean bean = articleList.get(position);
                UiUtil.showConfirmationDismissOnTouchOutsideView(getActivity(), "", getString(R.string.sure_delete_article),
                        getString(R.string.delete), () -> actionDeleteArticle(bean.getId(), bean.getHealthScienceType()));
            }
        });
    }

    /**
     * requestCode 0 is the first load, 1 a load-more and 2 a refresh; the handler stops the
     * matching spinner.
     */
    private void initData(final int requestCode) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("pageNum", pageInfoBean.getPageNum());
        String url;
        if (mTypeId == 0) {
            url = AllUrl.healthScienceArticleListMySelf();
        } else {
            params.put("healthScienceType", mTypeId);
            Integer userType = FunctionMainActivity.userBean.getUserType();
            url = (userType != null && userType == FunctionMainActivity.FAMILY_TYPE)
                    ? AllUrl.healthScienceArticleListFollow() : AllUrl.healthScienceArticleListByType();
        }
        HttpUtil.doAsynchronousPost(getActivity(), url, params, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject object) throws JSONException {
                JSONObject data = object.getJSONObject("data");
                PageInfoBean info = gson.fromJson(data.getString("pageInfo"), PageInfoBean.class);
                List<ArticleBean> list = gson.fromJson(data.getString("dataList"), new TypeToken<List<ArticleBean>>() {
                }.getType());
                // List and page info change on the main thread, where the adapter reads them.
                getDataSuccessHandler.post(() -> {
                    pageInfoBean = info;
                    pageInfoBean.setPageNum(pageInfoBean.getPageNum() + 1);
                    articleList.addAll(list);
                    getDataSuccessHandler.sendEmptyMessage(requestCode);
                });
            }

            @Override
            public void onFailure() {
                getDataSuccessHandler.sendEmptyMessage(requestCode);
            }
        });
    }

    Handler getDataSuccessHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            loadData = true;
            adapter.notifyDataSetChanged();
            if (msg.what == 1) {
                swipeToLoadLayout.setLoadingMore(false);
            } else if (msg.what == 2) {
                swipeToLoadLayout.setRefreshing(false);
            }
            swipeToLoadLayout.setLoadMoreEnabled(!pageInfoBean.isLastPage());
            showNoDataView();
        }
    };

    private void actionDeleteArticle(int articleId, int typeId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", articleId);
        HttpUtil.doAsynchronousPost(getActivity(), AllUrl.healthScienceArticleDel(), params, result -> {
            // As in ArticleDetailActivity, a reply containing "data" counts as deleted.
            if (result.has("data")) {
                getDataSuccessHandler.post(() -> {
                    if (getActivity() != null) {
                        UiUtil.hintShow(getActivity(), R.string.delete_success, Toast.LENGTH_SHORT);
                    }
                    deleteItem(articleId);
                    if (itemClickListener != null) {
                        itemClickListener.onItemDelete(articleId, typeId);
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The detail screen returns RESULT_OK only after it deleted the article.
        if (requestCode == REQUEST_CODE_DETAIL && resultCode == Activity.RESULT_OK && data != null) {
            int articleId = data.getIntExtra("id", 0);
            int typeId = data.getIntExtra("typeid", mTypeId);
            deleteItem(articleId);
            if (itemClickListener != null) {
                itemClickListener.onItemDelete(articleId, typeId);
            }
        }
    }

    /**
     * Removes the row of the article, if this tab lists it. Safe on a tab whose view does not
     * exist yet.
     */
    public void deleteItem(int articleId) {
        for (int i = 0; i < articleList.size(); i++) {
            if (articleList.get(i).getId() == articleId) {
                articleList.remove(i);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                showNoDataView();
                break;
            }
        }
    }

    /**
     * Reloads the list from its first page, as a pull-down does.
     */
    public void refresh() {
        if (swipeToLoadLayout != null) {
            swipeToLoadLayout.setRefreshing(true);
        }
    }

    /**
     * Shows the no-data view instead of the list while the tab has no articles.
     */
    public void showNoDataView() {
        if (noDataView == null || swipeToLoadLayout == null) {
            return;
        }
        if (articleList.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
            swipeToLoadLayout.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            swipeToLoadLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        getDataSuccessHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
