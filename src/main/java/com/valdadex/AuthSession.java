/*
 * Manages an employee's sign-in session against the remote API and keeps the resulting secrets in
 * BayunUtils.SecureStorage. authenticate starts LoginTask, which fetches salts and hashes the
 * password in the background. requestAuthentication then posts those hashes, stores the server's
 * reply and takes one of three paths: it asks for a passphrase, it decrypts the stored keys
 * through checkCredentials and fetchEmployeeKeys, or it builds new key material and links the app.
 * initialize must run first, because every other path reads the preferences-backed storage and the
 * static keyStorage it creates. Group operations and the public key lookup run as AsyncTasks that
 * report through Handler.Callback, with any error passed as a name under the BayunError bundle
 * key.
 */
package com.valdadex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.valdadex.credentials.BasicBayunCredentials;
import com.valdadex.http.BayunApi;
import com.valdadex.http.RetrofitClients;
import com.valdadex.http.model.ErrorInfo;
import com.valdadex.constants.RetrofitDefaults;
import com.valdadex.util.BayunUtils;
import com.valdadex.util.ExpirationChecker;
import com.valdadex.util.KeyStorage;
import com.valdadex.util.SaltGenerator;
import com.valdadex.util.SharedPrefsStorage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Holds the state of one sign-in: the credentials given to authenticate, the activity used for
 * dialogs and device identifiers, the passphrase dialog, and the main-thread handler that carries
 * the pending token refresh.
 */
class AuthSession {
    /**
     * Set by authenticate before LoginTask starts; LoginTask reads company name, employee id and
     * app id from it on its background thread instead of receiving them as parameters.
     */
    private BasicBayunCredentials credentials;
    /**
     * Created lazily by scheduleTokenRefresh on the main looper and null until the first refresh
     * is scheduled, which is why cancelRefresh checks it first.
     */
    private Handler refreshHandler = null;
    /**
     * Kept so dismissDialog can close the dialog later from the button handlers.
     */
    private AlertDialog passphraseDialog;
    /**
     * Set by authenticate; buildDeviceInfo reads its content resolver and showPassphraseDialog
     * builds the dialog on it, so both depend on authenticate having run first.
     */
    private Activity activity;
    /**
     * Static, and created only in initialize; it receives the decrypted company, employee and
     * group keys.
     */
    private static KeyStorage keyStorage;
    /**
     * The same runnable instance is posted and removed each time, so removeCallbacks in
     * scheduleTokenRefresh and cancelRefresh finds the one pending refresh.
     */
    private Runnable refreshRunnable = CoreTaskRunnable.getInstance();

    /**
     * This method is for initializing the instance of the wrapper
     */
    static void initialize(Context context) {
        // Replaces every shared BayunCore instance, authManager included, so calling this again
        // starts from fresh objects.
        BayunCore.appContext = context;
        BayunCore.authManager = new AuthSession();
        BayunCore.syncScheduler = new SyncScheduler();
        BayunCore.fileCrypto = new CryptoGate();
        BayunCore.jsonCrypto = new CryptoHelper();
        BayunCore.groupManager = new GroupManager();

        // All persisted session data lives in the private preferences file named BayunSDK, wrapped
        // as BayunUtils.SecureStorage; the rest of the class reads and writes state only through
        // that wrapper.
        SharedPreferences preferences = BayunCore.appContext.getSharedPreferences("BayunSDK", Context.MODE_PRIVATE);
        BayunUtils.SecureStorage = new SharedPrefsStorage(preferences);
        keyStorage = new KeyStorage();

    }

    /*
    * This method is used for the normal authentication
    * */
    void authenticate(Activity act, BasicBayunCredentials credentials, final Handler.Callback passphraseSuccess,
                      final Handler.Callback firstSuccess, final Handler.Callback failure) {
        // Rejects a null or empty company name, employee id or password before any field changes,
        // so a rejected call leaves the earlier credentials and activity in place.
        if (credentials.getCompanyName() == null || credentials.getCompanyName().isEmpty()
                || credentials.getEmployeeId() == null || credentials.getEmployeeId().isEmpty()
                || credentials.getPassword() == null || credentials.getPassword().isEmpty()) {
            reportError("BayunErrorCredentialsCannotBeNull", failure);
            return;
        }
        // Stored on the instance because LoginTask reads it from the background thread.
        this.credentials = credentials;
        // LoginTask receives this wrapper in the success slot, so the first-success path runs
        // through the ForwardingCallback built around firstSuccess rather than through
        // firstSuccess directly.
        Handler.Callback callback = ForwardingCallback.create(this, firstSuccess);
        this.activity = act;
        String password = credentials.getPassword();
        // The argument order is fixed: LoginTask reads password, passphrase callback, success
        // callback and failure callback from positions 0 to 3.
        new LoginTask().execute(password, passphraseSuccess, callback, failure);
    }

    /**
     * Authenticating with passphrase if passphrase has set.
     * @param passphrase Backup or Authenticated Passphrase by User
     * @param success Callback success result
     * @param failure Callback failure result
     */
    void authenticateWithPassphrase(String passphrase, Handler.Callback success, Handler.Callback failure) {
        // A null passphrase is reported at once; an empty one still goes on to hashing, though the
        // dialog path filters out empty input before reaching here.
        if (passphrase != null) {
            new PassphraseHashTask().execute(passphrase, success, failure);
        } else {
            reportError("BayunErrorPassphraseCannotBeNull", failure);
        }
    }


    /**
     * Method to change password of registered user
     * @param oldPassword Old password of User
     * @param newPassword New Password of User
     * @param success Callback success result
     * @param failure Callback failure result
     */
    void changeAuthPassword(String oldPassword, String newPassword, Handler.Callback success, Handler.Callback failure) {
        // Hashing runs off the main thread in PassphraseSaltTask, whose onPostExecute then sends
        // the change through updateAuthPassword.
        new PassphraseSaltTask().execute(oldPassword, newPassword, success, failure);
    }

    /**
     * Method to logout/deauthenticate a registered user
     */
    void deauthenticate() {
        // A non-empty reason makes syncStatistics clear all stored data once the post completes,
        // on success and on failure alike, so local session data is removed only after that
        // network round trip.
        syncStatistics("deauthenticate");
        // Stops the periodic sync and drops the pending token refresh so neither runs after
        // sign-out.
        BayunCore.syncScheduler.cancelSync();
        cancelRefresh();

    }

    /**
     * Scheduling token refresh for user
     */
    private void scheduleTokenRefresh() {
        // expiration_time is treated as epoch milliseconds because it is compared with
        // currentTimeMillis; when nothing was stored, RetrofitDefaults.defaultTimeout is used.
        double expirationTime = BayunUtils.SecureStorage.getDouble("expiration_time", RetrofitDefaults.defaultTimeout);
        long currentTime = System.currentTimeMillis();
        // The refresh fires 15 seconds before expiry: an expiry 60000 ms ahead gives a delay of
        // 60000 - 15000 = 45000 ms.
        long timeLeftUntilRefresh = ((long) expirationTime - currentTime) - (15 * 1000);

        // Only one refresh is pending at a time: when a handler exists, its posted runnable is
        // removed before a new handler posts it again. Repeated calls from fetchEmployeeKeys
        // therefore reschedule instead of stacking.
        if (refreshHandler == null) {
            refreshHandler = new Handler(Looper.getMainLooper());
            refreshHandler.postDelayed(refreshRunnable, timeLeftUntilRefresh);
        } else {
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler = new Handler(Looper.getMainLooper());
            refreshHandler.postDelayed(refreshRunnable, timeLeftUntilRefresh);
        }
    }

    /**
     * Method to authenticate a user, API call: AUTHENTICATE
     * @param companyName Name of the Company
     * @param companyEmployeeId Employee ID 
     * @param appId Application ID
     * @param authPasswordHash Hash of user Password with authentication salt
     * @param employeeAuthSalt Authentication salt value
     * @param employeeKeySalt Key salt value
     * @param passphraseSuccess Passphrase Callback success result
     * @param firstSuccess Callback success result
     * @param failure Callback failure result
     */
    private void requestAuthentication(final String companyName, final String companyEmployeeId, final String appId,
                                       String authPasswordHash, String employeeAuthSalt, String employeeKeySalt,
                                       final Handler.Callback passphraseSuccess, final Handler.Callback firstSuccess,
                                       final Handler.Callback failure) {
        // Uses the default adapter, as do the other calls made before an auth token is stored (the
        // salt lookup and fetchAuthToken); later calls use the auth adapter.
        BayunApi api = RetrofitClients.getDefaultAdapter().create(BayunApi.class);
        // The device details travel nested inside the request under deviceInfoRequest.
        HashMap<String, String> deviceInfoRequest = buildDeviceInfo();
        HashMap<String, Object> map = new HashMap<>();
        map.put("appId", appId);
        map.put("authPasswordHash", authPasswordHash);
        map.put("companyEmployeeId", companyEmployeeId);
        map.put("companyName", companyName);
        map.put("employeeAuthSalt", employeeAuthSalt);
        map.put("employeeKeySalt", employeeKeySalt);
        map.put("deviceInfoRequest", deviceInfoRequest);
        // The reply is a flat string map, so every flag below is parsed with Boolean.parseBoolean,
        // and a missing flag reads as false.
        api.authenticate(map, new Callback<HashMap<String, String>>() {

            @Override
            public void success(HashMap<String, String> map, Response response) {
                boolean isAppLinked, isFirstUser;
                if (map != null) {
                    // Identity and server ids are persisted first, because checkCredentials,
                    // verifyPassphrase and fetchEmployeeKeys read them back from storage, not from
                    // this map.
                    BayunUtils.SecureStorage.putString("company_name", companyName);
                    BayunUtils.SecureStorage.putString("employee_id", companyEmployeeId);
                    BayunUtils.SecureStorage.putString("auth_token", map.get("authToken"));
                    BayunUtils.SecureStorage.putString("server_employee_id", map.get("employeeId"));
                    BayunUtils.SecureStorage.putString("server_user_id", map.get("userId"));
                    BayunUtils.SecureStorage.putString("server_employee_app_id", map.get("employeeAppId"));
                    BayunUtils.SecureStorage.putString("server_compnay_id", map.get("companyId"));
                    BayunUtils.SecureStorage.putString("app_id", appId);
                    BayunUtils.SecureStorage.putBoolean("passphrase_active", Boolean.parseBoolean(map.get("isPassphraseActive")));
                    BayunUtils.SecureStorage.putString("employee_app_id", map.get("employeeAppId"));
                    BayunUtils.SecureStorage.putBoolean("is_encryption_enabled", Boolean.parseBoolean(map.get("encryptionStatus")));
                    BayunUtils.SecureStorage.putString("adminPublicKey", map.get("adminPublicKey"));
                    // Maps the status text to an integer code stored under employee_status, which
                    // getEmployeeStatus and isActive read.
                    saveEmployeeStatus(map.get("employeeStatus"));

                    // Token expiry and stats sync time are written only when present, so a reply
                    // without them keeps any earlier stored values.
                    if (map.get("tokenExpiry") != null) {
                        BayunUtils.SecureStorage.putDouble("auth_expiration_time",
                                Double.valueOf(map.get("tokenExpiry")));
                    }

                    if (map.get("statsSyncTime") != null) {
                        BayunUtils.SecureStorage.putDouble("synctime", Double.valueOf(map.get("statsSyncTime")));
                    }

                    // The encrypted private keys are stored as received; checkCredentials decrypts
                    // them, and the passphrase path reads them back from storage.
                    String encryptedAppKey = map.get("employeeAppPrivateKey");
                    String encryptedUserKey = map.get("userPrivateKey");
                    if (encryptedAppKey != null) {
                        BayunUtils.SecureStorage.putString("emploeeAppPrivateKey", encryptedAppKey);
                    }

                    if (encryptedUserKey != null) {
                        BayunUtils.SecureStorage.putString("user_privateKey", encryptedUserKey);
                    }

                    // The ghost employee public key is kept only for the first user, because
                    // buildKeyRequest encrypts the new company key with it.
                    isFirstUser = Boolean.parseBoolean(map.get("isFirstUser"));

                    if (isFirstUser) {
                        BayunUtils.SecureStorage.putString("ghostEmployeePublicKey", map.get("ghostEmployeePublicKey"));
                    }

                    // Mode and policy are saved only for non-empty values, and the save methods
                    // ignore values they do not list.
                    String encryptModeValue = map.get("defaultEncryptionMode");
                    if (!encryptModeValue.isEmpty()) {
                        saveEncryptionMode(encryptModeValue);
                    }


                    String encryptPolicyValue = map.get("defaultEncryptionPolicy");
                    if (!encryptPolicyValue.isEmpty()) {
                        saveEncryptionPolicy(encryptPolicyValue);
                    }


                    // There are three outcomes. With an active passphrase, the caller's passphrase
                    // callback runs or, if there is none, a dialog asks for the passphrase. With a
                    // stored encrypted app key, the keys are decrypted now. Otherwise new key
                    // material is built and posted to link the app.
                    if (map.get("isPassphraseActive") != null && Boolean.parseBoolean(map.get("isPassphraseActive"))) {
                        if (passphraseSuccess != null) {
                            // Gets a null message, and nothing further happens here; the flow
                            // continues only when authenticateWithPassphrase is called.
                            passphraseSuccess.handleMessage(null);
                        } else {
                            // Uses the activity saved by authenticate; firstSuccess and failure
                            // are handed on to the dialog buttons.
                            showPassphraseDialog(firstSuccess, failure, activity);
                        }
                    } else {
                        if (encryptedAppKey != null && !encryptedAppKey.isEmpty()) {
                            // firstSuccess runs only when every supplied key decrypts and
                            // fetchEmployeeKeys returns Success; checkCredentials reports any
                            // failure itself.
                            if (checkCredentials(encryptedAppKey, encryptedUserKey, failure)) {
                                if (firstSuccess != null) {
                                    firstSuccess.handleMessage(null);
                                }
                            }
                        } else {
                            // Re-reads both flags from the reply; a first user makes
                            // buildKeyRequest add a new company key, an admin key pair and a
                            // company lockbox.
                            isAppLinked = Boolean.parseBoolean(map.get("isAppLinked"));
                            isFirstUser = Boolean.parseBoolean(map.get("isFirstUser"));
                            HashMap<String, Object> params = buildKeyRequest(isAppLinked, isFirstUser);
                            linkAppIfNeeded(Boolean.parseBoolean(map.get("isAppLinked")), params, firstSuccess, failure);
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError e) {
                // Turns the Retrofit error into an error name through toErrorMessage before
                // calling failure.
                reportError(e, failure);
            }
        });
    }

    /**
     * Method to check for credentials of a user
     * @param encryptedAppKey Encrypted employee app private key
     * @param encryptedUserKey Encrypted user private key
     * @param failureCallback Callback for failure
     * @return true or false on successful matching of keys
     */
    private boolean checkCredentials(String encryptedAppKey, String encryptedUserKey, Handler.Callback failureCallback) {
        // Each supplied key is decrypted with a hash, salt and id read from storage; a null or
        // empty encrypted key is skipped rather than treated as an error.
        String appPrivateKey;
        String userPrivateKey;

        if (!(encryptedAppKey == null || encryptedAppKey.isEmpty())) {
            // The app key is unlocked with the password key hash, the employee key salt and the
            // server employee id, all written during login and authentication.
            String keyHash = BayunUtils.SecureStorage.getString("key_password_hash");
            String encKeySalt = BayunUtils.SecureStorage.getString("emp_key_salt");
            String empId = BayunUtils.SecureStorage.getString("server_employee_id");

            appPrivateKey = BayunCore.jsonCrypto.decryptPrivateKey(encryptedAppKey, keyHash, encKeySalt, empId);

            // A null or empty decryption result is reported as BayunErrorAuthenticationFailed and
            // stops before any plain key is stored.
            if (appPrivateKey == null || appPrivateKey.isEmpty()) {
                reportError("BayunErrorAuthenticationFailed", failureCallback);
                return false;
            }

            // Stored in plain form because fetchEmployeeKeys and PassphraseSaltTask read it back
            // from storage.
            BayunUtils.SecureStorage.putString("employeeAppplainPrivateKey", appPrivateKey);
        }

        if (!(encryptedUserKey == null || encryptedUserKey.isEmpty())) {
            // The user key uses passphrase_hash, which PassphraseHashTask stores before
            // verifyPassphrase calls this method, so on the passphrase path that hash belongs to
            // the passphrase just entered.
            String passphraseHash = BayunUtils.SecureStorage.getString("passphrase_hash");
            String encKeySalt = BayunUtils.SecureStorage.getString("user_key_salt");
            String empId = BayunUtils.SecureStorage.getString("server_user_id");

            userPrivateKey = BayunCore.jsonCrypto.decryptPrivateKey(encryptedUserKey, passphraseHash, encKeySalt, empId);

            if (userPrivateKey == null || userPrivateKey.isEmpty()) {
                reportError("BayunErrorAuthenticationFailed", failureCallback);
                return false;
            }

            BayunUtils.SecureStorage.putString("userPlainPrivateKey", userPrivateKey);
        }

        // Stays null when the employee is not active, so that case reports a null error name and
        // returns false.
        String response = null;

        if (BayunCore.isEmployeeActive()) {
            response = this.fetchEmployeeKeys();
        }

        // Only the word Success, ignoring case, counts. Any other string from fetchEmployeeKeys is
        // passed on as the error name, including the empty string it returns after starting a
        // re-authentication.
        if ("Success".equalsIgnoreCase(response)) {
            return true;
        } else {
            reportError(response, failureCallback);
            return false;
        }
    }

    /**
     * Method to update the authentication password of a user
     * @param oldAppKey Old authentication password hash
     * @param newAppKey New key password hash
     * @param hash New authentication password hash
     * @param encPrivateKey Encrypted Private Key
     * @param success Onsuccess callback
     * @param failure OnFailure callback
     */
    private void updateAuthPassword(final String oldAppKey, final String newAppKey, final String hash, final String encPrivateKey,
                                    final Handler.Callback success, final Handler.Callback failure) {
        // Uses the auth adapter, as every call made after a token is stored does.
        BayunApi clientAuthApi = RetrofitClients.getAuthAdapter().create(BayunApi.class);
        HashMap<String, String> request = new HashMap<>();
        // The server receives the old and new auth hashes together with the app private key
        // re-encrypted under the new key hash.
        request.put("encryptedEmployeeAppPrivateKey", encPrivateKey);
        request.put("newAuthPasswordHash", hash);
        request.put("oldAuthPasswordHash", oldAppKey);

        clientAuthApi.changePassword(request, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement isSuccess, Response response) {
                JsonObject jObject = (JsonObject) isSuccess;
                JsonElement sucessValue = jObject.get("success");
                String sucessValue1 = sucessValue.getAsString();
                // Local hashes and the encrypted key are replaced only after the server reports
                // success, so a failed change leaves the stored data matching the old password.
                if (sucessValue1.equalsIgnoreCase("true")) {
                    BayunUtils.SecureStorage.putString("key_password_hash", newAppKey);
                    BayunUtils.SecureStorage.putString("auth_password_hash", hash);
                    BayunUtils.SecureStorage.putString("emploeeAppPrivateKey", encPrivateKey);


                    if (success != null) {
                        success.handleMessage(null);
                    }


                } else {
                    reportError("BayunErrorSomethingWentWrong", failure);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                reportError(error, failure);
            }
        });
    }

    /**
     * Method to validating passphrase
     * @param hash Hash value of passphrase
     * @param success Callback success result
     * @param failure Callback failure result
     */
    private void verifyPassphrase(String hash, final Handler.Callback success, final Handler.Callback failure) {
        // The passphrase auth hash is checked against the server user id stored during
        // authentication.
        String userId = BayunUtils.SecureStorage.getString("server_user_id");
        BayunApi clientAuthApi = RetrofitClients.getAuthAdapter().create(BayunApi.class);

        HashMap<String, String> request = new HashMap<>();
        request.put("authPassphraseHash", hash);
        request.put("userId", userId);

        clientAuthApi.validatePassphrase(request, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // A passing server check is not enough: the stored encrypted keys must also
                // decrypt, and fetchEmployeeKeys must succeed, before the body is examined.
                String encryptedAppKey = BayunUtils.SecureStorage.getString("emploeeAppPrivateKey");
                String encryptedUserKey = BayunUtils.SecureStorage.getString("user_privateKey");
                if (checkCredentials(encryptedAppKey, encryptedUserKey, failure)) {
                    StringBuilder sb = new StringBuilder();
                    try {
                        // The reply body is read line by line, and read errors are printed,
                        // keeping whatever text was read so far.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
                        try {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // An empty body is reported as an invalid passphrase even though the call
                    // succeeded; any non-empty body counts as success.
                    if (sb.toString().isEmpty()) {
                        reportError("BayunErrorInvalidPassphrase", failure);
                    } else {
                        if (success != null) {
                            success.handleMessage(null);
                        }
                    }

                } else {
                    reportError("BayunErrorSomethingWentWrong", failure);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                reportError(error, failure);
            }
        });
    }

    /**
     * Fetching employee keys
     * @return Success or any error message
     */
    String fetchEmployeeKeys() {
        // Returns an error name or Success instead of calling back, and runs the lockbox request
        // synchronously on the calling thread.
        String response = "";
        String employeeAppId = BayunUtils.SecureStorage.getString("employee_app_id");
        BayunApi clientAuthApi = RetrofitClients.getAuthAdapter().create(BayunApi.class);
        String appKey = BayunUtils.SecureStorage.getString("employeeAppplainPrivateKey");
        String cmpName = BayunUtils.SecureStorage.getString("company_name");
        String empId = BayunUtils.SecureStorage.getString("employee_id");
        // auth_expiration_time comes from tokenExpiry in the authentication reply; a missing value
        // falls back to RetrofitDefaults.defaultTimeout.
        long authExpir = (long) BayunUtils.SecureStorage.getDouble("auth_expiration_time", RetrofitDefaults.defaultTimeout);

        // Permits every operation under StrictMode for the current thread, so the blocking request
        // below is not rejected when this runs on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Without a decrypted app key nothing below can be unlocked, so this returns
        // BayunErrorUserInActive before any request.
        if (appKey == null || appKey.isEmpty()) {
            response = "BayunErrorUserInActive";
            return response;
        }

        HashMap<String, Object> employeeKeys = null;
        try {
            // While ExpirationChecker reports the token as valid, the lockbox is fetched;
            // otherwise the stored hashes are used to authenticate again.
            if (ExpirationChecker.isSessionValid(authExpir)) {
                employeeKeys = clientAuthApi.getEmployeeLockBox(employeeAppId);
                String appPrivateKey = BayunUtils.SecureStorage.getString("employeeAppplainPrivateKey");
                String userPrivateKey = BayunUtils.SecureStorage.getString("userPlainPrivateKey");
                if (employeeKeys != null) {
                    // The status is saved first, so Registered or Cancelled employees, who receive
                    // no keys, still have their status recorded.
                    String status = (String) employeeKeys.get("employeeStatus");
                    saveEmployeeStatus(status);

                    if (!status.equalsIgnoreCase("Registered")
                            && !status.equalsIgnoreCase("Cancelled")) {

                        if (employeeKeys.get("employeePublicKey") != null) {
                            BayunUtils.SecureStorage.putString("employeePublicKey", (String) employeeKeys.get("employeePublicKey"));
                        }

                        String employeePlainKey = null;
                        if (employeeKeys.get("employeePrivateKey") != null) {
                            // The employee private key is wrapped once with the app key when the
                            // stored user key is empty, and twice otherwise: the user key removes
                            // the outer layer, then the app key removes the inner one.
                            if (userPrivateKey.isEmpty()) {
                                employeePlainKey = BayunCore.jsonCrypto.rsaDecrypt((String) employeeKeys.get("employeePrivateKey"), appPrivateKey);
                            } else {
                                String employeePrivateKey = (String) employeeKeys.get("employeePrivateKey");
                                String decryptedData = BayunCore.jsonCrypto.rsaDecrypt(employeePrivateKey, userPrivateKey);
                                employeePlainKey = BayunCore.jsonCrypto.rsaDecrypt(decryptedData, appPrivateKey);
                            }

                            BayunUtils.SecureStorage.putString("employeePrivateKey", employeePlainKey);
                        }

                        // Admin, company and employee keys are each wrapped with the employee
                        // private key, so each is skipped when that key was not in the reply.
                        if (employeeKeys.get("adminPrivateKey") != null && employeePlainKey != null) {
                            String adminPrivateKey = BayunCore.jsonCrypto.rsaDecrypt((String) employeeKeys.get("adminPrivateKey"), employeePlainKey);
                            BayunUtils.SecureStorage.putString("adminPrivateKey", adminPrivateKey);
                        }

                        if (employeeKeys.get("companyKey") != null && employeePlainKey != null) {
                            String cmpKey = BayunCore.jsonCrypto.rsaDecrypt((String) employeeKeys.get("companyKey"), employeePlainKey);
                            keyStorage.setCompanyKey(cmpKey);
                        }

                        if (employeeKeys.get("employeeKey") != null && employeePlainKey != null) {
                            String empKey = BayunCore.jsonCrypto.rsaDecrypt((String) employeeKeys.get("employeeKey"), employeePlainKey);
                            keyStorage.setEmployeeKey(empKey);
                        }

                        // A zero expiry leaves the stored expiration_time unchanged, and the
                        // refresh below is rescheduled from whatever value is stored.
                        if (((Double) employeeKeys.get("expiry")) != 0.0) {
                            BayunUtils.SecureStorage.putDouble("expiration_time", ((Double) employeeKeys.get("expiry")));
                        }
                        scheduleTokenRefresh();
                        response = "Success";

                    } else {
                        response = "BayunErrorUserInActive";
                    }

                } else {
                    response = "BayunErrorAccessDenied";
                }
            } else {
                // Re-authenticates with the stored hashes and salts. On success fetchAuthToken
                // calls this method again, while this call returns the empty string.
                String hashValue = BayunUtils.SecureStorage.getString("auth_password_hash");
                String encAuthSalt = BayunUtils.SecureStorage.getString("emp_auth_salt");
                String encKeySalt = BayunUtils.SecureStorage.getString("emp_key_salt");
                String appId = BayunUtils.SecureStorage.getString("app_id");
                fetchAuthToken(cmpName, empId, appId, hashValue, encAuthSalt, encKeySalt);
            }
        } catch (RetrofitError error) {
            // Any Retrofit failure yields an error name. Only when a response exists is the name
            // chosen by status code and the cached company key and expiration_time reset: status
            // -1009 gives BayunErrorInternetConnection, and 500 gives
            // BayunErrorSomethingWentWrong.
            response = "BayunErrorSomethingWentWrong";
            if (error.getResponse() != null) {
                int statusCode = error.getResponse().getStatus();
                switch (statusCode) {
                    case -1009:
                        response = "BayunErrorInternetConnection";
                        break;
                    case -1001:
                        response = "BayunErrorRequestTimeOut";
                        break;
                    default:
                        response = "BayunErrorSomethingWentWrong";
                        break;
                }
                keyStorage.setCompanyKey("");
                BayunUtils.SecureStorage.putDouble("expiration_time", RetrofitDefaults.defaultTimeout);
            }
            return response;
        }
        return response;
    }

    /**
     * Method to sync stats used the user
     * @param reason empty for a regular sync; a non-empty value clears the stored data instead of taking the sent counts off the counters
     */
    void syncStatistics(final String reason) {
        // The counts are captured as strings before the request, so the success handler subtracts
        // exactly what was sent.
        String encryptCountStr = String.valueOf(BayunUtils.SecureStorage.getInt("EncryptionCount", 0));
        String decryptCountStr = String.valueOf(BayunUtils.SecureStorage.getInt("DecryptionCount", 0));
        String operationTimeJson = BayunUtils.SecureStorage.getString("StatisticsOperationTime");
        String timeSync;

        BayunApi clientAuthApi = RetrofitClients.getAuthAdapter().create(BayunApi.class);

        final long currentTime = System.currentTimeMillis();

        // With no stored operation time, the current time is sent in its place.
        if (operationTimeJson.equalsIgnoreCase("")) {
            timeSync = String.valueOf(currentTime);
        } else {
            timeSync = operationTimeJson;
        }

        clientAuthApi.postEmployeeStatistics(encryptCountStr, decryptCountStr, timeSync, new Callback<Response>() {
            @Override
            public void success(Response result, Response response2) {
                // An empty reason means a regular sync: each counter drops by the amount sent,
                // floored at zero, so uses counted while the request was in flight survive. For
                // example, with 5 sent and the counter now at 7, it becomes 2. A non-empty or null
                // reason clears all storage instead.
                if (reason != null && reason.isEmpty()) {
                    BayunUtils.SecureStorage.putLong("last_stats_sync_time", currentTime);
                    BayunUtils.SecureStorage.putInt("EncryptionCount", Math.max(0, BayunUtils.SecureStorage.getInt("EncryptionCount", 0) - Integer.parseInt(encryptCountStr)));
                    BayunUtils.SecureStorage.putInt("DecryptionCount", Math.max(0, BayunUtils.SecureStorage.getInt("DecryptionCount", 0) - Integer.parseInt(decryptCountStr)));
                } else {
                    BayunUtils.SecureStorage.clear();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure, storage is cleared only for a non-empty reason, so a regular sync
                // keeps its counts for the next attempt.
                if (reason != null && !reason.isEmpty()) {
                    BayunUtils.SecureStorage.clear();
                }

                // Rethrows the cause only to sort it by type: every Exception is swallowed, and
                // only other Throwables are printed.
                try {
                    throw error.getCause();
                } catch (UnknownHostException unknownHostException) {
                    // ignored
                } catch (SSLHandshakeException sslHandshakeException) {
                    // ignored
                } catch (Exception e) {
                    // ignored
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

            }
        });
    }


    /**
     * Fetching Auth Token for a user
     * @param companyName Name of the company
     * @param companyEmployeeId Employees ID
     * @param appId App ID of the company
     * @param authPasswordHash Hash of authentication Password
     * @param employeeAuthSalt Auth salt value
     * @param employeeKeySalt Key salt value
     */
    private void fetchAuthToken(String companyName, String companyEmployeeId, String appId, String authPasswordHash,
                                String employeeAuthSalt, String employeeKeySalt) {

        // Sends the same request as requestAuthentication, but on success refreshes only the
        // token, status, expiry and ghost key before fetching keys again.
        BayunApi api = RetrofitClients.getDefaultAdapter().create(BayunApi.class);

        HashMap<String, String> deviceInfoRequest = buildDeviceInfo();
        HashMap<String, Object> map = new HashMap<>();
        map.put("appId", appId);
        map.put("authPasswordHash", authPasswordHash);
        map.put("companyEmployeeId", companyEmployeeId);
        map.put("companyName", companyName);
        map.put("employeeAuthSalt", employeeAuthSalt);
        map.put("employeeKeySalt", employeeKeySalt);
        map.put("deviceInfoRequest", deviceInfoRequest);


        api.authenticate(map, new Callback<HashMap<String, String>>() {
            @Override
            public void success(HashMap<String, String> map, Response response) {
                if (map != null) {
                    BayunUtils.SecureStorage.putString("auth_token", map.get("authToken"));
                    saveEmployeeStatus(map.get("employeeStatus"));

                    BayunUtils.SecureStorage.putDouble("auth_expiration_time",
                            Double.valueOf(map.get("tokenExpiry")));

                    BayunUtils.SecureStorage.putString("ghostEmployeePublicKey", map.get("ghostEmployeePublicKey"));
                    // Starts the lockbox fetch again; its result string goes nowhere, but on
                    // success it stores the keys and schedules the next refresh.
                    fetchEmployeeKeys();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 403) {

                }
            }
        });
    }


    /**
     * linking app if needed
     * @param isAppLinked if app is already linked
     * @param map Request parameters
     * @param success OnSuccess callback
     * @param failure OnFailure callback
     */
    private void linkAppIfNeeded(final boolean isAppLinked, HashMap<String, Object> map, final Handler.Callback success, final Handler.Callback failure) {
        // The key data is posted in every case; the isAppLinked flag from the authentication reply
        // then decides between reporting BayunErrorAppNotLinked and calling success.
        BayunApi clientAuthApi = RetrofitClients.getAuthAdapter().create(BayunApi.class);
        clientAuthApi.postEmployeeData(map, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                if (!isAppLinked) {
                    if (failure != null) {
                        reportError("BayunErrorAppNotLinked", failure);
                    }
                } else {
                    if (success != null) {
                        success.handleMessage(null);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                reportError(error, failure);
            }
        });

    }


    /**
     * Fetching public key of an employee
     */
    void fetchEmployeePublicKey(String companyEmployeeId, String companyName, Handler.Callback onSuccess, Handler.Callback onFailure) {
        // Arguments go in the order PublicKeyTask reads them: employee id, company name, success,
        // failure.
        new PublicKeyTask().execute(companyEmployeeId, companyName, onSuccess, onFailure);

    }

    /**
     * Setting up Passphrase Dialog
     * @param activity Activity of Root view
     * @param passphraseSuccess Success Callback
     * @param failure Failure Callback
     */
    private void showPassphraseDialog(Handler.Callback passphraseSuccess, Handler.Callback failure, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Enter Your Passphrase.");
        // Back presses and outside touches cannot cancel the dialog, so it ends only through its
        // buttons.
        builder.setCancelable(false);
        final EditText input = new EditText(activity);
        // Masks the typed passphrase.
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        builder.setView(input);
        builder.setPositiveButton("Done", null);
        builder.setNegativeButton("Cancel", null);
        passphraseDialog = builder.create();
        // Opens the soft keyboard together with the dialog.
        passphraseDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        passphraseDialog.show();

        // The buttons are declared with null listeners and wired here, after show(), because
        // getButton returns them only once the dialog is shown. Setting these listeners directly
        // also stops the dialog from closing on click by itself, so an empty entry keeps it open.
        passphraseDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(ValidateClickListener.create(this, input, passphraseSuccess, failure));
        passphraseDialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(CancelClickListener.create(this, failure, input));
    }


    //INTERNAL CALL
    private class PublicKeyTask extends AsyncTask<Object, String, String> {

        @Override
        protected String doInBackground(Object[] params) {
            return runInBackground(params);
        }

        /**
         * Runs the lookup synchronously on the task's background thread, so both callbacks are
         * invoked from that thread, not from the main thread.
         */
        protected String runInBackground(Object... params) {
            String companyEmployeeId = (String) params[0];
            String companyName = (String) params[1];
            final Handler.Callback onSuccess = (Handler.Callback) params[2];
            final Handler.Callback onFailure = (Handler.Callback) params[3];


            BayunApi clientAuthApi = RetrofitClients.getAuthAdapter().create(BayunApi.class);
            HashMap<String, String> answer = null;

            try {
                answer = clientAuthApi.getEmployeePublicKey(companyEmployeeId, companyName);
            } catch (RetrofitError retrofitError) {
                reportError(retrofitError, onFailure);
                return null;
            }


            // The key is sent as text under apiCallEmployeePublicKey, and String.valueOf turns a
            // missing key into the text null. A null answer or a null onSuccess both report
            // BayunErrorSomethingWentWrong.
            if (onSuccess != null && answer != null) {
                Message message = Message.obtain();
                Bundle data = new Bundle();
                data.putString("apiCallEmployeePublicKey", String.valueOf(answer.get("publicKey")));
                message.setData(data);
                onSuccess.handleMessage(message);
            } else {
                reportError("BayunErrorSomethingWentWrong", onFailure);
            }

            return null;
        }

    }


    /**
     * Collects the device details sent with the authentication request
     * @return All the details as HashMap
     */
    private HashMap<String, String> buildDeviceInfo() {
        // Reads the Wi-Fi MAC address and the Android ID; the ID is sent twice, as androidDeviceId
        // and as uniqueDeviceId.
        WifiManager manager = (WifiManager) BayunCore.appContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String macAddress = info.getMacAddress();
        // Uses the saved activity's content resolver, so authenticate must have set activity
        // first.
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        HashMap<String, String> map = new HashMap<>();
        map.put("androidDeviceId", androidId);
        map.put("board", Build.BOARD);
        map.put("bootloader", Build.BOOTLOADER);
        map.put("brand", Build.BRAND);
        map.put("display", Build.DISPLAY);
        map.put("fingerprint", Build.FINGERPRINT);
        map.put("hardware", Build.HARDWARE);
        map.put("host", Build.HOST);
        // IMEI and serial are sent as explicit null values.
        map.put("imeiNumber", null);
        map.put("macAddress", macAddress);
        map.put("manufacturer", Build.MANUFACTURER);
        map.put("model", Build.MODEL);
        map.put("operatingSystem", "Android OS");
        map.put("serial", null);
        map.put("uniqueDeviceId", androidId);
        map.put("version", Build.VERSION.RELEASE);
        map.put("versionIncremental", Build.VERSION.INCREMENTAL);
        map.put("versionRelease", Build.VERSION.RELEASE);
        // The SDK level is turned into a string because the map holds only strings.
        map.put("versionSdkNumber", "" + Build.VERSION.SDK_INT);
        return map;
    }

    /**
     * Building the key pair and lock box parameters used to link the app
     * @param isAppLinked is already app linked
     * @param isFirstUser is the first user
     * @return HashMap of details
     */
    private HashMap<String, Object> buildKeyRequest(boolean isAppLinked, boolean isFirstUser) {
        // A new key manager is created on each call, so every request carries freshly generated
        // pairs; each generateKeyPair argument is read back with the same argument to
        // getPublicKeys.
        BayunKeyManager keyManager = new BayunKeyManager();
        HashMap<String, Object> map = new HashMap<>();
        keyManager.generateKeyPair(2);
        map.put("employeeAppKeyPairRequest", keyManager.getPublicKeys(2));
        // An unlinked app sends only its own key pair.
        if (!isAppLinked) {
            return map;
        }
        // For the first user, a new company key is created and cached, then encrypted with the
        // ghost employee public key stored during authentication. It is sent along with an admin
        // key pair and a company lockbox.
        if (isFirstUser) {
            String companyKey = keyStorage.newCompanyKey();
            keyStorage.setCompanyKey(companyKey);
            String ghostEmpPublicKey = BayunUtils.SecureStorage.getString("ghostEmployeePublicKey");
            String encryptedGhostEmpCmpKey = BayunCore.jsonCrypto.rsaEncrypt(companyKey, ghostEmpPublicKey);

            keyManager.generateKeyPair(0);
            HashMap<String, String> adminKeyPairRequest = keyManager.getPublicKeys(0);

            HashMap<String, String> companyLockboxRequest = keyManager.getCompanyKeys();



            map.put("adminKeyPairRequest", adminKeyPairRequest);
            map.put("adminCompanyLockBoxRequest", companyLockboxRequest);
            map.put("encryptedGhostEmployeeCompanyKey", encryptedGhostEmpCmpKey);
        }

        // The employee key pair and its three lockbox maps are sent for every linked app.
        keyManager.generateKeyPair(1);
        HashMap<String, String> employeeKeyPairRequest = keyManager.getPublicKeys(1);

        HashMap<String, String> employeeLockboxRequest = keyManager.getEmployeeKeyBundle();
        HashMap<String, String> adminEmpLockBoxRequest = keyManager.getEmployeeKeys();
        HashMap<String, String> empAppLockBoxRequest = keyManager.getEmployeeAppKeys();
        map.put("employeeKeyPairRequest", employeeKeyPairRequest);
        map.put("employeeLockBoxRequest", employeeLockboxRequest);
        map.put("adminEmployeeLockBoxRequest", adminEmpLockBoxRequest);
        map.put("employeeAppLockBoxRequest", empAppLockBoxRequest);

        return map;
    }

    /**
     * Does nothing until scheduleTokenRefresh has created the handler.
     */
    private void cancelRefresh() {
        if (refreshRunnable != null && refreshHandler != null)
            refreshHandler.removeCallbacks(refreshRunnable);
    }

    /**
     * Creating a group
     * @param serverReq Map of details
     * @param success OnSuccess callback
     * @param failure OnFailure callback
     */
    void createGroup(HashMap<String, String> serverReq, Handler.Callback success, Handler.Callback failure) {
        // Arguments go in the order GroupCreateTask reads them: request map, success, failure.
        new GroupCreateTask().execute(serverReq, success, failure);
    }


    //INTERNAL CALLS
    private class GroupCreateTask extends AsyncTask<Object, String, String> {

        @Override
        protected String doInBackground(Object[] params) {
            return runInBackground(params);
        }

        private HashMap<String, String> serverReq;
        private Handler.Callback success;
        private Handler.Callback failure;

        /**
         * Only queues the asynchronous request, so the task finishes at once and the result
         * arrives later through the Retrofit callback.
         */
        protected String runInBackground(Object... params) {
            serverReq = (HashMap<String, String>) params[0];
            success = (Handler.Callback) params[1];
            failure = (Handler.Callback) params[2];

            RetrofitClients.getAuthAdapter().create(BayunApi.class).createGroup(serverReq, new Callback<Response>() {
                @Override
                public void success(Response s, Response response2) {
                    if (success != null) {
                        success.handleMessage(null);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    reportError(error, failure);
                }
            });

            return null;
        }

    }

    void getJoinedGroups(Handler.Callback success, Handler.Callback failure) {
        new MyGroupsTask().execute(success, failure);
    }

    void getUnjoinedGroups(Handler.Callback success, Handler.Callback failure) {
        new UnjoinedGroupsTask().execute(success, failure);
    }


    //INTERNAL CALLS
    private class MyGroupsTask extends AsyncTask<Handler.Callback, String, String> {

        @Override
        protected String doInBackground(Handler.Callback[] params) {
            return runInBackground(params);
        }

        /**
         * Blocking call on the task's background thread; the callbacks are invoked from there.
         */
        protected String runInBackground(Handler.Callback... params) {
            Handler.Callback success = params[0];
            Handler.Callback failure = params[1];


            BayunApi clientAuthApi = RetrofitClients.getAuthAdapter().create(BayunApi.class);
            ArrayList<HashMap<String, String>> serverResponse = null;

            try {
                serverResponse = clientAuthApi.getMyGroups();
            } catch (RetrofitError retrofitError) {
                reportError(retrofitError, failure);
                return null;
            }


            if (serverResponse != null) {
                ArrayList<String> groupIds = new ArrayList<>();
                for (HashMap<String, String> item : serverResponse) {
                    // Keys of joined groups are wrapped with the employee key, and each key that
                    // decrypts is cached under its group id.
                    String groupKey = BayunCore.groupManager.decryptWithEmployeeKey(item.get("groupKey"));

                    if (groupKey != null && !groupKey.isEmpty()) {
                        keyStorage.setGroupKey(groupKey, item.get("id"));
                    }
                    // Every group id is listed, whether or not its key decrypted.
                    String groupId = item.get("id");
                    groupIds.add(groupId);
                }
                // Replaces the stored joined_groups_list with the ids in this reply.
                BayunUtils.SecureStorage.putList("joined_groups_list", groupIds);

                if (success != null) {
                    Message message = Message.obtain();
                    Bundle data = new Bundle();
                    // The raw server list goes to the caller under BayunMyGroupsArray.
                    data.putSerializable("BayunMyGroupsArray", serverResponse);
                    message.setData(data);
                    success.handleMessage(message);
                }
            } else {
                reportError("BayunErrorSomethingWentWrong", failure);
            }
            return null;
        }

    }


    //INTERNAL CALLS
    private class UnjoinedGroupsTask extends AsyncTask<Handler.Callback, String, String> {

        @Override
        protected String doInBackground(Handler.Callback[] params) {
            return runInBackground(params);
        }

        protected String runInBackground(Handler.Callback... params) {
            Handler.Callback success = params[0];
            Handler.Callback failure = params[1];


            BayunApi clientAuthApi = RetrofitClients.getAuthAdapter().create(BayunApi.class);
            ArrayList<HashMap<String, String>> serverResponse = null;

            try {
                serverResponse = clientAuthApi.getUnjoinedGroups();
            } catch (RetrofitError retrofitError) {
                reportError(retrofitError, failure);
                return null;
            }


            if (serverResponse != null) {
                for (HashMap<String, String> item : serverResponse) {
                    // Keys of unjoined groups are wrapped with the company key instead, and their
                    // ids are not added to joined_groups_list.
                    String groupKey = BayunCore.groupManager.decryptWithCompanyKey(item.get("groupKey"));
                    if (!(groupKey == null || groupKey.isEmpty()))
                        keyStorage.setGroupKey(groupKey, item.get("id"));
                }

                if (success != null) {
                    Message message = Message.obtain();
                    Bundle data = new Bundle();
                    // The raw server list goes to the caller under BayunUnjoinedGroupsArray.
                    data.putSerializable("BayunUnjoinedGroupsArray", serverResponse);
                    message.setData(data);
                    success.handleMessage(message);
                }
            } else {
                reportError("BayunErrorSomethingWentWrong", failure);
            }
            return null;
        }

    }


    /**
     * These methods queue the group tasks; each task reads its arguments by position: request map
     * or group id first, then success, then failure.
     */
    void addGroupMember(HashMap serverReq, Handler.Callback success, Handler.Callback failure) {
        new GroupAddTask().execute(serverReq, success, failure);
    }

    void removeGroupMember(HashMap<String, String> serverReq, Handler.Callback success, Handler.Callback failure) {
        new GroupRemoveTask().execute(serverReq, success, failure);
    }

    void leaveGroup(final String groupId, Handler.Callback success, Handler.Callback failure) {
        new GroupLeaveTask().execute(groupId, success, failure);
    }

    void deleteGroup(final String groupId, Handler.Callback success, Handler.Callback failure) {
        new GroupDeleteTask().execute(groupId, success, failure);
    }

    void joinPublicGroup(HashMap<String, String> serverReq, Handler.Callback success, Handler.Callback failure) {
        new GroupJoinTask().execute(serverReq, success, failure);
    }

    void getGroup(String groupId, Handler.Callback success, Handler.Callback failure) {
        new GroupFetchTask().execute(groupId, success, failure);
    }


    //INTERNAL CALLS
    private class GroupJoinTask extends AsyncTask<Object, String, String> {

        @Override
        protected String doInBackground(Object[] params) {
            return runInBackground(params);
        }

        protected String runInBackground(Object... params) {
            BayunApi clientAuthApi = RetrofitClients.getAuthAdapter().create(BayunApi.class);

            HashMap<String, String> serverReq = (HashMap<String, String>) params[0];
            final Handler.Callback success = (Handler.Callback) params[1];
            final Handler.Callback failure = (Handler.Callback) params[2];

            // Queued asynchronously; success carries no data, so the caller gets a null message.
            clientAuthApi.joinPublicGroup(serverReq, new Callback<Response>() {
                @Override
                public void success(Response s, Response response2) {
                    if (success != null) {
                        success.handleMessage(null);
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    reportError(error, failure);
                }
            });
            return null;
        }

    }


    //INTERNAL CALLS
    private class GroupDeleteTask extends AsyncTask<Object, String, String> {

        @Override
        protected String doInBackground(Object[] params) {
            return runInBackground(params);
        }

        protected String runInBackground(Object... params) {
            BayunApi clientAuthApi = RetrofitClients.getAuthAdapter().create(BayunApi.class);

            String groupId = (String) params[0];
            final Handler.Callback success = (Handler.Callback) params[1];
            final Handler.Callback failure = (Handler.Callback) params[2];

            // Queued asynchronously; the task ends before the server replies.
            clientAuthApi.deleteGroup(groupId, new Callback<Response>() {
                @Override
                public void success(Response deleteGroup, Response response2) {
                    if (success != null) {
                        success.handleMessage(null);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    reportError(error, failure);
                }
            });
            return null;
        }

    }

    //INTERNAL CALLS
    private class GroupLeaveTask extends AsyncTask<Object, String, String> {

        @Override
        protected String doInBackground(Object[] params) {
            return runInBackground(params);
        }

        protected String runInBackground(Object... params) {
            BayunApi clientAuthApi = RetrofitClients.getAuthAdapter().create(BayunApi.class);

            final String groupId = (String) params[0];
            final Handler.Callback success = (Handler.Callback) params[1];
            final Handler.Callback failure = (Handler.Callback) params[2];

            // Queued asynchronously; success receives a null message.
            clientAuthApi.leaveGroup(groupId, new Callback<Response>() {
                @Override
                public void success(Response leaveGroup, Response response2) {
                    if (success != null) {
                        success.handleMessage(null);
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                   reportError(error, failure);
                }
            });
            return null;
        }

    }

    //INTERNAL CALLS
    private class GroupRemoveTask extends AsyncTask<Object, String, String> {

        @Override
        protected String doInBackground(Object[] params) {
            return runInBackground(params);
        }

        protected String runInBackground(Object... params) {
            BayunApi clientAuthApi = RetrofitClients.getAuthAdapter().create(BayunApi.class);

            HashMap<String, String> serverReq = (HashMap<String, String>) params[0];
            final Handler.Callback success = (Handler.Callback) params[1];
            final Handler.Callback failure = (Handler.Callback) params[2];

            // Queued asynchronously; failures go through toErrorMessage, which maps membership
            // messages such as a missing employee to BayunErrorEmployeeDoesNotExistForGroupId.
            clientAuthApi.removeGroupMember(serverReq, new Callback<Response>() {
                @Override
                public void success(Response removeGroupMember, Response response2) {
                    if (success != null) {
                        success.handleMessage(null);
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    reportError(error, failure);
                }
            });
            return null;
        }

    }

    //INTERNAL CALLS
    private class GroupAddTask extends AsyncTask<Object, String, String> {

        @Override
        protected String doInBackground(Object[] params) {
            return runInBackground(params);
        }

        protected String runInBackground(Object... params) {
            BayunApi clientAuthApi = RetrofitClients.getAuthAdapter().create(BayunApi.class);

            HashMap<String, String> serverReq = (HashMap<String, String>) params[0];
            final Handler.Callback success = (Handler.Callback) params[1];
            final Handler.Callback failure = (Handler.Callback) params[2];

            // Queued asynchronously; an existing member comes back through toErrorMessage as
            // BayunErrorMemberAlreadyExistsInGroup.
            clientAuthApi.addGroupMember(serverReq, new Callback<Response>() {
                @Override
                public void success(Response addGroupMember, Response response2) {
                    if (success != null) {
                        success.handleMessage(null);
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    reportError(error, failure);
                }
            });
            return null;
        }

    }

    //INTERNAL CALLS
    private class PassphraseSaltTask extends AsyncTask<Object, String, String> {
        /**
         * Results are computed in the background and read in onPostExecute on the main thread.
         */
        String empKeyHash, empAuthHash, hash, authPasswordHash;
        String encryptedKey = "";
        Handler.Callback success;
        Handler.Callback failure;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object[] params) {
            return runInBackground(params);
        }

        protected String runInBackground(Object... params) {
            String oldPassword = (String) params[0];
            String newPassword = (String) params[1];
            this.success = (Handler.Callback) params[2];
            this.failure = (Handler.Callback) params[3];

            // The old and new passwords are hashed with the same stored salts, so the salts stay
            // the same when the password changes.
            String keySalt = BayunUtils.SecureStorage.getString("emp_key_salt");
            String authSalt = BayunUtils.SecureStorage.getString("emp_auth_salt");
            empKeyHash = BayunUtils.hashWithSalt(oldPassword, keySalt);
            empAuthHash = BayunUtils.hashWithSalt(oldPassword, authSalt);
            hash = BayunUtils.hashWithSalt(newPassword, keySalt);
            authPasswordHash = BayunUtils.hashWithSalt(newPassword, authSalt);
            String appPrivateKey = BayunUtils.SecureStorage.getString("employeeAppplainPrivateKey");
            String empId = BayunUtils.SecureStorage.getString("server_employee_id");

            // The plain app private key is re-encrypted under a key derived from the new key hash,
            // the server employee id and the key salt, the same inputs checkCredentials passes to
            // decryptPrivateKey.
            encryptedKey = CryptoHelper.encryptToBase64(appPrivateKey, BayunUtils.deriveKey(hash, empId, keySalt));

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Passes the old auth hash, new key hash, new auth hash and new encrypted key in the
            // order updateAuthPassword expects.
            updateAuthPassword(empAuthHash, hash, authPasswordHash, encryptedKey, success, failure);
        }

    }


    //INTERNAL CALLS
    private class PassphraseHashTask extends AsyncTask<Object, String, String> {

        Handler.Callback success, failure;
        String hash = null;

        @Override
        protected String doInBackground(Object[] params) {
            return runInBackground(params);
        }

        protected String runInBackground(Object... params) {
            String passphrase = (String) params[0];
            this.success = (Handler.Callback) params[1];
            this.failure = (Handler.Callback) params[2];

            // The passphrase is hashed twice: with the user key salt to decrypt the user private
            // key, and with the user auth salt for the server check.
            String userKeySalt = BayunUtils.SecureStorage.getString("user_key_salt");
            String hashValue = BayunUtils.hashWithSalt(passphrase, userKeySalt);

            String userAuthSalt = BayunUtils.SecureStorage.getString("user_auth_salt");
             hash = BayunUtils.hashWithSalt(passphrase, userAuthSalt);

            // Stored before verifyPassphrase runs, because checkCredentials reads passphrase_hash
            // from storage; it is written even if the server later rejects the passphrase.
            BayunUtils.SecureStorage.putString("passphrase_hash", hashValue);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread once hashing is done.
            verifyPassphrase(hash, success, failure);
        }

    }


    //INTERNAL CALLS
    private class LoginTask extends AsyncTask<Object, String, String> {

        String companyName, employeeId, appId, hash = null, authPasswordHash = null;
        String empAuthSalt = null;
        String empKeySalt = null;
        Handler.Callback passphraseSuccess, success, failure;

        @Override
        protected String doInBackground(Object[] params) {
            return runInBackground(params);
        }

        protected String runInBackground(Object... params) {
            String password = (String) params[0];
            this.passphraseSuccess = (Handler.Callback) params[1];
            this.success = (Handler.Callback) params[2];
            this.failure = (Handler.Callback) params[3];

            // The salt lookup is a blocking call on this background thread.
            BayunApi api = RetrofitClients.getDefaultAdapter().create(BayunApi.class);

            companyName = credentials.getCompanyName();
            employeeId = credentials.getEmployeeId();
            appId = credentials.getAppId();

            HashMap<String, String> response = null;

            try {
                HashMap<String, String> map = new HashMap<>();
                map.put("appId", appId);
                map.put("companyEmployeeId", employeeId);
                map.put("companyName", companyName);
                response = api.getSaltValues(map);
            } catch (RetrofitError retrofitError) {
                // Returning null stops onPostExecute from sending the authentication request.
                reportError(retrofitError, failure);
                return null;
            }


            if (response != null) {
                empAuthSalt = response.get("employeeAuthSalt");
                empKeySalt = response.get("employeeKeySalt");
                String userAuthSalt = response.get("userAuthSalt");
                String userKeySalt = response.get("userKeySalt");

                // New salts are generated only when both employee salts are missing: a reply with
                // neither gets two fresh salts, which are stored and sent with the authentication
                // request.
                if (empAuthSalt == null && empKeySalt == null) {
                    empAuthSalt = SaltGenerator.generate();
                    empKeySalt = SaltGenerator.generate();
                }

                // User salts are stored only when both are non-empty; otherwise any earlier pair
                // stays for PassphraseHashTask.
                if (!(userAuthSalt == null || userAuthSalt.isEmpty()) && !(userKeySalt == null || userKeySalt.isEmpty())) {
                    BayunUtils.SecureStorage.putString("user_key_salt", userKeySalt);
                    BayunUtils.SecureStorage.putString("user_auth_salt", userAuthSalt);
                }

                // The password yields two hashes: the key hash later unlocks the app private key,
                // and the auth hash is the value sent for the server to check.
                hash = BayunUtils.hashWithSalt(password, empKeySalt);
                authPasswordHash = BayunUtils.hashWithSalt(password, empAuthSalt);

                BayunUtils.SecureStorage.putString("key_password_hash", hash);
                BayunUtils.SecureStorage.putString("auth_password_hash", authPasswordHash);
                BayunUtils.SecureStorage.putString("emp_key_salt", empKeySalt);
                BayunUtils.SecureStorage.putString("emp_auth_salt", empAuthSalt);
            }

            return "Success";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // requestAuthentication runs on the main thread, where onPostExecute is delivered.
            if (result != null)
                requestAuthentication(companyName, employeeId, appId, authPasswordHash, empAuthSalt, empKeySalt, this.passphraseSuccess, this.success, this.failure);
        }

    }


    //INTERNAL CALLS
    private class GroupFetchTask extends AsyncTask<Object, String, String> {

        @Override
        protected String doInBackground(Object[] params) {
            return runInBackground(params);
        }

        protected String runInBackground(Object... params) {
            String groupId = (String) params[0];
            final Handler.Callback success = (Handler.Callback) params[1];
            final Handler.Callback failure = (Handler.Callback) params[2];

            BayunApi clientAuthApi = RetrofitClients.getAuthAdapter().create(BayunApi.class);

            HashMap<String, Object> answer = null;

            try {
                answer = clientAuthApi.getGroupById(groupId);
            } catch (RetrofitError retrofitError) {
                reportError(retrofitError, failure);
                return null;
            }


            if (answer != null) {
                // With a null success callback nothing is sent and no error is reported.
                if (success != null) {
                    // Members arrive as Gson LinkedTreeMap objects. Only companyEmployeeId,
                    // companyId and companyName are copied into plain HashMaps, which replace
                    // groupMembers in the answer sent under BayunGetGroup.
                    ArrayList<LinkedTreeMap<String, String>> groupMembers =
                            (ArrayList<LinkedTreeMap<String, String>>) answer.get("groupMembers");
                    ArrayList<HashMap<String, String>> members = new ArrayList<>();
                    for (LinkedTreeMap<String, String> groupMember : groupMembers) {

                        HashMap<String, String> member = new HashMap<>();
                        member.put("companyEmployeeId", groupMember.get("companyEmployeeId"));
                        member.put("companyId", groupMember.get("companyId"));
                        member.put("companyName", groupMember.get("companyName"));
                        members.add(member);
                    }

                    answer.put("groupMembers", members);

                    Message message = Message.obtain();
                    Bundle data = new Bundle();
                    data.putSerializable("BayunGetGroup", answer);
                    message.setData(data);
                    success.handleMessage(message);
                }
            } else {
                reportError("BayunErrorSomethingWentWrong", failure);
            }

            return null;
        }

    }


    /**
     * Method to map a Retrofit error to a Bayun error name using its type and message
     * @param ex Retrofit error
     * @return Bayun error name
     */
    private String toErrorMessage(RetrofitError ex) {
        // Without an error or a response, as in a connection failure, the result is always
        // BayunErrorSomethingWentWrong.
        if (ex != null && ex.getResponse() != null) {
            ErrorInfo error = null;
            try {
                // A body that cannot be parsed as ErrorInfo leaves error null, so the status-code
                // branch decides.
                error = (ErrorInfo) ex.getBodyAs(ErrorInfo.class);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            // Messages must match in full, ignoring case; an ACCESS_DENIED reply with any other
            // message gives BayunErrorSomethingWentWrong.
            if (error != null && "ACCESS_DENIED".equalsIgnoreCase(error.getErrorType())) {

                if (error.getErrorMessage().equalsIgnoreCase("Invalid Credentials")) {
                    return "BayunErrorInvalidCredential";

                } else if (error.getErrorMessage().equalsIgnoreCase("Incorrect Password")) {
                    return "BayunErrorInvalidPassword";

                } else if (error.getErrorMessage().equalsIgnoreCase("Incorrect Passphrase")) {
                    return "BayunErrorInvalidPassphrase";

                } else if (error.getErrorMessage().equalsIgnoreCase("Employee has been deactivated by Admin")) {
                    return "BayunErrorUserInActive";

                } else if (error.getErrorMessage().equalsIgnoreCase("App not linked with Employee account")) {
                    return "BayunErrorAppNotLinked";

                } else if (error.getErrorMessage().equalsIgnoreCase("App doesn't exist for given App Id.")) {
                    return "BayunErrorInvalidAppId";

                } else if (error.getErrorMessage().equalsIgnoreCase("Company doesn't exist for given Company Name.")) {
                    return "BayunErrorInvalidCompanyName";

                } else {
                    return "BayunErrorSomethingWentWrong";
                }

            } else if (error != null && "INVALID_OPERATION".equalsIgnoreCase(error.getErrorType())) {

                if (error.getErrorMessage().equalsIgnoreCase("Group does not exist for the given group id.")) {
                    return "BayunErrorGroupDoesNotExistsForGroupId";

                } else if (error.getErrorMessage().equalsIgnoreCase("Employee does not exists for the given employee id.")) {
                    return "BayunErrorEmployeeDoesNotExists";

                } else if (error.getErrorMessage().equalsIgnoreCase("Employee does not exists for given company employee id and company name.")) {
                    return "BayunErrorEmployeeDoesNotExists";

                } else if (error.getErrorMessage().equalsIgnoreCase("Employee does not linked with the given group.")) {
                    return "BayunErrorEmployeeDoesNotExistForGroupId";

                } else if (error.getErrorMessage().equalsIgnoreCase("You are not the member of the given group.")) {
                    return "BayunErrorEmployeeDoesNotExistForGroupId";

                } else if (error.getErrorMessage().equalsIgnoreCase("Given employee id already exist in the group.")) {
                    return "BayunErrorMemberAlreadyExistsInGroup";

                } else if (error.getErrorMessage().equalsIgnoreCase("Employee whom you want to remove does not exists for the given employee id.")) {
                    return "BayunErrorEmployeeDoesNotExistForGroupId";

                } else if (error.getErrorMessage().equalsIgnoreCase("Given group is not public group. You cannot join this group.")) {
                    return "BayunErrorCannotJoinPrivateGroup";

                } else {
                    return "BayunErrorSomethingWentWrong";
                }
            } else {
                // Status codes decide when the body has neither known type: 404 gives
                // BayunErrorCouldNotConnectToServer, and 400 gives BayunErrorAccessDenied.
                if (ex.getResponse().getStatus() == -1009) {
                    return "BayunErrorInternetConnection";

                } else if (ex.getResponse().getStatus() == -1001) {
                    return "BayunErrorRequestTimeOut";

                } else if (ex.getResponse().getStatus() == 400) {
                    return "BayunErrorAccessDenied";

                } else if (ex.getResponse().getStatus() == 404) {
                    return "BayunErrorCouldNotConnectToServer";

                } else {
                    return "BayunErrorSomethingWentWrong";
                }
            }

        } else {
            return "BayunErrorSomethingWentWrong";
        }
    }


    /**
     * Reports a Retrofit error to the callback
     * @param error Retrofit error
     * @param callback Failure callback
     */
    private void reportError(RetrofitError error, Handler.Callback callback) {
        // The bundle is attached before the error name is put in; both steps act on the same
        // Bundle, so the handler still sees the value. A null callback drops the error silently.
        if (callback != null) {
            Message message = Message.obtain();
            Bundle data = new Bundle();
            message.setData(data);
            data.putString("BayunError", toErrorMessage(error));
            callback.handleMessage(message);
        }
    }

    /**
     * report some error
     * @param errorMessage Name of error
     * @param callback Failure callback
     */
    void reportError(String errorMessage, Handler.Callback callback) {
        // Used for names chosen in this class; a null callback drops the error silently.
        if (callback != null) {
            Message message = Message.obtain();
            Bundle data = new Bundle();
            message.setData(data);
            data.putString("BayunError", errorMessage);
            callback.handleMessage(message);
        }
    }

    /**
     * Method to get employee status
     * @return Status number
     */
    int getEmployeeStatus() {
        // Falls back to BayunEmployeeStatusUnknown when no status was stored.
        return BayunUtils.SecureStorage.getInt("employee_status", BayunCore.BayunEmployeeStatusUnknown);
    }

    /**
     * Method to check whether the employee is active
     * @return true if the employee status is Admin or Approved
     */
    boolean isActive() {
        // Only Admin and Approved count as active; Registered, Cancelled, Promoted and Unknown do
        // not.
        return getEmployeeStatus() == BayunCore.BayunEmployeeStatusAdmin || getEmployeeStatus() == BayunCore.BayunEmployeeStatusApproved;

    }

    /**
     * Method used to dismiss the currently open dialog
     */
    private void dismissDialog() {
        if (passphraseDialog != null && passphraseDialog.isShowing()) {
            passphraseDialog.dismiss();
        }
    }

    /**
     * Method for updating employee status
     * @param statusValue Values to be updated for status
     */
    private void saveEmployeeStatus(String statusValue) {

        // The comparison ignores case, and any text not listed stores BayunEmployeeStatusUnknown.
        int status = BayunCore.BayunEmployeeStatusUnknown;
        if (statusValue.equalsIgnoreCase("Admin")) {
            status = BayunCore.BayunEmployeeStatusAdmin;
        } else if (statusValue.equalsIgnoreCase("Approved")) {
            status = BayunCore.BayunEmployeeStatusApproved;
        } else if (statusValue.equalsIgnoreCase("Registered")) {
            status = BayunCore.BayunEmployeeStatusRegistered;
        } else if (statusValue.equalsIgnoreCase("Cancelled")) {
            status = BayunCore.BayunEmployeeStatusCancelled;
        } else if (statusValue.equalsIgnoreCase("Promoted")) {
            status = BayunCore.BayunEmployeeStatusPromoted;
        }

        BayunUtils.SecureStorage.putInt("employee_status", status);
    }

    /**
     * Save mode for encryption
     * @param modeValue value sent for mode of encryption
     */
    private void saveEncryptionMode(String modeValue) {

        // Exact, case-sensitive match; an unlisted value writes nothing and keeps the earlier
        // mode.
        if ("CBC".equals(modeValue)) {
            BayunUtils.SecureStorage.putInt("default_encryption_mode", BayunCore.ENCRYPTION_MODE_CBC);

        } else if ("ECB".equals(modeValue)) {
            BayunUtils.SecureStorage.putInt("default_encryption_mode", BayunCore.ENCRYPTION_MODE_ECB);

        } else if ("CBC-HMAC".equals(modeValue)) {
            BayunUtils.SecureStorage.putInt("default_encryption_mode", BayunCore.ENCRYPTION_MODE_CBC_HMAC);
        }
    }


    /**
     * Method for saving Encryption policy
     * @param policyValue value sent for encryption policy change
     */
    private void saveEncryptionPolicy(String policyValue) {

        // Exact, case-sensitive match; an unlisted value writes nothing and keeps the earlier
        // policy.
        if ("None".equals(policyValue)) {
            BayunUtils.SecureStorage.putInt("default_encryption_policy", BayunCore.ENCRYPTION_POLICY_NONE);

        } else if ("Company".equals(policyValue)) {
            BayunUtils.SecureStorage.putInt("default_encryption_policy", BayunCore.ENCRYPTION_POLICY_COMPANY);

        } else if ("Employee".equals(policyValue)) {
            BayunUtils.SecureStorage.putInt("default_encryption_policy", BayunCore.ENCRYPTION_POLICY_EMPLOYEE);
        }
    }

    /**
     * @param failure Callback result
     * @param input Text Input by user
     * @param view View of the layout
     * Method called when cancel button is clicked on dialog
     */
    private void onCancelClicked(Handler.Callback failure, EditText input, View view) {
        // Cancelling is reported as BayunErrorAuthenticationFailed before the keyboard is hidden
        // and the dialog closed.
        if (failure != null) {
            Message message = Message.obtain();
            Bundle data = new Bundle();
            message.setData(data);
            data.putString("BayunError", "BayunErrorAuthenticationFailed");
            failure.handleMessage(message);

        }

        ExpirationChecker.hideKeyboard(input);
        dismissDialog();
    }

    /**
     * @param input Text Input by user
     * @param success Callback result
     * @param failure Callback result
     * @param view View of the layout
     * Method called when done button is clicked on dialog
     */
    private void onDoneClicked(EditText input, Handler.Callback success, Handler.Callback failure, View view) {
        String value = input.getText().toString();

        // An empty entry shows a toast and leaves the dialog open. Any other text starts
        // passphrase authentication and closes the dialog without waiting for the result.
        if (!value.equalsIgnoreCase("")) {
            this.authenticateWithPassphrase(value, success, failure);
            ExpirationChecker.hideKeyboard(input);
            dismissDialog();
        } else {
            Toast.makeText(BayunCore.appContext, "Please enter passphrase.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs after a successful authentication: refreshes the employee keys and sync when
     * the employee is active, then notifies the callback
     * @param success Callback result
     * @param message Message result
     * @return false
     */
    private boolean onAuthenticated(Handler.Callback success, Message message) {
        // Keys are fetched and sync is scheduled only for an active employee; success is called
        // either way, and the result of fetchEmployeeKeys is not checked.
        if (BayunCore.isEmployeeActive()) {
            fetchEmployeeKeys();
            BayunCore.syncScheduler.scheduleSync();
        }

        if (success != null) {
            success.handleMessage(null);
        }

        // Always returns false as the Handler.Callback result.
        return false;
    }

    /**
     * Starts a BackgroundTask with no arguments.
     */
    static void refreshCredentials() {
        new BackgroundTask().execute();
    }

    /**
     * These static bridges let the listener and callback classes reach private instance methods on
     * the given AuthSession.
     */
    static void onValidateClick(AuthSession manager, EditText input, Handler.Callback success, Handler.Callback failure, View view) {
        manager.onDoneClicked(input, success, failure, view);
    }

    static void onCancelClick(AuthSession manager, Handler.Callback failure, EditText input, View view) {
        manager.onCancelClicked(failure, input, view);
    }

    static boolean forwardMessage(AuthSession manager, Handler.Callback callback, Message message) {
        return manager.onAuthenticated(callback, message);
    }
}
