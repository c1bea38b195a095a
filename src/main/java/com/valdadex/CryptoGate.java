/*
 * Runs file, string and byte encryption and decryption only after making sure a key session is
 * usable. Every public method reads expiration_time from SecureStorage. When the stored companyKey
 * is empty, the time truncates to zero, or ExpirationChecker reports it invalid, the method first
 * calls BayunCore.authManager.fetchEmployeeKeys. It runs the operation once if that status equals
 * "Success" ignoring case, and otherwise throws a BayunException carrying the status. The private
 * helpers hand the bytes to BayunCore.jsonCrypto and report each finished operation to
 * BayunCore.syncScheduler, and methods without a policy argument use the stored default policy and
 * a null key id.
 */
package com.valdadex;

import android.util.Base64;

import com.valdadex.constants.RetrofitDefaults;
import com.valdadex.util.BayunException;
import com.valdadex.util.BayunUtils;
import com.valdadex.util.ExpirationChecker;

import java.io.UnsupportedEncodingException;

class CryptoGate {

    /**
     * Last status returned by fetchEmployeeKeys, shared by every method and overwritten on each
     * refresh; it becomes the exception message when it is not "Success".
     */
    private String sessionStatus = "";

    /**
     * Delegates with the stored default policy (0 when none is stored) and a null key id.
     */
    void encryptFile(String filePath) throws BayunException {
        int encrPolicy = BayunUtils.SecureStorage.getInt("default_encryption_policy", 0);
        encryptFileWithPolicy(filePath, encrPolicy, null);
    }

    void encryptFileWithPolicy(String filePath, int encrPolicy, String publicKeyId) throws BayunException {
        // A missing expiration_time falls back to RetrofitDefaults.defaultTimeout; the cast to
        // long drops any fraction, so a stored 0.9 becomes 0 and forces a refresh below.
        double expirationTime = BayunUtils.SecureStorage.getDouble("expiration_time", RetrofitDefaults.defaultTimeout.doubleValue());
        long timeLong = (long) expirationTime;
        // A refresh is forced when no company key is stored or the expiry is zero; otherwise the
        // expiry is checked first. Every path either runs encryptFileInternal exactly once or
        // throws.
        if (BayunUtils.SecureStorage.getString("companyKey").isEmpty() || 0 == timeLong) {
            sessionStatus = BayunCore.authManager.fetchEmployeeKeys();
            if (sessionStatus.equalsIgnoreCase("Success")) {
                encryptFileInternal(filePath, encrPolicy, publicKeyId);
            } else {
                throwError(sessionStatus);
            }
        } else {
            // An expired session gets a single refresh attempt; a failed refresh throws instead of
            // retrying.
            boolean isValid = ExpirationChecker.isSessionValid(timeLong);
            if (isValid) {
                encryptFileInternal(filePath, encrPolicy, publicKeyId);
            } else {
                sessionStatus = BayunCore.authManager.fetchEmployeeKeys();
                if (sessionStatus.equalsIgnoreCase("Success")) {
                    encryptFileInternal(filePath, encrPolicy, publicKeyId);
                } else {
                    throwError(sessionStatus);
                }
            }
        }
    }

    /**
     * Same session gate as encryptFileWithPolicy, ending in decryptFileInternal; no policy is
     * needed because the payload being decrypted records it.
     */
    void decryptFile(String filePath) throws BayunException {
        double expirationTime = BayunUtils.SecureStorage.getDouble("expiration_time", RetrofitDefaults.defaultTimeout.doubleValue());
        long timeLong = (long) expirationTime;
        if (BayunUtils.SecureStorage.getString("companyKey").isEmpty() || 0 == timeLong) {
            sessionStatus = BayunCore.authManager.fetchEmployeeKeys();
            if (sessionStatus.equalsIgnoreCase("Success")) {
                decryptFileInternal(filePath);
            } else {
                throwError(sessionStatus);
            }
        } else {
            boolean isValid = ExpirationChecker.isSessionValid(timeLong);
            if (isValid) {
                decryptFileInternal(filePath);
            } else {
                sessionStatus = BayunCore.authManager.fetchEmployeeKeys();
                if (sessionStatus.equalsIgnoreCase("Success")) {
                    decryptFileInternal(filePath);
                } else {
                    throwError(sessionStatus);
                }
            }
        }
    }

    /**
     * Uses the stored default policy (0 when absent) and a null key id.
     */
    String encryptString(String plaintextString) throws BayunException {
        int encrPolicy = BayunUtils.SecureStorage.getInt("default_encryption_policy", 0);
        return encryptStringWithPolicy(plaintextString, encrPolicy, null);
    }

    String encryptStringWithPolicy(String plaintextString, int encrPolicy, String publicKeyId) throws BayunException {
        // Every branch below either assigns this or throws through throwError, so the empty
        // placeholder is not returned after a failed refresh.
        String ciphertextString = "";
        double expirationTime = BayunUtils.SecureStorage.getDouble("expiration_time", RetrofitDefaults.defaultTimeout.doubleValue());
        long timeLong = (long) expirationTime;
        if (BayunUtils.SecureStorage.getString("companyKey").isEmpty() || 0 == timeLong) {
            sessionStatus = BayunCore.authManager.fetchEmployeeKeys();
            if (sessionStatus.equalsIgnoreCase("Success")) {
                ciphertextString = encryptStringInternal(plaintextString, encrPolicy, publicKeyId);
            } else {
                throwError(sessionStatus);
            }
        } else {
            boolean isValid = ExpirationChecker.isSessionValid(timeLong);
            if (isValid) {
                ciphertextString = encryptStringInternal(plaintextString, encrPolicy, publicKeyId);
            } else {
                sessionStatus = BayunCore.authManager.fetchEmployeeKeys();
                if (sessionStatus.equalsIgnoreCase("Success")) {
                    ciphertextString = encryptStringInternal(plaintextString, encrPolicy, publicKeyId);
                } else {
                    throwError(sessionStatus);
                }
            }
        }

        return ciphertextString;
    }

    /**
     * Gate identical to encryptStringWithPolicy; the result comes from decryptStringInternal, so
     * it can be empty when the payload decrypts to null.
     */
    String decryptString(String ciphertextString) throws BayunException {
        String plaintextString = "";
        double expirationTime = BayunUtils.SecureStorage.getDouble("expiration_time", RetrofitDefaults.defaultTimeout.doubleValue());
        long timeLong = (long) expirationTime;
        if (BayunUtils.SecureStorage.getString("companyKey").isEmpty() || 0 == timeLong) {
            sessionStatus = BayunCore.authManager.fetchEmployeeKeys();
            if (sessionStatus.equalsIgnoreCase("Success")) {
                plaintextString = decryptStringInternal(ciphertextString);
            } else {
                throwError(sessionStatus);
            }
        } else {
            boolean isValid = ExpirationChecker.isSessionValid(timeLong);
            if (isValid) {
                plaintextString = decryptStringInternal(ciphertextString);
            } else {
                sessionStatus = BayunCore.authManager.fetchEmployeeKeys();
                if (sessionStatus.equalsIgnoreCase("Success")) {
                    plaintextString = decryptStringInternal(ciphertextString);
                } else {
                    throwError(sessionStatus);
                }
            }
        }

        return plaintextString;
    }

    /**
     * Stored default policy, 0 when absent, with a null key id.
     */
    byte[] encryptBytes(byte[] plaintextBytes) throws BayunException {
        int encrPolicy = BayunUtils.SecureStorage.getInt("default_encryption_policy", 0);
        return encryptBytesWithPolicy(plaintextBytes, encrPolicy, null);
    }

    byte[] encryptBytesWithPolicy(byte[] plaintextBytes, int encrPolicy, String publicKeyId) throws BayunException {
        // Stays null only if no branch assigns it; a failed refresh throws before that point.
        byte[] ciphertextBytes = null;
        double expirationTime = BayunUtils.SecureStorage.getDouble("expiration_time", RetrofitDefaults.defaultTimeout.doubleValue());
        long timeLong = (long) expirationTime;
        if (BayunUtils.SecureStorage.getString("companyKey").isEmpty() || 0 == timeLong) {
            sessionStatus = BayunCore.authManager.fetchEmployeeKeys();
            if (sessionStatus.equalsIgnoreCase("Success")) {
                ciphertextBytes =  encryptBytesInternal(plaintextBytes, encrPolicy, publicKeyId);
            } else {
                throwError(sessionStatus);
            }
        } else {
            boolean isValid = ExpirationChecker.isSessionValid(timeLong);
            if (isValid) {
                ciphertextBytes =  encryptBytesInternal(plaintextBytes, encrPolicy, publicKeyId);
            } else {
                sessionStatus = BayunCore.authManager.fetchEmployeeKeys();
                if (sessionStatus.equalsIgnoreCase("Success")) {
                    ciphertextBytes =  encryptBytesInternal(plaintextBytes, encrPolicy, publicKeyId);
                } else {
                    throwError(sessionStatus);
                }
            }
        }

        return ciphertextBytes;
    }

    /**
     * Same gate as the other methods; unlike decryptStringInternal, decryptBytesInternal can
     * return null and still counts a decryption.
     */
    byte[] decryptBytes(byte[] ciphertextBytes) throws BayunException {
        byte[] plaintextBytes = null;
        double expirationTime = BayunUtils.SecureStorage.getDouble("expiration_time", RetrofitDefaults.defaultTimeout.doubleValue());
        long timeLong = (long) expirationTime;
        if (BayunUtils.SecureStorage.getString("companyKey").isEmpty() || 0 == timeLong) {
            sessionStatus = BayunCore.authManager.fetchEmployeeKeys();
            if (sessionStatus.equalsIgnoreCase("Success")) {
                plaintextBytes =  decryptBytesInternal(ciphertextBytes);
            } else {
                throwError(sessionStatus);
            }
        } else {
            boolean isValid = ExpirationChecker.isSessionValid(timeLong);
            if (isValid) {
                plaintextBytes =  decryptBytesInternal(ciphertextBytes);
            } else {
                sessionStatus = BayunCore.authManager.fetchEmployeeKeys();
                if (sessionStatus.equalsIgnoreCase("Success")) {
                    plaintextBytes =  decryptBytesInternal(ciphertextBytes);
                } else {
                    throwError(sessionStatus);
                }
            }
        }

        return plaintextBytes;
    }

//############################################# Private Methods ##########################################################

    private String encryptStringInternal(String plaintextString, int encrPolicy, String publicKeyId) throws BayunException {
        // Encodes the text as UTF-8, wraps it in an encrypted payload using the stored cipher mode
        // (0 when absent), and returns it as Base64 DEFAULT, which on Android inserts line breaks
        // into long output. A BayunException from encryptPayload keeps its own message, because
        // only the encoding exception is caught here.
        int cipherMode = BayunUtils.SecureStorage.getInt("default_encryption_mode", 0);
        String ciphertextString = "";
        try {
            byte[] plaintextBytes = plaintextString.getBytes("UTF-8");
            byte[] ciphertextBytes = BayunCore.jsonCrypto.encryptPayload(plaintextBytes, encrPolicy, cipherMode, publicKeyId);
            ciphertextString = Base64.encodeToString(ciphertextBytes, Base64.DEFAULT);

            // Counted only after encryption and Base64 encoding have both succeeded.
            BayunCore.syncScheduler.recordEncryption();
        } catch (UnsupportedEncodingException e) {
            throwError("BayunErrorSomethingWentWrong");
        }
        return ciphertextString;
    }

    private String decryptStringInternal(String ciphertextString) throws BayunException {
        String plaintextString = "";
        try {
            // The input is Base64 text decoded here; malformed Base64 makes Base64.decode throw
            // IllegalArgumentException, which is reported as BayunErrorSomethingWentWrong.
            byte[] ciphertextBytes = ciphertextString.getBytes("UTF-8");
            ciphertextBytes = Base64.decode(ciphertextBytes, Base64.DEFAULT);
            byte[] plaintextBytes = BayunCore.jsonCrypto.decryptPayload(ciphertextBytes);
            // A null result leaves the empty string and counts no decryption.
            if (null != plaintextBytes) {
                // Bytes that are not valid UTF-8 are not turned into a string; the original Base64
                // input is returned instead.
                if (BayunUtils.isValidUtf8(plaintextBytes)) {
                    plaintextString = new String(plaintextBytes, "UTF-8");
                } else {
                    plaintextString = ciphertextString;
                }

                BayunCore.syncScheduler.recordDecryption();
            }
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            throwError("BayunErrorSomethingWentWrong");
        }

        return plaintextString;
    }

    /**
     * Reads the whole file, encrypts it with the stored cipher mode, and writes the payload back
     * through BayunUtils.writeFile with the "upload" tag. Errors from readFile sit outside the try
     * and propagate unchanged, while an encryptPayload failure is replaced by the generic
     * BayunErrorSomethingWentWrong.
     */
    private void encryptFileInternal(String filePath, int encrPolicy, String publicKeyId) throws BayunException {
        int cipherMode = BayunUtils.SecureStorage.getInt("default_encryption_mode", 0);
        byte[] fileBytes = BayunUtils.readFile(filePath);
        try {
            byte[] encrBytes = BayunCore.jsonCrypto.encryptPayload(fileBytes, encrPolicy, cipherMode, publicKeyId);
            // With a null payload nothing is written and nothing is counted.
            if (null != encrBytes) {
                BayunUtils.writeFile(encrBytes, filePath, "upload");

                BayunCore.syncScheduler.recordEncryption();
            }
        } catch (BayunException e) {
            throwError("BayunErrorSomethingWentWrong");
        }
    }

    /**
     * Mirror of encryptFileInternal using the "download" tag. Since decryptPayload returns
     * unparseable input as is, bytes that are not a payload are handed back to writeFile
     * unchanged.
     */
    private void decryptFileInternal(String filePath) throws BayunException {
        byte[] fileBytes = BayunUtils.readFile(filePath);
        try {
            byte[] decrBytes = BayunCore.jsonCrypto.decryptPayload(fileBytes);
            if (null != decrBytes) {
                BayunUtils.writeFile(decrBytes, filePath, "download");

                BayunCore.syncScheduler.recordDecryption();
            }
        } catch (BayunException e) {
            throwError("BayunErrorSomethingWentWrong");
        }
    }

    /**
     * Counts an encryption whenever encryptPayload returns, even when it returned an empty array
     * after a serialization failure.
     */
    private byte[] encryptBytesInternal(byte[] plaintextBytes, int encrPolicy, String publicKeyId) throws BayunException {
        int cipherMode = BayunUtils.SecureStorage.getInt("default_encryption_mode", 0);
        byte[] ciphertextBytes = null;
        try {
            ciphertextBytes = BayunCore.jsonCrypto.encryptPayload(plaintextBytes, encrPolicy, cipherMode, publicKeyId);

            BayunCore.syncScheduler.recordEncryption();
        } catch (BayunException e) {
            throwError("BayunErrorSomethingWentWrong");
        }
        return ciphertextBytes;
    }

    /**
     * Counts a decryption whenever decryptPayload returns, including a null result or unparseable
     * input passed back unchanged; a BayunException becomes the generic error.
     */
    private byte[] decryptBytesInternal(byte[] ciphertextBytes) throws BayunException {
        byte[] plaintextBytes = null;
        try {
            plaintextBytes = BayunCore.jsonCrypto.decryptPayload(ciphertextBytes);

            BayunCore.syncScheduler.recordDecryption();
        } catch (BayunException e) {
            throwError("BayunErrorSomethingWentWrong");
        }
        return plaintextBytes;
    }

    /**
     * Always throws, so a branch that calls it never falls through to a result.
     */
    private void throwError(String errorMessage) throws BayunException {
        throw new BayunException(errorMessage);
    }
}
