/*
 * Limits an EditText to a maximum count of either characters or bytes encoded in a given charset,
 * trimming the text after each edit. All the work happens in afterTextChanged. The watcher
 * unregisters itself while deleting so its own edits do not re-enter it, then restores the cursor
 * and registers itself again.
 */
package com.obvelio.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.nio.charset.Charset;

public class LengthLimitTextWatcher implements TextWatcher {
    private final EditText mEditText;
    private final int mMaxLength;
    private final Charset mCharset;
    private final boolean mIsLimitByteLen;//字节个数(true); 字符个数(false)

    public  LengthLimitTextWatcher(EditText editText, int maxLength, Charset charset, boolean isLimitByteLen) {
        mEditText = editText;
        mMaxLength = maxLength;
        mCharset = charset;
        mIsLimitByteLen = isLimitByteLen;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        int selectionStart = mEditText.getSelectionStart();
        int selectionEnd = mEditText.getSelectionEnd();
        mEditText.removeTextChangedListener(this);
        // Measures again on every pass and deletes until the text fits.
        while (true) {
            //可能出现多余很多字节，只需一次删除其中一些
            int length;
            if (mIsLimitByteLen) {
                length = s.toString().getBytes(mCharset).length;
            } else {
                length = s.length();
            }
            if (length <= mMaxLength)
                break;

            // With the cursor at 0 and no selection, text is trimmed from the end. In byte mode
            // each pass removes a sixth of the excess in characters, at least 1; e.g. with a limit
            // of 10 and 17 bytes, one character goes per pass. In character mode the whole excess
            // is removed at once.
            if (selectionStart == 0 && selectionEnd == 0) {
                if (mIsLimitByteLen)
                    length = (length - mMaxLength) / 6;
                else length -= mMaxLength;
                if (length <= 0) length = 1;

                int len = s.length();
                s.delete(len - length, len);
            } else {
                // Otherwise removes the selection and the character before it, then moves the
                // cursor back one. The text dropped is the text just before the cursor.
                s.delete(selectionStart - 1, selectionEnd);
                --selectionStart;
                --selectionEnd;
            }
        }
        mEditText.setSelection(selectionStart);
        mEditText.addTextChangedListener(this);
    }
}
