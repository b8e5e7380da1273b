package com.melrolio.framework.thread;

/**
 * Work run on a pooled MelrolioThread, once or repeatedly depending on auto-recycle.
 */
public interface IMelrolioThreadExecuteBody {
	public void ThreadExecute(MelrolioThread sender);
}
