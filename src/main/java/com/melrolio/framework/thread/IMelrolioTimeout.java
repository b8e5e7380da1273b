/*
 * Callback fired for a registered timer, given how many intervals elapsed.
 */
package com.melrolio.framework.thread;

public interface IMelrolioTimeout {
	public void onTimeout(MelrolioTimer timer, int times);
}
