package com.melrolio.framework.net;

/**
 * Callbacks for login progress and game start.
 */
public abstract interface IMelrolioLoginDelegate
{
	public abstract void OnNotifyForLogin(int command, Object param);
	public abstract void StartGame();
}
