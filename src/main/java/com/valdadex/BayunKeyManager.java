/*
 * Reads ids and base64 keys from BayunUtils.SecureStorage and wraps private and company keys with
 * another party's RSA public key through BayunCore.jsonCrypto.rsaEncrypt. It returns the results
 * as string maps keyed by the server's field names. Owner codes are 0 for the admin pair, 1 for
 * the employee pair and 2 for the employee-app pair, and within this class generateKeyPair is the
 * only writer of those pairs. The map getters return an empty map when a required id or encrypted
 * value is missing, while getPublicKeys returns null instead.
 */
package com.valdadex;

import android.util.Base64;

import com.valdadex.util.BayunUtils;
import com.valdadex.util.KeyStorage;

import java.security.KeyPair;
import java.util.HashMap;

/**
 * Builds the key maps sent to the server and creates the local key pairs. Every value is read from
 * and written to BayunUtils.SecureStorage under fixed names, so those names must match between the
 * writers and the readers here.
 */
class BayunKeyManager {

    /**
     * Supplies the plaintext company and employee keys that getCompanyKeys and
     * getEmployeeKeyBundle wrap.
     */
    KeyStorage helper = new KeyStorage();

    /**
     * Returns employeeId and privKeyAdminEncrypted, which is the employee private key encrypted
     * with the admin public key. The map stays empty when the stored employee id or either key is
     * empty, or when rsaEncrypt gives null.
     */
    HashMap<String, String> getEmployeeKeys() {

        HashMap<String, String> keys = new HashMap<>();

        String emp = BayunUtils.SecureStorage.getString("server_employee_id").trim();
        String retPrivateKey = null;

        if (!emp.isEmpty()) {

            String empPrivateKey = BayunUtils.SecureStorage.getString("employeePrivateKey");
            String adminPublicKey = BayunUtils.SecureStorage.getString("adminPublicKey").trim();

            if (!adminPublicKey.isEmpty() && !empPrivateKey.isEmpty()) {

                // 1. Private Key encrypted by ADMIN
                retPrivateKey = BayunCore.jsonCrypto.rsaEncrypt(empPrivateKey, adminPublicKey);
            }

            // retPrivateKey is still null when a key was empty, so this one test covers both a
            // skipped call and a null result.
            if (retPrivateKey != null) {

                keys.put("employeeId", emp);
                keys.put("privKeyAdminEncrypted", retPrivateKey);
            }
        }

        return keys;
    }

    /**
     * Wraps the KeyStorage company key with the admin public key and returns companyId with
     * companyKey. An empty stored company id, or an encrypted value that trims to empty, leaves
     * the map empty.
     */
    HashMap<String, String> getCompanyKeys() {

        HashMap<String, String> keys = new HashMap<>();

        String companyId = BayunUtils.SecureStorage.getString("server_compnay_id");

        if (!companyId.isEmpty()) {

            // 2. Company Key
            String compKey = helper.getCompanyKey().trim();
            String adminPublicKey = BayunUtils.SecureStorage.getString("adminPublicKey").trim();

            String retCompKey = BayunCore.jsonCrypto.rsaEncrypt(compKey, adminPublicKey).trim();


            if (!retCompKey.isEmpty()) {
                keys.put("companyId", companyId);
                keys.put("companyKey", retCompKey);
            }
        }

        return keys;
    }

    /**
     * Encrypts the employee private key with the employee-app public key, read under the name that
     * generateKeyPair(2) writes, and sends it as employeePrivateKey beside employeeAppId. Only the
     * id and a null result gate the output; the keys are not checked for emptiness first.
     */
    HashMap<String, String> getEmployeeAppKeys() {

        HashMap<String, String> keys = new HashMap<>();

        String empAppId = BayunUtils.SecureStorage.getString("server_employee_app_id");
        String encryptedEmpPrivateKey = null;


        if (!empAppId.isEmpty()) {

            String empPrivateKey = BayunUtils.SecureStorage.getString("employeePrivateKey");
            String empAppPublicKey = BayunUtils.SecureStorage.getString("emploeeAppPublicKey").trim();
            encryptedEmpPrivateKey = BayunCore.jsonCrypto.rsaEncrypt(empPrivateKey, empAppPublicKey);

            if (encryptedEmpPrivateKey != null) {
                keys.put("employeeAppId", empAppId);
                keys.put("employeePrivateKey", encryptedEmpPrivateKey);
            }

        }

        return keys;
    }

    /**
     * The employee key is always wrapped for the employee's own public key. When employeeStatus()
     * is Admin, the company key and the admin private key are also wrapped for that key.
     */
    HashMap<String, String> getEmployeeKeyBundle() {

        // Whenever this map is non-empty it holds the same four names: employeeId, companyKey,
        // adminPrivateKey and employeeKey. For non-admins the middle two map to null.
        HashMap<String, String> keys = new HashMap<>();

        String employeeId = BayunUtils.SecureStorage.getString("server_employee_id").trim();
        String empPublicKey = BayunUtils.SecureStorage.getString("employeePublicKey").trim();

        // get the decrypted versions
        String empGroupKeyPlain = helper.getCompanyKey();
        String empKeyPlain = helper.getEmployeeKey();

        // encrypt the employee key using the employee's public key
        String empGroupKey = BayunCore.jsonCrypto.rsaEncrypt(empKeyPlain, empPublicKey);

        // An empty employee id or an empty wrapped employee key returns the empty map, whatever
        // the employee status.
        if (!employeeId.isEmpty() && !empGroupKey.isEmpty()) {

            // Admins also get the company key and the stored admin private key wrapped for their
            // own public key, so their one private key can unwrap all three values.
            if (BayunCore.employeeStatus() == BayunCore.BayunEmployeeStatusAdmin) {

                String adminKeyPlain = BayunUtils.SecureStorage.getString("adminPrivateKey");

                // 1. encrypt the company key with the employee's public key
                String finalCompKey = BayunCore.jsonCrypto.rsaEncrypt(empGroupKeyPlain, empPublicKey);

                // 2. encrypt the admin private key with the employee's public key
                String finalAdminKey = BayunCore.jsonCrypto.rsaEncrypt(adminKeyPlain, empPublicKey);

                // return keys only if all of them were created
                if (!finalAdminKey.isEmpty() && !finalCompKey.isEmpty() && !empGroupKey.isEmpty()) {

                    // All three wrapped values must be non-empty before anything is put, so a
                    // single empty result leaves the whole map empty.
                    keys.put("employeeId", employeeId);
                    keys.put("companyKey", finalCompKey);
                    keys.put("adminPrivateKey", finalAdminKey);
                    keys.put("employeeKey", empGroupKey);
                }
            } else {

                // Non-admins still get companyKey and adminPrivateKey, set to null, so the set of
                // keys matches the admin case.
                keys.put("employeeId", employeeId);
                keys.put("companyKey", null);
                keys.put("adminPrivateKey", null);
                keys.put("employeeKey", empGroupKey);
            }
        }

        return keys;
    }


    /**
     * Creates a pair with BayunUtils.generateKeyPair and stores both halves as base64 of their
     * encoded forms. Owner 0 goes under the admin names, 1 under the employee names and 2 under
     * the employee-app names; any other value does nothing. A second call for the same owner
     * replaces the stored pair.
     */
    void generateKeyPair(int keyOwner) {
        KeyPair keyPair;
        String privateKey, publicKey;
        if (keyOwner == 0) {
            // company
            keyPair = BayunUtils.generateKeyPair();
            // NO_WRAP keeps the base64 free of line breaks, so each stored key is a single line.
            privateKey = Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP).trim();
            publicKey = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP).trim();

            BayunUtils.SecureStorage.putString("adminPrivateKey", privateKey);
            BayunUtils.SecureStorage.putString("adminPublicKey", publicKey);

        } else if (keyOwner == 1) {
            // employee
            keyPair = BayunUtils.generateKeyPair();
            privateKey = Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP).trim();
            publicKey = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP).trim();

            BayunUtils.SecureStorage.putString("employeePrivateKey", privateKey);
            BayunUtils.SecureStorage.putString("employeePublicKey", publicKey);

        } else if (keyOwner == 2) {
            // employee app
            keyPair = BayunUtils.generateKeyPair();
            privateKey = Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP).trim();
            publicKey = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP).trim();

            // The employee-app private key is kept unencrypted here; getPublicKeys(2) later stores
            // an encrypted copy under emploeeAppPrivateKey.
            BayunUtils.SecureStorage.putString("employeeAppplainPrivateKey", privateKey);
            BayunUtils.SecureStorage.putString("emploeeAppPublicKey", publicKey);

        }
    }


    /**
     * Returns the owner's id and public key, or null when either is empty or the owner code is not
     * 0, 1 or 2. For owner 2 the map also carries the employee-app private key, encrypted with a
     * password-derived key, and it needs the stored plaintext app private key as well.
     */
    HashMap<String, String> getPublicKeys(int keyOwner) {

        String key = "";
        String id = "";
        if (keyOwner == 0) {
            // company
            key = BayunUtils.SecureStorage.getString("adminPublicKey").trim();
            id = BayunUtils.SecureStorage.getString("server_compnay_id").trim();

            // check that both the id and the key are available
            if (!id.isEmpty() && !key.isEmpty()) {
                HashMap<String, String> keys = new HashMap<>();
                keys.put("companyId", id);
                keys.put("publicKey", key);
                return keys;
            }
        } else if (keyOwner == 1) {
            // employee
            key = BayunUtils.SecureStorage.getString("employeePublicKey").trim();
            id = BayunUtils.SecureStorage.getString("server_employee_id").trim();

            // check that both the id and the key are available
            if (!id.isEmpty() && !key.isEmpty()) {
                HashMap<String, String> keys = new HashMap<>();
                keys.put("employeeId", id);
                keys.put("publicKey", key);
                return keys;
            }
        } else if (keyOwner == 2) {
            // employee app
            key = BayunUtils.SecureStorage.getString("emploeeAppPublicKey").trim();
            id = BayunUtils.SecureStorage.getString("server_employee_app_id").trim();

            String employeeAppPrivateKey = BayunUtils.SecureStorage.getString("employeeAppplainPrivateKey");

            if (!id.isEmpty() && !key.isEmpty() && !employeeAppPrivateKey.isEmpty()) {

                String salt = BayunUtils.SecureStorage.getString("emp_key_salt");
                String hashPassword = BayunUtils.SecureStorage.getString("key_password_hash");
                String employeeId = BayunUtils.SecureStorage.getString("server_employee_id");
                // The encryption key comes from BayunUtils.deriveKey over the stored password
                // hash, employee id and salt, so the output depends on all three stored values.
                String crpass = BayunUtils.deriveKey(hashPassword, employeeId, salt);

                // Encrypt value.
                String encypted = CryptoHelper.encryptToBase64(employeeAppPrivateKey, crpass);
                // The result is written before the emptiness check, so even an empty result
                // overwrites emploeeAppPrivateKey each time this point is reached.
                BayunUtils.SecureStorage.putString("emploeeAppPrivateKey", encypted);
                if (!encypted.isEmpty()) {
                    HashMap<String, String> keys = new HashMap<>();
                    keys.put("employeeAppId", id);
                    keys.put("privateKey", encypted);
                    keys.put("publicKey", key);
                    return keys;
                } else {
                    return null;
                }

            }
        }

        return null;
    }

}
