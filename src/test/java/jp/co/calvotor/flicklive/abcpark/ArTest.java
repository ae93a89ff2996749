/*
 * Tests AR through AbcParkLauncher. Tilt events set the AR flag at row 99 key 10. Launcher-drawn
 * NV21 frames carry a dark square that the camera, detector and engine follow through row 99.
 * Setup matches AbcParkTest's: content cleared and the same two packs served.
 */
package jp.co.calvotor.flicklive.abcpark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;

import jp.co.calvotor.flicklive.ar.magicfinder.CameraView;
import jp.co.calvotor.flicklive.ar.magicfinder.WmViewThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tilt switches AR, and the camera, detector and engine track a marker. */
@RunWith(RobolectricTestRunner.class)
public class ArTest {
	private static final int RESERVED = 99;
	private ContentServer server;
	private AbcParkLauncher host = new AbcParkLauncher();

	@Before
	public void setUp() throws Exception {
		AbcParkTest.clearContent();
		server = new ContentServer().contents("1.0", "AbcPark_Pad.pack", "AbcParkSrpa.pack");
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** Holds the device at the pitch, then answers the AR flag the engine's next Update got. */
	private int arAt(double pitch) throws Exception {
		// Sends the same reading four times, then one tick lets the next Update pick up the flag.
		for (int i = 0; i < 4; i++) {
			host.tilt(pitch);
		}
		host.tick();
		return SpanverseLib.SrpaGetParamS32(RESERVED, 10);
	}

	@Test
	public void theTiltSwitchesBetweenArAndRemoteControl() throws Exception {
		host.start(AbcParkLauncher.launcherIntent(server.url(), "1.0"));
		// The order matters: from off, -75 stays off and -88 turns AR on; once on, it holds at -50
		// and drops at -40.
		assertEquals("lying face up", 0, arAt(0));
		assertEquals("not yet near vertical", 0, arAt(-75));
		assertEquals("near vertical", 1, arAt(-88));
		assertEquals("stays on to 45 degrees", 1, arAt(-50));
		assertEquals("off below 45 degrees", 0, arAt(-40));
		assertEquals("on again", 1, arAt(-92));
		assertEquals("facing up", 0, arAt(85));
	}

	private Camera camera() throws Exception {
		return (Camera) AbcParkLauncher.field(CameraView.class, "mCamera").get(host.cameraView());
	}

	private WmViewThread detector() throws Exception {
		return (WmViewThread) AbcParkLauncher.field(AbcPark.class, "mWmViewThread").get(host.activity);
	}

	@Test
	public void aMarkerInTheCameraFramesReachesTheEngine() throws Exception {
		host.start(AbcParkLauncher.launcherIntent(server.url(), "1.0"));
		Camera camera = camera();
		// 1280x720 is expected from the launcher's sizes, and a rate of 10 from the 5,10,15,30
		// list; the preview is still stopped after the first tick.
		assertEquals(1280, camera.getParameters().getPreviewSize().width);
		assertEquals(720, camera.getParameters().getPreviewSize().height);
		assertEquals(10, camera.getParameters().getPreviewFrameRate());
		host.tick();
		assertFalse(shadowOf(camera).isPreviewing());

		// Row 99 S32 key 4 = 1 starts the preview; key 13 turns to 1 once the marker is found.
		SpanverseLib.SrpaSetParamS32(RESERVED, 4, 1);
		SpanverseLib.SrpaSetParamF32(RESERVED, 4, 100f);
		SpanverseLib.SrpaSetParamF32(RESERVED, 5, 100f);
		SpanverseLib.SrpaSetParamS32(RESERVED, 5, 1);
		assertTrue(host.tickUntil(10, () -> SpanverseLib.SrpaGetParamS32(RESERVED, 13) == 1));
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(36f, host.cameraView().getAngleV(), 0.01f);

		// The marker spans x 320..639 and y 180..499 of the 1280x720 frame, drawn at half size.
		int[] corners = new int[8];
		for (int i = 0; i < 8; i++) {
			corners[i] = SpanverseLib.SrpaGetParamS32(RESERVED, 14 + i);
		}
		// Halving the integer bounds gives 160..319 and 90..249.
		assertArrayEquals(new int[] { 160, 319, 160, 319, 90, 90, 249, 249 }, corners);
		// For example: f = 640 / tan 30 ≈ 1108.5, z = f * 100 / 320 ≈ 346.4, and the x offset is
		// (479 - 640) * z / f ≈ -50.3; y uses the 18-degree half angle.
		double f = 640 / Math.tan(Math.toRadians(30));
		double z = f * 100 / 320;
		assertEquals((479 - 640) * z / f, SpanverseLib.SrpaGetParamF32(RESERVED, 8), 0.01);
		assertEquals((339 - 360) * z / (360 / Math.tan(Math.toRadians(18))), SpanverseLib.SrpaGetParamF32(RESERVED, 9), 0.01);
		assertEquals(z, SpanverseLib.SrpaGetParamF32(RESERVED, 10), 0.01);
		assertEquals(36f, SpanverseLib.SrpaGetParamF32(RESERVED, 14), 0.01f);

		// At 640x360, points on the half-size square's edges must be drawn in 0xff0099d7.
		Bitmap shown = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
		detector().draw(new Canvas(shown));
		assertEquals(0xff0099d7, shown.getPixel(240, 90));
		assertEquals(0xff0099d7, shown.getPixel(160, 170));

		// Without the square, key 13 drops to 0; key 4 = 0 then stops the preview within one tick.
		host.marker = false;
		assertTrue(host.tickUntil(10, () -> SpanverseLib.SrpaGetParamS32(RESERVED, 13) == 0));
		SpanverseLib.SrpaSetParamS32(RESERVED, 4, 0);
		host.tick();
		assertFalse(shadowOf(camera).isPreviewing());
	}

	@Test
	public void anOutOfRangeViewAngleIsReplacedAndFittedTo16By9() throws Exception {
		host.start(AbcParkLauncher.launcherIntent(server.url(), "1.0"));
		// Set on the open camera's parameters before the preview starts; CameraView must replace
		// 120 with 60.
		camera().getParameters().set("horizontal-view-angle", "120");
		SpanverseLib.SrpaSetParamS32(RESERVED, 4, 1);
		assertTrue(host.tickUntil(10, () -> shadowOf(camera()).isPreviewing()));
		assertEquals(60f, host.cameraView().getAngleH(), 0.01f);
		// 60 x 45 is 4:3: the vertical angle is taken again for the 16:9 frame's height.
		double distance = (1280 * 3.0 / 4.0) / Math.tan(Math.toRadians(45 / 2.0)) / 2.0;
		assertEquals(2 * Math.toDegrees(Math.atan(720 / (2 * distance))), host.cameraView().getAngleV(), 0.01);
	}
}
