package com.telrolin.android.ota3435;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps only hex digits in the watched field, so the message always converts to bytes.
 */
public class HexTextWatch implements TextWatcher {
    private static final String HEX_DIGITS = "0123456789abcdefABCDEF";
    private EditText mEditText;

    public HexTextWatch(EditText editText) {
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (HEX_DIGITS.indexOf(s.charAt(i)) >= 0) {
                hex.append(s.charAt(i));
            }
        }
        // setText calls this watcher again, with text that then stays as it is.
        if (hex.length() != s.length()) {
            mEditText.setText(hex.toString());
            mEditText.setSelection(hex.length());
        }
    }
}
