/*
 * A GLSurfaceView that hosts SpanverseLib. It forwards touch, gesture and key input to the library
 * and runs the library's Create, Resize and per-frame Update on the GL thread. When setARView has
 * supplied a WmViewThread, each frame also feeds the library the tracker's pose and screen points.
 * Update returning false finishes the AbcPark activity with a result code. Both onPause and
 * surfaceDestroyed queue Terminate and Finalize onto the GL thread under the activity's ctrl_lock;
 * surfaceDestroyed also waits on mSyncObject until that work is done. The ar_is_ready flag is set
 * by a handler message and gates starting or stopping the camera.
 */
package jp.co.calvotor.flicklive.abcpark;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import jp.co.calvotor.flicklive.ar.magicfinder.CameraView;
import jp.co.calvotor.flicklive.ar.magicfinder.WmViewThread;

public class SpanverseView extends GLSurfaceView {

	private myRenderer			mRenderer;
	private GestureDetector		mGD;
	/**
	 * onDoubleTap sets this flag and the next onDoubleTapEvent clears it. That way OnDoubleTap
	 * fires once per double tap, with that event's coordinates.
	 */
	private boolean				mDoubleTapFlag = false;
	/**
	 * Set to true after onPauseCallback tears the library down, and cleared on the next
	 * onSurfaceCreated.
	 */
	private boolean				bNeedRestoreProcess = false;
	private AbcPark 			mActivity = null;
	private WmViewThread 		mWmViewThread;
	private CameraView 			mCameraView;
	/**
	 * Set only by wm_view_thread_handler_ on MESSAGE_START_PREVIEW. Until then, changes to the
	 * library's AR switch are not applied to the camera.
	 */
	private boolean 			ar_is_ready = false;
	/**
	 * The last AR switch state applied to the camera. It starts false, so the first true from
	 * GetARSw triggers a start attempt.
	 */
	private boolean 			old_ar_sw;
	public  static final int 	MESSAGE_ERROR = 1;
	public  static final int 	MESSAGE_START_PREVIEW = 2;
	public  static final int 	MESSAGE_COMPLETE_DETECT = 3;


	//--------------------------------------------------------------------------------
	//	Constructor
	//--------------------------------------------------------------------------------
	public SpanverseView(Context context, int r, int g,
	                     int b, int a, int depth, int w, int h
	)
	{
		super(context);

		// The context must be an AbcPark, or this cast throws ClassCastException. Its ctrl_lock
		// guards the library calls made here.
		mActivity = (AbcPark)getContext();

		// Places this GL surface above ordinary SurfaceViews in the same window.
		setZOrderMediaOverlay(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setLongClickable(true);

		mGD = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float x, float y) {
						// Reports the current point e2; the scroll distances are dropped.
						return SpanverseLib.OnScroll((int)e2.getX(),(int)e2.getY());
					}
					public boolean onSingleTapConfirmed(MotionEvent e) {
						return SpanverseLib.OnSingleTap((int)e.getX(),(int)e.getY());
					}
					public boolean onDoubleTap(MotionEvent e) {
						mDoubleTapFlag = true;
						return false;
					}
					public boolean onDoubleTapEvent(MotionEvent e) {
						if(mDoubleTapFlag == true) {
							mDoubleTapFlag = false;
							return SpanverseLib.OnDoubleTap((int)e.getX(),(int)e.getY());
						}
						return false;
					}
					public boolean onDown(MotionEvent e) {
						return SpanverseLib.OnDown((int)e.getX(),(int)e.getY());
					}
					public boolean onFling(MotionEvent e1, MotionEvent e2, float x, float y) {
						// Passes the fling's start point e1; the end point and velocities are
						// dropped.
						return SpanverseLib.OnFling((int)e1.getX(),(int)e1.getY());
					}
					public void onShowPress(MotionEvent e) {
						SpanverseLib.OnShowPress((int)e.getX(),(int)e.getY());
					}
					public void onLongPress(MotionEvent e) {
						SpanverseLib.OnLongPress((int)e.getX(),(int)e.getY());
					}
				});

		// reqGlEsVersion packs the major version in the upper 16 bits, e.g. 0x20000 for ES 2.0. It
		// goes to the renderer and on to SpanverseLib.Create.
		int glesVers = getGLESVersion( context );
		setEGLContextFactory(new ContextFactory(glesVers));
		setEGLConfigChooser(new ConfigChooser(r,g,b,a,depth));
		// Wraps GL so every call is checked for errors and logged.
		setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);

		// translucent display
		if (a > 0) {
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		// The target is read from the library once, here, and passed to every later Create.
		mRenderer = new myRenderer( glesVers, w, h, SpanverseLib.GetTarget() );
		setRenderer(mRenderer);
	}

	// Carmera 用 view Set
	public void setARView( WmViewThread wm, CameraView cv )
	{
		mWmViewThread 	= wm;
		mCameraView 	= cv;
	}

	public Handler.Callback wm_view_thread_handler_ = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_START_PREVIEW:
				ar_is_ready = true;
                break;
            }
            return true;
        }
    };

	public Handler.Callback camera_view_handler_ = new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_ERROR:
					break;
			}
			return true;
		}
	};

	private class ContextFactory implements GLSurfaceView.EGLContextFactory {

		/**
		 * Attribute key for the context client version, which EGL10 does not define as a constant.
		 */
		private final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		public ContextFactory(int glesVers) {
		}

		/**
		 * Asks for an OpenGL ES 2 context that shares no objects with other contexts.
		 */
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
			int[] attr = {
					EGL_CONTEXT_CLIENT_VERSION,
					2,	EGL10.EGL_NONE
			};
			return egl.eglCreateContext(
					display,
					eglConfig,
					EGL10.EGL_NO_CONTEXT,
					attr );
		}

		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}

	/**
	 * Monitor and flag for the handshake between the UI thread in surfaceDestroyed and the
	 * GL-thread teardown.
	 */
	class SyncObject {
		private boolean	mExitFlag;
		SyncObject() {
			mExitFlag	= false;
		}
	};
	private SyncObject mSyncObject = new SyncObject();


	//--------------------------------------------------------------------------------
	//
	//	destroy
	//
	//--------------------------------------------------------------------------------
	@Override
	public void surfaceDestroyed( SurfaceHolder holder )
	{
		synchronized( mSyncObject ) {
			// Reset before queueing, so the wait below cannot see a true left over from an earlier
			// destroy.
			mSyncObject.mExitFlag = false;
		}

		// Teardown runs on the GL thread while its context is current. Terminate holds ctrl_lock,
		// so it cannot overlap onDrawFrame's locked section.
		queueEvent(new Runnable() {
			public void run() {
				synchronized (mActivity.ctrl_lock) {
					SpanverseLib.Terminate();
				}
				SpanverseLib.Finalize();
				synchronized( mSyncObject ) {
					mSyncObject.mExitFlag = true;
					mSyncObject.notifyAll();
				}
			}
		});

		// Blocks the UI thread until the GL thread sets the flag. The loop re-waits after spurious
		// wakeups, and interrupts are swallowed.
		synchronized( mSyncObject ) {
			while( mSyncObject.mExitFlag != true ) {
				try {
					mSyncObject.wait();
				} catch (InterruptedException e) {
					// 睡眠解除
				}
			}
		}

		// The teardown has run above, so only the GL thread is paused here: onPause() would queue
		// a second teardown, which could also find mRenderer already null.
		super.onPause();

		mRenderer	= null;
		// With mGD null, onTouchEvent skips gesture detection.
		mGD			= null;

		super.surfaceDestroyed(holder);
	}

	//--------------------------------------------------------------------------------
	//
	//	Event
	//
	//--------------------------------------------------------------------------------
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		// Returns true if the library consumed the key; otherwise the default view handling runs.
		return (
			(SpanverseLib.OnKeyUp(keyCode)) ? true :
			super.onKeyUp(keyCode, msg) 
		);
	}


	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		return (
			(SpanverseLib.OnKeyDown(keyCode)) ? true :
			super.onKeyDown(keyCode, msg) 
		);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The action is not masked, so pointer-down and pointer-up events carrying pointer-index
		// bits match no case. Raw events are forwarded before, and independently of, gesture
		// detection.
		switch( event.getAction() ) {
		case MotionEvent.ACTION_DOWN:
			SpanverseLib.ActionDown((int)event.getX(),(int)event.getY());
			break;
		case MotionEvent.ACTION_UP:
			SpanverseLib.ActionUp((int)event.getX(),(int)event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			SpanverseLib.ActionMove((int)event.getX(),(int)event.getY());
			break;
		}
		// Consumed if the gesture detector consumed it; otherwise falls back to the default view
		// handling, which includes long-click.
		return (
			((mGD==null)?(false):(mGD.onTouchEvent(event))) ? true :
			super.onTouchEvent(event) 
		);
	}


	//--------------------------------------------------------------------------------
	//	描画呼び出し用
	//--------------------------------------------------------------------------------
	private class myRenderer implements GLSurfaceView.Renderer {

		private int width;
		private int height;
		private int glesVersion;
		private String target;
		private boolean is_ar = false;
		/**
		 * Scratch arrays that GetResult fills each frame; screenX and screenY hold four 2D points.
		 */
		private float position[] = new float[3];
		private float rotation[] = new float[3];
		private int screenX[] = new int[4];
		private int screenY[] = new int[4];

		public myRenderer( int glesVers, int w, int h, String t )
		{
			glesVersion	= glesVers;
			width		= w;
			height		= h;
			target		= t;
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {

			// Create runs on every surface creation, including after a pause teardown. The flag is
			// then cleared so the next pause can set it again.
			if( bNeedRestoreProcess == false ) {
				SpanverseLib.Create( glesVersion, width, height, target );
			}

			else {
				SpanverseLib.Create( glesVersion, width, height, target );
			}
			bNeedRestoreProcess = false;

			return;
		}

        public void onSurfaceChanged(GL10 gl, int w, int h)
        {
			SpanverseLib.Resize(w,h);
        }

		/**
		 * Runs on the GL thread through onPause's queued event and performs the same teardown as
		 * surfaceDestroyed.
		 */
		public void onPauseCallback()
		{
			synchronized( mActivity.ctrl_lock ) {
				SpanverseLib.Terminate();
			}
			SpanverseLib.Finalize();
			bNeedRestoreProcess = true;
		}

		public void onDrawFrame(GL10 gl) {
			// The whole frame runs under ctrl_lock, so AR updates, Update and camera switching do
			// not interleave with other holders of the lock.
			synchronized( mActivity.ctrl_lock ) {
				if( mWmViewThread != null  ) {
					// On success, the 3D pose is pushed along with the camera's vertical angle and
					// the four screen points, flagged valid. On failure, ArUpdate2D gets false
					// together with whatever values the arrays still hold.
					if( mWmViewThread.GetResult(position, rotation, screenX, screenY) ) {
						SpanverseLib.ArUpdate( position[0], position[1], position[2],
											rotation[0], rotation[1], rotation[2],
											mCameraView.getAngleV() );
						// 2D点情報もセット
						SpanverseLib.ArUpdate2D( true,
											screenX[0], screenX[1], screenX[2], screenX[3],
											screenY[0], screenY[1], screenY[2], screenY[3] );
					} else {
						SpanverseLib.ArUpdate2D( false,
											screenX[0], screenX[1], screenX[2], screenX[3],
											screenY[0], screenY[1], screenY[2], screenY[3] );
					}
				}
				// Update returning false ends the activity. If the theater was used, a nonzero
				// error code gives FINISH_RESULT_NG and zero gives FINISH_RESULT_OK. Otherwise the
				// result is FINISH_RESULT_NG_DIDNOT_USE_THEATER.
				boolean runflag = SpanverseLib.Update(is_ar);
				// end?
				if( !runflag ){
					// The raw error code is passed in every case.
					if (SpanverseLib.DidUseTheater()) {
						mActivity.FinishActivity(((SpanverseLib.GetErrorCode()!=0)?(AbcPark.FINISH_RESULT_NG):(AbcPark.FINISH_RESULT_OK)), SpanverseLib.GetErrorCode());
					} else {
						mActivity.FinishActivity(AbcPark.FINISH_RESULT_NG_DIDNOT_USE_THEATER, SpanverseLib.GetErrorCode());
					}
				}
				else {
					if( mWmViewThread != null ) {
						if( mWmViewThread.IsInitialized() ) {
							// The frame size reaches the tracker only once it reports initialized
							// and the library flags a change.
							if ( SpanverseLib.IsChangeFrameSize() ) {
								float w = SpanverseLib.GetFrameSizeW();
								float h = SpanverseLib.GetFrameSizeH();
								mWmViewThread.SetFrameSize(w, h);
							}
						}
						boolean ar_sw = SpanverseLib.GetARSw();
						// old_ar_sw changes only when a start succeeds, so a failed start is
						// retried on the next frame, while a stop always records the new state.
						// Before ar_is_ready, no switching happens at all.
						if (ar_sw != old_ar_sw) {
							if( ar_is_ready == true ) {
								if (ar_sw) {
									if (mCameraView.start()) {
										old_ar_sw = ar_sw;
									}
								} else {
									mCameraView.stop();
									old_ar_sw = ar_sw;
								}
							}
						}
					}
				}

				return;
			}
		}
		public void setAR(boolean ar){
			this.is_ar = ar;
		}
	}

	//--------------------------------------------------------------------------------
	//	Internal functions
	//--------------------------------------------------------------------------------
	public void onPause() {
		// Teardown is queued onto the GL thread so it runs where the context is current.
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.onPauseCallback();
			}
		});
		super.onPause();
	}

	/**
	 * mRenderer is set to null in surfaceDestroyed, so call this only while the surface exists.
	 * The flag is passed to Update on each frame.
	 */
	public void setAR(boolean ar){
		mRenderer.setAR(ar);

	}

	private int getGLESVersion(Context context) {
		ActivityManager activityManager =
			(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		return activityManager.getDeviceConfigurationInfo().reqGlEsVersion;
	}


	//--------------------------------------------------------------------------------
	//	Configuration Chooser
	private class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

		/**
		 * One-element buffer reused by every checkConfigAttrib call.
		 */
		private int[] mValue = new int[1];
		private int mRed, mGreen, mBlue, mAlpha, mDepth;
		public ConfigChooser(int r, int g, int b, int a, int depth) {
			mRed    = r;
			mGreen  = g;
			mBlue   = b;
			mAlpha  = a;
			mDepth  = depth;
		}

		/**
		 * The first eglChooseConfig call only counts matches, and zero throws; the second fills
		 * the array. eglChooseConfig accepts sizes at least as large as requested, so the loop
		 * keeps the first config whose red, green, blue and alpha sizes equal the request exactly.
		 * Depth is not rechecked. For example, with 8,8,8,0 requested, a config with 8,8,8,8 is
		 * skipped. If no config matches exactly, null is returned.
		 */
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			EGLConfig  config = null;
			EGLConfig[] configs;
			int[] configSpec = {
					EGL10.EGL_RED_SIZE,       mRed,
					EGL10.EGL_GREEN_SIZE,     mGreen,
					EGL10.EGL_BLUE_SIZE,      mBlue,
					EGL10.EGL_ALPHA_SIZE,     mAlpha,
					EGL10.EGL_DEPTH_SIZE,     mDepth,
					EGL10.EGL_RENDERABLE_TYPE,
					EGL14.EGL_OPENGL_ES2_BIT,
					EGL10.EGL_NONE
			};

			int[] num_config	= new int[1];
			egl.eglChooseConfig(display, configSpec, null, 0, num_config);
			int numConfigs = num_config[0];
			if (numConfigs <= 0) {
				throw new IllegalArgumentException( "No configs match configSpec" );
			}

			configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config);
			for (EGLConfig c : configs) {
				if (  checkConfigAttrib(egl,display,c,EGL10.EGL_RED_SIZE,mRed)	&&
					  checkConfigAttrib(egl,display,c,EGL10.EGL_GREEN_SIZE,mGreen)	&&
					  checkConfigAttrib(egl,display,c,EGL10.EGL_BLUE_SIZE,mBlue) &&
					  checkConfigAttrib(egl,display,c,EGL10.EGL_ALPHA_SIZE,mAlpha)) {
					config = c;
					break;
				}
			}
			return config;
		}

		private boolean checkConfigAttrib(
			  EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int check)
		{
			// Returns false when the attribute query itself fails.
			return	(egl.eglGetConfigAttrib(display, config, attribute, mValue)) &&
					(mValue[0] == check);
		}
	}
}
