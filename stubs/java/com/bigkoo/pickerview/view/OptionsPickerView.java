// Stand-in for Android-PickerView (com.bigkoo.pickerview), which the registry does not serve: up to three linked option wheels (e.g. province, city, district).
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.Collections;
import java.util.List;

/**
 * The second wheel shows options2Items[first], the third options3Items[first][second]; turning a
 * wheel refills the ones after it. Items show their toString() (Strings as they are).
 */
public class OptionsPickerView<T> extends BasePickerView {
    private List<T> options1Items = Collections.emptyList();
    private List<List<T>> options2Items;
    private List<List<List<T>>> options3Items;
    private NumberPicker wheel1;
    private NumberPicker wheel2;
    private NumberPicker wheel3;

    public OptionsPickerView(PickerOptions options) {
        super(options);
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items, List<List<List<T>>> options3Items) {
        this.options1Items = options1Items;
        this.options2Items = options2Items;
        this.options3Items = options3Items;
        if (wheel1 != null) {
            fillAll(options.option1, options.option2, options.option3);
        }
    }

    @Override
    protected View createWheels(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        wheel1 = newWheel(context);
        wheel2 = newWheel(context);
        wheel3 = newWheel(context);
        for (NumberPicker wheel : new NumberPicker[]{wheel1, wheel2, wheel3}) {
            row.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        wheel1.setOnValueChangedListener((picker, oldVal, newVal) -> fillAll(newVal, wheel2.getValue(), wheel3.getValue()));
        wheel2.setOnValueChangedListener((picker, oldVal, newVal) -> fillAll(wheel1.getValue(), newVal, wheel3.getValue()));
        fillAll(options.option1, options.option2, options.option3);
        return row;
    }

    private void fillAll(int option1, int option2, int option3) {
        fillWheel(wheel1, 0, texts(options1Items), option1);
        int first = wheel1.getValue();
        wheel2.setVisibility(options2Items == null ? View.GONE : View.VISIBLE);
        wheel3.setVisibility(options3Items == null ? View.GONE : View.VISIBLE);
        if (options2Items != null) {
            fillWheel(wheel2, 0, texts(childAt(options2Items, first)), option2);
        }
        if (options3Items != null) {
            fillWheel(wheel3, 0, texts(childAt(childAt(options3Items, first), wheel2.getValue())), option3);
        }
    }

    private static <E> List<E> childAt(List<List<E>> lists, int index) {
        return index < lists.size() ? lists.get(index) : Collections.emptyList();
    }

    private static String[] texts(List<?> items) {
        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = String.valueOf(items.get(i));
        }
        return texts;
    }

    @Override
    protected void onSubmit() {
        if (options.optionsSelectListener != null) {
            options.optionsSelectListener.onOptionsSelect(wheel1.getValue(),
                    options2Items == null ? 0 : wheel2.getValue(),
                    options3Items == null ? 0 : wheel3.getValue(), null);
        }
    }
}
