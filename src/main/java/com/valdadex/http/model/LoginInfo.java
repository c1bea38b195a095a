/*
 * Carries the reply of RestClient.authentication: session token and expiry, key material,
 * identifiers, sync time and flags. It has only plain accessors. Nothing validates or converts
 * values, so fields absent from the JSON remain null. With Gson's field-name mapping, the JSON
 * keys must match these field names, so renaming a field silently drops its value.
 */
package com.valdadex.http.model;

public class LoginInfo {

	private String authToken;
	/**
	 * Stored as text; callers parse it when they need a time value.
	 */
	private String expiryTime;
	/**
	 * Boxed Boolean, so it is null when the reply omits it. Unboxing it directly in a condition
	 * would then throw NullPointerException.
	 */
	private Boolean isPasscodeActive;

	private String userPublicKey;
	private String userPrivateKey;
	private String employeeAppPrivateKey;
	private String userSeed;
	private String userSalt;

	private String userId;
	private String employeeId;
	private String companyId;
	private String employeeStatus;
	/**
	 * Stored as a string; callers convert it before comparing times.
	 */
	private String statsSyncTime;
	/**
	 * Unlike isPasscodeActive, this flag is a String, so callers compare text rather than test a
	 * boolean.
	 */
	private String isClientSideEncryption;

	/**
	 * Same value that changePassword takes as its employeeAppId form field.
	 */
	private String employeeAppId;

	public String getUserPublicKey() {
		return userPublicKey;
	}

	public void setUserPublicKey(String userPublicKey) {
		this.userPublicKey = userPublicKey;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getExpiryTime() {
		return expiryTime;
	}

	public void setExpiryTime(String expiryTime) {
		this.expiryTime = expiryTime;
	}

	public Boolean getIsPasscodeActive() {
		return isPasscodeActive;
	}

	public void setIsPasscodeActive(Boolean isPasscodeActive) {
		this.isPasscodeActive = isPasscodeActive;
	}

	public String getUserPrivateKey() {
		return userPrivateKey;
	}

	public void setUserPrivateKey(String userPrivateKey) {
		this.userPrivateKey = userPrivateKey;
	}

	public String getEmployeeAppPrivateKey() {
		return employeeAppPrivateKey;
	}

	public void setEmployeeAppPrivateKey(String employeeAppPrivateKey) {
		this.employeeAppPrivateKey = employeeAppPrivateKey;
	}

	public String getUserSeed() {
		return userSeed;
	}

	public void setUserSeed(String userSeed) {
		this.userSeed = userSeed;
	}

	public String getUserSalt() {
		return userSalt;
	}

	public void setUserSalt(String userSalt) {
		this.userSalt = userSalt;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getEmployeeId() {
		return employeeId;
	}

	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
	}

	public String getEmployeeStatus() {
		return employeeStatus;
	}

	public void setEmployeeStatus(String employeeStatus) {
		this.employeeStatus = employeeStatus;
	}

	public String getStatsSyncTime() {
		return statsSyncTime;
	}

	public void setStatsSyncTime(String statsSyncTime) {
		this.statsSyncTime = statsSyncTime;
	}

	public String getIsClientSideEncryption() {
		return isClientSideEncryption;
	}

	public void setIsClientSideEncryption(String isClientSideEncryption) {
		this.isClientSideEncryption = isClientSideEncryption;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

    public String getEmployeeAppId() {
        return employeeAppId;
    }

    public void setEmployeeAppId(String employeeAppId) {
        this.employeeAppId = employeeAppId;
    }
}
