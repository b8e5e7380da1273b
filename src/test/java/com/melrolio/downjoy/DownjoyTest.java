/*
 * Runs BattleShip under Robolectric and drives SNS login, logout, exit and purchases through
 * GameFramework as native would, reading the results from the calls recorded for native and from
 * the SDK's own call log. Login results come as -12 notices whose JSON STATE uses the LoginResult
 * codes: 1 before the passport login, 0 after it, 2 on cancel. Purchase results come as -1010
 * commands with a JSON body.
 */
package com.melrolio.downjoy;

import static com.melrolio.BattleShip.NativeGame.await;
import static com.melrolio.BattleShip.NativeGame.initialize;
import static com.melrolio.BattleShip.NativeGame.launch;
import static com.melrolio.BattleShip.NativeGame.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.downjoy.Downjoy;
import com.melrolio.BattleShip.BattleShip;
import com.melrolio.billing.BillingService;
import com.melrolio.framework.net.MelrolioNetManager;
import com.melrolio.gameframework.GameFramework;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import libgame.ShadowGameFramework;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * SNS login through the Downjoy SDK and purchases through the Downjoy BillingService, as native
 * drives them once BattleShip runs.
 */
@RunWith(RobolectricTestRunner.class)
public class DownjoyTest {
	/**
	 * The item as native sends it to SNSPurchace; its ID, KEY, NAME, DESC and COST appear in the
	 * payment call and in the result checked below.
	 */
	private static final String ITEM = "{\"ID\":7,\"KEY\":\"gold_100\",\"COIN\":100,\"DESC\":\"100 gold\",\"NAME\":\"Gold\",\"COST\":0.99,\"SYMBLE\":\"$\"}";

	private static JSONObject json(String call) throws Exception {
		// Takes the text from the first '{' to the last '}' of a recorded call, which is its JSON
		// argument.
		return new JSONObject(call.substring(call.indexOf('{'), call.lastIndexOf('}') + 1));
	}

	/**
	 * How many -12 notices this test has read so far; JUnit makes a new instance for each test, so
	 * it starts at 0.
	 */
	private int snsLoginResults = 0;

	/** The next -12 that native gets. */
	private JSONObject snsLoginResult() throws Exception {
		final List<String> results = new ArrayList<String>();
		waitUntil("another -12 for native", () -> {
			results.clear();
			for (String call : ShadowGameFramework.calls.toArray(new String[0])) {
				if (call.startsWith("notifyForLoginToNative(-12, ")) {
					results.add(call);
				}
			}
			// Each poll recounts every -12 call and waits for one more than already read, so
			// notices are taken in order and none is read twice.
			return results.size() > snsLoginResults;
		});
		return json(results.get(snsLoginResults++));
	}

	@Test
	public void snsLoginSetsTheUserAndIsRegisteredAfterThePassportLogin() throws Exception {
		launch();
		initialize(false);
		assertTrue(GameFramework.SNSLogin(false));
		JSONObject result = snsLoginResult();
		assertEquals(1, result.getInt("STATE"));
		assertEquals("Login succeeded", result.getString("MESSAGE"));
		String name = MelrolioNetManager.getGCName();
		assertEquals("Player" + name, new JSONObject(MelrolioNetManager.getGCParam()).getString("NickName"));
		assertFalse(MelrolioNetManager.getGCToken().isEmpty());
		assertTrue(GameFramework.isSNSLogin());
		assertEquals(15, GameFramework.getGCType());
		assertNull(GameFramework.SNSOfficalWebsite());
		assertFalse(GameFramework.SNSOnQuitConfirm());

		// Once native has been told to start the game, the passport login has been made, so the
		// next SNS login reports STATE 0 with the same name.
		GameFramework.Login();
		await("startGameToNative()");
		GameFramework.SNSLogin(false);
		assertEquals(0, snsLoginResult().getInt("STATE"));
		assertEquals(name, MelrolioNetManager.getGCName());
	}

	@Test
	public void cancelAndLogoutAreReportedAsCanceled() throws Exception {
		launch();
		initialize(false);
		// The SDK answers the next login with 2002, which reaches native as STATE 2 with the
		// message Login canceled.
		Downjoy.answerNextLogin(2002);
		GameFramework.SNSLogin(false);
		JSONObject canceled = snsLoginResult();
		assertEquals(2, canceled.getInt("STATE"));
		assertEquals("Login canceled", canceled.getString("MESSAGE"));

		GameFramework.SNSLogin(false);
		assertEquals(1, snsLoginResult().getInt("STATE"));
		GameFramework.SNSLogout();
		assertEquals(2, snsLoginResult().getInt("STATE"));

		GameFramework.SNSLogin(false);
		snsLoginResult();
		Downjoy.calls.clear();
		assertTrue(GameFramework.SNSShowLogin(true));
		assertEquals(2, snsLoginResult().getInt("STATE"));
		assertEquals(1, snsLoginResult().getInt("STATE"));
		// SNSShowLogin with account selection logs out first, giving the STATE 2 notice, and only
		// then opens the login dialog, giving the STATE 1 one.
		assertTrue(Downjoy.calls.indexOf("logout") < Downjoy.calls.indexOf("openLoginDialog -> 2000"));
	}

	@Test
	public void confirmedExitEndsTheGame() throws Exception {
		launch();
		assertTrue(GameFramework.SNSExit());
		assertEquals("commandToNative(-1003, )", await("commandToNative(-1003, "));
	}

	@Test
	public void lifecycleReachesTheSdkAndDestroyEndsTheBillingThread() throws Exception {
		Downjoy.calls.clear();
		ActivityController<BattleShip> controller = launch();
		assertTrue(Downjoy.calls.contains("resume"));
		controller.pause();
		assertTrue(Downjoy.calls.contains("pause"));

		// The billing thread is private to BillingService, so it is read by reflection before
		// destroy; onActivityDestroy interrupts it, and the test waits for it to end.
		Field field = BillingService.class.getDeclaredField("thread");
		field.setAccessible(true);
		Thread billingThread = (Thread) field.get(BillingService.getInstance());
		controller.stop().destroy();
		assertTrue(Downjoy.calls.contains("destroy"));
		billingThread.join(5000);
		assertFalse(billingThread.isAlive());
	}

	/** Orders the item as native does and returns what native is told at the end. */
	private static JSONObject purchase(int answer) throws Exception {
		ShadowGameFramework.calls.clear();
		// 2001 is what the SDK answers when no answer is queued, so it needs none; any other code
		// is queued for the next payment dialog.
		if (answer != 2001) {
			Downjoy.answerNextPayment(answer);
		}
		GameFramework.SNSPurchace(ITEM);
		return json(await("commandToNative(-1010, "));
	}

	@Test
	public void purchaseIsUnpaidUnlessPaidAndEachOrderGoesThrough() throws Exception {
		launch();
		Downjoy.calls.clear();
		JSONObject unpaid = purchase(2001);
		assertEquals(1, unpaid.getInt("result"));
		assertEquals(7, unpaid.getInt("itemID"));
		assertEquals("gold_100", unpaid.getString("ItemKey"));
		assertEquals("购买失败", unpaid.getString("message"));
		// The order id passed to the SDK is the item ID, a dash and the socket UID.
		assertTrue(Downjoy.calls.contains("openPaymentDialog(0.99, Gold, 100 gold, 7-"
				+ MelrolioNetManager.GetInstance().GetUIDForSocket() + ") -> 2001"));

		JSONObject paid = purchase(2000);
		assertEquals(0, paid.getInt("result"));
		assertEquals("购买完成", paid.getString("message"));

		// A third order after two finished ones still goes through, so the billing thread moved on
		// after each result.
		assertEquals(1, purchase(2002).getInt("result"));
	}

	@Test
	public void itemWithoutACostIsNotOrdered() throws Exception {
		launch();
		Downjoy.calls.clear();
		GameFramework.SNSPurchace(ITEM.replace(",\"COST\":0.99", ""));
		// Without COST nothing is ordered and nothing answers, so the test can only wait a fixed
		// 25 polls of 20 ms before checking that neither the SDK nor native got a call.
		for (int i = 0; i < 25; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(Downjoy.calls.isEmpty());
		assertFalse(ShadowGameFramework.calls.toString().contains("-1010"));
	}
}
