/*
 * Lets the user write a health-science article with a type, a title, a body and up to nine
 * pictures, and submit it. The type list comes from the "titles" extra, or from the server when
 * that list holds one entry or none. Unsent text and the chosen type are saved as a draft in the
 * "article" preferences on back. Commit fetches storage credentials, checks the fields, uploads
 * each picture, then posts the article. A main-looper handler clears the draft and returns the
 * type id to the caller.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.utils.SandboxTransformUtils;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.adapter.ImageGridAdapter;
import com.norlevo.childhealth.model.AccessKeyBean;
import com.norlevo.childhealth.model.ScienceTitleBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.pictureselector.ImageCropEngine;
import com.norlevo.childhealth.pictureselector.ImageFileCompressEngine;
import com.norlevo.childhealth.pictureselector.MeOnMediaEditInterceptListener;
import com.norlevo.childhealth.util.GlideEngine;
import com.norlevo.childhealth.util.NetWorkHandler;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;
import com.norlevo.childhealth.view.ExpandableGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.angmarch.views.NiceSpinner;
import org.json.JSONObject;

public class ArticleAddActivity extends BaseActivity {
    protected static final String TAG = ArticleAddActivity.class.getSimpleName();
    protected Activity thisActivity = this;
    private NiceSpinner spinner;
    private ImageGridAdapter imageGridAdapter;
    private NetWorkHandler netWorkHandler;
    /**
     * Types offered in the spinner; spinner positions index straight into this list, so both must
     * be refilled together.
     */
    private ArrayList<ScienceTitleBean> titleBeans = new ArrayList<>();
    private final Gson gson = new Gson();
    /**
     * Grid contents: chosen LocalMedia items first, then the add-icon resource id as a trailing
     * Integer while fewer than nine pictures are chosen.
     */
    private final ArrayList<Object> dataList = new ArrayList<>();
    /**
     * Type that is sent on publish, saved in the draft and returned on success; stays null when no
     * types are known.
     */
    private ScienceTitleBean currentTitleBean;
    private EditText titleEt, contentEx;
    /**
     * Draft text read in onCreate and put into the fields by initView, which is why it must be
     * read before initView runs.
     */
    private String title = "", content = "";
    /**
     * Shared by onBackPressed, which writes the draft, and publisherSuccess, which clears every
     * key.
     */
    private SharedPreferences.Editor editor;
    /**
     * Storage credentials filled by getConfigOssSts on each commit and handed to every picture
     * upload.
     */
    private AccessKeyBean accessKeyBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
        Intent intent = getIntent();
        // JSON list of types from the caller; when it is null or empty, neither branch below runs
        // and the spinner starts empty.
        String titles = intent.getStringExtra("titles");
        SharedPreferences sharedPreferences = getSharedPreferences("article", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // 0 stands for no saved type.
        int healthScienceType = sharedPreferences.getInt("healthScienceType", 0);
        title = sharedPreferences.getString("title", "");
        content = sharedPreferences.getString("content", "");
        if (!Util.isStringEmpty(titles)) {
             titleBeans = gson.fromJson(titles, new TypeToken<List<ScienceTitleBean>>() {
            }.getType());
            if (titleBeans.size() != 0) {
                // The first entry of the passed list is never offered for selection.
                titleBeans.remove(0);
                // The first remaining entry, which the spinner shows first, is chosen unless the
                // stored draft type (0 for none) is in the list; with no entry left none is.
                if (titleBeans.size() != 0) {
                    currentTitleBean = titleBeans.get(0);
                }
                // Checks every entry, so if several share the saved id the last one wins.
                for (ScienceTitleBean item : titleBeans) {
                    if (item.getTypeId() == healthScienceType) {
                        currentTitleBean = item;
                    }
                }
            } else {
                // A list with nothing left after parsing is replaced by the server's list.
                initTitleData();
            }
        }
        // The add cell must be in the list before initView builds the adapter from it.
        dataList.add(R.mipmap.image_add);
        // The layout is set before initView looks up its views.
        setContentView(R.layout.activity_article_add);
        initView();
        netWorkHandler = new NetWorkHandler(thisActivity);
    }

    @Override
    public void onBackPressed() {
        String title = titleEt.getText().toString();
        String content = contentEx.getText().toString();
        // A draft is saved only when the title or the body has text; otherwise any earlier draft
        // is left as it was.
        if (!Util.isStringEmpty(title) || !Util.isStringEmpty(content)) {
            editor.putString("title", title);
            editor.putString("content", content);
            editor.putInt("healthScienceType", currentTitleBean == null ? 0 : currentTitleBean.getTypeId());
            editor.apply();
        }
        super.onBackPressed();
    }

    /**
     * Runs on every commit, before any field is checked; only a reply from this request starts
     * actionToUpdateArticle.
     */
    private void getConfigOssSts() {
        Map<String, Object> params = new HashMap<>();
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.getConfigOssSts(), params, (JSONObject result) -> {

                    String returnGetOssAccess = result.getString("data");
                    accessKeyBean = new Gson().fromJson(returnGetOssAccess, AccessKeyBean.class);
                    Log.i(TAG, returnGetOssAccess);
                    actionToUpdateArticle();
                }
        );
    }

    private void initView() {
        ImageView backView = findViewById(R.id.navigation_back_im);
        TextView titleTv = findViewById(R.id.navigation_title_tv);
        titleTv.setText(R.string.article_edit);
        backView.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, backView);
            onBackPressed();
        });
        titleEt = findViewById(R.id.title_et);
        contentEx = findViewById(R.id.content_et);
        titleEt.setText(title);
        contentEx.setText(content);
        // Only afterTextChanged does work: after each edit the body field is given a 99-pixel
        // minimum and no maximum height, so it grows with its text.
        contentEx.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                contentEx.setMinHeight(99);
                contentEx.setMaxHeight(Integer.MAX_VALUE);
            }
        });
        spinner = findViewById(R.id.spinner);
        loadSpinner();
        ExpandableGridView gridView = findViewById(R.id.img_grid);
        gridView.setNumColumns(3);
        imageGridAdapter = new ImageGridAdapter(thisActivity, dataList);
        imageGridAdapter.setItemClickListener(new ImageGridAdapter.OnItemClickListener() {
            @Override
            public void onItemDeleteClick(int position) {
                ImageGridAdapter.OnItemClickListener.super.onItemDeleteClick(position);
                // Removes the tapped entry and redraws; the add cell stays last because it is
                // never moved.
                dataList.remove(position);
                imageGridAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemClick(int position, ImageView view) {
                ImageGridAdapter.OnItemClickListener.super.onItemClick(position, view);
                // The last cell opens the picker; it is the add cell whenever fewer than nine
                // pictures are chosen.
                if (position == (dataList.size() - 1)) {
                    actionSelectImage();
                }
            }
        });
        gridView.setAdapter(imageGridAdapter);
        TextView commitView = findViewById(R.id.commit_tv);
        commitView.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, commitView);
            getConfigOssSts();
        });
        ScrollView scrollView = findViewById(R.id.scrollView);
        // Any touch on the scroll area hides the keyboard; returning false lets the scroll view
        // still handle the touch.
        scrollView.setOnTouchListener((v, event) -> {
            Util.actionHiddenKeyboard(scrollView, thisActivity);
            return false;
        });
    }

    /**
     * 提交文章
     */
    private void actionToUpdateArticle() {
        // Empty title or body stops the commit with a hint before the loading dialog is shown.
        if (Util.isStringEmpty(titleEt.getText().toString())) {
            UiUtil.hintShow(thisActivity, getString(R.string.please_enter_title_article), Toast.LENGTH_SHORT);
            return;
        }
        if (Util.isStringEmpty(contentEx.getText().toString())) {
            UiUtil.hintShow(thisActivity, getString(R.string.please_enter_content_article), Toast.LENGTH_SHORT);
            return;
        }
        // Counts the chosen pictures, which is all entries except the add cell.
        int size = 0;
        for (Object object : dataList) {
            if (object instanceof LocalMedia) {
                size++;
            }
        }
        UiUtil.loadShow(thisActivity, getString(R.string.commiting));
        final ArrayList<String> uploadList = new ArrayList<>();
        // With no pictures the article is posted at once with an empty image list.
        if (size == 0) {
            uploadFileSuccess(uploadList);
        } else {
            for (int index = 0; index < size; index++) {
                // Valid because pictures sit at the front of dataList: for three pictures, indexes
                // 0 to 2 are LocalMedia and index 3 is the add cell.
                LocalMedia image = (LocalMedia) dataList.get(index);

                // Reads the compressed file that the picker's compress engine produced.
                byte[] fileData = Util.convertToBinary(new File(image.getCompressPath()));
                String fileName = FunctionMainActivity.userBean.getUserId() + "_" + Util.getTimeStr_wavName() + Util.getImageType(image.getMimeType());
                // Remote key is health-science/<userId>/<fileName>.
                String accessPath = "health-science" + "/" + FunctionMainActivity.userBean.getUserId() + "/" + fileName;
                // Copied into an effectively final local so the callback below can read it.
                int finalSize = size;
                HttpUtil.inputFile(thisActivity, accessKeyBean, accessPath, fileData, new HttpUtil.UploadFileRequestCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // Paths gather in the order uploads finish; the upload that brings the
                        // count to finalSize posts the article, e.g. with 3 pictures, the third
                        // success calls uploadFileSuccess.
                        uploadList.add(accessPath);
                        if (uploadList.size() == finalSize) {
                            uploadFileSuccess(uploadList);
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        // A failed upload shows a hint; the count then never reaches finalSize, so
                        // the article is not posted.
                        UiUtil.hintShow(thisActivity, "上传失败，请重试", Toast.LENGTH_SHORT);
                    }
                });

            }
        }
    }

    /**
     * Builds the publish request from the current fields, the selected type and the uploaded
     * paths, and posts it.
     */
    private void uploadFileSuccess(ArrayList<String> uploadList) {
        String title = titleEt.getText().toString();
        String content = contentEx.getText().toString();
        Map<String, Object> params = new HashMap<>();
        // Without a type, 0 is sent and the server's refusal is shown.
        params.put("healthScienceType", currentTitleBean == null ? 0 : currentTitleBean.getTypeId());
        params.put("content", content);
        params.put("title", title);
        ArrayList<Map<String, Object>> imgList = new ArrayList<>();
        // Each uploaded path becomes an entry whose id is its position, e.g. two paths give ids 0
        // and 1.
        for (int i = 0; i < uploadList.size(); i++) {
            Map<String, Object> itemMap = new HashMap<>();
            itemMap.put("id", i);
            itemMap.put("imgUrl", uploadList.get(i));
            imgList.add(itemMap);
        }
        params.put("imgList", imgList);
        // Id 0 is sent with every publish from this screen.
        params.put("id", 0);
        // 成功后返回文章列表页面
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.healthScienceArticlePublisher(), params, (JSONObject result) -> {
            // The callback only signals publisherSuccess, which does the view and preference work
            // on the main looper.
            publisherSuccess.sendEmptyMessage(0);
        });
    }

    private void actionSelectImage() {
        // Passes the pictures already chosen so the picker opens with them selected.
        List<LocalMedia> selectList = new ArrayList<>();
        for (Object object : dataList) {
            if (object instanceof LocalMedia) {
                selectList.add((LocalMedia) object);
            }
        }
        PictureSelectorStyle selectorStyle = new PictureSelectorStyle();
        // Multi-select image picker capped at nine, with crop, edit, sandbox copy and compress
        // engines; an empty selection is still returned, so the user can clear all pictures, and
        // the result arrives in onActivityResult under CHOOSE_REQUEST.
        PictureSelector.create(thisActivity)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setMaxSelectNum(9)
                .setCropEngine(new ImageCropEngine(thisActivity))
                .setEditMediaInterceptListener(new MeOnMediaEditInterceptListener(thisActivity))
                .setSandboxFileEngine(new MeSandboxFileEngine())
                .setCompressEngine(new ImageFileCompressEngine())
                .setImageSpanCount(4)
                .setSelectorUIStyle(selectorStyle)
                .isPreviewFullScreenMode(true)
                .isEmptyResultReturn(true)
                .isMaxSelectEnabledMask(true)
                .setSelectionMode(SelectModeConfig.MULTIPLE)
                .isPreviewImage(true)
                .setSelectedData(selectList)
                .forResult(PictureConfig.CHOOSE_REQUEST);
    }

    /**
     * Copies a picked file into the app sandbox and reports the pair of source path and sandbox
     * path to the picker; a null callback is ignored.
     */
    private static class MeSandboxFileEngine implements UriToFileTransformEngine {

        @Override
        public void onUriToFileAsyncTransform(Context context, String srcPath, String mineType, OnKeyValueResultCallbackListener call) {
            if (call != null) {
                call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType));
            }
        }
    }

    /**
     * Fills the spinner with type names in titleBeans order; the local list shadows the dataList
     * field.
     */
    private void loadSpinner() {
        List<String> dataList = new ArrayList<>();
        for (ScienceTitleBean titleBean : titleBeans) {
            dataList.add(titleBean.getTypeName());
        }
        spinner.attachDataSource(dataList);
        spinner.setGravity(Gravity.END);
        // A pick maps its position back to the same index in titleBeans.
        spinner.setOnSpinnerItemSelectedListener((parent, view, position, id) -> currentTitleBean = titleBeans.get(position));
        // Shows the current type as selected in the spinner.
        spinner.setSelectedIndex((titleBeans.indexOf(currentTitleBean)));
    }

    /**
     * Runs on the main looper after a successful publish: closes the loading dialog, shows the
     * awaiting-review hint and returns the type id.
     */
    Handler publisherSuccess = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            UiUtil.closeLoad();
            UiUtil.hintShow(thisActivity, getString(R.string.commit_success_wait_examine), Toast.LENGTH_SHORT);
            // Removes the whole draft, so the next visit starts blank.
            editor.clear().apply();
            // 跳转到列表页面，并将参数通过intent的返回值传回
            Intent intent = getIntent();
            intent.putExtra("id", currentTitleBean.getTypeId());
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Fetches every type when none were passed in; the list sits under data.dataList in the reply.
     */
    private void initTitleData() {
        Map<String, Object> params = new HashMap<>();
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.healthScienceTypeListAll(), params, (JSONObject result) -> {
            JSONObject resultObject = result.getJSONObject("data");
            List<ScienceTitleBean> typeList =
                    gson.fromJson(resultObject.getString("dataList"),
                            new TypeToken<List<ScienceTitleBean>>() {
                            }.getType());
            // Appends to titleBeans so it stays the same list that the spinner's listener reads.
            titleBeans.addAll(typeList);
            if (titleBeans.size() > 0) {
                currentTitleBean = titleBeans.get(0);
            }
            // The spinner was filled from the empty list, so it is filled again with the types.
            runOnUiThread(this::loadSpinner);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PictureConfig.CHOOSE_REQUEST && resultCode == RESULT_OK) {
            if (data != null) {
                ArrayList<LocalMedia> result = PictureSelector.obtainSelectorList(data);
                // The picker returns the full selection, so the grid is replaced rather than
                // appended to.
                dataList.clear();
                dataList.addAll(result);
                // Adds the add cell back while room is left: 4 pictures give 5 entries, 9 pictures
                // give 9.
                if (dataList.size() < 9) {
                    dataList.add(R.mipmap.image_add);
                }
                runOnUiThread(() -> imageGridAdapter.notifyDataSetChanged());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onStart, and drops any pending delayed message 0.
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
