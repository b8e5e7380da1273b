/*
 * Callback that receives a notification code with its JSON data.
 */
package com.melrolio.framework.net;

import org.json.JSONObject;

public interface IMelrolioNotificationDelegate
{
	public void OnCommonNotification(int code, JSONObject data);
}
