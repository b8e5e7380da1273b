/*
 * Stand-in for libgame, the native (C++) game that is not part of this project, as a Robolectric
 * shadow of GameFramework's native methods. Each call into the game prints one line and is
 * recorded in calls; GetFileData reads the named file.
 */
package libgame;

import com.melrolio.gameframework.GameFramework;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GameFramework.class, isInAndroidSdk = false)
public class ShadowGameFramework {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static void record(String call) {
		System.out.println("native: " + call);
		calls.add(call);
	}

	@Implementation
	protected static void registerToNative(Object mgr, boolean hasAccount, boolean hasFakeAccount) {
		record("registerToNative(" + hasAccount + ", " + hasFakeAccount + ")");
	}

	@Implementation
	protected static void startGameToNative() {
		record("startGameToNative()");
	}

	@Implementation
	protected static void notificationToNative(int nid, String data) {
		record("notificationToNative(" + nid + ", " + data + ")");
	}

	@Implementation
	protected static void dataReceivedToNative(int cmd, String result, long param) {
		record("dataReceivedToNative(" + cmd + ", " + result + ", " + param + ")");
	}

	@Implementation
	protected static void commandToNative(int cmd, String result) {
		record("commandToNative(" + cmd + ", " + result + ")");
	}

	@Implementation
	protected static void notifyForLoginToNative(int msg, String data) {
		record("notifyForLoginToNative(" + msg + ", " + data + ")");
	}

	@Implementation
	protected static byte[] GetFileData(String path) {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			return null;
		}
	}
}
