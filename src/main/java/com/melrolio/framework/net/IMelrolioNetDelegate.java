/*
 * Callback that receives a JSON result together with its JSON request parameters.
 */
package com.melrolio.framework.net;

import org.json.JSONObject;

public interface IMelrolioNetDelegate
{
	//result:json格式返回数据;
	//param:json格式参数
	public void OnDataReceived(int command, JSONObject result, JSONObject param);
}
