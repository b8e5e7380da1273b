/*
 * Callbacks a login flow uses to report events and start the game.
 */
package com.melrolio.framework.net;

public interface IMelrolioLoginDelegate
{
	public void OnNotifyForLogin(int command, Object param);
	public void StartGame();
}
