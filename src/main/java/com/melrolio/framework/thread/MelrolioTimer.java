/*
 * Holds a callback and an interval in milliseconds; Run adds the timer to the pool's dispatch list
 * and stamps its start time, and Recycle removes it.
 */
package com.melrolio.framework.thread;

public class MelrolioTimer {
	public int mUserID = 0;
	public Object mUserData = null;
	public int mInterval = 1000;
	public IMelrolioTimeout mTimeout = null;
	public long mResponseTime = 0;
	
	public MelrolioTimer(IMelrolioTimeout timeout, int interval) {
		mTimeout = timeout;
		mInterval = interval;
	}
	
	public void Run() {
		MelrolioThreadPool.GetInstance().RegisterTimer(this);
	}

	public void Recycle() {
		MelrolioThreadPool.GetInstance().RecycleTimer(this);
	}
}
