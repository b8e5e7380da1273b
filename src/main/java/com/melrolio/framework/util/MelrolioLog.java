/*
 * Wraps android.util.Log with a bit-mask level check, so each call logs only when its severity bit
 * is set in mLevel. Levels are cumulative masks: WARN is ERROR|WARN = 3, so e and w print while d
 * and i stay silent. Logging starts at NONE until SetLogLevel is called.
 */
package com.melrolio.framework.util;

import android.util.Log;

public class MelrolioLog {
	public static final String TAG = "cocos2dx." + "melrolio" + ".framework";

	/**
	 * Single-bit flags; each logging method tests one of these against mLevel.
	 */
	private class LOG_MASK {
		public static final int NONE = (0);
		public static final int ERROR = (1 << 0);
		public static final int WARN = (1 << 1);
		public static final int DEBUG = (1 << 2);
		public static final int INFO = (1 << 3);
	}

	public class LOG_LEVEL {
		public static final int NONE = LOG_MASK.NONE;
		public static final int ERROR = (LOG_MASK.ERROR);
		public static final int WARN = (LOG_MASK.ERROR | LOG_MASK.WARN);
		public static final int DEBUG = (LOG_MASK.ERROR | LOG_MASK.WARN | LOG_MASK.DEBUG);
		public static final int INFO = (LOG_MASK.ERROR | LOG_MASK.WARN | LOG_MASK.DEBUG | LOG_MASK.INFO);
		/**
		 * No method here checks the extra bit 16, so VERBOSE logs the same as INFO.
		 */
		public static final int VERBOSE = (LOG_MASK.ERROR | LOG_MASK.WARN | LOG_MASK.DEBUG | LOG_MASK.INFO | (1 << 4));
	}

	public static int mLevel = LOG_LEVEL.NONE;

	static {
		// Forces NONE whenever the class's runtime simple name differs from "MelrolioLog".
		if (!MelrolioLog.class.getSimpleName().equals("MelrolioLog"))
			mLevel = LOG_LEVEL.NONE;
	}

	public static void SetLogLevel(int nLevel) {
		mLevel = nLevel;
	}

	/**
	 * Evaluated only when the JVM runs with assertions enabled; otherwise it does nothing.
	 */
	public static void a(boolean expression) {
		assert (expression);
	}

	public static void a(boolean expression, String detailMessage) {
		assert (expression) : detailMessage;
	}

	public static void i(String tag, String msg) {
		if ((mLevel & LOG_MASK.INFO) != 0)
			Log.i(tag, msg);
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	/**
	 * String.format runs before the level check, so the formatting cost is paid even when the
	 * message is dropped. A call with exactly two String arguments binds to the tag/message
	 * overload instead of this one.
	 */
	public static void i(String tag, String format, Object... args) {
		i(tag, String.format(format, args));
	}

	public static void i(String format, Object... args) {
		i(TAG, format, args);
	}

	public static void d(String tag, String msg) {
		if ((mLevel & LOG_MASK.DEBUG) != 0)
			Log.d(tag, msg);
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String format, Object... args) {
		d(tag, String.format(format, args));
	}

	public static void d(String format, Object... args) {
		d(TAG, format, args);
	}

	public static void w(String tag, String msg) {
		if ((mLevel & LOG_MASK.WARN) != 0)
			Log.w(tag, msg);
	}

	public static void w(String msg) {
		w(TAG, msg);
	}

	public static void w(String tag, String format, Object... args) {
		w(tag, String.format(format, args));
	}

	public static void w(String format, Object... args) {
		w(TAG, format, args);
	}

	public static void e(String tag, String msg) {
		if ((mLevel & LOG_MASK.ERROR) != 0)
			Log.e(tag, msg);
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String format, Object... args) {
		e(tag, String.format(format, args));
	}

	public static void e(String format, Object... args) {
		e(TAG, format, args);
	}

	public static void e(Exception e) {
		if ((mLevel & LOG_MASK.ERROR) != 0)
			Log.e(TAG, e.getMessage(), e);
	}

	public static void e(Throwable e) {
		if ((mLevel & LOG_MASK.ERROR) != 0)
			Log.e(TAG, e.getMessage(), e);
	}
}
