/*
 * Holds a private key and a user seed as plain strings, with unchecked accessors; both stay null
 * until set.
 */
package com.valdadex.http.model;

public class PasscodeKeyInfo {
	
	private String privateKey;
	private String userSeed;

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getUserSeed() {
		return userSeed;
	}

	public void setUserSeed(String userSeed) {
		this.userSeed = userSeed;
	}

}
