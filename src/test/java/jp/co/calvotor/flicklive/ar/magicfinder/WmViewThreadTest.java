/*
 * Drives WmViewThread with a real WmDetectNDK detector on its own thread. detector() builds one
 * and waits for its start message on the main looper, and frames are posted as raw bytes. shown()
 * renders the view into a bitmap so that a test can read the outline colour at fixed pixels.
 * Private locks and fields are reached by reflection to hold the thread at chosen points.
 */
package jp.co.calvotor.flicklive.ar.magicfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;

import jp.co.calvotor.flicklive.abcpark.AbcParkLauncher;
import jp.co.calvotor.flicklive.ui.CustomDialogDelayed;
import jp.co.garrebex.mvwm.wmdetect.WmDetectNDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** WmViewThread keeps its shown detection across saveState and restoreState; CustomDialogDelayed closes itself. */
@RunWith(RobolectricTestRunner.class)
public class WmViewThreadTest {
	/**
	 * The opaque colour the detection outline is drawn in.
	 */
	private static final int OUTLINE = 0xff0099d7;
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * A detector view whose thread has sent its start message, as CameraView starts one; an early
	 * frame is posted while the thread is still setting itself up.
	 */
	private WmViewThread detector(byte[] earlyFrame) throws Exception {
		final boolean[] started = { false };
		WmViewThread view = new WmViewThread(activity, new WmDetectNDK(), -1);
		// Message 2 is the start message; the callback returns whether it has been seen.
		view.setOwnerHandler(new Handler(Looper.getMainLooper(), msg -> started[0] |= msg.what == 2));
		view.setSize(320, 180, 320, 180, 320, 180);
		// The view's lock is held while Init() starts the thread; once that thread is BLOCKED on
		// the lock, the early frame is posted before its setup is done.
		synchronized (AbcParkLauncher.field(WmViewThread.class, "detect_sync_").get(view)) {
			assertTrue(view.Init());
			Thread thread = (Thread) AbcParkLauncher.field(WmViewThread.class, "wm_thread_").get(view);
			while (earlyFrame != null && thread.getState() != Thread.State.BLOCKED) {
				Thread.sleep(1);
			}
			if (earlyFrame != null) {
				view.postFrame(earlyFrame, 0);
			}
		}
		long end = System.currentTimeMillis() + 5000;
		while (!started[0] && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(started[0]);
		return view;
	}

	private static Bitmap shown(WmViewThread view) {
		Bitmap b = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	@Test
	public void restoreStateBringsBackTheShownOutline() throws Exception {
		WmViewThread seen = detector(null);
		seen.start();
		// A 4:2:0 frame: 320*180 luma bytes plus half as many chroma bytes, 86400 in all.
		byte[] frame = new byte[320 * 180 * 3 / 2];
		AbcParkLauncher.drawFrame(frame, 320, 180, true);
		long end = System.currentTimeMillis() + 5000;
		// Reposts the frame until detection paints the outline or 5 seconds pass.
		while (shown(seen).getPixel(120, 45) != OUTLINE && System.currentTimeMillis() < end) {
			seen.postFrame(frame, 0);
			Thread.sleep(20);
		}
		assertEquals(OUTLINE, shown(seen).getPixel(120, 45));
		Bundle state = new Bundle();
		seen.saveState(state);
		// Closed before the new view is made, so only the saved bundle carries the detection over.
		seen.close();

		WmViewThread restored = detector(null);
		assertFalse(shown(restored).getPixel(120, 45) == OUTLINE);
		restored.restoreState(state);
		assertEquals(OUTLINE, shown(restored).getPixel(120, 45));
		assertEquals(OUTLINE, shown(restored).getPixel(80, 80));
		Bundle again = new Bundle();
		restored.saveState(again);
		assertTrue(again.getBoolean("is_detector"));
		assertEquals(state.getInt("gx"), again.getInt("gx"));
		restored.close();
	}

	/** Posts the frame until the detector takes it, for up to two seconds. */
	private static boolean taken(WmViewThread view, byte[] frame) throws Exception {
		long end = System.currentTimeMillis() + 2000;
		// postFrame answers false while the detector is not taking frames.
		while (!view.postFrame(frame, 0)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	/** A frame posted as the thread starts, or one left pending by stop(), does not block later frames. */
	@Test
	public void framesAreTakenAfterAnEarlyFrameAndAfterStopAndStart() throws Exception {
		byte[] frame = new byte[320 * 180 * 3 / 2];
		AbcParkLauncher.drawFrame(frame, 320, 180, true);
		WmViewThread view = detector(frame);
		assertTrue(taken(view, frame));

		// The pause lets the thread go idle; under its lock the posted frame is accepted and then
		// left pending by stop().
		Thread.sleep(200);
		synchronized (AbcParkLauncher.field(WmViewThread.class, "detect_sync_").get(view)) {
			assertTrue(view.postFrame(frame, 0));
			view.stop();
		}
		Thread.sleep(200);
		view.start();
		assertTrue(taken(view, frame));
		view.close();
	}

	@Test
	public void theDelayedDialogClosesOneSecondAfterItsTime() throws Exception {
		CustomDialogDelayed dialog = new CustomDialogDelayed(activity);
		// With a time of 2, the dialog is still up at 2.9 seconds and gone by 3.1.
		dialog.setShowTime(2);
		dialog.show();
		assertTrue(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertTrue(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(dialog.isShowing());
		// Two more seconds show that the countdown is no longer posted once the dialog has closed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Handler handler = (Handler) AbcParkLauncher.field(CustomDialogDelayed.class, "mHandler").get(dialog);
		Runnable countdown = (Runnable) AbcParkLauncher.field(CustomDialogDelayed.class, "mRunCountdown").get(dialog);
		assertFalse("the countdown stopped", handler.hasCallbacks(countdown));
	}
}
