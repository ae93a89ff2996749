package jp.co.calvotor.flicklive.ui;

/**
 * ボタン押下時のコールバック
 */
public class CustomDialogOnClickCallbacks implements CustomDialogOnClickCallbacksInterface{

	/**
	 * 閉じるボタン
	 */
	@Override
	public void OnClickClose() {
	}
	
	/**
	 * ポジティブボタン
	 */
	@Override
	public void OnClickPositive() {
	}

	/**
	 * ネガティブボタン
	 */
	@Override
	public void OnClickNegative() {
	}


}
