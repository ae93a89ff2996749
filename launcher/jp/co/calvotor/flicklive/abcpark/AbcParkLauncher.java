/*
 * Runs AbcPark under Robolectric as its host. It readies a back camera, two sensors, a DCIM folder
 * and an in-memory media provider, and builds the activity from launcher extras. It then reads the
 * GL renderer and camera view out of the activity's private fields and replays their surface
 * callbacks. After that, each tick draws one GL frame, feeds one NV21 preview buffer and moves the
 * main looper on by TICK_MS. The tests and the launch run share that clock. start must run first,
 * because tick, tilt, tap and end all read the fields it sets.
 */
package jp.co.calvotor.flicklive.abcpark;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.co.calvotor.flicklive.ar.magicfinder.CameraView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part, and no more: Robolectric is the host that starts AbcPark. This launcher builds
 * AbcPark with a launcher app's extras, gives the device what AbcPark looks for (a landscape
 * display from robolectric.properties, a camera with a 16:9 preview size, an accelerometer and a
 * magnetic sensor, a media store over the DCIM pictures), acts as the GL thread (onSurfaceCreated,
 * onSurfaceChanged, then onDrawFrame every tick) while idling the main looper, and stops AbcPark as
 * the system would. The tests drive AbcPark through the same host.
 *
 * Run from the README: launcher.seconds (how long AbcPark runs), extra.NAME (a launcher extra),
 * srpa.S32.KEY / srpa.F32.KEY / srpa.Str.KEY (the engine stand-in's reserved row 99, set as the
 * content would set it, before AbcPark starts), launcher.tapAt (seconds after the start at
 * which the person taps the screen once; negative for never), launcher.pitch (the device's pitch in
 * degrees: -90 held upright, 0 lying face up), launcher.marker (draw a dark marker into the camera
 * frames), launcher.display (qualifiers of a new display size, a configuration change halfway).
 */
@RunWith(RobolectricTestRunner.class)
public class AbcParkLauncher {
	/**
	 * Looper time each tick advances: at 50 ms, twenty ticks make one second of looper time,
	 * separate from the wall-clock limits that tickUntil and launch use.
	 */
	public static final long TICK_MS = 50;

	/**
	 * Both stay null until start runs; view() and cameraView() then throw NullPointerException,
	 * because Field.get needs an instance.
	 */
	public ActivityController<AbcPark> controller;
	public AbcPark activity;
	/**
	 * cameraFrame reads this on every frame, so a test can clear it mid-run and the next frame
	 * comes without the square.
	 */
	public boolean marker = true;
	/**
	 * Called directly on the test thread with null GL arguments, in place of a GL thread.
	 */
	private GLSurfaceView.Renderer mRenderer;
	/**
	 * The camera whose buffers mNextBuffer counts through; when CameraView holds a different
	 * Camera, counting restarts at its first buffer.
	 */
	private Camera mFrameCamera;
	private int mNextBuffer;

	/** The intent a launcher app hands AbcPark. */
	public static Intent launcherIntent(String serverUrl, String appVersion) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.putExtra("ServerURL", serverUrl);
		intent.putExtra("AppVersion", appVersion);
		intent.putExtra("TheaterName", "AbcPark");
		return intent;
	}

	/** Readies the device, creates AbcPark and its surfaces, and makes the GL surface. */
	public AbcPark start(Intent intent) throws Exception {
		// Runs before the activity is built, so camera 0 and both sensors are already registered
		// when the activity's lifecycle looks for them.
		readyCamera();
		SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		// MediaProvider.onCreate scans this folder when it is set up on the next line; pictures
		// written after that point reach the provider only through insert.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
		// Registers MediaProvider under MediaStore's authority, so the activity's content resolver
		// queries for images reach it.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

		// setup takes the activity through create, start, resume and visible before any frame is
		// drawn.
		controller = Robolectric.buildActivity(AbcPark.class, intent).setup();
		activity = controller.get();
		mRenderer = (GLSurfaceView.Renderer) field(SpanverseView.class, "mRenderer").get(view());
		// The fake surface holder never makes a surface by itself, so every callback the
		// CameraView registered is told surfaceCreated by hand.
		for (SurfaceHolder.Callback cb : shadowOf(cameraView()).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(cameraView().getHolder());
		}
		// Created first, then sized to the view's layout params (640x360 in the tests), the order
		// a GL thread uses; tick's onDrawFrame relies on both having run.
		mRenderer.onSurfaceCreated(null, null);
		mRenderer.onSurfaceChanged(null, view().getLayoutParams().width, view().getLayoutParams().height);
		return activity;
	}

	/** A camera whose preview sizes include 16:9, with view angles and frame rates. */
	private static void readyCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		Camera camera = Camera.open(0);
		Camera.Parameters p = camera.getParameters();
		// initSupportedPreviewSizes clears the list; two of the four sizes added are 16:9 (640x360
		// and 1280x720), and ArTest expects 1280x720 in use.
		shadowOf(p).initSupportedPreviewSizes();
		shadowOf(p).addSupportedPreviewSize(320, 240);
		shadowOf(p).addSupportedPreviewSize(640, 360);
		shadowOf(p).addSupportedPreviewSize(640, 480);
		shadowOf(p).addSupportedPreviewSize(1280, 720);
		// Raw parameter strings; ArTest expects a preview rate of 10 and a vertical angle of 36
		// from these.
		p.set("preview-frame-rate-values", "5,10,15,30");
		p.set("horizontal-view-angle", "60");
		p.set("vertical-view-angle", "36");
		camera.setParameters(p);
		camera.release();
	}

	public SpanverseView view() throws Exception {
		return (SpanverseView) field(AbcPark.class, "mView").get(activity);
	}

	public CameraView cameraView() throws Exception {
		return (CameraView) field(AbcPark.class, "mCameraView").get(activity);
	}

	/**
	 * getDeclaredField sees only fields declared on that exact class, not inherited ones;
	 * setAccessible lets the private ones be read.
	 */
	public static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** One GL frame, a camera frame while the preview runs, then the main looper's next tick. */
	public void tick() throws Exception {
		// Once AbcPark is finishing, no frames are drawn, but the looper still advances so its
		// pending finish work runs.
		if (!activity.isFinishing()) {
			mRenderer.onDrawFrame(null);
			cameraFrame();
		}
		// Moves the paused main looper's clock on by TICK_MS and runs every task due by then,
		// delayed posts included.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(TICK_MS));
		// Gives other threads real time between ticks; each tick therefore costs at least 5 ms of
		// the wall-clock budget tickUntil counts.
		Thread.sleep(5);
	}

	/** Lets the main looper run what is due now, without a frame. */
	public void idleNow() {
		// Unlike tick, the clock does not move, so only tasks already due run and delayed ones
		// stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ticks until the condition holds; false when it did not within the seconds given. */
	public boolean tickUntil(double seconds, Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock: with at least 5 ms per tick, a 20-second limit allows at
		// most about 4000 ticks, and fewer when frames are slow.
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end) {
			// Checked before each tick, so a condition that already holds returns true without
			// ticking.
			if (condition.call()) {
				return true;
			}
			tick();
		}
		// One last check after the deadline, so a change made by the final tick still counts.
		return condition.call();
	}

	/**
	 * The device held at the given pitch on its display: one accelerometer and one magnetic event.
	 * Gravity is (0, -g sin pitch, g cos pitch) in the display's axes, turned into the device's.
	 */
	public void tilt(double pitchDegrees) {
		SensorManager sensors = (SensorManager) activity.getSystemService(android.content.Context.SENSOR_SERVICE);
		// Example: -90 degrees gives sin = -1, so sy = +g (about 9.81) and z = g cos = 0; 0
		// degrees gives sy = 0 and z = g, face up.
		double p = Math.toRadians(pitchDegrees);
		float g = SensorManager.GRAVITY_EARTH;
		float sy = (float) (-g * Math.sin(p));
		// Indexed by Display rotation 0..3, the display's y axis becomes the device's y, x, -y or
		// -x; at rotation 0 the reading is (0, sy, z).
		float[][] byRotation = { { 0f, sy }, { sy, 0f }, { 0f, -sy }, { -sy, 0f } };
		float[] xy = byRotation[activity.getWindowManager().getDefaultDisplay().getRotation()];
		for (Sensor s : sensors.getSensorList(Sensor.TYPE_ACCELEROMETER)) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s)
					.setValues(new float[] { xy[0], xy[1], (float) (g * Math.cos(p)) }).build());
		}
		for (Sensor s : sensors.getSensorList(Sensor.TYPE_MAGNETIC_FIELD)) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s)
					.setValues(new float[] { 20f, 20f, -30f }).build());
		}
	}

	/**
	 * While the camera previews, hands the next queued callback buffer back filled with an NV21
	 * frame: a bright scene, with a dark square marker when marker is set.
	 */
	private void cameraFrame() throws Exception {
		// Read on every frame, because the camera can be null or replaced as the preview stops and
		// starts.
		Camera camera = (Camera) field(CameraView.class, "mCamera").get(cameraView());
		if (camera == null || !shadowOf(camera).isPreviewing()) {
			return;
		}
		if (camera != mFrameCamera) {
			mFrameCamera = camera;
			mNextBuffer = 0;
		}
		List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
		// Each listed buffer is filled and handed back once, in order, so frames keep coming only
		// while new buffers keep being added.
		if (mNextBuffer >= buffers.size()) {
			return;
		}
		byte[] frame = buffers.get(mNextBuffer++);
		// The frame is laid out by the current preview size; at 1280x720 the Y plane takes the
		// first 921600 bytes.
		int w = camera.getParameters().getPreviewSize().width;
		int h = camera.getParameters().getPreviewSize().height;
		drawFrame(frame, w, h, marker);
		// Hands the filled buffer to the registered preview callback, on this thread.
		shadowOf(camera).invokePreviewCallback(frame);
	}

	/** NV21: a bright Y plane with a dark square (w/4 wide, left of the centre), neutral chroma. */
	public static void drawFrame(byte[] frame, int w, int h, boolean marker) {
		// The first w*h bytes are luma at 200; the rest, the interleaved chroma, is set to 128,
		// which is no colour.
		Arrays.fill(frame, 0, w * h, (byte) 200);
		Arrays.fill(frame, w * h, frame.length, (byte) 128);
		if (marker) {
			// At 1280x720 the square covers rows 180..499 and columns 320..639 at luma 16, the
			// span ArTest expects.
			for (int y = h / 4; y < h / 4 + w / 4; y++) {
				Arrays.fill(frame, y * w + w / 4, y * w + w / 2, (byte) 16);
			}
		}
	}

	/** Taps the GL view's centre as a person would: down, then up. */
	public void tap() throws Exception {
		SpanverseView v = view();
		// Both events share the down time t; the up event is stamped 50 ms later, at the view's
		// centre.
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Stops AbcPark as the system does when it leaves the screen. */
	public void stop() {
		// Neither finishes nor destroys, so AbcParkTest can read the result AbcPark set by this
		// point.
		controller.pause().stop();
	}

	/** Ends AbcPark as the system does when it is finished: its surfaces go, then the activity. */
	public void end() throws Exception {
		// Pauses first, then destroys both surfaces, then stops and destroys the activity, so the
		// surfaces are gone before destroy runs.
		controller.pause();
		view().surfaceDestroyed(view().getHolder());
		for (SurfaceHolder.Callback cb : shadowOf(cameraView()).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceDestroyed(cameraView().getHolder());
		}
		controller.stop().destroy();
	}

	/** A media store over the pictures in DCIM: query, insert, delete by _data, open. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Each row holds _id, path, MIME type, title, size and modified time in seconds, in the
		 * order of COLUMNS; ids come from one counter and are never reused after a delete.
		 */
		private final List<Object[]> mRows = new ArrayList<Object[]>();
		private long mNextId = 1;

		@Override
		public boolean onCreate() {
			File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			List<File> pictures = new ArrayList<File>();
			collect(dcim, pictures);
			// Sorted oldest first, so the oldest picture gets id 1 and the first cursor row; every
			// scanned row is typed image/png, JPEGs included.
			pictures.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
			for (File f : pictures) {
				// lastModified is in milliseconds; dividing by 1000 gives seconds, so 1000000 ms
				// becomes 1000.
				mRows.add(new Object[] { mNextId++, f.getPath(), "image/png", f.getName(), f.length(), f.lastModified() / 1000 });
			}
			return true;
		}

		private static void collect(File dir, List<File> out) {
			File[] files = dir.listFiles();
			// listFiles gives null for a missing or unreadable folder, which counts as empty.
			if (files == null) {
				return;
			}
			for (File f : files) {
				if (f.isDirectory()) {
					collect(f, out);
				} else if (f.getName().matches("(?i).*\\.(png|jpe?g)")) {
					out.add(f);
				}
			}
		}

		private static final String[] COLUMNS = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.SIZE,
				MediaStore.Images.Media.DATE_MODIFIED };

		@Override
		public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Projection, selection, arguments and sort order are ignored: every row comes back,
			// scanned rows first and then inserts, under all six columns.
			MatrixCursor c = new MatrixCursor(COLUMNS);
			for (Object[] row : mRows) {
				c.addRow(row);
			}
			return c;
		}

		@Override
		public synchronized Uri insert(Uri uri, ContentValues v) {
			long id = mNextId++;
			// Read by column name; a key missing from the values leaves null in that cell.
			mRows.add(new Object[] { id, v.getAsString(COLUMNS[1]), v.getAsString(COLUMNS[2]), v.getAsString(COLUMNS[3]),
					v.getAsLong(COLUMNS[4]), v.getAsLong(COLUMNS[5]) });
			return ContentUris.withAppendedId(uri, id);
		}

		/** Deletes the rows whose _data is the selection's argument. */
		@Override
		public synchronized int delete(Uri uri, String selection, String[] args) {
			int n = 0;
			for (Iterator<Object[]> it = mRows.iterator(); it.hasNext();) {
				// Only the first selection argument is compared with _data; the selection text is
				// ignored, and at least one argument is required.
				if (it.next()[1].equals(args[0])) {
					it.remove();
					n++;
				}
			}
			return n;
		}

		@Override
		public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// parseId reads the last path segment; the file opens read-only whatever mode is
			// asked, and an unknown id throws FileNotFoundException.
			long id = ContentUris.parseId(uri);
			for (Object[] row : mRows) {
				if (((Long) row[0]) == id) {
					return ParcelFileDescriptor.open(new File((String) row[1]), ParcelFileDescriptor.MODE_READ_ONLY);
				}
			}
			throw new FileNotFoundException(uri.toString());
		}

		/**
		 * Every URI reports image/png, and update changes nothing and reports zero rows.
		 */
		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public int update(Uri uri, ContentValues v, String selection, String[] args) {
			return 0;
		}
	}

	/** The README's start: runs AbcPark for launcher.seconds and prints what it left. */
	@Test
	public void launch() throws Exception {
		// The server URL is null unless extra.ServerURL supplies one.
		Intent intent = launcherIntent(null, "1.0");
		for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
			String key = e.getKey().toString();
			if (key.startsWith("extra.")) {
				// For example, extra.PlayTime=45 drops the six-character "extra." and puts
				// PlayTime as the int 45.
				putExtra(intent, key.substring(6), e.getValue().toString());
			}
		}
		// Defaults: the marker is drawn, the run lasts 20 seconds, and the tap comes on the first
		// loop pass.
		marker = Boolean.parseBoolean(System.getProperty("launcher.marker", "true"));
		double seconds = Double.parseDouble(System.getProperty("launcher.seconds", "20"));
		double tapAt = Double.parseDouble(System.getProperty("launcher.tapAt", "0"));
		String pitch = System.getProperty("launcher.pitch");
		// Written before start, so the row already holds these values when AbcPark begins.
		setReservedRow();
		start(intent);
		String display = System.getProperty("launcher.display");
		long begin = System.currentTimeMillis();
		// A negative tapAt counts as already tapped, so no tap is ever sent.
		boolean tapped = tapAt < 0;
		while (System.currentTimeMillis() - begin < seconds * 1000 && !activity.isFinishing()) {
			if (!tapped && System.currentTimeMillis() - begin >= tapAt * 1000) {
				tap();
				tapped = true;
			}
			// seconds * 500 ms is half the run (10000 ms for 20 seconds); the change is made once,
			// then display is cleared.
			if (display != null && System.currentTimeMillis() - begin >= seconds * 500) {
				org.robolectric.RuntimeEnvironment.setQualifiers(display);
				controller.configurationChange();
				display = null;
			}
			// The same pitch is sent again on every pass, so sensor listeners registered later
			// still get it.
			if (pitch != null) {
				tilt(Double.parseDouble(pitch));
			}
			// The store's purchase screen is not on this device: it answers cancelled.
			org.robolectric.shadows.ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
			if (store != null) {
				shadowOf(activity).receiveResult(store.intent, android.app.Activity.RESULT_CANCELED, null);
			}
			tick();
		}
		WebView web = (WebView) field(AbcPark.class, "mWebView").get(activity);
		if (web != null) {
			System.out.println("== web overlay: " + shadowOf(web).getLastLoadedUrl()
					+ (web.getVisibility() == android.view.View.VISIBLE ? " (shown)" : " (hidden)"));
		}
		// Ends AbcPark before reporting, so what destroy leaves behind is in the report.
		end();
		report();
	}

	private static void putExtra(Intent intent, String name, String value) {
		// Names must match whole. The boolean names become true only for "true" in any case; for
		// the int names, a value that is not a number throws.
		if (name.matches("BGM|SE|PushNotification|InAppPurchase|EnableSDDir")) {
			intent.putExtra(name, Boolean.parseBoolean(value));
		} else if (name.matches("PlayTime|DownloadVersion|ExecDataVersion|MemorySize|ServerPV")) {
			intent.putExtra(name, Integer.parseInt(value));
		} else {
			intent.putExtra(name, value);
		}
	}

	/** srpa.S32.KEY, srpa.F32.KEY and srpa.Str.KEY into the engine stand-in's reserved row 99. */
	private static void setReservedRow() {
		for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
			// For example, srpa.S32.12=5 splits into srpa, S32 and 12; keys with any other part
			// count are skipped, and any type besides S32 or F32 is stored as a string.
			String[] k = e.getKey().toString().split("\\.");
			if (k.length != 3 || !k[0].equals("srpa")) {
				continue;
			}
			int key = Integer.parseInt(k[2]);
			String v = e.getValue().toString();
			if (k[1].equals("S32")) {
				SpanverseLib.SrpaSetParamS32(99, key, Integer.parseInt(v));
			} else if (k[1].equals("F32")) {
				SpanverseLib.SrpaSetParamF32(99, key, Float.parseFloat(v));
			} else {
				SpanverseLib.SrpaSetParamStr(99, key, v);
			}
		}
	}

	private void report() {
		File data = new File(activity.getApplicationInfo().dataDir);
		System.out.println("== files downloaded into " + data);
		// Lists only plain files at the top of the data folder, not the contents of subfolders.
		for (File f : data.listFiles()) {
			if (f.isFile()) {
				System.out.println("   " + f.getName() + " (" + f.length() + " bytes)");
			}
		}
		File thumbs = new File(activity.getThumbnailFolder());
		File save = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "AbcPark");
		System.out.println("== folders made");
		System.out.println("   thumbnails: " + thumbs + (thumbs.isDirectory() ? " (exists)" : " (not made)"));
		System.out.println("   save:       " + save + (save.isDirectory() ? " (exists)" : " (not made)"));
		System.out.println("== analytics hits");
		// Prints the messages logged under that tag, as ShadowLog captured them during the run.
		for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("EasyTracker")) {
			System.out.println("   " + hit.msg);
		}
		// The result intent is null when AbcPark never set one.
		Intent result = shadowOf(activity).getResultIntent();
		System.out.println("== result: code " + shadowOf(activity).getResultCode() + ", extras "
				+ (result == null ? "none" : result.getExtras()));
	}
}
