/*
 * Shows and edits the signed-in user's profile, reading and writing the bean shared with
 * FunctionMainActivity. On create it builds the rows and fills them from the cached bean. It then
 * posts to a customer or doctor info endpoint, chosen by userType, and merges the returned fields
 * into the bean before redrawing and caching it as JSON in the "userInfo" preferences. Each edit
 * row opens a dialog or picker whose result becomes a params map for actionChangeUserInfo; once
 * the server accepts it, the same map is copied into the bean and the bean is cached again. An
 * avatar change runs picker, compressed file, key request, upload, then an info edit carrying the
 * new URL.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebStorage;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.utils.SandboxTransformUtils;
import com.lxj.xpopup.XPopup;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.model.AccessKeyBean;
import com.norlevo.childhealth.model.AddressBean;
import com.norlevo.childhealth.model.UserBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.pictureselector.ImageCropEngine;
import com.norlevo.childhealth.pictureselector.ImageFileCompressEngine;
import com.norlevo.childhealth.pictureselector.MeOnCameraInterceptListener;
import com.norlevo.childhealth.pictureselector.MeOnMediaEditInterceptListener;
import com.norlevo.childhealth.pictureselector.MeOnPermissionDescriptionListener;
import com.norlevo.childhealth.util.GlideEngine;
import com.norlevo.childhealth.util.NetWorkHandler;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息
 */
public class UserInfoActivity extends BaseActivity {

    //activity的this
    protected Activity thisActivity = this;

    /**
     * Log tag for the message written when getConfigOssSts receives its key data.
     */
    protected static final String TAG = "UserInfoActivity";

    /**
     * Avatar view: reloadView loads it through Glide with a circle crop, and
     * actionAfterUpdateImage sets a locally rounded bitmap right after an upload.
     */
    private ImageView userHeadIv;
    /**
     * Value views of the info rows, each the info_et child of its own row layout, assigned in
     * initView and written by reloadView and the edit callbacks.
     */
    private TextView userNameInfoEt;
    private TextView userIdInfoEt;
    private TextView areaInfoEt;
    private TextView addreesInfoEt;
    /**
     * Both belong to rows that are shown only when userType is not 1.
     */
    private TextView titleInfoEt, userHospitalEt;

    /**
     * Shows the phone, prefixed with the country code when one is cached; see reloadView for the
     * format.
     */
    private TextView userPhoneInfoEt;

    //用于转换，
    private final Gson gson = new Gson();

    //当前的用户bean
    private final UserBean userBean = FunctionMainActivity.userBean;
    /**
     * 1 selects the customer endpoints and layout, and any other value selects the doctor ones.
     * onCreate replaces this default from the bean before initView reads it.
     */
    private int userType = 1;

    /**
     * Set by any edit the server accepts; onBackPressed then returns result code 14 with an empty
     * Intent instead of the default result.
     */
    private boolean changed = false;

    /**
     * The order matters: userType must be set before initView, because row visibility depends on
     * it, and initView must run before initData so the views exist when the server reply redraws
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
        setContentView(R.layout.user_info_activity);

        // userBean was taken from this same static when the activity was constructed, so every
        // setter in this class changes the object the main screen holds, until actionLogout nulls
        // the static.
        userType = FunctionMainActivity.userBean.getUserType();

        initView();
        initData();
        // Created last; onNetWorkStateChange and onDestroy dereference it, so they rely on
        // onCreate having completed.
        netWorkHandler = new NetWorkHandler(thisActivity);
    }

    /**
     * No body fields are sent; userType alone picks the endpoint. The reply's "data" object is
     * merged into the bean.
     */
    private void initData() {
        HashMap<String, Object> params = new HashMap<>();
        HttpUtil.doAsynchronousPost(this, userType == 1 ? AllUrl.customerInfoGet() : AllUrl.doctorInfoGet(), params, new HttpUtil.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                // Throws JSONException when "data" is absent or not an object, so no field is
                // copied.
                JSONObject data = response.getJSONObject("data");

                reloadAfterGetData(data);
            }
        });
    }

    /**
     * Copies each field that is present and not JSON null into the bean, because org.json's isNull
     * is true for both cases. Absent fields keep their cached values, so a partial reply never
     * blanks a row.
     */
    private void reloadAfterGetData(JSONObject data) throws JSONException {

        if (!data.isNull("cityId")) {
            Integer cityId = data.getInt("cityId");
            userBean.setCityId(cityId);
        }
        if (!data.isNull("provinceId")) {
            Integer provinceId = data.getInt("provinceId");
            userBean.setProvinceId(provinceId);
        }
        if (!data.isNull("districtId")) {
            int areaId = data.getInt("districtId");
            userBean.setDistrictId(areaId);
        }
        if (!data.isNull("cityText")) {
            String cityText = data.getString("cityText");
            userBean.setCityText(cityText);
        }
        if (!data.isNull("provinceText")) {
            String provinceText = data.getString("provinceText");
            userBean.setProvinceText(provinceText);
        }
        if (!data.isNull("districtText")) {
            String areaText = data.getString("districtText");
            userBean.setDistrictText(areaText);
        }

        if (!data.isNull("nickname")) {
            String nickname = data.getString("nickname");
            userBean.setNickname(nickname);
        }
        if (!data.isNull("address")) {
            String address = data.getString("address");
            userBean.setAddress(address);
        }

        if (!data.isNull("phone")) {
            String phone = data.getString("phone");
            userBean.setPhone(phone);
        }

        if (!data.isNull("countryCode")) {
            String countryCode = data.getString("countryCode");
            userBean.setCountryCode(countryCode);
        }


        // The time string appended as a query parameter makes the URL differ on each fetch, and
        // Glide keys its cache by URL, so a replaced avatar is downloaded again rather than shown
        // from an older cached copy.
        if (!data.isNull("avatarUrl")) {
            String avatarUrl = data.getString("avatarUrl") + "?a=" + Util.getTimeStr();
            userBean.setAvatarUrl(avatarUrl);
        }

        // Doctor-only fields. hospitalName has no isNull check, so for a doctor a missing key ends
        // this method with JSONException before the redraw and cache write; title stays optional.
        if (userType == 2) {
            String hospitalName = data.getString("hospitalName");
            userBean.setHospitalName(hospitalName);
            if (!data.isNull("title")) {
                String title = data.getString("title");
                userBean.setTitle(title);
            }
        }

        // The redraw goes through runOnUiThread so views are touched on the main thread whatever
        // thread the HTTP callback uses; the preference write below touches no views and runs on
        // the calling thread.
        runOnUiThread(this::reloadView);
        // Same file and "bean" key that actionSaveUserInfo writes and actionLogout blanks. apply
        // writes to disk in the background.
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("bean", gson.toJson(userBean, UserBean.class));
        edit.apply();
    }

    /**
     * Sends only the keys in params, so each edit is a partial update. The bean changes only
     * inside onSuccess, so a request that never reaches it leaves both bean and cache as they
     * were.
     */
    private void actionChangeUserInfo(HashMap<String, Object> params) {

        // userType 2 uses the doctor edit endpoint; any other value uses the customer one.
        String url = AllUrl.customerInfoEdit();
        if (userType == 2) {
            url = AllUrl.doctorInfoEdit();
        }


        HttpUtil.doAsynchronousPost(thisActivity, url, params, new HttpUtil.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                changed = true;
                UiUtil.hintShow(thisActivity, R.string.modified_successfully, Toast.LENGTH_SHORT);

                // The same map is passed on, so exactly the keys that were sent are the ones
                // applied locally.
                actionAfterChangeUserInfo(params);
            }
        });
    }

    /**
     * Mirrors accepted keys into the bean on the main thread, and keys absent from params leave
     * their fields alone. Key names must match those the edit methods and the area picker put; for
     * example the picker's "provinceName" lands in provinceText.
     */
    private void actionAfterChangeUserInfo(HashMap<String, Object> params) {
        runOnUiThread(() -> {

            if (params.containsKey("nickname")) {
                // requireNonNull throws if a key maps to null. The text edit methods return on
                // empty text before building a map.
                String s = Objects.requireNonNull(params.get("nickname")).toString();
                userNameInfoEt.setText(s);
                userBean.setNickname(s);
            }

            if (params.containsKey("hospitalName")) {
                String s = Objects.requireNonNull(params.get("hospitalName")).toString();
                userHospitalEt.setText(s);
                userBean.setHospitalName(s);
            }

            // The title and address rows are not set here, because their dialog callbacks set that
            // text directly. Only the name and hospital rows are updated after the reply.
            if (params.containsKey("title")) {
                userBean.setTitle(Objects.requireNonNull(params.get("title")).toString());
            }

            // The ids let the area picker open on the area now saved.
            if (params.containsKey("provinceId")) {
                // The cast matches what onOptionsSelect puts, the AddressBean ids, so those ids
                // must be Integer objects at run time or this throws ClassCastException.
                userBean.setProvinceId((Integer) params.get("provinceId"));
            }
            if (params.containsKey("cityId")) {
                userBean.setCityId((Integer) params.get("cityId"));
            }
            if (params.containsKey("districtId")) {
                userBean.setDistrictId((Integer) params.get("districtId"));
            }
            if (params.containsKey("provinceName")) {
                userBean.setProvinceText(Objects.requireNonNull(params.get("provinceName")).toString());
            }
            if (params.containsKey("cityName")) {
                userBean.setCityText(Objects.requireNonNull(params.get("cityName")).toString());
            }
            if (params.containsKey("address")) {
                userBean.setAddress(Objects.requireNonNull(params.get("address")).toString());
            }
            if (params.containsKey("districtName")) {
                userBean.setDistrictText(Objects.requireNonNull(params.get("districtName")).toString());
            }

            // After an avatar change the profile is fetched again. The URL set here holds only
            // until reloadAfterGetData replaces it with the server's URL plus the time query.
            if (params.containsKey("avatarUrl")) {
                userBean.setAvatarUrl(Objects.requireNonNull(params.get("avatarUrl")).toString());
                initData();
            }
            // Caches the updated bean so a later start shows the edit without waiting for the
            // server.
            actionSaveUserInfo();

        });
    }

    /**
     * Area data: addressList holds provinces with nested cities and districts. cityItems and
     * areaItems hold the picker's name columns, indexed [province][city] and
     * [province][city][district]. An empty addressList means the tree has not been loaded yet.
     */
    private final ArrayList<AddressBean> addressList = new ArrayList<>();
    private final ArrayList<ArrayList<String>> cityItems = new ArrayList<>();
    private final ArrayList<ArrayList<ArrayList<String>>> areaItems = new ArrayList<>();


    /**
     * Fetches the whole province tree, shows the picker from it, then writes the raw dataList JSON
     * to a file so that later loads can skip the network.
     */
    private void getAreaList() {
        HashMap<String, Object> params = new HashMap<>();
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.configCityarea(), params, new HttpUtil.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                JSONObject data = response.getJSONObject("data");
                String dataList = data.getString("dataList");
                actionToShowAddressList(dataList);
                // actionAreaClick reads this same path before falling back to the network.
                Util.writeJsonToFile(dataList, FunctionMainActivity.dataFolderPath + "city.json");
            }
        });
    }

    /**
     * Parses a JSON array of provinces into addressList, replacing earlier entries, then builds
     * and shows the picker on the main thread. Both the network reply and the cached file go
     * through here, so both must hold the same array shape. Gson throws if the text is not valid
     * JSON or is not an array.
     */
    private void actionToShowAddressList(String dataList) {

        JsonArray jsonArray =  JsonParser.parseString(dataList).getAsJsonArray();
        Gson gson = new Gson();

        addressList.clear();
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonElement bean = jsonArray.get(i);
            // One fromJson per province fills its nested dataList of cities and their districts
            // from the same element.
            AddressBean addressBean = gson.fromJson(bean, AddressBean.class);
            addressList.add(addressBean);
        }
        runOnUiThread(this::actionAfterGetAddressData);

    }

    /**
     * Builds the name columns and finds where the bean's saved province, city and district sit, so
     * the picker opens on them. Each index is a position within its own parent list, the last
     * match in the scan wins, and with no match the index stays 0. Example: a saved province third
     * in the list, its second city and that city's fifth district give 2, 1, 4.
     */
    private void actionAfterGetAddressData() {
        int option1 = 0;
        int option2 = 0;
        int option3 = 0;

        for (int i1 = 0; i1 < addressList.size(); i1++) {
            AddressBean province = addressList.get(i1);

            // Fresh lists for each province; they are appended below in the same order as
            // addressList, so index i1 in the name columns lines up with the bean tree.
            ArrayList<String> cityList = new ArrayList<>();
            ArrayList<ArrayList<String>> cityAreaLists = new ArrayList<>();
            if (province.getId().equals(userBean.getProvinceId())) {
                option1 = i1;
            }
            for (int i2 = 0; i2 < province.getDataList().size(); i2++) {

                AddressBean city = province.getDataList().get(i2);
                cityList.add(city.getName());
                if (city.getId().equals(userBean.getCityId())) {
                    option2 = i2;
                }
                ArrayList<String> areaList = new ArrayList<>();
                for (int i3 = 0; i3 < city.getDataList().size(); i3++) {
                    AddressBean district = city.getDataList().get(i3);
                    areaList.add(district.getName());

                    if (district.getId().equals(userBean.getDistrictId())) {
                        option3 = i3;
                    }
                }
                cityAreaLists.add(areaList);
            }

            cityItems.add(cityList);
            areaItems.add(cityAreaLists);

        }

        // The parameters shadow the start indexes above and hold the user's chosen positions,
        // which index back into addressList's tree because the name columns were built in the same
        // order.
        OptionsPickerView pvOptions = new OptionsPickerBuilder(thisActivity, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int option3, View v) {

                AddressBean province = addressList.get(option1);
                AddressBean city = province.getDataList().get(option2);
                AddressBean district = city.getDataList().get(option3);

                // The row text changes as soon as a choice is made, before the server replies.
                areaInfoEt.setText(province.getName() + "-" + city.getName() + "-" + district.getName());

                // Ids and names go together. actionAfterChangeUserInfo stores the ids for the next
                // opening and copies the names into the bean's text fields.
                HashMap<String, Object> params = new HashMap<>();
                params.put("provinceId", province.getId());
                params.put("cityId", city.getId());
                params.put("districtId", district.getId());

                params.put("provinceName", province.getName());
                params.put("cityName", city.getName());
                params.put("districtName", district.getName());

                actionChangeUserInfo(params);

            }
        })
                .setTitleText("")
                .setSelectOptions(option1, option2, option3)
                .setTitleColor(getColor(R.color.main_color))
                .setTextColorCenter(Color.BLACK)
                .setDividerColor(getColor(R.color.color999999))
                .setTextColorOut(getColor(R.color.color999999))
                .build();

        // The first column takes the province beans themselves; the other two take the name lists
        // built above.
        pvOptions.setPicker(addressList, cityItems, areaItems);
        pvOptions.show();
    }

    /**
     * Serializes the whole bean over the "bean" key in "userInfo", replacing any earlier value;
     * reloadAfterGetData writes the same key inline.
     */
    private void actionSaveUserInfo() {
        String objectStr = gson.toJson(userBean, UserBean.class);
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo",
                MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("bean", objectStr);
        edit.apply();
    }

    /**
     * finish is called directly; if no edit succeeded, no result is set and the caller gets the
     * default canceled result.
     */
    @Override
    public void onBackPressed() {
        if (changed)
            setResult(14, new Intent());
        finish();
    }

    /**
     * Writes every row from the bean, including rows hidden for the current user type.
     */
    private void reloadView() {
        userNameInfoEt.setText(userBean.getNickname());
        userIdInfoEt.setText(userBean.getStringUserId());

        // Example: country code "44" and phone "123" display as "(+44) 123"; with no code only the
        // phone is shown.
        if (Util.isStringEmpty(userBean.getCountryCode())) {
            userPhoneInfoEt.setText(userBean.getPhone());
        } else {
            userPhoneInfoEt.setText("(+" + userBean.getCountryCode() + ") " + userBean.getPhone());
        }

        // With no cached province text the row keeps its current text; otherwise the three names
        // are joined by hyphens, as in A-B-C.
        if (!Util.isStringEmpty(userBean.getProvinceText())) {
            areaInfoEt.setText(userBean.getProvinceText() + "-" + userBean.getCityText() + "-" + userBean.getDistrictText());
        }
        addreesInfoEt.setText(userBean.getAddress());
        userHospitalEt.setText(userBean.getHospitalName());
        titleInfoEt.setText(userBean.getTitle());

        // The placeholder shows while loading or when the URL is null. The circle crop matches the
        // shape actionAfterUpdateImage draws by hand.
        Glide.with(thisActivity)
                .load(userBean.getAvatarUrl())
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .placeholder(R.mipmap.default_user_head)
                .into(userHeadIv);

    }

    /**
     * Each info row contains the same child ids (title_tv, info_et, enter_into), so each row is
     * found first and its children are looked up inside it. A findViewById on the whole window
     * would return only the first row's child.
     */
    private void initView() {
        ImageView backIv = findViewById(R.id.navigation_back_im);
        backIv.setOnClickListener(v -> onBackPressed());
        TextView titleTv = findViewById(R.id.navigation_title_tv);
        titleTv.setText(R.string.user_info);

        View userIdlayout = findViewById(R.id.user_id_layout);
        TextView userIdTitle = userIdlayout.findViewById(R.id.title_tv);
        userIdInfoEt = userIdlayout.findViewById(R.id.info_et);

        // Reads the type from the bean rather than the userType field; both hold the same value
        // after onCreate.
        if (userBean.getUserType() == 1) {
            userIdTitle.setText(R.string.user_id);
        } else {
            userIdTitle.setText(R.string.doctor_id);
        }

        userIdlayout.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, userIdlayout);
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The clipboard gets the numeric getUserId as text, while the row displays
            // getStringUserId.
            ClipData mClipData = ClipData.newPlainText("label", String.valueOf(userBean.getUserId()));
            cm.setPrimaryClip(mClipData);
            Toast.makeText(thisActivity, R.string.user_id_has_copy, Toast.LENGTH_SHORT).show();
        });

        View uploadLayout = findViewById(R.id.upload_view);
        userHeadIv = findViewById(R.id.user_head_iv);
        TextView updateTv = findViewById(R.id.update_tv);
        updateTv.setVisibility(View.GONE);


        View phoneLayout = findViewById(R.id.user_phone_layout);
        TextView userPhoneTitle = phoneLayout.findViewById(R.id.title_tv);
        userPhoneInfoEt = phoneLayout.findViewById(R.id.info_et);
        userPhoneTitle.setText(R.string.phone);


        View nameLayout = findViewById(R.id.user_name_layout);
        TextView userNaemTitle = nameLayout.findViewById(R.id.title_tv);
        userNameInfoEt = nameLayout.findViewById(R.id.info_et);
        userNaemTitle.setText(R.string.user_name);
        ImageView enterIntoIm = nameLayout.findViewById(R.id.enter_into);
        enterIntoIm.setVisibility(View.VISIBLE);

        View areaLayout = findViewById(R.id.user_area_layout);
        TextView areaTitle = areaLayout.findViewById(R.id.title_tv);
        areaInfoEt = areaLayout.findViewById(R.id.info_et);
        areaTitle.setText(R.string.user_area);
        ImageView areaMore = areaLayout.findViewById(R.id.enter_into);
        areaMore.setVisibility(View.VISIBLE);

        View addreesLayout = findViewById(R.id.user_address_layout);
        TextView addressTitle = addreesLayout.findViewById(R.id.title_tv);
        addreesInfoEt = addreesLayout.findViewById(R.id.info_et);
        addressTitle.setText(R.string.address);
        ImageView addressMore = addreesLayout.findViewById(R.id.enter_into);
        addressMore.setVisibility(View.VISIBLE);

        View postLayout = findViewById(R.id.user_standby_phone_layout);
        TextView postTitle = postLayout.findViewById(R.id.title_tv);
        titleInfoEt = postLayout.findViewById(R.id.info_et);
        postTitle.setText(R.string.professional_post);
        ImageView moreImg = postLayout.findViewById(R.id.enter_into);
        moreImg.setVisibility(View.VISIBLE);

        View userHospitalLayout = findViewById(R.id.user_hospital_layout);
        TextView userHospitalTV = userHospitalLayout.findViewById(R.id.title_tv);
        userHospitalTV.setText(R.string.local_hospital);
        userHospitalEt = userHospitalLayout.findViewById(R.id.info_et);
        ImageView hospitalMore = userHospitalLayout.findViewById(R.id.enter_into);
        hospitalMore.setVisibility(View.VISIBLE);

        // Customers see the address row, and every other type sees the hospital and professional
        // title rows instead.
        if (userType == 1) {
            addreesLayout.setVisibility(View.VISIBLE);
            userHospitalLayout.setVisibility(View.GONE);
            postLayout.setVisibility(View.GONE);
        } else {
            addreesLayout.setVisibility(View.GONE);
            userHospitalLayout.setVisibility(View.VISIBLE);
            postLayout.setVisibility(View.VISIBLE);

        }

        nameLayout.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, nameLayout);

            // The dialog is prefilled from the static bean. Its confirm callback hands the text to
            // the edit method and then closes the dialog.
            UiUtil.showInputConfirmationView(
                    thisActivity, getString(R.string.please_enter_username),
                    FunctionMainActivity.userBean.getNickname(),
                    24, false,
                    (popup, text) -> {
                        actionChangeName(text);
                        popup.dismiss();
                    });
        });

        userHospitalLayout.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, userHospitalLayout);

            UiUtil.showInputConfirmationView(
                    thisActivity, getString(R.string.please_enter_local_hospital),
                    FunctionMainActivity.userBean.getHospitalName(),
                    24, false,
                    (popup, text) -> {
                        actionHospitalName(text);
                        popup.dismiss();
                    });
        });

        areaLayout.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, areaLayout);

            actionAreaClick();
        });

        addreesLayout.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, addreesLayout);
            UiUtil.showInputConfirmationView(
                    thisActivity, getString(R.string.please_enter_detail_address),
                    userBean.getAddress(),
                    24, false,
                    (popup, text) -> {
                        // The row text is set in the callback, right after the request is started
                        // and before the server replies.
                        actionChangeAddress(text);
                        popup.dismiss();
                        addreesInfoEt.setText(text);
                    });
        });

        postLayout.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, postLayout);
            UiUtil.showInputConfirmationView(
                    thisActivity, getString(R.string.please_enter_professional_post),
                    userBean.getTitle(),
                    24, false,
                    (popup, text) -> {
                        actionChangeTitle(text);
                        popup.dismiss();
                        titleInfoEt.setText(text);
                    });
        });

        uploadLayout.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, userHeadIv);
            actionUploadImage();
        });

        // Fills the rows from the cached bean at once, so the screen is not blank while initData's
        // reply is pending.
        reloadView();
        TextView logOutTv = findViewById(R.id.log_out);
        logOutTv.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, logOutTv);
            UiUtil.showConfirmationDismissOnTouchOutsideView(
                    thisActivity, "",
                    getString(R.string.sure_to_logout), getString(R.string.confirm),
                    () -> {
                        actionLogout();
                    });

        });
    }

    /**
     * 退出登录
     */
    private void actionLogout() {
        // Blanks the cached bean and clears the login flag, nulls the shared static state and
        // deletes all WebView storage. It then opens the login screen and finishes both this
        // screen and the main screen.
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("bean", "");
        editor.putBoolean("isLogin", false);
        editor.apply();

        FunctionMainActivity.bLogin = false;
        FunctionMainActivity.userBean = null;

        WebStorage.getInstance().deleteAllData();
        startActivity(new Intent(thisActivity, LoginActivity.class));
        thisActivity.finish();
        // Dereferenced directly, so stethoscope and FunctionMainActivity.thisActivity must be set
        // whenever logout can be reached.
        FunctionMainActivity.stethoscope.Disconnect();    //强制断开连接
        FunctionMainActivity.thisActivity.finish();

    }

    //修改地址
    private void actionChangeAddress(String text) {

        // The four text edits share this shape: empty text returns with no request; otherwise a
        // one-key map goes to actionChangeUserInfo, and that key decides which bean field changes
        // once the server accepts.
        if (Util.isStringEmpty(text))
            return;
        HashMap<String, Object> params = new HashMap<>();
        params.put("address", text);
        actionChangeUserInfo(params);
    }

    //修改专业职称
    private void actionChangeTitle(String text) {

        if (Util.isStringEmpty(text))
            return;
        HashMap<String, Object> params = new HashMap<>();
        params.put("title", text);
        actionChangeUserInfo(params);
    }


    //修改用户名
    private void actionChangeName(String text) {
        if (Util.isStringEmpty(text))
            return;
        HashMap<String, Object> params = new HashMap<>();
        params.put("nickname", text);
        actionChangeUserInfo(params);
    }

    //修改本地医院
    private void actionHospitalName(String text) {
        if (Util.isStringEmpty(text))
            return;
        HashMap<String, Object> params = new HashMap<>();
        // For this key actionAfterChangeUserInfo updates both the row and the bean, whereas
        // address and title only reach the bean there.
        params.put("hospitalName", text);
        actionChangeUserInfo(params);
    }

    //地址点击,弹框或者联网请求
    private void actionAreaClick() {

        // Sources are tried in order: the tree already in memory, then the city.json file from an
        // earlier download, then the network.
        if (addressList.size() == 0) {
            String filePath = FunctionMainActivity.dataFolderPath + "city.json";
            File file = new File(filePath);
            if (file.exists()) {
                String jsonFileData = Util.getJsonFileData(file);
                actionToShowAddressList(jsonFileData);
            } else {
                getAreaList();
            }
        } else {
            actionAfterGetAddressData();
        }

    }


    /**
     * 底端选择 相册，相机
     */
    private void actionUploadImage() {
        new XPopup.Builder(thisActivity).asBottomList("",
                        new String[]{getString(R.string.photos), getString(R.string.camera)},
                        (position, text) -> {

                            // Positions follow the array order: 0 opens the gallery and 1 opens
                            // the camera; any other value does nothing.
                            if (position == 0) {
                                getImagePath();
                            } else if(position == 1) {
                                actionTakePhoto();
                            }
                        })
                .show();
    }

    /**
     * 开启相机
     **/
    private void actionTakePhoto() {

        // The photo comes back to onActivityResult under REQUEST_CAMERA. That method reads
        // getCompressPath, which relies on the compression engine set here.
        PictureSelector.create(thisActivity)
                .openCamera(SelectMimeType.ofImage())
                .setCameraInterceptListener(new MeOnCameraInterceptListener(thisActivity))
                .setCropEngine(new ImageCropEngine(thisActivity))               // 图片裁剪
                .setCompressEngine(new ImageFileCompressEngine()) // 自定义压缩
                .setSandboxFileEngine(new MeSandboxFileEngine()) // 复制到沙盒目录
                .isOriginalControl(true)                                         // true 开启原图功能
                .setPermissionDescriptionListener(new MeOnPermissionDescriptionListener()) // 权限拦截
                .forResultActivity(PictureConfig.REQUEST_CAMERA);               // 拍照结果回调
    }


    /**
     * 图片选择并上传
     */
    public void getImagePath() {

        // ofAll 全部，ofImage 图片，
        PictureSelector.create(thisActivity)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setMaxSelectNum(1)
                .isOriginalControl(true)                                         // true 开启原图功能
                .setCropEngine(new ImageCropEngine(thisActivity))                // 图片裁剪
                .setEditMediaInterceptListener(new MeOnMediaEditInterceptListener(thisActivity))   // 自定义图片编辑回调监听
                .setSandboxFileEngine(new MeSandboxFileEngine()) // 复制到沙盒目录
                .setCompressEngine(new ImageFileCompressEngine())// 自定义压缩
                .setImageSpanCount(4)                                            // 设置每行显示数量

                .setPermissionDescriptionListener(new MeOnPermissionDescriptionListener()) // 权限拦截

                .isPreviewFullScreenMode(true)                                  // 预览全屏播放
                .isEmptyResultReturn(true)                                      // 未选择数据时点击按钮是否可以返回到Activity/Fragment
                .isMaxSelectEnabledMask(true)                                   // 选择数到了时是否开启蒙层
                .setSelectionMode(SelectModeConfig.SINGLE)                      // 单选
                .isPreviewImage(true)
                .forResult(PictureConfig.CHOOSE_REQUEST);
    }


    /**
     * Both picker request codes are handled the same way: with RESULT_OK and non-null data, the
     * chosen item starts the upload chain. Any other request code or result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PictureConfig.CHOOSE_REQUEST || requestCode == PictureConfig.REQUEST_CAMERA) {
            if (resultCode == RESULT_OK && data != null) {
                List<LocalMedia> result = PictureSelector.obtainSelectorList(data);
                // Only the first item is used; the gallery is limited to one selection. Closing it
                // with nothing picked returns an empty list, which changes nothing.
                if (result.isEmpty()) {
                    return;
                }
                LocalMedia media = result.get(0);

                // The compressed copy is uploaded, not the original file.
                String path = media.getCompressPath();

                getConfigOssSts(path);
            }
        }
    }

    /**
     * Filled by getConfigOssSts just before each upload and read by actionUploadImage(String). A
     * new one is requested for every avatar change.
     */
    private AccessKeyBean accessKeyBean;

    /**
     * The path is captured by the callback, so the upload starts only after the key data has
     * arrived and been parsed.
     */
    private void getConfigOssSts(String path) {
        HashMap<String, Object> params = new HashMap<>();
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.getConfigOssSts(), params, new HttpUtil.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                String data = response.getString("data");
                accessKeyBean = new Gson().fromJson(data, AccessKeyBean.class);
                Log.i(TAG, "oss sts received");

                actionUploadImage(path);
            }
        });

    }

    /**
     * Reads the whole file into a byte array sized from file.length() and uploads it under a name
     * built from the user id and a time string. For example, user id 1001 gives
     * "avatar/1001/head_" plus the time string plus ".jpg".
     */
    private void actionUploadImage(String path) {
        try {
            File file = new File(path);
            FileInputStream fis = new FileInputStream(file);
            byte[] bytes = new byte[(int)file.length()];
            fis.read(bytes);
            String fileName = "avatar/" + userBean.getUserId() + "/head_" + Util.getTimeStr_wavName() + ".jpg";
            fis.close();
            HttpUtil.inputFile(thisActivity, accessKeyBean, fileName, bytes, new HttpUtil.UploadFileRequestCallback() {
                @Override
                public void onSuccess(String url) {
                    actionAfterUpdateImage(url, path);
                }

                @Override
                public void onFailure(String errorString) {
                    // On failure only a message is shown; the avatar and bean stay as they were.
                    UiUtil.hintShow(thisActivity, "上传失败，请重试", Toast.LENGTH_SHORT);
                }
            });
        } catch (IOException e) {
            // On IOException nothing is uploaded, and the same closeLoad call that the success
            // path makes is run here.
            e.printStackTrace();
            UiUtil.closeLoad();
        }
    }

    /**
     * Shows the local file as a round avatar at once, then saves the returned URL to the profile.
     * The accepted edit then triggers a profile fetch that replaces the avatar with the server
     * copy.
     */
    private void actionAfterUpdateImage(String url, String path) {

        File file = new File(path);
        String filePath = file.getAbsolutePath();

        // The file is decoded on the calling thread; only the drawing and the view update are
        // posted to the main thread.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        runOnUiThread(() -> {
            UiUtil.closeLoad();

            // The bitmap starts transparent, and the shader paints the photo only inside the
            // circle. Example: 300x200 gives radius 100 centred at (150, 100), so the circle spans
            // the shorter side and the corners stay transparent.
            Bitmap roundedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(roundedBitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            int radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2;
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, radius, paint);

            userHeadIv.setImageBitmap(roundedBitmap);
        });

        // 图片上传成功之后进行的操作
        HashMap<String, Object> params = new HashMap<>();
        // The "avatarUrl" key is what makes actionAfterChangeUserInfo fetch the profile again.
        params.put("avatarUrl", url);
        actionChangeUserInfo(params);
    }


    /**
     * 网络状态,实时检测
     */
    private NetWorkHandler netWorkHandler;

    /**
     * Undoes the registration made in onStart and drops any pending message 0, the delayed message
     * posted for a lost network.
     */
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
     * A NONE state posts message 0 after one second; any other state sends message 1 at once. What
     * each message does is decided by NetWorkHandler.
     */
    public void onNetWorkStateChange(NetWorkState state) {
        Log.i("TAG", "onNetWorkStateChange >>> :" + state.name());
        if (state == NetWorkState.NONE) {
            netWorkHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            netWorkHandler.sendEmptyMessage(1);
        }
    }

    /**
     * 将所选文件复制到沙盒目录
     */
    private static class MeSandboxFileEngine implements UriToFileTransformEngine {
        /**
         * Copies the picked file into the app sandbox and reports the source path as key and the
         * copy's path as value. A null callback skips the copy entirely.
         */
        @Override
        public void onUriToFileAsyncTransform(Context context, String srcPath, String mineType,
                                              OnKeyValueResultCallbackListener call) {
            if (call != null) {
                call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType));
            }
        }
    }
}
