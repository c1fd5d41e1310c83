/*
 * Limits an editable field to len bytes of the default charset rather than len characters. After a
 * change that exceeds the limit it shows a hint, then deletes the last character until the byte
 * count fits. Under UTF-8 a Chinese character takes 3 bytes, so with len 6 the text 你好吗 (9 bytes)
 * is cut to 你好.
 */
package com.norlevo.childhealth.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

public class LengthTextWatcher implements TextWatcher {
    private Context context;
    private int len;
    public LengthTextWatcher(Context context,int len){
        this.context= context;
        this.len = len;
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        if (s.toString().getBytes().length > this.len) {

            UiUtil.hintShow(context, "输入超过最大长度", Toast.LENGTH_SHORT);

            while (s.toString().getBytes().length > this.len) {

                s.delete(s.toString().length() - 1, s.toString().length());

            }
        }
    }
}
