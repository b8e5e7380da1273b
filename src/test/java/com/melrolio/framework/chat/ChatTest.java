/*
 * Runs the chat manager against the test server after a full login, and checks what its listener
 * sees. The startChat and stopChat helpers bracket each live test: startChat logs in, registers a
 * Listener, shortens the poll period, starts the engine and waits for polls. stopChat undoes all
 * of that, because the manager is a singleton that every test shares. Polls are counted as the
 * number of 802 actions the server has recorded. One test feeds a hand-built poll answer straight
 * into the engine to check the trimming rules. The last two tests cover translation through a
 * proxied HTTP call and how a ChatItemEntity reads its JSON.
 */
package com.melrolio.framework.chat;

import static com.melrolio.BattleShip.NativeGame.await;
import static com.melrolio.BattleShip.NativeGame.initialize;
import static com.melrolio.BattleShip.NativeGame.launch;
import static com.melrolio.BattleShip.NativeGame.server;
import static com.melrolio.BattleShip.NativeGame.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melrolio.framework.net.MelrolioNetManager;
import com.melrolio.gameframework.GameFramework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Chat through the net manager after a login, its message rules, and chat translation.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Records what the chat manager reports. Each room's list is copied when it arrives, so later
	 * changes the manager makes to its own list do not show up here, while latest keeps the list
	 * it was given.
	 */
	private static class Listener implements MelrolioChatManager.IChatDataChangeListener {
		final EnumMap<CHAT_TYPE, ArrayList<ChatItemEntity>> rooms = new EnumMap<CHAT_TYPE, ArrayList<ChatItemEntity>>(CHAT_TYPE.class);
		ArrayList<ChatItemEntity> latest;

		@Override
		public void updateChatView(CHAT_TYPE type, ArrayList<ChatItemEntity> messages) {
			rooms.put(type, new ArrayList<ChatItemEntity>(messages));
		}

		@Override
		public void updateLatestChat(ArrayList<ChatItemEntity> latest) {
			this.latest = latest;
		}

		ChatItemEntity find(CHAT_TYPE type, String content) {
			// A room that has never been updated is searched as an empty list, so find returns
			// null instead of failing.
			for (ChatItemEntity item : rooms.getOrDefault(type, new ArrayList<ChatItemEntity>())) {
				if (item.content.equals(content)) {
					return item;
				}
			}
			return null;
		}
	}

	private static int polls() throws Exception {
		// Holds the server's monitor while counting, the same lock the other tests take when they
		// read its action list.
		synchronized (server()) {
			return Collections.frequency(server().actions, 802);
		}
	}

	/** Logs in as a new account and starts the chat, polling every 200 ms. */
	private static MelrolioChatManager startChat(Listener listener) throws Exception {
		// The order matters: the account has to be logged in, with startGameToNative seen, before
		// the chat manager polls anything.
		launch();
		MelrolioNetManager.setGCType(MelrolioNetManager.GC_TYPE_NULL);
		initialize(false);
		GameFramework.Login();
		await("startGameToNative()");
		MelrolioChatManager chat = MelrolioChatManager.getInstance();
		// The listener is added and the interval set before start, so the first poll already runs
		// at 200 ms and already reports to this listener.
		chat.addChatDataChangeListener(listener);
		chat.setChatEngineInterval(200);
		final int before = polls();
		chat.start();
		// Waiting for at least two new polls, rather than one, makes sure at least one poll
		// started after start() returned.
		waitUntil("chat data polled", () -> polls() > before + 1);
		return chat;
	}

	private static void stopChat(MelrolioChatManager chat, Listener listener) {
		chat.stop();
		chat.removeChatDataChangeListener(listener);
		// Puts back the 8000 ms period and drops the listener, so the singleton does not keep
		// reporting to this test's listener in later tests.
		chat.setChatEngineInterval(8000);
	}

	@Test
	public void sentMessageComesBackInTheNextPoll() throws Exception {
		final Listener listener = new Listener();
		MelrolioChatManager chat = startChat(listener);
		try {
			chat.send("hello", CHAT_TYPE.WORLD);
			// The sent text shows up only when a later poll brings it back, so the test waits
			// rather than checking straight after send.
			waitUntil("message polled", () -> listener.find(CHAT_TYPE.WORLD, "hello") != null);
			ChatItemEntity item = listener.find(CHAT_TYPE.WORLD, "hello");
			assertTrue(item.isMyself);
			assertEquals(MelrolioNetManager.GetInstance().GetUsername(), item.user);
			// The same entity object has to be in the latest list and in the manager's own world
			// list.
			assertTrue(listener.latest.contains(item));
			assertTrue(chat.getMessageList(CHAT_TYPE.WORLD).contains(item));

			chat.pause();
			// The 300 ms lets a poll that was already in flight land before the paused count is
			// taken.
			Thread.sleep(300);
			int paused = polls();
			Thread.sleep(600);
			// At 200 ms, the 600 ms window would hold about three polls if pausing had not stopped
			// them.
			assertEquals(paused, polls());
			chat.resume();
			Thread.sleep(1000);
			// set to 200 ms, the polling period is no longer the default 8 s
			assertTrue(polls() >= paused + 3);
		} finally {
			stopChat(chat, listener);
		}
		// Stopping the manager leaves the world list empty.
		assertTrue(chat.getMessageList(CHAT_TYPE.WORLD).isEmpty());
	}

	@Test
	public void privateAndGroupMessagesNameTheirReceivers() throws Exception {
		final Listener listener = new Listener();
		MelrolioChatManager chat = startChat(listener);
		try {
			// For a private message the entity's user is the receiver set here, not the sender.
			chat.setChatFriend("bob");
			chat.send("psst", CHAT_TYPE.PRIVATE);
			waitUntil("private message polled", () -> listener.find(CHAT_TYPE.PRIVATE, "psst") != null);
			chat.setChatChannel("crew");
			chat.send("ahoy", CHAT_TYPE.GROUP);
			waitUntil("group message polled", () -> listener.find(CHAT_TYPE.GROUP, "ahoy") != null);
			assertEquals("bob", listener.find(CHAT_TYPE.PRIVATE, "psst").user);
			assertEquals("crew", listener.find(CHAT_TYPE.GROUP, "ahoy").originalJson.getString("GroupName"));
			// still to the channel once the polls have moved the group version on
			chat.send("ahoy again", CHAT_TYPE.GROUP);
			waitUntil("second group message polled", () -> listener.find(CHAT_TYPE.GROUP, "ahoy again") != null);
			assertEquals("crew", listener.find(CHAT_TYPE.GROUP, "ahoy again").originalJson.getString("GroupName"));
			// Setting the same channel again must keep the key id at index 3, so messages already
			// seen are not fetched again.
			int known = MelrolioChatManager.mMessageKeyID[3];
			chat.setChatChannel("crew");
			assertEquals(known, MelrolioChatManager.mMessageKeyID[3]);
			// A new channel name must change where the next group message goes, which the
			// GroupName of the polled entity shows.
			chat.setChatChannel("harbor-9");
			chat.send("anchors", CHAT_TYPE.GROUP);
			waitUntil("message to the new channel polled", () -> listener.find(CHAT_TYPE.GROUP, "anchors") != null);
			assertEquals("harbor-9", listener.find(CHAT_TYPE.GROUP, "anchors").originalJson.getString("GroupName"));
		} finally {
			stopChat(chat, listener);
		}
	}

	/**
	 * Builds one raw chat entry; Time is in seconds and the sender is always ann.
	 */
	private static JSONObject message(int no, long timeSeconds) throws Exception {
		return new JSONObject().put("NO", no).put("Data", "m" + no).put("Time", timeSeconds).put("From", "ann");
	}

	@Test
	public void onlyNewerMessagesAreKeptAndEachRoomHoldsThirtyTwo() throws Exception {
		// Stopping the manager first keeps a running poll from adding to or clearing the lists
		// while the data is injected by hand.
		MelrolioChatManager.getInstance().stop();
		long now = System.currentTimeMillis();
		JSONArray world = new JSONArray();
		// Forty world entries numbered 1 to 40; only 32 are kept, so the oldest that survives is
		// 40 - 32 + 1 = 9.
		for (int no = 1; no <= 40; no++) {
			world.put(message(no, now / 1000));
		}
		JSONArray alliance = new JSONArray().put(message(3, now / 1000)).put(message(6, now / 1000));
		JSONObject info = new JSONObject().put("Chat1", world).put("Chat2", alliance)
				.put("Chat3", new JSONArray()).put("Chat4", new JSONArray());
		// With the key id at index 1 set to 5, only alliance entries numbered above 5 are new:
		// entry 6 is kept and entry 3 is dropped.
		MelrolioChatManager.mMessageKeyID[1] = 5;

		// Calls the engine's receive path directly with a made-up answer, so no server is
		// involved; Chat1 fills the world room and Chat2 the alliance room.
		MelrolioChatEngine.getInstance().OnDataReceived(MelrolioChatCommand.REQUEST_CHAT_DATA,
				new JSONObject().put("ChatInfo", info), new JSONObject().put("LocalTime", now));

		ArrayList<ChatItemEntity> kept = MelrolioChatManager.getInstance().getMessageList(CHAT_TYPE.WORLD);
		assertEquals(32, kept.size());
		assertEquals(9, kept.get(0).id);
		ArrayList<ChatItemEntity> newer = MelrolioChatManager.getInstance().getMessageList(CHAT_TYPE.ALLIANCE);
		assertEquals(1, newer.size());
		assertEquals(6, newer.get(0).id);
		// Stops the manager again so the injected lists do not carry over into other tests.
		MelrolioChatManager.getInstance().stop();
	}

	@Test
	public void translationGivesTextAndLanguageToTheListener() throws Exception {
		// The proxy properties send the translation's plain HTTP request to the test server's HTTP
		// port instead of to the network.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server().httpPort()));
		try {
			final String[] answer = new String[2];
			// One count for each of the two translate calls; the listener receives both results.
			final CountDownLatch done = new CountDownLatch(2);
			ChatTranslate.TranslateListener listener = new ChatTranslate.TranslateListener() {
				@Override
				public void onTranslateFinish(String text, String language) {
					answer[0] = text;
					answer[1] = language;
					done.countDown();
				}
			};
			// One call passes a target language and the other uses the overload without one; both
			// must reach the listener within 10 seconds.
			ChatTranslate.translate(1, "Fire at will", "zh-CN", listener);
			ChatTranslate.translate(2, "Fire at will", listener);
			assertTrue(done.await(10, TimeUnit.SECONDS));
			assertEquals("Fire at will", answer[0]);
			assertEquals("und", answer[1]);

			// a target that breaks the URL breaks the sign, and the service refuses the request
			answer[0] = null;
			ChatTranslate.translate(3, "Hold fire", "zh&CN", listener);
			// After 1.5 s the listener must still not have set a text for the refused request.
			Thread.sleep(1500);
			assertNull(answer[0]);
		} finally {
			// The proxy settings are process-wide, so they are cleared even when an assertion
			// fails.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void privateMessagesNameTheReceiverOthersTheSender() throws Exception {
		// Sender fields come with the suffix 1 and receiver fields with the suffix 2; Time is 5
		// seconds.
		JSONObject json = new JSONObject().put("NO", 3).put("Data", "hi").put("Time", 5).put("Myself", 1)
				.put("From", "ann").put("ST1", 1).put("PR1", "p1").put("To", "bob").put("ST2", 2).put("PR2", "p2")
				.put("Info2", new JSONObject().put("Level", 9));
		// Built from a copy, so the later puts on json do not change what this entity was made
		// from.
		ChatItemEntity whisper = new ChatItemEntity(CHAT_TYPE.PRIVATE, new JSONObject(json.toString()));
		// For PRIVATE the entity takes the receiver's name, type (ST2 = 2 gives ADMIN), PR2 and
		// Info2, and turns Time from seconds into milliseconds: 5 becomes 5000.
		assertEquals("bob", whisper.user);
		assertEquals(CHAT_USER_TYPE.ADMIN, whisper.userType);
		assertEquals("p2", whisper.PR);
		assertEquals(9, whisper.info.getInt("Level"));
		assertEquals(5000, whisper.Time);
		assertTrue(whisper.isMyself);

		// For WORLD the sender's side is used; ST1 = 99 comes out as NORMAL.
		ChatItemEntity shout = new ChatItemEntity(CHAT_TYPE.WORLD, json.put("ST1", 99).put("Time", 4));
		assertEquals("ann", shout.user);
		assertEquals(CHAT_USER_TYPE.NORMAL, shout.userType);
		// The constructor writes the chat type's ordinal back into the JSON it was given, under
		// the key type.
		assertEquals(CHAT_TYPE.WORLD.ordinal(), json.getInt("type"));
		// Both entries have NO 3, so the ordering comes from the times, 4 s before 5 s.
		assertTrue(shout.compareTo(whisper) < 0);
	}
}
