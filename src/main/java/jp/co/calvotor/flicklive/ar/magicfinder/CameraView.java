/*
 * Shows the camera preview on a SurfaceView and feeds its frames to a WmViewThread. When the
 * surface is created, init opens camera 0, picks a preview size with find_size, queues four NV21
 * callback buffers and sizes the draw thread. start then runs the thread and the preview, and
 * derives the view angles it hands to the thread. The owner handler, the zoom handler and the
 * WmViewThread must be set before the surface appears or start is called, because those paths use
 * them without checking for null. Failures reach the owner as Messages whose arg1 is an ErrorConst
 * type and whose arg2 is a code.
 */
package jp.co.calvotor.flicklive.ar.magicfinder;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import jp.co.calvotor.flicklive.util.DebugLog;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	// Camera
	private Camera mCamera;

	// Callback buffer
	private int mWidth = 0;
	/**
	 * Chosen preview size, written by find_size. It stays 0 until a size is picked and drives
	 * buffer size, draw scaling and the angle correction.
	 */
	private int mHeight = 0;
	/**
	 * Preview size scaled to fit inside the tuned size with its aspect kept, computed in
	 * initCamera.
	 */
	private int mDrawW;
	private int mDrawH;
	/**
	 * Stays at 1.0 until start computes the real angles.
	 */
	private float mAngleH = 1.0f;
	private float mAngleV = 1.0f;
	/**
	 * Four NV21 frame buffers; mBuffStatus holds the BUFF_STATUS_* state of each buffer at the
	 * same index.
	 */
	private byte[][] mImageBuffer = new byte[4][];
	private int[] mBuffStatus = new int[4];
	/**
	 * Aspect of the chosen size: SIZE_MODE_16x9 for exact 16:9 and SIZE_MODE_4x3 for anything
	 * else. It selects the angle correction branch in start.
	 */
	private int mSelectSizeMode = 0;
	private int mDisplayWidth;
	private int mDisplayHeight;
	private int mTunedW;
	private int mTunedH;
	private boolean is_active_;
	private boolean is_auto_focus_running_;
	private boolean is_zoom_supported_;
	private List<Integer> setting_zoom_ratios_;
	private ArrayList<Integer> zoom_indexes_;
	private int current_zoom_index;
	private ToneGenerator tone_generator_;

	// Surface holder etc
	private SurfaceHolder mholder;

	// Thread handler
	private WmViewThread wm_view_thread_;
	private Handler owner_handler_;
	private Handler zoom_handler_;

	// Camera size mode
	private int mCameraSizeMode = SIZE_MODE_AUTO_NEAR;
	/**
	 * Minimum areas that find_size compares against width*height of each supported size;
	 * MINIMUM_SIZE_NO_LIMIT accepts any size.
	 */
	public static final int MINIMUM_SIZE_NO_LIMIT = 0;
	public static final int MINIMUM_SIZE_176x144 = (176 * 144);
	public static final int MINIMUM_SIZE_320x240 = (320 * 240);
	public static final int MINIMUM_SIZE_640x480 = (640 * 480);
	public static final int MINIMUM_SIZE_720x480 = (720 * 480);
	public static final int MINIMUM_SIZE_1056x864 = (1056 * 864);
	public static final int MINIMUM_SIZE_1280x720 = (1280 * 720);
	public static final int MINIMUM_SIZE_1440x1080 = (1440 * 1080);
	public static final int MINIMUM_SIZE_1920x1080 = (1920 * 1080);
	public static final int MINIMUM_SIZE_VGA = MINIMUM_SIZE_640x480;
	public static final int MINIMUM_SIZE_960x720 = (960 * 720);
	/**
	 * Public modes put the aspect rule in bits 8-11 and the size rule in bits 0-3. For example,
	 * SIZE_MODE_4x3_NEAR is 0x202, which getDefaultCameraParameters splits into aspect 2
	 * (SIZE_MODE_4x3) and size 2 (SIZE_MODE_NEAR).
	 */
	public static final int SIZE_MODE_AUTO_MIN = (0 << 0); // 16:9 or 4:3 Min
	public static final int SIZE_MODE_AUTO_MAX = (0 << 0) + 1; // 16:9 or 4:3 Max
	public static final int SIZE_MODE_AUTO_NEAR = (0 << 0) + 2; // 16:9 or 4:3 Near Display Resolution (If Smaller Only)
	public static final int SIZE_MODE_16x9_MIN = (1 << 8) + (0 << 0); // 16:9 Min
	public static final int SIZE_MODE_16x9_MAX = (1 << 8) + (0 << 0) + 1; // 16:9 Max
	public static final int SIZE_MODE_16x9_NEAR = (1 << 8) + (0 << 0) + 2; // 16:9 Near Display Resolution (If Smaller Only)
	public static final int SIZE_MODE_4x3_MIN = (2 << 8) + (0 << 0); // 4:3 Min
	public static final int SIZE_MODE_4x3_MAX = (2 << 8) + (0 << 0) + 1; // 4:3 Max
	public static final int SIZE_MODE_4x3_NEAR = (2 << 8) + (0 << 0) + 2; // 4:3 Near Display Resolution (If Smaller Only)
	/**
	 * Field values after that split, as used by find_size.
	 */
	private static final int SIZE_MODE_AUTO = 0; // 16:9 or 4:3
	private static final int SIZE_MODE_16x9 = 1; // 16:9
	private static final int SIZE_MODE_4x3 = 2; // 4:3
	private static final int SIZE_MODE_MIN = 0; // Minimum
	private static final int SIZE_MODE_MAX = 1; // Maximum
	private static final int SIZE_MODE_NEAR = 2; // Near Display Resolution (If Smaller Only)

	// Constants
	private static final int MAX_CAPTURE_FPS = 10;
	/**
	 * Counts consecutive frames that postFrame refused and is reset on the next accepted one. It
	 * is static, so all instances share it.
	 */
	static int false_count = 0;
	/**
	 * An accepted buffer goes from CAPTURE to SCANNING, to DISPLAY at the next accepted frame, and
	 * back to CAPTURE at the one after. A refused buffer goes to WAIT_SCAN and is requeued on the
	 * next callback.
	 */
	private static final int BUFF_STATUS_CAPTURE = 0;
	private static final int BUFF_STATUS_WAIT_SCAN = 1;
	private static final int BUFF_STATUS_SCANNING = 2;
	private static final int BUFF_STATUS_DISPLAY = 3;
	/**
	 * Matches the arriving array to one of the four buffers by reference, then either posts it to
	 * the draw thread or holds it back.
	 */
	private Camera.PreviewCallback callback_preview_ = new Camera.PreviewCallback() {
		// preview callback
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Current time
			long timecode = System.currentTimeMillis();
			
			if (data != null) {
				// Find touched buffer
				int targetIndex = -1;
				// Besides finding the arriving buffer, this returns to the camera any other buffer
				// that was held back by an earlier refused frame.
				for (int i = 0; i < 4; i++) {
					if (data == mImageBuffer[i]) {
						targetIndex = i;
					} else {
						if (mBuffStatus[i] == BUFF_STATUS_WAIT_SCAN) {
							try {
								mCamera.addCallbackBuffer(mImageBuffer[i]);
							} catch (Exception e) {
								DebugLog.w("CameraView", "Exception at addCallbackBuffer.");
							}
							mBuffStatus[i] = BUFF_STATUS_CAPTURE;
						}
					}
				}
				
				// On acceptance the ages advance, so a posted buffer stays out of the camera for
				// two more accepted frames (scanning, then displayed) before it is requeued.
				if (wm_view_thread_.postFrame(data, timecode)) {
					// Return displayed buffers to the camera
					for (int i = 0; i < 4; i++) {
						if (mBuffStatus[i] == BUFF_STATUS_DISPLAY) {
							try {
								mCamera.addCallbackBuffer(mImageBuffer[i]);
							} catch (Exception e) {
								DebugLog.w("CameraView", "Exception at addCallbackBuffer.");
							}
							mBuffStatus[i] = BUFF_STATUS_CAPTURE;
						} else if (mBuffStatus[i] == BUFF_STATUS_SCANNING) {
							mBuffStatus[i] = BUFF_STATUS_DISPLAY;
						}
					}
					// Marked only after the aging loop, so the new frame is not promoted to
					// DISPLAY in the same callback.
					mBuffStatus[targetIndex] = BUFF_STATUS_SCANNING;
					false_count = 0;
				} else {
					// The refused frame is not requeued here; the loop above returns it on the
					// next callback.
					mBuffStatus[targetIndex] = BUFF_STATUS_WAIT_SCAN;
					false_count++;
					DebugLog.i("", "Wait=" + false_count);
				}
			}
		}
	};

	/**
	 * size_mode takes a SIZE_MODE_* value and minimum_size a MINIMUM_SIZE_* area. The tuned size
	 * is both the box the preview is scaled into and the aspect reference for SIZE_MODE_AUTO.
	 */
	public CameraView(Context context, int display_w, int display_h, int tuned_w, int tuned_h, int size_mode,
			int minimum_size) {
		super(context);
		mCameraSizeMode = size_mode;
		mCameraMinimumSize = minimum_size;
		mDisplayWidth = display_w;
		mDisplayHeight = display_h;
		mTunedW = tuned_w;
		mTunedH = tuned_h;
		is_active_ = false;
		is_auto_focus_running_ = false;

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Initialize resource.
	 */
	private void init() {
		// Each failure releases the camera and sends a different message what: 0 for a
		// ParseException, 1 for any other initialisation error, and 2 when the preview display
		// cannot be set.
		try {
			initCamera();
		} catch (ParseException e) {
			releaseCamera();
			// arg1 is the ErrorConst type and arg2 the code.
			Message msg = owner_handler_.obtainMessage(0, ErrorConst.TYPE_RESOURCE, ErrorConst.CODE_CONSTANT_DATA);
			owner_handler_.sendMessage(msg);
			return;
		} catch (Exception e) {
			releaseCamera();
			Message msg = owner_handler_.obtainMessage(1, ErrorConst.TYPE_CAMERA, ErrorConst.CODE_CAMERA_INITIALIZE);
			owner_handler_.sendMessage(msg);
			return;
		}

		// initCamera can leave mCamera null if Camera.open returns null; nothing is reported in
		// that case.
		if (mCamera != null) {
			if (tone_generator_ == null) {
				tone_generator_ = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
			}

			try {
				mCamera.setPreviewCallbackWithBuffer(callback_preview_);
			} catch (Exception e) {
				DebugLog.w("CameraView", "Exception at setPreviewCallbackWithBuffer.");
			}
			try {
				mCamera.setPreviewDisplay(mholder);
			} catch (IOException e) {
				releaseCamera();
				Message msg = owner_handler_.obtainMessage(2, ErrorConst.TYPE_CAMERA, ErrorConst.CODE_CAMERA_PREVIEW);
				owner_handler_.sendMessage(msg);
				return;
			}

			// Initialize draw thread
			if (!wm_view_thread_.Init()) {
				releaseCamera();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mholder = holder;

		init();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		DebugLog.i("mCameraView", "surfaceChanged w=" + w + " h=" + h);
		// For a 4:3 preview, the view width is reset to 4/3 of the surface height; for example,
		// h=720 gives a width of 960. Other aspects keep their layout.
		if (mWidth != 0 && mHeight != 0) {
			if (mWidth * 3 == mHeight * 4) {
				ViewGroup.LayoutParams param = getLayoutParams();
				param.width = (h * 4) / 3;
				param.height = h;
				setLayoutParams(param);
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Release resources
		close();
	}

	/**
	 * Set Handler to send
	 */
	public void setOwnerHandler(Handler handler) {
		owner_handler_ = handler;
	}

	public void setZoomHandler(Handler handler) {
		zoom_handler_ = handler;
	}

	/**
	 * Set Thread handler
	 */
	public void setWmViewThread(WmViewThread wm_view_thread) {
		wm_view_thread_ = wm_view_thread;
	}

	public void setActive() {
		is_active_ = true;
	}

	public boolean isActive() {
		return is_active_;
	}

	public boolean isAfRunning() {
		return is_auto_focus_running_;
	}

	public boolean isZoomSupported() {
		return is_zoom_supported_;
	}

	/**
	 * Start capturing image.
	 */
	public boolean start() {
		// Reopens the camera lazily when an earlier failure or close released it.
		if (mCamera == null) {
			init();
		}
		if (mCamera != null) {
			// The draw thread starts first; if it fails, false is returned and the preview is
			// never started.
			if (wm_view_thread_.start() == false) {
				return false;
			}
			try {
				mCamera.startPreview();
			} catch (Exception e) {
				DebugLog.w("CameraView", "Exception at startPreview.");
				releaseCamera();
				wm_view_thread_.close();
				return false;
			}
			try {
				mCamera.setPreviewCallbackWithBuffer(callback_preview_);
			} catch (Exception e) {
				releaseCamera();
				wm_view_thread_.close();
				return false;
			}
			if (is_zoom_supported_) {
				setZoom(0);
			}
			// Reported angles outside 30 to 100 degrees are replaced by 60 horizontal and 45
			// vertical, which is a 4:3 pair.
			Camera.Parameters param = mCamera.getParameters();
			float theta_h = param.getHorizontalViewAngle();
			float theta_v = param.getVerticalViewAngle();
			if ((theta_h > 100.0f) || (theta_h < 30.0f)) {
				theta_h = 60.0f;
				theta_v = (3.0f * theta_h) / 4.0f;
				DebugLog.w("CameraView", "h > 100.0f || h < 30.0f corrected to h=" + theta_h + "/ v=" + theta_v);
			}

			// Nearly equal angles are treated as unusable and rebuilt at 4:3. For example, h=v=40
			// gives h≈53.3, and h=v=60 gives v=45.
			if (Math.abs(theta_h - theta_v) < 1.0f) {
				if (theta_h < 50.0f) {
					theta_h = (4.0f * theta_v) / 3.0f;
					DebugLog.w("CameraView", "h == v  and h < 50.0f corrected h to " + theta_h);
				} else {
					theta_v = (3.0f * theta_h) / 4.0f;
					DebugLog.w("CameraView", "h == v and h >= 50.0f corrected v to " + theta_v);
				}
			}

			DebugLog.i("CameraView", "GetViewAngle = " + theta_h + ", " + theta_v);

			// Check the correspond of view angle to the camera image size
			if (SIZE_MODE_16x9 == mSelectSizeMode) {
				// 16:9
				boolean th_v_recalc = false;
				// lc and ls are the horizontal angles a 16:9 and a 4:3 frame would have at
				// theta_v. When theta_h is closer to ls, theta_v is taken to belong to a 4:3 frame
				// of the same width and is recomputed for the real height. For example, 1280x720
				// with 60/45: actual_h=960, distance≈1159 and theta_v≈34.5.
				double lc = (16.0f * theta_v) / 9.0f;
				double ls = (4.0f * theta_v) / 3.0f;
				if (Math.abs(theta_h - lc) > Math.abs(theta_h - ls)) {
					th_v_recalc = true;
				}
				if (th_v_recalc) {
					double actual_h = ((mWidth * 3.0) / 4.0); // Image height of a 4:3 frame with the camera width
					double distance = actual_h / Math.tan(Math.toRadians(theta_v / 2.0)) / 2.0;
					theta_v = (float) (2.0 * Math.toDegrees(Math.atan(mHeight / (2.0 * distance))));
				}
			} else {
				// 4:3
				if (Math.abs((3.0f * theta_h) - 4.0f * theta_v) > 1.0f) {
					double actual_h = ((mWidth * 9.0) / 16.0); // Image height of a 16:9 frame with the camera width
					double distance = actual_h / Math.tan(Math.toRadians(theta_v / 2.0)) / 2.0;
					theta_v = (float) (2.0 * Math.toDegrees(Math.atan(mHeight / (2.0 * distance))));
				}
			}

			// Set camera angle
			mAngleH = theta_h;
			mAngleV = theta_v;
			wm_view_thread_.SetCameraAngle(theta_h, theta_v);			
			return true;
		} else {
			return false;
		}
	}

	public float getAngleH() {
		return mAngleH;
	}

	public float getAngleV() {
		return mAngleV;
	}

	/**
	 * Stop capturing image.
	 */
	public void stop() {
		// The preview stops before the draw thread, so no new frames are posted to a stopping
		// thread.
		is_active_ = false;

		if (mCamera != null) {
			try {
				mCamera.stopPreview();
			} catch (Exception e) {
				DebugLog.w("CameraView", "Exception at stopPreview.");
			}
		}

		// Stop draw thread
		wm_view_thread_.stop();
	}

	/**
	 * Release resource
	 */
	public void close() {
		// Close camera
		is_active_ = false;

		// The callback is detached before the preview stops and the camera is released, so
		// callbacks stop touching the buffers.
		if (mCamera != null) {
			try {
				mCamera.setPreviewCallbackWithBuffer(null);
			} catch (Exception e) {
				DebugLog.w("CameraView", "Exception at setPreviewCallbackWithBuffer.");
			}
			try {
				mCamera.stopPreview();
			} catch (Exception e) {
				DebugLog.w("CameraView", "Exception at stopPreview.");
			}
			releaseCamera();
		}

		if (tone_generator_ != null) {
			tone_generator_.release();
			tone_generator_ = null;
		}

		// Unlike stop, this checks the thread for null, because surfaceDestroyed can call close at
		// any time.
		if (wm_view_thread_ != null) {
			wm_view_thread_.close();
		}
	}

	@SuppressWarnings("deprecation")
	private void SetFocusAreas(Camera.Parameters param) {
		// Set focus area & metering area
		int areaCount = param.getMaxNumFocusAreas();
		DebugLog.i("CameraView", "AutoFocusAreaMax=" + areaCount);
		if (areaCount > 0) {
			// Camera.Area coordinates span -1000 to 1000, so this is the centred quarter of each
			// dimension. A weight of 1000 is the highest allowed.
			Rect rect = new Rect(-250, -250, 250, 250);
			Camera.Area focusArea = new Camera.Area(rect, 1000);

			// A NumberFormatException carrying exactly the message checked below is tolerated, and
			// the focus area is still set. Any other exception returns with neither focus nor
			// metering areas set.
			List<Camera.Area> mEmptyAreas = null;
			try {
				mEmptyAreas = param.getFocusAreas();
			} catch (Exception e) {
				if (e.getClass() != NumberFormatException.class) {
					DebugLog.w("CameraView", "Exception at getFocusAreas.");
					return;
				} else {
					if (e.getMessage().equalsIgnoreCase("Invalid int: \" 0\"") == false) {
						DebugLog.w("CameraView", "Exception at getFocusAreas.");
						return;
					} else {
						DebugLog.w("CameraView", "Exception at getFocusAreas.");
					}
				}
			}
			if (mEmptyAreas != null)
				mEmptyAreas.clear();

			List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
			focusAreas.add(focusArea);
			param.setFocusAreas(focusAreas);

			// The same centred area is used for metering when the device supports metering areas.
			if (param.getMaxNumMeteringAreas() > 0) {
				List<Camera.Area> meteringAreas = null;
				try {
					meteringAreas = param.getMeteringAreas();
				} catch (Exception e) {
					if (e.getClass() != NumberFormatException.class) {
						DebugLog.w("CameraView", "Exception at getFocusAreas.");
						return;
					} else {
						if (e.getMessage().equalsIgnoreCase("Invalid int: \" 0\"") == false) {
							DebugLog.w("CameraView", "Exception at getFocusAreas.");
							return;
						} else {
							DebugLog.w("CameraView", "Exception at getFocusAreas.");
						}
					}
				}

				if (meteringAreas != null)
					meteringAreas.clear();
				List<Camera.Area> meteringAreas2 = new ArrayList<Camera.Area>();
				meteringAreas2.add(focusArea);
				param.setMeteringAreas(meteringAreas2);
			}
		}

	}

	@SuppressWarnings("deprecation")
	private void initCamera() throws ParseException {
		// Prepare camera
		mCamera = Camera.open(0);
		if (mCamera != null) {
			// Parameters are chosen first because the buffer size and scaling below depend on the
			// mWidth and mHeight that find_size sets.
			Camera.Parameters param = getDefaultCameraParameters();

			SetFocusAreas(param);

			List<String> supported_focus_modes = param.getSupportedFocusModes();
			if (supported_focus_modes != null) {
				// Continuous video focus is chosen only if it is listed; otherwise the default
				// focus mode is kept.
				for (String mode : supported_focus_modes) {
					if (mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
						DebugLog.i("CameraView", mode);
						param.setFocusMode(mode);
						break;
					}
				}
			}
			// A setParameters failure is only logged, and initialisation continues.
			try {
				mCamera.setParameters(param);
			} catch (Exception e) {
				DebugLog.w("CameraView", "Exception at setParameters.");
			}

			// NV21 has 12 bits per pixel, so 640x480 gives 460800 bytes per buffer.
			int colorBit = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
			int imageSize = ((mWidth * mHeight) * colorBit) / 8;
			for (int i = 0; i < 4; i++) {
				mImageBuffer[i] = new byte[imageSize];
				mBuffStatus[i] = BUFF_STATUS_CAPTURE;
				mCamera.addCallbackBuffer(mImageBuffer[i]);
			}

			// Scale the preview to fit into the tuned size.
			float texFrameScaleW = (float) mTunedW / mWidth;
			float texFrameScaleH = (float) mTunedH / mHeight;
			float texScale;
			if (texFrameScaleW < texFrameScaleH) {
				texScale = texFrameScaleW;
			} else {
				texScale = texFrameScaleH;
			}
			mDrawW = (int) (mWidth * texScale);
			mDrawH = (int) (mHeight * texScale);

			wm_view_thread_.setSize(mDisplayWidth, mDisplayHeight, mDrawW, mDrawH, mWidth, mHeight);
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			DebugLog.d("CameraView", "call release()");
			// Release camera
			try {
				mCamera.release();
			} catch (Exception e) {
				DebugLog.w("CameraView", "Exception at release.");
			}
		}
		// Cleared even if release throws, so start will reopen the camera.
		mCamera = null;
	}

	private int mCameraMinimumSize = 0;

	/**
	 * Applies the zoom step zoom_indexes_[index] and restarts the preview. The zoom handler gets
	 * the ratio at current_zoom_index as the message what.
	 */
	private void setZoom(int index) {
		Camera.Parameters param = mCamera.getParameters();
		param.setZoom(zoom_indexes_.get(index));
		mCamera.setParameters(param);
		mCamera.startPreview();
		zoom_handler_.sendEmptyMessage(setting_zoom_ratios_.get(current_zoom_index));
	}

	private boolean find_size(Camera.Parameters param, int mode_aspect, int mode_size, int minimum_size) {
		boolean size_detect = false;
		int display_mode_aspect;
		// Display aspect comes from the tuned size. A tuned size that is neither 16:9 nor 4:3
		// gives 0, so AUTO then matches only supported sizes of other ratios.
		if (mTunedW * 9 == mTunedH * 16) {
			display_mode_aspect = SIZE_MODE_16x9;
		} else if (mTunedW * 3 == mTunedH * 4) {
			display_mode_aspect = SIZE_MODE_4x3;
		} else {
			display_mode_aspect = 0;
		}

		// Seeds the running best: 10000x10000 for MIN so any smaller area wins, and 0x0 for MAX
		// and NEAR so any larger area wins.
		switch (mode_size) {
		case SIZE_MODE_MIN: // Minimum
			mHeight = 10000;
			mWidth = 10000;
			break;
		case SIZE_MODE_MAX: // Maximum
		case SIZE_MODE_NEAR: // Near Display Resolution (If Smaller Only)
			mHeight = 0;
			mWidth = 0;
			break;
		default:
		}

		List<Camera.Size> psize = param.getSupportedPreviewSizes();
		// Without a size list nothing is chosen, and the caller falls back or keeps the seeded
		// size.
		if (psize == null) {
			return size_detect;
		}

		for (Camera.Size size : psize) {
			DebugLog.i("CameraView", "SupportedPreviewSize w:" + size.width + " h:" + size.height);
			int aspect;
			if (size.width * 9 == size.height * 16) {
				aspect = SIZE_MODE_16x9;
			} else if (size.width * 3 == size.height * 4) {
				aspect = SIZE_MODE_4x3;
			} else {
				aspect = 0;
			}
			boolean res = false;
			switch (mode_aspect) {
			case SIZE_MODE_AUTO:
				if (display_mode_aspect == aspect) {
					res = true;
				}
				break;
			case SIZE_MODE_16x9:
				if (aspect == SIZE_MODE_16x9) {
					res = true;
				}
				break;
			case SIZE_MODE_4x3:
				if (aspect == SIZE_MODE_4x3) {
					res = true;
				}
				break;
			default:
			}
			if (res == true) {
				res = false;
				int mul_size = size.width * size.height;
				switch (mode_size) {
				case SIZE_MODE_MIN: // Minimum
					if ((mWidth * mHeight) > mul_size) {
						res = true;
					}
					break;
				case SIZE_MODE_MAX: // Maximum
					if ((mWidth * mHeight) < mul_size) {
						res = true;
					}
					break;
				// Only sizes that fit within the display in both dimensions count, and among them
				// the largest area wins. For a 1280x720 display, 1280x720 beats 640x480 and
				// 1920x1080 is skipped.
				case SIZE_MODE_NEAR: // Near Display Resolution (If Smaller Only)
					int display_size = (mDisplayWidth * mDisplayHeight);
					if ((size.width <= mDisplayWidth) && (size.height <= mDisplayHeight)) {
						if ((display_size - (mWidth * mHeight)) > (display_size - mul_size)) {
							res = true;
						}
					}
					break;
				default:
				}
				// minimum_size is an area, compared against width*height. For example,
				// MINIMUM_SIZE_VGA is 307200.
				if ((res == true) && (mul_size >= minimum_size)) {
					// The minimum area gates only the update; a size below it never becomes the
					// best.
					mWidth = size.width;
					mHeight = size.height;
					if (mWidth * 9 == mHeight * 16) {
						mSelectSizeMode = SIZE_MODE_16x9;
					} else {
						mSelectSizeMode = SIZE_MODE_4x3;
					}
					size_detect = true;
				}
			}
		}
		return size_detect;
	}

	@SuppressWarnings("deprecation")
	private Camera.Parameters getDefaultCameraParameters() {

		Camera.Parameters param = mCamera.getParameters();

		// Splits mCameraSizeMode into its aspect and size rules.
		int aspect_modes = (mCameraSizeMode >> 8) & 0xf;
		int size_modes = (mCameraSizeMode >> 0) & 0xf;
		// If the requested mode finds nothing, the search reruns as AUTO near-display with no
		// minimum.
		if (find_size(param, aspect_modes, size_modes, mCameraMinimumSize) == false) {
			// This camera doesn't support selected mode. So set default settings.
			find_size(param, SIZE_MODE_AUTO, SIZE_MODE_NEAR, 0);
		}

		DebugLog.i("CameraView", "Selected Camera Preview Size: " + mWidth + " x " + mHeight);

		param.setPreviewSize(mWidth, mHeight);
		// A picture size the camera does not support would make setParameters refuse them all.
		List<Camera.Size> picture_sizes = param.getSupportedPictureSizes();
		// Camera.Size equality compares width and height, so this checks whether the preview size
		// is also a picture size.
		if (picture_sizes != null && picture_sizes.contains(mCamera.new Size(mWidth, mHeight))) {
			param.setPictureSize(mWidth, mHeight);
		}
		param.setPreviewFormat(ImageFormat.NV21);

		// For example, rates {5, 10, 30} give 10, and {15, 24, 30} have none at or below 10, so
		// the lowest, 15, is used. If every rate is 60 or more, cnv_rate stays at 60.
		List<Integer> frame_rates = param.getSupportedPreviewFrameRates();
		if (frame_rates != null) {
			// Use the highest rate up to MAX_CAPTURE_FPS, otherwise the lowest supported rate
			int cnv_rate = 60; // Set the big number.
			int max_rate = 0;
			for (Integer rates : frame_rates) {
				if (rates < cnv_rate) {
					cnv_rate = rates;
				}
				if (rates <= MAX_CAPTURE_FPS) {
					if (rates > max_rate) {
						max_rate = rates;
					}
				}
			}
			if (max_rate > 0) {
				cnv_rate = max_rate;
			}
			param.setPreviewFrameRate(cnv_rate);
			DebugLog.i("CameraView", "rate=" + cnv_rate);
		}
		if (is_zoom_supported_) {
			param.setZoom(zoom_indexes_.get(current_zoom_index));
		}
		return param;
	}
}
