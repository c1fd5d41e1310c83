/*
 * Collects a fault report and submits it: a feedback type from a server-supplied list, free text,
 * a contact number, and up to nine pictures or videos. Types load at start into two parallel
 * lists, and their shared index links the spinner's position to a typeId. dataList backs the media
 * grid. It holds the picked LocalMedia items followed by the add-button drawable id, which is left
 * out only when nine items fill the list. Committing first fetches upload credentials, then
 * uploads each media file and joins the returned paths into comma-separated image and video
 * strings. The form is posted once every upload has reported success.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.google.gson.Gson;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.utils.SandboxTransformUtils;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.adapter.ImageGridAdapter;
import com.norlevo.childhealth.model.AccessKeyBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.pictureselector.ImageCropEngine;
import com.norlevo.childhealth.pictureselector.ImageFileCompressEngine;
import com.norlevo.childhealth.pictureselector.MeOnMediaEditInterceptListener;
import com.norlevo.childhealth.pictureselector.MeOnVideoThumbnailEventListener;
import com.norlevo.childhealth.util.GlideEngine;
import com.norlevo.childhealth.util.NetWorkHandler;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;
import com.norlevo.childhealth.view.ExpandableGridView;
import com.norlevo.childhealth.view.PhoneEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.angmarch.views.NiceSpinner;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {
	protected static final String TAG = FeedbackActivity.class.getSimpleName();
	protected Activity thisActivity = this;
	private EditText contentEx;
	private NiceSpinner spinner;
	private PhoneEditText phoneEt;
	/**
	 * Type names shown by the spinner, index-aligned with feedBackObject.
	 */
	private final List<String> feedBackList = new ArrayList<>();
	private final List<JSONObject> feedBackObject = new ArrayList<>();
	/**
	 * typeId sent on submit; set to the first type when the list loads and replaced on each
	 * spinner selection.
	 */
	private int feedBackType = 0;
	/**
	 * Upload credentials, fetched again on each commit before any file is sent.
	 */
	private AccessKeyBean accessKeyBean;
	/**
	 * Grid items: LocalMedia entries first, then the Integer resource id of the add cell while
	 * fewer than nine are picked. For example, three photos give m1, m2, m3, add, and nine photos
	 * give nine LocalMedia with no add cell.
	 */
	private final ArrayList<Object> dataList = new ArrayList<>();
	/**
	 * Number of uploads that have succeeded in the current commit; when it equals the media count,
	 * the form is submitted.
	 */
	private int updateCount = 0;
	private ImageGridAdapter imageGridAdapter;
	/**
	 * Each upload result is appended with a trailing comma; uploadFileSuccess trims the last
	 * comma.
	 */
	private String videoPaths = "";
	private String imagePaths = "";
	private NetWorkHandler netWorkHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
		setContentView(R.layout.activity_feedback);
		// Seeds the grid with the add cell before initView builds the adapter on this list.
		dataList.add(R.mipmap.image_add);
		initView();
		initFeedbackTypeData();
		netWorkHandler = new NetWorkHandler(thisActivity);
	}

	private void initFeedbackTypeData () {
		HashMap<String, Object> map = new HashMap<>();
		HttpUtil.doAsynchronousPost(thisActivity, AllUrl.appFeedbackListType(), map, jsObj -> {
			try {
				JSONObject data = jsObj.getJSONObject("data");
				JSONArray dataList = data.getJSONArray("dataList");
				for (int i = 0; i < dataList.length(); i++) {
					JSONObject object = dataList.getJSONObject(i);
					feedBackObject.add(object);
					feedBackList.add(object.getString("typeName"));
					// The first type becomes the default, so a form sent without touching the
					// spinner still carries a typeId.
					if (i == 0) {
						feedBackType = object.getInt("typeId");
					}
				}
				// The spinner is filled through a main-looper handler so that its views are
				// touched on the UI thread.
				getFeedbackSuccessHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});
	}

	private void getConfigOssSts() {
		HashMap<String, Object> map = new HashMap<>();
		HttpUtil.doAsynchronousPost(thisActivity, AllUrl.getConfigOssSts(), map, object -> {
			String data = object.getString("data");
			Gson gson = new Gson();
			// Credentials are parsed before actionToUpdate because every upload passes them to
			// HttpUtil.inputFile.
			accessKeyBean = gson.fromJson(data, AccessKeyBean.class);
			actionToUpdate();
			Log.i(TAG, "getConfigOssSts success");
		});
	}

	private void initView () {
		findViewById(R.id.navigation_back_im).setOnClickListener(v -> onBackPressed());
		((TextView) findViewById(R.id.navigation_title_tv)).setText(R.string.malfunction_feedback);
		contentEx = findViewById(R.id.content_et);
		spinner = findViewById(R.id.spinner);
		ExpandableGridView imgGrid = findViewById(R.id.img_grid);
		phoneEt = findViewById(R.id.phone_et);

		contentEx.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged (Editable s) {
				// From the first edit on, the box keeps a 99-pixel minimum height and grows
				// without a cap.
				contentEx.setMinHeight(99);
				contentEx.setMaxHeight(Integer.MAX_VALUE);
			}
		});

		spinner.setOnSpinnerItemSelectedListener((parent, view, position, id) -> {
			// position indexes feedBackObject directly, which relies on that list matching the
			// names given to the spinner.
			JSONObject object = feedBackObject.get(position);
			try {
				feedBackType = object.getInt("typeId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});

		imgGrid.setNumColumns(4);
		imageGridAdapter = new ImageGridAdapter(thisActivity, dataList);
		imageGridAdapter.setItemClickListener(new ImageGridAdapter.OnItemClickListener() {
			@Override
			public void onItemDeleteClick (int position) {
				ImageGridAdapter.OnItemClickListener.super.onItemDeleteClick(position);
				ImageGridAdapter.OnItemClickListener.super.onItemDeleteClick(position);
				// For example, deleting one of nine photos leaves eight LocalMedia, so the check
				// below appends the add cell; if the add cell is already last, nothing is
				// appended.
				dataList.remove(position);
				// restore the add button once the list is no longer full
				if (dataList.isEmpty() || dataList.get(dataList.size() - 1) instanceof LocalMedia) {
					dataList.add(R.mipmap.image_add);
				}
				imageGridAdapter.notifyDataSetChanged();
			}

			@Override
			public void onItemClick (int position, ImageView imageView) {
				ImageGridAdapter.OnItemClickListener.super.onItemClick(position, imageView);
				// Only the last cell opens the picker. That is normally the add cell, but with
				// nine items it is the ninth picture.
				if (position == dataList.size() - 1) {
					actionSelectImage(position);
				}
			}
		});

		imgGrid.setAdapter(imageGridAdapter);
		TextView commitTv = findViewById(R.id.commit_tv);
		commitTv.setOnClickListener(v -> {
			Util.delayEnabled(thisActivity, commitTv);
			// A commit starts with the credential request; the content check runs inside
			// actionToUpdate once the credentials have arrived.
			getConfigOssSts();
		});
		ScrollView scrollView = findViewById(R.id.scrollView);
		scrollView.setOnTouchListener((v, event) -> {
			Util.actionHiddenKeyboard(scrollView, thisActivity);
			// Returning false lets the ScrollView keep handling the touch after the keyboard is
			// hidden.
			return false;
		});
	}

	private void actionToUpdate () {
		String contentStr = contentEx.getText().toString();
		// Empty feedback text stops the commit before any upload starts or the loading dialog
		// shows.
		if (Util.isStringEmpty(contentStr)) {
			UiUtil.hintShow(thisActivity, R.string.please_enter_feedback, Toast.LENGTH_SHORT);
			return;
		}

		runOnUiThread(() -> UiUtil.loadShow(this, getString(R.string.updating)));
		// the add button is absent when the list is full
		int size = dataList.size();
		// For example, m1, m2, add has size 3 and a last item that isn't LocalMedia, so mediaCount
		// is 2; nine LocalMedia keep it at 9.
		if (size > 0 && !(dataList.get(size - 1) instanceof LocalMedia)) {
			size--;
		}
		final int mediaCount = size;
		videoPaths = "";
		imagePaths = "";
		// With no media, the form is sent at once with empty path strings.
		if (mediaCount == 0) {
			uploadFileSuccess();
		} else {
			// Reset so that a repeated commit counts from zero.
			updateCount = 0;
			for (int i = 0; i < mediaCount; i++) {
				LocalMedia media = (LocalMedia) dataList.get(i);
				String url = media.getSandboxPath();
				File file = new File(url);
				// Remote names join the user id, a time string and a suffix taken from the mime
				// type, and each file goes under the feedback folder of that user id.
				String name = FunctionMainActivity.userBean.getUserId() + "_" + Util.getTimeStr_wavName() + Util.getImageType(media.getMimeType());
				byte[] bytes = Util.convertToBinary(file);
				String filePath = "feedback/" + FunctionMainActivity.userBean.getUserId() + "/" + name;
				HttpUtil.inputFile(thisActivity, accessKeyBean, filePath, bytes, new HttpUtil.UploadFileRequestCallback() {
					@Override
					public void onSuccess (String s) {
						updateCount = updateCount + 1;
						// Each returned path goes to the video or the image string by the item's
						// mime type, in the order the callbacks arrive.
						if (PictureMimeType.isHasVideo(media.getMimeType())) {
							videoPaths = videoPaths + s + ",";
						} else {
							imagePaths = imagePaths + s + ",";
						}
						// Only the callback that brings the count to mediaCount submits. A failed
						// upload is never counted, so a single failure means this commit is never
						// submitted.
						if (updateCount == mediaCount) {
							uploadFileSuccess();
						}
					}

					@Override
					public void onFailure (String msg) {
						UiUtil.hintShow(thisActivity, "上传失败，请重试", Toast.LENGTH_SHORT);
					}
				});
			}
		}
	}

	public void uploadFileSuccess () {  //上传服务器
		if (videoPaths.length() > 0) {
			// Strips the trailing comma, so a,b, becomes a,b.
			videoPaths = videoPaths.substring(0, videoPaths.length() - 1);
		}
		if (imagePaths.length() > 0) {
			imagePaths = imagePaths.substring(0, imagePaths.length() - 1);
		}
		String contact = phoneEt.getTextString();
		String content = contentEx.getText().toString();

		HashMap<String, Object> map = new HashMap<>();
		map.put("contact", contact);
		map.put("content", content);
		map.put("feedBackType", feedBackType);
		map.put("imgUrl", imagePaths);
		map.put("videoUrl", videoPaths);

		HttpUtil.doAsynchronousPost(thisActivity, AllUrl.appFeedbackCommit(), map, new HttpUtil.HttpUtilRequestCallback() {
			@Override
			public void onSuccess (JSONObject object) {
				// Message 1 means success and adds a toast; for either outcome successHandler
				// closes the loading dialog.
				successHandler.sendEmptyMessage(1);
			}

			@Override
			public void onFailure () {
				successHandler.sendEmptyMessage(0);
			}
		});
	}

	Handler getFeedbackSuccessHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage (@NonNull Message msg) {
			super.handleMessage(msg);
			spinner.attachDataSource(feedBackList);
			spinner.setGravity(Gravity.END);
		}
	};

	Handler successHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage (@NonNull Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				UiUtil.hintShow(thisActivity, getString(R.string.feedback_success), Toast.LENGTH_SHORT);
			}
			UiUtil.closeLoad();
		}
	};


	private void actionSelectImage (int position) {
		List<LocalMedia> imageList = new ArrayList<>();
		// Media already picked go back to the selector so they show as selected.
		for (Object o : dataList) {
			if (o instanceof LocalMedia) {
				imageList.add((LocalMedia) o);
			}
		}
		// At most nine items in all and at most three videos; the sandbox engine copies each
		// choice into app storage, and the compress engine processes the images.
		PictureSelector.create(thisActivity).openGallery(SelectMimeType.ofImage())
				.setImageEngine(GlideEngine.createGlideEngine())
				.setVideoPlayerEngine(null)
				.setMaxSelectNum(9)
				.setCropEngine(new ImageCropEngine(thisActivity))
				.setEditMediaInterceptListener(new MeOnMediaEditInterceptListener(thisActivity))
				.setSandboxFileEngine(new MeSandboxFileEngine())
				.setCompressEngine(new ImageFileCompressEngine())
				.setImageSpanCount(4)
				.isPreviewFullScreenMode(true)
				.isEmptyResultReturn(true)
				.isLoopAutoVideoPlay(true)
				.isUseSystemVideoPlayer(true)
				.isMaxSelectEnabledMask(true)
				.setSelectionMode(SelectModeConfig.MULTIPLE)
				.isPreviewImage(true)
				.setVideoThumbnailListener(new MeOnVideoThumbnailEventListener(getVideoThumbnailDir()))
				.isWithSelectVideoImage(true)
				.isPreviewFullScreenMode(true)
				.isVideoPauseResumePlay(true)
				.isPreviewZoomEffect(true)
				.setMaxVideoSelectNum(3)
				.isPreviewImage(true)
				.isPreviewVideo(true)
				.setSelectedData(imageList)
				.forResult(PictureConfig.CHOOSE_REQUEST);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// CHOOSE_REQUEST is the request code given to forResult in actionSelectImage.
		if (requestCode == PictureConfig.CHOOSE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
			ArrayList<LocalMedia> result = PictureSelector.obtainSelectorList(data);
			// The result replaces the grid contents rather than adding to them, because the
			// earlier picks were passed in as preselected.
			dataList.clear();
			dataList.addAll(result);
			// Fewer than nine items get the add cell back, so an empty result leaves only the add
			// cell.
			if (dataList.size() < 9) {
				dataList.add(R.mipmap.image_add);
			}
			runOnUiThread(() -> imageGridAdapter.notifyDataSetChanged());
		}
	}

	/**
	 * 获取视频缩略图存储目录
	 */
	private String getVideoThumbnailDir () {
		// Video thumbnails go to a Thumbnail folder in the app's external files directory, created
		// if it is missing, and the path is returned with a trailing separator.
		File externalFilesDir = thisActivity.getExternalFilesDir("");
		File customFile = new File(externalFilesDir.getAbsolutePath(), "Thumbnail");
		if (!customFile.exists()) {
			customFile.mkdirs();
		}
		return customFile.getAbsolutePath() + File.separator;
	}

	@Override
	protected void onDestroy () {
		NetWorkMonitorManager.getInstance().unregister(thisActivity);
		// Clears pending what 0 network messages so that none arrive after teardown.
		netWorkHandler.removeMessages(0);
		super.onDestroy();
	}

	@Override
	protected void onStart () {
		super.onStart();
		// Matched by the unregister in onDestroy.
		NetWorkMonitorManager.getInstance().register(thisActivity);
	}

	public void onNetWorkStateChange (NetWorkState state) {
		Log.i("TAG", "onNetWorkStateChange >>> :" + state.name());
		// A loss is sent after 1000 ms as what 0, and other states are sent at once as what 1.
		if (state == NetWorkState.NONE) {
			// 参数是延迟时间
			netWorkHandler.sendEmptyMessageDelayed(0, 1000);
		} else {
			netWorkHandler.sendEmptyMessage(1);
		}
	}

	private static class MeSandboxFileEngine implements UriToFileTransformEngine {
		@Override
		public void onUriToFileAsyncTransform (Context context, String srcPath,
											   String mineType, OnKeyValueResultCallbackListener call) {
			// A null callback gets nothing. Otherwise the source path is paired with its copy in
			// the app sandbox, the copy that actionToUpdate later reads through getSandboxPath.
			if (call != null) {
				call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType));
			}
		}
	}
}
