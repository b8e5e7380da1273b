/*
 * Stand-in for the Downjoy SDK (a sign-in and payment service, not part of this project): the user
 * a login dialog answers with.
 */
package com.downjoy;

public class LoginInfo {
	private final String umid;
	private final String token;
	private final String nickName;

	LoginInfo(String umid, String token, String nickName) {
		this.umid = umid;
		this.token = token;
		this.nickName = nickName;
	}

	public String getUmid() {
		return umid;
	}

	public String getToken() {
		return token;
	}

	public String getNickName() {
		return nickName;
	}
}
