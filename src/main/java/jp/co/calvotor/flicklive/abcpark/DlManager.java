/*
 * Downloads a list of files from a base URL into a local directory, or reads each file's
 * Last-Modified time, on an AsyncTask background thread, and reports progress, errors and
 * completion to a DlCallBackBase that is held only weakly. DlManager keeps the connection settings
 * (key store, BASIC credentials, TLS protocol name) and starts one AsyncDownloadTask per run,
 * cancelling the previous task first. A download sends HEAD requests to total the sizes. For each
 * file it then either keeps a local copy whose size matches and whose date is not older than the
 * server's, or fetches it with a GET into a "tmp" file, resuming when possible, then renames the
 * file and stamps it with the server date. Afterwards it checks that each saved file exists and
 * has the expected size. Only the first error is kept: it is reported once and cancels the task,
 * and later request-method, connect and response-code steps then do nothing.
 */
package jp.co.calvotor.flicklive.abcpark;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import jp.co.calvotor.flicklive.util.DebugLog;

/**
 * Instances come only from newInstance. The key store, password, credentials and protocol fields
 * are read by the running task each time it opens a connection, not copied when run is called.
 */
public class DlManager {
	/**
	 * One buffer of this many bytes per task, reused for every read of every file.
	 */
	private static final int BUFF_READ_SIZE = 4096;						//!< Readバッファサイズ
	/**
	 * Applied as both the connect timeout and the read timeout of every connection the task opens.
	 */
	private static final int TIMEOUT_MILLIS = 7000;						//!< タイムアウト（ミリ秒） 7秒(7000msec)
	private static final String mContentsName= "AbcPark";				//!< コンテンツ名(ログ表示用）
	/**
	 * Opened with FileInputStream by setSSL, so a relative name resolves against the process
	 * working directory; used only when the URL is https.
	 */
	private String mKS = "test.ks";										//!< キーストアファイル（https通信用）
	private char[] mKSPASS = "testtest".toCharArray();					//!< キーストアパスワード （https通信用）
	private String mBasicAuthUserId = "userid";							//!< BASIC認証用ユーザーID
	private String mBasicAuthPassword = "password";						//!< BASIC認証用パスワード
	private String mSecureSocketProtocol = "TLS";						//!< SSLConnection時のプロトコル名
	
	/**
	 * NON means no error. A task stores only the first non-NON value passed to setError, and
	 * storing it cancels the task.
	 */
	public static enum CDM_ERROR {
		NON,
		IO,
		MALFORMED_URL,
		PROTOCOL,
		HTTP_CODE,
		ANY,
		NO_ONLINE,
		HTTP_NOT_FOUND,
		TIMEOUT,
		NO_SUCH_ALGORITHM,
		KEY_STORE,
		KEY_MANAGEMENT,
		UNRECOVERABLE_KEY,
		UNAUTHORIZED,
	};
	
	/**
	 * Chooses whether doInBackground runs execDownload or execGetTimeStamp.
	 */
	public static enum EXEC_TYPE {
		EXEC_TYPE_DOWNLOAD,
		EXEC_TYPE_TIMESTAMP,
	};
	
	/**
	 * Passed to each new task by run, so a change made with setCallBacks reaches only tasks
	 * started later.
	 */
	private  DlCallBackBase	mCallbacks = null;
	/**
	 * Written by the task through setStatus: false from task construction, true only after
	 * execDownload has checked every file.
	 */
	private boolean mIsComplete = false;
	/**
	 * Once set to true it stays true, and each connection then installs a process-wide
	 * Authenticator.
	 */
	private boolean mIsBasicAuthentication = false;						//!<BASIC認証使用の有無
	
	// コンストラクタ
	private DlManager(DlCallBackBase Callbacks) {
		mCallbacks = Callbacks;
	}
	
	public static DlManager newInstance(DlCallBackBase Callbacks) {
		return new DlManager(Callbacks);
	}
	
	/**
	 * Writes JVM-wide system properties, so the change reaches every instance in the process and
	 * not just one.
	 */
	public static void setProxy(final String host , final String port) {
		System.setProperty("proxySet", "true");
		System.setProperty("proxyHost", host);
		System.setProperty("proxyPort", port);
	}
	
	/**
	 * ダウンロードを完了しているかチェックする
	 * 
	 */
	public boolean isComplete() {
		return this.mIsComplete;
	}
	
	/**
	 * ダウンロードの完了状態を更新する
	 */
	private void setStatus(boolean is_complete) {
		this.mIsComplete = is_complete;
	}

	/**
	 * Callback変更
	 */
	public void setCallBacks(DlCallBackBase callbacks){
		mCallbacks = callbacks;
	}
	
	/**
	 * キーストアファイル名設定
	 */
	public void setKeyStore(String ks){
		mKS = ks;
	}
	
	/**
	 * キーストアパスワード設定
	 */
	public void setKeyStorePassword(String password){
		mKSPASS = password.toCharArray();
	}
	
	/**
	 * BASIC認証 設定
	 */
	public void setBasicAuthentication(String userid , String password) {
		mBasicAuthUserId = userid;
		mBasicAuthPassword = password;
		mIsBasicAuthentication = true;
	}
	
	/**
	 * SSLConnection時のプロトコル名 設定
	 */
	public void setSecureSocketProtocolName(String protocol_name) {
		mSecureSocketProtocol = protocol_name;
	}
	
	AsyncDownloadTask mTask = null;

	/**
	 * 処理を開始する（実行中の処理はキャンセルする）
	 */
	public void run(EXEC_TYPE type , String url , String[] files , String dir) {
		// The old task is cancelled and dropped, so its error and date list can no longer be read
		// through this manager. AsyncTask.execute has to be called on the UI thread; the 0
		// argument is only forwarded to the callback.
		if(mTask != null) cancel();
		mTask = new AsyncDownloadTask(type , url, files , dir , mCallbacks);
		mTask.execute(0);
	}
	/**
	 * After this, CheckFinish returns true, GetError returns NON and GetDateList returns null
	 * until run is called again.
	 */
	public void cancel(){
		if(mTask != null){
			mTask.cancel(true);
			mTask = null;
		}
	}
	
	/**
	 * Returns true when no task exists; otherwise returns the task flag, which is set on each exit
	 * path of doInBackground.
	 */
	public boolean CheckFinish() {
		boolean ret = true;
		if(mTask != null) {
			ret = mTask.CheckFinish();
		}
		return ret;
	}
	
	public CDM_ERROR GetError() {
		CDM_ERROR ret = CDM_ERROR.NON;
		if(mTask != null) {
			ret = mTask.GetError();
		}
		return ret;
	}
	
	/**
	 * Hands out the task's own array, which the background thread fills in; an entry stays null
	 * until its HEAD succeeds.
	 */
	public Date[] GetDateList() {
		return mTask != null ? mTask.GetDateList() : null;
	}
	
	/**
	 * Progress values are (total bytes, bytes of finished files, bytes of current file); the
	 * result is always 0.
	 */
	public class AsyncDownloadTask extends AsyncTask<Integer, Integer, Integer> {
		private EXEC_TYPE mType = EXEC_TYPE.EXEC_TYPE_DOWNLOAD;
		private String  mDownloadFileUrl = "http://localhost/";			//!< ダウンロードファイルURL
		/**
		 * Filled from HEAD Content-Length in calcFileSize, compared with the local files in
		 * checkFile and the final check, and released in onPostExecute.
		 */
		private Integer []mFileSize = null;									//!< 各ダウンロードファイルサイズ
		/**
		 * Code-wise, mFileSizeCount counts bytes of the file currently being handled and
		 * mTotalFileSizeCount adds up the bytes of files already counted as done.
		 */
		private Integer mFileSizeCount = 0;									//!< ダウンロードサイズ
		private Integer mTotalFileSize = 0;									//!< 全ダウンロードサイズ
		private Integer mTotalFileSizeCount = 0;							//!< 現在ファイルダウンロードサイズ（全ダウンロードサイズに対して）
		private String[]mSrcFiles = null;									//!< ダウンロードファイル（相対パス）
		private String  mDstDir = "";										//!< 保存先
		private boolean mIsHttps = true;									//!< HTTPS通信判定
		private boolean []mIsDownloadFile = null;							//!< ダウンロードされたファイルの持ちフラグ
		
		private WeakReference<DlCallBackBase> m_Callbacks = null;
		/**
		 * Owned by this task alone, so two tasks never share the buffer.
		 */
		private byte[] buff_read_bytes = new byte[BUFF_READ_SIZE];			//!< ダウンロード時使用Readバッファ

		/**
		 * One slot per requested file, filled only by execGetTimeStamp.
		 */
		private Date[] mDate = null;
		private boolean mIsFinish = false;
		
		private CDM_ERROR mError = CDM_ERROR.NON;
				
		/**
		 * The url is a base: each file path is appended to it as is. A null file list leaves the
		 * per-file arrays null.
		 */
		public AsyncDownloadTask(EXEC_TYPE type ,final String url ,  final String []files , final String dir , DlCallBackBase Callbacks){
			mType = type;
			mDownloadFileUrl = url;
			mSrcFiles = files;
			mDstDir = dir;
			if(mSrcFiles != null){
				int max = mSrcFiles.length;
				mFileSize = new Integer[max];
				mIsDownloadFile = new boolean[max];
				mDate = new java.sql.Date[max];
			}
	
			// Matches "https:" anywhere in the string, not only as a prefix.
			if(url.indexOf("https:") != -1){
				mIsHttps = true;
			}
			else {
				mIsHttps = false;
			}
			
			m_Callbacks = new WeakReference<DlCallBackBase> (Callbacks);
			
			setError(null, CDM_ERROR.NON);
			// Calls the outer setStatus so isComplete reads false while this task runs.
			setStatus(false);
		}
		
    	@Override
    	public void onPreExecute(){
    		// Runs on the UI thread; the callback is skipped when it has already been
    		// garbage-collected.
    		if (m_Callbacks.get() != null ) {
    			m_Callbacks.get().onPreExecute(this);
    		}
    	}
    	
		/**
		 * ダウンロードを行う
		 */
		protected Integer execDownload(Integer... params) {
			mIsFinish = false;
			int max = 0;
			if(mSrcFiles != null){
				max = mSrcFiles.length;
			}

			if (max == 0) {
				// ダウンロードファイル存在なし
				// 即完了を通知
				// With no files, the values {100, 0, 100} reach the callback as 100 of 100, so the
				// callback sees completion at once, on the UI thread like every other progress.
				publishProgress(100 , 0 , 100);
				setStatus(true);
				mIsFinish = true;
				return 0;
			}

			// ダウンロードファイルサイズの情報を取得する
			mTotalFileSize = 0;
			// First pass: one HEAD per file. A negative size is counted as 0 in the total, and any
			// error or cancel stops before downloading starts.
			for (int num = 0; num < max; num++) {
				if(isCancelled() || mError != CDM_ERROR.NON){
					mIsFinish = true;
					return 0;
				}
				// 各ファイルのサイズを合計する
				int tmpsize = calcFileSize(num);
				if(tmpsize < 0){
					tmpsize = 0;
				}
				mTotalFileSize += tmpsize;
				// ダウンロード済みフラグも初期化
				mIsDownloadFile[num] = false;
			}

			// ファイルをダウンロードする
			for (int num = 0; num < max; num++) {
				if (isCancelled() || mError != CDM_ERROR.NON) {
					mIsFinish = true;
					return 0;
				}
				downloadFiles(num);
			}
			// Starts from "complete" and clears it on the first file that was not downloaded, is
			// missing, or differs in size. Example: HEAD reported 1000 and disk holds 900, so IO
			// is set and the file is deleted.
			setStatus(true);
			for (int num = 0; num < max; num++) {
				// ダウンロードされているかどうかをチェック
				if (isCancelled() || !(mIsDownloadFile[num])) {
					setStatus(false);
					break;
				}
				// 保存されたファイルの存在とサイズを確認
				String filename = getFileName(mSrcFiles[num].toString());
				File localfile = new File(mDstDir.toString() + filename);
				if(localfile.exists() == false || mFileSize[num] != localfile.length()){
					if(!localfile.exists()){
						DebugLog.e("", "@@@@@@@ [Error] Download Post Check Error. Not Found File.->" + localfile.getAbsolutePath());
						setError(null, CDM_ERROR.IO);
					}
					else {
						DebugLog.e("", "@@@@@@@ [Error] Download Post Check. Error. Mismatch File Size. ( " + mFileSize[num] + "!=" +localfile.length() + " )->" + localfile.getAbsolutePath());
						setError(null, CDM_ERROR.IO);
						localfile.delete();
					}
					
					setStatus(false);
					break;
				}
			}
			// Runs on the background thread even when the check failed, but not after the early
			// returns above.
			if (m_Callbacks.get() != null ) {
				m_Callbacks.get().doInBackground(this, params);
			}
			mIsFinish = true;
			return 0;
		}
		
		
		
		/**
		 * Stops at the first error; later entries of mDate stay null. Each entry costs one HEAD
		 * request.
		 */
		protected Integer execGetTimeStamp(Integer... params) {
			mIsFinish = false;
			for(int i = 0; i< mSrcFiles.length && mError == CDM_ERROR.NON ;++i) {
				mDate[i] = getFileLastModified(i);
			}
			
			mIsFinish = true;
			return 0;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return mType == EXEC_TYPE.EXEC_TYPE_DOWNLOAD ? execDownload(params) : execGetTimeStamp(params);
		}

		public boolean CheckFinish() {
			return mIsFinish;
		}
		
		/**
		 * ファイルの更新時刻リスト取得
		 * @return 更新時刻のリスト
		 */
		public Date[] GetDateList() {
			return mDate;
		}

		/**
		 * ファイルの更新時刻を指定した番号で取得
		 * @param i ファイル番号
		 * @return 更新時刻
		 */
		public Date GetDate(int i) {
			return mDate[i];
		}
		/**
		 * Merges finished and current bytes. Example: total 3000, finished 1000, current 500, so
		 * the callback gets (3000, 1500). The empty-list case gives (100, 100).
		 */
		@Override
		protected void onProgressUpdate(Integer... integers) {
			if (m_Callbacks.get() != null ) {
				m_Callbacks.get().onProgressUpdate(this,integers[0], integers[1] + integers[2]);
			}		
		}
		@Override
	    protected void onCancelled(){
	        super.onCancelled();
	    }
		/**
		 * AsyncTask calls this only when the task was not cancelled. Since setError cancels, a run
		 * that failed ends in onCancelled instead.
		 */
		@Override
		public void onPostExecute(Integer result) {
			mFileSize = null;
			if (m_Callbacks.get() != null ) {
				m_Callbacks.get().onPostExecute(this,result);
			}
		}
		
		/***************************************************************************
		 * 段取り 
		 ***************************************************************************
		 */
		
		/**
		 * URL作成 
		 */
		private URL createURL(int num) {
			// Plain concatenation, with no separator added between base and file path. A malformed
			// result sets MALFORMED_URL and returns null.
			URL url = null;
			try {
				url = new URL(mDownloadFileUrl + mSrcFiles[num].toString());
			} catch (MalformedURLException e) {
				setError(e, CDM_ERROR.MALFORMED_URL);
			}
			return url;
		}


		/**
		 * SSL設定
		 */
		private void setSSL()
		{
			// Loads the one key store for both client keys and trust anchors with the same
			// password, then replaces the process-wide default hostname verifier and socket
			// factory. It runs again for every https connection, so the key store is reloaded each
			// time.
			try {
				SSLContext ssl_context = SSLContext.getInstance(mSecureSocketProtocol);
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				
				ks.load(new FileInputStream(mKS), mKSPASS);
				
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			    kmf.init(ks, mKSPASS);
			    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			    tmf.init(ks);
			    ssl_context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			    
			    HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier(){
			    	public boolean verify(String arg0, SSLSession arg1) {
			    		// Host names are accepted only when the callback is still alive and
			    		// agrees.
			    		return m_Callbacks.get()==null?false:m_Callbacks.get().verifierHostname(arg0, arg1);
			    	}
			    });
			    HttpsURLConnection.setDefaultSSLSocketFactory(ssl_context.getSocketFactory());

			} catch (NoSuchAlgorithmException e) {
				setError(e, CDM_ERROR.NO_SUCH_ALGORITHM);
			} catch (KeyStoreException e) {
				setError(e, CDM_ERROR.KEY_STORE);
			} catch (CertificateException e) {
				setError(e, CDM_ERROR.KEY_STORE);
			} catch (IOException e) {
				setError(e, CDM_ERROR.IO);
			} catch (UnrecoverableKeyException e) {
				setError(e, CDM_ERROR.UNRECOVERABLE_KEY);
			} catch (KeyManagementException e) {
				setError(e, CDM_ERROR.KEY_MANAGEMENT);
			} catch(Exception e){
				setError(e, CDM_ERROR.ANY);
			}
		}
		
		/**
		 * Proxy取得
		 */
		private Proxy getProxy(URI uri) {
			// Returns the first entry from the default selector that is not a direct connection,
			// or null when all are direct.
			ProxySelector sel = ProxySelector.getDefault();
			List<Proxy> list = sel.select(uri);
			Iterator<Proxy> iterator = list.iterator();
			Proxy item;
			while (iterator.hasNext()) {
				item = iterator.next();
				if (!item.equals(Proxy.NO_PROXY)) {
					return item;
				}
			}
			return null;
		}
		
		/**
		 * HttpURLConnection作成
		 * ※SSL設定含む
		 * @return 正常：HttpsURLConnection or HttpURLConnection
		 * 　　　 異常：null
		 */
		private HttpURLConnection createHttpURLConnection(URL url, int timeoutmillis) {
			
			if (mIsBasicAuthentication) {
				// Process-wide; the credentials are read when a challenge arrives, so later
				// setBasicAuthentication calls take effect.
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(mBasicAuthUserId , mBasicAuthPassword.toCharArray());
						
					}
				});
			}
			
			URI uri = null;
			try {
				uri = url.toURI();
			} catch (URISyntaxException e) {
				setError(e, CDM_ERROR.PROTOCOL);
				return null;
			}
			
			Proxy proxy = getProxy(uri);
			
			HttpURLConnection http_url_connection = null;
			try {
				
				// The https branch opens without the proxy returned by getProxy; only plain http
				// uses it.
				if (mIsHttps) {
					setSSL();
					http_url_connection = (HttpsURLConnection) url.openConnection();
				}
				else if (proxy != null) {
					DebugLog.i("DL" , "Use Proxy:" + proxy.toString());
					http_url_connection = (HttpURLConnection) url.openConnection(proxy);
				}
				else {
					http_url_connection = (HttpURLConnection) url.openConnection();
				}
				// Redirects are not followed, so a 3xx reply ends up as HTTP_CODE in the response
				// check. The empty Accept-Encoding stops transparent compression, so
				// Content-Length matches the bytes written to disk.
				http_url_connection.setInstanceFollowRedirects(false);
				http_url_connection.setUseCaches(false);
				http_url_connection.setRequestProperty("Accept-Encoding", "");
				
				http_url_connection.setConnectTimeout(timeoutmillis);
				http_url_connection.setReadTimeout(timeoutmillis);

			}
			catch(IOException e) {
				setError(e, CDM_ERROR.IO);
			} catch(Exception e){
				setError(e, CDM_ERROR.ANY);
			}
			return http_url_connection;
			
		}
		
		/**
		 * Does nothing once an error is stored, so a chain of calls stops at the first failure.
		 */
		private void HttpUrlConnectionSetRequestMethod(HttpURLConnection connection , String method) {
			if(!IsError()){
				try {
					connection.setRequestMethod(method);
				} catch (ProtocolException e) {
					DebugLog.e(mContentsName,"@@@@@@ [Error] HttpURLConnection setRequestMethod Error !! method :" + method);
					DebugLog.e(mContentsName," -> The method cannot be reset or if the requested method isn't valid for HTTP.");
					setError(e, CDM_ERROR.PROTOCOL);
				}
			}
		}
		
		/**
		 * A socket timeout is reported as TIMEOUT, and any other connect IOException as IO.
		 */
		private void HttpUrlConnectionConnect(HttpURLConnection connection) {
			if(!IsError()){
				try {
					connection.connect();
				} catch (SocketTimeoutException e) {
					DebugLog.e(mContentsName,"@@@@@@ [Error] HttpURLConnection connect Error !!");
					DebugLog.e(mContentsName," -> Signals that a TIMEOUT has occurred on a socket read or accept.");
					setError(e, CDM_ERROR.TIMEOUT);
				} catch (IOException e) {
					DebugLog.e(mContentsName,"@@@@@@ [Error] HttpURLConnection connect Error !!");
					DebugLog.e(mContentsName," -> An error occurs while connecting to the resource.");
					setError(e, CDM_ERROR.IO);
				}
			}
		}
		
		/***************************************************************************
		 * データダウンロード処理 
		 ***************************************************************************
		 */

		/**
		 * レスポンスコード取得＆コードチェック
		 */
		private Integer HttpUrlConnectionGetResponseCode(HttpURLConnection connection) {
			// Returns -1 without a request when an error is already stored. Codes 200 and 206
			// pass; 401, 404 and any other code set UNAUTHORIZED, HTTP_NOT_FOUND or HTTP_CODE, and
			// the raw code is still returned.
			Integer ret_code = -1;
			if (IsError()) {
				return ret_code;
			}
			
			try {
				ret_code = connection.getResponseCode();
				if(ret_code != HttpURLConnection.HTTP_OK && ret_code != HttpURLConnection.HTTP_PARTIAL) {
					if (ret_code == HttpURLConnection.HTTP_UNAUTHORIZED) {
						DebugLog.e(mContentsName,"@@@@@@ [Error] HttpURLConnection Error !! (HTTP_UNAUTHORIZED)");
						DebugLog.e(mContentsName," -> Check UserName or Passward of setBasicAuthentication()");
						DebugLog.e(mContentsName," -> Check ENABLE_BASIC_AUTHENTICATION set false");
						setError(null, CDM_ERROR.UNAUTHORIZED);
					}
					else if (ret_code == HttpURLConnection.HTTP_NOT_FOUND) {
						DebugLog.e(mContentsName,"@@@@@@ [Error] HttpURLConnection Error !! (HTTP_NOT_FOUND) -> " + connection.toString());
						DebugLog.e(mContentsName," -> Check file is uploaded On Server. / Check Path Matches.");
						setError(null, CDM_ERROR.HTTP_NOT_FOUND);
					}
					else{
						DebugLog.e(mContentsName,"@@@@@@ [Error] HttpURLConnection Error !! (UNSUPPORT) ResponseCode: " + ret_code);
						DebugLog.e(mContentsName," ->Please add the program code to the ResponseCode.");
						setError(null, CDM_ERROR.HTTP_CODE);
					}
				}
			} catch (IOException e) {
				DebugLog.e(mContentsName,"@@@@@@ [Error] HttpURLConnection getResponseCode Error !!");
				DebugLog.e(mContentsName," ->  There is an IO error during the retrieval.");
				setError(e, CDM_ERROR.IO);
			}
			return ret_code;
		}
		
		/**
		 * ファイルのサイズを確認
		 */
		private Integer calcFileSize(int num){
			// Stores the size only on a 200 reply; on any other outcome it returns 0 and leaves
			// mFileSize[num] unset.
			Integer ret_size = 0;
			URL url = createURL(num);
			HttpURLConnection http_url_connection = createHttpURLConnection(url,TIMEOUT_MILLIS);
			
			HttpUrlConnectionSetRequestMethod(http_url_connection , "HEAD");
			HttpUrlConnectionConnect(http_url_connection);
			
			Integer ret_code = HttpUrlConnectionGetResponseCode(http_url_connection);
			
			if(ret_code == HttpURLConnection.HTTP_OK) {
			    ret_size = http_url_connection.getContentLength();	//!< ファイルのサイズを取得
			    if(ret_size < 0){
			    	// A missing or negative Content-Length ends the task as CDM_ERROR.ANY.
			    	setError(null, CDM_ERROR.ANY);
			    }
				mFileSize[num] = ret_size;
			}
			if (http_url_connection != null) http_url_connection.disconnect();
			
			return ret_size;
		}

		/**
		 * ファイルの最終変更日時を取得
		 *
		 * @return	Date
		 */
		private java.sql.Date getFileLastModified(int num){
			// Returns null unless the reply is 200. A missing Last-Modified header makes
			// getLastModified return 0, giving the epoch rather than null.
			java.sql.Date ret = null;
			URL url = createURL(num);
			HttpURLConnection http_url_connection = createHttpURLConnection(url,TIMEOUT_MILLIS);
			
			HttpUrlConnectionSetRequestMethod(http_url_connection , "HEAD");
			HttpUrlConnectionConnect(http_url_connection);

			Integer ret_code = HttpUrlConnectionGetResponseCode(http_url_connection);
			
			if(ret_code == HttpURLConnection.HTTP_OK) {
				ret = new java.sql.Date(http_url_connection.getLastModified());
			}
			if (http_url_connection != null) http_url_connection.disconnect();
			
			return ret;
		}
		
		
		/**
		 * ファイルをダウンロードする
		 */
		private void downloadFiles(int num){

			// Either checkFile accepts the local copy, or a tmp file is prepared and fetched,
			// provided preparing it set no error.
			if(checkFile(num) == true){
				mIsDownloadFile[num] = true;
			}
			else {
				File temporary = checkTemporary(num);
				if(mError == CDM_ERROR.NON){
					doDownload(temporary,num);
				}
			}
		}

		/**
		 * Missing file: download. Server size zero or less: keep as is. Size mismatch: delete the
		 * file and its tmp, then download. Same size: keep it when its date is not older than the
		 * server's or the server date is unavailable, otherwise delete and download. Only the
		 * date-checked keep adds to mTotalFileSizeCount.
		 */
		private boolean checkFile(int num){
			String filename = getFileName(mSrcFiles[num].toString());
			File down_file = new File(mDstDir.toString() + filename);
			if(down_file.exists() == false)	{
				return false;
			
			} else if (mFileSize[num] <= 0){
				mFileSizeCount = 0;	//!< ダウンロードサイズ初期化
				return true;
			}

			// ファイルサイズ確認
			int localfilesize = (int) down_file.length();
			if(localfilesize != mFileSize[num]){
				down_file.delete();
				
				// tmpファイル 削除
				File temporary = new File(mDstDir.toString() + filename + "tmp");
				if(temporary.exists()){
					temporary.delete();
				}
				return false;
			}
			// ファイルの更新日時確認
			java.sql.Date datelocal  = new java.sql.Date(down_file.lastModified());
			java.sql.Date dateserver = getFileLastModified(num);
			
			if(dateserver != null){		// サーバーから取得に失敗した場合は処理しない。
				// Equal times count as up to date, which is why doDownload stamps each saved file
				// with the server time.
				if ( datelocal.compareTo(dateserver) >= 0 ) {
					mFileSizeCount = localfilesize;	//!< 現在ファイルダウンロードサイズを設定する
					// Progress is published before the file is added to the running total, so the
					// callback sees finished + this file exactly once.
					publishProgress(mTotalFileSize , mTotalFileSizeCount , mFileSizeCount);
					mTotalFileSizeCount += localfilesize;
					return true;
					
				} else {
					down_file.delete();
		
					// tmpファイル 削除
					File temporary = new File(mDstDir.toString() + filename + "tmp");
					if(temporary.exists()) {
						temporary.delete();
					}
				}
			} else {
				mFileSizeCount = 0;	//!< ダウンロードサイズ初期化
				return true;
			}
			
			return false;
		}
		
		/**
		 * The tmp name is the destination path with "tmp" appended directly; an existing tmp's
		 * length becomes the resume offset.
		 */
		private File checkTemporary(int num){
			
			String filename = getFileName(mSrcFiles[num].toString());
			
			File temporary = new File(mDstDir.toString() + filename + "tmp");
			if(temporary.exists()) {
				//!< tmpがある場合は、次の処理のために tmpサイズ取得
				mFileSizeCount = (int) temporary.length();
			} else  {
				//!< tmpがない場合は、次の処理のために空のテンポラリファイルを作成
				mFileSizeCount = 0;
				try {
					temporary.createNewFile();
				} catch (IOException e) {
					setError(e, CDM_ERROR.IO);
				} catch(Exception e){
					setError(e, CDM_ERROR.ANY);
				}
			}
			return temporary;
		}
		private void doDownload(File temporary , int num){
			boolean is_canceled = false;
			URL url = createURL(num);
			HttpURLConnection http_url_connection = createHttpURLConnection(url , TIMEOUT_MILLIS);
			
			try {
				// Example: 1500 bytes already in tmp send "bytes=1500-".
				if(mFileSizeCount > 0){		// !<ファイルの途中から取得
					http_url_connection.setRequestProperty("Range", "bytes=" + mFileSizeCount + "-");
				}
				
				HttpUrlConnectionSetRequestMethod(http_url_connection , "GET");
				HttpUrlConnectionConnect(http_url_connection);
				
				int code = HttpUrlConnectionGetResponseCode(http_url_connection);
				// HttpUrlConnectionGetResponseCode has already stored its error, and setError
				// keeps the first one, so these calls do not replace it.
				if(code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
					if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
						setError(null, CDM_ERROR.UNAUTHORIZED);
					} else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
						DebugLog.e(mContentsName,"@@@@@@ [Error] HttpURLConnection Error !! (HTTP_NOT_FOUND) -> " + url.toString());
						DebugLog.e(mContentsName," -> Check file is uploaded On Server. / Check Path Matches.");
						setError(null, CDM_ERROR.HTTP_NOT_FOUND);
					} else {
						setError(null, CDM_ERROR.HTTP_CODE);
					}
					return;
				}
						
				// The partial file is appended to only when the response is the requested range
				// (206). Otherwise it is opened in overwrite mode and rewritten from its start, and
				// its byte count starts again from 0.
				boolean is_range_accept = code == HttpURLConnection.HTTP_PARTIAL;
				if (!is_range_accept) mFileSizeCount = 0;
				
				try (InputStream input_stream = new BufferedInputStream(http_url_connection.getInputStream());
					FileOutputStream file_output_stream = new FileOutputStream(temporary,is_range_accept)) {
					int size_read_bytes = input_stream.read(buff_read_bytes);

					// Each chunk is written, counted and published, and cancellation is checked
					// only after the write.
					while (size_read_bytes != -1) {
						
						//!< データ書き込み
						try {
							file_output_stream.write(buff_read_bytes, 0, size_read_bytes);
							
							mFileSizeCount += size_read_bytes;
							publishProgress(mTotalFileSize , mTotalFileSizeCount , mFileSizeCount);
						} catch (IOException e) {
							setError(e, CDM_ERROR.IO);
							break;
						} catch(Exception e){
							setError(e, CDM_ERROR.ANY);
							break;
						}
						
						//!< キャンセルチェック
						if (isCancelled()) {
							is_canceled = true;
							break;
						}
						
						//!< 次を読み込む
						size_read_bytes = input_stream.read(buff_read_bytes);

					}
					file_output_stream.close();
					
					//!< データ・IO系エラー発生時はここに入れなく
					if(mError == CDM_ERROR.NON) mIsDownloadFile[num] = true;
				} catch (SocketTimeoutException e) {
					DebugLog.e(mContentsName,"@@@@@@ [Error] doDownload InputStream::read Error !!");
					DebugLog.e(mContentsName," -> Signals that a TIMEOUT has occurred on a socket read or accept.");
					DebugLog.e(mContentsName," -> Target File:" + temporary.getAbsolutePath());
					setError(e, CDM_ERROR.TIMEOUT);
				} catch (IOException e) {
					DebugLog.e(mContentsName,"@@@@@@ [Error] doDownload InputStream::read Error !!");
					DebugLog.e(mContentsName," -> File read failed." + temporary.getAbsolutePath());
					setError(e, CDM_ERROR.IO);
				} catch(Exception e){
					DebugLog.e(mContentsName,"@@@@@@ [Error] doDownload BufferedInputStream or FileOutputStream Error !!");
					DebugLog.e(mContentsName," -> File read failed." + temporary.getAbsolutePath());
					setError(e, CDM_ERROR.ANY);
				}
			} catch (Exception e) {
				setError(e, CDM_ERROR.ANY);
			} finally {
				// A cancel from outside sets no error, so mIsDownloadFile can be true for a
				// partial file; is_canceled keeps that tmp from being renamed and leaves it for a
				// later resume.
				if (mIsDownloadFile[num] && !is_canceled) {
					
					String filename = getFileName(mSrcFiles[num].toString());
					
					String rename = mDstDir.toString() + filename;
					if (temporary.renameTo(new File(rename))) {
						// The saved file gets the server's Last-Modified time, so on a later run
						// checkFile finds the local date not older than the server's and keeps the
						// file. When that request fails, its error is set and the date is left.
						java.sql.Date svr_date = getFileLastModified(num);
						File temp = new File(rename);
						if (svr_date != null && temp.setLastModified(svr_date.getTime())) {
							java.sql.Date db_date = new java.sql.Date(temp.lastModified());
							DebugLog.d(mContentsName, "@@@@@@@@@@@@@ [Download] DL File:" + rename + " LastModified:" + db_date);
						}
					}

					if(new File(rename).exists()){
						DebugLog.d(mContentsName, "@@@@@@@@@@@@@ [Download] DL SUCCESS!! "  + rename);
					}
					else {
						DebugLog.d(mContentsName, "@@@@@@@@@@@@@ [Download][ERROR] DL FAILED!! " + rename);
					}
					// For a resumed file this count includes the bytes fetched in earlier runs,
					// because the offset started from the tmp length.
					mTotalFileSizeCount += mFileSizeCount;
				}
				if (http_url_connection != null) http_url_connection.disconnect();
			}
			return;
		}
		
		/***************************************************************************
		 * エラー処理 
		 ***************************************************************************
		 */
		private void setError(Exception e , CDM_ERROR error) {
			// First error wins: later calls and NON are ignored. The callback runs on whichever
			// thread sets the error, usually the background one, and cancel(true) makes the loops'
			// isCancelled checks stop the run.
			if(error != CDM_ERROR.NON && mError == CDM_ERROR.NON){
				mError = error;
				if (m_Callbacks.get() != null ) {
					m_Callbacks.get().onError(e, error);
				}
				cancel(true);
			}
		}
		
		public CDM_ERROR GetError() {
			return mError;
		}
		
		public boolean IsError() {
			return mError != CDM_ERROR.NON;
		}
		
		/***************************************************************************
		 * ファイル名処理 
		 ***************************************************************************
		 */
		private String getFileName(String path) {
			// Fewer than three segments gives the last one, otherwise the whole path. Examples:
			// "a/b.dat" and "/b.dat" give "b.dat", while "a/b/c.dat" is returned unchanged.
			String[] words = path.split("/");

			if (words.length < 3) {
				return words[words.length - 1];
			}
			else {
				return path;
			}
		}
	}
}
