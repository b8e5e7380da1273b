package com.melrolio.gameframework;

/**
 * Receives commands sent up from native code; implementations may throw.
 */
public interface NativeCommandListener {
	abstract void onNativeCommandReceived(int cmd, String orgdata)
			throws Exception;
}
