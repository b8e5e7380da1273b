/*
 * Holds one request: its JSON content, target URL, timeout and action key, plus the packed body
 * and MD5 string that MelrolioDES writes before sending.
 */
package com.melrolio.framework.net;

import org.json.JSONObject;

public class MelrolioNetPackage {
	public int mActionKey = 0;
	
	public int mCommand = 0;
	public JSONObject mParam = null;
	public JSONObject mResult = null;
	public JSONObject mContent = null;
	
	public String mURL = null;
	
	public IMelrolioNetDelegate mDelegate = null;
	/**
	 * HttpURLConnection treats 0 as no timeout.
	 */
	public int mTimeout = 0;
	public boolean mReturnOnMainThread = true;
	
	public int mNetMode = 0;
	
	public long mStartTime = 0;
	
	// For package
	public String mMD5Code = null;
	/**
	 * Null until PackOnePackageForHttp or PackOnePackageForSocket fills it.
	 */
	public String mBodyData = null;
	
	public MelrolioNetPackage() {
		
	}

	public MelrolioNetPackage(int actionKey, int command, JSONObject param, JSONObject content, String url, IMelrolioNetDelegate delegate, int timeout, boolean returnOnMainThead, int netMode) {
		mActionKey = actionKey;
		
		mCommand = command;
		mParam = param;
		mContent = content;
		mURL = url;
				
		mDelegate = delegate;
		mTimeout = timeout;
		mReturnOnMainThread = returnOnMainThead;
		
		mNetMode = netMode;
	}
	
}
