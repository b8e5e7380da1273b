package com.melrolio.framework.net;

import org.json.JSONObject;

/**
 * Receives server-pushed notifications by code.
 */
public abstract interface IMelrolioNotificationDelegate
{
	public abstract void OnCommonNotification(int code, JSONObject data);
}
