/*
 * Runs the client's network session: login, request queuing and reply dispatch. It keeps two
 * credential sets, a real one and a fake one, chosen by mIsFake. Both sets are saved to the
 * "login_info" SharedPreferences and mirrored as JSON in a file under the app's files directory.
 * PostRequest and the login helpers only add packages to mPreparedPackages; the pooled
 * THREAD_ID_PROCESS thread moves each head package to mProcessingPackages and sends it over HTTP
 * or one of two sockets. OnDataReceived matches each reply by action key, advances the login chain
 * (register or passport login, then game-server login, then optional socket login) or hands
 * results to delegates, directly or through the Handler mH via SyncNotify. Initialize must run
 * first, because it sets mApp, loads saved credentials and starts the sending and checking
 * threads.
 */
package com.melrolio.framework.net;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.melrolio.framework.chat.MelrolioChatManager;
import com.melrolio.framework.des.MelrolioDES;
import com.melrolio.framework.thread.MelrolioThread;
import com.melrolio.framework.thread.MelrolioThreadPool;
import com.melrolio.framework.thread.IMelrolioThreadExecuteBody;
import com.melrolio.framework.util.MelrolioLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The thread pool calls back into ThreadExecute, which switches on the thread's mUserID, one of
 * the THREAD_ID_* values, so one instance serves as the body of every thread it registers.
 */
public class MelrolioNetManager implements IMelrolioThreadExecuteBody
{
    /**
     * Transport ids, stored in each package's mNetMode; ThreadExecute sends socket ones through
     * mSocket, game-center ones through mGameCenterSocket, and every other value over HTTP.
     */
    public static final int NET_MODE_HTTP = 0;
    public static final int NET_MODE_SOCKET = 1;
    public static final int NET_MODE_GAMECENTER = 2;

    /**
     * Negative message codes posted through SyncNotify to mH. Apart from LOGIN_SUCCESS, mH
     * forwards them, with their optional JSON string, to mLoginDelegate.OnNotifyForLogin.
     */
    public static final int LOGIN_WITH_NEW_ACCOUNT = -1;
    public static final int LOGIN_NEED_ACCOUNT = -2;
    public static final int LOGIN_SHOW_PROGRESS = -3;
    public static final int LOGIN_FAILED = -4;
    public static final int LOGIN_TO_SOCKET = -5;
    public static final int LOGIN_SUCCESS = -6;
    public static final int LOGIN_TO_SOCKET_FAILED = -7;
    public static final int LOGIN_TO_GAMECENTER_FAILED = -8;
    public static final int LOGIN_TO_SOCKET_NEED_RELOGIN = -9;
    public static final int LOGIN_TO_GAMECENTER_NEED_RELOGIN = -10;
    public static final int LOGIN_TO_GAMECENTER_BROKEN = -11;
    public static final int SNS_LOGIN_RESULT = -12;
    public static final int LOGIN_TO_PASSPORT_SUCCESS = -13;
    public static final int NEED_RELOGIN = -14;
    public static final int SET_REGISTERED = -15;

    /**
     * COMMON_PROTOCOL tells mH to deliver an in-flight package found by action key. The positive
     * ACTION_* values are command numbers written into request JSON and checked in OnDataReceived
     * to choose how a reply is handled.
     */
    public static final int COMMON_PROTOCOL = -100;
    public static final int ACTION_LOGIN = 101;
    public static final int ACTION_REGISTER = 102;
    public static final int ACTION_LOGIN_TO_GAMESERVER = 104;
    public static final int ACTION_SERVER_LIST = 112;
    public static final int ACTION_CHECK_REGISTER_STATE = 115;
    public static final int ACTION_SYSINFO = 201;
    public static final int ACTION_NOTIFY = 202;
    public static final int ACTION_CLEAR_NOTIFY = 203;
    public static final int ACTION_GAMECONFIG = 210;
    public static final int ACTION_REQ_SOCKETIP = 211;
    public static final int ACTION_REQ_GAMECENTERSOCKETIP = 212;
    public static final int ACTION_CHANGE_PLAYER_INFO = 359;
    public static final int ACTION_CHANGE_PLAYER_PASSWORD = 360;

    /**
     * Caps the passport-login fallbacks after a failed game-server login; mLoginRetryTimes counts
     * them, so at most five fallbacks run before the failure is reported.
     */
    private static final int MAX_LOGIN_RETRY_TIMES = 5;
    public static final int MAX_RETRY_TIMES = 2;

    /**
     * Keys for the real credential set, used both in the "login_info" preferences and in the JSON
     * mirror file.
     */
    public static final String KEYCHAIN_LASTUSER = "HT_LASTUSER";
    public static final String KEYCHAIN_AUTHKEY = "HT_GAMEID";
    public static final String KEYCHAIN_GCIP = "HT_GCIP";
    public static final String KEYCHAIN_GCPORT = "HT_GCPORT";
    public static final String KEYCHAIN_CLIENTURL = "HT_GAMEENTRY";
    public static final String KEYCHAIN_SERVERID = "HT_SERVERID";
    public static final String KEYCHAIN_SERVERLIST = "HT_SERVERLIST";

    public static final String KEYCHAIN_DEVICE_ID = "HT_DEVICE_ID";
    public static final String KEYCHAIN_LOGIN_TO_PASSPORT = "LOGIN_TO_PASSPORT";

    /**
     * Matching keys for the fake credential set, stored next to the real ones so switching mIsFake
     * never overwrites the other set.
     */
    public static final String KEYCHAIN_FAKE_LASTUSER = "HT_FAKE_LASTUSER";
    public static final String KEYCHAIN_FAKE_AUTHKEY = "HT_FAKE_GAMEID";
    public static final String KEYCHAIN_FAKE_GCIP = "HT_FAKE_GCIP";
    public static final String KEYCHAIN_FAKE_GCPORT = "HT_FAKE_GCPORT";
    public static final String KEYCHAIN_FAKE_CLIENTURL = "HT_FAKE_GAMEENTRY";
    public static final String KEYCHAIN_FAKE_SERVERID = "HT_FAKE_SERVERID";
    public static final String KEYCHAIN_FAKE_SERVERLIST = "HT_FAKE_SERVERLIST";

    /**
     * ACTION_KEY links a reply to its request, and ACTION_COM carries the server's result code,
     * where 0 means success.
     */
    public static final String kACTION = "ACTION";
    public static final String kACTION_KEY = "ACTION_KEY";
    public static final String kACTION_CONFIRM = "ACTION_COM";
    public static final String kACTION_FAILED_REASON = "ACTION_FAILED_REASON";

    /**
     * Codes returned by PostRequest (ERROR_NONE, ERROR_IS_DUPLICATION,
     * ERROR_EXCEED_PROTOCOL_COUNT, ERROR_EXCEPTION) and codes passed on through onLoginFail.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_UNHANDLED = 1;
    public static final int ERROR_IS_DUPLICATION = -2;

    public static final int ERROR_EXCEED_PROTOCOL_COUNT = -3;
    public static final int ERROR_EXCEPTION = -4;
    public static final int ERROR_NOT_LOGIN = -1;

    /**
     * Reported by the checking thread when a game-server login or a socket-IP request gets no
     * reply within mDefaultTimeOut plus 500 ms.
     */
    public static final int ERROR_LOGIN_TO_GAMESERVER_TIMEOUT = -104001;
    public static final int ERROR_REQUEST_IP_TIMEOUT = -211001;

    public static final int ERROR_WRONG_ANSWER = 2001;
    public static final int ERROR_INVALID_FORMAT = 2;
    public static final int ERROR_DATABASE_GENERAL_ERROR = 2003;
    public static final int ERROR_GENERAL_ERROR = 2002;
    public static final int ERROR_NETWORK_GENERAL_ERROR = 2000;
    public static final int ERROR_MARKET_GENERAL_FAILURE = 2004;


    public static final int ERROR_USERNAME_BANNED = 1000;
    public static final int ERROR_USER_BANNED = 1001;
    public static final int ERROR_TOO_MANY_REGISTERED_DEVICE = 1002;
    public static final int ERROR_USERNAME_INVALID = 1010;
    public static final int ERROR_WRONG_PASSWORD = 1012;
    public static final int ERROR_USER_DOESNT_EXISTS = 1011;
    public static final int ERROR_USER_EXISTS = 1013;

    public static final int ERROR_MAIL_GENERAL_ERROR = 1014;

    public static final int PLATFORM_UNKNOW = 0;
    public static final int PLATFORM_GOOGLE_PLAY = 1001;
    public static final int PLATFORM_AMAZON_APPSTORE = 1002;
    public static final int PLATFORM_VENIDE = 1010;
    public static final int PLATFORM_ADWO = 1011;
    public static final int PLATFORM_CMCC = 1020;
    public static final int PLATFORM_ALIPAY_COMMON = 1023;
    public static final int PLATFORM_KUAIYONG = 1022;
    public static final int PLATFORM_KAKU = 1024;
    public static final int PLATFORM_ILEAD = 1025;
    public static final int PLATFORM_TFJOY = 1030;
    public static final int PLATFORM_TFJOY_PORTUGAL = 1032;
    public static final int PLATFORM_TFJOY_RUSSIA = 1033;
    public static final int PLATFORM_TFJOY_ITALY = 1034;
    public static final int PLATFORM_TFJOY_NETHERLANDS = 1035;
    public static final int PLATFORM_TFJOY_FRENCH = 1036;
    public static final int PLATFORM_TFJOY_DE = 1031;
    
    /**
     * Crypt, server-type and protocol constants are passed unchanged to
     * MelrolioNetSocket.SetNetParams, except that server type NW is replaced by HAYPISERVER first.
     */
    public static final int SOCKET_CRYPT_METHOD_PLAIN = 0;
    public static final int SOCKET_CRYPT_METHOD_DES = 1;
    public static final int SOCKET_CRYPT_METHOD_RC4 = 2;
    public static final int SOCKET_CRYPT_METHOD_BASE64 = 3;
    public static final int SOCKET_CRYPT_METHOD_RC5 = 4;
    public static final int SOCKET_CRYPT_METHOD_RC6 = 5;

    public static final int SOCKET_SERVER_TYPE_NW = 0;
    public static final int SOCKET_SERVER_TYPE_MEMCACHED = 1;
    public static final int SOCKET_SERVER_TYPE_HAYPISERVER = 2;

    public static final int SOCKET_PROTOCOL_TYPE_TCP = 0;
    public static final int SOCKET_PROTOCOL_TYPE_UDP = 1;


    /**
     * Values for mGCType. GC_TYPE_NULL selects the plain account path in ProcessLogin; any other
     * value sends the fields from fillGCInfo with passport logins.
     */
    public static final int GC_TYPE_NULL = 0;
    public static final int GC_TYPE_IOS_GAMECENTER = 1;
    public static final int GC_TYPE_91 = 2;
    public static final int GC_TYPE_Neowiz = 3;
    public static final int GC_TYPE_Gree = 4;
    public static final int GC_TYPE_Tencent = 5;
    public static final int GC_TYPE_Facebook = 6;
    public static final int GC_TYPE_Kakao = 7;
    public static final int GC_TYPE_PP = 11;    

    public static final int GC_TYPE_JINGQI = 12;
    public static final int GC_TYPE_UC = 13;
    public static final int GC_TYPE_BAIDU = 14;
    public static final int GC_TYPE_DANGLE = 15;
    public static final int GC_TYPE_XIAOMI = 16;
    public static final int GC_TYPE_KUNLUN = 17;
    public static final int GC_TYPE_360 = 18;
    public static final int GC_TYPE_TONGBU = 19;
    public static final int GC_TYPE_KUNLUN_TW = 21;
    public static final int GC_TYPE_WANDOUJIA = 22;
    public static final int GC_TYPE_KUAIYONG = 23;
    
    public static final int GC_TYPE_AVAZU = 31;
    public static final int GC_TYPE_4399 = 32;
    public static final int GC_TYPE_7k7k = 33;
    public static final int GC_TYPE_I4 = 34;
    public static final int GC_TYPE_TANGO = 34;
    public static final int GC_TYPE_TRITTER = 35;
    public static final int GC_TYPE_HUAWEI = 36;
    public static final int GC_TYPE_VIVO = 38;
    public static final int GC_TYPE_OPPO = 39;
    public static final int GC_TYPE_ANZHI = 37;
    
    public static final int GC_TYPE_KUNLUN_VI = 111;
    public static final int GC_TYPE_KUNLUN_VI_ZingMe = 112;
    public static final int GC_TYPE_KUNLUN_EN_ASIA = 113;
    public static final int GC_TYPE_KUNLUN_TH = 110;
    
    /**
     * Filled from the package's versionName during Initialize unless a caller set it earlier; "0"
     * if the package lookup fails.
     */
    public static String mAppVersion;

    public static int mPlatformCode = 0;
    public static int mAppTag = 0;
    /**
     * -1 means no server is chosen, so fillRegisterParam leaves SID out; clearRegisterParam resets
     * both register fields.
     */
    public static int mRegisterServerID = -1;
    public static String mRegisterInviteCode = null;
    /**
     * When set, CheckSocket asks the HTTP server for the socket address instead of using the
     * stored game-center IP and port.
     */
    public static boolean mNeedRequestIP = false;

    /**
     * Static game-center state shared by the static setters. mGCForceLoginToPassport is derived in
     * setGCType, and mGCLoginToPassportNextTime is saved at once by its setter.
     */
    private static int mGCType = 0;
    private static boolean mGCForceLoginToPassport = false;
    private static boolean mGCLoginToPassportNextTime = false;
    private static String mGCName, mGCToken, mGCInfo, mGCParam;

    public String mVersion;

    public static final int DEVICE_TYPE_IOS = 1;
    public static final int DEVICE_TYPE_ANDROID = 2;
    public static int mDeviceType = DEVICE_TYPE_ANDROID;

    public static final int NORMAL_GAME = 1;

    public static final int THREAD_ID_PROCESS = 1;
    public static final int THREAD_ID_CHECK = 2;
    
    public static final int THREAD_ID_LOGIN = 3; //you have to call setLoginDelegate
    public static final int THREAD_ID_ACCOUNTLOGIN = 4;

    public static final int THREAD_ID_LOGIN_TO_SOCKET = 5;
    public static final int THREAD_ID_PROTOCOL = 6;
    public static final int THREAD_ID_LOGIN_TO_GAMECENTER = 7;

    public static final String kGAMEPLAY_ID = "GAMEPLAY_ID";
    public static final String kDeviceName = "DeviceName";
    public static final String kDeviceType = "DeviceType";
    public static final String kDeviceID = "DeviceID";
    public static final String kOSVersion = "OSVersion";

    public static final String kAUTH_KEY = "AUTH_KEY";


    public static final String kBroadcastVersion = "BVersion";
    public static final String kExtraInfo = "ExtraInfo";

    public static final String kAppVersion = "AppVersion";
    public static final String kGameMode = "GameMode";
    public static final String kLanguageCode = "LanguageCode";
    public static final String kCountryCode = "CountryCode";
    public static final String kCareerID = "CareerID";
    public static final String kHarborID = "HarborID";

    public static final String kPlatform = "Platform";
    public static final String kPackageLevel = "PackageLevel";

    public static final String kNO_TIMEOUT = "NO_TIMEOUT";

    public static final String kUserName = "Name";
    public static final String kPassword = "Password";
    public static final String kURL = "Url";
    public static final String kMsgVersion = "Version";
    public static final String kServerID = "SID";
    public static final String kGameID = "GameID";

    public static final String kInviteUID = "InviteUID";
    public static final String kUserInvitedBy = "InvitedBy";

    public static final String kUserID = "MemberID";
    public static final String kUserRegion = "RegionID";
    public static final String kUserEMail = "EMail";
    public static final String kUserURL = "Url";

    public static final String kGCType = "GCType";
    public static final String kGCName = "GCName";
    public static final String kGCToken = "Token";
    public static final String kGCInfo = "Info";
    public static final String kGCParam = "Param";

    public static final String kAUTH_GCIP = "GCIP";
    public static final String kAUTH_GCPORT = "GCPort";
    
    /**
     * Returned by GetUIDForSocket and GetUIDForGameCenterSocket; volatile so a read on any thread
     * sees the latest write.
     */
    static volatile String mSocketUID;
    static volatile String mGameCenterSocketUID;

    private static MelrolioNetManager mInstance = null;
    public static boolean mLogEnable = true;
    /**
     * closeSocket and connectWithSocket do nothing unless this is true.
     */
    public static boolean mEnableCloseSocket = false;

    /**
     * Becomes NET_MODE_SOCKET only through UseSocketFeature; PostRequest uses it to downgrade
     * socket requests when the socket feature is off.
     */
    private int mNetMode = NET_MODE_HTTP;
    /**
     * Set only in mH on LOGIN_SUCCESS and cleared by ResetNet; it gates SetTimeOut, the notify
     * polling and CheckVersion.
     */
    private boolean mIsLogin = false;
    /**
     * Chooses which credential set every Get/Set accessor reads and writes; Login and
     * LoginWithAccount clear it, the Fake variants set it.
     */
    public boolean mIsFake = false;

    /**
     * Set by CheckSocket once the game-server login succeeds; the checking thread only sends pull
     * requests while it is true.
     */
    private boolean mLoginToServer = false;
    private Application mApp = null;

    /**
     * Real credential set held in memory, loaded by LoadLoginInfo and written back by
     * SaveLoginInfo.
     */
    public String mLastUsername = null;
    private String mLastAuthKey = null;
    private String mLastGameCenterIP = null;
    private int mLastGameCenterPort = 0;
    private String mLastClientURL = null;
    private int mServerID = 0;

    public String mFakeLastUsername = null;
    private String mFakeLastAuthKey = null;
    private String mFakeLastGameCenterIP = null;
    private int mFakeLastGameCenterPort = 0;
    private String mFakeLastClientURL = null;
    private int mFakeServerID = 0;

    private String mRegisterURL = null;
    private String mFakeRegisterURL = null;

    /**
     * JSON field names read from socket-IP replies for the address and port; Initialize replaces
     * these defaults.
     */
    public String mKeySocketIP = "IP";
    public String mKeySocketPort = "PORT";

    /**
     * Shared counter behind NewActionKey, starting at 1000; atomic so the sending, checking and
     * login threads never get the same key.
     */
    private static AtomicInteger actionKey = new AtomicInteger(1000);
    private int mLoginRetryTimes;

    /**
     * Returns the current value and then increments, so the first call gives 1000 and the next
     * 1001.
     */
    public static int NewActionKey(){
        return actionKey.getAndIncrement();
    }
    
    // True while a login is in progress.
    private boolean mIsWaitingForLogin = false;
    private int mGameMode = NORMAL_GAME;

    private IMelrolioLoginDelegate mLoginDelegate = null;

    private String mRegionID = null;
    private String mGameId = null;
    private String mDeviceId = null;
    /**
     * Count of Initialize calls, kept in "login_info" under GAMEPLAY_ID.
     */
    private int mGamePlayId = 0;
    
    /**
     * Packages waiting to send, taken from index 0 first; every access is synchronized on the list
     * itself.
     */
    private ArrayList<MelrolioNetPackage> mPreparedPackages = new ArrayList<MelrolioNetPackage>();
    /**
     * Packages sent and waiting for a reply or a timeout; a package stays here until
     * OnDataReceived, mH or the timeout pass removes it.
     */
    private ArrayList<MelrolioNetPackage> mProcessingPackages = new ArrayList<MelrolioNetPackage>();

    /**
     * The HTTP client and both sockets get this manager, so each can call back OnDataReceived,
     * onResending, onLoginToSocketFailed or onNeedRelogin.
     */
    private MelrolioNetHttp mHttp = new MelrolioNetHttp(this);
    private MelrolioNetSocket mSocket = new MelrolioNetSocket(this, NET_MODE_SOCKET);
    private MelrolioNetSocket mGameCenterSocket = new MelrolioNetSocket(this, NET_MODE_GAMECENTER);
    
    private IMelrolioNetDelegate mDataDelegate = null;
    private IMelrolioNotificationDelegate mNotificationDelegate = null;

    private MelrolioThread mSendingThread = null;
    private MelrolioThread mCheckingThread = null;

    /**
     * Last message and broadcast versions from OnCommonNotification, sent back in notify polls and
     * by CheckVersion.
     */
    public int mLastVersion = 0;
    public int mLastBVersion = 0;

    /**
     * Time in ms of the last send or login success; the checking thread measures idle time from
     * it.
     */
    public long mLastProtocolTime = 0;
    public long mLastVersionTime = 0;

    /**
     * Reply timeout in ms. Packages are built with half of it (7500 for 15000), and the checking
     * thread expires them after it plus 500.
     */
    private int mDefaultTimeOut = 15000;

    /**
     * -1 means PostRequest seeds the counter from the clock on its next fresh request.
     */
    private long mTimestamp = -1;

    /**
     * Idle time in ms before a notify poll, 6000 by default.
     */
    private int mProtocolMaxInterval = 6 * 1000;

    /**
     * Marks the socket force-closed after closing it, so PostRequest refuses socket commands with
     * level 0 or above until connectWithSocket clears the mark; chat is paused in step.
     */
    public void closeSocket()
    {
        if(mEnableCloseSocket) {
            mSocket.Close();
            mSocket.mForceClosed = true;
            MelrolioChatManager.getInstance().pause();
        }
    }

    /**
     * Reconnects the socket to the stored game-center address and resumes chat; the result is true
     * even when the feature flag is off and nothing is done.
     */
    public boolean connectWithSocket()
    {
        if(mEnableCloseSocket) {
            mSocket.mForceClosed = false;
            mSocket.SetServerInfo(GetGameCenterIP(), GetGameCenterPort());
            MelrolioLog.i("connectWithSocket");
            mSocket.restart();
            mSocket.LoginToSocket();
            MelrolioChatManager.getInstance().resume();
        }
        return true;
    }

    /**
     * Calls before login has succeeded are ignored, so the 15000 ms default stays in place until
     * mIsLogin is set.
     */
    public void SetTimeOut(int timeout)
    {
        if (mIsLogin)
        {
            mDefaultTimeOut = timeout;
        }
    }

    public int GetTimeOut()
    {
        return mDefaultTimeOut;
    }

    /**
     * Whole seconds, truncated: 6500 ms gives 6.
     */
    public int GetProtocolInterval()
    {
        return mProtocolMaxInterval / 1000;
    }

    /**
     * Seconds are stored as ms: 10 gives 10000.
     */
    public void SetProtocolInterval(int seconds)
    {
        mProtocolMaxInterval = seconds * 1000;
    }

    /**
     * Created on the first call. That call also builds the Handler mH, so it must run on a thread
     * with a Looper.
     */
    public static MelrolioNetManager GetInstance()
    {
        if (mInstance == null)
        {
            mInstance = new MelrolioNetManager();
        }

        return mInstance;
    }

    private MelrolioNetManager()
    {
    }

    /**
     * Sets mIsFake as a side effect, changing which credential set the accessors use afterwards; a
     * null or empty cached list is returned as "".
     */
    public String getServerList(boolean isFake)
    {
    	mIsFake = isFake;
    	String list = ServerListCache.get(isFake);
    	return TextUtils.isEmpty(list) ? "" : list;
    }

    /**
     * Queues a server-list request over HTTP to the fake or the real register URL; the delegate
     * gets the reply on the main thread.
     */
    void requestServerList(boolean isFake, IMelrolioNetDelegate delegate)
    {
        JSONObject content = MelrolioDES.CreateJsonWithAction(this, MelrolioNetManager.ACTION_SERVER_LIST, NewActionKey(), "");

        try
        {
            MelrolioDES.GetDeviceInfo(this, content);
            content.put(MelrolioNetManager.kGCType, mGCType);
            this.SendCommand(content.getInt(MelrolioNetManager.kACTION_KEY), MelrolioNetManager.ACTION_SERVER_LIST, null, content, isFake ? mFakeRegisterURL : mRegisterURL, delegate, true, NET_MODE_HTTP);
        }
        catch (JSONException e)
        {
            MelrolioLog.e(e);
        }
    }

    /**
     * Drops every queued and in-flight package and clears the login flags before each new login
     * attempt; ResetAccount also calls it. Restarting both sockets makes a later login open fresh
     * connections.
     */
    private void ResetNet()
    {
        mLoginToServer = false;
        mLoginRetryTimes = 0;
        mIsLogin = false;

        mHttp.Close();
        ClearAll();

        mIsWaitingForLogin = false;
        
        mGameCenterSocket.restart();
        mSocket.restart();
    }

    /**
     * Picks a device ID in this order: a random test ID if the flag file exists, the telephony
     * device ID, then ANDROID_ID when the first is null or shorter than 12 characters. Any result
     * shorter than 12 is padded with 'x', and a fixed ID replaces an empty result or a string of
     * zeros.
     */
    private String GenerateDeviceID(Application app)
    {
        String deviceId = null;
        boolean hasTestFlag = false;

    	File f = new File(app.getFilesDir(), "d/ipyah");
    	if (f.exists()) {
    		hasTestFlag = true;
    	}
    	
    	// 如果检测到这个文件 就使用自定义的ID替换
    	if (hasTestFlag) {
    		// Draws 12 characters from 36 symbols, so the result is "test" followed by 12 random
    		// characters, 16 in total, and changes on every call.
    		char[] x = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
    		int NUM_OF_NEW_RANDOM_BYTES = 12;
    		StringBuilder sb = new StringBuilder("test");
            for (int i = 0; i < NUM_OF_NEW_RANDOM_BYTES; i++) {
                sb.append(x[(int)(Math.random() * x.length)]);
            }
            deviceId = sb.toString();
    		return deviceId;
    	}
      
        try
        {
            TelephonyManager tm = (TelephonyManager) app
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception here, such as a missing phone permission, is logged and the ANDROID_ID
            // source is tried next.
            deviceId = tm.getDeviceId();
            MelrolioLog.i("device id from telephonyManager.getDeviceId():" + deviceId);
        }
        catch (Exception e)
        {
            MelrolioLog.e(e);
        }
        
        // Twelve is the minimum accepted length; a shorter telephony ID is thrown away, not
        // padded.
        if (deviceId == null || deviceId.length() < 12) {
            try
            {
                deviceId = Settings.Secure.getString(app.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                MelrolioLog.i("device id from Secure.ANDROID_ID:" + deviceId);
            }
            catch (Exception e)
            {
                MelrolioLog.e(e);
            }
        }
        
        if (deviceId == null){
            deviceId = "";
        }
        
        int bytes = deviceId.length();
    	// Pads up to 12 characters: an ID of "abc123" becomes "abc123xxxxxx".
    	if (bytes < 12) {
    		for (int i = bytes; i < 12; i++) {
    			deviceId += 'x';
    		}
    		MelrolioLog.i("device id append x:" + deviceId);
    	}
        
        if (deviceId == null || deviceId.length() < 1 || deviceId.equals("000000000000000")) {
        	// 如果实在没ID 就用这个
            deviceId = "010203040506070807";
        } 

        return deviceId;
    }

    public void setLoginDelegate(IMelrolioLoginDelegate delegate) {
        mLoginDelegate = delegate;
    }

    public void setDataDelegate(IMelrolioNetDelegate delegate) {
        mDataDelegate = delegate;
    }
    
    /**
     * The asserts run before anything is stored. LoadLoginInfo needs mApp, so mApp is set before
     * it, and mGCType should already be set through setGCType, since LoadLoginInfo wipes the
     * account when the saved type differs.
     */
    public void Initialize(Application app, String gameID,
            String registerURL, String fakeRegisterURL, String keySocketIP, String keySocketPort, String version,
            IMelrolioLoginDelegate loginDelegate,
            IMelrolioNetDelegate dataDelegate)
    {
        MelrolioLog.a(app != null);
        MelrolioLog.a(gameID != null);
        MelrolioLog.a(registerURL != null);
        MelrolioLog.a(fakeRegisterURL != null);
        MelrolioLog.a(loginDelegate != null);
        MelrolioLog.a(dataDelegate != null);

        mApp = app;
        mGameId = gameID;

        mRegisterURL = registerURL;
        mFakeRegisterURL = fakeRegisterURL;
        
        mLoginDelegate = loginDelegate;
        mDataDelegate = dataDelegate;

        mKeySocketIP = keySocketIP;
        mKeySocketPort = keySocketPort;

        mVersion = version;

        // Only the language part of the default locale, such as "en", is kept.
        mRegionID = Locale.getDefault().getLanguage();

        MelrolioLog.i("(default)use http feature.");

        LoadLoginInfo();
        ServerListCache.init(mApp);

        if(TextUtils.isEmpty(mAppVersion)){
    	    try
			{
				mAppVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				mAppVersion = "0";
				MelrolioLog.e("Can not found the version code.", e);
			}
        }

        if( app != null )
        {
            mDeviceId = GenerateDeviceID( mApp );
            MelrolioLog.i("device id:" + mDeviceId);
        }

        // Read, increment and save: a stored value of 4 becomes 5 for this session.
        SharedPreferences sp = app.getSharedPreferences("login_info", Context.MODE_PRIVATE);
        mGamePlayId = sp.getInt(MelrolioNetManager.kGAMEPLAY_ID, 0);
        mGamePlayId++;
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(MelrolioNetManager.kGAMEPLAY_ID, mGamePlayId);
        editor.commit();

        // The null checks mean a second Initialize call does not start another sending or checking
        // thread.
        if (mSendingThread == null)
        {
        	mSendingThread = MelrolioThreadPool.GetInstance().RegisterThread(this, false, THREAD_ID_PROCESS, null);
        }

        if (mCheckingThread == null)
        {
        	mCheckingThread = MelrolioThreadPool.GetInstance().RegisterThread(this, false, THREAD_ID_CHECK, null);
        }
    }

    /**
     * Switches the manager to socket mode, which makes CheckSocket open the socket after the
     * game-server login and lets socket requests stay on the socket.
     */
    public void UseSocketFeature(int cryptMethod, int serverType, int protocolType)
    {
        MelrolioLog.i("use socket feature.");

        mNetMode = NET_MODE_SOCKET;

        if (serverType == SOCKET_SERVER_TYPE_NW) serverType = SOCKET_SERVER_TYPE_HAYPISERVER;//默认socket服务器类型是Haypiserver
        mSocket.SetNetParams(cryptMethod, serverType, protocolType);
    }

    /**
     * Only configures the game-center socket; mNetMode is left as it is, since that socket is
     * started through LoginToGameCenter or a game-center IP reply.
     */
    public void UseGameCenterSocketFeature(int cryptMethod, int serverType, int protocolType)
    {
        MelrolioLog.i("use game center socket feature.");

        if (serverType == SOCKET_SERVER_TYPE_NW) serverType = SOCKET_SERVER_TYPE_HAYPISERVER;//默认socket服务器类型是Haypiserver
        mGameCenterSocket.SetNetParams(cryptMethod, serverType, protocolType);
    }

    public void UseHttpFeature()
    {
        MelrolioLog.i("use http feature.");

        mNetMode = NET_MODE_HTTP;
    }

    /**
     * Recycles every thread in the shared pool, not only this manager's, and clears the game ID.
     */
    public void Finalize()
    {
        MelrolioThreadPool.GetInstance().RecycleAllThreads();
        mGameId = null;
    }

    public IMelrolioNotificationDelegate GetCommonNotification()
    {
        return mNotificationDelegate;
    }

    public void RegisterCommonNotification(IMelrolioNotificationDelegate delegate)
    {
        mNotificationDelegate = delegate;
    }

    public void UnregisterCommonNotification()
    {
        mNotificationDelegate = null;
    }

    /**
     * Synchronized with OnDataReceived. It stores any version numbers, then forwards a non-empty
     * JSON object under "Notify" to mH. A missing "Notify" key throws JSONException, which is only
     * logged, and a value that is not an object is ignored.
     */
    public synchronized void OnCommonNotification(JSONObject data)
    {
        if (data.has(kMsgVersion))
        {
            try
            {
                mLastVersion = data.getInt(kMsgVersion);
            }
            catch (JSONException e)
            {
                MelrolioLog.e(e);
            }
        }

        if (data.has(kBroadcastVersion))
        {
            try
            {
                mLastBVersion = data.getInt(kBroadcastVersion);
            }
            catch (JSONException e)
            {
                MelrolioLog.e(e);
            }
        }

        try
        {
            Object o = data.get("Notify");
            if (o.getClass() == JSONObject.class)
            {
                JSONObject notify = (JSONObject)o;
                MelrolioLog.i("notification:" + notify.toString());
                if (notify.length() > 0)
                {
                    SyncNotify(ACTION_NOTIFY, notify);
                }
            }
        }
        catch (JSONException e)
        {
            MelrolioLog.e(e);
        }
    }

    /**
     * Needs mApp, so it fails before Initialize.
     */
    private SharedPreferences getLoginInfo(){
      return mApp.getSharedPreferences("login_info", Context.MODE_PRIVATE);
    }    

    /**
     * Loads both credential sets. A blank auth key blanks its username, so a name never survives
     * without its key. A saved GC type that differs from mGCType wipes the account. If the real
     * username is then shorter than 2 characters, the mirror file is tried.
     */
    private void LoadLoginInfo() {
        SharedPreferences sp = getLoginInfo();
        mLastUsername = sp.getString(KEYCHAIN_LASTUSER, "");
        mLastAuthKey = sp.getString(KEYCHAIN_AUTHKEY, "");
        mLastGameCenterIP = sp.getString(KEYCHAIN_GCIP, "");
        mLastGameCenterPort = sp.getInt(KEYCHAIN_GCPORT, 0);
        mLastClientURL = sp.getString(KEYCHAIN_CLIENTURL, "");
        mServerID = sp.getInt(KEYCHAIN_SERVERID, 0);
        if(mLastAuthKey == null || mLastAuthKey.length() < 1) {
        	mLastUsername = "";
        }

        mFakeLastUsername = sp.getString(KEYCHAIN_FAKE_LASTUSER, "");
        mFakeLastAuthKey = sp.getString(KEYCHAIN_FAKE_AUTHKEY, "");
        mFakeLastGameCenterIP = sp.getString(KEYCHAIN_FAKE_GCIP, "");
        mFakeLastGameCenterPort = sp.getInt(KEYCHAIN_FAKE_GCPORT, 0);
        mFakeLastClientURL = sp.getString(KEYCHAIN_FAKE_CLIENTURL, "");
        mFakeServerID = sp.getInt(KEYCHAIN_FAKE_SERVERID, 0);
        if(mFakeLastAuthKey == null || mFakeLastAuthKey.length() < 1) {
        	mFakeLastUsername = "";
        }

        mGCName = sp.getString(kGCName, null);
        mGCLoginToPassportNextTime = sp.getBoolean(KEYCHAIN_LOGIN_TO_PASSPORT, false);

        // A fresh install has no saved type and reads as GC_TYPE_NULL, so a nonzero mGCType wipes
        // the account at once; ResetAccount then saves the current type.
        if (sp.getInt(kGCType, GC_TYPE_NULL) != mGCType)
        {
            ResetAccount();
        }
        
        if (mLastUsername == null || mLastUsername.length() < 2) {
        	// The file name depends on mAppTag and mGCType, so app tag 0 and type 0 read
        	// "melrolio/info_0_0.info"; contents of 10 characters or fewer are ignored.
        	String infoStr = readSDcard("melrolio/info_"+mAppTag+"_"+mGCType+".info");
        	if (infoStr != null && infoStr.length() > 10) {
        		try{
        			JSONObject info = new JSONObject(infoStr);
        			mLastUsername = info.optString(KEYCHAIN_LASTUSER, "");
        			mLastAuthKey = info.optString(KEYCHAIN_AUTHKEY, "");
        			mLastGameCenterIP = info.optString(KEYCHAIN_GCIP, "");
        			mLastGameCenterPort = info.optInt(KEYCHAIN_GCPORT, 0);
        			mLastClientURL = info.optString(KEYCHAIN_CLIENTURL, "");
        			mServerID = info.optInt(KEYCHAIN_SERVERID, 0);
        			if(mLastAuthKey == null || mLastAuthKey.length() < 1) {
        				mLastUsername = "";
        			}

        			mFakeLastUsername = info.optString(KEYCHAIN_FAKE_LASTUSER, "");
        			mFakeLastAuthKey = info.optString(KEYCHAIN_FAKE_AUTHKEY, "");
        			mFakeLastGameCenterIP = info.optString(KEYCHAIN_FAKE_GCIP, "");
        			mFakeLastGameCenterPort = info.optInt(KEYCHAIN_FAKE_GCPORT, 0);
        			mFakeLastClientURL = info.optString(KEYCHAIN_FAKE_CLIENTURL, "");
        			mFakeServerID = info.optInt(KEYCHAIN_FAKE_SERVERID, 0);
        			if(mFakeLastAuthKey == null || mFakeLastAuthKey.length() < 1) {
        				mFakeLastUsername = "";
        			}

        			mGCName = info.optString(kGCName, null);
        			mGCLoginToPassportNextTime = info.optBoolean(KEYCHAIN_LOGIN_TO_PASSPORT, false);

        			// This check still reads the type from preferences, not from the file, because
        			// SaveLoginInfo writes both together.
        			if (sp.getInt(kGCType, GC_TYPE_NULL) != mGCType)
        			{
        				ResetAccount();
        			}
        		} catch (Exception e){
        			e.printStackTrace();
        		}
        	}
        }
    }

    /**
     * Writes both sets and the GC type and name to preferences, then writes the same values as one
     * JSON object to the mirror file. The passport-next-time flag is not written here;
     * setGCLoginToPassportNextTime saves it.
     */
    private void SaveLoginInfo() {
        SharedPreferences sp = getLoginInfo();
        SharedPreferences.Editor editor = sp.edit();

        // Keeps the rule that a username is only stored together with a non-empty auth key.
        if(mLastAuthKey == null || mLastAuthKey.length() < 1) {
        	mLastUsername = "";
        }
        editor.putString(KEYCHAIN_LASTUSER, mLastUsername);
        editor.putString(KEYCHAIN_AUTHKEY, mLastAuthKey);
        editor.putString(KEYCHAIN_GCIP, mLastGameCenterIP);
        editor.putInt(KEYCHAIN_GCPORT, mLastGameCenterPort);
        editor.putString(KEYCHAIN_CLIENTURL, mLastClientURL);
        editor.putInt(KEYCHAIN_SERVERID, mServerID);

        if(mFakeLastAuthKey == null || mFakeLastAuthKey.length() < 1) {
        	mFakeLastUsername = "";
        }
        editor.putString(KEYCHAIN_FAKE_LASTUSER, mFakeLastUsername);
        editor.putString(KEYCHAIN_FAKE_AUTHKEY, mFakeLastAuthKey);
        editor.putString(KEYCHAIN_FAKE_GCIP, mFakeLastGameCenterIP);
        editor.putInt(KEYCHAIN_FAKE_GCPORT, mFakeLastGameCenterPort);
        editor.putString(KEYCHAIN_FAKE_CLIENTURL, mFakeLastClientURL);
        editor.putInt(KEYCHAIN_FAKE_SERVERID, mFakeServerID);

        editor.putInt(kGCType, mGCType);
        editor.putString(kGCName, mGCName);

        editor.commit();
        try {
        	JSONObject info = new JSONObject();

        	if(mLastAuthKey == null || mLastAuthKey.length() < 1) {
        		mLastUsername = "";
        	}
        	info.put(KEYCHAIN_LASTUSER, mLastUsername);
        	info.put(KEYCHAIN_AUTHKEY, mLastAuthKey);
        	info.put(KEYCHAIN_GCIP, mLastGameCenterIP);
        	info.put(KEYCHAIN_GCPORT, mLastGameCenterPort);
        	info.put(KEYCHAIN_CLIENTURL, mLastClientURL);
        	info.put(KEYCHAIN_SERVERID, mServerID);

        	if(mFakeLastAuthKey == null || mFakeLastAuthKey.length() < 1) {
        		mFakeLastUsername = "";
        	}
        	info.put(KEYCHAIN_FAKE_LASTUSER, mFakeLastUsername);
        	info.put(KEYCHAIN_FAKE_AUTHKEY, mFakeLastAuthKey);
        	info.put(KEYCHAIN_FAKE_GCIP, mFakeLastGameCenterIP);
        	info.put(KEYCHAIN_FAKE_GCPORT, mFakeLastGameCenterPort);
        	info.put(KEYCHAIN_FAKE_CLIENTURL, mFakeLastClientURL);
        	info.put(KEYCHAIN_FAKE_SERVERID, mFakeServerID);

        	info.put(kGCType, mGCType);
        	info.put(kGCName, mGCName);
        	String sb = info.toString();
        	try {
        		// The melrolio folder is created under getFilesDir(), but only when external
        		// storage reports mounted, the same condition writeSDcard checks before writing.
        		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
        			File filesDir = mApp.getFilesDir();
        			File dir = new File(filesDir.getCanonicalPath()+"/melrolio");
        			if (!dir.exists()){
        				dir.mkdir();
        			} else if (!dir.isDirectory()) {
        				dir.delete();
        				dir.mkdir();
        			}
        		}

        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	writeSDcard("melrolio/info_"+mAppTag+"_"+mGCType+".info", sb);
        } catch (Exception e){

        	e.printStackTrace();
        }
    }

    /**
     * Writes the string with the platform's default charset, replacing any earlier file. Errors,
     * or external storage not mounted, leave the file as it was, with only a stack trace printed.
     */
    private void writeSDcard(String path, String str){
    	try {
    		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
    			File filesDir = mApp.getFilesDir();
    			FileOutputStream outFileStream = new FileOutputStream(filesDir.getCanonicalPath() + "/" + path);
    			outFileStream.write(str.getBytes());
    			outFileStream.close();
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Joins lines with no separator between them, which is harmless for the single-line JSON that
     * SaveLoginInfo writes. Returns null when the file is missing, storage is not mounted, or
     * reading fails.
     */
    private String readSDcard(String path) {
    	try {
    		if (android.os.Environment.getExternalStorageState().equals(
    				android.os.Environment.MEDIA_MOUNTED)) {
    			File filesDir = mApp.getFilesDir();
    			File file = new File(filesDir.getCanonicalPath() + "/" + path);
    			if(file.exists() ){
					StringBuffer strsBuffer = new StringBuffer();
				    FileInputStream fileR = new FileInputStream(file);
				    BufferedReader reads = new BufferedReader(
				                    new InputStreamReader(fileR));
				                    //读取文件中的内容
				    String st = "";
				    while ((st = reads.readLine())!= null) {
				       strsBuffer.append(st);
					}
				    fileR.close();
				    return strsBuffer.toString();
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return null;
    }

    
    /**
     * Each Get/Set pair below uses the fake field when mIsFake is true and the real field
     * otherwise; none of the setters persists anything until SaveLoginInfo runs.
     */
    public String GetRegisterURL() {
    	return mIsFake ? mFakeRegisterURL : mRegisterURL;
    }
    
    public void SetRegisterURL(String url){
        if (mIsFake)
        {
            mFakeRegisterURL = url;
        }
        else
        {
            mRegisterURL = url;
        }
    }

    public String GetUsername() {
        return mIsFake ? mFakeLastUsername : mLastUsername;
    }

    public void  SetUsername(String username){
        if (mIsFake)
        {
            mFakeLastUsername = username;
        }
        else
        {
            mLastUsername = username;
        }
    }

    public String GetClientURL() {
        return mIsFake? mFakeLastClientURL : mLastClientURL;
    }

    public void SetClientURL(String url){
        if (mIsFake)
        {
            mFakeLastClientURL = url;
        }
        else
        {
            mLastClientURL = url;
        }
    }

    public String GetAuthKey() {
        return mIsFake ? mFakeLastAuthKey : mLastAuthKey;
    }

    public void SetAuthKey(String authKey){
        if (mIsFake)
        {
            mFakeLastAuthKey = authKey;
        }
        else
        {
            mLastAuthKey = authKey;
        }
    }

    public String GetGameCenterIP(){
        return mIsFake ? mFakeLastGameCenterIP : mLastGameCenterIP;
    }

    public void SetGameCenterIP(String ip){
        if (mIsFake)
        {
            mFakeLastGameCenterIP = ip;
        }
        else
        {
            mLastGameCenterIP = ip;
        }
    }

    public int GetGameCenterPort(){
        return mIsFake ? mFakeLastGameCenterPort : mLastGameCenterPort;
    }

    public void SetGameCenterPort(int port){
        if (mIsFake)
        {
            mFakeLastGameCenterPort = port;
        }
        else
        {
            mLastGameCenterPort = port;
        }
    }

    public int GetServerID(){
        return mIsFake ? mFakeServerID : mServerID;
    }

    public void SetServerID(int sid){
        if (mIsFake)
        {
            mFakeServerID = sid;
        }
        else
        {
            mServerID = sid;
        }
    }

    public String GetAppVersion() {
        return mAppVersion;
    }

    public int GetGameplayID() {
        return mGamePlayId;
    }

    public String getCurrentRegionID() {
        return mRegionID;
    }

    public String GetDeviceID() {
        return mDeviceId;
    }

    public String GetGameID() {
        return mGameId;
    }


    //Account Logic

    public boolean IsWaitingForLogin()
    {
        return mIsWaitingForLogin;
    }

    /**
     * Resets the network and blanks usernames, auth keys, game-center IPs, client URLs and the GC
     * name in both sets, then saves. Ports and server IDs keep their values.
     */
    public void ResetAccount() {
        ResetNet();        
        
        mLastUsername = "";
        mLastAuthKey = "";
        mLastGameCenterIP = "";
        mLastClientURL = "";

        mFakeLastUsername = "";
        mFakeLastAuthKey = "";
        mFakeLastGameCenterIP = "";
        mFakeLastClientURL = "";

        mGCName = "";

        SaveLoginInfo();
    }

    /**
     * Only builds the package and appends it to the prepared list; the sending thread picks it up
     * later. The package timeout passed in is half the default.
     */
    private void SendCommand(int actionKey, int command, JSONObject param, JSONObject content,
            String url, IMelrolioNetDelegate delegate, boolean returnOnMainThead, int netMode)
    {
        MelrolioNetPackage pack = new MelrolioNetPackage(actionKey, command, param,
                content, url, delegate, mDefaultTimeOut / 2, returnOnMainThead, netMode);

        synchronized (mPreparedPackages)
        {
            mPreparedPackages.add(pack);
        }
    }

    /**
     * Before a LOGIN_TO_SOCKET message, every in-flight package moves back to the front of the
     * prepared list in its old order so it is sent again. Each step takes the last item and
     * inserts it at index 0, so [A,B,C] ends up as A,B,C ahead of the packages already waiting.
     * The data is then posted to mH as a string under "data".
     */
    public void SyncNotify(int id, JSONObject data)
    {
        if (LOGIN_TO_SOCKET == id) 
        {
            synchronized (mPreparedPackages) 
            {
                synchronized (mProcessingPackages) 
                {
                    while (mProcessingPackages.size() > 0) 
                    {
                        mPreparedPackages.add(0, mProcessingPackages.get(mProcessingPackages.size() - 1));
                        mProcessingPackages.remove(mProcessingPackages.size() - 1);
                    }

                    mProcessingPackages.clear();
                }     
            }
            
        }       

        Message message = new Message();
        message.what = id;
        if (data != null) {
            Bundle b = new Bundle();
            b.putString("data", data.toString());
            message.setData(b);
        }
        mH.sendMessage(message);
    }

    /**
     * Starts the anonymous register path: marks login as waiting, shows progress, then queues
     * ACTION_REGISTER to the register URL; the reply is handled in OnDataReceived.
     */
    private void RegisterForNewAccount() {
        mGameMode = NORMAL_GAME;
        mIsWaitingForLogin = true;
        
        if (mLoginDelegate != null) {
        	SyncNotify(LOGIN_SHOW_PROGRESS, null);
        }
        
        JSONObject content = MelrolioDES.CreateJsonWithAction(this, ACTION_REGISTER, NewActionKey(), "");
        try
        {
            // Every register request uses HarborID 1 and CareerID 0; any server ID or invite code
            // comes from fillRegisterParam.
            content.put(kHarborID, 1);
            content.put(kCareerID, 0);
            fillRegisterParam(content);
            MelrolioDES.GetDeviceInfo(this, content);

            SendCommand(content.getInt(kACTION_KEY), ACTION_REGISTER, null, content, GetRegisterURL(), null, true, NET_MODE_HTTP);
        }
        catch (JSONException e)
        {
            MelrolioLog.e(e);
        }

        MelrolioLog.i("Resiger for new account.");
    }

    /**
     * Adds SID only when mRegisterServerID is not -1, and InviteUID only when an invite code is
     * set.
     */
    private static void fillRegisterParam(JSONObject dict) throws JSONException
    {
    	if (mRegisterServerID != -1){
            dict.put(kServerID, mRegisterServerID);
    	}

    	if (mRegisterInviteCode != null){
            dict.put(kInviteUID, mRegisterInviteCode);
    	}
    }

    /**
     * Adds all five game-center fields together, and nothing at all for GC_TYPE_NULL.
     */
    private static void fillGCInfo(JSONObject dict) throws JSONException
    {
        if (mGCType != GC_TYPE_NULL)
        {
            dict.put(kGCType, mGCType);
            dict.put(kGCName, mGCName);
            dict.put(kGCToken, mGCToken);
            dict.put(kGCInfo, mGCInfo);
            dict.put(kGCParam, mGCParam);
        }
    }

    public static void clearRegisterParam(){
    	mRegisterServerID = -1;
    	mRegisterInviteCode = null;
    }

    /**
     * Queues ACTION_LOGIN with the stored auth key and username; a successful reply stores new
     * credentials and goes on to LoginToGameServer(true).
     */
    private void LoginToPassportServer() {
        JSONObject content = MelrolioDES.CreateJsonWithAction(this, ACTION_LOGIN, NewActionKey(), GetAuthKey());
        try
        {
            content.put(kUserName, GetUsername());
            fillRegisterParam(content);
            MelrolioDES.GetDeviceInfo(this, content);
            fillGCInfo(content);

            SendCommand(content.getInt(kACTION_KEY), ACTION_LOGIN, null, content, GetRegisterURL(), null, true, NET_MODE_HTTP);
        }
        catch (JSONException e)
        {
            MelrolioLog.e(e);
        }

        MelrolioLog.i("Login to passport server.");
    }
    
    /**
     * Queues a register-state check to the register URL; the delegate gets the reply on the main
     * thread.
     */
    public void checkRegisterState(IMelrolioNetDelegate delegate){
        JSONObject content = MelrolioDES.CreateJsonWithAction(this, ACTION_CHECK_REGISTER_STATE, NewActionKey(), GetAuthKey());
        try
        {
            MelrolioDES.GetDeviceInfo(this, content);
            fillGCInfo(content);

            SendCommand(content.getInt(kACTION_KEY), ACTION_CHECK_REGISTER_STATE, null, content, GetRegisterURL(), delegate, true, NET_MODE_HTTP);
        }
        catch (JSONException e)
        {
            MelrolioLog.e(e);
        }
    }

    /**
     * Tells the login delegate which set is in use (IsFake 1 or 0), then queues
     * ACTION_LOGIN_TO_GAMESERVER to the client URL. A first attempt resets the retry counter; each
     * retry adds one.
     */
    private void LoginToGameServer(boolean retry) {
        try{
        	SyncNotify(SET_REGISTERED, new JSONObject().put("IsFake", mIsFake ? 1 : 0));
		}catch(JSONException e){}

    	if(!retry){
    		mLoginRetryTimes = 0;
    	} else {
    		mLoginRetryTimes++;
    	}
        JSONObject content = MelrolioDES.CreateJsonWithAction(this, ACTION_LOGIN_TO_GAMESERVER, NewActionKey(), GetAuthKey());
        try
        {
            content.put(kUserName, GetUsername());
            MelrolioDES.GetDeviceInfo(this, content);

            SendCommand(content.getInt(kACTION_KEY), ACTION_LOGIN_TO_GAMESERVER, null, content, GetClientURL(), null, true, NET_MODE_HTTP);
        }
        catch (JSONException e)
        {
            MelrolioLog.e(e);
        }

        MelrolioLog.i("Login to game server.");
    }

    /**
     * ResetNet runs first, so nothing from an earlier attempt is still queued. Without a GC type,
     * an empty username registers a new account, a name without an auth key asks the delegate for
     * an account, and a full set logs in at the passport server when no client URL is stored and
     * at the game server otherwise. With a GC type, any missing value or a passport flag goes to
     * the passport server.
     */
    private void ProcessLogin() {
        ResetNet();
        if (mGCType == GC_TYPE_NULL)
        {
            String username = GetUsername();
            if (username == null || username.length() < 1) {
                RegisterForNewAccount();
                if (mLoginDelegate != null) {
                	SyncNotify(LOGIN_WITH_NEW_ACCOUNT, null);
                }
            } else {
                String authKey = GetAuthKey();
                if (authKey == null || authKey.length() < 1) {
                    if (mLoginDelegate != null) {
                    	SyncNotify(LOGIN_NEED_ACCOUNT, null);
                    }
                } else {
                    mGameMode = NORMAL_GAME;
                    mIsWaitingForLogin = true;
                    
                    if (mLoginDelegate != null) {
                    	SyncNotify(LOGIN_SHOW_PROGRESS, null);
                    }

                    String url = GetClientURL();

                    if (url == null || url.length() < 1) {
                        LoginToPassportServer();
                    } else {
                        LoginToGameServer(false);
                    }
                }
            }
        } 
        else 
        {
            mGameMode = NORMAL_GAME;
            mIsWaitingForLogin = true;

            if (mLoginDelegate != null) {
            	SyncNotify(LOGIN_SHOW_PROGRESS, null);
            }

            if (mGCLoginToPassportNextTime || mGCForceLoginToPassport || 
                TextUtils.isEmpty(GetUsername()) || 
                TextUtils.isEmpty(GetAuthKey()) || 
                TextUtils.isEmpty(GetClientURL()))
            {
                LoginToPassportServer();
            }
            else
            {
                LoginToGameServer(false);
            }
        }
    }

    /**
     * ProcessLogin runs on a one-off pool thread; when registration fails (null), the waiting flag
     * is cleared so Login can be tried again. The thread clears the flag as soon as the request is
     * queued, so the guard only covers the time until then.
     */
    public void Login() {
        if (!mIsWaitingForLogin) {
            mIsFake = false;
            mIsWaitingForLogin = true;
            if (MelrolioThreadPool.GetInstance().RegisterThread(this, true, THREAD_ID_LOGIN, null) == null)
                mIsWaitingForLogin = false;

            MelrolioLog.i("Login.");
        }        
    }

    /**
     * Same as Login, but the fake credential set is used for the whole attempt.
     */
    public void FakeLogin() {
        if (!mIsWaitingForLogin) {
            mIsFake = true;
            mIsWaitingForLogin = true;
            if (MelrolioThreadPool.GetInstance().RegisterThread(this, true, THREAD_ID_LOGIN, null) == null)
                mIsWaitingForLogin = false;

            MelrolioLog.i("Fake Login.");
        }        
    }

    /**
     * Logs in with typed credentials. The password is sent MD5-hashed and Base64-encoded, and the
     * username is stored before any reply arrives. The reply follows the ACTION_LOGIN path in
     * OnDataReceived.
     */
    private void ProcessLoginWithAccount(String username, String password) {
        ResetNet();
        JSONObject content = MelrolioDES.CreateJsonWithAction(this, ACTION_LOGIN, NewActionKey(), "");
        try
        {
            content.put(kUserName, username);
            content.put(kPassword, MelrolioDES.EncodeWithMD5AndBase64(password, false));
            MelrolioDES.GetDeviceInfo(this, content);

            SetUsername(username);

            SendCommand(content.getInt(kACTION_KEY), ACTION_LOGIN, null, content, GetRegisterURL(), null, true, NET_MODE_HTTP);
        }
        catch (JSONException e)
        {
            MelrolioLog.e(e);
        }
    }

    /**
     * The credentials go to the account-login thread inside a JSON object under "username" and
     * "password"; the same waiting guard as Login applies.
     */
    public void LoginWithAccount(String username, String password) {
        if (!mIsWaitingForLogin) {
            mIsFake = false;

            JSONObject userData = new JSONObject();
            try
            {
                userData.put("username", username);
                userData.put("password", password);
            }
            catch (JSONException e)
            {
                MelrolioLog.e(e);
            }

            mIsWaitingForLogin = true;
            if (MelrolioThreadPool.GetInstance().RegisterThread(this,
                    true, THREAD_ID_ACCOUNTLOGIN, userData) == null)
                mIsWaitingForLogin = false;

            MelrolioLog.i("Login with account, name:" + username);
        }        
    }

    public void FakeLoginWithAccount(String username, String password) {
        if (!mIsWaitingForLogin) {
            mIsFake = true;

            JSONObject userData = new JSONObject();
            try
            {
                userData.put("username", username);
                userData.put("password", password);
            }
            catch (JSONException e)
            {
                MelrolioLog.e(e);
            }

            mIsWaitingForLogin = true;
            if (MelrolioThreadPool.GetInstance().RegisterThread(this,
                    true, THREAD_ID_ACCOUNTLOGIN, userData) == null)
                mIsWaitingForLogin = false;

            MelrolioLog.i("Fake Login with account, name:" + username);
        }
    }

    /**
     * Does nothing beyond restarting the socket unless a game-center IP is set and the port is
     * above 0, as the stored port 0 of a fresh account. The auth key is logged only as "***".
     */
    public void LoginToGameCenter() 
    {
    	mGameCenterSocket.restart();
        String authkey = GetAuthKey();
        String ip = GetGameCenterIP();
        int port = GetGameCenterPort();

        MelrolioLog.i("LoginToGameCenter: authkey:"+(TextUtils.isEmpty(authkey) ? "" : "***")+", ip:"+ip+", port:"+port);

        if (ip != null && port > 0) {
            mGameCenterSocket.SetServerInfo(ip, port);
            MelrolioThreadPool.GetInstance().RegisterThread(this, true, THREAD_ID_LOGIN_TO_GAMECENTER, null);
        }
    }

    /**
     * A failed game-center socket login notifies the delegate and asks again for that socket's
     * address over HTTP; a failed main socket only notifies.
     */
    public void onLoginToSocketFailed(MelrolioNetSocket socket){
        if (socket == mGameCenterSocket) {
            SyncNotify(LOGIN_TO_GAMECENTER_FAILED, null);
            PostRequest(ACTION_REQ_GAMECENTERSOCKETIP, null, null, true, 0, false, NET_MODE_HTTP);
        } else {
            SyncNotify(LOGIN_TO_SOCKET_FAILED, null);
        }
    }

    /**
     * Builds a payload like {"error_code":5,"ExtraInfo":"Login failed."} for the failing socket's
     * relogin code, then stops both sockets whichever one failed.
     */
    public void onNeedRelogin(MelrolioNetSocket socket, int errorCode){
        try{
            if (socket == mGameCenterSocket) {
            	SyncNotify(LOGIN_TO_GAMECENTER_NEED_RELOGIN,
                        new JSONObject("{\"error_code\":"+errorCode+", \"ExtraInfo\":\"Login failed.\"}"));
            } else {
            	SyncNotify(LOGIN_TO_SOCKET_NEED_RELOGIN,
                        new JSONObject("{\"error_code\":"+errorCode+", \"ExtraInfo\":\"Login failed.\"}"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        mGameCenterSocket.stop();
        mSocket.stop();
    }

    /**
     * Walking from the last item and inserting each at index 0 puts the in-flight packages back
     * ahead of the waiting ones in their old order, so they are sent again once the socket is
     * back. Only a game-center socket adds a broken-connection notice.
     */
    public void onResending(MelrolioNetSocket socket) {
        synchronized (mProcessingPackages) {
            MelrolioNetPackage pack = null;
            for(int i=mProcessingPackages.size()-1;i>=0;i--) {
                pack = mProcessingPackages.get(i);
                synchronized (mPreparedPackages) {
                    mPreparedPackages.add(0, pack);
                }
            }
            mProcessingPackages.clear();
        }
        if (socket == mGameCenterSocket) {
            SyncNotify(LOGIN_TO_GAMECENTER_BROKEN, null);
        }
    }

    /**
     * Passing -1 means no existing action key, so a new request is built.
     */
    public int PostRequest(int command, JSONObject param,
            IMelrolioNetDelegate delegate, boolean ignoreDuplication, int commandLevel, boolean returnOnMainThead,
            int netMode) {        	
    	return PostRequest(command, param,
                delegate, ignoreDuplication, commandLevel, returnOnMainThead, netMode, -1);
    }

    /**
     * Returns ERROR_NONE after queuing. It can also refuse the request with 1,
     * ERROR_IS_DUPLICATION or ERROR_EXCEED_PROTOCOL_COUNT, or give ERROR_EXCEPTION when building
     * the JSON fails.
     */
    public int PostRequest(int command, JSONObject param,
            IMelrolioNetDelegate delegate, boolean ignoreDuplication, int commandLevel, boolean returnOnMainThead,
            int netMode, int validActionKey) 
    {
    	// Commands with a negative level still pass while the socket is force-closed; all others
    	// are refused with 1.
    	if (netMode == NET_MODE_SOCKET && mSocket.mForceClosed && commandLevel >=0){
            MelrolioLog.d("Command [%d] NOT sent because Socket is ForceClosed", command);
    		return 1;
    	}
        // Only waiting packages count as duplicates; a package with the same command that is
        // already in flight does not block a new one.
        if (ignoreDuplication) {
            synchronized (mPreparedPackages) {
                for(int i=mPreparedPackages.size()-1;i>=0;i--) {
                    MelrolioNetPackage pack = mPreparedPackages.get(i);
                    if (pack.mCommand == command)
                    {
                        return ERROR_IS_DUPLICATION;
                    }
                }
            }
        }

        // The 129th waiting package and every one after it are refused.
        if (mPreparedPackages.size() > 128) {
            return ERROR_EXCEED_PROTOCOL_COUNT;
        }

        // A socket request falls back to the current mode, HTTP by default, unless
        // UseSocketFeature was called.
        if (netMode == NET_MODE_SOCKET && mNetMode != NET_MODE_SOCKET) {
            netMode = mNetMode;
        }

        try 
        {
        	// A new request gets a fresh timestamp. An existing action key means param is already
        	// a full request and is sent unchanged, and the timestamp counter is reseeded from the
        	// clock next time.
        	if (validActionKey < 0) {
                JSONObject content;
                if (param != null) {
                    content = new JSONObject(param.toString());
                } else {
                    content = new JSONObject();
                }
                // An ACTION_KEY already present in param is kept, so the caller can link the reply
                // to a key it chose.
                content = MelrolioDES.CreateJsonWithAction(this, command,
                        param != null && param.has(kACTION_KEY) ? param
                                .getInt(kACTION_KEY) : NewActionKey(),
                        GetAuthKey(), content);

                // Seeded once from the current epoch second and then increased by one per request,
                // so two requests in the same second still get different values.
                if (mTimestamp < 0) {
                    mTimestamp = System.currentTimeMillis() / 1000;
                }

                mTimestamp++;
                long s = mTimestamp;
                // Swaps bits 0-3 with bits 24-27 and replaces bits 4-11 with their XOR against
                // bits 16-23. Example: 0x01234567 keeps 0x00234000, gains 0x1 low, 0x07000000 high
                // and 0x230^0x560=0x750, giving 0x07234751.
                s = (s & ~0xf000fffL) | (s >> 24 & 0xf) | ((s & 0xf) << 24)
                        | ((s >> 12 & 0xff0) ^ (s & 0xff0));

                content.put("TIMESTAMP", s);
                content.put("PackageLevel", commandLevel);

                // For the socket, the request is wrapped: user ID, hash, name and action sit at
                // top level, and the request itself, without AUTH_KEY, PackageLevel and
                // GAMEPLAY_ID, is carried as a string in DE_VALUE.
                if (netMode == NET_MODE_SOCKET) {
                    JSONObject dict = new JSONObject();
                    dict.put("DE_USER_ID", mSocket.mUID);
                    dict.put("COM_TYPE", mSocket.mUID);
                    dict.put("Hash", mSocket.mHash);
                    dict.put("DE_USER_NAME", GetUsername());
                    dict.put("ACTION", command);

                    content.remove(kAUTH_KEY);
                    content.remove(kPackageLevel);
                    content.remove(kGAMEPLAY_ID);

                    dict.put("DE_VALUE", content.toString());                  
                    SendCommand(content.getInt(kACTION_KEY), command, param, dict, GetClientURL(),
                            delegate, returnOnMainThead, netMode);
                } else {
                	// HTTP requests keep every field and add the username directly.
                	content.put("DE_USER_NAME", GetUsername());
                	SendCommand(content.getInt(kACTION_KEY), command, param, content, GetClientURL(),
                            delegate, returnOnMainThead, netMode);
                }
            } else {
                mTimestamp = -1;

                if (netMode == NET_MODE_SOCKET) {
                    SendCommand(validActionKey, command, param, param, GetClientURL(), 
                            delegate, returnOnMainThead, netMode);
                } else {
                    SendCommand(validActionKey, command, param, param, GetClientURL(), 
                            delegate, returnOnMainThead, netMode);
                }
            }
        }
        catch (JSONException e)
        {
            MelrolioLog.e(e);

            return ERROR_EXCEPTION;
        }

        return ERROR_NONE;
    }

    /**
     * Takes each lock separately, so the two lists are never held together here.
     */
    public void ClearAll()
    {
        synchronized (mPreparedPackages)
        {
            mPreparedPackages.clear();
        }
        synchronized (mProcessingPackages)
        {
            mProcessingPackages.clear();
        }
    }

    /**
     * Marks the game-server login done, which turns on pull requests. In socket mode it either
     * asks for the socket address or uses the stored game-center address and starts the
     * socket-login thread; in HTTP mode login succeeds at once.
     */
    private void CheckSocket() {
        mLoginToServer = true;
        if (mNetMode == NET_MODE_SOCKET) {
            if (mNeedRequestIP) {
                JSONObject param = new JSONObject();
                try
                {
                    param.put(kMsgVersion, mVersion);
                }
                catch (JSONException e)
                {
                    MelrolioLog.e(e);
                }
                PostRequest(ACTION_REQ_SOCKETIP, param, null, true, 0, false, NET_MODE_HTTP);
            } else {
                mSocket.SetServerInfo(GetGameCenterIP(), GetGameCenterPort());

                if (mLoginDelegate != null) {
                	SyncNotify(LOGIN_SUCCESS, null);
                }

                MelrolioThreadPool.GetInstance().RegisterThread(this, true, THREAD_ID_LOGIN_TO_SOCKET, null);
            }
        } else {
            if (mLoginDelegate != null) {
            	SyncNotify(LOGIN_SUCCESS, null);
            }
        }
    }

    /**
     * Linear search by action key; null when the package was never tracked or was already removed.
     */
    private MelrolioNetPackage GetPackageInProcessingList(int actionKey) {
        synchronized (mProcessingPackages) {
            int count = mProcessingPackages.size();
            for (int i = 0; i < count; ++i) {
                MelrolioNetPackage pack = mProcessingPackages.get(i);
    
                if (pack.mActionKey == actionKey) {
                    return pack;
                }
            }            
        }

        return null;
    }

    /**
     * Synchronized, so replies from HTTP and both sockets are handled one at a time. A reply needs
     * at least four fields, and its own ACTION_KEY replaces the argument. A reply that matches no
     * in-flight package is a server push: it gets a new key and is delivered through mH. A matched
     * reply either drives the login chain or goes to the package's delegate.
     */
    public synchronized void OnDataReceived(int actionKey, JSONObject result) {
        int et = ERROR_NONE;

        String extraInfo = null;
        // Starts at 1, not ERROR_NONE, so a reply whose result code cannot be read still counts as
        // a failure.
        int error = 1;
        if (result != null && result.length() >= 4) {
            try {
                error = result.getInt(kACTION_CONFIRM);
                actionKey = result.getInt(kACTION_KEY);
            } catch (Exception e){
                et = ERROR_NETWORK_GENERAL_ERROR;
                MelrolioLog.e(e);                
            }
        } else {
            et = ERROR_NETWORK_GENERAL_ERROR;
        }
        
        MelrolioNetPackage pack = GetPackageInProcessingList(actionKey);
        if (pack == null) {
            if (result != null) {
                // A pushed message is put in the in-flight list with a new key so mH can find it
                // by that key, deliver it and remove it.
                pack = new MelrolioNetPackage();
                pack.mCommand = result.optInt(kACTION);
                pack.mResult = result;
                pack.mActionKey = NewActionKey();  
                
                synchronized (mProcessingPackages) {                    
                    mProcessingPackages.add(pack);
                }

                try {
                	SyncNotify(COMMON_PROTOCOL,
                            new JSONObject("{\"" + kACTION_KEY + "\":" + pack.mActionKey + "}"));
                } catch (Exception e) {
                    MelrolioLog.e(e);
                }
            }
        } else {
            int command = pack.mCommand;
            // An unreadable reply fails a login step; any other request gets a null result, as on a timeout.
            if (et != ERROR_NONE && command != ACTION_LOGIN && command != ACTION_REGISTER && command != ACTION_LOGIN_TO_GAMESERVER
                    && command != ACTION_REQ_SOCKETIP && command != ACTION_REQ_GAMECENTERSOCKETIP) {
                error = et;
                et = ERROR_NONE;
                result = null;
            }

            // Packages of the notify command skip all handling and are only removed below.
            if (command != ACTION_NOTIFY) {
                if (et == ERROR_NONE) {
                    try {
                        // Clears the saved passport flag. The sleep of 3000 ms blocks the calling
                        // network thread before any result is used.
                        if (command == ACTION_LOGIN) {
                            setGCLoginToPassportNextTime(false);
                            MelrolioThread.sleep(3000);
                            if (error == ERROR_NONE) {
                                String authKey = result.getString(kAUTH_KEY);
                                String url = result.getString(kURL);
                                
                                String username = result.getString(kUserName);

                                int sid = result.getInt(kServerID);
                                String gcip = "";
                                if (result.has(kAUTH_GCIP)) {
                                    gcip = result.getString(kAUTH_GCIP);
                                }
                                int gcport = 0;
                                if (result.has(kAUTH_GCPORT)) {
                                    gcport = result.getInt(kAUTH_GCPORT);
                                }
                                SetServerID(sid);

                                SetAuthKey(authKey);                                
                                SetGameCenterIP(gcip);
                                SetGameCenterPort(gcport);
                                SetClientURL(url);
                                // For plain accounts the name the user typed, or the name already
                                // stored, is kept; only game-center logins take the server's
                                // username.
                                if (mGCType != GC_TYPE_NULL) {
                                    SetUsername(username);
                                }
                                SaveLoginInfo();

                                if (mLoginDelegate != null) {
                                	SyncNotify(LOGIN_TO_PASSPORT_SUCCESS, null);
                                }

                                // Passing true counts this as a retry, which is what limits the
                                // loop between passport and game-server login.
                                LoginToGameServer(true);
                            } else {
                                et = error;
                                extraInfo = result.getString(kExtraInfo);
                            }
                        } else if (command == ACTION_REGISTER) {
                            // Registration saves every field, including the new username, then
                            // waits 3000 ms before a first, uncounted game-server login.
                            if (error == ERROR_NONE) {
                                String authKey = result.getString(kAUTH_KEY);                                
                                String url = result.getString(kURL);
                                String username = result.getString(kUserName);
                                String gcip = "";
                                if (result.has(kAUTH_GCIP)) {
                                    gcip = result.getString(kAUTH_GCIP);
                                }                                
                                int gcport = 0;
                                if (result.has(kAUTH_GCPORT)) {
                                    gcport = result.getInt(kAUTH_GCPORT);
                                }

                                SetAuthKey(authKey);
                                SetGameCenterIP(gcip);
                                SetGameCenterPort(gcport);
                                SetClientURL(url);
                                SetUsername(username);
                                SaveLoginInfo();
                                
                                MelrolioThread.sleep(3000);
                                
                                LoginToGameServer(false);
                            } else {
                                extraInfo = result.getString(kExtraInfo);
                                et = error;
                            }
                        } else if (command == ACTION_LOGIN_TO_GAMESERVER) {
                            // A failed game-server login falls back to the passport server while
                            // the counter is below 5. Each passport success calls
                            // LoginToGameServer(true), raising it: after fallbacks at counts 0 to
                            // 4, a failure at count 5 is reported.
                            if (error == ERROR_NONE) {
                                CheckSocket();
                            } else {
                                if (mLoginRetryTimes < MAX_LOGIN_RETRY_TIMES) {
                                    LoginToPassportServer();
                                } else {
                                    extraInfo = result.getString(kExtraInfo); 
                                    et = error;
                                }
                            }
                        } else if (command == ACTION_REQ_SOCKETIP) {
                            // The address fields are read under the names set in Initialize. The
                            // data delegate sees the reply before the socket-login thread starts.
                            if (error == ERROR_NONE) {
                                String ip = result.getString(mKeySocketIP);
                                int port = result.getInt(mKeySocketPort);

                                mSocket.SetServerInfo(ip, port);
                                
                                if (mLoginDelegate != null) {
                                	SyncNotify(LOGIN_SUCCESS, null);
                                }
                                
                                if (mDataDelegate != null){
                                	mDataDelegate.OnDataReceived(ACTION_REQ_SOCKETIP, result, null);
                                }

                                MelrolioThreadPool.GetInstance().RegisterThread(this, true, THREAD_ID_LOGIN_TO_SOCKET, null);
                            } else {
                                extraInfo = result.getString(kExtraInfo); 
                                et = error;
                            }
                        } else if (command == ACTION_REQ_GAMECENTERSOCKETIP) {
                            if (error == ERROR_NONE) {
                                String ip = result.getString(mKeySocketIP);
                                int port = result.getInt(mKeySocketPort);

                                mGameCenterSocket.SetServerInfo(ip, port);

                                if (mLoginDelegate != null) {
                                	SyncNotify(LOGIN_SUCCESS, null);
                                }

                                MelrolioThreadPool.GetInstance().RegisterThread(this, true, THREAD_ID_LOGIN_TO_GAMECENTER, null);
                            } else {
                                extraInfo = result.getString(kExtraInfo); 
                                et = error;
                            }
                        } else if (command == ACTION_CHANGE_PLAYER_PASSWORD || command == ACTION_CHANGE_PLAYER_INFO) {
                            if (error == ERROR_NONE) {
                                String authKey = result.getString("AUTHKEY");
                                String username = result.getString("NAME");
                                SetUsername(username);
                                SetAuthKey(authKey);
                                SaveLoginInfo();
                            }

                            if (mNetMode == NET_MODE_SOCKET) {
                                MelrolioThreadPool.GetInstance().RegisterThread(this, true, THREAD_ID_LOGIN_TO_SOCKET, null);
                            }
                            
                            // A main-thread package stays in the in-flight list so mH can find it;
                            // the early return skips the removal below, and mH removes it after
                            // delivery.
                            pack.mResult = result; 
                            if (pack.mReturnOnMainThread) {                                
                                SyncNotify(COMMON_PROTOCOL,
                                        new JSONObject("{\"" + kACTION_KEY + "\":" + pack.mActionKey + "}"));
                                return;
                            } else {
                                if (pack.mDelegate != null)
                                    pack.mDelegate.OnDataReceived(command, pack.mResult, pack.mParam);
                                 else if (mDataDelegate != null)
                                    mDataDelegate.OnDataReceived(pack.mCommand, pack.mResult, pack.mParam);
                                
                            }
                        } else {
                            pack.mResult = result; 
                            if (pack.mReturnOnMainThread) {
                                SyncNotify(COMMON_PROTOCOL,
                                        new JSONObject("{\"" + kACTION_KEY + "\":" + pack.mActionKey + "}"));
                                return;
                            } else {
                                if (pack.mDelegate != null)
                                    pack.mDelegate.OnDataReceived(command, pack.mResult, pack.mParam);
                                 else if (mDataDelegate != null)
                                    mDataDelegate.OnDataReceived(pack.mCommand, pack.mResult, pack.mParam);
                                
                            }

                        }



                    } catch (Exception e) {
                        // Any exception here, for any command, including a missing field in a
                        // login reply, becomes a general network error and is reported through
                        // onLoginFail.
                        et = ERROR_NETWORK_GENERAL_ERROR;
                        MelrolioLog.e(e);                        
                    }
                }
                
                // Only login-chain failures and caught exceptions reach this point with a nonzero
                // code; other read errors were turned into a null result earlier.
                if (et != ERROR_NONE){
                    onLoginFail(et, extraInfo);
                }
                
                synchronized (mProcessingPackages) {
                    mProcessingPackages.remove(pack);
                }               
            }            
        }        
    }

    /**
     * Sends {"ACTION_COM": code, "ExtraInfo": text} to the login delegate, with "" when no text
     * was given.
     */
    private void onLoginFail(int error, String extraInfo) {
    	JSONObject json = new JSONObject();
        try
        {
            json.put(kACTION_CONFIRM, error);
            json.put(kExtraInfo, extraInfo == null ? "" : extraInfo);
        }
        catch (JSONException e)
        {
            MelrolioLog.e(e);
        }

        if (mLoginDelegate != null) {
        	SyncNotify(LOGIN_FAILED, json);
        }
    }

    /**
     * Built with the no-argument constructor, so it uses the Looper of the thread that first calls
     * GetInstance; every delegate callback made from here runs on that thread.
     */
    private Handler mH = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try
            {
                // Sets the logged-in state, starts the game, and restarts the idle timer so the
                // first notify poll waits a full interval.
                if (msg.what == LOGIN_SUCCESS)
                {
                    mIsLogin = true;

                    if (mLoginDelegate != null)
                    {
                        mLoginDelegate.StartGame();
                    }
                    
                    mLastProtocolTime = System.currentTimeMillis();
                    
                    MelrolioLog.i("Login, name:" + GetUsername() + ", url:" + GetClientURL());
                } 
                else 
                {
                    int what = msg.what;
                    String data = null;

                    Bundle b = msg.getData();
                    if (b != null)
                    {
                        data = b.getString("data");
                    }

                    // Each key of the notify object is read as an integer id; a non-numeric key
                    // throws, the exception is logged below, and the remaining keys are skipped.
                    if (msg.what == ACTION_NOTIFY){
                        JSONObject notify = new JSONObject(data);
                        @SuppressWarnings("unchecked")
						Iterator<String> it = notify.keys();   
                        while (it.hasNext()) {  
                            String key = it.next();
                            if (mNotificationDelegate != null) {
                            	mNotificationDelegate.OnCommonNotification(Integer.parseInt(key), notify.getJSONObject(key));
                            }
                        }
                    } else if (msg.what == COMMON_PROTOCOL) {
                    	// A package that is already gone, for example after a new login cleared
                    	// the lists, is skipped.
                    	int i = new JSONObject(data).getInt(kACTION_KEY);
                        MelrolioNetPackage pack = GetPackageInProcessingList(i);
                        if (pack != null) {
                            if (pack.mDelegate != null) {
                                pack.mDelegate.OnDataReceived(pack.mCommand, pack.mResult, pack.mParam);    
                            } else if (mDataDelegate != null) {
                                mDataDelegate.OnDataReceived(pack.mCommand, pack.mResult, pack.mParam);
                            }
                            synchronized (mProcessingPackages) {
                                mProcessingPackages.remove(pack);
                            }                            
                        }
                    } else if (mLoginDelegate != null) {
                    	MelrolioLog.i("OnNotifyForLogin:" + data);
                    	mLoginDelegate.OnNotifyForLogin(what, data);
                    }
	        	}
            }
            catch (Exception e)
            {
                MelrolioLog.e(e);
            }
        }
    };

    /**
     * The pool calls this for each registered thread; the one-off login threads run a single case,
     * while the sending and checking cases handle one step per call.
     */
    @Override
    public void ThreadExecute(MelrolioThread sender) {
        switch (sender.mUserID)
        {
            // Sends at most one package per call. Commands 0 and ACTION_NOTIFY are not tracked, so
            // they never time out and their replies take the unmatched path in OnDataReceived.
            case THREAD_ID_PROCESS:
            {
                synchronized (mPreparedPackages)
                {
                    if (this.mPreparedPackages.size() > 0){
                        MelrolioNetPackage pack = this.mPreparedPackages.get(0);

                        if (mLogEnable)
                        {
                            MelrolioLog.d(pack.mContent.toString());
                        }

                        mLastProtocolTime = System.currentTimeMillis();

                        pack.mStartTime = mLastProtocolTime;

                        switch (pack.mCommand) {
                        case 0:
                        case ACTION_NOTIFY:
                            break;
                        default:
                            synchronized (mProcessingPackages) {
                                mProcessingPackages.add(pack);    
                            }
                            break;
                        }
                        
                        this.mPreparedPackages.remove(0);

                        // When the chosen socket is not valid, the package is taken off the
                        // waiting list without being sent and stays in flight until the timeout
                        // pass handles it.
                        if (pack.mNetMode == NET_MODE_SOCKET) {
                            if (mSocket.IsValid()) {
                                mSocket.SendPackage(pack);
                            }
                        } else if(pack.mNetMode == NET_MODE_GAMECENTER) {
                            if (mGameCenterSocket.IsValid()) {
                                mGameCenterSocket.SendPackage(pack);
                            }
                        } else {
                            mHttp.SendPackage(pack);
                        }
                    }
                }
            }
            break;
            
            // Runs one pass of polling and timeout checks, then sleeps 500 ms, so it checks about
            // twice a second.
            case THREAD_ID_CHECK:
            {
                long curTime = System.currentTimeMillis();

                // After more than 5 s without sending, with an HTTP request still in flight,
                // command 0 is sent as a pull; ignoreDuplication keeps at most one pull waiting.
                if (mLoginToServer && curTime - mLastProtocolTime > 5000)
                {
                    boolean pull = false;
                    synchronized (mProcessingPackages)
                    {
                        for (MelrolioNetPackage pack : mProcessingPackages)
                        {
                            if (pack.mNetMode == NET_MODE_HTTP)
                            {
                                pull = true;
                                break;
                            }
                        }
                    }
                    
                    if (pull)
                    {
                        PostRequest(0, null, null, true, 0, true, NET_MODE_HTTP);
                        mLastProtocolTime = curTime;
                    }
                }

                // Once logged in and idle past the interval, a notify poll carrying the known
                // versions is sent when not in socket mode and nothing is waiting. Both timers are
                // reset either way, so the poll repeats about once per interval.
                if (mIsLogin && curTime - mLastProtocolTime > mProtocolMaxInterval)
                {
                    if (mNetMode != NET_MODE_SOCKET
                            && mPreparedPackages.size() < 1)
                    {
                        JSONObject param = new JSONObject();
                        try
                        {
                            param.put(kMsgVersion, mLastVersion);
                            param.put(kBroadcastVersion, mLastBVersion);

                            PostRequest(ACTION_NOTIFY, param, null, true, 0, true, NET_MODE_HTTP);
                        }
                        catch (JSONException e)
                        {
                            MelrolioLog.e(e);
                        }
                    }
                    
                    mLastProtocolTime = curTime;
                    mLastVersionTime = curTime;
                }

                // Walks backwards so removing an item does not skip the next one. A package times
                // out after mDefaultTimeOut plus 500 ms, 15500 by default, unless it was never
                // sent or its param sets NO_TIMEOUT.
                synchronized (mProcessingPackages)
                {
                    for (int i = mProcessingPackages.size() - 1; i >= 0; i--)
                    {
                        MelrolioNetPackage pack = mProcessingPackages.get(i);
                        if (!(pack.mParam != null && pack.mParam.optBoolean(kNO_TIMEOUT, false))
                        	&& pack.mStartTime > 0 && curTime - pack.mStartTime > mDefaultTimeOut + 500) {
                        	
                        	MelrolioLog.i("-timeout- ACTION:" + pack.mCommand);
                        	
                            mProcessingPackages.remove(pack);

                            switch (pack.mCommand) {
                            // A timed-out login step fails the login and returns at once, ending
                            // this pass and skipping its sleep.
                            case ACTION_LOGIN_TO_GAMESERVER: {
                                onLoginFail(ERROR_LOGIN_TO_GAMESERVER_TIMEOUT, "login timeout");
                                return;
                            }
                            case ACTION_REQ_SOCKETIP: {
                                onLoginFail(ERROR_REQUEST_IP_TIMEOUT, "login timeout");
                                return;
                            }
                            default:
                                pack.mResult = null; 
                                // Sets a null result and adds the package back to the in-flight
                                // list, so mH can find it, deliver it and remove it; it goes to
                                // the end, where this backward walk won't reach it again.
                                if (pack.mReturnOnMainThread) {
                                    try {
                                        mProcessingPackages.add(pack);          
                                        
                                        SyncNotify(COMMON_PROTOCOL,
                                                new JSONObject("{\"" + kACTION_KEY + "\":" + pack.mActionKey + "}"));
                                    } catch (Exception e) {
                                        MelrolioLog.e(e);
                                    }
                                    break;
                                } else {
                                    if (pack.mDelegate != null) {
                                        pack.mDelegate.OnDataReceived(pack.mCommand, pack.mResult, pack.mParam);
                                        break;
                                    } else if (mDataDelegate != null) {
                                        mDataDelegate.OnDataReceived(pack.mCommand, pack.mResult, pack.mParam);
                                    }
                                }
                                break;
                            }                            
                        }
                    }
                    
                    
                }

                // Paces the checking thread; the pull rule and the poll rule both measure time in
                // ms.
                MelrolioThread.sleep(500);
            }
            break;
            
            // Clears the waiting flag as soon as ProcessLogin has queued its request; replies are
            // handled later in OnDataReceived.
            case THREAD_ID_LOGIN: 
            {
                ProcessLogin();

                mIsWaitingForLogin = false;
            }
            break;
            
            // If either field is missing, the exception is logged and ProcessLoginWithAccount
            // still runs, with that value null.
            case THREAD_ID_ACCOUNTLOGIN:
            {
                JSONObject userData = (JSONObject) sender.mUserData;
                String username = null;
                String password = null;

                try
                {
                    username =  userData.getString("username");
                    password =  userData.getString("password");
                }
                catch (JSONException e)
                {
                    MelrolioLog.e(e);
                }

                ProcessLoginWithAccount(username, password);

                mIsWaitingForLogin = false;
            }
            break;
            
            // Restarts the main socket and then logs in on it; the caller has already set the
            // server address.
            case THREAD_ID_LOGIN_TO_SOCKET:
            {            	
            	MelrolioLog.i("THREAD_ID_LOGIN_TO_SOCKET");
            	mSocket.restart();
                mSocket.LoginToSocket();
            }
            break;
            
            // Restarts the game-center socket and then logs in on it, using the address set by
            // LoginToGameCenter or by a game-center IP reply.
            case THREAD_ID_LOGIN_TO_GAMECENTER:
            {
            	MelrolioLog.i("THREAD_ID_LOGIN_TO_GAMECENTER");
            	mGameCenterSocket.restart();
                mGameCenterSocket.LoginToSocket();
            }
            break;
            
            default:
                break;
        }
    }

    /**
     * Adds the known versions to an outgoing package only when logged in and at most once per
     * interval, for example once in each 6000 ms.
     */
    public void CheckVersion(MelrolioNetPackage pack)
    {
        if (mIsLogin)
        {
            long curTime = System.currentTimeMillis();

            if (curTime - mLastVersionTime > mProtocolMaxInterval)
            {
                mLastVersionTime = curTime;

                try
                {
                    pack.mContent.put(kMsgVersion, mLastVersion);
                    pack.mContent.put(kBroadcastVersion, mLastBVersion);
                }
                catch (JSONException e)
                {
                    MelrolioLog.e(e);
                }
            }
        }
    }

    /**
     * Builds request JSON with a new action key and the auth key of the current set.
     */
    public JSONObject CreateJsonWithAction(int action)
    {
        return MelrolioDES.CreateJsonWithAction(this, action, NewActionKey(), GetAuthKey(), null);
    }


    /**
     * Socket state getters read the sockets' fields as they are at the moment of the call.
     */
    public boolean IsLoginedToSocket()
    {
        return mSocket.mLoginedToSocket;
    }

    public String GetUIDForSocket()
    {
        return mSocketUID;
    }

    public String GetHashForSocket()
    {
        return mSocket.mHash;
    }

    public String GetSMDForSocket() {
        return mSocket.mSMD;
    }

    public boolean IsLoginedToGameCenterSocket()
    {
        return mGameCenterSocket.mLoginedToSocket;
    }

    public String GetUIDForGameCenterSocket()
    {
        return mGameCenterSocketUID;
    }

    public String GetHashForGameCenterSocket()
    {
        return mGameCenterSocket.mHash;
    }

    public String GetSMDForGameCenterSocket() {
        return mGameCenterSocket.mSMD;
    }

    public static int getGCType()
    {
        return mGCType;
    }

    /**
     * The six types in the first branch always log in at the passport server, because ProcessLogin
     * checks mGCForceLoginToPassport; any other type clears that flag.
     */
    public static void setGCType(int gcType)
    {
        mGCType = gcType;
        switch (mGCType)
        {
        case GC_TYPE_KUNLUN:
        case GC_TYPE_KUNLUN_TW:
        case GC_TYPE_KUNLUN_TH:
        case GC_TYPE_KUNLUN_VI:
        case GC_TYPE_KUNLUN_VI_ZingMe:
        case GC_TYPE_KUNLUN_EN_ASIA:
            mGCForceLoginToPassport = true;
            break;
        default:
            mGCForceLoginToPassport = false;
            break;
        }
    }

    public static String getGCName()
    {
        return mGCName;
    }

    /**
     * gcName must not be null, since equals is called on it. A changed name wipes both credential
     * sets first, and the new name is set only afterwards, because ResetAccount blanks mGCName.
     */
    public static void setGCName(String gcName)
    {
        if (!gcName.equals(mGCName))
        {
            MelrolioNetManager.GetInstance().ResetAccount();
            mGCName = gcName;
        }
    }

    public static String getGCToken()
    {
        return mGCToken;
    }

    public static void setGCToken(String gcToken)
    {
        mGCToken = gcToken;
    }

    public static String getGCInfo()
    {
        return mGCInfo;
    }

    public static void setGCInfo(String gcInfo)
    {
        mGCInfo = gcInfo;
    }

    public static String getGCParam()
    {
        return mGCParam;
    }

    public static void setGCParam(String gcParam)
    {
        mGCParam = gcParam;
    }

    /**
     * Saved to preferences at once, so Initialize must already have run; ProcessLogin reads the
     * flag, and an ACTION_LOGIN reply clears it.
     */
    public static void setGCLoginToPassportNextTime(boolean loginToPassport)
    {
        mGCLoginToPassportNextTime = loginToPassport;
        MelrolioNetManager.GetInstance().getLoginInfo().edit()
            .putBoolean(KEYCHAIN_LOGIN_TO_PASSPORT, loginToPassport)
            .commit();
    }
    
    /**
     * Updates and saves whichever set mIsFake selects.
     */
    public void changeUserInfo(String username, String authkey){
    	SetUsername(username);
		SetAuthKey(authkey);
		SaveLoginInfo();
    }
    
    /**
     * Checks the chosen set directly, whatever mIsFake is; a set counts as registered when its
     * username is not empty.
     */
    public boolean isRegistered(boolean isFake){
        return !TextUtils.isEmpty(isFake ? mFakeLastUsername : mLastUsername);
    }
}
