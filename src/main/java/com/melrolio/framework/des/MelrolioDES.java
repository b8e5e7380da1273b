/*
 * Builds and parses the wire formats used by the network layer: Base64 and MD5 helpers, JSON
 * request contexts, and the HTTP and socket bodies. For HTTP, PackOnePackageForHttp Base64-encodes
 * a package's JSON content and wraps it in one multipart/related part. It also stores a salted,
 * byte-swapped MD5 of that text for the MD5 header. For sockets, requests are deflated behind a
 * 3-byte marker, may be encrypted by a native DES, RC5 or RC6 routine, and are sent as a Base64
 * "creq" line. Login responses go back through decryption and inflation, using native routines
 * from a library loaded once when the class initialises.
 */
package com.melrolio.framework.des;

import android.os.Build;
import android.util.Base64;

import com.melrolio.framework.net.MelrolioNetManager;
import com.melrolio.framework.net.MelrolioNetPackage;
import com.melrolio.framework.util.MelrolioLog;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

public class MelrolioDES {
	static {
		try
        {
        	System.loadLibrary("MelrolioDES");
        }
		catch (UnsatisfiedLinkError e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Part headers placed before the Base64 payload inside each multipart body; the empty line
	 * ends the part headers.
	 */
	private static final String CT_DATA = "Content-Type: text/plain; charset=\"UTF-8\"\r\nContent-Transfer-Encoding: base64\r\n\r\n";	
	private static final String POSTDATASEPARATOR = "MELROLIO-NET-API-haypitreasure-afasdfkasdfuyasdfnlqpaccpa-0";
	/**
	 * GetContentType returns this for the HTTP Content-Type header, so its boundary must match the
	 * one used in SEPERATOR_MARK and END_MARK.
	 */
	private static final String CONTENT_TYPE = "multipart/related; boundary=\"" + POSTDATASEPARATOR + "\"";
	private static final String SEPERATOR_MARK = "\r\n--" + POSTDATASEPARATOR + "\r\n";
	private static final String END_MARK = "\r\n--" + POSTDATASEPARATOR + "\r\n";
	/**
	 * Ends each socket response; SplitResponsesForSocket cuts on it and checks whether the buffer
	 * ends with it.
	 */
	private static final String RESPONSE_SOCKET_SPLIT = "\nEND\r\n";
	/**
	 * TryWithMD6 picks one of these two according to the attempt number.
	 */
	private static final String MELROLIO_TRY1 = "hZypo_37829d";
	private static final String MELROLIO_TRY2 = "220078vbacdf";
	/**
	 * Wrapped around the text before hashing when EncodeWithMD5AndBase64 is called with check set.
	 */
	private static final String MELROLIO_PREFIX = "MELROLIO_PREFIX";
	private static final String MELROLIO_SUFFIX = "MELROLIO_SUFFIX";
	
	
	/**
	 * NO_WRAP keeps the output on one line, so it can sit inside single-line socket commands and
	 * HTTP header values.
	 */
	public static byte[] EncodeBytesWithBase64(byte[] text){
		return Base64.encode(text, Base64.NO_WRAP);
	}
	
	public static String EncodeWithBase64(byte[] text){
		byte[] temp = EncodeBytesWithBase64(text);
		return (temp!=null)?new String(temp):"";
	}
	
	/**
	 * String.getBytes uses the platform default charset, which is UTF-8 on Android; the
	 * DecodeWithBase64 variants turn bytes back with the same default.
	 */
	public static String EncodeWithBase64(String source){
		byte[] temp = EncodeBytesWithBase64(source.getBytes());
		return (temp!=null)?new String(temp):"";
	}
	
	public static byte[] DecodeBytesWithBase64(byte[] text){
		return Base64.decode(text, Base64.NO_WRAP);
	}
	
	public static String DecodeWithBase64(byte[] text){
		byte[] temp = DecodeBytesWithBase64(text);
		return (temp!=null)?new String(temp):"";
	}
	
	public static String DecodeWithBase64(String source){
		byte[] temp = DecodeBytesWithBase64(source.getBytes());
		return (temp!=null)?new String(temp):"";
	}
	
	/**
	 * Returns the 16-byte digest, or null if the MD5 provider is unavailable; that failure is
	 * logged, not thrown.
	 */
	public static byte[] EncodeWithMD5 (byte[] text) {		
		byte[] result = null;
		try {
			MessageDigest vMD5 = MessageDigest.getInstance ("MD5");
			result = vMD5.digest (text);			
		}
		catch (Exception e) {
			MelrolioLog.e(e);
		}
        return result;
	}
	
	public static String EncodeWithMD5 (String source) {
		byte[] result = EncodeWithMD5(source.getBytes());
		return (result!=null)?new String(result):"";
	}
	
	/**
	 * Scrambles the digest in place by swapping even positions in the first quarter with their
	 * mirror positions: for 16 bytes, i runs 0, 2, 4, 6, swapping bytes 0 and 15, 2 and 13, 4 and
	 * 11, 6 and 9.
	 */
	private static void CheckWithMD5 (byte[] text, int length){
		byte temp;
		for(int i=0; i<length/2;i+=2){
			temp = text[i];
			text[i]=text[length-i-1];
			text[length-i-1]=temp;
		}
	}
	
	/**
	 * With check set, the text is wrapped in MELROLIO_PREFIX and MELROLIO_SUFFIX before hashing
	 * and the digest is byte-swapped after; a 16-byte digest gives a 24-character Base64 string.
	 * Returns null when hashing fails.
	 */
	public static String EncodeWithMD5AndBase64 (String source, boolean check) {
		
		if(check){
			source = MELROLIO_PREFIX + source + MELROLIO_SUFFIX;
		}
		byte[] resultMD5 = EncodeWithMD5(source.getBytes());
		if(resultMD5 == null)
			return null;
		
		if(check){
			CheckWithMD5(resultMD5, resultMD5.length);
		}
		return EncodeWithBase64(resultMD5);
	}
	
	/**
	 * Example: userid "abc" and gameMode 2 give "YWJj:MODE_2".
	 */
	public static String MakeUserProfile(String userid, int gameMode){
		return EncodeWithBase64(userid) + ":MODE_" + gameMode;
	}
	
	public static JSONObject CreateJson(){
		return new JSONObject();
	}
	
	/**
	 * Fills the given context, or a new one when null, with gameplay ID, action, action key and
	 * auth key. Returns null if any put fails, even though a passed-in object may already hold
	 * some of the fields.
	 */
	public static JSONObject CreateJsonWithAction(MelrolioNetManager manager, int action, int actionKey, String authKey, JSONObject context){
		if(context == null){
			context = CreateJson();
		}
		try {						
			context.put("GAMEPLAY_ID", manager.GetGameplayID());
			context.put("ACTION", action);
			context.put("ACTION_KEY", actionKey);
			context.put("AUTH_KEY", authKey);
		} catch (JSONException e) {
			MelrolioLog.e("Failed to create context.", e);
			context = null;
		}
		return context;
	}
	
	public static JSONObject CreateJsonWithAction(MelrolioNetManager manager, int action, int actionKey, String authKey){
		return CreateJsonWithAction(manager, action, actionKey, authKey, null);
	}
	
	/**
	 * Adds device and app details to context in place; a JSONException is logged and stops the
	 * remaining fields from being added.
	 */
	public static void GetDeviceInfo(MelrolioNetManager manager, JSONObject context){
		try {
			context.put("DeviceType", MelrolioNetManager.mDeviceType);
			
			
			// Locale.toString gives language plus country, such as "en_US", while getLanguage
			// gives only "en".
			context.put("CountryCode", Locale.getDefault().toString());
			context.put("LanguageCode", Locale.getDefault().getLanguage());
			
			context.put("AppVersion", manager.GetAppVersion());
			context.put("OSVersion", Build.VERSION.RELEASE);
			context.put("DeviceName", Build.MODEL);
			
			context.put("GameID", manager.GetGameID());
			context.put("RegionID", manager.getCurrentRegionID());
			context.put("DeviceID", manager.GetDeviceID());
			
			context.put("Platform", MelrolioNetManager.mPlatformCode);
			
		} catch (JSONException e) {
			MelrolioLog.e(e);
		}
	}
	
	/**
	 * Mutates pack and needs pack.mContent to be non-null. The MD5 value is computed over the
	 * Base64 text, not the raw JSON, so the receiver must hash the same encoded payload.
	 */
	public static void PackOnePackageForHttp(MelrolioNetPackage pack){
		
		
		String encodedContext = EncodeWithBase64(pack.mContent.toString());
		
		
		pack.mMD5Code = EncodeWithMD5AndBase64(encodedContext, true);
		
		// Every piece is ASCII, so the body's String length equals its byte count, which the HTTP
		// sender relies on for Content-Length.
		pack.mBodyData = SEPERATOR_MARK + CT_DATA +
						 encodedContext + 
						 END_MARK;
	}
	
	/**
	 * Builds the line "cauth", auth key, version, then a newline. Only the BASE64 method encodes
	 * it, and then the newline sits inside the Base64 text; every other method returns the plain
	 * line.
	 */
	public static String EncodeLoginForSocket(MelrolioNetManager manager, int checkMethod, int aVersion) {
		String result = "cauth " + manager.GetAuthKey() + " " + aVersion + "\n";
		switch (checkMethod)
		{
			case MelrolioNetManager.SOCKET_CRYPT_METHOD_BASE64:
				result = EncodeWithBase64(result);
			break;
		}
		return result;
	}
	
	/**
	 * Output is the 3-byte marker followed by a zlib stream from Deflater's default settings;
	 * unzip depends on exactly this layout.
	 */
	private static byte[] zip(byte[] inData) {
		Deflater def = new Deflater();
		def.setInput(inData);
		def.finish();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// "ZIP" header, skipped again by unzip
		bos.write(new byte[]{0x5a, 0x49, 0x50}, 0, 3);
	    byte[] buf = new byte[8192];
	    // Drains the deflater in 8 KB chunks until finish() has flushed all input.
	    while (!def.finished()) {
	        int got = def.deflate(buf);
	        bos.write(buf, 0, got);
	    }
	    // end() frees the deflater's native memory.
	    def.end();
	    return bos.toByteArray();
	}
	
	/**
	 * Skips the 3-byte marker written by zip before inflating. Input shorter than 3 bytes makes
	 * setInput throw, and every exception is passed on to the caller.
	 */
	private static byte[] unzip(byte[] compressedData) throws Exception{
		byte[] Result = null;
		try {
			Inflater inf = new Inflater();
			inf.setInput(compressedData, 3, compressedData.length-3);
			ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
			byte[] buf1 = new byte[8192];
			while(!inf.finished()) {
				int got = inf.inflate(buf1);
				bos1.write(buf1, 0, got);
			}
			inf.end();

			Result = bos1.toByteArray();
		} catch(Exception e) {
			throw e;
		}
		return Result;
	}

	/**
	 * Command 104 is sent as "creq 1" with plain Base64 JSON. Every other command is deflated,
	 * encrypted with the method's native cipher (RC5 with 12 rounds, RC6 with 20) and sent as
	 * "creq 0". The line is stored in pack.mBodyData, ended by a newline.
	 */
	public static void PackOnePackageForSocket(MelrolioNetPackage pack, int checkMethod, String keyMD5) {
		String result = "";
		byte[] tempResult = null;
		if(pack.mCommand == 104){ // push data
			result = "creq 1 " + EncodeWithBase64(pack.mContent.toString()); 
		}else{
			byte[] content = pack.mContent.toString().getBytes();
			byte[] zipCont = zip(content);
			switch (checkMethod) {
				case MelrolioNetManager.SOCKET_CRYPT_METHOD_DES:
					tempResult = MelrolioDESEncrypt(zipCont, keyMD5);
					break;
				case MelrolioNetManager.SOCKET_CRYPT_METHOD_RC5:
					tempResult = MelrolioRC5Encrypt(zipCont, keyMD5, 12);
					break;
				case MelrolioNetManager.SOCKET_CRYPT_METHOD_RC6:
					tempResult = MelrolioRC6Encrypt(zipCont, keyMD5, 20);
					break;
				default:
					break;
			}
			// An unknown method, or a native call returning null, sends the compressed bytes
			// unencrypted.
			if(tempResult==null) tempResult=zipCont;
			result = "creq 0 " + EncodeWithBase64(tempResult);
		}
		pack.mBodyData = result + "\n";	
	}
	
	/**
	 * Only login responses go through decryption and inflation; other responses are turned into a
	 * string as received. Decryption falls back to the raw bytes on null or an unknown method,
	 * mirroring PackOnePackageForSocket.
	 */
	public static String DecodeResponsesForSocket(MelrolioNetManager manager, boolean isLogin,  byte[] info,int checkMethod, String keyMD5){
		byte[] tempResult = null;
		byte[] result;
		if(!isLogin){
			return new String(info);
		}else{
			switch(checkMethod){
				case MelrolioNetManager.SOCKET_CRYPT_METHOD_DES:
					tempResult = MelrolioDESDecrypt(info, keyMD5);
					break;
				case MelrolioNetManager.SOCKET_CRYPT_METHOD_RC5:
					tempResult = MelrolioRC5Decrypt(info, keyMD5, 12);
					break;
				case MelrolioNetManager.SOCKET_CRYPT_METHOD_RC6:
					tempResult = MelrolioRC6Decrypt(info, keyMD5, 20);
					break;
				default:
					break;
			}
			if(tempResult==null) result=info;
			else result=tempResult;
			
			// If inflation fails the trace is printed and the bytes from the previous step are
			// returned as text.
			try{
				result = unzip(result);
			}catch(Exception e){
				e.printStackTrace();
			}
			return new String(result);
		}
	}
	
	/**
	 * Both branches split the same way; the flag tells the caller whether the last element is
	 * whole. The separator has no regex metacharacters and split drops trailing empty strings, so
	 * "a" END "b" END gives [a, b] with mCompleted true, while "a" END "b" gives [a, b] with
	 * mCompleted false, and b must be kept for the next read.
	 */
	public static String[] SplitResponsesForSocket(String info, ResponseIsCompleteForSocket complete){
		if(info.endsWith(RESPONSE_SOCKET_SPLIT)){
			complete.mCompleted = true;
			return info.split(RESPONSE_SOCKET_SPLIT);
		}else{
			complete.mCompleted = false;
			return info.split(RESPONSE_SOCKET_SPLIT);
		}
	}
	
	public static String GetContentType(){
		return CONTENT_TYPE;
	}
	
	/**
	 * Attempt 0 uses the first constant and any other value the second; the result goes through
	 * the same salted MD5 and Base64 as the MD5 header.
	 */
	public static String TryWithMD6(int time){
		String tryStr = (time==0)?EncodeWithBase64(MELROLIO_TRY1):EncodeWithBase64(MELROLIO_TRY2);
		return EncodeWithMD5AndBase64(tryStr, true);
	}
	
	public static String GetHver(){
		return "1";
	}
	
	/**
	 * A non-static inner class, so creating one needs an enclosing MelrolioDES instance; it
	 * carries the completion flag out of SplitResponsesForSocket.
	 */
	public class ResponseIsCompleteForSocket{
		public boolean mCompleted = false;
	}
	

	/**
	 * Implemented in the loaded native library; a null result makes the callers fall back to the
	 * unencrypted bytes.
	 */
	private static native byte[] MelrolioDESEncrypt(byte[] content, String key);
	private static native byte[] MelrolioDESDecrypt(byte[] content, String key);
	private static native byte[] MelrolioRC5Encrypt(byte[] content, String key, int rounds);
	private static native byte[] MelrolioRC5Decrypt(byte[] content, String key, int rounds);
	private static native byte[] MelrolioRC6Encrypt(byte[] content, String key, int rounds);
	private static native byte[] MelrolioRC6Decrypt(byte[] content, String key, int rounds);

	

}
