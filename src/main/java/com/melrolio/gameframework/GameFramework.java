/*
 * Bridges the native game engine and the Android side: native code calls the kept static methods
 * for login, network requests, SNS login, billing, resources, sound and overlay views, and results
 * go back through private native methods queued on the GL thread. Commands from native arrive in
 * ReceiveMessage, are posted to the UI handler, and either drive JSON-described overlay views
 * (edit boxes, web views, launch image, spinner) in onGameView or go to the NativeCommandListener.
 * Shared state is the singleton set by the constructor, the static handler and resources set by
 * setApplication, and the net manager instance. setApplication must run before any resource or
 * posting helper, the constructor before initialize, and setMainActivityAndLayout before any view
 * command.
 */
package com.melrolio.gameframework;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrolio.app.Application;
import com.melrolio.app.DialogManager;
import com.melrolio.billing.BillingItem;
import com.melrolio.billing.BillingListener;
import com.melrolio.billing.BillingService;
import com.melrolio.framework.net.MelrolioNetManager;
import com.melrolio.framework.net.IMelrolioLoginDelegate;
import com.melrolio.framework.net.IMelrolioNetDelegate;
import com.melrolio.framework.net.IMelrolioNotificationDelegate;
import com.melrolio.framework.util.MelrolioLog;
import com.melrolio.util.MelrolioFont;
import com.melrolio.util.MelrolioUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import proguard.annotation.Keep;

/**
 * Implements the three net manager delegate interfaces; each callback from the manager is
 * re-queued onto the GL thread before reaching native code.
 */
public class GameFramework implements IMelrolioLoginDelegate, IMelrolioNotificationDelegate, IMelrolioNetDelegate {
    static {
        // Runs when the class loads, so the native methods resolve before the constructor makes
        // its first native call.
        System.loadLibrary("game");
    }

    /**
     * Set only by the constructor and null until then; getInstance and every static method that
     * dereferences it need a GameFramework to have been built.
     */
    static GameFramework mGameFramework = null;
    public static GameFramework getInstance() {
        return mGameFramework;
    }
    /**
     * Ends the process at once, with no SNS exit or finish step; ExitGame is the path that runs
     * those first.
     */
    public void exitGame() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    /**
     * Reads the net manager's fake-mode flag, which SNSLogin and SNSShowLogin overwrite.
     */
    public static boolean isFakeLogin() {
        return mManager.mIsFake;
    }

    public static final int HORIENTATION_LANDSCAPE = 1;
    public static final int HORIENTATION_PORTRAIT  = 2;
    /**
     * Bit flags, so ALL is 1 | 2 = 3 and either orientation can be tested with a mask.
     */
    public static final int HORIENTATION_ALL       = (HORIENTATION_LANDSCAPE|HORIENTATION_PORTRAIT);

    public static int HDFN_GAMEINFO = 1;

    /**
     * ReceiveMessage treats commands from -999 through -100 as view commands. The HCOMMAND values
     * below are under that range and are only sent to native through onCommand, e.g. SETLOCALE
     * -1000, MEMORY -1001, RENDER_CONTROL -1002, END_GAME -1003, NEED_RELOGIN -1004, END_PURCHASE
     * -1010 and DONOTHING_GROUND -1020.
     */
    public static int HCOMMAND_VIEW_MIN = -999;
    public static int HCOMMAND_SETLOCALE
        = HCOMMAND_VIEW_MIN -1;
    public static int HCOMMAND_MEMORY
        = HCOMMAND_VIEW_MIN -2;
    public static int HCOMMAND_RENDER_CONTROL
        = HCOMMAND_VIEW_MIN -3;
    public static int HCOMMAND_END_GAME
        = HCOMMAND_VIEW_MIN -4;
    public static int HCOMMAND_NEED_RELOGIN
        = HCOMMAND_VIEW_MIN -5;
	public static int HCOMMAND_END_PURCHASE
		= HCOMMAND_VIEW_MIN -11;
	public static int HCOMMAND_DONOTHING_GROUND//可以点击但什么都不会发生的区域
		= HCOMMAND_VIEW_MIN -21;

    //command for game view
    public static int HCOMMAND_VIEW_MAX = -100;

    /**
     * All HCMD and HVIEWCMD values lie between -100 and -141, inside the view range, so
     * ReceiveMessage hands them to onGameView; HVIEWCMD_SETTEXT and HCMD_CHECK are also sent back
     * to native as results.
     */
    public static final int HCMD_DONE             = -100;
    public static final int HCMD_CREATE           = -101;
    public static final int HCMD_REMOVE           = -102;
    public static final int HCMD_SHOW             = -103;
    public static final int HCMD_HIDE             = -104;
    public static final int HCMD_UPDATE           = -105;
    public static final int HCMD_CHECK            = -106;
    public static final int HVIEWCMD_GETTEXT      = -107;
    public static final int HVIEWCMD_SETTEXT      = -108;
    public static final int HVIEWCMD_SETURL       = -109;
    public static final int HCMD_EMAIL            = -120;
    public static final int HCMD_START_AIV		= -130;
	public static final int HCMD_STOP_AIV			= -131;
    public static final int HCMD_LAUNCH_PIC		= -136;
    public static final int HCMD_HIDE_SYSTEMUI	= -135;
    public static final int HCMD_LOGCAT			= -138;
    public static final int HCMD_HIDE_KEYBOARD	= -139;
    public static final int HCMD_ENTERFOREGROUND_OVER = -140;
    public static final int HCMD_SHOW_FLOAT_VIEW = -141;

	/**
	 * Values of an item's "type" key; onGameView only builds views for EDITBOX and WEBVIEW, and
	 * the other types fall to the default cases.
	 */
	private static final int	HVIEWTYPE_EDITBOX = 1;
    private static final int	HVIEWTYPE_LABEL   = 2;
	private static final int	HVIEWTYPE_BUTTON  = 3;
	private static final int	HVIEWTYPE_IMAGE   = 4;
    private static final int  HVIEWTYPE_WEBVIEW = 5;

    /**
     * Bits of an item's "feature" key. onGameView tests SINGLINE, PASSWORD, NUMERIC and EMAIL, and
     * the last three take effect only inside the SINGLINE branch.
     */
    private static final int  HVIEWFEATURE_NORMAL         = 514;
	private static final int  HVIEWFEATURE_SINGLINE       = 2;
	private static final int  HVIEWFEATURE_PASSWORD       = 4;
	private static final int  HVIEWFEATURE_NUMERIC        = 8;//only for single line
	private static final int  HVIEWFEATURE_EMAIL          = 16;// only for single line
	private static final int  HVIEWFEATURE_STYLE_ITALIC   = 64;
	private static final int  HVIEWFEATURE_STYLE_BOLD     = 32;
	private static final int  HVIEWFEATURE_STYLE_BOLDITALIC  = 96;
	private static final int  HVIEWFEATURE_TYPEFACE_SERIF   = 512;
	private static final int  HVIEWFEATURE_TYPEFACE_MONO    = 128;
	private static final int  HVIEWFEATURE_TYPEFACE_SANS    = 256;
	private static final int  HVIEWFEATURE_TYPEFACE_SANSSERIF    = 768;

	/**
	 * Keys of the view command payload, shaped like
	 * {"all":[{"id":"name","type":1,"x":10,"y":20,"w":200,"h":48,"visible":true,"text":""}]};
	 * every item needs "id" and most commands also need "type".
	 */
	private static final String HVIEWKEY_ALL      = "all";
    private static final String HVIEWKEY_ID       = "id";
    private static final String HVIEWKEY_TYPE     = "type";
    private static final String HVIEWKEY_X        = "x";
    private static final String HVIEWKEY_Y        = "y";
    private static final String HVIEWKEY_W        = "w";
    private static final String HVIEWKEY_H        = "h";
    private static final String HVIEWKEY_VISIBLE  = "visible";
    private static final String HVIEWKEY_TEXT     = "text";

    private static final String HVIEWKEY_URL      = "url";


    private static final String  HVIEWKEY_HINT        = "hint";
    private static final String  HVIEWKEY_FEATURE     = "feature";
    /**
     * Optional edit box keys: "fs" is the multi-line font size, "fc" and "hc" are ARGB ints for
     * text and hint colour, and "len" is the maximum length, where 0 or less means no limit.
     */
    private static final String  HVIEWKEY_FONTSIZE    = "fs";
    private static final String  HVIEWKEY_FONTCOLOR   = "fc";
    private static final String  HVIEWKEY_FONTNAME    = "fn";
    private static final String  HVIEWKEY_HINTCOLOR   = "hc";
    private static final String  HVIEWKEY_MAXLEN      = "len";

    /**
     * Delay in milliseconds between layout refreshes; HCMD_CREATE overwrites it with the payload's
     * "fresh" value or 100, so 200 holds only until the first create.
     */
    private static int      HREFRESH_INTERVAL = 200;

    /**
     * One-shot callback posted to the handler at the end of initialize and then cleared.
     */
    private static Runnable initializeListener = null;


    private static Application mApp = null;
    /**
     * Only the first call takes effect. The handler binds to the looper of the calling thread, and
     * the package name and resources come from Application.mApp rather than the argument, so that
     * static must already be set.
     */
    public static void setApplication(Application app) {
        if(null == mApp) {
            mApp = app;
            handler = new Handler();
            packageName = Application.mApp.getPackageName();
            res = Application.mApp.getResources();
        }
    }

    /**
     * Optional SNS login integration set by setSNSLogin; every SNS wrapper checks it for null,
     * some before posting and some inside the posted runnable.
     */
    private static SNSLogin snsLogin = null;
    private static String packageName;
    private static Resources res = null;

    /**
     * Receives every non-view command from ReceiveMessage; while it is null those commands raise
     * an exception that is logged, so they are dropped.
     */
    private NativeCommandListener mNativeCommandListener = null;
    public void setNativeCommandListener(NativeCommandListener nativeCommandListener) {
        mNativeCommandListener = nativeCommandListener;
    }

    /**
     * Registers this object as the singleton and sends the locale to native at once on the calling
     * thread, not through the GL queue; for a default locale of zh_CN the code sent is "zh_cn".
     */
    public GameFramework() {
        super();
        mGameFramework = this;
        Locale locale = Locale.getDefault();
        String localeCode = (locale.getLanguage() + "_" + locale.getCountry()).toLowerCase(Locale.ENGLISH);//需要返回小写
        commandToNative(HCOMMAND_SETLOCALE, localeCode);
    }

    /**
     * Taken once at class load and shared by every static and instance method here.
     */
    private static MelrolioNetManager mManager = MelrolioNetManager.GetInstance();

    /**
     * Parent of every overlay view created by onGameView; views are found again by their tag,
     * which is the item's "id".
     */
    private FrameLayout mMainLayout = null;
    private RelativeLayout mRelativeLayout = null;
    Activity mMainActivity = null;
    private Cocos2dxGLSurfaceView mGLSurfaceView = null;

    /**
     * mAIV and mAIVControl are the spinner image and its animation, driven by HCMD_START_AIV and
     * HCMD_STOP_AIV; mWelcome is the launch image.
     */
    private ImageView mAIV = null;
    private AnimationDrawable mAIVControl = null;
    private ImageView mWelcome = null;
    /**
     * Acts as a cancel token for the delayed auto-hide in showLaunchPIC: the pending runnable
     * hides the image only if this is still true when it runs.
     */
    private boolean mWelcomeDelay = false;


    /**
     * Only stores references and creates no views; view commands before this call fail on the null
     * layout and spinner fields.
     */
    public void setMainActivityAndLayout(Activity activity, FrameLayout mainLayout, RelativeLayout relativeLayout, 
    		ImageView aiv, AnimationDrawable aivControl, ImageView gLaunch) {
        mMainActivity = activity;
        mMainLayout = mainLayout;
        mRelativeLayout = relativeLayout;
        mAIV = aiv;
        mAIVControl = aivControl;
        mWelcome = gLaunch;
    }

    /**
     * While true, mRefreshRunnable keeps re-posting itself; SHOW and CREATE set it, HIDE and
     * REMOVE clear it.
     */
    private boolean mNeedRefresh = false;
    /**
     * Target of every post in this class; the posting helpers treat it as the UI thread.
     */
    static private Handler handler;

    @Keep
    public static void initialize(String gameID, String registerURL,  String fakeRegisterURL, String keySocketIP, String keySocketPort, String version, boolean useSocket){
        MelrolioLog.i("java: initialize: " + gameID + ", " + registerURL + ", " + fakeRegisterURL
                + ", " + keySocketIP + ", " + keySocketPort + ", " + version + ", " + useSocket);
        mManager.Initialize(Application.mApp, gameID, registerURL, fakeRegisterURL, keySocketIP, keySocketPort, version, mGameFramework, mGameFramework);
        // The flag chooses between a plain-crypt TCP socket setup and HTTP-only requests.
        if(useSocket) {
            mManager.UseSocketFeature(MelrolioNetManager.SOCKET_CRYPT_METHOD_PLAIN,
                    MelrolioNetManager.SOCKET_SERVER_TYPE_HAYPISERVER, MelrolioNetManager.SOCKET_PROTOCOL_TYPE_TCP);
        } else {
            mManager.UseHttpFeature();
        }
        mManager.RegisterCommonNotification(mGameFramework);
        // Registration runs on the GL thread; each flag is true only when the matching stored
        // username is non-null and non-empty.
        Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                registerToNative(mGameFramework, mManager.mLastUsername != null && mManager.mLastUsername.length() > 0
                		, mManager.mFakeLastUsername != null && mManager.mFakeLastUsername.length() > 0);
            }
        });

        // The listener runs once; one set after initialize has run waits until initialize is
        // called again.
        if(null != initializeListener) {
            handler.post(initializeListener);
            initializeListener = null;
        }

    }


    public static void setInitializeListener(Runnable ls) {
        initializeListener = ls;
    }

    @Keep
    public static String CreateJsonWithAction(int action) {
        JSONObject json = mManager.CreateJsonWithAction(action);
        return json != null ? json.toString() : null;
    }
    @Keep
    public static void closeSocket() {
        mManager.closeSocket();
    }
    @Keep
    public static boolean connectWithSocket() {
        return mManager.connectWithSocket();
    }

    /**
     * Returns total RAM in bytes from the kernel's memory info file, or 0 when the file cannot be
     * read.
     */
    private static long getTotalMemory(){
    	long totalMemory = 0;
		try {  
    		String path = "/proc/meminfo";	// 系统内存信息文件  
	    	FileReader fileReader = new FileReader(path);
	    	BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
	    	// The first line has the form "MemTotal: <n> kB"; splitting on whitespace puts n at
	    	// index 1. For 3906256 kB the result is 3906256 * 1024 = 4000006144 bytes.
	    	String line = bufferedReader.readLine();	// 读取meminfo第一行，系统总内存大小
	    	bufferedReader.close();
	    	totalMemory = Long.valueOf(line.split("\\s+")[1]) * 1024;//转换成byte
    	} catch (IOException e) 
    	{  
    		// On IOException the exception is printed and totalMemory keeps its starting value of
    		// 0.
    		e.printStackTrace();  
    	}
    	return totalMemory;
    }
    
	@Keep
	public static String getSystemInfo() {
		JSONObject json = new JSONObject();
		try {
			long mem = getTotalMemory();
			// Divides the byte count by one million twice over a thousand, e.g. 4000006144 bytes
			// gives 4000006 and then 4000, so the key carries 4000.
			long inkB = mem / 1000 / 1000;
			json.put("totalMemory", inkB);

			return json.toString();
		} catch (JSONException e) {
			MelrolioLog.e(e);
		}
		return null;
	}

    @Keep
    public static String getUserInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("username", mManager.GetUsername());
            json.put("deviceid", mManager.GetDeviceID());
            json.put("authkey", mManager.GetAuthKey());
            return json.toString();
        } catch (JSONException e) {
            MelrolioLog.e(e);
        }
        return null;
    }
    
    @Keep
    public static void changeUserInfo(String username, String authkey){
    	mManager.changeUserInfo(username, authkey);
    }

    @Keep
    public static String getServerList(boolean fake) {
        // Passes the fake flag straight to the manager and returns its string.
        return mManager.getServerList(fake);
    }
    /**
     * Each short register overload calls the four-argument form with the current fake flag, using
     * -1 for a missing server ID or platform and null for a missing invite code.
     */
    @Keep
    public static void register(String inviteCode) {
        register(mManager.mIsFake, -1, inviteCode, -1);
    }
    @Keep
    public static void register(int serverID) {//send register request with serverID
        register(mManager.mIsFake, serverID, null, -1);
    }
    @Keep
    public static void register(int serverID, String inviteCode) {
        register(mManager.mIsFake, serverID, inviteCode, -1);
    }//send register request with serverID and invite code;
    @Keep
    public static void register(int serverID, String inviteCode, int platform){
        register(mManager.mIsFake, serverID, inviteCode, platform);
    }
    @Keep
    public static void register(boolean isFake, int serverID, String inviteCode, int platform) {//send register request with serverID and invite code;
        MelrolioLog.d("register(sid=%d,code=%s,platform=%d)", serverID, inviteCode, platform);
        MelrolioNetManager.clearRegisterParam();
        MelrolioNetManager.mRegisterServerID = serverID;
        MelrolioNetManager.mRegisterInviteCode = inviteCode;
        if(platform!=-1)
            MelrolioNetManager.mPlatformCode=platform;

        // The caller's isFake chooses FakeLogin or Login, independent of the manager's stored fake
        // flag.
        if(isFake)
            mManager.FakeLogin();
        else
            mManager.Login();
    }
    @Deprecated
    @Keep
    public static void registerWithInviteCode(String inviteCode) {//send register request with invite code;
        MelrolioLog.d("registerWithInviteCode(%s)", inviteCode);
        MelrolioNetManager.clearRegisterParam();
        MelrolioNetManager.mRegisterInviteCode = inviteCode;
        if(mManager.mIsFake)
            mManager.FakeLogin();
        else
            mManager.Login();
    }

    @Deprecated
    @Keep
    public static void registerWithServerID(int serverID,int platform) {//send register request with serverID
        MelrolioLog.d("registerWithServerID(%1$d,%2$d)", serverID, platform);
        MelrolioNetManager.clearRegisterParam();
        MelrolioNetManager.mRegisterServerID = serverID;
        if(platform!=-1)
            MelrolioNetManager.mPlatformCode=platform;
        if(mManager.mIsFake)
            mManager.FakeLogin();
        else
            mManager.Login();
    }

    /**
     * The resource helpers need setApplication to have run, since res and packageName are null
     * until then.
     */
    public static int getColor(int id) {
        return res.getColor(id);
    }
    /**
     * getIdentifier returns 0 for an unknown name, and getColor(String) then passes 0 on to
     * Resources.getColor, which throws NotFoundException.
     */
    public static int getColorID(String name) {
        return res.getIdentifier(name, "color", packageName);
    }
    public static int getColor(String name) {
        return res.getColor(getColorID(name));
    }
    public static Drawable getDrawable(int id) {
        return res.getDrawable(id);
    }
    public static Drawable getDrawableForDensity(int id, int density) {
        return res.getDrawableForDensity(id, density);
    }
    /**
     * Throws instead of returning 0, so every name-based drawable helper fails fast on an unknown
     * name.
     */
    public static int getDrawableID(String name) {
        int ret = res.getIdentifier(name, "drawable", packageName);
        if(0 == ret) {
            throw new Resources.NotFoundException("Drawable: " + name);
        }
        return ret;
    }
    public static Drawable getDrawable(String name) {
        return res.getDrawable(getDrawableID(name));
    }
    public static Drawable getDrawableForDensity(String name, int density) {
        return res.getDrawableForDensity(getDrawableID(name), density);
    }
    public static String getString(int id) {
        return res.getString(id);
    }
    public static String getString(int id, Object... formatArgs) {
        return res.getString(id, formatArgs);
    }
    public static int getStrID(String name) {
        return res.getIdentifier(name, "string", packageName);
    }
    /**
     * Returns an empty string for an unknown name rather than throwing.
     */
    public static String getString(String name) {
        int id = getStrID(name);
        if(0 == id) {
            return "";
        }
        return getString(id);
    }
    public static String getString(String name, Object... formatArgs) {
        int id = getStrID(name);
        if(0 == id) {
            return "";
        }
        return getString(id, formatArgs);
    }

    public static int getId(String name) {
        return res.getIdentifier(name, "id", packageName);
    }

    public static int getStyle(String name) {
        return res.getIdentifier(name, "style", packageName);
    }

    public static int getLayout(String name) {
        return res.getIdentifier(name, "layout", packageName);
    }

    public static int getAppIconID() {
        // Resolves the drawable named app_icon and throws NotFoundException if it is absent.
        return getDrawableID("app_icon");
    }

    public static String getAppName() {
        return getString("app_name");
    }
    
    /**
     * Resolves the resource with references followed, so outValue.string holds its file path
     * inside the package and assetCookie names the asset source; openNonAssetFd opens that file
     * and its raw bytes are returned. Any failure, including a missing resource, yields null.
     */
    public static byte[] loadRes(int id) {
        TypedValue outValue = new TypedValue();
        res.getValue(id, outValue, true);
        String imagePath = outValue.string.toString();
        try {
            AssetFileDescriptor assetFileDescriptor = res.getAssets().openNonAssetFd(outValue.assetCookie, imagePath);
            InputStream is = assetFileDescriptor.createInputStream();
            return MelrolioUtil.readFully(is);
        } catch (Throwable e) {
        }
        return null;
    }
    
    @TargetApi(15)
	public static byte[] loadResForDensity(int id, int density) {
        TypedValue outValue = new TypedValue();
        res.getValueForDensity(id, density, outValue, true);
        String imagePath = outValue.string.toString();
        try {
            AssetFileDescriptor assetFileDescriptor = res.getAssets().openNonAssetFd(outValue.assetCookie, imagePath);
            InputStream is = assetFileDescriptor.createInputStream();
            return MelrolioUtil.readFully(is);
        } catch (Throwable e) {
        }
        return null;
    }
    
    
    /**
     * Byte loaders for drawables; the name forms throw NotFoundException for an unknown name
     * before any file is read.
     */
    public static byte[] loadImageData(int id) {
        return loadRes(id);
    }
    public static byte[] loadImageData(String name) {
        return loadRes(getDrawableID(name));
    }
    public static byte[] loadImageDataForDensity(int id, int density) {
        return loadResForDensity(id, density);
    }
    public static byte[] loadImageDataForDensity(String name, int density) {
        return loadResForDensity(getDrawableID(name), density);
    }

    @Keep
    public static void ResetAccount() {
        MelrolioLog.i("GameFramework.ResetAccount");
        mManager.ResetAccount();
    }
    @Keep
    public static void Login() {
        MelrolioLog.i("GameFramework.Login");
        // Clearing register parameters makes this a plain login with no server ID or invite code
        // left from an earlier register call.
        MelrolioNetManager.clearRegisterParam();//default to normal login
        mManager.Login();
    }

    @Keep
    public static void FakeLogin() {
        MelrolioLog.i("GameFramework.FakeLogin");
        MelrolioNetManager.clearRegisterParam();//default to fake login
        mManager.FakeLogin();

    }

    @Keep
    public static void LoginWithAccount(String username, String authkey) {
        MelrolioLog.i("GameFramework.LoginWithAccount");
        mManager.LoginWithAccount(username, authkey);
    }
    @Keep
    public static void FakeLoginWithAccount(String username, String authkey) {
        MelrolioLog.i("GameFramework.FakeLoginWithAccount");
        mManager.FakeLoginWithAccount(username, authkey);
    }
    
    public static void setSNSLogin(SNSLogin slogin) {
        snsLogin = slogin;
    }
    @Keep
    public static int getGCType() {
        return MelrolioNetManager.getGCType();
    }
  
    @Keep
    public static boolean isSNSLogin() {
        return MelrolioNetManager.getGCType() != 0;
    }
    @Keep
    public static boolean SNSLogin(final boolean isFake) {
        // The fake flag is set even when no SNS login is set. True means only that invokeLogin was
        // posted; the result arrives later through onSNSLogin.
        mManager.mIsFake = isFake;
        if(null != snsLogin) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    snsLogin.invokeLogin(isFake);
                }
            });
            return true;
        }
        return false;
    }

    @Keep
    public static void SNSLogout() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(null != snsLogin) {
                    snsLogin.logout();
                }
            }
        });
    }
    @Keep
    public static boolean SNSExit() {
        // Needs an SNS login whose mExitEnable is true; otherwise returns false and posts nothing.
        if(null != snsLogin && snsLogin.mExitEnable) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    snsLogin.exit();
                }
            });
            return true;
        }
        return false;
    }
    @Keep
    public static boolean SNSShowLogin(final boolean isFake) {
        // Same manager instance as mManager; the fake flag is stored before the null check, as in
        // SNSLogin.
        MelrolioNetManager.GetInstance().mIsFake = isFake;
        if(null != snsLogin) {
            handler.post(new Runnable() {
                @Override
                public void run() {
	                snsLogin.showLogin(isFake);
                }
            });
            return true;
        }

        return false;
    }

    @Keep
    public static void SNSShowMain() {
        // Show-main and toolbar requests are always posted and silently skipped when no SNS login
        // is set.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(null != snsLogin) {
                    snsLogin.showMain();
                }
            }
        });
    }
    @Keep
    public static void SNSShowToolBar(final boolean show) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(null != snsLogin) {
                    snsLogin.showToolBar(show);
                }
            }
        });
    }

    @Keep
    public static void SNSPurchace(final String param){
        MelrolioLog.i("SNSPurchace : " + param);
        handler.post(new Runnable(){
        	@Override
        	public void run(){
                try {
                    JSONObject	itemJson = new JSONObject(param);
                    BillingItem billItem = new BillingItem();
                    billItem.setInfo(itemJson);
                    billItem.setId(itemJson.getInt("ID"));
                    billItem.setSku(itemJson.getString("KEY"));
                    billItem.setCoin(itemJson.getInt("COIN"));
                    // Bonus is always 0 and DESC fills the tip and both descriptions.
                    billItem.setBonus(0);
                    billItem.setTip(itemJson.getString("DESC"));
                    billItem.setTitle(itemJson.getString("NAME"));
                    billItem.setDescription(itemJson.getString("DESC"));
                    billItem.setDescription_CN(itemJson.getString("DESC"));
                    billItem.setPrice(itemJson.getDouble("COST"), itemJson.getString("SYMBLE"));

                    BillingService billService = BillingService.getInstance();
                    // Needs the singleton's main activity; the listener reports the outcome back
                    // to native.
                    billService.order(mGameFramework.mMainActivity,billItem,new BillingListener() {
                        @Override
                        public void onBillingFinish(int result, BillingItem bItem) {
                            MelrolioLog.i("SNSPurchace : onBillingFinish, " + String.valueOf(result));
                            BillingService bService = BillingService.getInstance();
                            JSONObject data = new JSONObject();
                            try {
                                // Any success code becomes 0 and every other result 1, next to the
                                // item id, sku and the billing service's message.
                                data.put("result", bService.isSuccess(result) ? 0 : 1);
                                data.put("itemID", bItem.getId());
                                data.put("ItemKey", bItem.getSku());
                                data.put("message", bService.getMessage(result));
                            } catch (JSONException e) {
                            }
                            // Goes to native as END_PURCHASE (-1010), queued on the GL thread.
                            mGameFramework.onCommand(HCOMMAND_END_PURCHASE, data);
                        }
                    });

                } catch (Exception e) {
                    // A missing key or failed order is only printed; native then gets no
                    // END_PURCHASE for this request.
                    e.printStackTrace();
                }
        	}
        });
    }

    /**
     * The activity lifecycle forwards run on the calling thread, not through the handler.
     */
    public static void SNSOnActivityCreate() {
        if(null != snsLogin){
            snsLogin.onActivityCreate();
        }
    }

    public static void SNSOnActivityStart() {
        if(null != snsLogin) {
            snsLogin.onActivityStart();
        }
    }
    public static void SNSOnActivityResume() {
        if(null != snsLogin) {
            snsLogin.invokeOnActivityResume();
        }
        // Billing resume runs after the SNS resume, and billing pause after the SNS pause.
        BillingService billService = BillingService.getInstance();
        billService.onActivityResume();

    }
    public static void SNSOnActivityPause() {
        if(null != snsLogin) {
            snsLogin.onActivityPause();
        }

        BillingService billService = BillingService.getInstance();
        billService.onActivityPause();

    }
    public static void SNSOnActivityStop() {
        if(null != snsLogin) {
            snsLogin.invokeOnActivityStop();
        }
    }
    
    public static void SNSOnActivityDestroy() {
    	// Billing is destroyed before the SNS login's destroy hook runs.
    	BillingService billService = BillingService.getInstance();
    	billService.onActivityDestroy();

        if(null != snsLogin){
            snsLogin.onActivityDestroy();
        }
    }

    @Keep
    public static boolean SNSOnQuitConfirm() {
        // False when no SNS login is set.
        return null != snsLogin && snsLogin.onQuitConfirm();
    }

    @Keep
    public static void SNSSubmitExtendData(final String data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(null != snsLogin) {
                    snsLogin.onSubmitExtendData(data);
                }
            }
        });
    }

    @Keep
    public static String SNSOfficalWebsite() {
        // Null when no SNS login is set.
        return null != snsLogin ? snsLogin.OnOfficalWebsite() : null;
    }
    
    @Keep
    public static void SNSSetInGame(final boolean inGame) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(null != snsLogin) {
                    snsLogin.setInGame(inGame);
                }
            }
        });
    }
    
    @Keep
    public static void SNSSetCanSelectServer(final boolean canSelectServer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(null != snsLogin) {
                    snsLogin.setCanSelectServer(canSelectServer);
                }
            }
        });
    }
    
    
    /**
     * Wraps the SNS result as {"STATE":code,"MESSAGE":sessionID} and sends it through
     * OnNotifyForLogin, so it reaches native on the GL thread like manager notifications.
     */
    static void onSNSLogin(SNSLogin.LoginResult loginResult, String sessionID) {
        JSONObject json = new JSONObject();
        try {
            json.put("STATE", loginResult.code);
            json.put("MESSAGE", sessionID);
        } catch (JSONException e) {
        }
        mGameFramework.OnNotifyForLogin(MelrolioNetManager.SNS_LOGIN_RESULT, json.toString());
    }

    static void onSNSLogout() {
        // A logout is reported as NEED_RELOGIN, which dismisses all dialogs and tells native with
        // null data.
        mGameFramework.OnNotifyForLogin(MelrolioNetManager.NEED_RELOGIN, null);
    }

    /**
     * Called from OnNotifyForLogin when passport login succeeds; the SNS hook runs on the handler
     * thread.
     */
    private void SNSOnLoginToPassport() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(snsLogin != null) {
                    snsLogin.invokeLoginToPassport();
                }
            }
        });
    }
    
    @Keep
    public static void ExitGame() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(null != snsLogin) {
                    snsLogin.onExit();
                }
                Application.finish();
            }
        });
    }

    @Keep
    public static boolean visitWeb(String url) {//return true, if success, false if failed
        MelrolioLog.i("GameFramework.visitWeb:" + url);
        if(null != mApp) {
            // The shorthands "market" and "amzn" become store URIs for this package, but only once
            // setApplication has run.
            if(url.equals("market")) {
                url = String.format("market://details?id=%s", Application.mApp.getPackageName());
            } else if(url.equals("amzn")) {
                url = String.format("amzn://apps/android?p=%s", Application.mApp.getPackageName());
            }
        }
        Intent it = new Intent();
        it.setAction(Intent.ACTION_VIEW);
        it.setData(Uri.parse(url));
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Application.mApp.startActivity(it);
        } catch(ActivityNotFoundException e) {
            MelrolioLog.e(e);
            // When no store app handles the URI, store URIs are rewritten to the matching web
            // store address and tried once more; any other URL fails straight away.
            if(url.startsWith("market://details?id=")) {
                url = url.replace("market://", "https://play.google.com/store/apps/");
            } else if(url.startsWith("amzn://apps/android?p=")) {
                url = url.replace("amzn://apps", "http://www.amazon.com/gp/mas/dl");
            } else {
                return false;
            }
            it.setData(Uri.parse(url));

            try {
                Application.mApp.startActivity(it);
            } catch(ActivityNotFoundException e2) {
                MelrolioLog.e(e2);
                return false;
            }

        }
        return true;
    }

    @Deprecated
    @Keep
    public static void VisitWeb(String url) {
        visitWeb(url);
    }

    public static boolean loadUrl(WebView web, String url) {//return true, if success, false if failed
        // http and https URLs load inside the web view. Anything else is handed to visitWeb, with
        // a "melrolio:" prefix removed first.
        boolean urlStart = url.startsWith("https://") || url.startsWith("http://");
		if(urlStart) {
			web.loadUrl(url);
            return true;
		} else {
	        if(url.startsWith("melrolio:")) {
                url = url.substring("melrolio:".length());
	        }

            return visitWeb(url);
		}
    }

    @Keep
    public static void ReceiveMessage(final int cmd, final String param) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Commands from -999 to -100 are view commands; e.g. -103 (HCMD_SHOW) goes to
                    // onGameView, while -1 goes to the listener.
                    if (cmd >= HCOMMAND_VIEW_MIN && cmd <= HCOMMAND_VIEW_MAX) {
                        mGameFramework.onGameView(cmd, param);
                    } else {
                        if (null == mGameFramework.mNativeCommandListener) {
                            throw new RuntimeException("mNativeCommandListener == null");
                        }
                        mGameFramework.mNativeCommandListener.onNativeCommandReceived(cmd, param);
                    }
                }catch (Exception e){
                    MelrolioLog.e(e);
                }
            }
        });
    }
    
    @Keep
    public static int NewActionKey(){
    	// Passes straight through to the manager's key generator.
    	return MelrolioNetManager.NewActionKey();
    }
    
    @Keep
    public static int PostRequest(int cmd, String params,long delegate,boolean ignoreDuplication,int commandLevel,int netMode,int actionKey) {
        if(MelrolioNetManager.mLogEnable)
            MelrolioLog.i("postRequest:cmd(" + cmd + "), param(" + params + "), delegate(" + delegate + "), level(" + commandLevel + "), net mode("+ netMode + "), actionKey("+ actionKey + ")...");
        
        try 
        {
        	 JSONObject json;
        	 // A null or empty params string becomes an empty object; malformed JSON throws, is
        	 // logged, and the request is not posted.
        	 if (params!=null && params.length()>0){
        	     json = new JSONObject(params);
        	 }else{
        	    json = new JSONObject();
        	 }
           
	         // The native delegate value rides inside the request JSON, and OnDataReceived reads
	         // it back from the param object it receives.
	         json.put("delegate", delegate);

	        mManager.PostRequest(cmd, json, mGameFramework,ignoreDuplication,commandLevel,true,netMode,actionKey);
        }catch (JSONException e)
        {
            MelrolioLog.e(e);
        }
        
        return 0;
    }
    
    @Keep
    public static void ClearAll(){
    	mManager.ClearAll();
    }

    @Override
    public void OnNotifyForLogin(final int msg, final Object param) {
        if(msg == MelrolioNetManager.LOGIN_TO_PASSPORT_SUCCESS) {
            SNSOnLoginToPassport();
        }

        if(msg == MelrolioNetManager.NEED_RELOGIN) {
            // Every open dialog is closed before native hears that relogin is needed.
            DialogManager.dismissAll();
        }
        Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Each listed code reaches native; param is cast to String, so callers pass a
                // String or null, and codes not listed are dropped.
                switch(msg) {
                    case MelrolioNetManager.LOGIN_WITH_NEW_ACCOUNT://开始登陆
                        MelrolioLog.i("login with new account");
                        notifyForLoginToNative(msg, (String)param);
                        break;
                    case MelrolioNetManager.LOGIN_NEED_ACCOUNT://需要登录
                        MelrolioLog.i("need account");
                        notifyForLoginToNative(msg, (String)param);
                        break;
                    case MelrolioNetManager.LOGIN_SHOW_PROGRESS://显示登陆进度
                        MelrolioLog.i("show progress");
                        notifyForLoginToNative(msg, (String)param);
                        break;
                    case MelrolioNetManager.LOGIN_FAILED://登陆失败
                        MelrolioLog.i("login failed");
                        notifyForLoginToNative(msg, (String)param);
                        break;
                    case MelrolioNetManager.LOGIN_SUCCESS://登陆成功
                        MelrolioLog.i("login success");
                        notifyForLoginToNative(msg, (String)param);
                        break;
                    case MelrolioNetManager.LOGIN_TO_SOCKET://准备连接socket
                        MelrolioLog.i("login to socket");
                        notifyForLoginToNative(msg, (String)param);
                        break;
                    case MelrolioNetManager.LOGIN_TO_SOCKET_FAILED://连接socket失败
                        MelrolioLog.i("login to socket failed");
                        notifyForLoginToNative(msg, (String)param);
                        break;
                    case MelrolioNetManager.LOGIN_TO_GAMECENTER_FAILED://登陆gamecenter失败
                        MelrolioLog.i("login to gamecenter failed");
                        notifyForLoginToNative(msg, (String)param);
                        break;
                    case MelrolioNetManager.LOGIN_TO_SOCKET_NEED_RELOGIN://登陆过程中网络中断，需要重新登陆
                        MelrolioLog.i("login to socket: need relogin. " + param);
                        notifyForLoginToNative(msg, (String)param);
                        break;
                    case MelrolioNetManager.LOGIN_TO_GAMECENTER_NEED_RELOGIN://登陆gamecenter需要重新登陆
                        MelrolioLog.i("login to gamecenter: need relogin.");
                        notifyForLoginToNative(msg, (String)param);
                        break;
                    case MelrolioNetManager.SNS_LOGIN_RESULT:
                        // param.toString() needs a non-null param for this code and for
                        // SET_REGISTERED.
                        MelrolioLog.i("sns login complete: " + param.toString());
                        notifyForLoginToNative(msg, (String)param);
                        break;
                    case MelrolioNetManager.NEED_RELOGIN:
                        MelrolioLog.i("need relogin");
                        // Native always gets null data here, whatever param was passed.
                        notifyForLoginToNative(msg, null);
                        break;
                    case MelrolioNetManager.SET_REGISTERED:
                        MelrolioLog.i("set registered: " + param.toString());
                        notifyForLoginToNative(msg, (String)param);
                        break;
                    
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void StartGame() {
        MelrolioLog.i("-------------- Start Game --------------");
        Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                startGameToNative();
            }
        });
    }

    @Override
    public void OnCommonNotification(final int id, final JSONObject result) {

        Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                notificationToNative(id, result != null ? result.toString() : null);
            }
        });
    }



    @Override
    public void OnDataReceived(final int command, final JSONObject result,
                               final JSONObject param) {
        Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                dataReceivedToNative(command, result == null ? null : result.toString(), param == null ? 0 : param.optLong("delegate"));
            }
        });
    }

    /**
     * Runs on the handler thread through the HCMD_ENTERFOREGROUND_OVER view command.
     */
    public void enterForegroundOver() {
        if (null !=snsLogin){
            snsLogin.onNeedResume();
        }
    }
    
    /**
     * Convenience forms: no data sends "", a null JSONObject sends "".
     */
    public int onCommand(int wParam) {
        return onCommand(wParam, "");
    }
    public int onCommand(int wParam, JSONObject data) {
        return onCommand(wParam, null == data ? "" : data.toString());
    }
    /**
     * Returns 0 at once; native receives the command later on the GL thread, with null data turned
     * into "".
     */
    public int onCommand(final int wParam, final String data) {
        Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                commandToNative(wParam, null == data ? "" : data);
            }
        });
        return 0;
    }



    /**
     * Implemented in the library loaded above; except for the constructor's commandToNative call,
     * this class calls them only from runnables queued on the GL thread.
     */
    private static native void registerToNative(Object mgr, boolean hasAccount,boolean hasFakeAccount);
    private static native void startGameToNative();
    private static native void notificationToNative(int nid, String data);
    private static native void dataReceivedToNative(int cmd, String result,
                                                    long param);
    private static native void commandToNative(int cmd, String result);//command with one param and one value
    private static native void notifyForLoginToNative(int msg, String data);//notify for login processing
    private static native byte[] GetFileData(String path);
    public static native String dataFromNative(int param);

    /**
     * A null or empty path returns null without calling native code.
     */
    public static byte[] loadResource(String path) {
        if(TextUtils.isEmpty(path)) {
            return null;
        }
        return GetFileData(path);
    }

    /**
     * Fades the launch image out over 500 ms and then sets it GONE.
     */
    public void hideLaunchPIC() {
        if(null != mWelcome && mWelcome.getVisibility() == View.VISIBLE) {
            AlphaAnimation oldAnm = (AlphaAnimation) mWelcome.getAnimation();
            // When an animation is already attached, no new fade starts, so repeated calls do not
            // restart it.
            if(null == oldAnm) {
                AlphaAnimation at = new AlphaAnimation(1, 0);
                at.setDuration(500);
                at.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mWelcome.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mWelcome.startAnimation(at);
            }
        }
    }
    /**
     * With autoHide the image is shown and hidden again after 1500 ms; without it the image stays
     * until hidden and any pending auto-hide is cancelled.
     */
    public void showLaunchPIC(boolean autoHide) {
        if(null != mWelcome) {
            AlphaAnimation oldAnm = (AlphaAnimation) mWelcome.getAnimation();

            // An image made visible here, or already visible with no animation, schedules the
            // hide; a visible image that is already fading schedules nothing and the fade goes on.
            if(autoHide) {
                mWelcomeDelay = false;
                if(mWelcome.getVisibility() != View.VISIBLE) {
                    if(oldAnm != null) {
                        oldAnm.cancel();
                        mWelcome.setAnimation(null);
                    }

                    mWelcome.setVisibility(View.VISIBLE);
                    mWelcome.setAlpha(1);
                    mWelcomeDelay = true;
                } else {
                    if(null == oldAnm) {
                        mWelcomeDelay = true;
                    }
                }
                if(mWelcomeDelay) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A later showLaunchPIC(false) clears the flag, so this delayed hide
                            // then does nothing.
                            if (GameFramework.this.mWelcomeDelay) {
                                GameFramework.this.mWelcomeDelay = false;
                                hideLaunchPIC();
                            }
                        }
                    }, 1500);
                }
            } else {
                mWelcomeDelay = false;
                if(null != oldAnm) {
                    oldAnm.cancel();
                    mWelcome.setAnimation(null);
                }

                mWelcome.setVisibility(View.VISIBLE);
                mWelcome.setAlpha(1);
            }
        }
    }

    /**
     * Runs on the handler thread. Commands needing no payload are handled first; the rest parse
     * param as JSON, and a JSONException anywhere ends the command with a printed trace.
     */
    private void onGameView(final int nCmd, final String param) {
        try {
            MelrolioLog.i("game view: " + nCmd + ", " + param);

            // HCMD_START_AIV and HCMD_STOP_AIV only act on a visibility change, so the animation
            // is never started twice or stopped twice.
            if (nCmd == HCMD_START_AIV) {
    			// Start and stop act only when visibility changes, so nested START calls from
    			// SETURL need only one STOP.
    			if(mAIV.getVisibility() != View.VISIBLE){
	    			mAIV.setVisibility(View.VISIBLE);
	    			mAIVControl.start();
    			}
    		} else if(nCmd == HCMD_STOP_AIV) {
    			if(mAIV.getVisibility() == View.VISIBLE){
	    			mAIVControl.stop();
	    			mAIV.setVisibility(View.GONE);
    			}
    		} else if(nCmd == HCMD_HIDE_SYSTEMUI) {
                hideSystemUI();
            } else if(nCmd == HCMD_HIDE_KEYBOARD) {
                hideSoftInput();
            } else if(nCmd == HCMD_LOGCAT) {
                // nothing to do
            }else if (HCMD_ENTERFOREGROUND_OVER == nCmd){
                enterForegroundOver();
            }else {


                // Parsing happens here, so an empty or malformed param ends the command without
                // any view change.
                JSONObject dict = new JSONObject(param);

                if (nCmd == HCMD_LAUNCH_PIC) {
                    if (null != mWelcome) {
                        // This command reads "visible" as an int, where view items use a boolean.
                        if (dict.getInt(HVIEWKEY_VISIBLE) != 0) {

                            if (mWelcome.getVisibility() != View.VISIBLE) {
                                AlphaAnimation oldAnm = (AlphaAnimation) mWelcome.getAnimation();
                                if (oldAnm != null) {
                                    oldAnm.cancel();
                                }

                                mWelcome.setVisibility(View.VISIBLE);
                                mWelcome.setAlpha(1);
                            }
                        } else {
                            hideLaunchPIC();
                        }
                    }
                } else if (nCmd == HCMD_SHOW_FLOAT_VIEW){
                    if (snsLogin != null){
                        if (dict.getInt(HVIEWKEY_VISIBLE) != 0){
                            snsLogin.showFloatView(true);
                        }else{
                            snsLogin.showFloatView(false);
                        }
                    }
                } else if (nCmd == HCMD_EMAIL) {

                    // Builds a plain-text send intent from "mailto" and "subject" and shows a
                    // chooser with an empty title.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    String[] tos = new String[1];
                    tos[0] = dict.getString("mailto");
                    i.putExtra(Intent.EXTRA_SUBJECT, dict.getString("subject"));
                    i.putExtra(Intent.EXTRA_EMAIL, tos);
                    mMainActivity.startActivity(Intent.createChooser(i, ""));
                } else {
                    // Every remaining command needs the "all" array; without it the JSONException
                    // ends the command.
                    JSONArray array = dict.getJSONArray(HVIEWKEY_ALL);
                    int count = array.length();

                    switch (nCmd) {
                        case HVIEWCMD_SETURL:
                            for (int i = 0; i < count; ++i) {
                                JSONObject item = array.getJSONObject(i);
                                int type = item.getInt(HVIEWKEY_TYPE);
                                String id = item.getString(HVIEWKEY_ID);
                                View view = mMainLayout.findViewWithTag(id);
                                if (view != null) {
                                    if (type == HVIEWTYPE_WEBVIEW) {
                                        // The spinner starts before loading; the web view client's
                                        // finish and error callbacks stop it.
                                        onGameView(HCMD_START_AIV, "");
                                        ((WebView) view).loadUrl(item.optString(HVIEWKEY_URL, ""));
                                    }
                                }

                            }
                            break;

                        // Text set here fires the edit box's TextWatcher, so each change is echoed
                        // to native as HVIEWCMD_SETTEXT.
                        case HVIEWCMD_SETTEXT:
                            for (int i = 0; i < count; ++i) {
                                JSONObject item = array.getJSONObject(i);
                                int type = item.getInt(HVIEWKEY_TYPE);
                                String id = item.getString(HVIEWKEY_ID);
                                View view = mMainLayout.findViewWithTag(id);
                                if (view != null) {
                                    if (type == HVIEWTYPE_EDITBOX) {
                                        ((EditText) view).setText(item.optString(HVIEWKEY_TEXT, ""));
                                        // The caret moves to the end of any non-empty text.
                                        if (((EditText) view).length() > 0)
                                            ((EditText) view).setSelection(((EditText) view).length());
                                    }
                                }
                            }
                            break;

                        // Each edit box item gets its current text written into the same dict;
                        // other items pass through unchanged.
                        case HVIEWCMD_GETTEXT:
                            for (int i = 0; i < count; ++i) {
                                JSONObject item = array.getJSONObject(i);
                                int type = item.getInt(HVIEWKEY_TYPE);
                                String id = item.getString(HVIEWKEY_ID);
                                View view = mMainLayout.findViewWithTag(id);
                                if (view != null) {
                                    if (type == HVIEWTYPE_EDITBOX) {
                                        String text = ((EditText) view).getText().toString();
                                        item.put(HVIEWKEY_TEXT, text);
                                    }
                                }
                            }
                            // The filled dict returns to native as HVIEWCMD_SETTEXT, e.g.
                            // {"all":[{"id":"name","type":1,"text":"abc"}]}.
                            mGameFramework.onCommand(HVIEWCMD_SETTEXT, dict);
                            break;

                        // Only edit box items are reconfigured; other types are skipped, and the
                        // refresh flag is left as it is.
                        case HCMD_UPDATE:
                            for (int i = 0; i < count; ++i) {
                                JSONObject item = array.getJSONObject(i);
                                String id = item.getString(HVIEWKEY_ID);
                                int type = item.getInt(HVIEWKEY_TYPE);
                                boolean visible = item.getBoolean(HVIEWKEY_VISIBLE);
                                // Each view sits 4 px inside its rectangle on every side; x 100, w
                                // 200 give a left margin of 104 and a width of 192.
                                int x = item.getInt(HVIEWKEY_X) + 4;
                                int y = item.getInt(HVIEWKEY_Y) + 4;
                                int w = item.getInt(HVIEWKEY_W) - 8;
                                int h = item.getInt(HVIEWKEY_H) - 8;

                                MelrolioLog.i("update, type:" + type + ",x:" + x + ",y:" + y + ",w:" + w + ",h:" + h);
                                View view;
                                switch (type) {
                                    case HVIEWTYPE_EDITBOX:
                                        MelrolioLog.i("edit box");
                                        view = mMainLayout.findViewWithTag(id);
                                        if (view == null) {
                                            // This break leaves only the type switch, so an
                                            // unknown id just skips to the next item.
                                            break;
                                        }
                                        EditText edit = (EditText) view;
                                        if (edit != null) {
                                            int feature = item.optInt(HVIEWKEY_FEATURE, 0);
                                            int inputType = InputType.TYPE_CLASS_TEXT;
                                            // Password, numeric and email apply only to
                                            // single-line boxes; with feature 2|8|16 = 26 the box
                                            // is single line and NUMERIC replaces the email type
                                            // with TYPE_CLASS_NUMBER.
                                            if ((feature & HVIEWFEATURE_SINGLINE) != 0) {
                                                MelrolioLog.i("single line");
                                                edit.setSingleLine();
                                                // Integer division sets a size of half the inset
                                                // height in pixels; h 40 or 41 both give 20.
                                                float fontSize = h / 2;
                                                edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

                                                if ((feature & HVIEWFEATURE_EMAIL) != 0)
                                                    inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                                                if ((feature & HVIEWFEATURE_NUMERIC) != 0)
                                                    inputType = InputType.TYPE_CLASS_NUMBER;
                                                if ((feature & HVIEWFEATURE_PASSWORD) != 0)
                                                    edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                                edit.setInputType(inputType);
                                            } else {
                                                MelrolioLog.i("multi line");
                                                inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                                                edit.setInputType(inputType);
                                                edit.setGravity(Gravity.TOP);
                                                // The "fs" size is clamped to 10..60 px: 8 becomes
                                                // 10, 75 becomes 60, and a missing value gives 20.
                                                float fontSize = (float) item.optDouble(HVIEWKEY_FONTSIZE, 20);
                                                if (fontSize < 10)
                                                    fontSize = 10;
                                                if (fontSize > 60)
                                                    fontSize = 60;

                                                edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                                            }

                                            // Setting text here fires the TextWatcher, which
                                            // echoes the text to native.
                                            edit.setText(item.optString(HVIEWKEY_TEXT, ""));
                                            if (edit.length() > 0)
                                                edit.setSelection(edit.length());
                                            edit.setHint(item.optString(HVIEWKEY_HINT, ""));
                                            // Colours default to opaque white text and opaque grey
                                            // hints.
                                            edit.setTextColor(item.optInt(HVIEWKEY_FONTCOLOR, 0xFFFFFFFF));
                                            edit.setHintTextColor(item.optInt(HVIEWKEY_HINTCOLOR, 0xFF7F7F7F));

                                            // A positive "len" replaces all input filters with a
                                            // single length filter; 0 or less leaves the filters
                                            // as they were.
                                            int maxLength = item.optInt(HVIEWKEY_MAXLEN, 0);
                                            if (maxLength > 0)
                                                edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

                                            edit.setBackgroundColor(android.graphics.Color.TRANSPARENT);

                                            // Position comes from top-left gravity plus margins
                                            // inside the frame layout.
                                            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
                                            lp.gravity = Gravity.TOP | Gravity.LEFT;
                                            lp.leftMargin = x;
                                            lp.topMargin = y;
                                            edit.setLayoutParams(lp);

                                            edit.setPadding(0, 0, 0, 0);

                                            // Update honours "visible" at once, whereas CREATE
                                            // always starts the box hidden.
                                            edit.setVisibility(visible ? View.VISIBLE : View.GONE);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                            break;
                        // Each item's "visible" boolean is applied, and edit boxes also get their
                        // text reset from "text", or "" when absent.
                        case HCMD_SHOW:
                            // While mNeedRefresh is true, mRefreshRunnable keeps re-posting itself
                            // to request layout. Show and create turn it on, and hide and remove
                            // turn it off.
                            mNeedRefresh = true;
                            for (int i = 0; i < count; ++i) {
                                JSONObject item = array.getJSONObject(i);
                                int type = item.getInt(HVIEWKEY_TYPE);
                                String id = item.getString(HVIEWKEY_ID);
                                boolean visible = item.getBoolean(HVIEWKEY_VISIBLE);

                                View view = mMainLayout.findViewWithTag(id);
                                if (view != null) {
                                    view.setVisibility(visible ? View.VISIBLE : View.GONE);

                                    if (type == HVIEWTYPE_EDITBOX) {
                                        EditText edit = (EditText) view;
                                        edit.setText(item.optString(HVIEWKEY_TEXT, ""));
                                        if (edit.length() > 0)
                                            edit.setSelection(edit.length());
                                    }
                                }
                            }
                            break;

                        // Items still use their own "visible" value, so an item with true is
                        // shown; the refresh loop then stops and the keyboard and system bars are
                        // hidden.
                        case HCMD_HIDE:
                            for (int i = 0; i < count; ++i) {
                                JSONObject item = array.getJSONObject(i);
                                String id = item.getString(HVIEWKEY_ID);
                                boolean visible = item.getBoolean(HVIEWKEY_VISIBLE);

                                View view = mMainLayout.findViewWithTag(id);
                                if (view != null) {
                                    view.setVisibility(visible ? View.VISIBLE : View.GONE);
                                }
                            }
                            mNeedRefresh = false;
                            hideSoftInput();
                            break;

                        // Web view items stop the spinner before removal; WebViews are destroyed
                        // only after being taken out of the layout.
                        case HCMD_REMOVE:
                            for (int i = 0; i < count; ++i) {
                                JSONObject item = array.getJSONObject(i);
                                String id = item.getString(HVIEWKEY_ID);
                                int type = item.getInt(HVIEWKEY_TYPE);

                                View view = mMainLayout.findViewWithTag(id);
                                if (view != null) {
                                    if (type == HVIEWTYPE_WEBVIEW) {
                                        onGameView(HCMD_STOP_AIV, "");
                                    }
                                    mMainLayout.removeView(view);
                                    if (view instanceof WebView) {
                                        ((WebView) view).destroy();
                                    }
                                }

                            }
                            mNeedRefresh = false;
                            hideSoftInput();
                            break;

                        // Starts the refresh loop and takes its interval from "fresh", default 100
                        // ms.
                        case HCMD_CREATE:
                            mNeedRefresh = true;
                            HREFRESH_INTERVAL = dict.optInt("fresh", 100);
                            for (int i = 0; i < count; ++i) {
                                JSONObject item = array.getJSONObject(i);
                                String id = item.getString(HVIEWKEY_ID);
                                int type = item.getInt(HVIEWKEY_TYPE);
                                int x = item.getInt(HVIEWKEY_X) + 4;
                                int y = item.getInt(HVIEWKEY_Y) + 4;
                                int w = item.getInt(HVIEWKEY_W) - 8;
                                int h = item.getInt(HVIEWKEY_H) - 8;

                                MelrolioLog.i("create, type:" + type + ",x:" + x + ",y:" + y + ",w:" + w + ",h:" + h);
                                switch (type) {
                                    case HVIEWTYPE_EDITBOX:
                                        MelrolioLog.i("edit box");
                                        // The box is tagged with the item id so later commands can
                                        // find it in the layout.
                                        final EditText edit = new EditText(mMainActivity);

                                        edit.setTag(id);
                                        int feature = item.optInt(HVIEWKEY_FEATURE, 0);
                                        int inputType = InputType.TYPE_CLASS_TEXT;
                                        if ((feature & HVIEWFEATURE_SINGLINE) != 0) {
                                            MelrolioLog.i("single line");
                                            edit.setSingleLine();
                                            float fontSize = h / 2;
                                            edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

                                            if ((feature & HVIEWFEATURE_EMAIL) != 0)
                                                inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                                            if ((feature & HVIEWFEATURE_NUMERIC) != 0)
                                                inputType = InputType.TYPE_CLASS_NUMBER;
                                            if ((feature & HVIEWFEATURE_PASSWORD) != 0)
                                                edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                            edit.setInputType(inputType);
                                        } else {
                                            MelrolioLog.i("multi line");
                                            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                                            edit.setInputType(inputType);
                                            edit.setGravity(Gravity.TOP);
                                            float fontSize = (float) item.optDouble(HVIEWKEY_FONTSIZE, 20);
                                            if (fontSize < 10)
                                                fontSize = 10;
                                            if (fontSize > 60)
                                                fontSize = 60;

                                            edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                                        }

                                        edit.setText(item.optString(HVIEWKEY_TEXT, ""));
                                        if (edit.length() > 0)
                                            edit.setSelection(edit.length());
                                        edit.setHint(item.optString(HVIEWKEY_HINT, ""));
                                        edit.setTextColor(item.optInt(HVIEWKEY_FONTCOLOR, 0xFFFFFFFF));
                                        edit.setHintTextColor(item.optInt(HVIEWKEY_HINTCOLOR, 0xFF7F7F7F));

                                        int maxLength = item.optInt(HVIEWKEY_MAXLEN, 0);
                                        if (maxLength > 0)
                                            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

                                        edit.setBackgroundColor(android.graphics.Color.TRANSPARENT);

                                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
                                        lp.gravity = Gravity.TOP | Gravity.LEFT;
                                        lp.leftMargin = x;
                                        lp.topMargin = y;
                                        edit.setLayoutParams(lp);

                                        edit.setPadding(0, 0, 0, 0);

                                        // Added to the layout and then hidden until a SHOW or
                                        // UPDATE command shows it.
                                        mMainLayout.addView(edit);


                                        edit.setVisibility(View.GONE);//default to hide
                                        // Any editor action sends HCMD_CHECK with the box's id,
                                        // type and current text.
                                        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                            @Override
                                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                                MelrolioLog.i("edit text:" + v.getTag().toString() + ", actionId:" + actionId);

                                                try {
                                                    JSONObject param = new JSONObject();
                                                    JSONArray array = new JSONArray();
                                                    param.put("all", array);

                                                    JSONObject item = new JSONObject();
                                                    array.put(item);
                                                    item.put(HVIEWKEY_ID, v.getTag());
                                                    item.put(HVIEWKEY_TYPE, HVIEWTYPE_EDITBOX);
                                                    item.put(HVIEWKEY_TEXT, v.getText().toString());

                                                    mGameFramework.onCommand(HCMD_CHECK, param);

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                // Returning false leaves the system's default
                                                // handling of the action in place.
                                                return false;
                                            }
                                        });

                                        // Every text change, whether typed or set by a later
                                        // command, sends the full text to native as
                                        // HVIEWCMD_SETTEXT; it is added after the initial setText,
                                        // so the starting text is not echoed.
                                        edit.addTextChangedListener(new TextWatcher() {

                                            @Override
                                            public void afterTextChanged(Editable s) {
                                                MelrolioLog.i("edit text afterTextChanged:" + s.toString());
                                                try {
                                                    JSONObject param = new JSONObject();
                                                    JSONArray array = new JSONArray();
                                                    param.put("all", array);

                                                    JSONObject item = new JSONObject();
                                                    array.put(item);
                                                    item.put(HVIEWKEY_ID, edit.getTag());
                                                    item.put(HVIEWKEY_TYPE, HVIEWTYPE_EDITBOX);
                                                    item.put(HVIEWKEY_TEXT, s.toString());

                                                    mGameFramework.onCommand(HVIEWCMD_SETTEXT, param);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }

                                            @Override
                                            public void beforeTextChanged(CharSequence s, int start,
                                                                          int count, int after) {
                                                MelrolioLog.i("edit text beforeTextChanged:" + s.toString());
                                            }

                                            @Override
                                            public void onTextChanged(CharSequence s, int start,
                                                                      int before, int count) {
                                                MelrolioLog.i("edit text onTextChanged:" + s.toString());
                                            }
                                        });

                                        // Menu and back keys go to the GL surface view as down and
                                        // up events; returning true consumes them so the edit box
                                        // does not handle them itself.
                                        edit.setOnKeyListener(new View.OnKeyListener() {

                                            @Override
                                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                                switch (keyCode) {
                                                    case KeyEvent.KEYCODE_MENU:
                                                    case KeyEvent.KEYCODE_BACK:
                                                        switch (event.getAction()) {
                                                            case KeyEvent.ACTION_DOWN:
                                                                Cocos2dxGLSurfaceView
                                                                        .mCocos2dxGLSurfaceView.onKeyDown(
                                                                        keyCode, event);
                                                                break;
                                                            case KeyEvent.ACTION_UP:
                                                                Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView
                                                                        .onKeyUp(keyCode, event);
                                                                break;

                                                            default:
                                                                break;
                                                        }
                                                        return true;
                                                    default:
                                                        break;
                                                }

                                                return false;
                                            }
                                        });
                                        break;

                                    case HVIEWTYPE_WEBVIEW://browser
                                        MelrolioLog.i("web view");
                                        // Unlike edit boxes, the web view honours "visible" at
                                        // creation, defaulting to shown.
                                        WebView webview = new WebView(mMainActivity);
                                        webview.setTag(id);
                                        FrameLayout.LayoutParams wp = new FrameLayout.LayoutParams(w, h);
                                        wp.gravity = Gravity.TOP | Gravity.LEFT;
                                        wp.leftMargin = x;
                                        wp.topMargin = y;
                                        webview.setLayoutParams(wp);

                                        webview.setPadding(0, 0, 0, 0);
                                        mMainLayout.addView(webview);
                                        webview.setVisibility(item.optBoolean(HVIEWKEY_VISIBLE, true) ? View.VISIBLE : View.GONE);

                                        webview.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                                        webview.setFocusable(true);
                                        webview.setFocusableInTouchMode(true);

                                        WebSettings ws = webview.getSettings();
                                        ws.setSupportZoom(true);

                                        // URL loading keeps the default behaviour; finishing a
                                        // page or hitting an error stops the spinner started by
                                        // SETURL.
                                        webview.setWebViewClient(new WebViewClient() {
                                            @Override
                                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                return super.shouldOverrideUrlLoading(view, url);
                                            }

                                            @Override
                                            public void onPageFinished(WebView view, String url) {
                                                super.onPageFinished(view, url);
                                                onGameView(HCMD_STOP_AIV, "");
                                            }

                                            @Override
                                            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                                super.onReceivedError(view, errorCode, description, failingUrl);
                                                onGameView(HCMD_STOP_AIV, "");
                                            }
                                        });

                                        // A default chrome client is set with no overrides.
                                        webview.setWebChromeClient(new WebChromeClient());

                                        break;
                                    default:
                                        break;
                                }

                            }
                            break;
                        default:
                            break;
                    }

                    MelrolioLog.i("view count: " + mMainLayout.getChildCount());

                    // Posted after any command that left the flag true, using the current
                    // interval.
                    if (mNeedRefresh) {
                        handler.postDelayed(mRefreshRunnable, HREFRESH_INTERVAL);
                    }
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }



	/**
	 * Forces a relayout of the main layout every HREFRESH_INTERVAL ms. It stops re-posting once
	 * mNeedRefresh becomes false.
	 */
	Runnable mRefreshRunnable = new Runnable(){
		@Override
		public void run() {
			mMainLayout.requestLayout();
			if(mNeedRefresh) {
				handler.postDelayed(mRefreshRunnable, HREFRESH_INTERVAL);
			}
		}

	};

    /**
     * Cached on first call, so the context passed to later calls is ignored.
     */
    private static Boolean hasSignature = null;

    public static boolean hasSignature(Context ctx) {
        if (hasSignature == null) {
            PackageManager pm = ctx.getPackageManager();
            try {
                PackageInfo pkgInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
                // True when the package is not marked debuggable; a failed lookup caches false.
                hasSignature = (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
            } catch (PackageManager.NameNotFoundException nnfe) {
                //this exception should never happen.
                //because we're looking up ourselves
                nnfe.printStackTrace();
                //if it does(!)
                hasSignature = false;
            }
        }
        return hasSignature;
    }

    @Keep
    public static String formatDate(int format, int date) {//systems seconds
        // Seconds are widened to long before multiplying so large timestamps do not overflow int.
        long millis = date * 1000L;
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.getDefault());
        return fmt.format(millis);
    }

    @Keep
    public static String  adjustText(String text, String typefaceName, int fontSize, int availablewidth, int minlen) {
        String result = getFirstLine(text);
        if(!TextUtils.isEmpty(result)) {
            int len = result.length();
            // minlen is floored at 1, so at least one character stays before the ellipsis.
            if(minlen < 1) {
                minlen = 1;
            }

            // First lines of minlen characters or fewer come back unmeasured and unchanged.
            if(len > minlen) {
                TextPaint textPaint = new TextPaint();
                textPaint.setTextSize(fontSize);
                if(!TextUtils.isEmpty(typefaceName)) {
                    textPaint.setTypeface(MelrolioFont.get(Application.mApp, typefaceName));
                }

                float width = textPaint.measureText(result);
                if(width > availablewidth) {//binary search for the longest prefix that fits with "..."
                    // The search keeps min as a length that fits, or the floor, and max as one
                    // that does not. For a 10-character line with minlen 3: mean 6 fits, min 6;
                    // mean 8 fails, max 8; mean 7 fits, min 7; mean 7 equals min, stop, giving 7
                    // characters plus "...".
                    int min = minlen, max = len;
                    while(true) {
                        int mean = (min + max) / 2;
                        if(mean == min) {
                            break;
                        }

                        String tt = result.subSequence(0, mean) + "...";
                        width = textPaint.measureText(tt);
                        if(width <= availablewidth) {
                            min = mean;
                        } else {
                            max = mean;
                        }


                    }

                    // The minlen prefix is used even if it does not fit, because the loop never
                    // measures min itself.
                    result = result.substring(0, min);
                    result += "...";

                }
            }
        }

        return result;
    }



    /**
     * Cuts at the earliest "\r\n" or "\n"; for "ab\r\ncd" the positions are 2 and 3, so "ab" comes
     * back without the carriage return. Null or empty input is returned as is.
     */
    private static String getFirstLine(String src) {
        if(!TextUtils.isEmpty(src)) {
            int len = src.length();
            int pos1 = src.indexOf("\r\n");
            int pos2 = src.indexOf('\n');
            if(pos1 < 0) pos1 = len;
            if(pos2 < 0) pos2 = len;

            int pos = Math.min(pos1, pos2);
            src = src.substring(0, pos);

        }

        return src;
    }

    @Keep
    public static byte[] loadFileFromAssets(String path) {
        AssetManager assets = Application.mApp.getAssets();
        byte[] data = null;
        InputStream is = null;
        try {
            is = assets.open(path);
            data = MelrolioUtil.readFully(is);
        } catch (Exception e) {
            MelrolioUtil.close(is);
        }
        return data;
    }

    public static String[] getStringArray(int id) {
        return res.getStringArray(id);
    }

    /**
     * Returns 0 for an unknown array name, and getStringArray(0) then throws NotFoundException.
     */
    public static int getArray(String name) {
        return res.getIdentifier(name, "array", packageName);
    }

    public static String[] getStringArray(String name) {
        return getStringArray(getArray(name));
    }

    /**
     * Returns true when the text is empty or contains no listed word and false on the first match.
     * Matching is case-insensitive substring search, so "Shell" fails for a listed "hell".
     */
    public static boolean checkBadWords(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return true;
        }
        // The string array named bad_words_array must exist, or the lookup throws.
        msg = msg.toLowerCase(Locale.ENGLISH);
        String[] strs = getStringArray("bad_words_array");
        for (String str : strs) {
            if (TextUtils.isEmpty(str)) {
                continue;
            }
            str = str.toLowerCase(Locale.ENGLISH);
            if (msg.contains(str)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Masks each occurrence of a listed word with '*', keeping the original case elsewhere; "Bad
     * bad" with "bad" gives "*** ***".
     */
    public static String replaceBadWords(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return msg;
        }
        int pos;
        int size;
        char[] chars = null;
        char[] lowerChars = msg.toCharArray();
        // Characters are lowered one by one so lowerMsg keeps the exact length of msg and match
        // indices line up with the original characters.
        for (int i = 0; i < lowerChars.length; i++) {
            lowerChars[i] = Character.toLowerCase(lowerChars[i]);
        }
        String lowerMsg = new String(lowerChars);
        String[] strs = getStringArray("bad_words_array");
        for (String str : strs) {
            if (TextUtils.isEmpty(str)) {
                continue;
            }
            str = str.toLowerCase(Locale.ENGLISH);
            pos = lowerMsg.indexOf(str);
            if (pos < 0) {
                continue;
            }
            size = str.length();
            // The copy is made only on the first match, so text with no match returns the original
            // string.
            if (chars == null) {
                chars = msg.toCharArray();
            }
            // Each search resumes after the masked span, so matches never overlap; "aaaa" with
            // "aa" masks 0..1 and then 2..3.
            do {
                Arrays.fill(chars, pos, pos + size, '*');
                pos = lowerMsg.indexOf(str, pos + size);
            } while (pos >= 0);
        }
        return (chars != null) ? new String(chars) : msg;
    }


    @Keep
    public static void hideSoftInput() {
        // force hide system ui
        mGameFramework.hideSystemUI();
        // Needs the singleton and its main activity; the system bars are hidden before the
        // keyboard.
        MelrolioUtil.hideSoftInput(mGameFramework.mMainActivity);
    }

    public static void pauseGLRender() {
        // Sends RENDER_CONTROL (-1002) with "0" to pause and "1" to resume, queued on the GL
        // thread.
        mGameFramework.onCommand(HCOMMAND_RENDER_CONTROL, "0");
    }
    public static void resumeGLRender() {
        mGameFramework.onCommand(HCOMMAND_RENDER_CONTROL, "1");
    }

    @Keep
    public static void ClearLocalNotify() {
        // Does nothing until setApplication has run.
        if(null != mApp) {
            SimpleNotification.cancelAll(Application.mApp);
            MelrolioLog.i("notify: clear all");
        }
    }

    @Keep
    public static void AddLocalNotify(final String json) {
        if(null != mApp) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                int type = jsonObject.optInt("type");
                // Seconds may be fractional: 2.5 gives 2500 ms; a missing delay yields NaN from
                // optDouble, which the cast turns into 0.
                long triggerTime = (long) (jsonObject.optDouble("delaySeconds") * 1000);
                String message = jsonObject.optString("message");
                MelrolioLog.i("notify:trigger '" + message + "' after " + triggerTime + " milli second(s).");

                SimpleNotification simpleNotification = new SimpleNotification();
                simpleNotification.setIcon(getAppIconID());
                simpleNotification.setTitle(getAppName());
                // type serves as both the notification id and the alarm id, so notifications that
                // share a type share those ids.
                simpleNotification.setId(type);
                simpleNotification.setAlarmId(type);
                simpleNotification.setMessage(message);
                simpleNotification.setDelay(triggerTime);
                simpleNotification.Notify(Application.mApp);

            } catch (JSONException ex) {}
        }
    }


    public static native int requestScreenOrientation();

    @Keep
    public static String urlEncode(String src) {
        return Uri.encode(src);
    }

    @Keep
    public static String urlDecode(String src) {
        return Uri.decode(src);
    }

    public static void playBackgroundMusic(final String filePath) {
        // Defaults to playing once without looping.
        playBackgroundMusic(filePath, false);
    }

    public static void playBackgroundMusic(String filePath, final boolean isLoop) {
        final String fPath;
        // filePath must be non-empty; a path not starting with '/' is resolved to an absolute file
        // through ResourceManager before playback is queued on the GL thread.
        if(filePath.charAt(0) != '/') {
            File f = ResourceManager.getFile(filePath);
            fPath = f.getAbsolutePath();
        } else {
            fPath = filePath;
        }
        MelrolioLog.d("sound", "playBackgroundMusic: %s", fPath);
        GameFramework.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxHelper.playBackgroundMusic(fPath, isLoop);
            }
        });

    }

	public static void playEffect(final String filePath) {
        playEffect(filePath, false);
    }

    public static void playEffect(String filePath, final boolean isLoop) {
        final String fPath;
        // Same path rule as background music: relative paths go through ResourceManager and
        // absolute ones are used as given.
        if(filePath.charAt(0) != '/') {
            File f = ResourceManager.getFile(filePath);
            fPath = f.getAbsolutePath();
        } else {
            fPath = filePath;
        }
        MelrolioLog.d("sound", "playEffect: %s", fPath);

        GameFramework.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxHelper.playEffect(fPath, isLoop);
            }
		});
    }

	public static void runOnGLThread(Runnable r) {
        // Needs the GL surface view's static instance to exist; the runnable runs on the GL thread
        // in queue order.
        Cocos2dxGLSurfaceView glSurfaceView = Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView;
        glSurfaceView.queueEvent(r);
    }

    public static void runOnUIThread(Runnable r) {
        // Runs inline when already on the UI thread, otherwise posts to the handler.
        if(MelrolioUtil.isInUIThread()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    public static void postOnUIThread(Runnable r) {
        // Always posts, even from the UI thread, so the runnable runs after the current message
        // finishes.
        handler.post(r);
    }

    public static void postOnUIThread(Runnable r, long delayMillis) {
        handler.postDelayed(r, delayMillis);
    }

    public static void removeUICallbacks(Runnable r) {
        // Removes pending posts of this runnable from the handler queue.
        handler.removeCallbacks(r);
    }

    public void hideSystemUI() {
        // Reads the current flags from the main layout, so setMainActivityAndLayout must have run.
        int uiOptions = mMainLayout.getSystemUiVisibility();
        // If the navigation bar is already hidden, the flags are left alone so repeated calls do
        // not reset the UI state.
        if(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION == (uiOptions & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) {
            return;
        }
        //let's make it our favorite mode
        int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // Immersive sticky mode lets a swipe show the bars briefly, after which they hide again;
        // the layout flags keep content laid out as if the bars were absent.
        mMainLayout.setSystemUiVisibility(newUiOptions);
    }
}
