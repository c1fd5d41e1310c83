/*
 * Drives a three-tab family doctor screen: a paged list of doctors already added, a paged list of
 * requests still waiting for approval, and a form that looks a doctor up by ID and sends an add
 * request. Each list has its own page state and backing list. Asynchronous POSTs fill them, and
 * their callbacks append rows and post a message to a main-looper Handler that refreshes the
 * adapter, the empty view and the swipe layout's spinners. The integer passed with each fetch
 * marks it as an initial load (0), a load-more (1) or a pull-to-refresh (2), so the handler knows
 * which spinner to stop. currentPage records the visible tab, and the empty-state view is
 * recomputed from it after every tab switch, load and delete. Deleting from the added list goes
 * through a swipe menu and a confirmation dialog, and the activity is registered with the network
 * monitor only between onResume and onPause.
 */
package com.norlevo.childhealth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.adapter.FamilyDoctorItemAdapter;
import com.norlevo.childhealth.model.DoctorBean;
import com.norlevo.childhealth.model.PageInfoBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.util.LengthTextWatcher;
import com.norlevo.childhealth.util.NetWorkHandler;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
  功能：家庭医生
 */
public class FamilyDoctorActivity extends BaseActivity {
    protected static final String TAG = "FamilyDoctorActivity";
    /**
     * Kept so the lambdas and anonymous classes below can pass the activity as a Context without
     * qualifying this.
     */
    protected Activity thisActivity = this;

    private View haveView;
    private View waitView;

    private TextView haveBeenAddTextView;
    private TextView waitPassTextView;
    private TextView addDoctorTextView;

    /*添加医生布局*/
    private EditText searchPhoneEt;
    private View addDoctorLayout;
    private View addDoctorItemView;
    private ImageView userHeadView;
    private TextView userNameTv;
    private TextView hospitalNameTv;
    private TextView phoneTv;
    private TextView commitBtn;
    private View textInfoView;


    /*已添加界面*/
    private SwipeToLoadLayout haveLoadLayout;
    /**
     * Page state for the added list. The pageNum sent with the next request comes from here, and
     * each successful response replaces the whole object.
     */
    private PageInfoBean havePageInfoBean = new PageInfoBean();
    private FamilyDoctorItemAdapter addAdapater;
    /**
     * The adapter is built on this same list object, so it is mutated in place and the adapter
     * notified rather than replaced; final keeps that link.
     */
    private final List<DoctorBean> addList = new ArrayList<>();

    /*待通过界面*/
    private SwipeToLoadLayout waitLoadLayout;
    private PageInfoBean waitPageInfoBean = new PageInfoBean();
    private FamilyDoctorItemAdapter waitAdapater;
    private final List<DoctorBean> waitList = new ArrayList<>();
    private NetWorkHandler netWorkHandler;


    /**
     * Doctor from the latest successful lookup, or null when the ID field holds no matching
     * doctor. The commit button refuses to send an add request while it is null.
     */
    private DoctorBean seachBean = null;
    private final Gson gson = new Gson();
    private View noDataView;
    /**
     * Visible tab: 0 for added doctors, 1 for awaiting approval, 2 for the add form.
     * showNoDataView chooses which list to check from it.
     */
    private int currentPage = 0;

    /**
     * Set true as soon as any wait-list fetch starts and not reset in this class, so only the
     * first switch to the wait tab triggers a fetch. Refresh, load-more and a successful add call
     * initWaitData directly and ignore it.
     */
    private boolean getWaitData = false;//防止重复的去拉待通过列表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(),getColor(R.color.main_color));
        setContentView(R.layout.activity_family_doctor);

        initView();
        // Created after initView and before the first fetch; onNetWorkStateChange posts its
        // messages here.
        netWorkHandler = new NetWorkHandler(thisActivity);
        // Only the added list is loaded up front and the wait list waits for its tab. Passing 0
        // leaves both spinners alone when the response arrives.
        initAddData(0);
    }

    /**
     * Requests one page of added doctors using the page number in havePageInfoBean, appends the
     * rows to addList and posts what to getAddDataSuccessHandler. Callers that want a fresh list
     * reset the page bean and clear addList first, as the refresh listener does; load-more appends
     * to the rows already there.
     */
    private void initAddData(int what){
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("pageNum", havePageInfoBean.getPageNum());
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.customerFamilyDoctorListPassed(), hashMap, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject resultJson) throws JSONException {
                JSONObject data = resultJson.getJSONObject("data");
                String pageInfoStr = data.getString("pageInfo");
                havePageInfoBean = gson.fromJson(pageInfoStr, PageInfoBean.class);
                // The server's page info replaces the local copy and its pageNum is bumped, so the
                // next load-more asks for the following page. If the response says page 1, the
                // next request sends 2.
                havePageInfoBean.setPageNum(havePageInfoBean.getPageNum() + 1);

                String dataStr = data.getString("dataList");
                List<DoctorBean> dataList = gson.fromJson(dataStr, new TypeToken<List<DoctorBean>>() {}.getType());
                addList.addAll(dataList);
                getAddDataSuccessHandler.sendEmptyMessage(what);
            }

            @Override
            public void onFailure() {
                // A failed request still posts the message so a running refresh or load-more
                // spinner is stopped; the list keeps its earlier rows.
                getAddDataSuccessHandler.sendEmptyMessage(what);
            }
        });
    }

    /**
     * Mirror of initAddData for requests still waiting for approval, using waitPageInfoBean,
     * waitList and getWaitDataSuccessHandler. It also marks the wait list as requested before the
     * call goes out.
     */
    private void initWaitData(int what){
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("pageNum",waitPageInfoBean.getPageNum());
        getWaitData = true;
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.customerFamilyDoctorListWaitPass(), hashMap, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject resultJson) throws JSONException {
                JSONObject data = resultJson.getJSONObject("data");
                String pageInfoStr = data.getString("pageInfo");
                waitPageInfoBean = gson.fromJson(pageInfoStr, PageInfoBean.class);
                waitPageInfoBean.setPageNum(waitPageInfoBean.getPageNum() + 1);

                String dataStr = data.getString("dataList");
                List<DoctorBean> dataList = gson.fromJson(dataStr, new TypeToken<List<DoctorBean>>() {}.getType());
                waitList.addAll(dataList);
                getWaitDataSuccessHandler.sendEmptyMessage(what);
            }

            @Override
            public void onFailure() {
                getWaitDataSuccessHandler.sendEmptyMessage(what);
            }
        });
    }


    /**
     * Shows the empty-state view and hides the current tab's list pane when that tab's list has no
     * rows, or the reverse when it has rows. On the add tab (currentPage 2) it only hides the
     * empty view, since that tab has no list.
     */
    private void showNoDataView(){
        if(currentPage == 0){
            if(addList.size() == 0){
                noDataView.setVisibility(View.VISIBLE);
                haveView.setVisibility(View.GONE);
            }else{
                noDataView.setVisibility(View.GONE);
                haveView.setVisibility(View.VISIBLE);
            }
        }else if(currentPage == 1){
            if(waitList.size() == 0){
                noDataView.setVisibility(View.VISIBLE);
                waitView.setVisibility(View.GONE);
            }else{
                noDataView.setVisibility(View.GONE);
                waitView.setVisibility(View.VISIBLE);
            }
        }else{
            noDataView.setVisibility(View.GONE);

        }
    }

    /**
     * Fills the search result card from seachBean, so it must only run after a successful lookup
     * has set it. The second line joins hospital and title with a dash when both are present, for
     * example "City" and "Pediatrician" give "City-Pediatrician". It uses whichever one exists
     * otherwise, and stays empty when neither does.
     */
    private void actionReloadSeachView(){
        addDoctorItemView.setVisibility(View.VISIBLE);
        Glide.with(thisActivity).load(seachBean.getAvatarUrl())
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .placeholder(R.mipmap.default_user_head)
                .into(userHeadView);

        String tempViewStr = "";
        String hospitalName = seachBean.getHospitalName();
        String title = seachBean.getTitle();
        if(!Util.isStringEmpty(title) && !Util.isStringEmpty(hospitalName)){
            tempViewStr = hospitalName + "-" + title;
        }else if(!Util.isStringEmpty(title) && Util.isStringEmpty(hospitalName)){
            tempViewStr = title;
        }else if(Util.isStringEmpty(title) && !Util.isStringEmpty(hospitalName)){
            tempViewStr = hospitalName;
        }

        // Without a nickname, the combined hospital/title text moves to the name line and
        // hospitalNameTv is cleared. The info block is hidden only when both the nickname and the
        // combined text are empty.
        if(Util.isStringEmpty(seachBean.getNickname())){
            if(Util.isStringEmpty(tempViewStr)){
                textInfoView.setVisibility(View.GONE);
            }else{
                textInfoView.setVisibility(View.VISIBLE);
                userNameTv.setText(tempViewStr);
                hospitalNameTv.setText("");
            }
        }else{
            textInfoView.setVisibility(View.VISIBLE);
            userNameTv.setText(seachBean.getNickname());
            hospitalNameTv.setText(tempViewStr);
        }
        // The ID line is always refreshed, even when the text block above it is hidden.
        phoneTv.setText("ID："+seachBean.getUserId());
    }

    /**
     * Looks up a doctor by ID and either shows the result card or hides it. hint decides whether a
     * failure code shows the server's message: the Done/Search key passes true, while the
     * automatic lookup while typing passes false so partial IDs stay silent.
     */
    private void actionSearchDoctor(String doctorId,boolean hint){
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("userId", doctorId);
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.customerFamilyDoctorFind(), hashMap,
                jsonObject -> {
                    int code = jsonObject.getInt("code");
                    // Only code 0 counts as found. Any other code clears seachBean, so an earlier
                    // result cannot be submitted after a failed lookup.
                    if(code == 0){
                        seachBean = gson.fromJson(jsonObject.getString("data"),DoctorBean.class);
                        // View changes go through runOnUiThread so they run on the main thread
                        // whichever thread delivers the response.
                        runOnUiThread(this::actionReloadSeachView);
                    }else{
                        seachBean = null;
                        runOnUiThread(() -> addDoctorItemView.setVisibility(View.GONE));
                        if(hint){
                            UiUtil.hintShow(thisActivity,jsonObject.getString("message"),Toast.LENGTH_SHORT);
                        }
                    }
                });
    }

    /**
     * Binds views, builds both adapters over their backing lists, and wires tab switching, search,
     * commit and the refresh and load-more listeners. Must run before any fetch, because the
     * response handlers use the adapters and load layouts set here.
     */
    private void initView(){
        ImageView navigationBackIm = findViewById(R.id.navigation_back_im);
        navigationBackIm.setOnClickListener(v -> finish());
        TextView navigationTitleTv = findViewById(R.id.navigation_title_tv);
        navigationTitleTv.setText(R.string.my_family_doctor);

        haveView = findViewById(R.id.have_been_add_view);
        // Both list panes contain views with the same ids, so each lookup is scoped to its own
        // pane to get the right RecyclerView and SwipeToLoadLayout.
        SwipeRecyclerView haveRecyclerView = haveView.findViewById(R.id.swipe_target);
        haveLoadLayout = haveView.findViewById(R.id.swipeToLoadLayout);

        waitView = findViewById(R.id.wait_to_pass_view);
        RecyclerView waitPassRecyclerView = waitView.findViewById(R.id.swipe_target);
        waitLoadLayout = waitView.findViewById(R.id.swipeToLoadLayout);

        haveBeenAddTextView = findViewById(R.id.have_been_add_text);
        waitPassTextView = findViewById(R.id.to_be_passed_text);
        addDoctorTextView = findViewById(R.id.add_doctor_text);

        addDoctorLayout = findViewById(R.id.add_doctor_layout);
        searchPhoneEt = findViewById(R.id.search_phone_et);
        searchPhoneEt.setCompoundDrawablesWithIntrinsicBounds(0,0,R.mipmap.search_black,0);
        // This field gets two text watchers: this one, and the one added further down that
        // triggers the lookup.
        searchPhoneEt.addTextChangedListener(new LengthTextWatcher(thisActivity, 9));
        searchPhoneEt.setSingleLine(true);
        addDoctorItemView = addDoctorLayout.findViewById(R.id.add_doctor_item);
        // Hidden until a lookup succeeds.
        addDoctorItemView.setVisibility(View.GONE);
        userHeadView = addDoctorItemView.findViewById(R.id.user_head);
        userNameTv = addDoctorItemView.findViewById(R.id.user_name);
        hospitalNameTv = addDoctorItemView.findViewById(R.id.hospital_name);
        phoneTv = addDoctorItemView.findViewById(R.id.phone);

        commitBtn = addDoctorLayout.findViewById(R.id.commit_button);

        textInfoView = addDoctorItemView.findViewById(R.id.text_info_tv);

        haveRecyclerView.setLayoutManager(new LinearLayoutManager(thisActivity));
        addAdapater = new FamilyDoctorItemAdapter(thisActivity,addList,false);
        // Only the added list gets the swipe delete menu; the wait list is a plain RecyclerView.
        haveRecyclerView.setSwipeMenuCreator(mSwipeMenuCreator);
        haveRecyclerView.setOnItemMenuClickListener(mItemMenuClickListener);
        haveRecyclerView.setAdapter(addAdapater);

        waitPassRecyclerView.setLayoutManager(new LinearLayoutManager(thisActivity));
        waitAdapater = new FamilyDoctorItemAdapter(thisActivity,waitList,false);
        waitPassRecyclerView.setAdapter(waitAdapater);

        noDataView = findViewById(R.id.no_data_view);

        // Each tab click shows its own pane, hides the other two and sets currentPage. It then
        // swaps the selected and normal styles among the three tab labels and recomputes the empty
        // view.
        haveBeenAddTextView.setOnClickListener(v -> {
            haveView.setVisibility(View.VISIBLE);
            waitView.setVisibility(View.GONE);
            addDoctorLayout.setVisibility(View.GONE);
            currentPage = 0;
            haveBeenAddTextView.setTextColor(getColor(R.color.white));
            haveBeenAddTextView.setBackground(AppCompatResources.getDrawable(thisActivity,R.drawable.family_doctor_top_item_select_layout));
            waitPassTextView.setTextColor(getColor(R.color.black));
            waitPassTextView.setBackground(AppCompatResources.getDrawable(thisActivity,R.drawable.family_doctor_top_item_normal_layout));
            addDoctorTextView.setTextColor(getColor(R.color.black));
            addDoctorTextView.setBackground(AppCompatResources.getDrawable(thisActivity,R.drawable.family_doctor_top_item_normal_layout));

            showNoDataView();
        });

        waitPassTextView.setOnClickListener(v -> {
            currentPage = 1;
            haveView.setVisibility(View.GONE);
            waitView.setVisibility(View.VISIBLE);
            addDoctorLayout.setVisibility(View.GONE);
            waitPassTextView.setTextColor(getColor(R.color.white));
            waitPassTextView.setBackground(AppCompatResources.getDrawable(thisActivity,R.drawable.family_doctor_top_item_select_layout));
            haveBeenAddTextView.setTextColor(getColor(R.color.black));
            haveBeenAddTextView.setBackground(AppCompatResources.getDrawable(thisActivity,R.drawable.family_doctor_top_item_normal_layout));
            addDoctorTextView.setTextColor(getColor(R.color.black));
            addDoctorTextView.setBackground(AppCompatResources.getDrawable(thisActivity,R.drawable.family_doctor_top_item_normal_layout));
            // Fetch only on the first visit; later visits reuse waitList. showNoDataView runs
            // before the response arrives, so on the first visit it sees the still-empty list, and
            // the handler recomputes it when the data lands.
            if(!getWaitData){
                initWaitData(0);
            }
            showNoDataView();
        });

        addDoctorTextView.setOnClickListener(v -> {
            haveView.setVisibility(View.GONE);
            waitView.setVisibility(View.GONE);
            addDoctorLayout.setVisibility(View.VISIBLE);

            currentPage = 2;

            waitPassTextView.setTextColor(getColor(R.color.black));
            waitPassTextView.setBackground(AppCompatResources.getDrawable(thisActivity,R.drawable.family_doctor_top_item_normal_layout));
            haveBeenAddTextView.setTextColor(getColor(R.color.black));
            haveBeenAddTextView.setBackground(AppCompatResources.getDrawable(thisActivity,R.drawable.family_doctor_top_item_normal_layout));
            addDoctorTextView.setTextColor(getColor(R.color.white));
            addDoctorTextView.setBackground(AppCompatResources.getDrawable(thisActivity,R.drawable.family_doctor_top_item_select_layout));
            showNoDataView();
        });

        // Hides the soft keyboard when the add form loses focus.
        addDoctorLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });


        searchPhoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i(TAG, "beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i(TAG, "onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s) {
                String phone = s.toString();
                // Lengths 8 and 9 run a silent lookup on each edit, so typing a ninth character
                // looks up again. Any other length, including an empty field, drops the previous
                // result and hides its card.
                if(phone.length() == 8 || phone.length() == 9){
                    actionSearchDoctor(phone,false);
                }else{
                    seachBean = null;
                    addDoctorItemView.setVisibility(View.GONE);
                }
            }
        });

        searchPhoneEt.setOnEditorActionListener((v, actionId, event) -> {
            // Done or Search submits the field as typed, at any length, and shows server errors.
            // Returning true consumes the key in both branches; other actions return false and
            // keep their default handling.
            if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                String doctorId = searchPhoneEt.getText().toString();
                if (Util.isStringEmpty(doctorId)) {
                    UiUtil.hintShow(thisActivity, R.string.enter_doctor_id, Toast.LENGTH_SHORT);
                    return true;
                }
                actionSearchDoctor(doctorId,true);
                return true;
            }
            return false;
        });

        commitBtn.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity,commitBtn);
            actionAddDoctorRequest();
        });

        // 2 = refresh, 1 = load more
        haveLoadLayout.setOnRefreshListener(() -> {
            // Refresh starts from a new page bean and an empty list so the response replaces the
            // rows instead of appending to them.
            havePageInfoBean = new PageInfoBean();
            addList.clear();
            initAddData(2);
        });

        // Load-more keeps the current rows and page bean so the next page is appended.
        haveLoadLayout.setOnLoadMoreListener(() -> initAddData(1));

        waitLoadLayout.setOnRefreshListener(() -> {
            waitPageInfoBean = new PageInfoBean();
            waitList.clear();
            initWaitData(2);
        });

        waitLoadLayout.setOnLoadMoreListener(() -> initWaitData(1));
    }

    /**
     * Sends an add request for the doctor in seachBean; with no current lookup result it only
     * shows the enter-ID hint. Only a success callback is passed, and on success the wait list is
     * reloaded.
     */
    private void actionAddDoctorRequest(){
        if(seachBean == null){
            UiUtil.hintShow(thisActivity,R.string.enter_doctor_id,Toast.LENGTH_SHORT);
            return ;
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("userId",seachBean.getUserId());
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.customerFamilyDoctorAdd(), hashMap,
                resultJson -> actionAfterAddDoctorRequest());
    }

    /**
     * After an add succeeds the new request belongs in the wait list, so its page state and rows
     * are reset and the list is fetched again with what 0, which leaves the spinners alone. This
     * also sets getWaitData, so the first visit to the wait tab does not fetch a second time.
     */
    private void actionAfterAddDoctorRequest(){
        UiUtil.hintShow(thisActivity,R.string.added_successfully_waiting_approval,Toast.LENGTH_LONG);
        waitPageInfoBean = new PageInfoBean();
        waitList.clear();
        initWaitData(0);
    }

    /**
     * Runs on the main looper after every added-list fetch, success or failure. It redraws the
     * list and the empty view and stops the spinner that matches what (1 load-more, 2 refresh, 0
     * none). It disables load-more once the stored page info says the last page was reached.
     */
    Handler getAddDataSuccessHandler = new Handler(Looper.getMainLooper()){
        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            showNoDataView();
            addAdapater.notifyDataSetChanged();
            if(what == 1){
                haveLoadLayout.setLoadingMore(false);
            }else if(what == 2){
                haveLoadLayout.setRefreshing(false);
            }
            haveLoadLayout.setLoadMoreEnabled(!havePageInfoBean.isLastPage());
        }
    };

    /**
     * Same steps as getAddDataSuccessHandler, applied to the wait list and its load layout.
     */
    Handler getWaitDataSuccessHandler = new Handler(Looper.getMainLooper()){
        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            showNoDataView();

            waitAdapater.notifyDataSetChanged();
            int what = msg.what;
            if(what == 1){
                waitLoadLayout.setLoadingMore(false);
            }else if(what == 2){
                waitLoadLayout.setRefreshing(false);
            }
            waitLoadLayout.setLoadMoreEnabled(!waitPageInfoBean.isLastPage());
        }
    };


    /**
     * Builds one delete item on the right side of each added-list row. Sizes are given in dp and
     * converted with the display density; at density 2.0 the item is 144 pixels high and 96 wide.
     */
    SwipeMenuCreator mSwipeMenuCreator = (swipeLeftMenu, swipeRightMenu, viewType) -> {
        DisplayMetrics dm = new DisplayMetrics();
        thisActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density  = dm.density;

        SwipeMenuItem deleteItem = new SwipeMenuItem(thisActivity)
                .setBackground(AppCompatResources.getDrawable(thisActivity,R.color.seek_doctor_help))
                .setImage(R.mipmap.delete_red)
                .setHeight((int) (72 * density))
                .setWidth((int) (48 * density));
        swipeRightMenu.addMenuItem(deleteItem);
    };

    /**
     * The right menu holds only the delete item, so the right direction with menu position 0 means
     * delete. The dialog's confirm action runs the delete for adapterPosition; dismissing it does
     * nothing.
     */
    private final OnItemMenuClickListener mItemMenuClickListener = (menuBridge, adapterPosition) -> {
        menuBridge.closeMenu();
        int direction = menuBridge.getDirection();
        int position = menuBridge.getPosition();

        if (direction == SwipeRecyclerView.RIGHT_DIRECTION && position == 0) {
            UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity,"",
                    getString(R.string.sure_delete_doctor),
                    getString(R.string.delete),
                    () -> actionDeleteDoctor(adapterPosition));
        }
    };

    /**
     * Reads addList at position when the user confirms, so position must still index a row at that
     * moment.
     */
    private void actionDeleteDoctor(int position) {
        // The adapter position captured at the swipe picks the doctor; the doctor's user id goes
        // with the message, so the row removed once the server replies is that doctor's even
        // after other rows have moved or the list has been reloaded.
        DoctorBean doctorBean = addList.get(position);
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("userId",doctorBean.getUserId());
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.customerFamilyDoctorDel(), hashMap,
                resultJson -> deleteSuccessHandler.obtainMessage(0, doctorBean.getUserId(), 0).sendToTarget());
    }

    /**
     * Runs once the server accepts a delete. It shows the success hint, removes the first row
     * whose user id matches, then redraws the list and the empty view. If no row matches, for
     * example after a refresh already dropped it, the list is only redrawn.
     */
    Handler deleteSuccessHandler = new Handler(Looper.getMainLooper()){
        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            UiUtil.hintShow(thisActivity,R.string.delete_success,Toast.LENGTH_SHORT);
            // Message arg1 holds the deleted doctor's user id, and removal happens on the main
            // looper along with the adapter refresh.
            for (int i = 0; i < addList.size(); i++) {
                if (addList.get(i).getUserId() == msg.arg1) {
                    addList.remove(i);
                    break;
                }
            }
            addAdapater.notifyDataSetChanged();
            showNoDataView();
        }
    };


    @Override
    protected void onPause() {
        super.onPause();
        // Registration is tied to the resumed state, so network changes are not handled while the
        // screen is paused.
        NetWorkMonitorManager.getInstance().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("isInCurrentPage","onResume");
        NetWorkMonitorManager.getInstance().register(this);
    }

    /**
     * Losing the network posts message 0 after a one-second delay, while any other state posts
     * message 1 at once to netWorkHandler.
     */
    public void onNetWorkStateChange(NetWorkState netWorkState){
        Log.i("TAG", "onNetWorkStateChange >>> :" + netWorkState.name());
        if(netWorkState ==  NetWorkState.NONE){
            netWorkHandler.sendEmptyMessageDelayed(0,1000);
        }else{
            netWorkHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Hides the soft keyboard, using the given view for the window.
     */
    public void onClickBlank(View view){
        Util.actionHiddenKeyboard(view,thisActivity);
    }

}
