/*
 * Group operations behind the BayunCore facade. Methods that take ids check them and report a
 * named error through failure on the first null or empty one. Otherwise they build a string
 * parameter map and hand it, with the callbacks, to the shared session manager. Group keys come
 * from a KeyStorage instance, and before a key goes into a request it is RSA-encrypted with an
 * employee public key; public groups also carry a copy encrypted with the company key. Adding a
 * member takes two steps: a public-key lookup whose reply reaches addMemberWithKey through
 * AddMemberCallback, or handleGroupError through GroupErrorCallback.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

import com.valdadex.util.KeyStorage;
import com.valdadex.util.BayunUtils;

import java.util.HashMap;

class GroupManager {
    /**
     * Per-instance key store that supplies the company key, new keys and group keys by id.
     */
    private KeyStorage keys = new KeyStorage();

    /**
     * When the private key is missing, keys are fetched and the method retries once they hold it;
     * else it returns null.
     */
    String decryptWithEmployeeKey(String encryptedKey) {
        String decryptedKey = null;
        String privateKey = BayunUtils.SecureStorage.getString("employeePrivateKey");
        if (privateKey != null && !privateKey.isEmpty()) {
            // RSA decryption with the employee private key reverses the rsaEncrypt calls that wrap
            // group keys with the employee public key in createGroup and joinPublicGroup.
            decryptedKey = BayunCore.jsonCrypto.rsaDecrypt(encryptedKey, privateKey);
        } else {
            // After the fetch, the method recurses only if storage now holds a non-empty key. That
            // call then takes the first branch, so there is at most one extra level, and if the
            // fetch stored nothing the result stays null.
            BayunCore.authManager.fetchEmployeeKeys();
            privateKey = BayunUtils.SecureStorage.getString("employeePrivateKey");
            if (privateKey != null && !privateKey.isEmpty())
                decryptedKey = decryptWithEmployeeKey(encryptedKey);
        }
        return decryptedKey;
    }

    /**
     * Same retry shape as decryptWithEmployeeKey, with the company key.
     */
    String decryptWithCompanyKey(String encryptedKey) {
        String decryptedKey = null;
        String companyKey = keys.getCompanyKey();
        if (companyKey != null && !companyKey.isEmpty()) {
            // Unlike the RSA path above, this is a symmetric decode of a Base64 string with the
            // company key.
            decryptedKey = BayunCore.jsonCrypto.decryptFromBase64(encryptedKey, companyKey);
        } else {
            BayunCore.authManager.fetchEmployeeKeys();
            companyKey = keys.getCompanyKey();
            if (companyKey != null && !companyKey.isEmpty())
                decryptedKey = decryptWithCompanyKey(encryptedKey);
        }
        return decryptedKey;
    }

    void createGroup(String groupName, BayunCore.GroupType groupType, Handler.Callback success, Handler.Callback failure) {
        if (groupType != null) {
            String base64CompanyEncryptedString = null, base64EmployeeEncryptedString = null, publicKey = null;
            HashMap<String, String> reqParams = new HashMap<>();
            // The group's key is made here, and only encrypted forms of it are placed in the
            // request.
            String groupKey = keys.newCompanyKey();
            // A null or empty name is left out of the request rather than rejected.
            if(groupName!=null && !groupName.isEmpty())
                reqParams.put("groupName", groupName);
            // Only PUBLIC groups get the company-key-encrypted copy; PRIVATE groups send just the
            // employee-encrypted one.
            if (BayunCore.GroupType.PUBLIC.equals(groupType)) {
                base64CompanyEncryptedString = CryptoHelper.encryptToBase64(groupKey, keys.getCompanyKey());
                if(base64CompanyEncryptedString!=null && !base64CompanyEncryptedString.isEmpty())
                    reqParams.put("companyKeyEncryptedGroupKey", base64CompanyEncryptedString);
            }
            publicKey = BayunUtils.SecureStorage.getString("employeePublicKey");
            // Encrypting with the creator's public key lets decryptWithEmployeeKey recover the
            // group key later with the matching private key.
            base64EmployeeEncryptedString = BayunCore.jsonCrypto.rsaEncrypt(groupKey, publicKey);
            // If encryption gives null or empty, the entry is omitted and the request is still
            // sent.
            if(base64EmployeeEncryptedString!=null && !base64EmployeeEncryptedString.isEmpty())
                reqParams.put("employeeKeyEncryptedGroupKey", base64EmployeeEncryptedString);
            BayunCore.authManager.createGroup(reqParams, success, failure);
        } else
            BayunCore.authManager.reportError("BayunGroupTypeCannotBeNull", failure);
    }

    void getMyGroups(Handler.Callback success, Handler.Callback failure) {
        // Neither listing method checks anything; both forward the callbacks straight to the
        // session manager.
        BayunCore.authManager.getJoinedGroups(success,failure);
    }

    void getUnjoinedPublicGroups(Handler.Callback success, Handler.Callback failure) {
        BayunCore.authManager.getUnjoinedGroups(success,failure);
    }

    /**
     * The member's RSA public key comes from the lookup reply. If it is missing or empty, no
     * request is sent and a generic error is reported. Always returns false.
     */
    static boolean addMemberWithKey(String groupKey, String companyEmployeeId, String companyName, String groupId, Handler.Callback success, Handler.Callback failure, Message reply) {
        String base64EmployeeEncryptedString, employeePublicKey = "";
        employeePublicKey = reply.getData().getString("apiCallEmployeePublicKey");
        if (employeePublicKey != null && !employeePublicKey.isEmpty()) {
            HashMap<String, String> reqParams = new HashMap<>();
            // The group key is wrapped with the new member's public key, so only that member's
            // private key can unwrap it.
            base64EmployeeEncryptedString = BayunCore.jsonCrypto.rsaEncrypt(groupKey, employeePublicKey);
            reqParams.put("companyEmployeeId", companyEmployeeId);
            reqParams.put("companyName", companyName);
            reqParams.put("employeeKeyEncryptedGroupKey", base64EmployeeEncryptedString);
            reqParams.put("groupId", groupId);
            BayunCore.authManager.addGroupMember(reqParams, success, failure);
        } else {
            BayunCore.authManager.reportError("BayunErrorSomethingWentWrong", failure);
        }
        return false;
    }

    static boolean handleGroupError(Handler.Callback failure, Message reply) {
        // The error string comes from the reply bundle, defaulting to empty when BayunError is
        // absent. Returning false leaves the message unconsumed.
        BayunCore.authManager.reportError(reply.getData().getString("BayunError", ""), failure);
        return false;
    }

    void addMember(String companyEmployeeId, String companyName, String groupId, Handler.Callback success, Handler.Callback failure) {
        // Checks run in order: company name, then employee id, then group id, and only the first
        // failure is reported. For example, with all three null, only
        // BayunErrorCompanyNameCannotBeNull is sent.
        if(companyName!=null && !companyName.isEmpty()) {
            if(companyEmployeeId!=null && !companyEmployeeId.isEmpty()) {
                if(groupId!=null && !groupId.isEmpty()) {
                    // The group key is read now and captured in AddMemberCallback, so the value
                    // used is the one stored at call time, not at reply time.
                    String groupKey = keys.getGroupKey(groupId);
                    BayunCore.authManager.fetchEmployeePublicKey(companyEmployeeId,companyName, AddMemberCallback.create(groupKey, companyEmployeeId, companyName, groupId,  success, failure), GroupErrorCallback.create(failure));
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
     * Uses the same validation order as addMember, but removal sends only the ids, so no key
     * lookup or encryption is involved.
     */
    void removeMember(String companyEmployeeId, String companyName, String groupId, Handler.Callback success, Handler.Callback failure) {
        if(companyName!=null && !companyName.isEmpty()) {
            if(companyEmployeeId!=null && !companyEmployeeId.isEmpty()) {
                if(groupId!=null && !groupId.isEmpty()) {
                    HashMap<String, String> reqParams = new HashMap<>();
                    reqParams.put("companyEmployeeId", companyEmployeeId);
                    reqParams.put("companyName", companyName);
                    reqParams.put("groupId", groupId);
                    BayunCore.authManager.removeGroupMember(reqParams, success, failure);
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

    void leaveGroup(String groupId, Handler.Callback success, Handler.Callback failure) {
        // Leave and delete differ only in the session call; both reject a null or empty groupId
        // before any request.
        if(groupId!=null && !groupId.isEmpty())
            BayunCore.authManager.leaveGroup(groupId, success, failure);
        else
            BayunCore.authManager.reportError("BayunErrorGroupIdCannotBeNull", failure);
    }

    void deleteGroup(String groupId, Handler.Callback success, Handler.Callback failure) {
        if(groupId!=null && !groupId.isEmpty())
            BayunCore.authManager.deleteGroup(groupId, success, failure);
        else
            BayunCore.authManager.reportError("BayunErrorGroupIdCannotBeNull", failure);
    }

    void joinPublicGroup(String groupId, Handler.Callback success, Handler.Callback failure) {
        if(groupId!=null && !groupId.isEmpty()) {
            // The group key must already be in local storage under this id; it is then wrapped
            // with the caller's own public key.
            String groupKey = keys.getGroupKey(groupId);
            String publicKey = BayunUtils.SecureStorage.getString("employeePublicKey");
            String base64EmployeeEncryptedString = BayunCore.jsonCrypto.rsaEncrypt(groupKey, publicKey);
            // A null or empty encryption result sends no request and reports
            // BayunErrorSomethingWentWrong instead.
            if (base64EmployeeEncryptedString != null && !base64EmployeeEncryptedString.isEmpty()) {
                HashMap<String, String> reqParams = new HashMap<>();
                reqParams.put("employeeKeyEncryptedGroupKey", base64EmployeeEncryptedString);
                reqParams.put("groupId", groupId);
                BayunCore.authManager.joinPublicGroup(reqParams, success, failure);
            } else {
                BayunCore.authManager.reportError("BayunErrorSomethingWentWrong", failure);
            }
        } else
            BayunCore.authManager.reportError("BayunErrorGroupIdCannotBeNull", failure);
    }

    void getGroupById(String groupId, Handler.Callback success, Handler.Callback failure) {
        // Only the id is checked here; the lookup itself and its result come through the session
        // manager.
        if(groupId!=null && !groupId.isEmpty()) {
            BayunCore.authManager.getGroup(groupId, success, failure);
        } else
            BayunCore.authManager.reportError("BayunErrorGroupIdCannotBeNull", failure);
    }
}
