/*
 * Stand-in for the Downjoy SDK (a sign-in and payment service, not part of this project): told when
 * the signed-in user is logged out.
 */
package com.downjoy;

public interface LogoutListener {
	void onLogoutSuccess();

	void onLogoutError(String error);
}
