/*
 * Wraps a caller's failure callback. On a reply message, GroupManager.handleGroupError reports the
 * reply's BayunError string, or an empty string when it is absent, through it.
 * GroupManager.addMember uses it as the failure path of the public-key lookup.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

final class GroupErrorCallback implements Handler.Callback {
    private final Handler.Callback callback;

    private GroupErrorCallback(Handler.Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean handleMessage(Message message) {
        return GroupManager.handleGroupError(callback, message);
    }

    public static Handler.Callback create(Handler.Callback callback) {
        return new GroupErrorCallback(callback);
    }
}
