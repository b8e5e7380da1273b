/*
 * Stand-in for the Downjoy SDK (a sign-in and payment service, not part of this project): told once
 * the SDK instance is made.
 */
package com.downjoy;

public interface InitListener {
	void onInitComplete();
}
