package com.valdadex.util;

import android.widget.Toast;

import com.valdadex.BayunCore;

/**
 * Shows the library's messages to the user.
 */
public class BayunPopup {

    /**
     * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
     */
    public static void showMessage(String text, int duration) {
        Toast.makeText(BayunCore.appContext, text, duration).show();
    }
}
