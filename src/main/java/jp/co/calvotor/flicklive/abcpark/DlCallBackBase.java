/*
 * Callbacks a download task invokes before start, in background work, on progress as max and
 * current counts, on finish with an Integer result and on cancel, plus error reports with an error
 * code and a TLS hostname check.
 */
package jp.co.calvotor.flicklive.abcpark;

import javax.net.ssl.SSLSession;

public interface DlCallBackBase {
	/**
	 * onPreExecute
	 */
	public void onPreExecute(DlManager.AsyncDownloadTask task);

	/**
	 * doInBackground
	 */
	public void doInBackground(DlManager.AsyncDownloadTask task, Integer... params);

	/**
	 * onProgressUpdate
	 */
	public void onProgressUpdate(DlManager.AsyncDownloadTask task, int max, int progress);

	/**
	 * onPostExecute
	 * 
	 */
	public void onPostExecute(DlManager.AsyncDownloadTask task, Integer result);

	/**
	 * onCancelled
	 * 
	 */
	public void onCancelled(DlManager.AsyncDownloadTask task);

	/**
	 * Error
	 * 
	 * @param e
	 *            Exception
	 */
	public void onError(Exception e, DlManager.CDM_ERROR error);

	/**
	 * verifierHostname
	 * 
	 */
	public boolean verifierHostname(String hostname, SSLSession session);
}
