/*
 * A Dialog that closes itself after a set number of seconds. show() posts a dismiss task on the
 * Handler for the set time plus one second, and a countdown task that reposts itself every second
 * while the dialog shows.
 */
package jp.co.calvotor.flicklive.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

public class CustomDialogDelayed extends Dialog {

	private Runnable mRunDismiss;
	private Runnable mRunCountdown;
    /**
     * Created without a Looper argument, so its tasks run on the thread that constructed the
     * dialog.
     */
    private Handler mHandler = new Handler();
    private int mShowTime;
    
    public CustomDialogDelayed(Context context) {
        super(context);
    }
    
    public CustomDialogDelayed(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    public CustomDialogDelayed(Context context, int theme) {
        super(context, theme);
    }

    /**
     * ダイアログの表示時間を設定する。
     * 
     * @param sec 表示時間(秒)
     */
    public void setShowTime(int sec) {
    	// Stored in milliseconds for the Handler delays, so 5 seconds becomes 5000.
    	mShowTime = sec * 1000;
    }
    
    @Override
    public void show() {
    	mRunDismiss = new Runnable() {
			public void run() {
				dismiss();
			}
		};
		
		mRunCountdown = new Runnable() {
			public void run() {
				// Reposts itself, so it runs once per second while the dialog shows.
				if (isShowing()) {
					mHandler.postDelayed(mRunCountdown, 1000);
				}
			}
		};
		
    	// The delay adds one second, so setShowTime(5) closes the dialog 6000 ms after show; with
    	// no time set it closes after 1000 ms.
    	mHandler.postDelayed(mRunDismiss, mShowTime + 1000);
    	mHandler.postDelayed(mRunCountdown, 1000);
    	super.show();
    }
    

}
