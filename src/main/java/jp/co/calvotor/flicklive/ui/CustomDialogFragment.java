/*
 * A DialogFragment that shows a title-less, full-screen dialog on a transparent background, with
 * an image and buttons from a layout looked up by name. newInstance stores a display time of 0 in
 * the arguments and makes the fragment non-cancelable. onCreateDialog builds a CustomDialogDelayed
 * when that time is above zero and a plain Dialog otherwise. onCreateView inflates the layout,
 * fills the button fields and wires them, and each click reports to the callbacks object and then
 * dismisses. setImageResourceId takes effect only if called before onCreateView; the callbacks are
 * read at click time.
 */
package jp.co.calvotor.flicklive.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

/**
 * シンプルなダイアログ
 *
 */
public class CustomDialogFragment extends DialogFragment {
	
	/**
	 * ポジティブボタン
	 */
	private Button mButtonPositive = null;  
	/**
	 * ネガティブボタン
	 */
	private Button mButtonNegative = null;
	/**
	 * 閉じる
	 */
	private Button mButtonClose = null;
	/**
	 * ボタンコールバック
	 */
	private CustomDialogOnClickCallbacks mOnClickCallbacks = null;
	/**
	 * 画像リソースID
	 */
	private int mImageResId = 0;
	/**
	 * アクティビティ
	 */
	private Activity mActivity = null; 
	
	/**
	 * コンストラクタ
	 */
	public CustomDialogFragment(Activity activity) {
		// Resource lookups in onCreateDialog and onCreateView go through this activity, while the
		// Dialog itself is built with getActivity().
		mActivity = activity;
	}

	/**
	 * インスタンスを生成する。
	 * 
	 * @param activity アクティビティ
	 * @return CustomDialogFragment
	 */
	public static CustomDialogFragment newInstance(Activity activity) {
		Bundle args = new Bundle();
		//表示される時間（秒で指定）。0の場合、時間制限はない
		args.putInt("time", 0);	
		CustomDialogFragment fragment = new CustomDialogFragment(activity);
		fragment.setArguments(args);
		// With this set, the back key does not close the dialog, so it closes only by a button, a
		// timer or onPause.
		fragment.setCancelable(false);
		return fragment;
	}
	
	/**
	 * ボタンコールバックリスナをセット
	 * 
	 * @param onClickCallbacks ボタンコールバックリスナ
	 */
	public void setOnClickCallbacks(CustomDialogOnClickCallbacks onClickCallbacks) {
		mOnClickCallbacks  = onClickCallbacks;
	}
	/**
	 * 画像リソースIDを設定
	 * 
	 * @param imageResId リソースID
	 */
	public void setImageResourceId(int imageResId) {
		mImageResId = imageResId;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Dismissing on pause means the dialog does not survive leaving the screen and must be
		// shown again on return.
		dismiss();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// With the arguments from newInstance this is 0, which takes the plain Dialog branch
		// below.
		int showTime = getArguments().getInt("time");
		Dialog dialog;
		
		// For example, a time of 3 builds a CustomDialogDelayed that closes itself after 4000 ms.
		if (showTime > 0) {
			CustomDialogDelayed cdialog = new CustomDialogDelayed(getActivity());
			cdialog.setShowTime(showTime);
			dialog = cdialog;			
		} else {
			dialog = new Dialog(getActivity());
		}
		
		//タイトルを表示しない
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		//ウィンドウフラグを設定する
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//背景を設定する
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		//キャンセル
		dialog.setCanceledOnTouchOutside(false);
		
		// The animation style is found by name in the activity's package.
		int id = mActivity.getApplicationContext().getResources().getIdentifier("Animation.CustomDialog", "style", mActivity.getPackageName());
        // getIdentifier returns 0 when no style of that name exists, so the animations are applied
        // only if found, to the dialog made above.
        if(id!=0){
            dialog.getWindow().setWindowAnimations(id);
        }				

		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout, both buttons and the image view are found by resource name in the activity's
		// package, so they must exist under these names; the layout is inflated with no parent.
		View v = mActivity.getLayoutInflater().inflate(getResources().getIdentifier("dialog_custom_image", "layout", mActivity.getPackageName()), null);
		int resid = mActivity.getResources().getIdentifier("positive_button","id", mActivity.getPackageName());
	    // findViewById gives null when the id is not in the layout, and makeButtonListener skips
	    // null buttons.
	    mButtonPositive = v.findViewById(resid);
	    resid = mActivity.getResources().getIdentifier("negative_button","id", mActivity.getPackageName());
		mButtonNegative = v.findViewById(resid);
	    
	    int imgviewId = getResources().getIdentifier("im_imageview", "id", mActivity.getPackageName());
	    ImageView im_view = v.findViewById(imgviewId);
	    // A zero image id means none was set, so the layout's own image stays.
	    if (im_view != null && mImageResId != 0) {
	    	im_view.setImageResource(mImageResId);
	    }
	    
	    // This must run after both button fields are filled above, or the listeners would not be
	    // attached.
	    makeButtonListener();
	    
		return v;
	}
	
	/**
	 * ボタン登録関数
	 */
	private void makeButtonListener(){
		if (mButtonClose != null) {
		    mButtonClose.setOnClickListener(new View.OnClickListener(){		     
		    	public void onClick(View v) {
		    		// The callback is checked at click time and runs before dismiss, so a callback
		    		// set after the dialog shows still fires.
		    		if(mOnClickCallbacks != null){
		    			mOnClickCallbacks.OnClickClose();
		    		}
		    		dismiss();
		    	}
		    });
		}
	    if(mButtonPositive != null){
		    mButtonPositive.setOnClickListener(new View.OnClickListener(){		     
		    	public void onClick(View v) {
		    		if(mOnClickCallbacks != null){
		    			mOnClickCallbacks.OnClickPositive();
		    		}
		    		dismiss();
		    	}
		    });
	    }
	    if(mButtonNegative != null){
	    	mButtonNegative.setOnClickListener(new View.OnClickListener(){		     
		    	public void onClick(View v) {
		    		if(mOnClickCallbacks != null){
		    			mOnClickCallbacks.OnClickNegative();
		    		}
		    		dismiss();
		    	}
		    });		
	    }
	}	
}
