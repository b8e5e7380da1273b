/*
 * Drives the HTTP side of the net manager through GameFramework, the way native code does. Each
 * test first launches the app against the test server and initializes without socket mode as a
 * non-fake account. Results are checked in two places: the native callbacks that
 * ShadowGameFramework records, and the action codes the server has logged. Several tests change
 * the shared manager's timeout, client URL or protocol interval, and put them back in finally
 * blocks, since the singleton persists from one test to the next. The tests cover registration and
 * login paths, saved user info, request delivery and timeouts, duplicate refusal, pushes and the
 * cached server list.
 */
package com.melrolio.framework.net;

import static com.melrolio.BattleShip.NativeGame.await;
import static com.melrolio.BattleShip.NativeGame.initialize;
import static com.melrolio.BattleShip.NativeGame.launch;
import static com.melrolio.BattleShip.NativeGame.server;
import static com.melrolio.BattleShip.NativeGame.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.melrolio.app.Application;
import com.melrolio.gameframework.GameFramework;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import libgame.ShadowGameFramework;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Game init, account login, game requests, pushes and the server list over HTTP, driven the way the
 * native game drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpGameTest {
	/**
	 * The singleton that GameFramework drives; changes made here persist into later tests.
	 */
	private final MelrolioNetManager manager = MelrolioNetManager.GetInstance();

	@Before
	public void launchAsANormalAccount() throws Exception {
		launch();
		MelrolioNetManager.setGCType(MelrolioNetManager.GC_TYPE_NULL);
		// Clears the fake flag, so the login reports IsFake 0.
		manager.mIsFake = false;
		initialize(false);
	}

	private List<Integer> actionsAfter(int from) throws Exception {
		synchronized (server()) {
			// Copies the slice under the server's lock; a subList view would break once the server
			// appended more actions to the list behind it.
			return new ArrayList<Integer>(server().actions.subList(from, server().actions.size()));
		}
	}

	/**
	 * Registers a new account only when none is saved; with one saved, it just logs in again.
	 */
	private void loginAsNewAccount() throws Exception {
		GameFramework.Login();
		await("startGameToNative()");
	}

	@Test
	public void initializeTellsNativeWhetherAnAccountIsSaved() throws Exception {
		// With no saved account, initialize reports false as the first flag to native.
		assertEquals("registerToNative(false, false)", await("registerToNative"));

		GameFramework.changeUserInfo("captain", "saved-key");
		// Cleared so the earlier registerToNative call cannot satisfy the next await.
		ShadowGameFramework.calls.clear();
		initialize(false);
		assertEquals("registerToNative(true, false)", await("registerToNative"));
	}

	@Test
	public void loginRegistersThenLogsInToTheGameServer() throws Exception {
		int from = server().actions.size();
		loginAsNewAccount();
		List<String> calls = ShadowGameFramework.calls;
		// Native sees -3 before -15, and -1 only when a new account is registered.
		assertTrue(calls.indexOf("notifyForLoginToNative(-3, null)") < calls.indexOf("notifyForLoginToNative(-15, {\"IsFake\":0})"));
		assertTrue(calls.contains("notifyForLoginToNative(-1, null)"));
		// A new account takes two server actions, 102 and then 104, and its name is saved under
		// HT_LASTUSER in login_info.
		assertEquals(List.of(102, 104), actionsAfter(from));
		String name = manager.GetUsername();
		assertEquals(name, Application.mApp.getSharedPreferences("login_info", 0).getString("HT_LASTUSER", null));

		// the saved account goes straight to the game server
		ShadowGameFramework.calls.clear();
		from = server().actions.size();
		loginAsNewAccount();
		assertEquals(List.of(104), actionsAfter(from));
		assertFalse(ShadowGameFramework.calls.contains("notifyForLoginToNative(-1, null)"));
	}

	@Test
	public void snsLoginGoesThroughThePassportServer() throws Exception {
		MelrolioNetManager.setGCType(15);
		// The name is made unique so each run logs in as a new account through the passport
		// server, which is action 101.
		MelrolioNetManager.setGCName("dj-" + System.nanoTime());
		int from = server().actions.size();
		loginAsNewAccount();
		assertEquals(List.of(101, 104), actionsAfter(from));
		assertTrue(manager.GetUsername().startsWith("gc"));
	}

	@Test
	public void loginWithAccountChecksThePassword() throws Exception {
		server().addAccount("alice", "secret");
		GameFramework.LoginWithAccount("alice", "nope");
		// Strips the call's name and code from the front and the closing parenthesis from the end,
		// leaving the failure JSON.
		JSONObject failure = new JSONObject(await("notifyForLoginToNative(-4, ").substring(26).replaceAll("\\)$", ""));
		// A wrong password gives ACTION_COM 1012 with a non-empty ExtraInfo; the right one logs in
		// as alice.
		assertEquals(1012, failure.getInt("ACTION_COM"));
		assertFalse(failure.getString("ExtraInfo").isEmpty());

		GameFramework.LoginWithAccount("alice", "secret");
		await("startGameToNative()");
		assertEquals("alice", manager.GetUsername());
	}

	@Test
	public void unknownAuthKeyAtTheGameServerFailsTheLogin() throws Exception {
		loginAsNewAccount();
		// Keeps the saved name but swaps in an auth key the server does not know, which fails the
		// game server login with 1011.
		GameFramework.changeUserInfo(manager.GetUsername(), "not-a-key");
		ShadowGameFramework.calls.clear();
		GameFramework.Login();
		assertTrue(await("notifyForLoginToNative(-4, ").contains("\"ACTION_COM\":1011"));
	}

	@Test
	public void loginInfoIsCopiedToTheAppsOwnFilesOnly() throws Exception {
		// External storage is mounted, so a missing file there shows the login did not write to
		// it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File shared = new File(Environment.getExternalStorageDirectory(), "melrolio/info_" + MelrolioNetManager.mAppTag + "_0.info");
		loginAsNewAccount();
		String name = manager.GetUsername();
		assertFalse(shared.exists());

		// with the preferences gone, the app's own copy brings the account back; a file on shared storage is not read
		shared.getParentFile().mkdirs();
		Files.writeString(shared.toPath(), new JSONObject().put(MelrolioNetManager.KEYCHAIN_LASTUSER, "mallory")
				.put(MelrolioNetManager.KEYCHAIN_AUTHKEY, "forged").toString());
		Application.mApp.getSharedPreferences("login_info", 0).edit().clear().commit();
		initialize(false);
		assertEquals(name, manager.GetUsername());
	}

	@Test
	public void userInfoIsSavedChangedAndReset() throws Exception {
		// The saved name and key are read back as username and authkey; ResetAccount blanks the
		// name, and the manager then counts as not registered.
		GameFramework.changeUserInfo("bob", "key-1");
		JSONObject info = new JSONObject(GameFramework.getUserInfo());
		assertEquals("bob", info.getString("username"));
		assertEquals("key-1", info.getString("authkey"));

		GameFramework.ResetAccount();
		assertEquals("", new JSONObject(GameFramework.getUserInfo()).getString("username"));
		assertFalse(manager.isRegistered(false));
	}

	@Test
	public void registerStateComesBackToTheDelegate() throws Exception {
		final JSONObject[] answer = new JSONObject[1];
		// The answer comes asynchronously; for an account that was never registered it is action
		// 115 with Registered 0.
		manager.checkRegisterState(new IMelrolioNetDelegate() {
			@Override
			public void OnDataReceived(int command, JSONObject result, JSONObject param) {
				answer[0] = result;
			}
		});
		waitUntil("register state answered", () -> answer[0] != null);
		assertEquals(115, answer[0].getInt("ACTION"));
		assertEquals(0, answer[0].getInt("Registered"));
	}

	@Test
	public void requestResultReachesNative() throws Exception {
		loginAsNewAccount();
		// The tag 42 is handed back as the last argument of dataReceivedToNative, and the
		// delivered JSON holds the request's Ship field and ACTION_COM 0.
		GameFramework.PostRequest(777, "{\"Ship\":3}", 42L, true, 0, 0, -1);
		String call = await("dataReceivedToNative(777, ");
		assertTrue(call.endsWith(", 42)"));
		assertTrue(call.contains("\"Ship\":3"));
		assertTrue(call.contains("\"ACTION_COM\":0"));
	}

	@Test
	public void unansweredRequestDeliversNullAfterTheTimeout() throws Exception {
		loginAsNewAccount();
		// The server does not answer 778, so only the 1000 ms timeout ends the request, and native
		// gets null with tag 43.
		server().silence(778);
		manager.SetTimeOut(1000);
		try {
			GameFramework.PostRequest(778, null, 43L, true, 0, 0, -1);
			assertEquals("dataReceivedToNative(778, null, 43)", await("dataReceivedToNative(778, "));
		} finally {
			// Puts back the 15000 ms timeout the other tests run with.
			manager.SetTimeOut(15000);
		}
	}

	@Test
	public void unreadableReplyGivesTheRequestANullResult() throws Exception {
		loginAsNewAccount();
		// The reply is Base64 of a JSON object holding only DE_KEY_0, served by a separate local
		// HTTP server.
		byte[] reply = Base64.getEncoder().encode("{\"DE_KEY_0\":\"{\\\"ACTION\\\":780}\"}".getBytes());
		HttpServer garbled = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		garbled.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		garbled.start();
		try {
			manager.SetClientURL("http://127.0.0.1:" + garbled.getAddress().getPort() + "/game");
			ShadowGameFramework.calls.clear();
			GameFramework.PostRequest(780, null, 44L, true, 0, 0, -1);
			// Native gets a null result for tag 44, and the bad reply must not be reported as a
			// login failure.
			assertEquals("dataReceivedToNative(780, null, 44)", await("dataReceivedToNative(780, ", ", 44)"));
			assertFalse(String.join("\n", ShadowGameFramework.calls.toArray(new String[0])).contains("notifyForLoginToNative(-4, "));
		} finally {
			garbled.stop(0);
			// Points the manager back at the test server so the following tests reach it.
			manager.SetClientURL(server().url("/game"));
		}
	}

	@Test
	public void gameServerLoginThatTimesOutReportsItsOwnCode() throws Exception {
		loginAsNewAccount();
		manager.SetTimeOut(1000);
		// A listening socket that never accepts or answers, so the game server login waits until
		// the 1000 ms timeout.
		try (ServerSocket mute = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			manager.SetClientURL("http://127.0.0.1:" + mute.getLocalPort() + "/game");
			ShadowGameFramework.calls.clear();
			GameFramework.Login();
			// The login failure is -4, with ERROR_LOGIN_TO_GAMESERVER_TIMEOUT as its ACTION_COM.
			assertTrue(await("notifyForLoginToNative(-4, ").contains("\"ACTION_COM\":" + MelrolioNetManager.ERROR_LOGIN_TO_GAMESERVER_TIMEOUT));
		} finally {
			manager.SetClientURL(server().url("/game"));
			// Logs in again against the real server, so the manager is left logged in after the
			// URL is put back.
			loginAsNewAccount();
			manager.SetTimeOut(15000);
		}
	}

	@Test
	public void duplicateRequestIsRefused() throws Exception {
		// The queue field is private, so reflection is the only way to lock it.
		java.lang.reflect.Field prepared = MelrolioNetManager.class.getDeclaredField("mPreparedPackages");
		prepared.setAccessible(true);
		// holding the queue keeps the sending thread from taking the first request away
		synchronized (prepared.get(manager)) {
			assertEquals(MelrolioNetManager.ERROR_NONE, manager.PostRequest(779, null, null, true, 0, true, 0));
			// An identical second request is refused with ERROR_IS_DUPLICATION while the first is
			// still queued.
			assertEquals(MelrolioNetManager.ERROR_IS_DUPLICATION, manager.PostRequest(779, null, null, true, 0, true, 0));
		}
	}

	@Test
	public void pushReachesNativeThroughNotifyPolling() throws Exception {
		loginAsNewAccount();
		// A 1-second protocol interval makes the notify polling pick up the push quickly; the
		// interval goes back to 6 in finally.
		manager.SetProtocolInterval(1);
		try {
			server().push(31, new JSONObject().put("Fleet", "ready"));
			assertEquals("notificationToNative(31, {\"Fleet\":\"ready\"})", await("notificationToNative(31, "));
			// the poll that carried the push has no result of its own for native
			ShadowLooper.idleMainLooper();
			assertFalse(String.join("\n", ShadowGameFramework.calls.toArray(new String[0])).contains("dataReceivedToNative(202, "));
		} finally {
			manager.SetProtocolInterval(6);
		}
	}

	@Test
	public void serverListIsFetchedOnceAndCached() throws Exception {
		// The first call returns an empty string and starts the fetch; the cached JSON with a
		// non-empty ServerList shows up later.
		assertEquals("", GameFramework.getServerList(false));
		waitUntil("server list cached", () -> !GameFramework.getServerList(false).isEmpty());
		String list = GameFramework.getServerList(false);
		assertTrue(new JSONObject(list).getJSONArray("ServerList").length() > 0);

		// The first 500 ms lets any request still in flight land before the starting point is
		// taken; the second gives a new fetch time to reach the server, where it would show as
		// action 112.
		Thread.sleep(500);
		int from = server().actions.size();
		assertEquals(list, GameFramework.getServerList(false));
		Thread.sleep(500);
		assertFalse(actionsAfter(from).contains(112));
	}
}
