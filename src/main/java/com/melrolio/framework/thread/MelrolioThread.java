package com.melrolio.framework.thread;

import com.melrolio.framework.util.MelrolioLog;

/**
 * Worker that polls its mExecuteBody about every millisecond until mIsRunning is cleared; the pool
 * hands work in by setting that field.
 */
public class MelrolioThread extends Thread {
	public volatile boolean mIsRunning = false;
	public boolean mAutoRecycle = true;
	public int mUserID = 0;
	public Object mUserData = null;
	public volatile IMelrolioThreadExecuteBody mExecuteBody = null;

	@Override
	public void run() {
		mIsRunning = true;
		while (mIsRunning) {
			IMelrolioThreadExecuteBody body = mExecuteBody;
			if (body != null) {
				body.ThreadExecute(this);
				// With auto-recycle the body runs once and the thread becomes free for
				// RegisterThread to reuse. A body registered while this one still ran (after it
				// was recycled) is kept, so that it runs next.
				if (mAutoRecycle && mExecuteBody == body)
					mExecuteBody = null;
			}
			try {
				sleep(1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void sleep(int milliSeconds) {
		try {
			Thread.sleep(milliSeconds);
		} catch (InterruptedException e) {
			MelrolioLog.e(e);
		}
	}
}
