/*
 * Runs the cocos2d-x game screen. Before super.onCreate it fixes network and logging settings.
 * After it, it stacks two full-screen overlays over the GL content: a looping loading animation
 * and, above that, a welcome image. It passes these overlays to GameFramework, sets up Downjoy
 * billing and login, and forwards each lifecycle step to the GameFramework SNS hooks. It also
 * keeps BattleShipReceiver.mActivityActive true from create/resume until pause, which is the flag
 * the receiver checks before posting notifications.
 */
package com.melrolio.BattleShip;

import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melrolio.BattleShip.downjoy.R;
import com.melrolio.billing.downjoy.BillingService;
import com.melrolio.downjoy.DJConfig;
import com.melrolio.downjoy.DJLogin;
import com.melrolio.framework.net.MelrolioNetManager;
import com.melrolio.framework.util.MelrolioLog;
import com.melrolio.gameframework.GameFramework;
import com.melrolio.util.MelrolioFont;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class BattleShip extends Cocos2dxActivity {
	/**
	 * Platform codes for MelrolioNetManager.mPlatformCode; onCreate assigns PLATFORM_GOOGLE_PLAY.
	 */
	public static final int			PLATFORM_UNKNOW				= 0x0000;
	public static final int			PLATFORM_GOOGLE_PLAY		= 0x03e9;
	public static final int			PLATFORM_AMAZON_APPSTORE	= 0x03ea;
	public static final int			PLATFORM_CMCC				= 0x03fc;
	public static final int			PLATFORM_KAKU				= 0x0400;

	private GameFramework			mGameFramework				= new GameFramework();
	/**
	 * Set only in onCreateView, which holds the GL view it creates for the activity.
	 */
	private Cocos2dxGLSurfaceView	mGLSurfaceViewBak			= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These statics are assigned before super.onCreate, so they are already in place while the
		// cocos2d-x base class builds its view.
		MelrolioNetManager.mPlatformCode = PLATFORM_GOOGLE_PLAY;
		MelrolioNetManager.mAppTag = 100;
		MelrolioNetManager.mEnableCloseSocket = true;
		MelrolioLog.mLevel = MelrolioLog.LOG_LEVEL.NONE;
		// Android only accepts window features before content is added, and super.onCreate adds
		// the GL view, so this call must come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		MelrolioFont.loadFromAsset(this, "fonts/OptimusPrinceps.ttf", "OptimusPrinceps.ttf", "fonts/OptimusPrinceps.ttf", "OptimusPrinceps");
		BattleShipReceiver.mActivityClass = BattleShip.class;
		BattleShipReceiver.mReceiverClass = BattleShipReceiver.class;		
		// The decor root is taken instead of the content frame so GameFramework can reach the
		// top-level container.
		FrameLayout rootView = (FrameLayout)this.findViewById(android.R.id.content).getRootView();
		RelativeLayout rl = new RelativeLayout(this);
		// addContentView stacks each new view above the earlier ones, so this layer sits over the
		// GL surface.
		this.addContentView(rl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		ImageView iv = new ImageView(this);
		// The loader box is a fifth of the screen each way: on a 1280x720 display it is 256x144,
		// centred, with CENTER_INSIDE keeping the frames' aspect ratio.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width/5, height/5);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);		
		rl.addView(iv, lp);
		
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		int duration = 50;
		AnimationDrawable ad = new AnimationDrawable();
		// Loading frames are taken as a contiguous run of drawable ids from loading_01 up to
		// loading_08, so the frames must stay numbered consecutively in that range.
		for (int i = R.drawable.loading_01; i <= R.drawable.loading_08; i++) {
			ad.addFrame(getResources().getDrawable(i), duration);
		}
		// Not one-shot, so the eight 50 ms frames repeat every 400 ms until the drawable is
		// stopped.
		ad.setOneShot(false);
		iv.setImageDrawable(ad);
		ad.start();

		// Added after the loading layer, so the welcome image is drawn over both the GL view and
		// the animation.
		RelativeLayout rlw = new RelativeLayout(this);
		this.addContentView(rlw, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		ImageView welcome = new ImageView(this);
		welcome.setBackgroundDrawable(getResources().getDrawable(R.drawable.welcome));
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		rlw.addView(welcome,rlp);
		
		// GameFramework gets the root, the loader layout, its view and drawable, and the welcome
		// image; the later showLaunchPIC calls go to this same GameFramework object.
		mGameFramework.setMainActivityAndLayout(this, rootView, rl, iv, ad,welcome);
		GameFramework.ClearLocalNotify();
		// While this flag is true, BattleShipReceiver ignores scheduled notification broadcasts.
		BattleShipReceiver.mActivityActive = true;
		// The shared billing entry point is created with the Downjoy implementation class.
		com.melrolio.billing.BillingService.create(BillingService.class);
		DJConfig.debug=false;
		DJConfig.showDownjoyIconAfterLogined = true;
		DJConfig.downjoyIconLocation = 4;		
		DJConfig.merchantId = "YOUR_MERCHANT_ID";
		DJConfig.appID = "YOUR_APP_ID";
		DJConfig.appKey = "YOUR_APP_KEY";
		DJConfig.serverSeqNum = "1";
		DJConfig.productName = "\ufffd\ufffd\ufffd";
		// The Downjoy login is registered before SNSOnActivityCreate, so the SNS lifecycle hooks
		// that follow all have a login object.
		GameFramework.setSNSLogin(new DJLogin(this));
		GameFramework.SNSOnActivityCreate();
		GameFramework.SNSSetInGame(false);
		GameFramework.SNSSetCanSelectServer(true);
		MelrolioLog.i("BattleShip.onCreate");
	}

	@Override
	protected void onDestroy() {
		MelrolioLog.i("BattleShip.onDestroy");
		// The SNS destroy hook runs before the base activity tears down.
		GameFramework.SNSOnActivityDestroy();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		MelrolioLog.i("BattleShip.onStart");
		super.onStart();
		// The SNS start and stop hooks both run after the base class has handled the transition.
		GameFramework.SNSOnActivityStart();
	}

	@Override
	protected void onStop() {
		MelrolioLog.i("BattleShip.onStop");
		super.onStop();
		GameFramework.SNSOnActivityStop();
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		mGLSurfaceViewBak = new Cocos2dxGLSurfaceView(this);
		// Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no
		// stencil buffer.
		mGLSurfaceViewBak.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		return mGLSurfaceViewBak;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGameFramework.hideSystemUI();
		// Set again on every resume because onPause clears it.
		BattleShipReceiver.mActivityActive = true;
		GameFramework.ClearLocalNotify();
		GameFramework.SNSOnActivityResume();
		// The launch picture is first turned off and then on, in that order, on every resume.
		mGameFramework.showLaunchPIC(false);
		mGameFramework.showLaunchPIC(true);		
		// Fullscreen is applied again on each resume, after GameFramework has hidden the system
		// UI.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		MelrolioLog.i("BattleShip.onResume");
	}

	@Override
	protected void onPause() {
		// Cleared before the base pause runs, so from here on scheduled broadcasts become system
		// notifications.
		BattleShipReceiver.mActivityActive = false;
		mGameFramework.showLaunchPIC(false);
		super.onPause();
		GameFramework.SNSOnActivityPause();
		MelrolioLog.i("BattleShip.onPause");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			;
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}
}
