/*
 * Checks the socket path of the net manager after a login made with socket mode turned on. Before
 * each test the app logs in, and the JSON of the -5 callback is kept as the socket login result.
 * The tests write answers and link failures from the server side, then watch native callbacks and
 * the server's count of each action. They cover requests and pushes over the socket, answers split
 * across reads, the codes that log out or resend, resending after a reconnect, the game center
 * socket, and the UDP and raw socket classes on their own. Counting reads the server's action list
 * under its lock.
 */
package com.melrolio.framework.net;

import static com.melrolio.BattleShip.NativeGame.await;
import static com.melrolio.BattleShip.NativeGame.initialize;
import static com.melrolio.BattleShip.NativeGame.launch;
import static com.melrolio.BattleShip.NativeGame.server;
import static com.melrolio.BattleShip.NativeGame.waitUntil;
import static gameserver.GameServer.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrolio.gameframework.GameFramework;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

import libgame.ShadowGameFramework;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The socket connection to the game server, after a login in socket mode.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketGameTest {
	private final MelrolioNetManager manager = MelrolioNetManager.GetInstance();
	/**
	 * JSON of the -5 callback, filled in before each test.
	 */
	private JSONObject socketLogin;

	@Before
	public void loginInSocketMode() throws Exception {
		launch();
		MelrolioNetManager.setGCType(MelrolioNetManager.GC_TYPE_NULL);
		initialize(true);
		GameFramework.Login();
		await("startGameToNative()");
		// The socket login reports through -5 after startGameToNative.
		socketLogin = loginJson();
	}

	private static JSONObject loginJson() throws Exception {
		// Takes the JSON between the first '{' and the final ')' of the recorded call.
		String call = await("notifyForLoginToNative(-5, ");
		return new JSONObject(call.substring(call.indexOf('{'), call.length() - 1));
	}

	private static int count(final int action) throws Exception {
		synchronized (server()) {
			return Collections.frequency(server().actions, action);
		}
	}

	@Test
	public void loginLogsInToTheSocket() throws Exception {
		// The login result carries a Hash and the UID that the manager reports for the socket.
		assertTrue(socketLogin.has("Hash"));
		assertTrue(manager.IsLoginedToSocket());
		assertEquals(socketLogin.getString("UID"), manager.GetUIDForSocket());
	}

	@Test
	public void requestGoesOverTheSocket() throws Exception {
		// Tag 9 comes back as the last argument of the native callback.
		GameFramework.PostRequest(790, "{\"Ship\":5}", 9L, true, 0, MelrolioNetManager.NET_MODE_SOCKET, -1);
		String call = await("dataReceivedToNative(790, ");
		assertTrue(call.endsWith(", 9)"));
		assertTrue(call.contains("\"Ship\":5"));
		// only the socket packing drops the game-play id from the request
		assertFalse(call.contains("GAMEPLAY_ID"));
	}

	@Test
	public void pushReachesNative() throws Exception {
		server().push(41, new JSONObject().put("Port", "open"));
		assertEquals("notificationToNative(41, {\"Port\":\"open\"})", await("notificationToNative(41, "));
	}

	@Test
	public void answersAreSplitAndJoinedAtTheEndMark() throws Exception {
		// Each DE_NOTIF answer holds one notification keyed by its code, which native receives as
		// notificationToNative(code, payload).
		String first = message(new JSONObject().put("DE_NOTIF", new JSONObject().put("Notify",
				new JSONObject().put("42", new JSONObject().put("n", 1)))));
		String second = message(new JSONObject().put("DE_NOTIF", new JSONObject().put("Notify",
				new JSONObject().put("43", new JSONObject().put("n", 2)))));
		String third = message(new JSONObject().put("DE_NOTIF", new JSONObject().put("Notify",
				new JSONObject().put("44", new JSONObject().put("n", 3)))));
		// two answers in one read, then one answer cut in two reads
		server().write(first + second + third.substring(0, 10));
		// The pause makes it likely that the rest of the third answer arrives as a separate read.
		Thread.sleep(300);
		server().write(third.substring(10));
		await("notificationToNative(42, {\"n\":1})");
		await("notificationToNative(43, {\"n\":2})");
		await("notificationToNative(44, {\"n\":3})");
	}

	@Test
	public void loginFromAnotherPlaceStopsTheSocketsAndAsksForRelogin() throws Exception {
		manager.LoginToGameCenter();
		waitUntil("game center logged in", () -> manager.IsLoginedToGameCenterSocket());
		// Answering with ACTION_COM 400013 logs out both the game server and game center sockets,
		// and native gets -9 with that code as error_code.
		server().write(message(new JSONObject().put("ACTION_COM", 400013)));
		String call = await("notifyForLoginToNative(-9, ");
		assertEquals(400013, new JSONObject(call.substring(call.indexOf('{'), call.length() - 1)).getInt("error_code"));
		assertFalse(manager.IsLoginedToSocket());
		assertFalse(manager.IsLoginedToGameCenterSocket());
	}

	@Test
	public void droppedLinkResendsTheWaitingRequests() throws Exception {
		// The server never answers 791, so it stays waiting, and code 400014 makes the client send
		// it once more.
		server().silence(791);
		GameFramework.PostRequest(791, null, 0L, true, 0, MelrolioNetManager.NET_MODE_SOCKET, -1);
		waitUntil("791 sent", () -> count(791) >= 1);
		server().write(message(new JSONObject().put("ACTION_COM", 400014)));
		waitUntil("791 sent again", () -> count(791) >= 2);
	}

	@Test
	public void socketLoginSendsTheWaitingRequestsAgainInTheirOrder() throws Exception {
		// Both requests stay unanswered, so both are still waiting when the socket closes.
		server().silence(795);
		server().silence(796);
		GameFramework.PostRequest(795, null, 0L, true, 0, MelrolioNetManager.NET_MODE_SOCKET, -1);
		GameFramework.PostRequest(796, null, 0L, true, 0, MelrolioNetManager.NET_MODE_SOCKET, -1);
		// Waiting for 796 to reach the server means both requests have gone out before the socket
		// closes.
		waitUntil("both sent", () -> count(796) >= 1);
		GameFramework.closeSocket();
		GameFramework.connectWithSocket();
		waitUntil("both sent again", () -> count(795) >= 2 && count(796) >= 2);
		synchronized (server()) {
			// After the reconnect, 795 must be sent again before 796, which is the order they were
			// posted in.
			assertTrue(server().actions.lastIndexOf(795) < server().actions.lastIndexOf(796));
		}
	}

	@Test
	public void udpSendsTheGivenPartOfTheBuffer() throws Exception {
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// A 5 s timeout makes receive fail instead of hanging if nothing arrives.
			receiver.setSoTimeout(5000);
			MelrolioSocketUDP udp = new MelrolioSocketUDP();
			assertTrue(udp.Connect("127.0.0.1", receiver.getLocalPort(), 5000));
			byte[] buffer = "..BattleShip........".getBytes();
			// Ten bytes from offset 2 of the buffer are exactly the characters BattleShip.
			assertTrue(udp.Send(buffer, 2, 10));
			DatagramPacket packet = new DatagramPacket(new byte[64], 64);
			receiver.receive(packet);
			assertEquals("BattleShip", new String(packet.getData(), 0, packet.getLength()));
			udp.Close();
		}
	}

	@Test
	public void brokenLinkIsOpenedAgainForTheNextRequest() throws Exception {
		// a link that the server closes, then one that it resets
		for (boolean reset : new boolean[] {false, true}) {
			ShadowGameFramework.calls.clear();
			// Each round waits until the manager notices the broken link, then checks that a new
			// request still gets its answer.
			server().breakLinks(reset);
			waitUntil("link noticed as broken", () -> !manager.IsLoginedToSocket());
			GameFramework.PostRequest(792, null, 3L, true, 0, MelrolioNetManager.NET_MODE_SOCKET, -1);
			// the socket login hands the waiting requests back, so an answer may come twice
			await("dataReceivedToNative(792, ", ", 3)");
		}
	}

	@Test
	public void connectOpensANewSocket() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// A 5 s timeout makes accept fail instead of hanging if Connect never reaches the
			// listener.
			listener.setSoTimeout(5000);
			MelrolioNetSocket socket = new MelrolioNetSocket(manager, MelrolioNetManager.NET_MODE_SOCKET);
			socket.SetServerInfo("127.0.0.1", listener.getLocalPort());
			socket.Connect();
			// Accepting a connection proves Connect opened a socket to the given address.
			listener.accept().close();
			socket.Close();
		}
	}

	@Test
	public void closedSocketHoldsRequestsUntilConnectedAgain() throws Exception {
		GameFramework.closeSocket();
		assertFalse(manager.IsLoginedToSocket());
		// While logged out of the socket, PostRequest returns 1 instead of sending.
		assertEquals(1, manager.PostRequest(793, null, null, true, 0, true, MelrolioNetManager.NET_MODE_SOCKET));

		ShadowGameFramework.calls.clear();
		// Reconnecting logs in again, and a new -5 call carries a UID; after that a request with
		// tag 4 is answered.
		assertTrue(GameFramework.connectWithSocket());
		assertTrue(loginJson().has("UID"));
		GameFramework.PostRequest(793, null, 4L, true, 0, MelrolioNetManager.NET_MODE_SOCKET, -1);
		assertTrue(await("dataReceivedToNative(793, ").endsWith(", 4)"));
	}

	@Test
	public void gameCenterSocketLogsInTheSameWayAndAnswersItsRequests() throws Exception {
		manager.LoginToGameCenter();
		waitUntil("game center logged in", () -> manager.IsLoginedToGameCenterSocket());
		assertTrue(manager.GetUIDForGameCenterSocket() != null);
		// The request uses the game center mode and gets tag 11 back with its Ship field.
		GameFramework.PostRequest(797, "{\"Ship\":7}", 11L, true, 0, MelrolioNetManager.NET_MODE_GAMECENTER, -1);
		String call = await("dataReceivedToNative(797, ");
		assertTrue(call.endsWith(", 11)"));
		assertTrue(call.contains("\"Ship\":7"));
	}

	@Test
	public void socketsWithNothingListeningReportFailure() throws Exception {
		// Opening and then closing a socket gives a local port that nothing is listening on.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		manager.SetGameCenterPort(closed.getLocalPort());
		GameFramework.connectWithSocket();
		// Failing to connect is reported as -7 for the socket and as -8 for the game center.
		await("notifyForLoginToNative(-7, null)");
		manager.LoginToGameCenter();
		await("notifyForLoginToNative(-8, null)");
	}
}
