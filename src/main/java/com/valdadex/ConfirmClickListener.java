package com.valdadex;

import android.os.Handler;
import android.view.View;
import android.widget.EditText;

/**
 * Click handler that passes the bound input and success callback to AuthSession.onConfirmClick;
 * unlike the validate listener it holds no failure callback.
 */
final class ConfirmClickListener implements View.OnClickListener {
    private final AuthSession manager;
    private final Handler.Callback success;
    private final EditText input;

    private ConfirmClickListener(AuthSession manager, Handler.Callback success, EditText input) {
        super();
        this.manager = manager;
        this.success = success;
        this.input = input;
    }

    public void onClick(View view) {
        AuthSession.onConfirmClick(manager, success, input, view);
    }

    public static View.OnClickListener create(AuthSession manager, Handler.Callback success, EditText input) {
        return new ConfirmClickListener(manager, success, input);
    }
}
