/*
 * Narrows TextWatcher to a single callback: each change is passed on as a String, and the before
 * and after hooks do nothing, so subclasses implement only onTextChanged(String).
 */
package com.jalsatra.helpers;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class OnTextChanged implements TextWatcher {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The whole current text is passed on, not only the changed range.
        onTextChanged(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public abstract void onTextChanged(String text);
}
