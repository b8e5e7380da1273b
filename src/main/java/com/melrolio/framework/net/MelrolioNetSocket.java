/*
 * Keeps one TCP or UDP connection to a game server, logs in over it and turns incoming bytes into
 * JSON messages for the manager. LoginToSocket registers this object as the body of a pooled
 * thread. Each ThreadExecute runs one receiveData, which reads, reassembles and decodes responses.
 * A response with UID and Hash completes the login: it sets the session values mSCM and mMD5Key
 * and then mLoginedToSocket, which LoginToSocket polls while it waits. SendPackage packs outgoing
 * data with those session values. stop and start toggle mForceClosed, which makes LoginToSocket
 * return at once.
 */
package com.melrolio.framework.net;

import android.util.Log;

import com.melrolio.framework.des.MelrolioDES;
import com.melrolio.framework.thread.MelrolioThread;
import com.melrolio.framework.thread.MelrolioThreadPool;
import com.melrolio.framework.thread.IMelrolioThreadExecuteBody;
import com.melrolio.framework.util.MelrolioLog;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.Iterator;

import org.json.JSONObject;

public class MelrolioNetSocket extends MelrolioNetConnection implements IMelrolioThreadExecuteBody
{	
	//***********************************************************
    //******************* Crypt Method **************************
    public static final int CM_Plain = 0;
    public static final int CM_DES = 1;
    public static final int CM_RC4 = 2;
    public static final int CM_Base64 = 3;
    public static final int CM_RC5 = 4;
    public static final int CM_RC6 = 5;
    
    public static final int CLIENT_LOGIN_ANOTHER_PLACE = 400013;
	public static final int CLIENT_SERVER_KICKOFF = 400015;
	
	private static final int SOCKET_LOGIN_TO_GAMESERVER = 0;
	private static final int SOCKET_LOGIN_TO_GAMECENTER = 1;
	
	/**
	 * Passed to the login encoder; it starts as CM_Plain and is changed only by SetNetParams.
	 */
	private int mCryptMethod;
    /**
     * Handed to each Receive call; the NW type makes the socket drop the first two bytes of every
     * read.
     */
    private int mServerType;
    private int mProtocolType;
	
	/**
	 * Volatile because receiveData sets it on the pool thread while LoginToSocket polls it on the
	 * caller's thread.
	 */
	public volatile boolean mLoginedToSocket;
	
	public String mUID;
	public String mHash;
	public String mSMD;
	public int mSCM;
	public String mSocketSeed;
	/**
	 * Session key from the login response, used with mSCM both to pack outgoing packages and to
	 * decode encrypted responses.
	 */
	public String mMD5Key;
    public String mUserName;
    
    private String mIP;
    private int mPort;
    
	/**
	 * Volatile because the receive thread reads it while login, send and close replace or clear
	 * it.
	 */
	private volatile MelrolioSocketBase mSocket;
	private MelrolioThread mThread;
	/**
	 * Holds the unfinished tail of the last read so it can be joined with the next read.
	 */
	private String mReceivedContent;
	/**
	 * Weak reference to the socket that mReceivedContent belongs to; it only tells when the socket
	 * has been replaced.
	 */
	private WeakReference<MelrolioSocketBase> socketRef;
	
	MelrolioDES.ResponseIsCompleteForSocket mResponse;
	
	public MelrolioNetSocket(MelrolioNetManager manager, int netMode)
	{	
        mCryptMethod = CM_Plain;
        mServerType = MelrolioNetManager.SOCKET_SERVER_TYPE_HAYPISERVER;
        mProtocolType = MelrolioNetManager.SOCKET_PROTOCOL_TYPE_TCP;
        
		mLoginedToSocket = false;
		
		mUID = null;
		mHash = null;
		mSMD = null;
		mSCM = 0;
		mSocketSeed = "";
		mMD5Key = "";
        mUserName = null;
        
        mIP = null;
        mPort = 0;
        
        mSocket = null;
        mThread = null;
        mReceivedContent = "";
		// Filled by SplitResponsesForSocket to tell whether the last piece it returned was
		// complete.
		mResponse = new MelrolioDES().new ResponseIsCompleteForSocket();
		
		mManager = manager;
		mNetMode = netMode;
	}
	
	/**
	 * Synchronized so that the receive thread and callers do not interleave closing. Clearing the
	 * login flag makes a pending LoginToSocket wait treat the session as lost.
	 */
	private synchronized void CloseSocket()
	{
		if (mSocket != null)
		{
			mSocket.Close();
		}
        mSocket = null;
        
		mLoginedToSocket = false;
	}
	
	public void recycleThreads()
	{
		if (mThread != null) {
			MelrolioThreadPool.GetInstance().RecycleThread(mThread);
			mThread = null;
		}
	}
	
	public void start()
	{
		mForceClosed = false;
	}
	
	/**
	 * Setting mForceClosed first makes later LoginToSocket calls return at once until start or
	 * restart clears the flag.
	 */
	public void stop()
	{
		mForceClosed = true;
		recycleThreads();
		CloseSocket();
	}
	
	public void restart()
	{
		stop();
		mForceClosed = false;
	}
	
	public void SetServerInfo(String ip, int port)
	{
		try 
		{
			if (ip.startsWith("http://"))
			{
				ip = ip.substring(7);
			}
			else if (ip.startsWith("https://"))
			{
				ip = ip.substring(8);
			}
			int index = ip.indexOf("/");
			if (index > 0)
			{
				ip = ip.substring(0, index);
			}
			InetAddress address = InetAddress.getByName(ip);
			mIP = address.getHostAddress();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			mIP = ip;
		}
		
		mPort = port;
	}
	
	public void SetNetParams(int cryptMethod, int serverType, int protocolType)
	{
		mCryptMethod = cryptMethod;
		mServerType = serverType;
		mProtocolType = protocolType;
	}
	
	public boolean IsValid()
	{
		return mIP != null && mIP.length() > 0 && mPort > 0;
	}
	
	/**
	 * Makes up to nine connection attempts (i runs from 1 to 9), 100 ms apart, and leaves mSocket
	 * null if every attempt fails. Without server info it falls back to a full restart and login.
	 */
	public void Connect()
	{
		MelrolioLog.i("LoginToSocket Connect");
		
		if (IsValid())
		{
			CloseSocket();
			int i = 1;
			while (i < 10)
			{	
				mSocket = (mProtocolType == MelrolioNetManager.SOCKET_PROTOCOL_TYPE_UDP) ? new MelrolioSocketUDP() : new MelrolioSocketTCP();
				boolean bOK = mSocket.Connect(mIP, mPort, mManager.GetTimeOut());
				if (!bOK)
				{
					CloseSocket();
					MelrolioThread.sleep(100);
					MelrolioLog.i("LoginToSocket Connect failed " + i + " time(s)");
					
					i++;
				}
				else
				{
					break;
				}
			}
		}
		else
		{
			restart();
			LoginToSocket();
		}
	}
	
	/**
	 * Blocks for up to nine rounds. Each round connects if needed, sends the login request and
	 * then waits up to 100 × 100 ms = 10 s for receiveData to set mLoginedToSocket. A failed
	 * connect or a timed-out wait each use up one round. If all rounds fail, the manager is told.
	 */
	public void LoginToSocket()
	{
		if (mForceClosed)
		{
			return;
		}
		
		MelrolioLog.i("LoginToSocket LoginToSocket");
		
		// The receive thread is registered before connecting so that it can read the login reply.
		// CloseSocket does not stop it; only recycleThreads releases it.
		if (mThread == null)
		{
			mThread = MelrolioThreadPool.GetInstance().RegisterThread(this, false, 1, null);
		}
		
		// Clears the previous session so that the wait below only succeeds on a fresh login reply.
		mUID = null;
		mHash = null;
		mLoginedToSocket = false;
		CloseSocket();
		
		int i = 1;
		while (i < 10)
		{	
			if (mSocket == null)
			{
				if (mProtocolType == MelrolioNetManager.SOCKET_PROTOCOL_TYPE_UDP)
				{
					mSocket = new MelrolioSocketUDP();
				}
				else
				{
					mSocket = new MelrolioSocketTCP();
				}
				
				boolean bOK = mSocket.Connect(mIP, mPort, mManager.GetTimeOut());
				if (!bOK)
				{
					CloseSocket();
					MelrolioThread.sleep(100);
					MelrolioLog.i("LoginToSocket Connect failed " + i + " time(s)");
					
					i++;
					continue;
				}
			}
			
			MelrolioLog.i("LoginToSocket Connect successfully and begin to login.");

			if (mSocket != null && mSocket.IsValid())
			{
				// The flag is 1 only for the game-center socket.
				String content = MelrolioDES.EncodeLoginForSocket(mManager, mCryptMethod, (mNetMode == MelrolioNetManager.NET_MODE_GAMECENTER) ? 1 : 0);
				SendContent(content, mManager.GetTimeOut());
			}
			
			// Polls the flag that the receive thread sets when the login reply arrives.
			int j = 0;
			while (j < 100 && !mLoginedToSocket)
			{
				MelrolioThread.sleep(100);
				j++;
			}
			
			if (mLoginedToSocket)
			{
				MelrolioLog.i("LoginToSocket login successfully.");
				break;
			}
			else
			{
				// Closing leaves mSocket null, so the next round reconnects before it sends the
				// login again.
				CloseSocket();
				MelrolioThread.sleep(10);
				MelrolioLog.i("LoginToSocket failed " + i + " time(s)");
			}
			
			i++;
		}
		
		if (!mLoginedToSocket) 
		{
			mManager.onLoginToSocketFailed(this);	
		}
	}
	
	/**
	 * Does one read per thread step, appends the data to the carried-over buffer, splits it into
	 * responses and then dispatches each one. A response may be plain JSON after Base64 decoding,
	 * or it may need decryption with the session values first.
	 */
	private void receiveData()
	{
		if (mSocket != null) 
		{
			// A new socket means any partial data in the buffer came from the old connection, so
			// the buffer is discarded.
			if(socketRef == null || socketRef.get() != mSocket) {
				mReceivedContent = "";
				socketRef = new WeakReference<MelrolioSocketBase>(mSocket);
			}
			
			String content = "";
			try {
				if (mSocket.IsValid()) {
					content = mSocket.Receive(mServerType);
				}
			} catch (Exception e) {
				MelrolioLog.e(e);
			}
			
			// A null from Receive means the stream ended or broke, so the connection is dropped and
			// resending is requested. An empty string means no data yet.
			if (content == null) {
				CloseSocket();
				MelrolioLog.i("(socket) receiveData: socket is broken.");
				MelrolioNetManager.GetInstance().onResending(this);
			}
			else if (content.length() >= 1) {
				mReceivedContent = mReceivedContent + content;
				// Example: if the buffer holds two full responses and half of a third, three
				// pieces come back with mCompleted false; the third piece is kept in the buffer
				// and only two are dispatched.
				String[] responses = MelrolioDES.SplitResponsesForSocket(mReceivedContent, mResponse);
				if (responses != null) {
					int count = responses.length;
					if (mResponse.mCompleted) {
						mReceivedContent = "";
					} else {
						// the last piece is incomplete; keep it for the next read
						mReceivedContent = responses[count - 1];
						count--;
					}
					
					for (int i = 0; i < count; i++) {
						byte[] post_decode = null;
						try {
							post_decode = MelrolioDES.DecodeBytesWithBase64(responses[i].getBytes());
						} catch (Exception e) {
							Log.e("net", "bad base-64");
							continue;
						}
						
						if (post_decode == null  || post_decode.length < 1) {
							continue;
						}
						
						JSONObject json = null;
						String content_string = null;
						
						try {
							content_string = new String(post_decode);
							json = new JSONObject(content_string);
						} catch (Exception e) {
							json = null;
						}
						
						// Decryption depends on whether the manager counts this mode's socket as
						// logged in, so a pre-login reply and a session reply are decoded
						// differently.
						if (json == null) {
							content_string = MelrolioDES.DecodeResponsesForSocket(mManager,
									mNetMode == MelrolioNetManager.NET_MODE_SOCKET ? mManager.IsLoginedToSocket() : mManager.IsLoginedToGameCenterSocket(),
									post_decode, mSCM, mMD5Key);
							if (MelrolioNetManager.mLogEnable) {
								MelrolioLog.i(content_string);
							}
	
							try {
								json = new JSONObject(content_string);
							} catch (Exception e) {
								MelrolioLog.e(e);
								json = null;
							}
						}
						
						if (MelrolioNetManager.mLogEnable) {
							MelrolioLog.i("(socket)Response: " + content_string);
						}
						
						if (json == null) {
							continue;
						}
						
						try
						{
							if (json.has("ACTION_COM"))
							{
								int action_com = json.getInt("ACTION_COM");
								// For codes above 400000, 400014 drops the connection and asks the
								// manager to resend. Any other code stops this socket and asks for
								// a relogin. In both cases the return discards the rest of this
								// batch.
								if (action_com > 400000)
								{
									if (action_com == 400014) 
									{
										CloseSocket();
										MelrolioNetManager.GetInstance().onResending(this);	
										return;
									}
									else
									{
										stop();
										mManager.onNeedRelogin(this, action_com);
										return;
									}
								}
							}
							
							if (json.has("Name"))
							{
								mUserName = json.getString("Name");
							}
							
							// A login reply: the UID is also published to the manager's static
							// field for this mode.
							if (json.has("UID") && json.has("Hash"))
							{
								mUID = json.getString("UID");
								if (mNetMode == MelrolioNetManager.NET_MODE_SOCKET) {
									MelrolioNetManager.mSocketUID = mUID;
								} else if (mNetMode == MelrolioNetManager.NET_MODE_GAMECENTER) {
									MelrolioNetManager.mGameCenterSocketUID = mUID;
								}
								
								mHash = json.getString("Hash");
								
								if (json.has("SMD")) {
									mSMD = json.getString("SMD");
								}
								
								// SCED is read only when SCM is present; without SCM both the
								// method and the seed reset.
								if (json.has("SCM")) {
									mSCM = json.getInt("SCM");
									if (json.has("SCED")) {
										mSocketSeed = json.getString("SCED");
									}
								} else {
									mSCM = 0;
									mSocketSeed = "";
								}
								
								// Example: Hash "h", UID "7", SCM 2 and seed "s" give "h+7+2+s",
								// which is then MD5-hashed and Base64-encoded.
								mMD5Key = mHash + "+" + mUID + "+" + mSCM + "+" + mSocketSeed;
								mMD5Key = MelrolioDES.EncodeWithMD5AndBase64(mMD5Key, false);
								
								// Set only after the session values are stored, so that the
								// volatile write publishes them to the polling LoginToSocket
								// thread.
								mLoginedToSocket = true;
								MelrolioLog.i("(socket) login, uid:" + mUID + ", SMD:" + mSMD);
								mManager.SyncNotify(MelrolioNetManager.LOGIN_TO_SOCKET, json);
							}
							
							else 
							{
								if (json.has("ACTION"))
								{
									// Messages with ACTION go to the manager whole, with command
									// 0.
									mManager.OnDataReceived(0, json);
								}
								else
								{
									Iterator<String> keys = json.keys();
									while (keys.hasNext())
									{
										String key = keys.next();
										if (key.equals("DE_NOTIF"))
										{
											JSONObject data = json.getJSONObject(key);
											mManager.OnCommonNotification(data);
										}
										
										else if (key.length() > 7 && key.substring(0, 7).equals("DE_KEY_"))
										{
											JSONObject value = new JSONObject(json.getString(key));
											mManager.OnDataReceived(0, value);
										}
										
										else if (json.has("UID") && json.has("Hash"))
										{
											mUID = json.getString("UID");
											if (mNetMode == MelrolioNetManager.NET_MODE_SOCKET) {
												MelrolioNetManager.mSocketUID = mUID;
											} else if (mNetMode == MelrolioNetManager.NET_MODE_GAMECENTER) {
												MelrolioNetManager.mGameCenterSocketUID = mUID;
											}
											
											mHash = json.getString("Hash");
											
											if (json.has("SMD")) {
												mSMD = json.getString("SMD");
											}
											
											if (json.has("SCM")) {
												mSCM = json.getInt("SCM");
												if (json.has("SCED")) {
													mSocketSeed = json.getString("SCED");
												}
											} else {
												mSCM = 0;
												mSocketSeed = "";
											}
											
											mMD5Key = mHash + "+" + mUID + "+" + mSCM + "+" + mSocketSeed;
											mMD5Key = MelrolioDES.EncodeWithMD5AndBase64(mMD5Key, false);
											
											mLoginedToSocket = true;
											MelrolioLog.i("(socket) login, uid:" + mUID + ", SMD:" + mSMD);
											
											mManager.SyncNotify(MelrolioNetManager.LOGIN_TO_SOCKET, json);
										}
									}
								}
							}
						}
						catch (Exception e)
						{
							MelrolioLog.e(e);
						}
					}	
				}
			}
		}
	}
	
	private boolean SendContent(String content)
	{
		if (MelrolioNetManager.mLogEnable) {
			MelrolioLog.i("(socket)Sending:" + content);
		}
		
		// Copied to a local so that a concurrent CloseSocket nulling the field between the check
		// and the send cannot fail this call.
		MelrolioSocketBase socket = mSocket;
		return socket != null && socket.Send(content);
	}
	
	/**
	 * Two attempts are made. A null socket forces a blocking login first. If that login also ends
	 * with no socket, the attempt counts as failed.
	 */
	private void SendContent(String content, int timeout)
	{
		int i = 0;
		while (i < 2) 
		{
			boolean bSent = false;
			if (mSocket == null) {
				MelrolioLog.i("(socket) SendContent: socket is null.");
				LoginToSocket();
			}
			
			if (mSocket == null || !mSocket.IsValid()) {
				MelrolioLog.i("(socket) SendContent: socket is invalid.");
				CloseSocket();
			} else {
				bSent = SendContent(content);
				if (bSent) {
					break;
				}
				
				MelrolioLog.i("(socket) SendContent: failed.");
				CloseSocket();
				MelrolioThread.sleep(100);
			}
			
			i++;
		}
    }
	
	/**
	 * Makes two attempts, logging in synchronously when there is no socket. Each attempt stamps
	 * the session UID and Hash into the package, lets the manager check its version and packs it
	 * with mSCM and mMD5Key before sending. A failed send closes the socket and waits 100 ms
	 * before the next attempt.
	 */
	public void SendPackage(MelrolioNetPackage pack) 
	{	
		int i = 0;
		while (i < 2) 
		{
			boolean bSent = false;
			if (mSocket == null) {
				MelrolioLog.i("(socket) SendPackage: socket is null.");
				LoginToSocket();
			}
			
			if (mSocket != null && mSocket.IsValid()) {
				try {
					pack.mContent.put("DE_USER_ID", mUID);
					pack.mContent.put("COM_TYPE", mUID);
					pack.mContent.put("Hash", mHash);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mManager.CheckVersion(pack);
				MelrolioDES.PackOnePackageForSocket(pack, mSCM, mMD5Key);
				String content = pack.mBodyData;
				bSent = SendContent(content);
				
				if (bSent) {
					break;
				}
				
				MelrolioLog.i("(socket) SendPackage: failed.");
				CloseSocket();
				MelrolioThread.sleep(100);
			} else {
				MelrolioLog.i("(socket) SendPackage: socket is invalid.");
				CloseSocket();
			}
			
			i++;
		}
    }	
	
	/**
	 * Clearing the server info makes IsValid false, so a later Connect goes through restart and
	 * login.
	 */
	@Override
	public void Close()
	{
		CloseSocket();
		
		mIP = null;
        mPort = 0;
	}
	
	/**
	 * Each call blocks in one read for up to the socket timeout.
	 */
	public void ThreadExecute(MelrolioThread sender)
	{	
		receiveData();
	}
}
