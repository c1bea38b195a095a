package com.valdadex;

import android.os.Handler;
import android.os.Message;

import com.valdadex.util.KeyStorage;
import com.valdadex.util.BayunUtils;

import java.util.HashMap;

/**
 * Builds group requests: group keys are wrapped with the company key and/or the employee RSA
 * public key before they are sent.
 */
class GroupManager {
    private KeyStorage keys = new KeyStorage();

    /**
     * When the private key is missing, keys are fetched and the method retries once they hold it;
     * else it returns null.
     */
    String decryptWithEmployeeKey(String encryptedStr) {
        String decryptJSON = null;
        String keyPrivateKey = BayunUtils.SecureStorage.getString("employeePrivateKey");
        if (keyPrivateKey != null && !keyPrivateKey.isEmpty()) {
            decryptJSON = BayunCore.jsonCrypto.rsaDecrypt(encryptedStr, keyPrivateKey);
        } else {
            BayunCore.authManager.fetchEmployeeKeys();
            keyPrivateKey = BayunUtils.SecureStorage.getString("employeePrivateKey");
            if (keyPrivateKey != null && !keyPrivateKey.isEmpty())
                decryptJSON = decryptWithEmployeeKey(encryptedStr);
        }
        return decryptJSON;
    }

    /**
     * Same retry shape as decryptWithEmployeeKey, with the company key.
     */
    String decryptWithCompanyKey(String encryptedStr) {
        String decryptJSON = null;
        String keyCompanyKey = keys.getCompanyKey();
        if (keyCompanyKey != null && !keyCompanyKey.isEmpty()) {
            decryptJSON = BayunCore.jsonCrypto.decryptFromBase64(encryptedStr, keyCompanyKey);
        } else {
            BayunCore.authManager.fetchEmployeeKeys();
            keyCompanyKey = keys.getCompanyKey();
            if (keyCompanyKey != null && !keyCompanyKey.isEmpty())
                decryptJSON = decryptWithCompanyKey(encryptedStr);
        }
        return decryptJSON;
    }

    /**
     * A null groupType is reported as an error; an empty or null name just leaves groupName out of
     * the request.
     */
    void createGroup(String groupName, BayunCore.GroupType groupType, Handler.Callback success, Handler.Callback failure) {
        if (groupType != null) {
            String base64CompanyEncryptedString = null, base64EmployeeEncryptedString = null, publicKey = null;
            HashMap<String, String> reqParams = new HashMap<>();
            String groupKey = keys.newCompanyKey();
            if(groupName!=null && !groupName.isEmpty())
                reqParams.put("groupName", groupName);
            // Only public groups send a company-key copy of the group key; every group gets an
            // employee-key copy.
            if (BayunCore.GroupType.PUBLIC.equals(groupType)) {
                base64CompanyEncryptedString = CryptoHelper.encryptToBase64(groupKey, keys.getCompanyKey());
                if(base64CompanyEncryptedString!=null && !base64CompanyEncryptedString.isEmpty())
                    reqParams.put("companyKeyEncryptedGroupKey", base64CompanyEncryptedString);
            }
            publicKey = BayunUtils.SecureStorage.getString("employeePublicKey");
            base64EmployeeEncryptedString = BayunCore.jsonCrypto.rsaEncrypt(groupKey, publicKey);
            if(base64EmployeeEncryptedString!=null && !base64EmployeeEncryptedString.isEmpty())
                reqParams.put("employeeKeyEncryptedGroupKey", base64EmployeeEncryptedString);
            BayunCore.authManager.addGroupMembers(reqParams, success, failure);
        } else
            BayunCore.authManager.reportError("BayunGroupTypeCannotBeNull", failure);
    }

    void getMyGroups(Handler.Callback success, Handler.Callback failure) {
        BayunCore.authManager.getJoinedGroups(success,failure);
    }

    void getUnjoinedPublicGroups(Handler.Callback success, Handler.Callback failure) {
        BayunCore.authManager.getUnjoinedGroups(success,failure);
    }

    /**
     * The member's RSA public key comes from the lookup reply. If it is missing or empty, no
     * request is sent and a generic error is reported. Always returns false.
     */
    static boolean addMemberWithKey(String groupKey, String email, String domain, String GroupID, Handler.Callback success, Handler.Callback failure, Message callback) {
        String base64EmployeeEncryptedString, employeePublicKey = "";
        employeePublicKey = callback.getData().getString("apiCallEmployeePublicKey");
        if (employeePublicKey != null && !employeePublicKey.isEmpty()) {
            HashMap<String, String> reqParams = new HashMap<>();
            base64EmployeeEncryptedString = BayunCore.jsonCrypto.rsaEncrypt(groupKey, employeePublicKey);
            reqParams.put("companyEmployeeId", email);
            reqParams.put("companyName", domain);
            reqParams.put("employeeKeyEncryptedGroupKey", base64EmployeeEncryptedString);
            reqParams.put("groupId", GroupID);
            BayunCore.authManager.createGroupKeys(reqParams, success, failure);
        } else {
            BayunCore.authManager.reportError("BayunErrorSomethingWentWrong", failure);
        }
        return false;
    }

    /**
     * A missing BayunError entry is reported as an empty error string.
     */
    static boolean handleGroupError(Handler.Callback failure, Message callback) {
        BayunCore.authManager.reportError(callback.getData().getString("BayunError", ""), failure);
        return false;
    }

    /**
     * Checks run in the order company name, employee id, group id; only the first failure is
     * reported.
     */
    void addMember(String email, String domain, String GroupID, Handler.Callback success, Handler.Callback failure) {
        if(domain!=null && !domain.isEmpty()) {
            if(email!=null && !email.isEmpty()) {
                if(GroupID!=null && !GroupID.isEmpty()) {
                    String groupKey = keys.getGroupKey(GroupID);
                    // The group key is read now and captured in the callback, before the member's
                    // public key lookup completes.
                    BayunCore.authManager.fetchEmployeePublicKey(email,domain, AddMemberCallback.create(groupKey, email, domain, GroupID,  success, failure), GroupErrorCallback.create(failure));
                }else {
                    BayunCore.authManager.reportError("BayunErrorGroupIdCannotBeNull",failure);
                }
            }else {
                BayunCore.authManager.reportError("BayunErrorCompanyEmployeeIdCannotBeNull",failure);
            }
        }else {
            BayunCore.authManager.reportError("BayunErrorCompanyNameCannotBeNull",failure);
        }
    }

    void removeMember(String email, String domain, String GroupID, Handler.Callback success, Handler.Callback failure) {
        if(domain!=null && !domain.isEmpty()) {
            if(email!=null && !email.isEmpty()) {
                if(GroupID!=null && !GroupID.isEmpty()) {
                    HashMap<String, String> reqParams = new HashMap<>();
                    reqParams.put("companyEmployeeId", email);
                    reqParams.put("companyName", domain);
                    reqParams.put("groupId", GroupID);
                    BayunCore.authManager.createGroup(reqParams, success, failure);
                }else {
                    BayunCore.authManager.reportError("BayunErrorGroupIdCannotBeNull",failure);
                }
            }else {
                BayunCore.authManager.reportError("BayunErrorCompanyEmployeeIdCannotBeNull",failure);
            }
        }else {
            BayunCore.authManager.reportError("BayunErrorCompanyNameCannotBeNull",failure);
        }
    }

    /**
     * Leaving a group calls the session's deleteGroup request.
     */
    void leaveGroup(String GroupID, Handler.Callback success, Handler.Callback failure) {
        if(GroupID!=null && !GroupID.isEmpty())
            BayunCore.authManager.deleteGroup(GroupID, success, failure);
        else
            BayunCore.authManager.reportError("BayunErrorGroupIdCannotBeNull", failure);
    }

    /**
     * Deleting a group calls the session's removeGroupMember request.
     */
    void deleteGroup(String GroupID, Handler.Callback success, Handler.Callback failure) {
        if(GroupID!=null && !GroupID.isEmpty())
            BayunCore.authManager.removeGroupMember(GroupID, success, failure);
        else
            BayunCore.authManager.reportError("BayunErrorGroupIdCannotBeNull", failure);
    }

    /**
     * Joining encrypts the local group key with the caller's own public key; an empty result is
     * reported as a generic error.
     */
    void joinPublicGroup(String GroupID, Handler.Callback success, Handler.Callback failure) {
        if(GroupID!=null && !GroupID.isEmpty()) {
            String groupKey = keys.getGroupKey(GroupID);
            String publicKey = BayunUtils.SecureStorage.getString("employeePublicKey");
            String base64EmployeeEncryptedString = BayunCore.jsonCrypto.rsaEncrypt(groupKey, publicKey);
            if (base64EmployeeEncryptedString != null && !base64EmployeeEncryptedString.isEmpty()) {
                HashMap<String, String> reqParams = new HashMap<>();
                reqParams.put("employeeKeyEncryptedGroupKey", base64EmployeeEncryptedString);
                reqParams.put("groupId", GroupID);
                BayunCore.authManager.updateGroup(reqParams, success, failure);
            } else {
                BayunCore.authManager.reportError("BayunErrorSomethingWentWrong", failure);
            }
        } else
            BayunCore.authManager.reportError("BayunErrorGroupIdCannotBeNull", failure);
    }

    void getGroupById(String GroupID, Handler.Callback success, Handler.Callback failure) {
        if(GroupID!=null && !GroupID.isEmpty()) {
            BayunCore.authManager.getGroup(GroupID, success, failure);
        } else
            BayunCore.authManager.reportError("BayunErrorGroupIdCannotBeNull", failure);
    }
}
