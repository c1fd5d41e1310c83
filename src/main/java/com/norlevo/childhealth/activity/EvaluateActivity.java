/*
 * Records an accuracy rating, a remark and two grids of images for the record named by the
 * screenId extra, or shows an earlier rating read-only when the "evaluate" extra holds JSON.
 * onCreate reads both extras, initView builds every widget locked with submit hidden, and the
 * getScreenRecordEvaluateDataSuccess handler then either unlocks them with an add tile in each
 * grid or fills them from the JSON. Submitting runs a chain: getConfigOssSts fetches upload
 * credentials, actionToUpdate uploads every grid image and counts completions, uploadFileSuccess
 * posts the evaluation, and successHandler closes the screen. Adding an image goes gallery picker,
 * then image editor, then back into onActivityResult, with adapterIndex carrying the target grid
 * across both steps.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import com.blankj.utilcode.util.ConvertUtils;
import com.google.gson.Gson;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.util.SmartGlideImageLoader;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.adapter.ImageGridAdapter;
import com.norlevo.childhealth.imaging.IMGEditActivity;
import com.norlevo.childhealth.model.AccessKeyBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.util.GlideEngine;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;
import com.norlevo.childhealth.view.ExpandableGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluateActivity extends AppCompatActivity {

    /**
     * Used as the Context inside lambdas and anonymous listeners, where a bare this would point at
     * the inner object.
     */
    protected Activity thisActivity = this;
    protected String TAG = "EvaluateActivity";

    private View contentView;
    private TextView commitTv;
    private AccessKeyBean accessKeyBean;
    private EditText contentEx;
    private TextView yesTv;
    private TextView noTv;
    private ImageGridAdapter medicalHistoryGridAdapter;
    private ImageGridAdapter imageResultGridAdapter;
    private ExpandableGridView imageResultGridView;
    private ExpandableGridView medicalHistoryGridView;
    /**
     * Stays -1 until a choice is made, then 1 after Yes and 0 after No; the submit button refuses
     * -1. In read-only mode it comes from accurateStatus.
     */
    private Integer accuracy = -1;
    /**
     * Per-grid limit; when a grid reaches it, the add tile is dropped so the grid shows exactly
     * nine images.
     */
    private static final int MAX_IMAGE_COUNT = 9;
    /**
     * Each grid list mixes the Integer R.mipmap.image_add tile, kept last while editable, with
     * String paths or URLs; actionToUpdate also accepts LocalMedia entries.
     */
    private final ArrayList<Object> medicalHistoryDataList = new ArrayList<>(); // 存储图片的列表
    private final ArrayList<Object> imageResultDataList = new ArrayList<>(); // 存储图片的列表
    /**
     * Number of uploads that have succeeded in the current submit, compared against totalCount to
     * know when all are done.
     */
    private int updateCount = 0;
    /**
     * Object names returned by the uploads, sent as medicalUrlList and resultUrlList; rebuilt on
     * every submit.
     */
    private ArrayList<String> medicalHistoryImagePathList = new ArrayList<>();
    private ArrayList<String> imageResultImagePathList = new ArrayList<>();
    private String evaluate;

    private View medicalBgView;
    private View imageBgView;

    private int screenId;
    private String evaluateJson;
    /**
     * True in read-only mode, where tapping a grid cell opens the image viewer instead of the
     * picker.
     */
    private Boolean showingEvaluation = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
        setContentView(R.layout.activity_evaluate);
        // Falls back to 0 when the caller passed no screenId.
        screenId = getIntent().getIntExtra("screenId", 0);
        evaluateJson = getIntent().getStringExtra("evaluate");
        initView();
        // Sent only after initView so that every view the handler touches already exists.
        getScreenRecordEvaluateDataSuccess.sendEmptyMessage(0);
    }

    /**
     * Posts screenId to the evaluate-get endpoint, stores the returned data string as evaluateJson
     * and reruns the same mode decision as onCreate.
     */
    private void initData() {
        HashMap<String, Object> param = new HashMap<>();
        param.put("screenId", screenId);

        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.doctorScreenRecordEvaluateGet(), param, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject responseObj) throws JSONException {
                evaluateJson = responseObj.getString("data");
                // Going through the main-looper handler keeps the view updates on the main thread
                // whatever thread the callback runs on.
                getScreenRecordEvaluateDataSuccess.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Null or empty evaluateJson means no rating exists yet, so the form opens for editing;
     * otherwise the stored rating is shown locked.
     */
    Handler getScreenRecordEvaluateDataSuccess = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (Util.isStringEmpty(evaluateJson)) {
                yesTv.setEnabled(true);
                noTv.setEnabled(true);
                contentEx.setEnabled(true);
                medicalHistoryGridView.setEnabled(true);
                imageResultGridView.setEnabled(true);
                commitTv.setVisibility(View.VISIBLE);

                // The tile is the only item, so position 0 is both first and last and a tap on it
                // opens the picker.
                medicalHistoryDataList.add(R.mipmap.image_add);
                medicalHistoryGridAdapter.notifyDataSetChanged();
                imageResultDataList.add(R.mipmap.image_add);
                imageResultGridAdapter.notifyDataSetChanged();
                contentEx.clearFocus();
            } else {
                try {
                    showingEvaluation = true;
                    // Expects medicalUrlList, resultUrlList, accurateStatus and remark; a missing
                    // key throws JSONException, the rest is skipped and the screen stays in the
                    // locked state initView left.
                    JSONObject jo = new JSONObject(evaluateJson);
                    JSONArray medicalUrlList = jo.getJSONArray("medicalUrlList");
                    for (int i = 0; i < medicalUrlList.length(); i++) {
                        String item = medicalUrlList.getString(i);
                        // Blank entries are skipped so they don't produce empty cells.
                        if (!Util.isStringEmpty(item)) {
                            medicalHistoryDataList.add(item);
                        }
                    }
                    JSONArray resultUrlList = jo.getJSONArray("resultUrlList");
                    for (int i = 0; i < resultUrlList.length(); i++) {
                        String item = resultUrlList.getString(i);
                        if (!Util.isStringEmpty(item)) {
                            imageResultDataList.add(item);
                        }
                    }
                    accuracy = jo.getInt("accurateStatus");
                    // Only 0 highlights No; any other status, such as 1 or 2, highlights Yes.
                    if (accuracy == 0) {
                        actionSelectNo();
                    } else {
                        actionSelectYes();
                    }
                    // The button stays visible but disabled, acting as a "rated" label instead of
                    // a submit action.
                    commitTv.setVisibility(View.VISIBLE);
                    commitTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.button_normal4_bg));
                    commitTv.setEnabled(false);
                    commitTv.setTextColor(getColor(R.color.black));
                    commitTv.setText(R.string.rated);
                    String remark = jo.getString("remark");
                    // With no remark the whole remark section is hidden, not shown as an empty
                    // box.
                    if (Util.isStringEmpty(remark)) {
                        contentView.setVisibility(View.GONE);
                    } else {
                        contentEx.setText(remark);
                        contentView.setVisibility(View.VISIBLE);
                    }

                    medicalHistoryGridAdapter.notifyDataSetChanged();
                    medicalHistoryGridView.setEnabled(false);
                    // A grid with no images hides its whole section.
                    if (medicalHistoryDataList.size() == 0) {
                        medicalBgView.setVisibility(View.GONE);
                    } else {
                        medicalBgView.setVisibility(View.VISIBLE);
                    }
                    imageResultGridAdapter.notifyDataSetChanged();
                    imageResultGridView.setEnabled(false);
                    if (imageResultDataList.size() == 0) {
                        imageBgView.setVisibility(View.GONE);
                    } else {
                        imageBgView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void initView() {
        View top_navigation_layout = findViewById(R.id.top_navigation_layout);
        ((TextView)top_navigation_layout.findViewById(R.id.navigation_title_tv)).setText("评价");
        top_navigation_layout.findViewById(R.id.navigation_back_im).setOnClickListener(v -> finish());

        View hintView = findViewById(R.id.hint_view);
        TextView item_title_txt = hintView.findViewById(R.id.item_title_txt);
        item_title_txt.setText(R.string.report_is_accurate);
        item_title_txt.setTextSize(18);
        yesTv = hintView.findViewById(R.id.yes_txt);
        noTv = hintView.findViewById(R.id.no_txt);
        yesTv.setText(R.string.accuracy);
        yesTv.setTextColor(getColor(R.color.black));
        yesTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.button_normal4_bg));
        // The highlight is drawn first, then the choice is stored for the submit check.
        yesTv.setOnClickListener(v -> {
            actionSelectYes();
            accuracy = 1;
        });
        noTv.setText(R.string.inaccuracy);
        noTv.setTextColor(getColor(R.color.black));
        noTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.button_normal4_bg));
        noTv.setOnClickListener(v -> {
            actionSelectNo();
            accuracy = 0;
        });

        contentView = findViewById(R.id.content_view);
        contentEx = findViewById(R.id.content_et);
        medicalBgView = findViewById(R.id.medical_bg_view);
        imageBgView = findViewById(R.id.image_bg_view);

        //初始化GridView
        medicalHistoryGridView = findViewById(R.id.medical_history_grid);
        imageResultGridView = findViewById(R.id.image_result_grid);
        // Only afterTextChanged does work; setMinHeight takes pixels, so the box keeps at least 99
        // px and may grow without limit as text is typed.
        contentEx.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // 在文本更改时动态调整输入框高度
                contentEx.setMinHeight(99);
                contentEx.setMaxHeight(Integer.MAX_VALUE);
            }
        });

        // Both grids use four columns, so nine images plus the tile take three rows.
        medicalHistoryGridView.setNumColumns(4);
        imageResultGridView.setNumColumns(4);
        medicalHistoryGridAdapter = new ImageGridAdapter(thisActivity, medicalHistoryDataList);
        imageResultGridAdapter = new ImageGridAdapter(thisActivity, imageResultDataList);

        medicalHistoryGridAdapter.setItemClickListener(new ImageGridAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, ImageView imageView) {
                ImageGridAdapter.OnItemClickListener.super.onItemClick(position, imageView);
                if (showingEvaluation) {
                    // The viewer gets its own copy of the list rather than the live one the
                    // adapter renders.
                    ArrayList<Object> data = new ArrayList<>(medicalHistoryDataList);
                    new XPopup.Builder(thisActivity)
                            .isTouchThrough(true)
                            .asImageViewer(imageView, position, data, false, true, -1, -1, ConvertUtils.dp2px(10), true, Color.rgb(32, 36, 46), (popupView, shownPosition) -> {
                                // Assumes each grid cell is a RelativeLayout whose first child is
                                // the ImageView, so the viewer can animate back to the cell of the
                                // image it currently shows.
                                ImageView nowImageView = (ImageView) ((RelativeLayout)medicalHistoryGridView.getChildAt(shownPosition)).getChildAt(0);
                                popupView.updateSrcView(nowImageView);
                            }, new SmartGlideImageLoader(true, R.mipmap.ic_launcher), null)
                            .show();
                } else {
                    // Only the last cell reacts, which is the add tile while fewer than nine
                    // images exist; with nine the tile is gone and imageCount returns 9, so taps
                    // on images do nothing.
                    if (position == medicalHistoryDataList.size() - 1 && imageCount(medicalHistoryDataList) < MAX_IMAGE_COUNT) {
                        actionMedicalHistorySelectImage(position);
                    }
                }
            }

            @Override
            public void onItemDeleteClick(int position) {
                ImageGridAdapter.OnItemClickListener.super.onItemDeleteClick(position);
                medicalHistoryDataList.remove(position);
                // When a full grid of nine drops to eight, the add tile is appended again at the
                // end so more images can be chosen.
                if (medicalHistoryDataList.size() == MAX_IMAGE_COUNT-1) {
                    medicalHistoryDataList.add(R.mipmap.image_add);
                }
                medicalHistoryGridAdapter.notifyDataSetChanged();
            }
        });

        // Same behaviour as the medical history listener, working on the result grid and its list.
        imageResultGridAdapter.setItemClickListener(new ImageGridAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, ImageView imageView) {
                ImageGridAdapter.OnItemClickListener.super.onItemClick(position, imageView);
                if (showingEvaluation) {
                    ArrayList<Object> data = new ArrayList<>(imageResultDataList);
                    new XPopup.Builder(thisActivity)
                            .isTouchThrough(true)
                            .asImageViewer(imageView, position, data, false, true, -1, -1, ConvertUtils.dp2px(10), true, Color.rgb(32, 36, 46), (popupView, shownPosition) -> {
                                ImageView nowImageView = (ImageView) ((RelativeLayout)imageResultGridView.getChildAt(shownPosition)).getChildAt(0);
                                popupView.updateSrcView(nowImageView);
                            }, new SmartGlideImageLoader(true, R.mipmap.ic_launcher), null)
                            .show();
                } else {
                    // Same rule as the medical grid: only the trailing add tile opens the picker,
                    // and only below nine images.
                    if (position == imageResultDataList.size() - 1 && imageCount(imageResultDataList) < MAX_IMAGE_COUNT) {
                        actionImageResultSelectImage(position);
                    }
                }
            }

            @Override
            public void onItemDeleteClick(int position) {
                ImageGridAdapter.OnItemClickListener.super.onItemDeleteClick(position);
                imageResultDataList.remove(position);
                // A full result grid losing one image gets its add tile back, as in the medical
                // grid.
                if (imageResultDataList.size() == MAX_IMAGE_COUNT-1) {
                    imageResultDataList.add(R.mipmap.image_add);
                }
                imageResultGridAdapter.notifyDataSetChanged();
            }
        });
        medicalHistoryGridView.setAdapter(medicalHistoryGridAdapter);
        imageResultGridView.setAdapter(imageResultGridAdapter);

        commitTv = findViewById(R.id.commit_tv);
        commitTv.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, commitTv);
            if (accuracy == -1) {
                UiUtil.hintShow(thisActivity, R.string.result_is_right, Toast.LENGTH_SHORT);
                return;
            }
            // Size 1 here means the medical grid holds only its add tile, so at least one medical
            // record image is required before submitting.
            if (medicalHistoryDataList.size() == 1) {
                UiUtil.hintShow(thisActivity, R.string.upload_outpatient_medical_record, Toast.LENGTH_SHORT);
                return;
            }
            // Checks run before any network call; credentials are fetched only for a valid form.
            getConfigOssSts();
        });

        ScrollView scrollView = findViewById(R.id.scrollView);
        // Returning false lets the ScrollView still handle the touch and scroll after the keyboard
        // is hidden.
        scrollView.setOnTouchListener((v, event) -> {
            Util.actionHiddenKeyboard(scrollView, thisActivity);
            return false;
        });

        // Everything starts locked and submit hidden; the handler decides whether to unlock or
        // show read-only content.
        yesTv.setEnabled(false);
        noTv.setEnabled(false);
        contentEx.setEnabled(false);
        medicalHistoryGridView.setEnabled(false);
        imageResultGridView.setEnabled(false);
        commitTv.setVisibility(View.GONE);

        contentEx.clearFocus();
    }

    private void actionSelectYes() {
        yesTv.setTextColor(getColor(R.color.white));
        yesTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.button_select4_bg));
        noTv.setTextColor(getColor(R.color.black));
        noTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.button_normal4_bg));
    }

    private void actionSelectNo() {
        noTv.setTextColor(getColor(R.color.white));
        noTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.button_select4_bg));
        yesTv.setTextColor(getColor(R.color.black));
        yesTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.button_normal4_bg));
    }

    /**
     * Sends an empty body, parses the data string with Gson into accessKeyBean and starts the
     * uploads, which need that object.
     */
    private void getConfigOssSts() {
        HashMap<String, Object> param = new HashMap<>();
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.getConfigOssSts(), param, responseObj -> {
            String data = responseObj.getString("data");
            accessKeyBean = new Gson().fromJson(data, AccessKeyBean.class);
            actionToUpdate();
            Log.i(TAG, data);
        });
    }

    /**
     * The images in a grid's list, without its add tile.
     */
    private static int imageCount(ArrayList<Object> dataList) {
        // contains compares by equals on the boxed resource id, and images are Strings or
        // LocalMedia, so only the tile matches. Example: [path, path, tile] gives 3 - 1 = 2.
        return dataList.size() - (dataList.contains(R.mipmap.image_add) ? 1 : 0);
    }

    private void actionToUpdate() {
        // Posted to the UI thread because this runs inside the credentials request callback.
        runOnUiThread(() -> UiUtil.loadShow(thisActivity, getString(R.string.updating)));
        // Each list is counted without its trailing add tile, which is absent once nine images
        // are present. Example: 2 medical images plus tile (size 3) and 9 result images give
        // 2 + 9 = 11.
        int totalCount = imageCount(medicalHistoryDataList) + imageCount(imageResultDataList);
        // Fresh lists each submit, so a retry does not send names from an earlier attempt.
        medicalHistoryImagePathList = new ArrayList<>();
        imageResultImagePathList = new ArrayList<>();
        // With no images the evaluation is posted straight away with empty lists.
        if (totalCount == 0) {
            uploadFileSuccess();
        } else {
            updateCount = 0;

            int i = 0;
            // One index walks both grids: medical items first, then result items at i -
            // medicalCount. Example: medicalCount 2, totalCount 5 gives medical 0 and 1, then
            // result 0, 1 and 2.
            for (int medicalCount = imageCount(medicalHistoryDataList); i < totalCount; i++) {
                String imagePath = "";
                if (i < medicalCount) {
                    Object object = medicalHistoryDataList.get(i);
                    if (object instanceof LocalMedia) {
                        imagePath = ((LocalMedia) object).getSandboxPath();
                    } else if (object instanceof String) {
                        imagePath = (String) medicalHistoryDataList.get(i);
                    }
                } else {
                    Object object = imageResultDataList.get(i - medicalCount);
                    if (object instanceof LocalMedia) {
                        imagePath = ((LocalMedia) object).getSandboxPath();
                    } else if (object instanceof String) {
                        imagePath = (String) imageResultDataList.get(i - medicalCount);
                    }
                }
                // imagePath stays empty if the entry is neither LocalMedia nor String.
                File file = new File(imagePath);


                // The stored object key is evaluate/<userId>/<userId>_<time>.jpg.
                String name = FunctionMainActivity.userBean.getUserId() + "_" + Util.getTimeStr_wavName() + ".jpg";
                byte[] byteArray = Util.convertToBinary(file);
                String filePath = "evaluate/" + FunctionMainActivity.userBean.getUserId() + "/" + name;
                // Copies for the anonymous callback, which can only capture effectively final
                // locals.
                int finalI = i;
                int finalMedicalCount = medicalCount;
                HttpUtil.inputFile(thisActivity, accessKeyBean, filePath, byteArray, new HttpUtil.UploadFileRequestCallback() {
                    @Override
                    public void onSuccess(String objectName) {
                        // Each name is appended as its upload finishes, and finalI decides which
                        // list it joins, so each list follows completion order.
                        updateCount += 1;
                        if (finalI < finalMedicalCount) {
                            medicalHistoryImagePathList.add(objectName);
                        } else {
                            imageResultImagePathList.add(objectName);
                        }
                        // Only the success that brings the count to totalCount posts the
                        // evaluation; after a failure the count never gets there and nothing is
                        // posted.
                        if (updateCount  == totalCount) {
                            uploadFileSuccess();
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        UiUtil.hintShow(thisActivity, "上传失败，请重试", Toast.LENGTH_SHORT);
                    }
                });
            }
        }
    }

    /**
     * Closes the loading dialog opened in actionToUpdate; what 1 means the evaluation was saved.
     */
    Handler successHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            UiUtil.closeLoad();
            super.handleMessage(msg);
            if (msg.what == 1) {
                UiUtil.hintShow(thisActivity, R.string.evaluate_success, Toast.LENGTH_SHORT);
                // Returns RESULT_OK with the launching intent so the caller knows a rating was
                // saved.
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                finish();
            }
        }
    };

    /**
     * accurateStatus is 0 or 1 here because the submit button rejects -1; the two lists hold the
     * uploaded object names, not local paths.
     */
    public void uploadFileSuccess() {
        String remark = contentEx.getText().toString();
        HashMap<String, Object> param = new HashMap<>();
        param.put("remark", remark);
        param.put("screenId", screenId);
        param.put("medicalUrlList", medicalHistoryImagePathList);
        param.put("resultUrlList", imageResultImagePathList);
        param.put("accurateStatus", accuracy);
        param.put("createTime", Util.getTimeStr());
        // The response body is not read; reaching this callback is treated as success.
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.doctorScreenRecordEvaluateDo(), param, responseObj -> {
            successHandler.sendEmptyMessage(1);
        });
    }

    private void actionMedicalHistorySelectImage(int index) {
        // Records which grid the chosen image belongs to, since both pickers share request code
        // CHOOSE_REQUEST.
        adapterIndex = 1;
        // Single-image gallery loaded through Glide; the result comes back to onActivityResult
        // under CHOOSE_REQUEST.
        PictureSelector.create(thisActivity)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setSelectionMode(SelectModeConfig.SINGLE)
                .forResult(PictureConfig.CHOOSE_REQUEST);
    }

    private void actionImageResultSelectImage(int index) {
        // Marks the result grid as the target of the pick; otherwise the same as the medical
        // picker.
        adapterIndex = 2;
        PictureSelector.create(thisActivity)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setSelectionMode(SelectModeConfig.SINGLE)
                .forResult(PictureConfig.CHOOSE_REQUEST);
    }

    /**
     * 0 means no pick is pending; it is reset after the editor's result is handled.
     */
    private int adapterIndex = 0;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Two-step flow: CHOOSE_REQUEST is the picker's result, which is forwarded to the image
        // editor. 30 is the editor's result, the saved edited image.
        if (requestCode == PictureConfig.CHOOSE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<LocalMedia> selectList = PictureSelector.obtainSelectorList(data);
            // Single selection mode, so the first entry is the chosen image.
            LocalMedia item = selectList.get(0);
            Intent intent = new Intent(EvaluateActivity.this, IMGEditActivity.class);
            try {
                String path = item.getRealPath();
                // The editor gets a file Uri for the picked image's real path and a new save path
                // in the user image folder.
                Uri imageUri = Uri.fromFile(new File(path));
                System.out.println(imageUri.toString());
                String savePath = FunctionMainActivity.userImageFolderPath + Util.getTimeStr_wavName() + ".jpg";
                intent.putExtra("IMAGE_URI", imageUri);
                intent.putExtra("IMAGE_SAVE_PATH", savePath);
                startActivityForResult(intent, 30);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 30 && resultCode == Activity.RESULT_OK && data != null) {
            if (adapterIndex == 1) {
                String outputPath = data.getStringExtra("imagePath"); // 获取编辑后图像的保存路径
                // Inserting at size - 1 puts the image before the trailing add tile. Example: 8
                // images plus tile is size 9; the insert makes 10, and the check below removes
                // index 9, the tile, leaving nine images.
                medicalHistoryDataList.add(medicalHistoryDataList.size()-1, outputPath);
                if (medicalHistoryDataList.size() == MAX_IMAGE_COUNT + 1) {
                    medicalHistoryDataList.remove(MAX_IMAGE_COUNT);
                }
            } else if (adapterIndex == 2) {
                String outputPath = data.getStringExtra("imagePath"); // 获取编辑后图像的保存路径
                // Same insert-before-tile and trim-at-nine step for the result grid.
                imageResultDataList.add(imageResultDataList.size()-1, outputPath);
                if (imageResultDataList.size() == MAX_IMAGE_COUNT + 1) {
                    imageResultDataList.remove(MAX_IMAGE_COUNT);
                }

            }
            // Only the grid that received the image is refreshed, on the UI thread.
            runOnUiThread(() -> {
                if (adapterIndex == 1) {
                    medicalHistoryGridAdapter.notifyDataSetChanged();
                } else if (adapterIndex == 2) {
                    imageResultGridAdapter.notifyDataSetChanged();
                }
            });
            // Cleared so a later editor result without a new pick changes neither grid.
            adapterIndex = 0;

        }
    }
}
