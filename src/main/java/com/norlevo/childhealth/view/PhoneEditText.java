/*
 * Formats a numeric single-line field as a phone number in the layout "xxx xxxx xxxx", with spaces
 * at indexes 3 and 8. getTextString returns the digits without those spaces. The two-argument
 * constructor attaches a LengthTextWatcher built from the context and maxNumbersLength. It also
 * attaches an inline watcher that rewrites the text whenever a space is missing, misplaced or
 * trailing. That watcher saves the intended cursor position in the selection field, and the nested
 * onTextChanged call triggered by its own setText applies it.
 */
package com.norlevo.childhealth.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.norlevo.childhealth.util.LengthTextWatcher;

public class PhoneEditText extends AppCompatEditText {

    /**
     * The default of 13 fits 11 digits plus the two separators.
     */
    private int maxNumbersLength=13;
    private int selection =0;

    private Context context;
    private final String separator=" ";

    /**
     * Adds a LengthTextWatcher with the new limit alongside any already attached, so the one the
     * constructor built with 13 stays in place.
     */
    public void setMaxNumbersLength(int length) {
        maxNumbersLength=length;
        addTextChangedListener(new LengthTextWatcher(context, maxNumbersLength));
    }

    public PhoneEditText(Context context) {
        super(context);

        this.context=context;
    }

    public String getTextString() {
        // For example "123 4567 8901" yields "12345678901".
        return getText().toString().replace(" ", "");
    }

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;

        setSingleLine(true);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        addTextChangedListener(new LengthTextWatcher(context, maxNumbersLength));
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                String str = charSequence.toString();
                // Reformat as "xxx xxxx xxxx" when a separator is missing, misplaced or trailing
                for (int index = 0; index < str.length(); index++) {
                    String strIndex = str.substring(index, index + 1);
                    // Stops at the first character that breaks the layout; the break below limits
                    // each call to one reformat.
                    if (index == 3 && !separator.equals(strIndex) || index == 8 && !separator.equals(strIndex)
                            || separator.equals(strIndex) && index != 3 && index != 8
                            || str.length() - 1 == index && separator.equals(strIndex)) {
                        // Works on the bare digits, then reinserts both spaces at the end.
                        StringBuffer buffer = new StringBuffer(str.replaceAll(separator, ""));
                        if (count == 1) {
                            // A single character typed at index 3 or 8 gets pushed past the new
                            // space, so the cursor moves two places: typing "4" after "123" gives
                            // start 3, selection 5 and text "123 4".
                            if (start == 3 || start == 8) {
                                selection = start + 2;
                            } else {
                                selection = start + 1;
                            }
                        } else {
                            // A one-character deletion at index 3 or 8 removed a space, so the
                            // digit before it is also deleted from the bare buffer, and
                            // backspacing over a space erases a digit. At start 8 the bare index
                            // is one lower because one space came before it.
                            if (before == 1) {
                                selection = start;
                                if (start == 3) {
                                    buffer.delete(start - 1, start);
                                    selection = start - 1;
                                } else if (start == 8) {
                                    buffer.delete(start - 2, start - 1);
                                    selection = start - 1;
                                }
                                if (separator.equals(str.substring(str.length() - 1))) {
                                    selection = start - 1;
                                }
                            }
                        }
                        // The inserts must run in this order: after the first space, index 8 falls
                        // after the second group's fourth digit, so "123456789" becomes "123
                        // 456789" and then "123 4567 89".
                        if (buffer.length() > 3) {
                            buffer.insert(3, separator);
                        }
                        if (buffer.length() > 8) {
                            buffer.insert(8, separator);
                        }
                        setText(buffer.toString());
                        break;
                    }
                }
                // Single-character edits skip this branch. The reformatting setText re-enters with
                // whole-text lengths, and that nested call applies the stored cursor and resets
                // it. The length check keeps setSelection inside the text.
                if (before > 1 || count > 1) {
                    if (getText().toString().length() >= selection) {
                        setSelection(selection);
                        selection = 0;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    public PhoneEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
