package com.valdadex.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Expiry checks on epoch-millisecond times, and the passphrase dialog's keyboard.
 */
public class ExpirationChecker {

    /**
     * @return true while now is before the given epoch-millisecond time
     */
    public static boolean isSessionValid(long expiry) {
        return System.currentTimeMillis() < expiry;
    }

    public static void hideKeyboard(EditText input) {
        InputMethodManager manager = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }
}
