package com.valdadex.http;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * A Retrofit interface to the server API.
 */
public interface BayunApi {

    /**
     * Employee Authenticate.
     */
    @Headers("Content-Type: application/json")
    @POST("/authenticate")
    void authenticate(@Body HashMap<String, Object> cred, Callback<HashMap<String, String>> callback);

    /**
     * Validate passphrase.
     */
    @Headers("Content-Type: application/json")
    @POST("/validatePassphrase")
    void validatePassphrase(@Body HashMap<String, String> cred, Callback<retrofit.client.Response> callback);

    /**
     * Change password.
     */
    @Headers("Content-Type: application/json")
    @POST("/changePassword")
    void changePassword(@Body HashMap<String, String> cred, Callback<JsonElement> callback);

    /**
     * Get employee lock box.
     */
    @GET("/employeeLockBox")
    HashMap<String, Object> getEmployeeLockBox(@Query("employeeAppId") String empAppId);


    /**
     * Post employee statistics.
     */
    @POST("/employeeStatistics")
    @FormUrlEncoded
    void postEmployeeStatistics(@Field("encryptionCount") String encryptionCount,
                                @Field("decryptionCount") String decryptionCount,
                                @Field("lastOperationTime") String lastOperationTime,
                                Callback<retrofit.client.Response> callback);

    /**
     * Post employee data.
     */
    @Headers("Content-Type: application/json")
    @POST("/employeeData")
    void postEmployeeData(@Body HashMap<String, Object> empData, Callback<retrofit.client.Response> callback);

    /**
     * Get salt Values with Employee ID & Company ID.
     */
    @Headers("Content-Type: application/json")
    @POST("/saltValues")
    HashMap<String, String> getSaltValues(@Body HashMap<String, String> cred);

    // GROUPS

    /**
     * Create group.
     */
    @Headers("Content-Type: application/json")
    @POST("/group/create")
    void createGroup(@Body HashMap<String, String> group, Callback<retrofit.client.Response> callback);

    /**
     * My Joined Groups.
     */
    @GET("/group/myGroups")
    ArrayList<HashMap<String, String>> getMyGroups();

    /**
     * UnJoined Groups.
     */
    @GET("/group/unjoined")
    ArrayList<HashMap<String, String>> getUnjoinedGroups();

    /**
     * Get Employee Public Key corresponding to company employee Id.
     */
    @GET("/employeePublicKey")
    HashMap<String, String> getEmployeePublicKey(@Query("companyEmployeeId") String companyEmployeeId, @Query("companyName") String company);

    /**
     * Add employee to group.
     */
    @Headers("Content-Type: application/json")
    @POST("/group/addMember")
    void addGroupMember(@Body HashMap<String, String> group, Callback<retrofit.client.Response> callback);

    /**
     * Remove employee from group.
     */
    @Headers("Content-Type: application/json")
    @POST("/group/removeMember")
    void removeGroupMember(@Body HashMap<String, String> data, Callback<retrofit.client.Response> callback);

    /**
     * Leave group.
     */
    @POST("/group/leaveGroup")
    void leaveGroup(@Query("groupId") String groupId, Callback<Response> callback);

    /**
     * Delete group.
     */
    @POST("/group/delete")
    void deleteGroup(@Query("groupId") String groupId, Callback<Response> callback);


    /**
     * Join public group.
     */
    @Headers("Content-Type: application/json")
    @POST("/group/joinPublicGroup")
    void joinPublicGroup(@Body HashMap<String, String> group, Callback<retrofit.client.Response> callback);

    /**
     * Get Group By ID.
     */
    @GET("/group/getGroupById")
    HashMap getGroupById(@Query("groupId") String groupId);
}
