/*
 * Callback for a command code and its raw string arriving from native code; the handler may throw.
 */
package com.melrolio.gameframework;

public interface NativeCommandListener {
	void onNativeCommandReceived(int cmd, String orgdata)
			throws Exception;
}
