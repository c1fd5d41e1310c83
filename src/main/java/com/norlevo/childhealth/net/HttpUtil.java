/*
 * Sends the app's network traffic: JSON POSTs to the backend over OkHttp, uploads of byte arrays
 * to Alibaba OSS using temporary STS credentials, and file downloads to a local path. Every
 * backend POST except doAsynchronousNoHeaderPost takes its headers from getRequestBuilder, which
 * reads the login state held statically in FunctionMainActivity. Those headers therefore reflect
 * whoever is logged in when the request is built. Most responses are parsed as JSON objects whose
 * integer code field decides the outcome: 0 goes to the caller's onSuccess, while other codes,
 * parse errors and transport failures lead to onFailure, toasts or logging, depending on the
 * method. Each call builds its own client, and asynchronous results arrive on the library's worker
 * threads.
 */
package com.norlevo.childhealth.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.Gson;
import com.tencent.vasdolly.helper.ChannelReaderUtil;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.model.AccessKeyBean;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and no instance state is kept; the only shared state is what
 * getRequestBuilder reads from FunctionMainActivity and Constant.
 */
public class HttpUtil {
    /**
     * Base result contract for the POST helpers: onSuccess receives the whole parsed response
     * object, and onFailure is optional, so a caller that only cares about success implements a
     * single method.
     */
    public interface HttpUtilRequestCallback {
        /**
         * May throw JSONException while reading fields; doAsynchronousPost catches it and turns it
         * into onFailure plus closing the loading view, while the Context variants only print it.
         */
        void onSuccess(JSONObject jsonObject) throws JSONException;

        /**
         * Default does nothing, so the helpers can call it unconditionally.
         */
        default void onFailure() {

        }
    }

    /**
     * Lets callers implement onHttpSuccess instead; the default onSuccess forwards to it, so the
     * POST helpers need no knowledge of which interface the caller chose.
     */
    public interface HttpCallback extends HttpUtilRequestCallback {
        void onHttpSuccess(JSONObject jsonObject) throws JSONException;

        @Override
        default void onSuccess(JSONObject jsonObject) throws JSONException {
            onHttpSuccess(jsonObject);
        }
    }

    public interface RequestCallback extends HttpUtilRequestCallback {
    }

    /**
     * Shows a confirmation view with a connection-failure message; confirming opens the system
     * Wi-Fi settings screen from the given activity.
     */
    public static void actionShowNoNetwork(Activity activity) {
        UiUtil.showNetConfirmationView(activity, "网络连接失败，请先连接网络", new UiUtil.ConfirmationViewCallback() {
            @Override
            public void onConfirmBtn() {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Reports an OSS upload's outcome: onSuccess gets the key the object was stored under,
     * onFailure gets a message that is never null, and onProgress gets a fraction from 0 to 1.
     */
    public interface UploadFileRequestCallback {
        void onSuccess(String fileKey);

        void onFailure(String message);

        /**
         * Defaults to a no-op so callers need not track progress.
         */
        default void onProgress(float progress) {

        }
    }

    //上传文件
    public static void inputFile(Activity activity, AccessKeyBean accessKeyBean, String objectKey, byte[] bytes, UploadFileRequestCallback requestCallback) {
        // The security token must be supplied together with the key pair. The endpoint and bucket
        // also come from the bean, so one bean fully describes the upload target.
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(
                accessKeyBean.getAccessKeyId(), accessKeyBean.getAccessKeySecret(), accessKeyBean.getSecurityToken());
        OSSClient oss = new OSSClient(activity, accessKeyBean.getEndpoint(), credentialProvider);
        // The object is uploaded straight from the in-memory byte array, under objectKey in the
        // bean's bucket.
        PutObjectRequest put = new PutObjectRequest(accessKeyBean.getBucket(), objectKey, bytes);
        // Reports a fraction rather than a percent: 512 bytes sent of 2048 gives 0.25. Multiplying
        // by 1.0f forces float division, so the value is not truncated to 0 as long division would
        // do.
        put.setProgressCallback((request, currentSize, totalSize) -> {

            // 进度百分比
            float percentage = (currentSize * 1.0f / (totalSize * 1.0f));
            requestCallback.onProgress(percentage);

        });
        OSSAsyncTask task = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // The key is read back from the request, so the caller receives the same key it
                // passed to inputFile.
                String objectKey = request.getObjectKey();
                Log.i("data", "success");
                requestCallback.onSuccess(objectKey);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException,
                                  ServiceException serviceException) {
                // serviceException is null when the failure happened on the client side
                String message = null;
                // A server-side message takes priority over a client-side one; if neither
                // exception yields a message, the empty string is passed on.
                if (serviceException != null) {
                    message = serviceException.getMessage();
                } else if (clientException != null) {
                    message = clientException.getMessage();
                }
                if (message == null) {
                    message = "";
                }
                Log.i("data", message);
                requestCallback.onFailure(message);
                // The loading view is closed here only on the failure path; the success path
                // leaves it open.
                Util.actionCloseLoad(activity);
            }
        });
        // Blocks the calling thread until the upload task completes, so inputFile does not return
        // while the upload is still in flight.
        task.waitUntilFinished();
    }

    /**
     * Main POST helper: sends mapParams as a JSON body with the standard headers and dispatches on
     * the response's code. The activity is used for toasts, for the logout broadcast and for
     * closing the loading view.
     */
    public static void doAsynchronousPost(Activity activity, String url, Map<String, ?> mapParams, HttpUtilRequestCallback requestCallback) {
        OkHttpClient client = new OkHttpClient();
        Gson gson = new Gson();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // Gson serializes the map into a JSON object body; an empty map sends {}.
        RequestBody formBody = RequestBody.create(gson.toJson(mapParams), JSON);
        Request.Builder builder = getRequestBuilder(activity);
        Log.i("doPost", url.replace(Constant.requesturl, "") + "提交数据:" + gson.toJson(mapParams));
        final Request request = builder.url(url)
                .post(formBody)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("onFailure", url);
                requestCallback.onFailure();
                Util.actionCloseLoad(activity);
                // Connection refusals and unknown hosts get a user-facing no-network hint; other
                // IO errors are only printed. In every case onFailure and closing the loading view
                // happen first.
                if (e instanceof java.net.ConnectException
                        || e instanceof UnknownHostException) {
                    UiUtil.hintShow(activity, "网络连接失败，请先连接网络", Toast.LENGTH_LONG);
                    return;
                }

                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A response body can be read only once, so it is captured as a string before
                // logging and parsing.
                String strResponse = response.body().string();
                String getLog = url.replace(Constant.requesturl, "") + "获取到数据:" + strResponse;
                Log.i("onResponse", url + "--" + getLog);
                try {
                    JSONObject jsonObject = new JSONObject(strResponse);
                    // getInt throws JSONException if code is missing or not numeric, which lands
                    // in the catch below as a failure.
                    int code = jsonObject.getInt("code");

                    if (code == 0) {
                        requestCallback.onSuccess(jsonObject);
                    } else {
                        // Codes 505 and 506 show the server's message and broadcast a logout
                        // intent with bClear set to true; this path returns without calling
                        // onFailure.
                        if (code == 505 || code == 506) {
                            // With a null activity these codes fall through to the generic branch
                            // below, which also needs an activity, so no callback runs for them.
                            if (activity != null) {
                                UiUtil.hintShow(activity, jsonObject.getString("message"), Toast.LENGTH_SHORT);

                                Intent intent = new Intent("com.norlevo.childhealth.logout");
                                // Restricting the intent to this app's package keeps the broadcast
                                // inside the app.
                                intent.setPackage(activity.getPackageName());
                                intent.putExtra("bClear", true);
                                activity.sendBroadcast(intent);
                                Util.actionCloseLoad(activity);
                                return;
                            }
                        }

                        if (activity != null) {
                            // Generic nonzero code: the caller's onFailure runs before the
                            // server's message field is shown as a short toast.
                            requestCallback.onFailure();

                            String message = jsonObject.getString("message");
                            UiUtil.hintShow(activity, message, Toast.LENGTH_SHORT);
                            Util.actionCloseLoad(activity);
                        }
                    }
                } catch (JSONException e) {
                    // Covers unparseable bodies, a missing code field, and a JSONException thrown
                    // from the caller's own onSuccess.
                    e.printStackTrace();
                    requestCallback.onFailure();
                    Util.actionCloseLoad(activity);
                }
            }
        });
    }

    /**
     * Variant for callers holding only a Context. It sends the same request, but acts only on code
     * 0: any other code, parse error or transport failure is just logged, and onFailure is never
     * called.
     */
    public static void doAsynchronousPostContext(Context context, String url, HashMap<String, Object> mapParams, HttpUtilRequestCallback requestCallback) {
        OkHttpClient client = new OkHttpClient();
        Gson gson = new Gson();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody formBody = RequestBody.create(gson.toJson(mapParams), JSON);
        Request.Builder builder = getRequestBuilder(context);
        Log.i("doPost", url.replace(Constant.requesturl, "") + "提交数据:" + gson.toJson(mapParams));
        final Request request = builder.url(url)
                .post(formBody)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("onFailure", url);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String strResponse = response.body().string();
                String getLog = url.replace(Constant.requesturl, "") + "获取到数据:" + strResponse;
                Log.i("onResponse", url + "--" + getLog);
                try {
                    JSONObject jsonObject = new JSONObject(strResponse);
                    int code = jsonObject.getInt("code");

                    if (code == 0) {
                        requestCallback.onSuccess(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same flow as doAsynchronousPostContext, differing only in the media type set on the body.
     */
    public static void doAsynchronousPostFormUrlencodedContext(Context context, String url, Map<String, ?> mapParams, HttpUtilRequestCallback requestCallback) {
        OkHttpClient client = new OkHttpClient();
        Gson gson = new Gson();
        MediaType FORM = MediaType.parse("application/form-urlencoded; charset=utf-8");
        RequestBody formBody = RequestBody.create(gson.toJson(mapParams), FORM);
        Request.Builder builder = getRequestBuilder(context);
        Log.i("doPost", url.replace(Constant.requesturl, "") + "提交数据:" + gson.toJson(mapParams));
        final Request request = builder.url(url)
                .post(formBody)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("onFailure", url);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String strResponse = response.body().string();
                String getLog = url.replace(Constant.requesturl, "") + "获取到数据:" + strResponse;
                Log.i("onResponse", url + "--" + getLog);
                try {
                    JSONObject jsonObject = new JSONObject(strResponse);
                    int code = jsonObject.getInt("code");

                    if (code == 0) {
                        requestCallback.onSuccess(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Blocking variant: executes the call on the current thread and returns the parsed body
     * without inspecting its code field. Any exception is printed and an empty JSONObject is
     * returned, so callers detect failure by the absence of fields, not by catching.
     */
    public static JSONObject doSynchronizationPost(Activity activity, String url, HashMap<String, Object> mapParams) {
        JSONObject jsonObjectResponse = new JSONObject();
        OkHttpClient client = new OkHttpClient();
        Gson gson = new Gson();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody formBody = RequestBody.create(gson.toJson(mapParams), JSON);
        Request.Builder builder = getRequestBuilder(activity);
        Log.i("doPost", url.replace(Constant.requesturl, "") + "提交数据:" + gson.toJson(mapParams));
        final Request request = builder.url(url)
                .post(formBody)
                .build();
        try {
            Response response = client.newCall(request).execute();
            jsonObjectResponse = new JSONObject(response.body().string());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObjectResponse;
    }

    /**
     * Builds the headers shared by the backend POSTs: device brand, install channel read with
     * VasDolly, app version name and code, network type and a fixed platform tag. It adds access
     * id and token when a user is logged in, and the caller then sets url and body on the returned
     * builder.
     */
    public static Request.Builder getRequestBuilder(Context context) {
        Request.Builder builder = new Request.Builder();
        String channel = ChannelReaderUtil.getChannel(context.getApplicationContext());

        builder.addHeader("x-brand", Build.MANUFACTURER);
        // The channel is lowercased before sending; an APK without a channel marker (null) sends "".
        builder.addHeader("x-channel", channel == null ? "" : channel.toLowerCase());
        builder.addHeader("x-version-name", Util.getVerName(context));
        // The Android ID is read only when Constant.agreementPrivacy is true; otherwise the header
        // is still sent, with an empty value.
        String deviceId = Constant.agreementPrivacy ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : "";
        builder.addHeader("x-device-id", deviceId);
        builder.addHeader("x-version-code", String.valueOf(Util.getVerCode(context)));
        builder.addHeader("x-network", NetworkUtils.getNetworkType(context));
        builder.addHeader("x-ua", "android");

        // Reads static login state, so userBean must be non-null whenever bLogin is true.
        if (FunctionMainActivity.bLogin) {
            builder.addHeader("x-access-id", FunctionMainActivity.userBean.getStringUserId());
            builder.addHeader("x-access-token", FunctionMainActivity.userBean.getAccessToken());
        }

        return builder;
    }

    /**
     * Posts without any of the standard headers and passes any parseable JSON body to onSuccess
     * without looking at a code field. Only transport errors and non-JSON bodies reach onFailure,
     * and no toasts or loading-view handling happen here.
     */
    public static void doAsynchronousNoHeaderPost(Activity activity, String url, Map<String, ?> mapParams, HttpUtilRequestCallback requestCallback) {
        OkHttpClient client = new OkHttpClient();
        Gson gson = new Gson();

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody formBody = RequestBody.create(gson.toJson(mapParams), JSON);

        Request.Builder builder = new Request.Builder();

        final Request request = builder.url(url)
                .post(formBody)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("onFailure", url);
                requestCallback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String strResponse = response.body().string();
                String getLog = url.replace(Constant.requesturl, "") + "获取到数据:" + strResponse;
                Log.i("onResponse", url + "--" + getLog);
                try {
                    JSONObject jsonObject = new JSONObject(strResponse);

                    requestCallback.onSuccess(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    requestCallback.onFailure();
                }
            }
        });
    }

    /**
     * Download callbacks: onDownProgess receives the fraction received so far, and onFileFail
     * covers both transport errors and non-success statuses.
     */
    public interface FileCallback {
        void onFileSuccess(String path);

        default void onDownProgess(float percentage) {

        }

        default void onFileFail() {
        }
    }

    /**
     * Streams the body to path in 4 KB chunks, reporting progress after each chunk. An error status
     * (404, 500, ...) writes nothing and reports onFileFail. Callbacks run on OkHttp's worker
     * thread, not the main thread.
     */
    public static void downFile(String url, String path, FileCallback callback) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .build();
        final Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFileFail();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing the response releases the connection, because the body is never read on
                // this path.
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onFileFail();
                    return;
                }

                InputStream is = response.body().byteStream();
                FileOutputStream fos = new FileOutputStream(path);
                // Total is the Content-Length as a float, so the ratio below uses float division.
                float total = (float) response.body().contentLength();
                float sum = 0;

                byte[] buf = new byte[4096];
                int len;
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                    sum += len;
                    // Fraction of bytes received so far: after three full 4096-byte chunks of a
                    // 16384-byte file, 12288 / 16384 = 0.75.
                    float percentage = sum / total;
                    callback.onDownProgess(percentage);
                }

                // Flushing and closing happen before onFileSuccess, so the file is complete when
                // the caller opens path.
                fos.flush();
                is.close();
                fos.close();


                callback.onFileSuccess(path);
            }
        });
    }

    public static void cancelRequest() {
    }
}
