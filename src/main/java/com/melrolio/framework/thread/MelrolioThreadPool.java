/*
 * Holds a lazily created singleton that owns up to mThreadCapacity polling worker threads and a
 * list of timers. The first GetInstance call registers the pool itself as a non-recycling body on
 * the first worker, so that thread keeps running ThreadExecute to dispatch timers. Other callers
 * get a free worker from RegisterThread. Timers are added and removed under the mTimers lock that
 * the dispatch loop also holds.
 */
package com.melrolio.framework.thread;

import java.util.ArrayList;

public class MelrolioThreadPool implements IMelrolioThreadExecuteBody {
	public static int mThreadCapacity = 16;
	private static MelrolioThreadPool mInstance = null;
	private ArrayList<MelrolioThread> mThreads = new ArrayList<MelrolioThread>();
	private ArrayList<MelrolioTimer> mTimers = new ArrayList<MelrolioTimer>();

	private MelrolioThreadPool() {
		
	}
	
	public static MelrolioThreadPool GetInstance() {
		if (mInstance == null) {
			mInstance = new MelrolioThreadPool();
			mInstance.RegisterThread(mInstance, false, 0, null);
		}
		return mInstance;
	}

	public MelrolioThread RegisterThread(IMelrolioThreadExecuteBody executeBody, boolean autoRecycle, int userID, Object userData) {
		MelrolioThread thread = null;
		int count = mThreads.size();
		for (int i = 0; i < count; ++i) {
			thread = mThreads.get(i);
			if (thread.mExecuteBody != null)
				thread = null;
			else
				break;
		}
		// Returns null when every worker is busy and the pool already holds mThreadCapacity
		// threads.
		if (thread == null && count < mThreadCapacity) {
			thread = new MelrolioThread();
			thread.start();
			mThreads.add(thread);
		}
		if (thread != null) {
			thread.mAutoRecycle = autoRecycle;
			thread.mExecuteBody = executeBody;
			thread.mUserID = userID;
			thread.mUserData = userData;
		}
		return thread;
	}
	
	public void RecycleThread(MelrolioThread thread) {
		thread.mExecuteBody = null;
	}
	
	public void RecycleAllThreads() {
		// Starts at 1 so the first worker, which runs the timer dispatch, is left untouched.
		for (int i = 1, count = mThreads.size(); i < count; ++i)
			mThreads.get(i).mExecuteBody = null;
	}
	
	public void RegisterTimer(MelrolioTimer timer) {
		if (timer != null) {
			synchronized (mTimers) {
				if (!mTimers.contains(timer)) {
					timer.mResponseTime = System.currentTimeMillis();
					mTimers.add(timer);
				}				
			}
		}
	}

	public void RecycleTimer(MelrolioTimer timer) {
		if (timer != null) {
			synchronized (mTimers) {
				mTimers.remove(timer);
			}
		}
	}
	
	public void RecycleAllTimers() {
		synchronized (mTimers) {
			mTimers.clear();
		}
	}

	@Override
	public void ThreadExecute(MelrolioThread sender) {
		synchronized (mTimers) {
			long curTime = System.currentTimeMillis();
			for (int i = mTimers.size() - 1; i >= 0; --i) {
				MelrolioTimer timer = mTimers.get(i);
				long duration = curTime - timer.mResponseTime;
				// Fires once per check with the count of whole intervals passed. With interval
				// 1000 and 2500 ms elapsed, times is 2, and advancing mResponseTime by 2000 keeps
				// the 500 ms remainder.
				long times = duration / timer.mInterval;
				if (times > 0) {
					if (timer.mTimeout != null)
						timer.mTimeout.onTimeout(timer, (int) times);
					timer.mResponseTime += timer.mInterval * times;
				}
			}
		}
	}
}
