/*
 * Sends packages by HTTP POST on pool threads. SendPackage hands a package to the thread pool, and
 * ThreadExecute then runs SendPackageEx. That method lets the manager check the version, packs the
 * body with MelrolioDES and makes up to two attempts. Process writes the body and checks for
 * status 200. It then Base64-decodes the JSON reply and routes its keys to the manager's
 * notification and data callbacks.
 */
package com.melrolio.framework.net;

import com.melrolio.framework.des.MelrolioDES;
import com.melrolio.framework.thread.MelrolioThread;
import com.melrolio.framework.thread.MelrolioThreadPool;
import com.melrolio.framework.thread.IMelrolioThreadExecuteBody;
import com.melrolio.framework.util.MelrolioLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

public class MelrolioNetHttp extends MelrolioNetConnection implements IMelrolioThreadExecuteBody{

	public MelrolioNetHttp(MelrolioNetManager manager){
		mManager = manager;
	}
	
	/**
	 * Returns true only after a non-empty reply is parsed and dispatched; a non-200 status, an
	 * empty body or any exception gives false, so the caller may retry.
	 */
	private boolean Process(HttpURLConnection conn, MelrolioNetPackage pack){
		InputStream is = null;
        try {	        	
        	conn.connect();
        	OutputStream os = conn.getOutputStream();	
        	
        	os.write(pack.mBodyData.getBytes());        	
        	os.flush();
        	os.close();
        	
        	int returnCode = conn.getResponseCode();
        	// A non-200 status becomes an exception carrying the status and any "Error" header,
        	// which the catch below logs and turns into false.
        	if (returnCode != HttpURLConnection.HTTP_OK)
        	{
        		String returnMessage = conn.getResponseMessage();
        		if (conn.getHeaderField("Error") != null)
        			returnMessage += "\n" + conn.getHeaderField("Error");
        		throw new RuntimeException(returnCode + " " + returnMessage);
        	}
        	
        	is = conn.getInputStream();        	

        	ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        	byte[] buf = new byte[4096];
        	int len = 0;
        	while((len = is.read(buf)) > -1) {
        		out.write(buf, 0, len);
        	}
        	byte[] b = out.toByteArray();
        	if(b.length > 0) {
        		String recvedMsg = MelrolioDES.DecodeWithBase64(b);
        		if(MelrolioNetManager.mLogEnable)
        		{
        			MelrolioLog.i ("(http)Response: " + recvedMsg);
        		}
        		
        		JSONObject jo = new JSONObject(recvedMsg);
				// "DE_NOTIF" holds a JSON object for OnCommonNotification. Keys such as "DE_KEY_1"
				// hold JSON as a string, which is parsed and passed to OnDataReceived with the
				// package's action key. Other keys are ignored.
				for (Iterator<String> iter = jo.keys(); iter.hasNext();) {
					String key = iter.next();
					if (key.equals("DE_NOTIF")) {
						mManager.OnCommonNotification(jo.getJSONObject(key));
					} 
					else if (key.length() > 7 && key.substring(0, 7).equals("DE_KEY_")) {
						JSONObject jodata = new JSONObject(jo.getString(key));							
						mManager.OnDataReceived(pack.mActionKey, jodata);
					}
				}
				return true;
        	} else {
        		MelrolioLog.e(pack.mURL + ": server return null.");
        	}
        	
        } catch (Exception e) {
        	MelrolioLog.e(e);
        	return false;
        } finally {
        	try {
        		if(is != null) is.close();
        	} catch (IOException e) {
        		MelrolioLog.e(e);
        	}
        }
        return false;
	}
	
	/**
	 * Packing happens once before the loop, so both attempts send the same body and MD5; only the
	 * MD6 header changes, through TryWithMD6(i).
	 */
	private void SendPackageEx(MelrolioNetPackage pack){
				
		mManager.CheckVersion(pack);
		
		if(MelrolioNetManager.mLogEnable)
		{
			MelrolioLog.i("URL: " + pack.mURL);
			MelrolioLog.i ("(http)Sending context=" + pack.mContent.toString());
		}
		
		MelrolioDES.PackOnePackageForHttp(pack);
		
		for (int i = 0; i < 2; i++) {
			try {
				URL url = new URL(pack.mURL);				
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();			
				
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				// mTimeout is used as both connect and read timeout, in milliseconds.
				conn.setConnectTimeout(pack.mTimeout);
				conn.setReadTimeout(pack.mTimeout);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", MelrolioDES.GetContentType());
				conn.setRequestProperty("MD5", pack.mMD5Code);
				conn.setRequestProperty("MD6", MelrolioDES.TryWithMD6(i));
				conn.setRequestProperty("HVER", MelrolioDES.GetHver());
				// String length works as the byte count because the packed body is all ASCII.
				conn.setRequestProperty("Content-Length", String.valueOf(pack.mBodyData.length()));
				
				if (Process(conn, pack))
					return;				
			} catch (IOException e) {
				MelrolioLog.e(e);
			}
		}
				
	}
	
	@Override
	public void SendPackage(MelrolioNetPackage pack){
		for (int i = 0; i < 50; i++) {
			MelrolioThread t = MelrolioThreadPool.GetInstance().RegisterThread(this, true, 0, pack);
			if (t != null)
				break;
			
			MelrolioThread.sleep(100);
		}
	}

	@Override
	public void Close() {
	}

	@Override
	public void ThreadExecute(MelrolioThread sender) {
		// The package travels as the thread's user data, and a null one is skipped.
		MelrolioNetPackage pack = (MelrolioNetPackage)sender.mUserData;
		if (pack != null)
			SendPackageEx(pack);		
	}
	
}
