/*
 * Login adapter that drives the Downjoy SDK for the SNSLogin framework. doInit creates the SDK
 * instance from DJConfig values and registers the logout listener. The constructor, showLogin and
 * login each call doInit, so an instance destroyed with the activity is rebuilt on the next login.
 * A successful login stores the uid, token and a JSON nickname in MelrolioNetManager before
 * reporting onLogin, while a failed login or an SDK logout reports a cancelled login. Pause,
 * resume and destroy are forwarded to the SDK, and exit opens the SDK exit dialog.
 */
package com.melrolio.downjoy;

import android.app.Activity;

import com.downjoy.CallbackListener;
import com.downjoy.Downjoy;
import com.downjoy.InitListener;
import com.downjoy.LoginInfo;
import com.downjoy.LogoutListener;
import com.melrolio.R;
import com.melrolio.framework.net.MelrolioNetManager;
import com.melrolio.framework.util.MelrolioLog;
import com.melrolio.gameframework.GameFramework;
import com.melrolio.gameframework.SNSLogin;

import org.json.JSONException;
import org.json.JSONObject;

public final class DJLogin extends SNSLogin {

    /**
     * Debug log helpers used throughout this class; both forward to MelrolioLog.d.
     */
    public static void d(String msg) {
        MelrolioLog.d(msg);

    }

    public static void d(String format, Object... args) {
        MelrolioLog.d(format, args);
    }

    /**
     * GC_TYPE_DANGLE is passed to SNSLogin as this login's type code; init runs at once so the SDK
     * exists before any login call.
     */
    public DJLogin(Activity ctx) {
        super(MelrolioNetManager.GC_TYPE_DANGLE, ctx);
        mExitEnable = true;
        d("new DJLogin(), appID:" + DJConfig.appID
                + ", merchantId:" + DJConfig.merchantId + ", serverSeqNum:" + DJConfig.serverSeqNum);
        doInit();
    }

    /** DownJoy SDK */
    private Downjoy downjoy;

    /**
     * Repeat calls only re-enable the floating icon, so the SDK is set up once until
     * onActivityDestroy clears the field.
     */
    private void doInit() {
        if (downjoy != null) {
            downjoy.showDownjoyIconAfterLogined(true);
            return;
        }
        downjoy = Downjoy.getInstance(activity, DJConfig.merchantId, DJConfig.appID,
                DJConfig.serverSeqNum, DJConfig.appKey, new InitListener() {

                    @Override
                    public void onInitComplete() {
                        d("Downjoy init finished");
                    }
                });
        downjoy.showDownjoyIconAfterLogined(true);
        downjoy.setInitLocation(DJConfig.downjoyIconLocation);

        // mLogoutListener is set by its field initializer, which runs before the constructor body
        // calls doInit, so a non-null listener is registered.
        downjoy.setLogoutListener(mLogoutListener);
    }

    @Override
    protected void showFloatView(boolean iShow) {
        // Noting to do for downjoy
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        // Nulling the field after destroy makes the next doInit create a fresh SDK instance
        // instead of reusing the destroyed one.
        if (downjoy != null) {
            downjoy.destroy();
            downjoy = null;
        }
    }

    @Override
    protected String OnOfficalWebsite() {
        return null;
    }

    @Override
    protected void showLogin(boolean selectAccount) {
        d("showLogin");

        doInit();

        // Any current SDK session is logged out before the login dialog opens.
        logout();

        login(selectAccount);
    }

    @Override
    protected void onNeedResume() {
    }

    @Override
    protected void login(boolean selectAccount) {
        doInit();
        d("login");
        if (downjoy != null) {
            downjoy.openLoginDialog(activity, new CallbackListener<LoginInfo>() {
                public void callback(int status, LoginInfo data) {
                    // Only status 2000 with non-null data counts as success; any other status, or
                    // null data, is reported as a cancelled login.
                    if (status == 2000 && data != null) {
                        // 登录成功处理逻辑，获取uid，token等信息
                        String uid = data.getUmid();
                        String token = data.getToken();

                        // The uid and token are stored before onLogin is called, so code reacting
                        // to the login can already read them.
                        MelrolioNetManager.setGCName(uid);
                        MelrolioNetManager.setGCToken(token);
                        
                        JSONObject json = new JSONObject();
                        // If put throws, the exception is ignored and the param becomes "{}";
                        // otherwise it looks like {"NickName":"abc"}.
                        try {
                            json.put("NickName", data.getNickName());
                        } catch (JSONException e) {
                        }
                        MelrolioNetManager.setGCParam(json.toString());
                        
                        d("login success, uid: " + uid);
                        onLogin(null, GameFramework.getString(R.string.SNS_LOGIN_SUCCESS));
                        // Until login, doInit forces the icon on; after a success its visibility
                        // follows DJConfig.showDownjoyIconAfterLogined.
                        downjoy.showDownjoyIconAfterLogined(DJConfig.showDownjoyIconAfterLogined);
                    } else {
                        d("login failed");
                        onLogin(LoginResult.Canceled,
                                GameFramework.getString(R.string.SNS_LOGIN_CANCEL));
                    }
                }
            });
        }

    }

    @Override
    protected void logout() {
        d("logout");
        if (downjoy != null) {
            downjoy.logout(activity);
        }
    }

    @Override
    protected void onActivityPause() {
        super.onActivityPause();
        if (downjoy != null) {
            downjoy.pause();
        }
    }

    @Override
    protected void onActivityResume() {
        super.onActivityResume();
        if (downjoy != null) {
            downjoy.resume(activity);
        }
    }

    @Override
    protected boolean exit() {
        // The exit dialog answers later: super.exit() runs and true is returned at once, and the
        // game is ended only if the dialog reports 2000.
        if (downjoy != null) {
            downjoy.openExitDialog(activity, new CallbackListener<String>() {
                @Override
                public void callback(int status, String data) {
                    if (2000 == status) {
                        d("exit success");
                        GameFramework.getInstance().onCommand(GameFramework.HCOMMAND_END_GAME);
                    } else {
                        d("exit failed");
                    }
                }
            });
        }

        super.exit();
        return true;
    }

    /**
     * Logout errors are ignored; a successful logout is reported to the framework as a cancelled
     * login with the cancel text.
     */
    private LogoutListener mLogoutListener = new LogoutListener() {
        @Override
        public void onLogoutError(String error) {
        }

        @Override
        public void onLogoutSuccess() {
            // 注销成功处理逻辑
            onLogin(LoginResult.Canceled, GameFramework.getString(R.string.SNS_LOGIN_CANCEL));
        }
    };

}
