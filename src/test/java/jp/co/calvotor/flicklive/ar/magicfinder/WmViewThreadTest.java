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

/** Job J18: WmViewThread keeps its shown detection across saveState and restoreState; CustomDialogDelayed closes itself. */
@RunWith(RobolectricTestRunner.class)
public class WmViewThreadTest {
	private static final int OUTLINE = 0xff0099d7;
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A detector view whose thread has sent its start message, as CameraView starts one. */
	private WmViewThread detector() throws Exception {
		final boolean[] started = { false };
		WmViewThread view = new WmViewThread(activity, new WmDetectNDK(), -1);
		view.setOwnerHandler(new Handler(Looper.getMainLooper(), msg -> started[0] |= msg.what == 2));
		view.setSize(320, 180, 320, 180, 320, 180);
		assertTrue(view.Init());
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
		WmViewThread seen = detector();
		seen.start();
		byte[] frame = new byte[320 * 180 * 3 / 2];
		AbcParkLauncher.drawFrame(frame, 320, 180, true);
		long end = System.currentTimeMillis() + 5000;
		while (shown(seen).getPixel(120, 45) != OUTLINE && System.currentTimeMillis() < end) {
			seen.postFrame(frame, 0);
			Thread.sleep(20);
		}
		assertEquals(OUTLINE, shown(seen).getPixel(120, 45));
		Bundle state = new Bundle();
		seen.saveState(state);
		seen.close();

		WmViewThread restored = detector();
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

	@Test
	public void theDelayedDialogClosesOneSecondAfterItsTime() {
		CustomDialogDelayed dialog = new CustomDialogDelayed(activity);
		dialog.setShowTime(2);
		dialog.show();
		assertTrue(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertTrue(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(dialog.isShowing());
	}
}
