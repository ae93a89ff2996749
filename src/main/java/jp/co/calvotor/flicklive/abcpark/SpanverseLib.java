/*
 * Java front end for a native engine in the Jniproxy library, holding launcher settings in static
 * fields shared by the whole process. setActivity copies Intent extras and the asset and data
 * paths into those fields. Create then hands the SD-dir flag and server URL to native code and
 * calls CreateSub with the screen size and stored versions; on success it sends the launcher flags
 * and starts playback of mPlayFileName. The remaining native methods carry per-frame updates, AR
 * marker data, touch and key input, web view layout, billing and keyed parameter access.
 * setActivity, and any setters, must run before Create for their values to reach CreateSub.
 */
package jp.co.calvotor.flicklive.abcpark;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Environment;

import jp.co.calvotor.flicklive.util.DebugLog;

public class SpanverseLib {
	static {
		// Runs once when the class is initialised, so every native method below is bound before
		// first use; if the library cannot be loaded, class initialisation fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("Jniproxy");
	};

	//リターンコード
	public static final int RSC_ERROR_OK = 0;
	public static final int RSC_ERROR_DOWNLOAD_VERSION_MISMATCH = 1;
	public static final int RSC_ERROR_ANY = 2;

	//ランチャーより渡されるパラメータ
	private static String mPlayFileDir = null;
	private static String mPlayFileName = null;
	private static AssetManager mAssetMan = null;
	private static boolean mIsBGM = true;
	private static boolean mIsSE = true;
	private static boolean mIsNotice = true;
	private static int mPlayTime = 30;
	private static boolean mIsBilling = false;
	private static String mMailAddress = "";
	private static String mTargetIP = null;
	private static String mRequestAction = null;

	private static String mAssetDir = null;
	private static String mInternalStorageDir = null;
	private static String mGameSrpa = null;
	/**
	 * The numeric values default to 0, as in setActivity; Create passes mDataVersion, mMemorySize
	 * and mServerPV to CreateSub, while ReqSendContents() sends mDownloadVersion.
	 */
	private static int mDownloadVersion = 0;
	private static int mDataVersion = 0;
	private static String mTheaterName = "";
	private static int mMemorySize = 0;
	private static int mServerPV = 0;
	private static String mAppVersion = "";
	private static boolean mIsEnableSDDir = false;
	private static String mServerUrl = "";
	//GA用カテゴリー
	private static String mCategoryGA = "";

	/**
	 * Reads the launcher's Intent, the activity's asset manager and its data directory into the
	 * static fields. Create and the getters only read these fields later, so this method must run
	 * before them.
	 */
	public static void setActivity(Activity act) {
		//ランチャーよりIntentを受け取り、各種フラグを設定
		Intent intent = act.getIntent();
		// Each getBooleanExtra or getIntExtra call falls back to its second argument when the
		// extra is missing, so a bare Intent yields BGM, SE and notices on, billing off and a play
		// time of 30.
		mIsBGM = intent.getBooleanExtra("BGM", true);
		mIsSE = intent.getBooleanExtra("SE", true);
		mIsNotice = intent.getBooleanExtra("PushNotification", true);
		mIsBilling = intent.getBooleanExtra("InAppPurchase", false);
		mPlayTime = intent.getIntExtra("PlayTime", 30);
		// The mail address is not taken from the Intent; only SetLauncherParams replaces this
		// value.
		mMailAddress = "invalid";
		// getStringExtra returns null for a missing extra, so TargetIP, TheaterName and AppVersion
		// can become null here, replacing the empty-string defaults of the last two.
		mTargetIP = intent.getStringExtra("TargetIP");
		mDownloadVersion = intent.getIntExtra("DownloadVersion", 0);
		mDataVersion = intent.getIntExtra("ExecDataVersion", 0);
		mTheaterName = intent.getStringExtra("TheaterName");
		mMemorySize = intent.getIntExtra("MemorySize", 0);
		mServerPV = intent.getIntExtra("ServerPV", 0);
		mAppVersion = intent.getStringExtra("AppVersion");
		mIsEnableSDDir = intent.getBooleanExtra("EnableSDDir", false);

		// A missing ServerURL falls back to an empty string, so Create passes a non-null URL to
		// SetServerURLFromLauncher.
		if(intent.getStringExtra("ServerURL") != null) {
			mServerUrl = intent.getStringExtra("ServerURL");
		} else {
			mServerUrl = "";
		}


		DebugLog.d("setActivity()", "ExecDataVersion=" + mDownloadVersion);
		DebugLog.d("setActivity()", "ExecDataVersion=" + mDataVersion);
		DebugLog.d("setActivity()", "TheaterName=" + mTheaterName);
		DebugLog.d("setActivity()", "MemorySize=" + mMemorySize);
		DebugLog.d("setActivity()", "EnableSDDir=" + mIsEnableSDDir);


		//各種フォルダパスを取得
		act.getFilesDir();
		mAssetMan = act.getAssets();
		// A file URL into the APK's assets under contents; Create passes it to CreateSub as the
		// asset directory.
		mAssetDir = "file:///android_asset/contents";


		// The app's private data directory, used by ReqSendContents() as the application path.
		mInternalStorageDir = act.getApplicationInfo().dataDir;



	}


	public static String GetTarget() {
		return mTargetIP;
	}

	public static String GetTheaterName() {
		return mTheaterName;
	}

	public static void SetPlayFileDir(String filedir) {
		mPlayFileDir = filedir;
	}

	public static String GetRequestAction() {
		return mRequestAction;
	}

	public static String GetAppVersion() {
		return mAppVersion;
	}

	/**
	 * Stores the given manager in place of the one setActivity took; the one held when Create runs
	 * goes to CreateSub.
	 */
	public static void GetAssetsManager(AssetManager assetman){
		mAssetMan = assetman;
	}

	public static void SetGameSrpa(String param) {
		mGameSrpa = param;
	}

	public static void SetPlayFileName(String param) {
		mPlayFileName = param;
	}

	public static String GetServerURLFromLauncher() {
		return mServerUrl;
	}



	/**
	 * ランチャーで設定されたパラメータをセットする
	 */
	public static void SetLauncherParams(boolean bgm, boolean se, boolean nt, int pt, boolean ib,
			String ma) {
		// Overwrites the flags setActivity read; they reach native code when Create calls
		// SetLauncherParam after a successful CreateSub. A null ma makes that later
		// mMailAddress.toString() call throw NullPointerException.
		mIsBGM = bgm;
		mIsSE = se;
		mIsNotice = nt;
		mPlayTime = pt;
		mIsBilling = ib;
		mMailAddress = ma;

	}

	/**
	 * Returns CreateSub's result. The SD-dir flag and server URL are sent before CreateSub
	 * whatever its outcome, and the external storage path is passed as the file directory.
	 */
	public static boolean Create(int contextType,  int scrW, int scrH, String inputLocale) {
		boolean result = true;
		DebugLog.d("Create()", "ExecDataVersion=" + mDataVersion);


		SetEnableSDDir(mIsEnableSDDir);
		SetServerURLFromLauncher(mServerUrl);

		result = CreateSub(
				// request OpenGL context type
				contextType,
				// memory card location
				Environment.getExternalStorageDirectory().toString(),
				mAssetDir,
				scrW,
				scrH,
				inputLocale,
				mAssetMan,
				mDataVersion,
				mMemorySize,
				mServerPV
				);

		// Launcher flags and playback start only once creation has succeeded. The file plays once
		// with looping off, and its name is the one from SetPlayFileName, or null if that was
		// never called.
		if (result) {

			SetLauncherParam(mIsBGM,
				mIsSE,
				mIsNotice,
				mPlayTime,
				mIsBilling,
				mMailAddress.toString());
			PlayFromFile(mPlayFileName, false);
		}
		return result;
	}

	native private static boolean SwitchToGame(
			String execdata,
			String srpa,
			String scenario
	);


	///////////////////////
	// ダウンロード版用関数群

	//ゲーム側よりコンテンツを送ってくれるようリクエストする
	native public static int ReqSendContents(
			String apppath,
			int downloadVersion
	);

	/**
	 * Convenience form that supplies the stored data directory and the DownloadVersion extra, so
	 * setActivity must have run first.
	 */
	static int ReqSendContents() {
		return ReqSendContents(mInternalStorageDir, mDownloadVersion);
	}

	//画面サイズを変更する関数
	native public static boolean Resize(
			int width,
			int height
	);

	/**
	 * Keyed parameter access: each getter and setter pairs a footprint and a key with a string,
	 * float or int value.
	 */
	native public static boolean SrpaSetParamStr(
		int iFootprint,
		int iKey,
		String strValue
	);

	native public static boolean SetBillingResult(
		boolean billingResult
	);

	native public static String SrpaGetParamStr(
		int iFootprint,
		int iKey
	);

	native public static boolean StartGameContents(
		String szSrpa,
		String szFileList
	);

	native public static int GetBillingRequestItemId();

	public native static boolean DidUseTheater();

	//////////////////////

	native public static int GetErrorCode();

	native public static boolean GetARSw();

	native public static float GetFrameSizeW();

	native public static float GetFrameSizeH();

	native public static String GetCategoryGA();

	native public static boolean CheckBillingRequestInfo();

	native public static boolean CheckBillingRequestItem();

	native public static String GetPublicKey();
	native public static boolean SetLauncherParam(
			boolean bgm,
			boolean se,
			boolean notice,
			int timelimit,
			boolean isbilling,
			String mailaddress
			);

	native public static boolean SrpaSetParamF32(
	int iFootprint,
	int iKey,
	float fltValue
	);

	native public static float SrpaGetParamF32(
	int iFootprint,
	int iKey
	);
	native public static int SrpaGetParamS32(
	int iFootprint,
	int iKey
	);
	native public static boolean SrpaSetParamS32(
	int iFootprint,
	int iKey,
	int iValue
	);
	native public static boolean CheckBusySendContents();
	native public static boolean CheckEnableSDDir();

	native private static boolean CreateSub(
		int contextType,
		String filedir,
		String assetdir,
		int scrW,
		int scrH,
		String inputLocale,
		AssetManager assetman,
		int executeDataVersion,
		int memorysize,
		int serverpv
	);
	/**
	 * Create calls these two with the launcher values just before CreateSub; they are public so
	 * they can also be set directly.
	 */
	native public static boolean SetEnableSDDir(boolean enable);
	native public static boolean SetServerURLFromLauncher(String serverURL);
	native private static boolean PlayFromFile(
		String filename,
		boolean loop
	);
	native public static void Finalize();

	native public static boolean IsCreated();

	/**
	 * Takes whether the marker is detected, then the X and then the Y screen coordinates of its
	 * four corners.
	 */
	native public static boolean ArUpdate2D(
		boolean detected,
		int x0,
		int x1,
		int x2,
		int x3,
		int y0,
		int y1,
		int y2,
		int y3
	);

	/**
	 * Full-pose counterpart to ArUpdate2D, taking position, three rotation values and a vertical
	 * angle as floats.
	 */
	native public static boolean ArUpdate(
	float positionX,
	float positionY,
	float positionZ,
	float rotation0,
	float rotation1,
	float rotation2,
	float angleV
	);

	native public static boolean Update(boolean isAR);

	native public static boolean ReloadResource();
	native public static boolean ResetResource();
	native public static boolean EnableWebReady();
	native public static int GetWebRequest();
	native public static String GetWebURL();
	native public static float GetWebRateMarginLeft();
	native public static float GetWebRateMarginTop();
	native public static float GetWebRateWidth();
	native public static float GetWebRateHeight();
	native public static String GetFileListFileName();
	/**
	 * Gesture and raw touch events are passed as integer x and y coordinates; key events pass only
	 * the key code.
	 */
	native public static boolean OnSingleTap(int x, int y);
	native public static boolean OnDoubleTap(int x, int y);
	native public static boolean OnDown(int x, int y);
	native public static boolean OnLongPress(int x, int y);
	native public static boolean OnShowPress(int x, int y);
	native public static boolean OnScroll(int x, int y);
	native public static boolean OnFling(int x, int y);
	native public static boolean ActionDown(int x, int y);
	native public static boolean ActionMove(int x, int y);
	native public static boolean ActionUp(int x, int y);
	native public static boolean OnKeyDown(int keyCode);
	native public static boolean OnKeyUp(int keyCode);
	native public static boolean FinishRequest();
	native public static boolean Terminate();
	native public static boolean Initialize();
	native public static String GetServerURL();

	native public static boolean IsChangeFrameSize();

}
