/*
 * Stand-in for the Downjoy SDK (a sign-in and payment service, not part of this project): the
 * answer of a login, exit or payment dialog. Status 2000 is success, 2001 failure, 2002 cancel.
 */
package com.downjoy;

public interface CallbackListener<T> {
	void callback(int status, T data);
}
