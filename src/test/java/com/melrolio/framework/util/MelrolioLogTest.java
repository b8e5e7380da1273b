/*
 * Shows that setting a log level lets through only messages of that severity or higher, and that
 * the NONE level silences everything, including errors. The logged output is read back from
 * Robolectric's ShadowLog under the class's tag.
 */
package com.melrolio.framework.util;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * A log level lets through its own severity and those above it.
 */
@RunWith(RobolectricTestRunner.class)
public class MelrolioLogTest {
	@Test
	public void levelMasksWhatIsLogged() {
		// The level is static, so it is saved here and restored in the finally block to keep it
		// from leaking into other tests.
		int before = MelrolioLog.mLevel;
		try {
			MelrolioLog.SetLogLevel(MelrolioLog.LOG_LEVEL.WARN);
			MelrolioLog.i("info");
			MelrolioLog.d("debug");
			MelrolioLog.w("warn");
			MelrolioLog.e("error");
			MelrolioLog.SetLogLevel(MelrolioLog.LOG_LEVEL.NONE);
			MelrolioLog.e("silenced");
		} finally {
			MelrolioLog.mLevel = before;
		}
		List<Integer> types = new ArrayList<Integer>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MelrolioLog.TAG)) {
			types.add(item.type);
		}
		// At WARN only w and e get through, and the e sent after NONE is dropped, so exactly two
		// entries remain, in order.
		assertEquals(List.of(Log.WARN, Log.ERROR), types);
	}
}
