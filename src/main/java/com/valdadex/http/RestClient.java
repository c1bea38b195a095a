/*
 * Declares the Retrofit endpoints the app calls to log in, check a passcode, change a password,
 * fetch keys and salts, report usage counts and save employee data. Methods that take a Callback
 * return void and deliver their result on that callback. getKey and getSaltValues return the
 * parsed model directly, so they block the calling thread. The employee salts from getSaltValues
 * line up with the employeeAuthSalt and employeeKeySalt arguments of authentication.
 */
package com.valdadex.http;

import com.valdadex.http.model.AuthenticationKeyInfo;
import com.valdadex.http.model.LoginInfo;
import com.valdadex.http.model.SaltResponseInfo;
import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

public interface RestClient {

    /**
     * Identifiers, hashes and salts go in the URL query string, while the public key is the raw
     * request body; the parsed LoginInfo comes back through the callback.
     */
    @Headers("Content-Type: application/json")
    @POST("/authenticate")
    void authentication(@Query("companyName") String companyName,
                        @Query("companyEmployeeId") String employeeId, @Query("appId") String appId,
                        @Query("keyPasswordHash") String keyPasswordHash, @Query("authPasswordHash") String authPasswordHash,
                        @Query("employeeAuthSalt") String employeeAuthSalt,
                        @Query("employeeKeySalt") String employeeKeySalt, @Body TypedInput publicKey, Callback<LoginInfo> loginInfoCallback);


    /**
     * Callback<Response> returns the raw HTTP response, so the caller inspects the status or body
     * itself.
     */
    @FormUrlEncoded
    @POST("/validatePasscode")
    void validatePasscode(@Field("userId") String userId,
                          @Field("authPasscodeHash") String authPasscodeHash,
                          Callback<Response> passcodeResponseCallback);

    /**
     * Old and new key and auth hashes travel in one form post with the encrypted private key. The
     * reply is left as an untyped Gson JsonElement.
     */
    @FormUrlEncoded
    @POST("/changePassword")
    void changePassword(@Field("employeeAppId") String employeeAppId,
                        @Field("oldKeyPasswordHash") String oldKeyPasswordHash,
                        @Field("oldAuthPasswordHash") String oldPasswordHash,
                        @Field("newKeyPasswordHash") String newKeyPasswordHash,
                        @Field("newAuthPasswordHash") String newPasswordHash,
                        @Field("encryptedEmployeeAppPrivateKey") String encryptedEmployeeAppPrivateKey,
                        Callback<JsonElement> response);

    /**
     * Synchronous call; in Retrofit 1 a failed request throws RetrofitError instead of returning
     * null.
     */
    @GET("/employeeLockBox")
    AuthenticationKeyInfo getKey();


    /**
     * Counts and time are sent as strings, so callers format them before the call.
     */
    @FormUrlEncoded
    @POST("/employeeStatistics")
    void sendStatistics(@Field("encryptionCount") String encryptionCount,
                        @Field("decryptionCount") String decryptionCount,
                        @Field("lastOperationTime") String lastOperationTime,
                        Callback<Response> response);


    /**
     * The TypedInput is sent unchanged, so the caller supplies JSON that is already serialized.
     */
    @Headers("Content-Type: application/json")
    @POST("/employeeData")
    void saveEmployeeData(@Body TypedInput body, Callback<Response> response);



    /**
     * Synchronous; it takes the same companyName and companyEmployeeId pair as authentication.
     */
    @GET("/saltValues")
    SaltResponseInfo getSaltValues(@Query("companyName") String companyName,
                                   @Query("companyEmployeeId") String companyEmployeeId);
}
