/*
 * A click listener that holds an AuthSession, an EditText, and success and failure callbacks. Each
 * click passes all four, plus the clicked view, to AuthSession.onValidateClick, so the handling
 * itself lives in AuthSession and this object only keeps the bound values.
 */
package com.valdadex;

import android.os.Handler;
import android.view.View;
import android.widget.EditText;

final class ValidateClickListener implements View.OnClickListener {
    private final AuthSession manager;
    private final EditText input;
    private final Handler.Callback success;
    private final Handler.Callback failure;

    private ValidateClickListener(AuthSession manager, EditText input, Handler.Callback success, Handler.Callback failure) {
        this.manager = manager;
        this.input = input;
        this.success = success;
        this.failure = failure;
    }

    public void onClick(View view) {
        // Nothing is read or checked here; the input field is passed as is for AuthSession to use.
        AuthSession.onValidateClick(manager, input, success, failure, view);
    }

    public static View.OnClickListener create(AuthSession manager, EditText input, Handler.Callback success, Handler.Callback failure) {
        return new ValidateClickListener(manager, input, success, failure);
    }
}
