/*
 * Binds an AuthSession and a caller's callback into a Handler.Callback. When a message arrives,
 * handleMessage passes the session, the callback and the message to AuthSession.forwardMessage and
 * returns its result.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

final class ForwardingCallback implements Handler.Callback {
    private final AuthSession manager;
    private final Handler.Callback callback;

    private ForwardingCallback(AuthSession manager, Handler.Callback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public boolean handleMessage(Message message) {
        return AuthSession.forwardMessage(manager, callback, message);
    }

    public static Handler.Callback create(AuthSession manager, Handler.Callback callback) {
        return new ForwardingCallback(manager, callback);
    }
}
