/*
 * Shows the pneumonia screening questions as a RecyclerView, choosing one of four row layouts from
 * each bean's type. Answers are written back into the shared bean list in three ways. Text edits
 * set the note and check, yes/no taps set check directly, and radio taps and hint taps only go to
 * the listener. The deep-breath flag given to the constructor decides whether edit rows show their
 * hint and whether breath-count click rows respond to taps.
 */
package com.norlevo.childhealth.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.model.PneumoniaItemBean;
import com.norlevo.childhealth.model.ScreenSymptomRulesBean;
import com.norlevo.childhealth.util.Util;

import java.util.List;

public class PneumoniaItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held as passed in, not copied, so the note and check values written by the watchers and the
     * yes/no taps land in the caller's beans.
     */
    private final List<PneumoniaItemBean> mList;
    private OnItemClickListener mItemClickListener;
    private final Context mContext;

    //是否显示深度呼吸提示信息
    private boolean mDeepBreathStatus = false;

    //按钮类型
    public static final int VIEW_TYPE_BUTTON = 1;

    //编辑类型
    public static final int VIEW_TYPE_EDITTEXT = 2;

    //选择按钮类型
    public static final int VIEW_TYPE_RADIO = 3;

    //点击界面类型
    public static final int VIEW_TYPE_CLICK = 4;

    /**
     * The Boolean is unboxed into the field, so passing null throws a NullPointerException. The
     * constructor is the only place in this class that sets the flag.
     */
    public PneumoniaItemAdapter(Context context, List<PneumoniaItemBean> mList, Boolean deepBreathStatus) {
        this.mContext = context;
        this.mList = mList;
        this.mDeepBreathStatus = deepBreathStatus;
    }

    @Override
    public int getItemViewType(int position) {
        // The bean's type is used unchanged as the view type. A type of 2, 3 or 4 gets its own
        // layout, and any other value, including 1, gets the yes/no button layout.
        return mList.get(position).getType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every branch returns, so the unchained ifs still act as a single choice.
        if (viewType == VIEW_TYPE_EDITTEXT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pneumonia_screening_item_edit_layout, parent, false);
            return new EditViewHolder(view);
        }if (viewType == VIEW_TYPE_RADIO) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pneumonia_screening_item_radio_layout, parent, false);
            return new RadioViewHolder(view);
        }if (viewType == VIEW_TYPE_CLICK) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pneumonia_screening_item_click_layout, parent, false);
            return new ClickViewHolder(view);
        }else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pneumonia_screening_item_layout, parent, false);
            return new ButtonViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Dispatching on the holder class rather than the view type keeps each binder's cast in
        // line with the layout that was actually inflated.
        if (viewHolder instanceof EditViewHolder){
            onEditViewHolder(viewHolder, position);
        }else if (viewHolder instanceof ClickViewHolder){
            //通过此编辑呼吸次数，1分钟
            onClickViewHolder(viewHolder, position);
        }else if (viewHolder instanceof RadioViewHolder){
            onRadioViewHolder(viewHolder, position);
        }else {
            //默认类型
            onDefaultViewHolder(viewHolder, position);
        }
    }

    //呼吸次数，1分钟
    private void onEditViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position){
        PneumoniaItemBean itemBean = mList.get(position);
        EditViewHolder item = (EditViewHolder) viewHolder;
        // The int addition runs before the string concatenation, so position 0 with title "Cough"
        // shows "1、Cough".
        item.itemTitleTxt.setText(position + 1 + "、" + itemBean.getTitle());
        ScreenSymptomRulesBean.Tips tips = itemBean.getTips();
        // The hint needs a non-empty tip title and the deep-breath flag. The click listener keeps
        // the position from this bind.
        if (tips != null && !Util.isStringEmpty(tips.getTitle()) && mDeepBreathStatus){
            item.itemHintTxt.setText(tips.getTitle());
            item.itemHintTxt.setVisibility(View.VISIBLE);
            item.itemHintTxt.setOnClickListener(v -> {
                Util.delayEnabled(mContext, item.itemHintTxt);
                if(mItemClickListener != null){
                    mItemClickListener.onHintItemClick(position, tips.getType());
                }
            });
        }else {
            item.itemHintTxt.setVisibility(View.GONE);
        }
        // The prompt string is joined directly to the title, so the hint reads as a request to
        // enter that item.
        item.editText.setHint(mContext.getString(R.string.enter_whether) + itemBean.getTitle());
        item.editText.setVisibility(View.VISIBLE);
        // The watcher of the bean this holder showed before goes first, so the text set below is
        // not written into that bean.
        item.editText.removeTextChangedListener(item.textWatcher);
        // A note of "0" counts as no answer and leaves the field empty.
        if (!itemBean.getNote().equals("0")){
            item.editText.setText(itemBean.getNote());
        }else {
            item.editText.setText("");
        }

        Drawable drawable = null;
        int drawablePadding = 0;
        // The breath-count field is not focusable, so no keyboard opens and the value comes from
        // the note. An empty or "0" note shows the bare title as the hint. Other fields are made
        // focusable again, as a recycled breath-count row left them otherwise.
        if (itemBean.getKey().equals(mContext.getString(R.string.breath_count))){
            if (Util.isStringEmpty(itemBean.getNote()) || itemBean.getNote().equals("0")){
                item.editText.setHint(itemBean.getTitle());
            }else {
                item.editText.setText(itemBean.getNote());
            }
            item.editText.setFocusable(false);
            item.editText.setFocusableInTouchMode(false);
            // Only breath-count rows get the icon, set at its intrinsic size because
            // setCompoundDrawables does not size the drawable itself.
            drawable = AppCompatResources.getDrawable(mContext, R.mipmap.times);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawablePadding = mContext.getResources().getDimensionPixelSize(R.dimen.textview_default_padding);
        }else {
            item.editText.setFocusable(true);
            item.editText.setFocusableInTouchMode(true);
        }
        // The padding is set on every bind, falling back to 0, so a recycled breath-count row does
        // not keep its icon spacing.
        item.editText.setCompoundDrawablePadding(drawablePadding);
        // Only the right-hand slot is replaced: the icon on breath-count rows and null on all
        // others. The other three sides keep whatever the layout gave them.
        Drawable[] drawables = item.editText.getCompoundDrawables();
        // 0--left; 1--top; 2--right; 3--bottom
        drawables[2] = drawable;
        item.editText.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);

        // The new watcher captures this bind's bean and is stored on the holder so the next bind
        // can detach it. It is added only after the text has been set, so binding itself never
        // writes to the bean.
        item.textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                itemBean.setNote(s.toString());
                // Any non-empty text sets check to 1 and empty text sets it to -1. For example,
                // typing "12" stores note "12" with check 1, and clearing the field stores "" with
                // check -1.
                if (s.toString().length() > 0){
                    itemBean.setCheck(1);
                }else {
                    itemBean.setCheck(-1);
                }
            }
        };
        item.editText.addTextChangedListener(item.textWatcher);

    }

    /**
     * Only rows whose key is the breath-count string get the value, unit icon and tap handling.
     * Other click rows show just the title and hint.
     */
    private void onClickViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position){
        PneumoniaItemBean itemBean = mList.get(position);
        ClickViewHolder item = (ClickViewHolder) viewHolder;
        item.itemTitleTxt.setText(String.valueOf(position + 1) + "、" + itemBean.getTitle());
        ScreenSymptomRulesBean.Tips tips = itemBean.getTips();
        // Unlike edit rows, the hint here ignores the deep-breath flag. On breath-count rows the
        // flag is applied again further down and overrides this. For example, with the flag false
        // and a tip present, the hint is first made visible here and then hidden at the end of the
        // bind.
        if (tips != null && !Util.isStringEmpty(tips.getTitle())){
            item.itemHintTxt.setText(tips.getTitle());
            item.itemHintTxt.setVisibility(View.VISIBLE);
            item.itemHintTxt.setOnClickListener(v -> {
                Util.delayEnabled(mContext, item.itemHintTxt);
                if(mItemClickListener != null){
                    mItemClickListener.onHintItemClick(position, tips.getType());
                }
            });
        }else {
            item.itemHintTxt.setVisibility(View.GONE);
        }

        if (itemBean.getKey().equals(mContext.getString(R.string.breath_count))){
            item.inputTxt.setHint(R.string.respiration_rate);
            // The value starts grey and turns black only when the note is something other than
            // "0".
            item.inputTxt.setTextColor(ContextCompat.getColor(mContext, R.color.colord3d3d3));
            if (!itemBean.getNote().equals("0")){
                item.inputTxt.setText(itemBean.getNote());
                item.inputTxt.setTextColor(ContextCompat.getColor(mContext, R.color.black));
            }
            item.unitImageView.setImageResource(R.mipmap.times);
            // A tap reports the tip's type, so nothing is sent when the bean has no tips.
            item.clickView.setOnClickListener(v -> {
                Util.delayEnabled(mContext, item.clickView);
                if(mItemClickListener != null && tips != null){
                    mItemClickListener.onHintItemClick(position, tips.getType());
                }
            });

            // Disabling the click view stops taps from reaching the listener, and the hint is
            // disabled and hidden along with it.
            if (mDeepBreathStatus){
                item.itemHintTxt.setEnabled(true);
                item.clickView.setEnabled(true);
                item.itemHintTxt.setVisibility(View.VISIBLE);
            }else {
                item.itemHintTxt.setEnabled(false);
                item.clickView.setEnabled(false);
                item.itemHintTxt.setVisibility(View.GONE);
            }
        }
    }

    //选择左右按钮
    private void onRadioViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position){
        PneumoniaItemBean itemBean = mList.get(position);
        RadioViewHolder item = (RadioViewHolder) viewHolder;
        item.itemTitleTxt.setText(String.valueOf(position + 1) + "、" + itemBean.getTitle());
        ScreenSymptomRulesBean.Tips tips = itemBean.getTips();
        if (tips != null && !Util.isStringEmpty(tips.getTitle())){
            item.itemHintTxt.setText(tips.getTitle());
            item.itemHintTxt.setVisibility(View.VISIBLE);
            item.itemHintTxt.setOnClickListener(v -> {
                Util.delayEnabled(mContext, item.itemHintTxt);
                if(mItemClickListener != null){
                    mItemClickListener.onHintItemClick(position, tips.getType());
                }
            });
        }else {
            item.itemHintTxt.setVisibility(View.GONE);
        }
        // A check of 0 selects the left button, 1 selects the right, and any other value clears
        // both. Both buttons are set every time because a recycled holder keeps its previous
        // checked state.
        if (itemBean.getCheck() == 0){
            item.leftButton.setChecked(true);
            item.rightButton.setChecked(false);
        }else if (itemBean.getCheck() == 1){
            item.leftButton.setChecked(false);
            item.rightButton.setChecked(true);
        }else {
            item.leftButton.setChecked(false);
            item.rightButton.setChecked(false);
        }
        item.leftButton.setText(itemBean.getLeftName());
        item.rightButton.setText(itemBean.getRightName());
        // The bean's check is not changed here. The listener receives the key, the position and
        // the side (0 left, 1 right), and must update the bean itself. Otherwise a later bind
        // restores whatever state the bean still holds.
        item.leftButton.setOnClickListener(v -> {
            if(mItemClickListener != null){
                mItemClickListener.onRadioSelectClick(itemBean.getKey(), position, 0);
            }
        });
        item.rightButton.setOnClickListener(v -> {
            if(mItemClickListener != null){
                mItemClickListener.onRadioSelectClick(itemBean.getKey(), position, 1);
            }
        });
    }

    private void onDefaultViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position){
        PneumoniaItemBean itemBean = mList.get(position);
        ButtonViewHolder item = (ButtonViewHolder) viewHolder;
        item.itemTitleTxt.setText(String.valueOf(position + 1) + "、" + itemBean.getTitle());
        ScreenSymptomRulesBean.Tips tips = itemBean.getTips();
        if (tips != null && !Util.isStringEmpty(tips.getTitle())){
            // A tip whose title equals the abnormal-respiratory-rate string is shown in red, and
            // every other tip in the main colour.
            if (tips.getTitle().equals(mContext.getString(R.string.abnormal_respiratory_rate))){
                item.itemHintTxt.setTextColor(mContext.getColor(R.color.red));
            }else {
                item.itemHintTxt.setTextColor(mContext.getColor(R.color.main_color));
            }
            item.itemHintTxt.setText(tips.getTitle());
            item.itemHintTxt.setVisibility(View.VISIBLE);
            item.itemHintTxt.setOnClickListener(v -> {
                Util.delayEnabled(mContext, item.itemHintTxt);
                if(mItemClickListener != null){
                    mItemClickListener.onHintItemClick(position, tips.getType());
                }
            });
        }else {
            item.itemHintTxt.setVisibility(View.GONE);
        }
        item.yesTxt.setVisibility(View.VISIBLE);
        item.noTxt.setVisibility(View.VISIBLE);
        // A check of 0 highlights No, 1 highlights Yes, and -1 shows both plain. Any other value
        // leaves the styling untouched.
        if (itemBean.getCheck() == 0){
            actionReloadButton(item, false);
        }else if (itemBean.getCheck() == 1){
            actionReloadButton(item, true);
        }else if (itemBean.getCheck() == -1){
            item.noTxt.setTextColor(mContext.getColor(R.color.black));
            item.noTxt.setBackground(AppCompatResources.getDrawable(mContext, R.drawable.button_normal4_bg));
            item.yesTxt.setTextColor(mContext.getColor(R.color.black));
            item.yesTxt.setBackground(AppCompatResources.getDrawable(mContext, R.drawable.button_normal4_bg));
        }
        // The bean is updated and the buttons restyled before the listener is told, so the row is
        // already correct without a rebind. The No button mirrors this with check 0 and isYes
        // false.
        item.yesTxt.setOnClickListener(v -> {
            Util.delayEnabled(mContext, item.yesTxt);
            itemBean.setCheck(1);
            actionReloadButton(item, true);
            if(mItemClickListener != null){
                mItemClickListener.onItemClick(itemBean.getKey(), position, true);
            }
        });
        item.noTxt.setOnClickListener(v -> {
            Util.delayEnabled(mContext, item.noTxt);
            itemBean.setCheck(0);
            actionReloadButton(item, false);
            if(mItemClickListener != null){
                mItemClickListener.onItemClick(itemBean.getKey(), position, false);
            }
        });
    }

    /**
     * The chosen side gets white text on the selected background, and the other side is reset to
     * black on the normal background.
     */
    private void actionReloadButton(ButtonViewHolder v, boolean isYes){
        if (isYes) {
            v.yesTxt.setTextColor(mContext.getColor(R.color.white));
            v.yesTxt.setBackground(AppCompatResources.getDrawable(mContext, R.drawable.button_select4_bg));
            v.noTxt.setTextColor(mContext.getColor(R.color.black));
            v.noTxt.setBackground(AppCompatResources.getDrawable(mContext, R.drawable.button_normal4_bg));
        }else {
            v.noTxt.setTextColor(mContext.getColor(R.color.white));
            v.noTxt.setBackground(AppCompatResources.getDrawable(mContext, R.drawable.button_select4_bg));
            v.yesTxt.setTextColor(mContext.getColor(R.color.black));
            v.yesTxt.setBackground(AppCompatResources.getDrawable(mContext, R.drawable.button_normal4_bg));
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Holder for the yes/no layout: title, hint and the two answer texts.
     */
    public static class ButtonViewHolder extends RecyclerView.ViewHolder{
        private final TextView itemTitleTxt;
        private final TextView itemHintTxt;
        private final TextView yesTxt;
        private final TextView noTxt;

        public ButtonViewHolder(@NonNull View itemView) {
            super(itemView);
            itemTitleTxt = itemView.findViewById(R.id.item_title_txt);
            itemHintTxt = itemView.findViewById(R.id.item_hint_txt);
            yesTxt = itemView.findViewById(R.id.yes_txt);
            noTxt = itemView.findViewById(R.id.no_txt);
        }
    }

    public static class EditViewHolder extends RecyclerView.ViewHolder{
        private final TextView itemTitleTxt;
        private final TextView itemHintTxt;
        private final EditText editText;
        /**
         * Not final: holds the watcher of the bean currently bound, so the next bind can remove it
         * before reusing the field.
         */
        private TextWatcher textWatcher;

        public EditViewHolder(@NonNull View itemView) {
            super(itemView);
            itemTitleTxt = itemView.findViewById(R.id.item_title_txt);
            itemHintTxt = itemView.findViewById(R.id.item_hint_txt);
            editText = itemView.findViewById(R.id.input_et);
        }
    }

    public static class RadioViewHolder extends RecyclerView.ViewHolder{
        private final TextView itemTitleTxt;
        private final TextView itemHintTxt;
        private final RadioButton leftButton;
        private final RadioButton rightButton;

        public RadioViewHolder(@NonNull View itemView) {
            super(itemView);
            itemTitleTxt = itemView.findViewById(R.id.item_title_txt);
            itemHintTxt = itemView.findViewById(R.id.item_hint_txt);
            leftButton = itemView.findViewById(R.id.radioButton_Left);
            rightButton = itemView.findViewById(R.id.radioButton_Right);
        }
    }

    /**
     * The click view is the tap target, and the input text only displays the breath count.
     */
    public static class ClickViewHolder extends RecyclerView.ViewHolder{
        private final TextView itemTitleTxt;
        private final TextView itemHintTxt;
        private final TextView inputTxt;
        private final View clickView;
        private final ImageView unitImageView;

        public ClickViewHolder(@NonNull View itemView) {
            super(itemView);
            itemTitleTxt = itemView.findViewById(R.id.item_title_txt);
            itemHintTxt = itemView.findViewById(R.id.item_hint_txt);
            inputTxt = itemView.findViewById(R.id.input_text);
            unitImageView = itemView.findViewById(R.id.unit_imageView);
            clickView = itemView.findViewById(R.id.click_view);
        }
    }

    /**
     * onItemClick is sent for yes/no rows, onHintItemClick for hint taps and breath-count row taps
     * with the tip type, and onRadioSelectClick for radio taps.
     */
    public interface OnItemClickListener{
        void onItemClick(String key, int pos, boolean isYes);

        //内容提示
        void onHintItemClick(int pos, int type);

        //Radio 按钮 (0-左, 1-右)
        void onRadioSelectClick(String key, int pos, int side);
    }

    /**
     * Only one listener is kept. Every call site checks for null, so leaving it unset just drops
     * the events.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }
}
