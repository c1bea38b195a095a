/*
 * Public entry point of the SDK: each instance method forwards straight to one of the shared
 * static helpers, and no method holds state of its own. The constructor initializes the session
 * from a Context and starts the background service. Authentication and group operations report
 * through success and failure Handler callbacks. Text, file and data locking return results
 * directly or throw BayunException. The int constants are the status and policy codes that callers
 * pass in or compare against.
 */
package com.valdadex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.valdadex.credentials.BasicBayunCredentials;
import com.valdadex.util.BayunException;

import java.util.HashMap;

public class BayunCore {
    /**
     * These package-level statics are not assigned in this class, so each must be set before any
     * facade method that reads it is called.
     */
    static AuthSession authManager;
    static CryptoHelper jsonCrypto;
    static CryptoGate fileCrypto;
    static GroupManager groupManager;
    static SyncScheduler syncScheduler;
    public static Context appContext;

    /**
     * Codes compared against the value returned by employeeStatus.
     */
    public static final int BayunEmployeeStatusUnknown = 0;
    public static final int BayunEmployeeStatusAdmin = 1;
    public static final int BayunEmployeeStatusRegistered = 2;
    public static final int BayunEmployeeStatusApproved = 3;
    public static final int BayunEmployeeStatusPromoted = 4;
    public static final int BayunEmployeeStatusCancelled = 5;
    /**
     * Values for the encryptionPolicy argument of the lockFile, lockText and lockData overloads;
     * this class passes them through without range checks.
     */
    public static final int ENCRYPTION_POLICY_NONE = 0;
    public static final int ENCRYPTION_POLICY_DEFAULT = 1;
    public static final int ENCRYPTION_POLICY_COMPANY = 2;
    public static final int ENCRYPTION_POLICY_EMPLOYEE = 3;
    public static final int ENCRYPTION_POLICY_CONVERSATION = 4;
    public static final int ENCRYPTION_POLICY_GROUP = 5;
    public static final int ENCRYPTION_MODE_CBC = 0;
    public static final int ENCRYPTION_MODE_ECB = 1;
    public static final int ENCRYPTION_MODE_CBC_HMAC = 2;

    /**
     * In GroupManager.createGroup, PUBLIC adds a company-key-encrypted copy of the group key to
     * the request, and a null type is rejected with BayunGroupTypeCannotBeNull.
     */
    public enum GroupType {
        PUBLIC,
        PRIVATE
    }

    public BayunCore(Context context) {
        // Session initialization runs before the service starts, and each new instance repeats
        // both steps.
        AuthSession.initialize(context);
        Intent intentService = new Intent(context, BayunBackgroundService.class);
        context.startService(intentService);
    }

    /**
     * An employee is active when its status is Admin or Approved.
     */
    public static boolean isEmployeeActive() {
        return authManager.isActive();
    }

    public static int employeeStatus() {
        // Read through the session manager on every call; nothing is cached here.
        return authManager.getEmployeeStatus();
    }

    public void authenticateWithCredentials(Activity activity, BasicBayunCredentials basicBayunCredentials, Handler.Callback passphrase, Handler.Callback success, Handler.Callback failure) {
        // The passphrase callback is a third callback, separate from success and failure, and is
        // handed to the session manager unchanged.
        authManager.authenticate(activity, basicBayunCredentials, passphrase, success, failure);
    }

    public void validatePassphrase(String passphrase, Handler.Callback success, Handler.Callback failure) {
        authManager.authenticateWithPassphrase(passphrase, success, failure);
    }

    public void changePassword(String currentPassword, String newPassword, Handler.Callback success, Handler.Callback failure) {
        // The outcome arrives only through the callbacks; the method itself returns nothing.
        authManager.changeAuthPassword(currentPassword, newPassword, success, failure);
    }

    public void deauthenticate() {
        authManager.deauthenticate();
    }

    /**
     * @param filePath Provided file will be encrypted
     */
    public void lockFile(String filePath) throws BayunException {
        // The one-argument overload goes to encryptFile with no policy or group, while the
        // overload below forwards both unchanged to encryptFileWithPolicy.
        fileCrypto.encryptFile(filePath);
    }
    public void lockFile(String filePath, int encryptionPolicy, String groupId) throws BayunException {
        fileCrypto.encryptFileWithPolicy(filePath, encryptionPolicy, groupId);
    }

    /**
     * @param filePath Provided encrypted file will be decrypted
     */
    public void unlockFile(String filePath) throws BayunException {
        // Decryption takes only the path; unlike locking there is no policy or group argument.
        fileCrypto.decryptFile(filePath);
    }

    public String lockText(String text) throws BayunException {
        // Failures surface as a thrown BayunException, not through callbacks as in the JSON and
        // group methods.
        return fileCrypto.encryptString(text);
    }
    public String lockText(String text, int encryptionPolicy, String groupId) throws BayunException {
        // groupId is forwarded as given, even when null, together with the policy code.
        return fileCrypto.encryptStringWithPolicy(text, encryptionPolicy, groupId);
    }

    public String unlockText(String text) throws BayunException {
        return fileCrypto.decryptString(text);
    }

    /**
     * Byte arrays follow the same default-or-policy overload pair as text and files.
     */
    public byte[] lockData(byte[] data) throws BayunException {
        return fileCrypto.encryptBytes(data);
    }
    public byte[] lockData(byte[] data, int encryptionPolicy, String groupId) throws BayunException {
        return fileCrypto.encryptBytesWithPolicy(data, encryptionPolicy, groupId);
    }

    public byte[] unlockData(byte[] data) throws BayunException {
        return fileCrypto.decryptBytes(data);
    }

    public void encryptJson(HashMap<String, String> json, HashMap<String, String> keyFormat, Handler.Callback success, Handler.Callback failure) {
        // Both maps go to the JSON helper unchanged, and results come back only through the
        // callbacks.
        jsonCrypto.encryptFields(json, keyFormat, success, failure);
    }
    public void decryptJson(HashMap<String, String> json, HashMap<String, String> keyFormat, Handler.Callback success, Handler.Callback failure) {
        jsonCrypto.decryptFields(json, keyFormat, success, failure);
    }

    public void createGroupWithName(String groupName, GroupType groupType, Handler.Callback success, Handler.Callback failure) {
        // Validation of the group arguments happens in GroupManager, which reports named error
        // strings through failure.
        groupManager.createGroup(groupName, groupType, success, failure);
    }
    public void getMyGroups(Handler.Callback success, Handler.Callback failure) {
        groupManager.getMyGroups(success, failure);
    }
    public void getUnjoinedPublicGroups(Handler.Callback success, Handler.Callback failure) {
        groupManager.getUnjoinedPublicGroups(success, failure);
    }
    public void addGroupMember(String companyEmployeeId, String companyName, String groupId, Handler.Callback success, Handler.Callback failure) {
        groupManager.addMember(companyEmployeeId, companyName, groupId, success, failure);
    }
    public void removeGroupMember(String companyEmployeeId, String companyName, String groupId, Handler.Callback success, Handler.Callback failure) {
        groupManager.removeMember(companyEmployeeId, companyName, groupId, success, failure);
    }
    public void leaveGroup(String groupId, Handler.Callback success, Handler.Callback failure) {
        groupManager.leaveGroup(groupId, success, failure);
    }
    public void deleteGroup(String groupId, Handler.Callback success, Handler.Callback failure) {
        groupManager.deleteGroup(groupId, success, failure);
    }
    public void joinPublicGroup(String groupId, Handler.Callback success, Handler.Callback failure) {
        groupManager.joinPublicGroup(groupId, success, failure);
    }
    public void getGroupById(String groupId, Handler.Callback success, Handler.Callback failure) {
        groupManager.getGroupById(groupId, success, failure);
    }
}
