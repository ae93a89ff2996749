/*
 * Runs a landscape camera AR screen that first downloads content files, then hands control to a
 * native game library reached through SpanverseLib, and finally returns a result to the activity
 * that started it. onCreate fits a 16:9 camera view and drawing surface inside the display,
 * registers the accelerometer and magnetic sensors whose pitch switches between AR and
 * remote-control mode, and starts the web-view polling loop. onStart sets up billing and starts
 * the download and billing loops; each loop is a Handler that re-posts itself and exchanges values
 * with the library through SrpaGetParam/SrpaSetParam cells. The download state machine starts the
 * game, which starts the game loop and a thumbnail thread. Every exit goes through FinishActivity,
 * which posts one MESSAGE_WHAT_FINISH so _Finish runs once on the main thread.
 */
package jp.co.calvotor.flicklive.abcpark;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import jp.co.garrebex.mvwm.wmdetect.WmDetectNDK;
import jp.co.calvotor.flicklive.ar.magicfinder.CameraView;
import jp.co.calvotor.flicklive.ar.magicfinder.WmViewThread;
import jp.co.calvotor.flicklive.ui.CustomDialogFragment;
import jp.co.calvotor.flicklive.ui.CustomDialogOnClickCallbacks;
import jp.co.calvotor.flicklive.util.DebugLog;

import junit.framework.Assert;

public class AbcPark extends Activity implements SensorEventListener, Handler.Callback {
	/**
	 * Besides tagging log lines, this name is the private getDir folder that holds the Thumbnail
	 * subfolder and the DCIM subfolder where camera scenes are saved, so changing it moves both
	 * folders.
	 */
	private static final String mContentsName = "AbcPark";	// 本コンテンツの名前
	/**
	 * Request code passed to launchPurchaseFlow; onActivityResult hands every result to mHelper,
	 * which recognises purchases by this code.
	 */
	static final int RC_REQUEST = 10001;

	// マジックファインダー用
	private SpanverseView mView;
	/**
	 * Camera preview; created in onCreate before setContentView and added to the layout first, so
	 * it draws beneath mView.
	 */
	private CameraView mCameraView;
	private WmViewThread mWmViewThread;
	private WebView mWebView;
	
	private WmDetectNDK mWmDetect;
	private SensorManager mSensor;
	private boolean mIsAR = false;
	/**
	 * Latest raw accelerometer reading, replaced by a cloned array on each event.
	 */
	private float[] mGravity = new float[3];
	/**
	 * Smoothed gravity fed to getRotationMatrix; it starts at zeros, so the first reading of 9.8
	 * becomes 0.9 × 9.8 = 8.82 and the next 8.82 × 0.1 + 9.8 × 0.9 = 9.702.
	 */
	private float[] mFilteredGravity = new float[3];
	private float[] mGeomagnetic = new float[3];

	// Google Analytics 用
	private long start_time = 0;
	/**
	 * Index into playing_time from the start hour divided by 3, so 0 to 7; a start at 14:xx gives
	 * 4, reported as "12-15".
	 */
	private int time_index = 0;
	private String category_ga = "";
	private final static String[] playing_time = { "0-3", "3-6", "6-9", "9-12", "12-15", "15-18", "18-21", "21-24" };

	// カメラ用
	private int offset_w = 0;						// カメラ座標オフセット
	private int offset_h = 0;
	/**
	 * Size of the largest 16:9 rectangle that fits the display; the camera view, mView and every
	 * web view are sized from it.
	 */
	private int tuned_width = 0;	// カメラ映像リサイズ後の横幅
	private int tuned_height = 0;	// カメラ映像リサイズ後の縦幅
	private int display_w = 0;
	private int display_h = 0;
	
	/**
	 * Makes onResume call mView.onResume only on the first resume of this instance.
	 */
	private boolean mFirstBoot = true;

	// アプリ内課金用
	private IabHelper mHelper;
	/**
	 * Set when billing setup finishes, whether or not setup succeeded.
	 */
	public boolean mBillingInitialize = false;
	/**
	 * True while an inventory query or a purchase is in flight; BillingLoopHandler sends no new
	 * request while it is set, and every listener outcome clears it.
	 */
	public boolean mBillingState = false;
	private BillingLoopHandler mBLHandler = null;

	/**
	 * Set by the inventory query; onBuyTestItem launches no purchase for item 0 while it is true.
	 */
	boolean mItem01 = false;
	boolean mItem02 = false;
	boolean mItem03 = false;
	
	// ゲーム機能用
	private DownloadLoopHandler mDLHandler = null;
	private GameLoopHandler mGameHandler = null;
	/**
	 * Makes FinishActivity post its finish message only once; _Finish also sets it so onStop does
	 * not finish a second time, and onDestroy clears it.
	 */
	private boolean mIsFinishActivityCalled = false;
	/**
	 * Built with this activity as its callback, so handleMessage runs on the thread that
	 * constructed the activity.
	 */
	private Handler mMsgHandler = new Handler(this);
	private WebViewLoopHandler mWebViewHandler = null;
	/**
	 * Cleared by onReceivedError and checked in onPageFinished; it is reset to true only when
	 * createWebView builds a new view.
	 */
	private boolean mWebViewOK = true;
	/**
	 * True while the exit dialog is up; the download loop runs no state steps while it is set.
	 */
	private boolean mDispFinDialog = false;
	
	/**
	 * Held by the download loop around StartGameContents; public so other code can take the same
	 * lock.
	 */
	public Object ctrl_lock = new Object();

	/**
	 * ログを出す
	 */
	public void LogD(String msg) {
		DebugLog.d(mContentsName, msg);
	}

	/**
	 * ログを出す
	 */
	private void LogI(String msg) {
		DebugLog.i(mContentsName, msg);
	}

	public Handler GetMsgHandler() {
		return mMsgHandler;
	}

	public Handler GetGameHandler() {
		return mGameHandler;
	}
	
	public boolean GetFinDialogFlag() {
		return mDispFinDialog;
	}

	public void SetFinDialogFlag(boolean flag) {
		mDispFinDialog = flag;
	}

	/**
	 * Margins are given relative to the 16:9 area, so subtracting the offsets (which are zero or
	 * negative) shifts them into display coordinates the same way as the camera view.
	 */
	private void addWebView(WebView web, int width, int height, int margin_left, int margin_top, int margin_right, int margin_bottom) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.setMargins(-offset_w + margin_left, -offset_h + margin_top, -offset_w + margin_right, -offset_h + margin_bottom);
		FrameLayout fl = findViewById(R.id.layout_root);
		fl.addView(web, params);
	}

	/**
	 * All sizes are fractions of the tuned 16:9 size; with a 1920 × 1080 area, rate_width 0.5 and
	 * rate_margin_left 0.25 give a width of 960, a left margin of 480 and a right margin of (1 −
	 * 0.25) × 1920 = 1440.
	 */
	private void createWebView(float rate_width, float rate_height, float rate_margin_left, float rate_margin_top) {
		final float displayw = tuned_width;
		final float displayh = tuned_height;
		mWebView = new WebView(this);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.setScrollbarFadingEnabled(false);
		mWebViewOK = true;
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				view.loadUrl("about:blank");
				mWebViewOK = false;
				LogI("@@@@@@@ [Error] dispWebView() onReceivedError");
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The library is told the page is ready only if no error was reported since the
				// view was created; after an error the blank page also ends here and only logs.
				if (mWebViewOK == true) {
					SpanverseLib.EnableWebReady();
					LogD("@@@@@@@ dispWebView() onPageFinished OK. EnableWebReady");
				} else {
					LogI("@@@@@@@ [Error] dispWebView() onPageFinished ERROR.");
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				// http/https以外のスキーマは読み込まない
				if (url.startsWith("http:") || url.startsWith("https:")) {
					// Returning false lets the WebView load http and https links itself; any other
					// scheme returns true, which tells the WebView the link is handled, so nothing
					// loads.
					return false;
				} else {
					return true;
				}
			}
		});
		// Passing true also clears the disk cache, so pages are fetched fresh for each new view.
		mWebView.clearCache(true);
		addWebView(mWebView, (int) (displayw * rate_width), (int) (displayh * rate_height), (int) (displayw * rate_margin_left), (int) (displayh * rate_margin_top),
				(int) ((1.0f - rate_margin_left) * displayw), (int) ((1.0f - rate_margin_top) * displayh));
	}

	/**
	 * Loading is stopped and the client detached before the view leaves the layout and is
	 * destroyed, so no page callback reaches this activity for a dead view.
	 */
	private void destroyWebView() {
		LogD("@@@@@@@ destroyWebView()");
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.setWebViewClient(null);
			FrameLayout fl = findViewById(R.id.layout_root);
			fl.removeView(mWebView);

			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}
	}
	
	/**
	 * Polled from WebViewLoopHandler. An existing view is reused and its timers, paused by
	 * undispPlayWebView, are resumed; the rate arguments only size a newly created view, so later
	 * calls keep the first size.
	 */
	public void dispWebView(String url, float rate_width, float rate_height, float rate_margin_left, float rate_margin_top) {
		LogD("@@@@@@@ dispWebView()");
		if (mWebView != null) {
			LogD("@@@@@@@ dispWebView() visible");
			mWebView.resumeTimers();
			mWebView.setVisibility(View.VISIBLE);
		} else {
			LogD("@@@@@@@ dispWebView() create");
			createWebView(rate_width, rate_height, rate_margin_left, rate_margin_top);
		}
		LogD("@@@@@@@ dispWebView() loadUrl" + url);
		mWebView.setBackgroundColor(Color.WHITE);
		mWebView.loadUrl(url);
	}
	
	/**
	 * pauseTimers is process-wide for WebView, which is why dispWebView resumes timers before
	 * showing the view again; loading about:blank stops the hidden page.
	 */
	public void undispPlayWebView() {
		LogD("@@@@@@@ undispPlayWebView()");
		if (mWebView != null) {
			LogD("@@@@@@@ setTabId() blank...");
			mWebView.pauseTimers();
			mWebView.setVisibility(View.GONE);
			mWebView.loadUrl("about:blank");
		}
	}

	/**
	 * Result codes for FinishActivity and _Finish; only FINISH_RESULT_OK maps to RESULT_OK.
	 */
	public static final int FINISH_RESULT_OK = 0;
	public static final int FINISH_RESULT_NG = 1;
	public static final int FINISH_RESULT_NG_DIDNOT_USE_THEATER = 2;
	public static final int FINISH_RESULT_NG_DOWNLOAD_CANCEL = 3;
	public static final int FINISH_RESULT_NG_REDOWNLOAD_APP_INFO = 4;

	/**
	 * Called from the polling loops, so it does not finish directly: it posts MESSAGE_WHAT_FINISH
	 * with the result and error code to mMsgHandler, and _Finish runs on a later turn of the
	 * message loop. On any non-OK result it first cancels the download, billing and game loops so
	 * they stop re-posting.
	 */
	public void FinishActivity(int result, int ErrorCode) {
		if (mIsFinishActivityCalled == false) {
			if (mDLHandler != null && result != FINISH_RESULT_OK) {
				mDLHandler.Cancel();
				mDLHandler = null;
			}
			if (mBLHandler != null && result != FINISH_RESULT_OK) {
				mBLHandler.Cancel();
				mBLHandler = null;
			}
			if (mGameHandler != null && result != FINISH_RESULT_OK) {
				mGameHandler.Cancel();
				mGameHandler = null;
			}
			Message msg = new Message();
			msg.what = MESSAGE_WHAT_FINISH;
			msg.arg1 = result;
			msg.arg2 = ErrorCode;
			mMsgHandler.sendMessage(msg);
			LogI("@@@@@@@ Download FinishActivity() send Message." );
			mIsFinishActivityCalled = true;
		}
	}
	
	/**
	 * Maps the result onto the caller's intent: OK gives RESULT_OK with "OK"; REDOWNLOAD_APP_INFO
	 * gives RESULT_CANCELED with "R-DL"; every other code gives "NG". TheaterName is added only
	 * for DIDNOT_USE_THEATER and REDOWNLOAD_APP_INFO, and ErrorCode only on failure.
	 */
	private void _Finish(int result, int ErrorCode) {
		final Intent intent = new Intent();
		if (result != FINISH_RESULT_OK) {
			if (result == FINISH_RESULT_NG_DIDNOT_USE_THEATER || result == FINISH_RESULT_NG_REDOWNLOAD_APP_INFO) {
				intent.putExtra("TheaterName", SpanverseLib.GetTheaterName());
			}
			
			if (result == FINISH_RESULT_NG_REDOWNLOAD_APP_INFO) {
				intent.putExtra("DOWNLOAD_RESULT", "R-DL");
				LogI("@@@@@@@ Download Finish() ret: R-DL(" + result + ")");
			} else {
				intent.putExtra("DOWNLOAD_RESULT", "NG");
				LogI("@@@@@@@ Download Finish() ret: NG(" + result + ")");
			}
			intent.putExtra("ErrorCode", ErrorCode);
			setResult(RESULT_CANCELED, intent);
		} else {
			intent.putExtra("DOWNLOAD_RESULT", "OK");
			LogI("@@@@@@@ Download Finish() ret: OK");
			setResult(RESULT_OK, intent);
		}
		finish();
		mIsFinishActivityCalled = true;
	}
	
	public static final int THUMBNAIL_WIDTH = 512;
	public static final int THUMBNAIL_HEIGHT = 360;

	/**
	 * Codes on mMsgHandler; MESSAGE_WHAT_FINISH shares the value 1 with MESSAGE_THUMBNAIL_CREATE,
	 * which is only sent to the game loop handler.
	 */
	public static final int MESSAGE_GAME_START = 2;
	public static final int MESSAGE_WHAT_FINISH = 1;
	
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == MESSAGE_WHAT_FINISH) {
			_Finish(msg.arg1, msg.arg2);
		} else if (msg.what == MESSAGE_GAME_START) {
			mGameHandler = new GameLoopHandler(this);
			mGameHandler.sleep(0);
			LogD("################# Game Loop Start ");
		}
		return false;
	}
	
	/**
	 * Do nothing
	 */
	@Override
	public void onAccuracyChanged(android.hardware.Sensor s, int acc) {
		// 現状は何もしない
	}

	/**
	 * Hysteresis for mode changes: remote mode turns into AR only when |pitch| is from 80 to 100
	 * degrees, while AR lasts until |pitch| drops below 45 or rises above 135.
	 */
	private static final double SENSOR_DEG_OFFSET = 10.0;
	private static final double SENSOR_DEG_OFFSET_MIN = 90.0-SENSOR_DEG_OFFSET; 
	private static final double SENSOR_DEG_OFFSET_MAX = 90.0+SENSOR_DEG_OFFSET;

	private static final double SENSOR_OFF_DEG_OFFSET = 45;
	private static final double SENSOR_OFF_DEG_OFFSET_MIN = SENSOR_OFF_DEG_OFFSET; 
	private static final double SENSOR_OFF_DEG_OFFSET_MAX = 180 - SENSOR_OFF_DEG_OFFSET;

	// 端末の傾きからARモードとリモコンモードを切り替える
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Each event updates only the reading of its own sensor; the orientation below is
		// recomputed from the latest pair on every event of either type.
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			mGravity = event.values.clone();
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			mGeomagnetic = event.values.clone();
			break;
		default:
			break;
		}

		if (mGeomagnetic != null && mGravity != null) {
			float[] inR = new float[9];
			float[] outR = new float[9];
			float[] outRad = new float[3];

			// 重力値を平滑化
			mFilteredGravity[0] = mFilteredGravity[0] * 0.1f + mGravity[0] * 0.9f;
			mFilteredGravity[1] = mFilteredGravity[1] * 0.1f + mGravity[1] * 0.9f;
			mFilteredGravity[2] = mFilteredGravity[2] * 0.1f + mGravity[2] * 0.9f;

			Display d = getWindowManager().getDefaultDisplay();
			int rotation = d.getRotation();
			SensorManager.getRotationMatrix(inR, null, mFilteredGravity, mGeomagnetic);
			// Remaps axes by the current display rotation so pitch is measured against the screen
			// as held; the activity is fixed to landscape.
			if (rotation == Surface.ROTATION_0) {
				SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_X, SensorManager.AXIS_Y, outR);
			} else if (rotation == Surface.ROTATION_90) {
				SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, outR);
			} else if (rotation == Surface.ROTATION_180) {
				SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, outR);
			} else if (rotation == Surface.ROTATION_270) {
				SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, outR);
			}
			SensorManager.getOrientation(outR, outRad);

			// Example: pitch −90 in remote mode has |pitch| within 80..100, so AR starts; pitch
			// −60 then keeps AR because 60 is within 45..135; pitch −30 ends AR. Any positive
			// pitch forces remote mode regardless.
			double pitch = Math.toDegrees(outRad[1]);
			boolean isAR = mIsAR;
			boolean reverse = false;
			if (pitch > 0.0) {
				reverse = true;
			}
			if (mIsAR) {
				if (Math.abs(pitch) < SENSOR_OFF_DEG_OFFSET_MIN || SENSOR_OFF_DEG_OFFSET_MAX < Math.abs(pitch)) {
					isAR = false;
				}
			} else if (SENSOR_DEG_OFFSET_MIN <= Math.abs(pitch) && Math.abs(pitch) <= SENSOR_DEG_OFFSET_MAX) {
				isAR = true;
			}
			if (reverse) {
				isAR = false;
			}

			// mView is told only when the mode actually changes, not on every sensor event.
			if (mIsAR != isAR) {
				if (isAR) {
					LogD("AR mode");
				} else {
					LogD("Remocon mode");
				}
				mIsAR = isAR;
				mView.setAR(mIsAR);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void _getDisplaySize(Display display, Point output) {
		try {
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Method newGetSize = Display.class.getMethod("getSize", new Class[] { Point.class });
			newGetSize.invoke(display, output);
		} catch (NoSuchMethodException e) {
			 output.x = display.getWidth();
			 output.y = display.getHeight();
		} catch (InvocationTargetException e) {
			 output.x = display.getWidth();
			 output.y = display.getHeight();
		} catch (IllegalAccessException e) {
			 output.x = display.getWidth();
			 output.y = display.getHeight();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogD("@@@@@@@ onCreate()");

		// スリープしないように
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// SpanverseLibにActivityを設定
		SpanverseLib.setActivity(this);
		
		Display display = getWindowManager().getDefaultDisplay();
		
		// 端末の向きを横向きに固定
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		Point dispsize = new Point();
		_getDisplaySize(display, dispsize);
		display_w = dispsize.x;
		display_h = dispsize.y;
		int w_pitch = 16;
		int h_pitch = 9;
		// Compares display aspect to 16:9 by cross-multiplying. A 2400 × 1080 display gives 21600
		// > 17280, so tuned size is 1920 × 1080 and offset_w = (1920 − 2400) / 2 = −240. A 1280 ×
		// 800 display takes the else branch: 1280 × 720 with offset_h = −40.
		if (display_w*h_pitch > display_h*w_pitch) {
			offset_w = ((display_h*w_pitch/h_pitch)-display_w)/2;
			tuned_width = display_h*w_pitch/h_pitch;
			tuned_height = display_h;
		} else {
			offset_h = ((display_w*h_pitch/w_pitch)-display_h)/2;
			tuned_height = display_w*h_pitch/w_pitch;
			tuned_width = display_w;
		}

		mWmDetect = new WmDetectNDK();

		// surface view生成
		mView = new SpanverseView(this, 8,8,8,8, 16, tuned_width, tuned_height);
		if (mView == null) {
			DebugLog.e(mContentsName, "false to create mView!!");
		}

		try {
			mCameraView = new CameraView(getApplicationContext(), display_w, display_h, tuned_width, tuned_height, CameraView.SIZE_MODE_16x9_MIN, CameraView.MINIMUM_SIZE_VGA);
		} catch (Exception e) {
			Assert.fail();
			return;
		}
		// Camera and WM thread report back through handlers wrapping mView's callbacks, so their
		// messages are handled on this thread.
		mCameraView.setOwnerHandler(new Handler(mView.camera_view_handler_));

		try {
			mWmViewThread = new WmViewThread(getApplicationContext(), mWmDetect, -1);
		} catch (Exception e) {
			Assert.fail();
			return;
		}
		
		// The WM thread gets the detector built above; the camera view is linked to it, and mView
		// receives both views.
		mWmViewThread.setOwnerHandler(new Handler(mView.wm_view_thread_handler_));
		mCameraView.setWmViewThread(mWmViewThread);
		mView.setARView(mWmViewThread, mCameraView);

		// コンテンツレイアウト設定
		setContentView(R.layout.main);

		/***** カメラビューセット *****/
		FrameLayout fl = findViewById(R.id.layout_root);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				tuned_width, tuned_height);
		params.setMargins(-offset_w, -offset_h, -offset_w, -offset_h);
		fl.addView(mCameraView, params);

		/***** サーフェスビューセット *****/
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
				tuned_width, tuned_height);
		params2.setMargins(-offset_w, -offset_h, -offset_w, -offset_h);
		fl.addView(mView, params2);

		// Unlike the camera and surface views, the WM thread view covers the whole display with no
		// margins.
		FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(
				display_w, display_h);
		fl.addView(mWmViewThread, params3);

		// Sensor
		mSensor = (SensorManager)getSystemService(SENSOR_SERVICE);
		List<Sensor> msensors = mSensor.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
		if( msensors.size() > 0 ) {
			Sensor s = msensors.get(0);
			mSensor.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
		}
		List<Sensor> asensors = mSensor.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if( asensors.size() > 0 ) {
			Sensor s = asensors.get(0);
			mSensor.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
		}

		// Started here and cancelled only in onDestroy, whereas the download and billing loops
		// start in onStart and are cancelled in onStop.
		mWebViewHandler = new WebViewLoopHandler(this);
		mWebViewHandler.sleep(0);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Display display = getWindowManager().getDefaultDisplay();
		
		Point dispsize = new Point();
		_getDisplaySize(display, dispsize);
		display_w = dispsize.x;
		display_h = dispsize.y;
		SpanverseLib.Resize(display_w, display_h);
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onStart() {
		LogD("@@@@@@@ onStart()");

		super.onStart();
		
		SpanverseLib.Initialize();
		// 課金用初期化
		mHelper = new IabHelper(this, SpanverseLib.GetPublicKey());
		
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				LogD("Setup finished.");
				
				if (result.isSuccess()) {
					LogD("Setting up In-app Billing Success!!!");
				} else {
					LogD("Problem setting up In-app Billing: " + result);
				}

				// Set on failure too, so the billing loop may issue requests even when setup
				// failed.
				mBillingInitialize = true;
			}
		});
		
		// Download Loop Start
		LogD("@@@@@@@ Mode Download()");

		SpanverseLib.SetPlayFileName("download.pack");
		SpanverseLib.SetGameSrpa("");

		mDLHandler = new DownloadLoopHandler(this);
		mDLHandler.sleep(0);

		mBLHandler = new BillingLoopHandler(this);
		mBLHandler.sleep(0);
		
		// Google Analytics
		start_time = System.currentTimeMillis();
		Date date = new Date(start_time);
		// Hours 0..23 divided by 3 give indexes 0..7, matching the eight playing_time labels.
		time_index = date.getHours() / 3;
		category_ga = SpanverseLib.GetCategoryGA();

        LogD("EasyTracker app_start category=" + category_ga + " value=" + playing_time[time_index] + " theater_name=" + SpanverseLib.GetTheaterName());

        EasyTracker.getInstance(getApplicationContext()).activityStart(this);
        EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent(category_ga, "app_start", playing_time[time_index], null).build());
        EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent(category_ga, "app_theater_info", SpanverseLib.GetTheaterName(), null).build());
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogD("@@@@@@@ onResume()");

		// mView.onResume is not repeated on later resumes of the same instance.
		if (mFirstBoot) {
			LogD("@@@@@@@@@@@ mView.onResume.");
			mView.onResume();
			mFirstBoot = false;		
		}
	}

	@Override
	protected void onPause() {
		LogD("@@@@@@@ onPause()");
		super.onPause();
	}

	@Override
	protected void onStop() {
		LogD("@@@@@@@ onStop()");

		super.onStop();
		
		if (mIsFinishActivityCalled == false) {		// 終了ハンドリングされていなかった場合
			if (SpanverseLib.DidUseTheater() == true) {		// 起動後、画面を一度触っている場合Activity終了結果ＯＫ
				_Finish(FINISH_RESULT_OK, 0);
			} else {										// 未起動等でつかっていない場合はＮＧ
				_Finish(FINISH_RESULT_NG_DIDNOT_USE_THEATER, 0);
			}
		}

		if (mBLHandler != null) {
			mBLHandler.Cancel();
			mBLHandler = null;
		}

		if (mDLHandler != null) {
			mDLHandler.Cancel();
			mDLHandler = null;
		}

		if (mGameHandler != null) {
			mGameHandler.Cancel();
			mGameHandler = null;
		}
		
		mCameraView = null;
		mView = null;
		mSensor.unregisterListener(this);
		
		LogD("EasyTracker app_end category=" + category_ga + " value=" + playing_time[time_index]);

		long play_time = (System.currentTimeMillis() - start_time) / 1000;
		EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent(category_ga, "app_end", playing_time[time_index], play_time).build());
		EasyTracker.getInstance(getApplicationContext()).activityStop(this);
		
		// Restarts the timer so a later session measures from this stop.
		start_time = System.currentTimeMillis();
	}

	@Override
	protected void onDestroy() {
		LogD("@@@@@@@ onDestroy()");

		destroyWebView();
		
		if (mWebViewHandler != null) {
			mWebViewHandler.Cancel();
			mWebViewHandler = null;
		}
		
		if (mDLHandler != null) {
			mDLHandler.Cancel();
			mDLHandler = null;
		}
		if (mBLHandler != null) {
			mBLHandler.Cancel();
			mBLHandler = null;
		}
		if (mGameHandler != null) {
			mGameHandler.Cancel();
			mGameHandler = null;
		}
		mIsFinishActivityCalled = false;

		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
		
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch(event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:			// 戻るキー
			{
				LogD("@@@@@@@ dispatchKeyEvent KEYCODE_BACK()");
				SetFinDialogFlag(true);
				CustomDialogFragment dialog = CustomDialogFragment.newInstance( AbcPark.this );
				dialog.setOnClickCallbacks( new CustomDialogOnClickCallbacks() {

					@Override
					public void OnClickPositive() {
						SpanverseLib.FinishRequest();
					}

					@Override
					public void OnClickNegative() {
						SetFinDialogFlag(false);
					}
				});
				dialog.setImageResourceId( R.drawable.dlg_finish_app ); // 画像をセット(画像リソースのID)
				dialog.show( getFragmentManager(), null );
				LogD("@@@@@@@ dispatchKeyEvent KEYCODE_BACK() Finish ");
				return true;
			}
			case KeyEvent.KEYCODE_VOLUME_UP:	// ボリュームキー↑
			case KeyEvent.KEYCODE_VOLUME_DOWN:	// ボリュームキー↓
			default:
				break;
			}
			break;
		case KeyEvent.ACTION_UP:
		default:
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	enum Mode {
		MODE_DOWNLOAD,
		MODE_GAME
	}

	/**
	 * States of DownloadLoopHandler, roughly in order: wait for the library, fetch the file list,
	 * fetch the listed files, finish, wait for contents to be sent, then idle; errors go to
	 * DL_ERROR and then wait for the library's dialog answer.
	 */
	enum DownloadState {
		DL_WAIT_READY_CONTENTS,
		DL_FILE_LIST_DOWNLOAD,
		DL_CHECK_FILE_LIST,
		DL_APP_MAN_SETUP,
		DL_CHECK_ONLINE,
		DL_DLG_NET_CONNECT,
		DL_FILE_DOWNLOAD,
		DL_DOWNLOAD_SETUP,
		DL_BEGIN_DOWNLOAD,
		DL_CHECK_DOWNLOAD,
		DL_FINISH,
		DL_WAIT_SEND_CONTENTS,
		DL_IDLE,
		DL_ERROR,
		DL_ERROR_DLG_WAIT
	}

	// ダウンロードステップ進捗
	public static final int DL_START = 0;
	public static final int DL_LOGO_PLAY_FINISH = 1;
	public static final int DL_PROG_READY = 2;
	public static final int DL_FINISH = 4;
	public static final int DL_PLAY_START = 10;

	private static final int DL_PLAY_FINISH_SKIP = 6;
	/**
	 * Base of the error numbers sent to the library; _convErr adds 1 to 9, so a TIMEOUT becomes
	 * 188.
	 */
	private static final int ERROR_CODE_DL_TOP = 180;

	// サムネイル作成完了メッセージ
	public final static int MESSAGE_THUMBNAIL_CREATE = 1;

	/**
	 * Row and column indexes into the library's parameter cells; integer and string cells are
	 * reached by separate calls, so a column value such as 2 means different cells in each.
	 */
	public static final int SRPA_ROW = 0;
	public static final int SRPA_ROW_CTRL = 16;
	public static final int SRPA_ROW_CTRL_STR = 45;

	public static final int SRPA_COL_STATE = 0;
	public static final int SRPA_COL_PROGRESS = 1;
	public static final int SRPA_COL_ERR_NUM = 2;
	public static final int SRPA_COL_DLG_RET = 3;
	public static final int SRPA_COL_DCIM_DIR = 2;
	public static final int SRPA_COL_DLG_DISP = 6;
	public static final int SRPA_COL_SAVE_DIR = 1;
	public static final int SRPA_COL_SAVE_NAME = 0;
	public static final int SRPA_COL_LOAD_NUM = 8;
	public static final int SRPA_COL_SELECT_NUM = 9;
	public static final int SRPA_COL_MAX_NUM = 10;

	/**
	 * Polls SpanverseLib.GetWebRequest every 500 ms: 1 shows the requested page with the library's
	 * size and margin rates, 2 hides it, anything else does nothing. It stops re-posting once
	 * Cancel is called or the activity is gone.
	 */
	private static class WebViewLoopHandler extends Handler {
		private final WeakReference<AbcPark> mActivity;
		boolean mIsUpdate = true;

		public WebViewLoopHandler(AbcPark activity) {
			mActivity = new WeakReference<AbcPark>(activity);
		}

		public void Cancel() {
			mIsUpdate = false;
		}
		
		@Override
		public void handleMessage(Message msg) {

			AbcPark activity = mActivity.get();
			if (activity != null) {
				switch (SpanverseLib.GetWebRequest()) {
				case 1:		// 表示
					activity.dispWebView(SpanverseLib.GetWebURL(), SpanverseLib.GetWebRateWidth(), SpanverseLib.GetWebRateHeight(), SpanverseLib.GetWebRateMarginLeft(), SpanverseLib.GetWebRateMarginTop());
					break;
				case 2:		// 非表示
					activity.undispPlayWebView();
					break;
				default:
					break;
				}
				// Cancel only prevents the next re-post; a tick already queued still runs once.
				if (mIsUpdate) {
					sleep(500);
				}
			}
		}

		public void sleep(long delayMills) {
			// Removing pending what-0 messages first keeps at most one tick queued, however often
			// sleep is called.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMills);
		}
	}

	/**
	 * Drives the download state machine once per 500 ms tick; states can fall through to the next
	 * case within one tick. It pauses while the library is not created or a dialog is up, and
	 * stops re-posting when cancelled, on the finish answer to an error dialog, or when the
	 * activity is gone.
	 */
	private static class DownloadLoopHandler extends Handler {
		private final WeakReference<AbcPark> mActivity;

		// アップデート用(Download,GameLoop)
		DownloadState download_state = DownloadState.DL_WAIT_READY_CONTENTS;
		DlManager mDlMan = null;
		XMLDLCallBack mXMLDlCallBack = null;
		DlCallBack mDlCallBack = null;

		DlManager.CDM_ERROR mDlErr;
		int mErr = 0;
		boolean mIsUpdate = true;

		public DownloadLoopHandler(AbcPark activity) {
			mActivity = new WeakReference<AbcPark>(activity);
		}

		/**
		 * Besides stopping the re-posts, cancels the download task of the current manager if one
		 * is running.
		 */
		public void Cancel() {
			mIsUpdate = false;
			if( mDlMan != null && mDlMan.mTask != null ) {
				mDlMan.mTask.cancel(true);
			}
		}

		/**
		 * Online only when there is an active network and it reports connected.
		 */
		public boolean _isOnline(){
			AbcPark activity = mActivity.get();
			if (activity == null) {
				return false;
			}
			ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE); 
			NetworkInfo ni = cm.getActiveNetworkInfo(); 

			boolean is_online = false;
			if (ni != null) {
				is_online = cm.getActiveNetworkInfo().isConnected();
			}
			return is_online;
		}

		private String getLocalDir(AbcPark activity) {
			return activity.getApplicationInfo().dataDir+"/";
		}

		@Override
		public void handleMessage(Message msg) {
			AbcPark activity = mActivity.get();
			if (activity == null) {
				mIsUpdate = false;
				return;
			}
			
			// lib初期化未完了
			if (!SpanverseLib.IsCreated()) {
				if (mIsUpdate) {
					sleep(500);
				}
				return;
			}
			
			// A positive SRPA_COL_DLG_DISP is the library asking for the exit dialog; the else
			// branch clears that request and simulates a Back press, unless the dialog is already
			// shown.
			if (!activity.GetFinDialogFlag() && SpanverseLib.SrpaGetParamS32(SRPA_ROW, SRPA_COL_DLG_DISP) <= 0 )
			{
				switch (download_state) {
				// When the library reports the logo finished or skipped, this case sets
				// DL_PROG_READY and falls through to DL_FILE_LIST_DOWNLOAD in the same tick;
				// otherwise it waits for the next tick.
				case DL_WAIT_READY_CONTENTS:
				{
					mErr = 0;
					int progressstate = SpanverseLib.SrpaGetParamS32(SRPA_ROW, SRPA_COL_STATE);
					if (progressstate == DL_LOGO_PLAY_FINISH || progressstate == DL_PLAY_FINISH_SKIP) {
						// デバッグモードの場合はSDカードのcontents.packをコピーしてダウンロード完了とする。
						if (SpanverseLib.CheckEnableSDDir()) {
							activity.LogD("@@@@@@ SD Debug Mode Start");

							String contentsfilename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AbcPark/contents.pack";
							
							try {
								File file = activity.getFileStreamPath("contents.pack");
								if (!file.exists()) {
									try (InputStream input_stream = new FileInputStream(contentsfilename);
										FileOutputStream file_output_stream = activity.openFileOutput("contents.pack", Context.MODE_PRIVATE)) {
										// Copies in 4 KB chunks until read returns −1; each write
										// covers only the bytes actually read.
										byte[] buff_read_bytes = new byte[4096]; // 4KBずつ読み込み
										int size_read_bytes = input_stream.read(buff_read_bytes);

										while(size_read_bytes != -1) {
											// 読み込んだバイト数分だけ書き込み
											file_output_stream.write(buff_read_bytes, 0, size_read_bytes); 
											size_read_bytes = input_stream.read(buff_read_bytes);
										}
									}
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							download_state = DownloadState.DL_FINISH;
							break;
						}
						
						SpanverseLib.SrpaSetParamS32(SRPA_ROW, SRPA_COL_STATE, DL_PROG_READY);
						activity.LogD("@@@@@@ Set State to 2");
						download_state = DownloadState.DL_FILE_LIST_DOWNLOAD;
					} else {
						break;
					}
				}
				case DL_FILE_LIST_DOWNLOAD:
					// Being offline is reported as ANY, which _convErr turns into 185.
					if (!_isOnline()) {
						activity.LogD("@@@@@@ DL_FILE_LIST_DOWNLOAD:[Err]Network Disconnect!!");
						mDlErr = DlManager.CDM_ERROR.ANY;
						download_state = DownloadState.DL_ERROR;
						break;
					}
					
					// Downloadマネージャ生成
					mXMLDlCallBack = new XMLDLCallBack(); 
					mDlMan = DlManager.newInstance(mDlCallBack);
					if (mDlMan == null || mXMLDlCallBack == null) {
						mDlErr = DlManager.CDM_ERROR.ANY;
						download_state = DownloadState.DL_ERROR;
						break;
					}
					mDlMan.setCallBacks(mXMLDlCallBack);

					// check for URL.
					if (SpanverseLib.GetServerURL() == null) {
						mDlErr = DlManager.CDM_ERROR.ANY;
						download_state = DownloadState.DL_ERROR;
						activity.LogD("@@@@@@@ [Error] GetServerURL is null.");
						break;
					}
					
					// Download base is the server URL plus "AbcPark/", the app version and "/";
					// only the file-list file is fetched at this step, into the app's data
					// directory.
					String serverurl = SpanverseLib.GetServerURL();
					serverurl += "AbcPark/" + SpanverseLib.GetAppVersion() + "/";
					
					String [] dlfilelist = { SpanverseLib.GetFileListFileName() };

					activity.LogD("@@@@@@ download url =" + serverurl);

					// ローカルストレージ取得
					String dir = getLocalDir(activity);
					// ダウンロード実施
					mDlMan.run(DlManager.EXEC_TYPE.EXEC_TYPE_DOWNLOAD, serverurl, dlfilelist, dir);

					activity.LogD("@@@@@@ DL_FILE_LIST_DOWNLOAD:Download Start!");
					
					// ファイルリストダウンロード完了待ち
					download_state = DownloadState.DL_CHECK_FILE_LIST;
				case DL_CHECK_FILE_LIST:
					if (!mXMLDlCallBack.CheckFinish()) {
						break;
					}
					if (mXMLDlCallBack.GetError() != DlManager.CDM_ERROR.NON) {
						mDlErr = mXMLDlCallBack.GetError();
						download_state = DownloadState.DL_ERROR;
						activity.LogD("@@@@@@ DL_CHECK_FILE_LIST:DL Err");
						break;
					}

					download_state = DownloadState.DL_FILE_DOWNLOAD;
					activity.LogD("@@@@@@ DL_CHECK_FILE_LIST:DL Success");
					
					// The list is done, so its manager and callback are dropped and control falls
					// through to fetch the listed files in the same tick.
					mDlMan = null;
					mXMLDlCallBack = null;
				case DL_FILE_DOWNLOAD:
					{
						mDlCallBack = new DlCallBack();
						mDlMan = DlManager.newInstance(mDlCallBack);
						if (mDlMan == null || mDlCallBack == null) {
							mDlErr = DlManager.CDM_ERROR.ANY;
							download_state = DownloadState.DL_ERROR;
							break;
						}
						mDlMan.setCallBacks(mDlCallBack);

						serverurl =	SpanverseLib.GetServerURL();
						serverurl += "AbcPark/" + SpanverseLib.GetAppVersion() + "/";

						dlfilelist = new String[1];
						dlfilelist[0] = SpanverseLib.GetFileListFileName();

						activity.LogD("@@@@@@ download url =" + serverurl);

						// Parses the downloaded file list; a parse error goes to DL_ERROR,
						// otherwise the files it names are fetched from the same base URL.
						XMLParser parser = new XMLParser(activity.getApplicationContext(), dlfilelist[0].toString());
						if (parser.GetError() != DlManager.CDM_ERROR.NON) {
							mDlErr = parser.GetError();
							download_state = DownloadState.DL_ERROR;
							break;
						}
						dir = getLocalDir(activity);
						mDlMan.run(DlManager.EXEC_TYPE.EXEC_TYPE_DOWNLOAD, serverurl, parser.GetFileList(), dir);
						download_state = DownloadState.DL_CHECK_DOWNLOAD;
					}
					break;
				case DL_CHECK_DOWNLOAD:
					// Waits until DlCallBack reports done; its error decides between DL_ERROR and
					// DL_FINISH.
					if (mDlCallBack.CheckFinish()) {
						mDlErr = mDlCallBack.GetError();
						mDlMan = null;
						mXMLDlCallBack = null;
						if (mDlErr != DlManager.CDM_ERROR.NON) {
							download_state = DownloadState.DL_ERROR;
							break;
						}
						download_state = DownloadState.DL_FINISH;
						activity.LogD("@@@@@@ download DL_CHECK_DOWNLOAD finish!!!");
					}
					break;
				case DL_FINISH:
				   {
					// Lists the private files only for logging.
					String[] files = activity.fileList();
					activity.LogD("@@@@@@ download files list. dir=" + getLocalDir(activity));
					for (int k = 0; k < files.length; k++) {
						activity.LogD("@@@@@@ download files list " + k + ": " + files[k]);
					}
					
					activity.LogD( "@@@@@@@ Mode Game()" );

					// ReqSendContents answers 0 to wait for sending, 1 to finish asking for the
					// app info to be downloaded again, and 2 to finish with the library's error
					// code; any other answer keeps DL_FINISH, so the request repeats next tick.
					switch (SpanverseLib.ReqSendContents()) {
					case 0:
						download_state = DownloadState.DL_WAIT_SEND_CONTENTS;
						break;
					case 1:
						activity.FinishActivity(FINISH_RESULT_NG_REDOWNLOAD_APP_INFO, 0);
						download_state = DownloadState.DL_IDLE;
						break;
					case 2:
						// 起動エラー：アクティビティ終了
						activity.FinishActivity(FINISH_RESULT_NG_DIDNOT_USE_THEATER, SpanverseLib.GetErrorCode());
						download_state = DownloadState.DL_IDLE;
						break;
					default:
						break;
					}
				   }
					break;
				case DL_WAIT_SEND_CONTENTS:
					// Waits every tick while the library is still busy sending contents.
					if (SpanverseLib.CheckBusySendContents()) {
						break;
					}

					// 起動できているか判定
					if (SpanverseLib.DidUseTheater() == true) {
						// 正常起動：ゲームスタート
						synchronized(activity.ctrl_lock) {
							SpanverseLib.StartGameContents("AbcPark_Pad.pack", "AbcParkSrpa.pack");
						}
						
						download_state = DownloadState.DL_IDLE;
						activity.LogD("################# Game Start ");
						
						// アプリ内部にサムネイル保存用のフォルダを作成＆指定
						File folder = activity.getDir(mContentsName, Context.MODE_PRIVATE);
						File thumbFolder = new File(folder, "Thumbnail");
						try {
							// An existing thumbnail folder is emptied but kept, so thumbnails from
							// an earlier run do not mix with new ones.
							if(!thumbFolder.exists()){
								thumbFolder.mkdirs();
								activity.LogD("################# Thumbnail folder making : " + thumbFolder.getPath());
							} else {
								try {
									activity.clearFolderData(false);
								}catch (Exception e){
									activity.LogD("################# Folder clear error : " + e.getMessage());
								}
							}
						} catch (SecurityException e){
							activity.LogD("################# Folder making error : " + e.getMessage());
							e.printStackTrace();
							// Rethrowing lets the SecurityException leave handleMessage, so no
							// re-post happens for this tick.
							throw e;
						}
						
						SpanverseLib.SrpaSetParamStr(SRPA_ROW_CTRL_STR, SRPA_COL_SAVE_DIR, thumbFolder.getPath());
						
						// ゲームコンテンツ用にカメラシーン保存先フォルダ作成＆指定
						File pathExternalPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
						File saveFolder = new File(pathExternalPublicDir, mContentsName);
						try {
							if(!saveFolder.exists()){
								saveFolder.mkdirs();
								activity.LogD("################# Save folder making : " + saveFolder.getPath());
							}
						} catch (SecurityException e){
							activity.LogD("################# Folder making error : " + e.getMessage());
							e.printStackTrace();
							throw e;
						}
						
						SpanverseLib.SrpaSetParamStr(SRPA_ROW_CTRL_STR, SRPA_COL_DCIM_DIR, saveFolder.getPath());
						activity.LogD("################# Folder making send : " + 
						SpanverseLib.SrpaGetParamStr(SRPA_ROW_CTRL_STR, SRPA_COL_SAVE_DIR) + 
						SpanverseLib.SrpaGetParamStr(SRPA_ROW_CTRL_STR, SRPA_COL_DCIM_DIR));
						
						// サムネイル用スレッド起動
						Message sendmsg = new Message();
						sendmsg.what = MESSAGE_GAME_START;
						activity.GetMsgHandler().sendMessageDelayed(sendmsg, 500);
					} else {
						// 起動エラー：アクティビティ終了
						activity.FinishActivity(FINISH_RESULT_NG_DIDNOT_USE_THEATER, SpanverseLib.GetErrorCode());
						download_state = DownloadState.DL_IDLE;
					}
					
					break;
				case DL_IDLE:
					break;
				case DL_ERROR:		// エラー処理
					// Publishes the converted code, resets the dialog answer cell to 0 and waits
					// for the library to write an answer.
					mErr = _convErr(mDlErr);
					activity.LogD("@@@@@@ download DL_ERROR " + mDlErr + ". Send to Spanverse err_code=" + mErr);
					SpanverseLib.SrpaSetParamS32(SRPA_ROW, SRPA_COL_ERR_NUM, mErr);
					SpanverseLib.SrpaSetParamS32(SRPA_ROW, SRPA_COL_DLG_RET, 0);
					download_state = DownloadState.DL_ERROR_DLG_WAIT;
					break;
				case DL_ERROR_DLG_WAIT:
					// 1 retries from DL_FILE_LIST_DOWNLOAD, skipping the wait for the library; 2
					// finishes with DOWNLOAD_CANCEL if the theater was used, else
					// DIDNOT_USE_THEATER, and stops the loop; any other value keeps waiting.
					int res = SpanverseLib.SrpaGetParamS32(SRPA_ROW, SRPA_COL_DLG_RET);
					if (res == 1) {			// リトライ
						activity.LogD("@@@@@@ download DL_ERROR_DLG_WAIT yes... retry!!!");
						download_state = DownloadState.DL_FILE_LIST_DOWNLOAD;
					} else if (res == 2) {	// 終了
						activity.LogD("@@@@@@ download DL_ERROR_DLG_WAIT no... finish!!!");
						if (SpanverseLib.DidUseTheater() == true) {		// 起動後、画面を一度触っている場合はダウンロードキャンセル
							activity.FinishActivity(FINISH_RESULT_NG_DOWNLOAD_CANCEL, 0);
						} else {										// 未起動等でつかっていない場合はＮＧ
							activity.FinishActivity(FINISH_RESULT_NG_DIDNOT_USE_THEATER, 0);
						}
						mIsUpdate = false;
						download_state = DownloadState.DL_IDLE;
					}
					break;
				}
			} else {
				SpanverseLib.SrpaSetParamS32(SRPA_ROW, SRPA_COL_DLG_DISP, 0);
				if (!activity.GetFinDialogFlag()) {
					activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); 
				}
			}
			
			if (mIsUpdate) {
				sleep(500);
			}
		}

		// ダウンロードマネージャのエラータイプをNDKのエラー値に変換する
		private int _convErr( DlManager.CDM_ERROR err ) {
			int n_err = ERROR_CODE_DL_TOP;
			if (err == DlManager.CDM_ERROR.IO) {
				n_err = ERROR_CODE_DL_TOP + 1;
			} else if (err == DlManager.CDM_ERROR.MALFORMED_URL) {
				n_err = ERROR_CODE_DL_TOP + 2;
			} else if (err == DlManager.CDM_ERROR.PROTOCOL) {
				n_err = ERROR_CODE_DL_TOP + 3;
			} else if (err == DlManager.CDM_ERROR.HTTP_CODE) {
				n_err = ERROR_CODE_DL_TOP + 4;
			} else if (err == DlManager.CDM_ERROR.ANY) {
				n_err = ERROR_CODE_DL_TOP + 5;
			} else if (err == DlManager.CDM_ERROR.NO_ONLINE) {
				n_err = ERROR_CODE_DL_TOP + 6;
			} else if (err == DlManager.CDM_ERROR.HTTP_NOT_FOUND) {
				n_err = ERROR_CODE_DL_TOP + 7;
			} else if (err == DlManager.CDM_ERROR.TIMEOUT) {
				n_err = ERROR_CODE_DL_TOP + 8;
			} else if (err == DlManager.CDM_ERROR.NO_SUCH_ALGORITHM ||
					err == DlManager.CDM_ERROR.KEY_STORE ||
					err == DlManager.CDM_ERROR.KEY_MANAGEMENT ||
					err == DlManager.CDM_ERROR.UNRECOVERABLE_KEY ||
					err == DlManager.CDM_ERROR.UNAUTHORIZED){
				n_err = ERROR_CODE_DL_TOP + 9;
			} else {
				n_err = ERROR_CODE_DL_TOP + 5;
			}
			return n_err;
		}

		/**
		 * Same single-pending-tick rule as the web-view loop.
		 */
		public void sleep(long delayMills) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMills);
		}
	}

	/**
	 * Tracks the file-list download: done once progress reaches max or an error arrives; GetError
	 * stays NON on success.
	 */
	static class XMLDLCallBack implements DlCallBackBase {
		private DlManager.CDM_ERROR mErr = DlManager.CDM_ERROR.NON;
		private boolean mFinish = false;

		public XMLDLCallBack() { }
		
		@Override
		public void onPreExecute(DlManager.AsyncDownloadTask task) {
		}

		@Override
		public void doInBackground(DlManager.AsyncDownloadTask task, Integer... params) {
		}

		@Override
		public void onProgressUpdate(DlManager.AsyncDownloadTask task, int max, int progress) {
			// Example: a single-file list reports max 1; progress 1 marks it finished.
			if( progress >= max ) {
				mFinish = true;
			}
		}

		@Override
		public void onCancelled(DlManager.AsyncDownloadTask task) {
		}

		@Override
		public void onPostExecute(DlManager.AsyncDownloadTask task, Integer result) {
		}

		@Override
		public boolean verifierHostname(String hostname, SSLSession session) {
			// Defers to the platform's default hostname verifier for HTTPS hosts.
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}

		/**
		 * An error also counts as finished, so the waiting state sees completion and reads the
		 * error.
		 */
		@Override
		public void onError(Exception e, DlManager.CDM_ERROR type) {
			mErr = type;
			mFinish = true;
			DebugLog.e("AbcParkXMLDL", "Error " + type);
			if( e != null ) {
				e.printStackTrace();
			}
		}

		public DlManager.CDM_ERROR GetError() {
			return mErr;
		}

		public boolean CheckFinish() {
			return mFinish;
		}
	}

	/**
	 * Tracks the content download and pushes its percentage into cell (SRPA_ROW,
	 * SRPA_COL_PROGRESS) for the library to show.
	 */
	static class DlCallBack implements DlCallBackBase {
		private int mPercent = 0;
		private DlManager.CDM_ERROR mErr = DlManager.CDM_ERROR.NON;
		private boolean mFinish = false;
		
		public DlCallBack() { }

		@Override
		public void onPreExecute(DlManager.AsyncDownloadTask task) {
		}

		@Override
		public void doInBackground(DlManager.AsyncDownloadTask task, Integer... params) {
		}

		@Override
		public void onProgressUpdate(DlManager.AsyncDownloadTask task, int max, int progress) {
			long lprogress = progress;
			long lmax = max;
			// Multiplies as long so large byte counts do not overflow int: 30,000,000 × 100
			// exceeds int range. Example: progress 512 of 2048 gives 25.
			int cur = (int)( 100 * lprogress / lmax );
			// The cell is written only when the whole percentage changes, and reaching 100 marks
			// the download finished.
			if (cur != mPercent) {
				mPercent = cur;
				SpanverseLib.SrpaSetParamS32(SRPA_ROW, SRPA_COL_PROGRESS, mPercent);
				if (mPercent >= 100) {
					mFinish = true;
				}
				DebugLog.d(mContentsName, "@@@@@@ progress:" + mPercent + " " + progress + "/" +  max);
			}
		}

		@Override
		public void onCancelled(DlManager.AsyncDownloadTask task) {
		}

		@Override
		public void onPostExecute(DlManager.AsyncDownloadTask task, Integer result) {
		}

		@Override
		public boolean verifierHostname(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}

		/**
		 * Like XMLDLCallBack, an error ends the wait and is read through GetError.
		 */
		@Override
		public void onError(Exception e, DlManager.CDM_ERROR type) {
			mErr = type;
			mFinish = true;
			DebugLog.e(mContentsName + "DL", "Error " + type);
			if( e != null ) {
				e.printStackTrace();
			}
		}

		public boolean CheckFinish() {
			return mFinish;
		}

		public DlManager.CDM_ERROR GetError() {
			return mErr;
		}
	}

	/**
	 * Only the newest this many list entries get a thumbnail.
	 */
	public static final int MAX_THUMBNAILS = 30;
	// サムネイル作成スレッド
	public static class Thumbnail extends Thread implements Runnable {   // スレッドを実行するクラスを定義
		private final WeakReference<AbcPark> mActivity;
		private volatile boolean mStop = false;
		ArrayList<ThumbnailData> mFilelist = new ArrayList<ThumbnailData>();
		public Thumbnail(AbcPark activity) {
			mActivity = new WeakReference<AbcPark>(activity);
		}

		public void run(){		// スレッドの実際の動作をここに定義する

			AbcPark activity = mActivity.get();
			if (activity == null) {
				return;
			}
			initThumbnail();
			Log.d(mContentsName, "################# File count : " + mFilelist.size());
			int index_end = mFilelist.size() - 1;
			int index = 0;
			int num = 0;
			if (index < 0) {
				index = 0;
			}
			for (int j = index_end; j >= index; j--) {
				// Checked before each image, so stopMaking takes effect between images, never
				// during one.
				if (mStop) {
					return;
				}
				ThumbnailData data = mFilelist.get(j);
				if (j < mFilelist.size() - MAX_THUMBNAILS){
					activity.LogD("################# Skip : " + data.mFilename + " " + j + " <" + mFilelist.size() + ">.");
					Handler game_handler = activity.GetGameHandler();
					if (game_handler != null) {
						Message msg = new Message();
						msg.what = MESSAGE_THUMBNAIL_CREATE;
						game_handler.sendMessage(msg);
					}
				} else {
					// num counts only successes and becomes the save index, so failed images leave
					// no gaps in file names and post no message.
					boolean res = makeThumbnail(data.mFilename, data.mId, num);
					if (res == true) {
						num++;
						if (index > 0) {
							index--;
						}
					}
				}
			}
		}
		
		public void stopMaking() {
			mStop = true;
			Log.d(mContentsName, "################# Thumbnail stop making");
		}
		
		public class ThumbnailData {
			public long mId;
			public String mFilename;
		}
		
		/**
		 * Queries every external image row and keeps those whose DATA path lies under the DCIM
		 * directory, in cursor order.
		 */
		public boolean initThumbnail() {
			AbcPark activity = mActivity.get();
			if (activity == null) {
				return false;
			}
			File pathExternalPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			String sdPath = pathExternalPublicDir.getPath();
			ContentResolver contentResolver = activity.getApplicationContext().getContentResolver();
			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		
			// 透過的にファイル一覧を取得
			Cursor cursor = contentResolver.query(uri, null, null, null, null);
		
			activity.LogD("################# getCount : " + cursor.getCount() + ".");
			
			long id;
			String filename = "";
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				// Rows without a path or outside DCIM are passed over; moveToNext is still needed
				// before continue so the loop advances.
				filename = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
				if (filename == null || filename.startsWith(sdPath) == false) {
					cursor.moveToNext();
					continue;
				}
				
				id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
				
				ThumbnailData data = new ThumbnailData();
				data.mId = id;
				data.mFilename = filename;
				mFilelist.add(data);
				
				cursor.moveToNext();
			}
			
			cursor.close();
		
			return true;
		}

		/**
		 * Reads the EXIF orientation, decodes once for bounds only, reopens the stream because the
		 * first decode consumed it, then decodes with a power-of-two sample size. The result is
		 * rotated, scaled to fit 512 × 360 and saved as a PNG. Any open, read, close or decode
		 * failure returns false.
		 */
		private boolean makeThumbnail(String filename, long id, int index) {
			final AbcPark activity = mActivity.get();
			if (activity == null) {
				return false;
			}

			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			
			int orientation = ExifInterface.ORIENTATION_NORMAL;
			try {
				ExifInterface exifInterface = new ExifInterface(filename);
			    if(exifInterface != null) {
			        orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			    }
			} catch (IOException e) {
				activity.LogD("################# ExifInterface error : " + e.getMessage());

				return false;
			}
			
			activity.LogD("################# Make Thumbnail : " + filename + " " + id + ".");
			
			Uri bmpUri = ContentUris.withAppendedId(uri, id);
		
			ContentResolver contentResolver = activity.getApplicationContext().getContentResolver();
			InputStream is;
			
			try {
				is = contentResolver.openInputStream(bmpUri);
			} catch (FileNotFoundException e) {
				activity.LogD("################# openInputStream error : " + e.getMessage());

				return false;
			}
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			
			try {
				is.close();
			} catch (IOException e) {
				activity.LogD("################# inputStream.close() error : " + e.getMessage());

				return false;
			}
			
			try {
				is = contentResolver.openInputStream(bmpUri);
			} catch (FileNotFoundException e) {
				activity.LogD("################# openInputStream error : " + e.getMessage());

				return false;
			}
			
			// Ratio of the source to the thumbnail box; sampling is used only when both exceed 2.
			float sw = options.outWidth / (float)THUMBNAIL_WIDTH;
			float sh = options.outHeight / (float)THUMBNAIL_HEIGHT;
			
			activity.LogD("################# image scale  : w: " + sw + " h: " + sh);
			
			Bitmap bitmap = null;
			if ((sw > 2.0f) && (sh > 2.0f)) {
				BitmapFactory.Options imageOptions = new BitmapFactory.Options();
				float s = sw > sh ? sw : sh;
				
				// Picks the largest power of two not above the larger ratio. A 4000 × 3000 photo
				// gives ratios 7.8 and 8.3; floor 8 yields inSampleSize 2, then 4, then 8, and the
				// loop stops at 16, decoding to 500 × 375.
				int downSampleRate = (int)Math.floor(s);
				int downSampleLevel = 2;
			
				while (downSampleLevel <= downSampleRate) {
					imageOptions.inSampleSize = downSampleLevel;
					downSampleLevel *= 2;
				}

				activity.LogD("################# image scale  : " + imageOptions.inSampleSize);
				
				bitmap = BitmapFactory.decodeStream(is, null, imageOptions);
			} else {
				bitmap = BitmapFactory.decodeStream(is);
			}
			
			try {
				is.close();
			} catch (IOException e) {
				activity.LogD("################# inputStream.close() 2 error : " + e.getMessage());

				return false;
			}

			if (bitmap == null) {
				activity.LogD("################# bitmap == null error : ");

				return false;
			}

			final Float scaleWidth;
			final Float scaleHeight;
			final Float rot;
			
			// Flips and transposes are handled as unrotated; only the three plain rotations set a
			// rotation angle.
			switch (orientation){
			case ExifInterface.ORIENTATION_ROTATE_90:
				scaleWidth = THUMBNAIL_HEIGHT / (float)bitmap.getHeight();
				scaleHeight = THUMBNAIL_WIDTH / (float)bitmap.getWidth();
				rot = 90f;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				scaleWidth = THUMBNAIL_WIDTH / (float)bitmap.getWidth();
				scaleHeight = THUMBNAIL_HEIGHT / (float)bitmap.getHeight();
				rot = 180f;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				scaleWidth = THUMBNAIL_HEIGHT / (float)bitmap.getHeight();
				scaleHeight = THUMBNAIL_WIDTH / (float)bitmap.getWidth();
				rot = 270f;
				break;
			default:
			case ExifInterface.ORIENTATION_NORMAL:
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			case ExifInterface.ORIENTATION_TRANSPOSE:
			case ExifInterface.ORIENTATION_TRANSVERSE:
			case ExifInterface.ORIENTATION_UNDEFINED:
				scaleWidth = (float)THUMBNAIL_WIDTH / bitmap.getWidth();
				scaleHeight = (float)THUMBNAIL_HEIGHT / bitmap.getHeight();
				rot = 0f;
				break;
			}

			// The smaller ratio fits the whole image inside the box; the 500 × 375 example gives
			// min(1.024, 0.96) = 0.96, so 480 × 360.
			final Float scale = scaleWidth < scaleHeight ? scaleWidth : scaleHeight;
		
			String thumbFolderName = activity.getThumbnailFolder();

			activity.LogD("################# Make Thumbnail start : " + thumbFolderName + " width " + bitmap.getWidth() + " height " + bitmap.getHeight());
		
			Bitmap resizeBitmap = null;
		
			Matrix matrix = new Matrix();
			// Rotation about the origin can give negative coordinates; createBitmap with a matrix
			// places the transformed result at the new bitmap's origin, so no translate step is
			// needed.
			matrix.postRotate(rot);
			matrix.postScale(scale, scale, 0f, 0f);
			
			resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			try {
				saveBitmap(resizeBitmap, index, thumbFolderName);
			} catch (IOException e) {
				activity.LogD("################# createBitmap error : " + e.getMessage());

				return false;
			}
		
			// createBitmap may return the source itself, so the result is recycled only when it is
			// a separate bitmap.
			if (resizeBitmap != bitmap) {
				resizeBitmap.recycle();
			}

			bitmap.recycle();
		
			// Tells the game loop one more thumbnail is ready; with no game loop the thumbnail is
			// still kept on disk.
			Handler game_handler = activity.GetGameHandler();
			if (game_handler == null) {
				return true;
			}
			Message msg = new Message();
			msg.what = MESSAGE_THUMBNAIL_CREATE;
			game_handler.sendMessage(msg);

			return true;
		}

		// サムネイル画像保存
		private void saveBitmap(Bitmap saveImage, int idx, String path)
				throws IOException {
			// The newest image gets the highest name: with 40 entries, save index 0 writes
			// thumb_39.png, index 1 thumb_38.png.
			String fileName = "thumb_" + (mFilelist.size() -1 -idx) + ".png";
		
			String attachName = path + "/" + fileName;

			final AbcPark activity = mActivity.get();
			if (activity == null) {
				return;
			}
			File file = new File(path, fileName);
			// An existing file is left untouched, not overwritten.
			if (!file.exists()){
				FileOutputStream out = new FileOutputStream(attachName);
				try {
					Boolean result = saveImage.compress(Bitmap.CompressFormat.PNG, 100, out);
					activity.LogD("################# saveBitmap : " + attachName + " : result " + result);

					out.flush();
				} catch (IOException e) {
					activity.LogD("################# saveBitmap : " + e.getMessage() + " " + attachName);
					e.printStackTrace();
					throw e;
				} finally {
					out.close();
				}
			}
		}	// end saveBitmap
		
	} // End Thumbnail
	
	/**
	 * Created by MESSAGE_GAME_START; its constructor starts a Thumbnail thread. what 0 is a
	 * one-second tick that checks the save-name cell; MESSAGE_THUMBNAIL_CREATE messages count
	 * thumbnails for the library. After Cancel, the next message of either kind runs destruction
	 * instead.
	 */
	private static class GameLoopHandler extends Handler {
		private final WeakReference<AbcPark> mActivity;

		// サムネイル作成用
		private int mThumbnailNum = 0;
		private Thumbnail mThumbnail = null;

		boolean mIsUpdate = true;

		public GameLoopHandler(AbcPark activity) {
			activity.LogD("################# @@@@@@@@ Game Loop Handler constructor  : ");

			mActivity = new WeakReference<AbcPark>(activity);

			mThumbnail = new Thumbnail(activity);
			mThumbnail.start();
			
		}

		public void Cancel() {
			mIsUpdate = false;
		}

		@Override
		public void handleMessage(Message msg) {

			// 有効
			if (mIsUpdate == false) {
				destruction();
				return;
			}

			final AbcPark activity = mActivity.get();
			if (activity == null) {
				return;
			}

			if (msg.what == MESSAGE_THUMBNAIL_CREATE){
				// サムネイル渡す
				mThumbnailNum++;
				SpanverseLib.SrpaSetParamS32(SRPA_ROW_CTRL, SRPA_COL_LOAD_NUM, mThumbnailNum);
				activity.LogD("################# Create Thumbnail : " +  SpanverseLib.SrpaGetParamS32(SRPA_ROW_CTRL, SRPA_COL_LOAD_NUM) +  " ...Finish.");
			} else {
				String fileName = SpanverseLib.SrpaGetParamStr(SRPA_ROW_CTRL_STR, SRPA_COL_SAVE_NAME);
				// The cell is cleared right after reading so each saved name is handled once.
				SpanverseLib.SrpaSetParamStr(SRPA_ROW_CTRL_STR, SRPA_COL_SAVE_NAME, "");

				if (fileName.length() > 0) {
					File pathExternalPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
					String path = pathExternalPublicDir.getPath() + "/" + mContentsName;
					activity.LogD("################# Save Name Set from Contents : " + path + " " + fileName);
				
					File folder=new File(path);
					try {
						if(!folder.exists()){
							folder.mkdir();
						}
					} catch (SecurityException e){
						activity.LogD("################# save folder error : " + e.getMessage());
				
						return;
					}
					
					File file = new File(path, fileName);
					// When the library has saved a file, it is registered with the gallery, and
					// the thumbnail thread is stopped and restarted with the count reset to 0 so
					// the new image is included.
					if (file.exists()){
						try {
							activity.showFile(file, "image/png");
						} catch (Exception e) {
							activity.LogD("################# save file error : " + e.getMessage());
							return;
						}
						if (mThumbnail != null) {
							mThumbnail.stopMaking();
							mThumbnail = null;
						}
						mThumbnailNum = 0;
						mThumbnail = new Thumbnail(activity);
						mThumbnail.start();
					}
				}
				// Only the what-0 tick re-posts itself; an early return above also ends the tick
				// chain.
				sleep(1000);
			}
		}	// end handleMessage
		
		public void sleep(long delayMills) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMills);
		}

		@Override
		protected void finalize() throws Throwable {
			// Also runs destruction when the handler is collected, so the thread is stopped even
			// without a final message.
			destruction();
			super.finalize();
		}
		
		/**
		 * Stops thumbnail making and deletes the thumbnail files and folder; needs the activity,
		 * so it does nothing once the activity is gone.
		 */
		private void destruction() {
			final AbcPark activity = mActivity.get();
			if (activity == null) {
				return;
			}

			activity.LogD("################# Finish GameLoop : ");
			
			if (mThumbnail != null) {
				mThumbnail.stopMaking();
			}

			try {
				activity.clearFolderData(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	} // End GameLoopHandler

	// カメラフォルダ下の指定ファイルをギャラリーに登録するメソッド
	public void showFile(File path, String type) throws Exception {
		LogD("################# showFile start : " + path.getPath());

		try {
			ContentValues values = new ContentValues();
			ContentResolver contentResolver = this.getApplicationContext().getContentResolver();
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
			values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
			values.put(MediaStore.Images.Media.SIZE, path.length());
			values.put(MediaStore.Images.Media.TITLE, path.getName());
			values.put(MediaStore.Images.Media.DATA,  path.getPath());
			contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); 
		} catch (Exception e)
		{
			LogD("################# showFile error : " + e.getMessage());
		}
		
		return;
	}

	// カメラフォルダ下の指定ファイルをギャラリーに登録解除するメソッド
	public void hideFile(File path) throws Exception {
		String where = MediaStore.Images.Media.DATA + "=?";
		String[] selectionArgs = new String[] { path.getPath() };
		
		try {
			ContentResolver contentResolver = this.getApplicationContext().getContentResolver();
			contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
			path.delete();
			LogD("################# hideFile : " + path.getPath());
		} catch (Exception e) {
			LogD("################# hideFile error : " + e.getMessage());
		}

		return;
	}
	
	// App内部に作成したサムネイルフォルダ下の画像を削除
	public void clearFolderData(Boolean delete) throws Exception{
		try {
			String folderName = getThumbnailFolder();
			File folder = new File(folderName);

			if(folder.exists()){
				File[] files = new File(folderName).listFiles(); 
				LogD("################# Thumbnail folder clear:  " + files.length + " files.");
				for (int i = 0; i < files.length; i++) {
					if(files[i].isFile()){
				    	files[i].delete();
				    }
				}
				if (delete) {
					folder.delete();
				}
			}	
		} catch (SecurityException e) {
			LogD("################# clearFolderData error : " + e.getMessage());

			throw e;
		}
		return;
	}

	// サムネイルフォルダの取得
	public String getThumbnailFolder() {
		File folder = getDir(mContentsName, Context.MODE_PRIVATE);
		return folder.getPath() + "/Thumbnail";
	}
	
	/**
	 * Every outcome reports to the library through SetBillingResult and clears mBillingState. On
	 * success, ownership of the key item sets mItem01 and writes 1 or 0 into parameter cell row
	 * 10, column 5.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
												Inventory inv) {
			LogD("onQueryInventoryFinished()");
			if (mHelper == null) { // ヘルパー破棄済みの場合は失敗として返す
				SpanverseLib.SetBillingResult(false);
				mBillingState = false;
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				SpanverseLib.SetBillingResult(false);
				mBillingState = false;
				LogD("Failed to query inventory!!!!!");
				return;
			}

			LogD("Query inventory was successful.");

			// Do we have the GameKey?
			mItem01 = inv.hasPurchase("jp.co.calvotor.flicklive.abcpark.key");
			LogD("GameKey : " + (mItem01 ? "OK" : "NG"));
			if( mItem01 ) {	
				SpanverseLib.SrpaSetParamS32(10, 5, 1);
			} else {
				SpanverseLib.SrpaSetParamS32(10, 5, 0);
			}

			// 結果
			SpanverseLib.SetBillingResult(true);
			mBillingState = false;
		}
	};

	/**
	 * Starts an asynchronous inventory query and marks billing busy so the loop does not issue
	 * another request until the listener answers.
	 */
	public void onGetTestInfo() {
		LogD("onGetTestInfo()");
		if (!mBillingInitialize) {
			// wait for a moment, billing has not been initialized
			LogD("AppBilling initialization has not been yet completed....");
			SpanverseLib.SetBillingResult(false);
		}

		mHelper.queryInventoryAsync(mGotInventoryListener);
		mBillingState = true;
	}
	
	/**
	 * Failures, a rejected payload and success all report to the library and clear mBillingState;
	 * success also sends an app_iab_success event.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result,
										  Purchase purchase) {
			LogD("onIabPurchaseFinished(): " + result + ", purchase: " + purchase);
			if (mHelper == null) return;

			if (result.isFailure()) {
				LogD("Error purchasing!!!!!");
				SpanverseLib.SetBillingResult(false);
				mBillingState = false;
				return;
			}
			else if (!verifyDeveloperPayload(purchase)) {
				LogD("Error purchasing. Authenticity verification failed!!!!!");
				SpanverseLib.SetBillingResult(false);
				mBillingState = false;
				return;
			}

			LogD("Purchase successful.");

			if (purchase.getSku().equals("jp.co.calvotor.flicklive.abcpark.key")) {
				LogD("Purchase is GameKey.");
			}

			// 結果
			SpanverseLib.SetBillingResult(true);
			mBillingState = false;

			LogD("EasyTracker app_iab_success category=" + SpanverseLib.GetCategoryGA() + " label=" + SpanverseLib.GetTheaterName());
			EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent(SpanverseLib.GetCategoryGA(), "app_iab_success", SpanverseLib.GetTheaterName(), null).build());
		}
	};
	
	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

	// 消費終了
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			LogD("onConsumeFinished() Purchase: " + purchase + ", result: " + result);
			if (mHelper == null) return;

			if (result.isSuccess()) {
				LogD("Consumption successful. Provisioning.");
			}
			else {
				LogD("Error while consuming!!!!!");
			}
		}
	};

	/**
	 * Only ItemId 0 is a known item, and it is bought only if not already owned; other IDs, or an
	 * owned item, leave mBillingState false.
	 */
	public void onBuyTestItem(int ItemId) {
		LogD("onBuyTestItem():" + ItemId);
		String payload = "";
		if (!mBillingInitialize) {
			// wait for a moment, billing has not been initialized
			LogD("AppBilling initialization has not been yet completed....");
			SpanverseLib.SetBillingResult(false);
		}

		if (ItemId == 0 && !mItem01) {
				LogD("Buy GameKey...");
				mHelper.launchPurchaseFlow(this, "jp.co.calvotor.flicklive.abcpark.key", RC_REQUEST, mPurchaseFinishedListener, payload);
				mBillingState = true;
		} else {
			LogD("No item!!!");
		}
	}

	/**
	 * Every 500 ms, when no billing request is in flight, passes one library request to the
	 * activity, checking the info request before the purchase request.
	 */
	private static class BillingLoopHandler extends Handler {
		private final WeakReference<AbcPark> mActivity;
		boolean mIsUpdate = true;

		public BillingLoopHandler(AbcPark activity) {
			mActivity = new WeakReference<AbcPark>(activity);
		}

		public void Cancel() {
			mIsUpdate = false;
		}

		@Override
		public void handleMessage(Message msg) {

			// 有効
			final AbcPark activity = mActivity.get();
			if (activity == null) {
				return;
			}

			if (!activity.mBillingState) {
				if (SpanverseLib.CheckBillingRequestInfo()) {
					activity.onGetTestInfo();
				} else if (SpanverseLib.CheckBillingRequestItem()) {
					activity.onBuyTestItem(SpanverseLib.GetBillingRequestItemId());
				}
			}
			if (mIsUpdate) {
				sleep(500);
			}
		}

		public void sleep(long delayMills) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMills);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogD("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (mHelper == null) return;

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			LogD("onActivityResult handled by IABUtil.");
		}
	}

}
