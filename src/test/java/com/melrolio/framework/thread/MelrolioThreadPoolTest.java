/*
 * Checks two paths through the framework's thread pool. The first registers work, which runs on a
 * pool thread and gets its user ID and data, and then the pool clears the thread's body. The
 * second checks that a timer stalled by a slow callback folds the ticks it missed into a single
 * call. Both tests wait with bounded polls or latches, so a failure ends in an assertion and not a
 * hang.
 */
package com.melrolio.framework.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Work registered with the pool, and timers ticking on it.
 */
public class MelrolioThreadPoolTest {
	@Test
	public void registeredWorkRunsWithItsDataAndFreesTheThread() throws Exception {
		// The body runs on a pool thread, so the test waits for this latch before it reads the
		// captured values.
		final CountDownLatch ran = new CountDownLatch(1);
		// Holds mUserID and mUserData as the body saw them. The latch await makes those writes
		// visible to the test thread.
		final Object[] seen = new Object[2];
		// The arguments after the body are true, the user ID 7 and the user data "cargo". The body
		// must see the ID and data unchanged.
		MelrolioThread thread = MelrolioThreadPool.GetInstance().RegisterThread(new IMelrolioThreadExecuteBody() {
			@Override
			public void ThreadExecute(MelrolioThread sender) {
				seen[0] = sender.mUserID;
				seen[1] = sender.mUserData;
				ran.countDown();
			}
		}, true, 7, "cargo");
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertEquals(7, seen[0]);
		assertEquals("cargo", seen[1]);
		// Polls for at most 100 × 10 ms, about one second, because the pool clears mExecuteBody
		// some time after the body returns.
		for (int i = 0; i < 100 && thread.mExecuteBody != null; i++) {
			Thread.sleep(10);
		}
		assertNull(thread.mExecuteBody);
	}

	@Test
	public void timerFoldsMissedTicksIntoOneCall() throws Exception {
		final List<Integer> calls = Collections.synchronizedList(new ArrayList<Integer>());
		// The period is 100 ms. Every call records its times count, so the order of calls can be
		// checked.
		MelrolioTimer timer = new MelrolioTimer(new IMelrolioTimeout() {
			@Override
			public void onTimeout(MelrolioTimer timer, int times) {
				calls.add(times);
				// Only the first call sleeps, so the second call is the one that arrives after the
				// stall.
				if (calls.size() == 1) {
					MelrolioThread.sleep(350); // holds the pool's timer thread past three ticks
				}
			}
		}, 100);
		// The poll below waits for at most 200 × 10 ms, about two seconds, for a second call.
		timer.Run();
		try {
			for (int i = 0; i < 200 && calls.size() < 2; i++) {
				Thread.sleep(10);
			}
		} finally {
			// Recycle runs in the finally block, so the timer stops even when the wait or an
			// assertion fails.
			timer.Recycle();
		}
		assertEquals(1, (int) calls.get(0));
		// The first call sleeps 350 ms, so about three 100 ms periods pass before the next call.
		// That call reports times of at least 3, not three separate calls.
		assertTrue(calls.get(1) >= 3);
	}
}
