/*
 * Collects an SMS verification code behind an image challenge. actionGetCodeImage fetches a base64
 * image and its key, stores the key and posts the bitmap to the UI thread. getVerifyCode(phone,
 * countryCode) sends that key, the typed image answer, the phone and the country code. On success
 * it starts a 60-second countdown on the send button. When the countdown ends or the request
 * fails, a new image is fetched. mActivity must be set before either request, because it is the
 * context passed to both and to the empty-input toast.
 */
package com.norlevo.childhealth.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VercodeInfoView extends LinearLayout {
    private EditText vercodeEdittext;
    private TextView sendVercodeTxt;
    /**
     * Notified when the send button is tapped; the tap alone sends no request from this view.
     */
    private VercodeInfoViewCallback mSendVercodeListener;
    public interface VercodeInfoViewCallback {
        void onSendVercodeClick();
        /**
         * A default no-op, so a listener only has to handle the tap.
         */
        default void onGetIdentificationImageSuccess(String key, Bitmap bitmap) {

        }
    }
    /**
     * Seconds remaining; only endTimer resets it to 60.
     */
    int countTime =60;
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Shows the count before decrementing, so the button reads 60 down to 1, one post
            // every 1000 ms, before endTimer runs.
            sendVercodeTxt.setText(String.format(getContext().getString(R.string.left_time_value), countTime));
            countTime--;
            if(countTime==0) { //结束
                endTimer();
            } else {
                timerHandler.postDelayed(timerRunnable, 1000);
            }
        }
    };
    Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * HTTP callbacks hand their results to main-looper handlers, so the view changes run on the UI
     * thread. Message 0 means sent, and 1 means the request failed, which leaves the button to send
     * again.
     */
    Handler sendCodeHander = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if(msg.what==1) {
                sendVercodeTxt.setEnabled(true);
            } else {
                sendVercodeTxt.setEnabled(false);
                sendVercodeTxt.setTextColor(getContext().getColor(R.color.black));
                sendVercodeTxt.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.family_doctor_top_item_normal_layout));
                UiUtil.hintShow(getContext(), R.string.verification_code_been_sent, Toast.LENGTH_SHORT);
            }
        }
    };
    /**
     * Ignores the message contents and shows whatever the bitmap field holds when the message is
     * handled.
     */
    Handler showImageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            identificationImageView.setImageBitmap(bitmap);
        }
    };
    private EditText identificationEditText;
    private ImageView identificationImageView;
    private Bitmap bitmap;
    /**
     * Key of the image currently shown, posted with the typed answer in getVerifyCode. It is null
     * until an image is fetched or set.
     */
    private String imageKey;

    public void setmSendVercodeListener(VercodeInfoViewCallback mSendVercodeListener) {
        this.mSendVercodeListener = mSendVercodeListener;
    }

    public VercodeInfoView(Context context) {
        super(context);
        init(context,null);
    }

    public VercodeInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public VercodeInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.vercode_info_item_layout, this);
        vercodeEdittext = findViewById(R.id.vercode_edittext);
        sendVercodeTxt = findViewById(R.id.send_vercode_btn);
        identificationEditText = findViewById(R.id.identification_edittext);
        identificationImageView = findViewById(R.id.identification_img);

        sendVercodeTxt.setOnClickListener(view->{
            Util.delayEnabled(context, sendVercodeTxt);
            actionSendVercodeClick();
        });
        identificationImageView.setOnClickListener(view->{
            Util.delayEnabled(context, identificationImageView);
            actionGetCodeImage();
        });
    }

    private void actionSendVercodeClick() {
        if(mSendVercodeListener!=null) {
            mSendVercodeListener.onSendVercodeClick();
        }
    }

    /**
     * Returns the SMS code the user typed, unlike the two-argument overload, which requests one.
     */
    public String getVerifyCode() {
        return vercodeEdittext.getText().toString();
    }

    /**
     * Lets a caller that fetched the image itself supply the key and bitmap; the key replaces any
     * stored one.
     */
    public void setIdentificationImageSuccess(String key, Bitmap imageBitmap) {
        imageKey = key;
        identificationImageView.setImageBitmap(imageBitmap);
    }

    public Activity mActivity;
    public void getVerifyCode(String phone, String countryCode) {
        String imageValue = identificationEditText.getText().toString();
        // An empty image answer stops here with a toast, so no request is sent.
        if(Util.isStringEmpty(imageValue)) {
            Toast.makeText(mActivity, R.string.input_image_key, Toast.LENGTH_SHORT).show();
            return;
        }

        HashMap<String, Object> postData = new HashMap<>();
        postData.put("imageKey", imageKey);
        postData.put("imageValue", imageValue);
        postData.put("phone", phone);
        postData.put("countryCode", countryCode);

        HttpUtil.doAsynchronousPost(mActivity, AllUrl.getVerifyCodeRegister(), postData, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // Starts the countdown at once; the first tick shows 60.
                timerHandler.post(timerRunnable);
                sendCodeHander.sendEmptyMessage(0);
            }

            @Override
            public void onFailure() {
                // A failed request fetches a new image, and message 1 then re-enables the button.
                actionGetCodeImage();
                sendCodeHander.sendEmptyMessage(1);
                HttpUtil.HttpUtilRequestCallback.super.onFailure();
            }
        });
    }

    /**
     * Restores the button's enabled, white-on-selected look and cancels any pending tick, so an
     * early call also stops the countdown. It then fetches a new image.
     */
    public void endTimer() {
        countTime=60;
        sendVercodeTxt.setText(R.string.resend);
        sendVercodeTxt.setEnabled(true);
        sendVercodeTxt.setTextColor(getContext().getColor(R.color.white));
        sendVercodeTxt.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.button_select_bg));
        timerHandler.removeCallbacks(timerRunnable);

        actionGetCodeImage();
    }

    public void actionGetCodeImage() {
        HashMap<String, Object> getData = new HashMap<>();
        AllUrl.getVerifyImage(mActivity, getData, new AllUrl.HttpRequestCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                JSONObject jsonObject = result.getJSONObject("data");
                String strImageData = jsonObject.getString("imageBase64");
                imageKey = jsonObject.getString("imageKey");
                // The listener receives the key and bitmap directly, while the view's own image is
                // set through the main-looper handler.
                bitmap = Util.getBase64ToBitmap(strImageData);
                if(mSendVercodeListener!=null) {
                    mSendVercodeListener.onGetIdentificationImageSuccess(imageKey, bitmap);
                }
                showImageHandler.sendEmptyMessage(0);
            }

            // A failure is ignored, which leaves the current image and key in place.
            @Override
            public void onFailure() {
            }
        });
    }
}
