/*
 * Carries the arguments of an add-member request across an asynchronous public-key lookup.
 * GroupManager.addMember builds one through create and passes it as the success callback of
 * fetchEmployeePublicKey. When the reply message arrives, handleMessage hands the stored group
 * key, ids and both callbacks, together with that message, to GroupManager.addMemberWithKey.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

final class AddMemberCallback implements Handler.Callback {
    private final String groupKey;
    private final String companyEmployeeId;
    private final String companyName;
    private final String groupId;
    private final Handler.Callback success;
    private final Handler.Callback failure;

    private AddMemberCallback(String groupKey, String companyEmployeeId, String companyName, String groupId, Handler.Callback success, Handler.Callback failure) {
        this.groupKey = groupKey;
        this.companyEmployeeId = companyEmployeeId;
        this.companyName = companyName;
        this.groupId = groupId;
        this.success = success;
        this.failure = failure;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returns whatever addMemberWithKey returns, which is false on every path, so the message
        // is never reported as handled by this callback.
        return GroupManager.addMemberWithKey(groupKey, companyEmployeeId, companyName, groupId, success, failure, message);
    }

    public static Handler.Callback create(String groupKey, String companyEmployeeId, String companyName, String groupId, Handler.Callback success, Handler.Callback failure) {
        return new AddMemberCallback(groupKey, companyEmployeeId, companyName, groupId, success, failure);
    }
}
