package com.valdadex.util;

import android.util.Base64;

import java.security.SecureRandom;

/**
 * The plain company, employee and group keys, kept in BayunUtils.SecureStorage so that they go
 * with the session's other data when the store is cleared.
 */
public class KeyStorage {
    private static final SecureRandom random = new SecureRandom();

    public String getCompanyKey() {
        return BayunUtils.SecureStorage.getString("companyKey");
    }

    public void setCompanyKey(String key) {
        BayunUtils.SecureStorage.putString("companyKey", key);
    }

    /**
     * Makes and keeps a new employee key when none is stored.
     */
    public String getEmployeeKey() {
        String key = BayunUtils.SecureStorage.getString("employeeKey");
        if (key.isEmpty()) {
            key = newCompanyKey();
            setEmployeeKey(key);
        }
        return key;
    }

    public void setEmployeeKey(String key) {
        BayunUtils.SecureStorage.putString("employeeKey", key);
    }

    /**
     * @return the group's key, or "" when none is kept for that id
     */
    public String getGroupKey(String groupId) {
        return BayunUtils.SecureStorage.getString("groupKey_" + groupId);
    }

    public void setGroupKey(String key, String groupId) {
        BayunUtils.SecureStorage.putString("groupKey_" + groupId, key);
    }

    /**
     * A new random key of 32 characters (an AES-256 key as UTF-8), for a company, an employee or a
     * group.
     */
    public String newCompanyKey() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
