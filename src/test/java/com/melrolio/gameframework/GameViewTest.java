/*
 * Drives the running BattleShip activity with view commands as native sends them. Each command is
 * passed to ReceiveMessage and the main looper is then drained, so the UI work it posts has run
 * before the asserts. Views are found by the id given in the JSON, which becomes the view's tag.
 * Replies to native are checked through the call strings recorded by the test's native shadow.
 * Edit boxes, web views, the loading spinner, the launch picture, system UI, email, the SNS hooks
 * and a custom command listener are each driven this way, and malformed JSON is shown to change
 * nothing.
 */
package com.melrolio.gameframework;

import static com.melrolio.BattleShip.NativeGame.await;
import static com.melrolio.BattleShip.NativeGame.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melrolio.BattleShip.BattleShip;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import libgame.ShadowGameFramework;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The view commands that native sends through ReceiveMessage once BattleShip runs.
 */
@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
	/**
	 * An edit box (type 1) at 10,20 with size 100×48, feature 2, initial text, a hint and a
	 * 12-character limit. The tests use it as their base edit box.
	 */
	private static final String NAME_BOX = "{\"id\":\"name\",\"type\":1,\"x\":10,\"y\":20,\"w\":100,\"h\":48,\"feature\":2,\"text\":\"Ann\",\"hint\":\"Name\",\"len\":12}";

	private BattleShip activity;
	private ViewGroup root;

	@Before
	public void start() {
		activity = launch().get();
		root = (ViewGroup) activity.getWindow().getDecorView();
	}

	/**
	 * Idling the main looper after the call runs the UI work the command posted, so the asserts
	 * see its result.
	 */
	private static void send(int cmd, String param) {
		GameFramework.ReceiveMessage(cmd, param);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Wraps one item in the "all" array that every view command carries.
	 */
	private static String all(String item) {
		return "{\"all\":[" + item + "]}";
	}

	/**
	 * The spinner is the first child of the content view's second child. That position comes from
	 * the activity's layout.
	 */
	private ImageView spinner() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (ImageView) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
	}

	@Test
	public void editBoxIsCreatedShownTypedIntoAndReadBack() throws Exception {
		// A newly created edit box stays GONE until a show command arrives.
		send(GameFramework.HCMD_CREATE, "{\"fresh\":100,\"all\":[" + NAME_BOX + "]}");
		EditText edit = root.findViewWithTag("name");
		assertEquals(View.GONE, edit.getVisibility());
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) edit.getLayoutParams();
		// Each side is inset by 4: left 10+4=14, top 20+4=24, width 100−8=92, height 48−8=40.
		assertArrayEquals(new int[] { 14, 24, 92, 40 }, new int[] { lp.leftMargin, lp.topMargin, lp.width, lp.height });
		assertTrue(edit.isSingleLine());
		// Text size is half the inset height: 40 / 2 = 20.
		assertEquals(20f, edit.getTextSize(), 0f);
		assertEquals("Name", edit.getHint().toString());
		assertEquals(12, ((InputFilter.LengthFilter) edit.getFilters()[0]).getMax());

		send(GameFramework.HCMD_SHOW, all("{\"id\":\"name\",\"type\":1,\"visible\":true,\"text\":\"Bob\"}"));
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertEquals("Bob", edit.getText().toString());

		// Clearing the recorded native calls means the awaits below can only match calls caused by
		// typing and the editor action.
		ShadowGameFramework.calls.clear();
		edit.getText().append("by");
		// Each text change is reported to native as command -108 with the box's full current text.
		await("commandToNative(-108, " + all("{\"id\":\"name\",\"type\":1,\"text\":\"Bobby\"}") + ")");
		// Pressing Done sends -106 with the same JSON, which lets native tell a finished edit from
		// a text change.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		await("commandToNative(-106, " + all("{\"id\":\"name\",\"type\":1,\"text\":\"Bobby\"}") + ")");

		ShadowGameFramework.calls.clear();
		send(GameFramework.HVIEWCMD_SETTEXT, all("{\"id\":\"name\",\"type\":1,\"text\":\"Cy\"}"));
		assertEquals("Cy", edit.getText().toString());
		// A get-text request answers with the same -108 message used for typing, carrying the text
		// that set-text just put in.
		send(GameFramework.HVIEWCMD_GETTEXT, all("{\"id\":\"name\",\"type\":1}"));
		await("commandToNative(-108, " + all("{\"id\":\"name\",\"type\":1,\"text\":\"Cy\"}") + ")");

		send(GameFramework.HCMD_HIDE, all("{\"id\":\"name\",\"visible\":false}"));
		assertEquals(View.GONE, edit.getVisibility());
		send(GameFramework.HCMD_REMOVE, all("{\"id\":\"name\",\"type\":1}"));
		assertNull(root.findViewWithTag("name"));
	}

	@Test
	public void updateAppliesTheInsetFeatureBitsAndFontSizeClamp() {
		send(GameFramework.HCMD_CREATE, all(NAME_BOX));
		EditText edit = root.findViewWithTag("name");

		// The inset applied to 0,4,208,68 gives 4,8,200,60. The size follows as 60 / 2 = 30.
		// Feature 14 is 2+4+8, and the asserts pair it with password masking and number input.
		send(GameFramework.HCMD_UPDATE, all("{\"id\":\"name\",\"type\":1,\"visible\":true,\"x\":0,\"y\":4,\"w\":208,\"h\":68,\"feature\":14}"));
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) edit.getLayoutParams();
		assertArrayEquals(new int[] { 4, 8, 200, 60 }, new int[] { lp.leftMargin, lp.topMargin, lp.width, lp.height });
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertEquals(30f, edit.getTextSize(), 0f);
		assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());

		// Feature 18 is 2+16, and the assert pairs it with email text input.
		send(GameFramework.HCMD_UPDATE, all("{\"id\":\"name\",\"type\":1,\"visible\":true,\"x\":0,\"y\":0,\"w\":100,\"h\":100,\"feature\":18}"));
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit.getInputType());

		// A given font size of 8 rises to 10. This update has no feature bit 2, and the asserts
		// then expect top gravity and a multi-line input type.
		send(GameFramework.HCMD_UPDATE, all("{\"id\":\"name\",\"type\":1,\"visible\":true,\"x\":0,\"y\":0,\"w\":100,\"h\":100,\"fs\":8}"));
		assertEquals(10f, edit.getTextSize(), 0f);
		assertEquals(Gravity.TOP, edit.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
		assertTrue((edit.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
		// A size of 72 falls to 60, so the asserts bound the font size to the range 10..60.
		send(GameFramework.HCMD_UPDATE, all("{\"id\":\"name\",\"type\":1,\"visible\":true,\"x\":0,\"y\":0,\"w\":100,\"h\":100,\"fs\":72}"));
		assertEquals(60f, edit.getTextSize(), 0f);
	}

	@Test
	public void webViewLoadsItsUrlWithTheSpinnerRunning() {
		// Two web views (type 5). The second has visible false and must start GONE, while the
		// first shows by default.
		send(GameFramework.HCMD_CREATE, "{\"all\":[{\"id\":\"web\",\"type\":5,\"x\":0,\"y\":0,\"w\":200,\"h\":100},"
				+ "{\"id\":\"hidden\",\"type\":5,\"x\":0,\"y\":0,\"w\":10,\"h\":10,\"visible\":false}]}");
		WebView web = root.findViewWithTag("web");
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, root.findViewWithTag("hidden").getVisibility());

		// Stops the spinner first, so its later return can only come from the page load.
		send(GameFramework.HCMD_STOP_AIV, "");
		assertEquals(View.GONE, spinner().getVisibility());
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		// Called without idling, and then exactly one task runs. That starts the load while the
		// page-finished callback is still queued, so the spinner can be seen running.
		GameFramework.ReceiveMessage(GameFramework.HVIEWCMD_SETURL, all("{\"id\":\"web\",\"type\":5,\"url\":\"http://example.com/fleet\"}"));
		ShadowLooper.shadowMainLooper().runOneTask();
		assertEquals("http://example.com/fleet", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, spinner().getVisibility());
		ShadowLooper.idleMainLooper(); // the page finishes loading
		assertEquals(View.GONE, spinner().getVisibility());

		// Restarts the spinner so the remove below can be shown to stop it along with the web
		// view.
		send(GameFramework.HCMD_START_AIV, "");
		assertEquals(View.VISIBLE, spinner().getVisibility());
		send(GameFramework.HCMD_REMOVE, all("{\"id\":\"web\",\"type\":5}"));
		assertNull(root.findViewWithTag("web"));
		assertEquals(View.GONE, spinner().getVisibility());
	}

	@Test
	public void otherCommandsReachTheirTargets() throws Exception {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The launch picture is the first child of the content view's third child.
		ImageView welcome = (ImageView) ((ViewGroup) content.getChildAt(2)).getChildAt(0);
		send(GameFramework.HCMD_LAUNCH_PIC, "{\"visible\":1}");
		assertEquals(View.VISIBLE, welcome.getVisibility());
		send(GameFramework.HCMD_LAUNCH_PIC, "{\"visible\":0}");
		// Hiding is not immediate. Advancing the looper 600 ms lets the delayed hide run.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, welcome.getVisibility());

		// Clearing the flags first means the hide-navigation bit can only come from the command.
		root.setSystemUiVisibility(0);
		send(GameFramework.HCMD_HIDE_SYSTEMUI, "");
		assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, root.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		// The email command starts a chooser that wraps the mail intent, with the address and
		// subject from the JSON.
		send(GameFramework.HCMD_EMAIL, "{\"mailto\":\"admiral@example.com\",\"subject\":\"Report\"}");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "admiral@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		RecordingSNSLogin sns = new RecordingSNSLogin(activity);
		GameFramework.setSNSLogin(sns);
		// Both commands must reach the installed SNS login in order: the float view with true,
		// then the resume hook.
		send(GameFramework.HCMD_SHOW_FLOAT_VIEW, "{\"visible\":1}");
		send(GameFramework.HCMD_ENTERFOREGROUND_OVER, "");
		assertEquals(List.of("showFloatView(true)", "onNeedResume"), sns.calls);

		final List<String> commands = new ArrayList<String>();
		// Sent before any listener is set. Handling it must not throw, and the listener added
		// afterwards must not receive it.
		send(-1001, "nobody listens");
		GameFramework.getInstance().setNativeCommandListener(new NativeCommandListener() {
			@Override
			public void onNativeCommandReceived(int cmd, String data) {
				commands.add(cmd + " " + data);
			}
		});
		// With a listener set, an unhandled command code reaches it as code plus raw data.
		send(-1000, "en_us");
		assertEquals(List.of("-1000 en_us"), commands);
	}

	@Test
	public void paramThatIsNotJsonChangesNothing() {
		int children = root.getChildCount();
		// The JSON is cut off before its closing brackets, and the next command's param is not
		// JSON. Neither may add a view or throw.
		send(GameFramework.HCMD_CREATE, "{\"all\":[" + NAME_BOX);
		send(GameFramework.HCMD_LAUNCH_PIC, "visible");
		assertEquals(children, root.getChildCount());
		assertNull(root.findViewWithTag("name"));
	}
}
