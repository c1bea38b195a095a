package com.valdadex;

import android.os.Handler;
import android.view.View;
import android.widget.EditText;

/**
 * Click handler that passes the bound failure callback and input to AuthSession.onCancelClick;
 * unlike the validate listener it holds no success callback.
 */
final class CancelClickListener implements View.OnClickListener {
    private final AuthSession manager;
    private final Handler.Callback failure;
    private final EditText input;

    private CancelClickListener(AuthSession manager, Handler.Callback failure, EditText input) {
        this.manager = manager;
        this.failure = failure;
        this.input = input;
    }

    public void onClick(View view) {
        AuthSession.onCancelClick(manager, failure, input, view);
    }

    public static View.OnClickListener create(AuthSession manager, Handler.Callback failure, EditText input) {
        return new CancelClickListener(manager, failure, input);
    }
}
