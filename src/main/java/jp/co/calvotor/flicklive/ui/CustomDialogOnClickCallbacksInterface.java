/*
 * Declares the three button callbacks that CustomDialogFragment calls from its click listeners.
 */
package jp.co.calvotor.flicklive.ui;

public interface CustomDialogOnClickCallbacksInterface {
	/**
	 * 閉じるボタン
	 */
	public void OnClickClose();
	
	/**
	 * ポジティブボタン
	 */
	public void OnClickPositive();

	/**
	 * ネガティブボタン
	 */
	public void OnClickNegative();

}
