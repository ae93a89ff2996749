/*
 * Launches AbcPark against a ContentServer and talks to its engine through SpanverseLib parameter
 * slots. A test writes request slots and lets the host tick, or the main looper idle, until the
 * activity has acted. It then reads the reply slots, the logged input text or the activity's
 * private fields through reflection. Purchases run against the stub IabHelper, whose static owned
 * set is reset after each test, and analytics hits are read back from the EasyTracker log.
 */
package jp.co.calvotor.flicklive.abcpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.example.android.trivialdrivesample.util.IabHelper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The engine's requests and the device's input through AbcPark. */
@RunWith(RobolectricTestRunner.class)
public class EngineRequestsTest {
	/**
	 * The slot group that every request and reply below goes through.
	 */
	private static final int RESERVED = 99;
	private static final String GAME_KEY = "jp.co.calvotor.flicklive.abcpark.key";
	private ContentServer server;
	private AbcParkLauncher host = new AbcParkLauncher();

	@Before
	public void setUp() throws Exception {
		AbcParkTest.clearContent();
		// Reads back as the analytics category Park in the hits checked below.
		SpanverseLib.SrpaSetParamStr(RESERVED, 1, "Park");
		server = new ContentServer().contents("1.0", "AbcPark_Pad.pack", "AbcParkSrpa.pack");
		// Same server URL and version 1.0 as the contents, so the launcher asks for the version
		// the server holds.
		host.start(AbcParkLauncher.launcherIntent(server.url(), "1.0"));
	}

	@After
	public void tearDown() {
		// The owned set is static, so it is cleared for the next test.
		IabHelper.setOwnedForTest(GAME_KEY, false);
		server.close();
	}

	private static String input() {
		return SpanverseLib.SrpaGetParamStr(RESERVED, 9);
	}

	private static int count(String text, String part) {
		// The -1 limit keeps trailing empty pieces, so a match at the very end is counted: "aXbX"
		// split on X gives three pieces and a count of 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	private void touch(View v, long down, int action, float x, float y) {
		// The down time stays fixed for a whole gesture while the event time is now, as real
		// touches report them.
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	@Test
	public void touchesAndKeysReachTheEngine() throws Exception {
		SpanverseView v = host.view();
		assertFalse(SpanverseLib.DidUseTheater());
		long t = SystemClock.uptimeMillis();
		touch(v, t, MotionEvent.ACTION_DOWN, 10, 20);
		// Held past the tap timeout so the press is shown, then left past the double-tap timeout
		// so the tap is confirmed as a single tap.
		idle(ViewConfiguration.getTapTimeout() + 10);
		touch(v, t, MotionEvent.ACTION_UP, 10, 20);
		idle(ViewConfiguration.getDoubleTapTimeout() + 10);
		assertTrue(SpanverseLib.DidUseTheater());
		assertTrue(input(), input().contains("ActionDown(10,20) OnDown(10,20) OnShowPress(10,20) ActionUp(10,20) OnSingleTap(10,20)"));

		t = SystemClock.uptimeMillis();
		touch(v, t, MotionEvent.ACTION_DOWN, 30, 40);
		touch(v, t, MotionEvent.ACTION_UP, 30, 40);
		// Two taps 50 ms apart count as one double tap, reported at the second tap's point.
		idle(50);
		t = SystemClock.uptimeMillis();
		touch(v, t, MotionEvent.ACTION_DOWN, 31, 41);
		touch(v, t, MotionEvent.ACTION_MOVE, 31, 41);
		touch(v, t, MotionEvent.ACTION_UP, 31, 41);
		assertEquals(input(), 1, count(input(), "OnDoubleTap("));
		assertTrue(input().contains("OnDoubleTap(31,41)"));

		t = SystemClock.uptimeMillis();
		idle(1000);
		touch(v, t, MotionEvent.ACTION_DOWN, 50, 60);
		idle(ViewConfiguration.getLongPressTimeout() + 100);
		touch(v, t, MotionEvent.ACTION_UP, 50, 60);
		assertTrue(input().contains("OnLongPress(50,60)"));

		idle(1000);
		t = SystemClock.uptimeMillis();
		touch(v, t, MotionEvent.ACTION_DOWN, 100, 100);
		idle(10);
		// A 100-pixel move after 10 ms scrolls, and a quick release further on flings, reported
		// from the down point.
		touch(v, t, MotionEvent.ACTION_MOVE, 200, 120);
		assertTrue(input().contains("ActionMove(200,120) OnScroll(200,120)"));
		idle(10);
		touch(v, t, MotionEvent.ACTION_UP, 300, 140);
		assertTrue(input(), input().contains("OnFling(100,100)"));

		// Volume keys are not consumed, so the system still handles them, yet the engine logs
		// their key code.
		assertFalse(v.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(v.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue(input().endsWith("OnKeyDown(24) OnKeyUp(24) "));
	}

	private WebView webView() throws Exception {
		return (WebView) AbcParkLauncher.field(AbcPark.class, "mWebView").get(host.activity);
	}

	@Test
	public void theWebOverlayShowsLoadsAndHides() throws Exception {
		// String slot 0 gives the page, float slots 0 to 3 give its rectangle as fractions, and
		// int slot 0 set to 1 asks to show it.
		SpanverseLib.SrpaSetParamStr(RESERVED, 0, "http://localhost/news.html");
		float[] rect = { 0.25f, 0.1f, 0.5f, 0.8f };
		for (int i = 0; i < 4; i++) {
			SpanverseLib.SrpaSetParamF32(RESERVED, i, rect[i]);
		}
		SpanverseLib.SrpaSetParamS32(RESERVED, 0, 1);
		assertTrue(host.tickUntil(5, () -> webView() != null));
		WebView web = webView();
		assertEquals("http://localhost/news.html", shadowOf(web).getLastLoadedUrl());
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) web.getLayoutParams();
		// The fractions scale a 640 by 360 layout: 0.5 of 640 is 320 wide, 0.8 of 360 is 288 high,
		// 0.25 of 640 is 160 from the left and 0.1 of 360 is 36 from the top.
		assertEquals(320, p.width);
		assertEquals(288, p.height);
		assertEquals(160, p.leftMargin);
		assertEquals(36, p.topMargin);
		assertEquals(host.activity.findViewById(R.id.layout_root), web.getParent());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// Store links are taken over by the app, while web pages load in the view.
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
		assertFalse(client.shouldOverrideUrlLoading(web, "https://localhost/next.html"));
		client.onPageFinished(web, "http://localhost/news.html");
		// A finished page sets slot 11 to 1.
		assertEquals(1, SpanverseLib.SrpaGetParamS32(RESERVED, 11));

		SpanverseLib.SrpaSetParamS32(RESERVED, 11, 0);
		SpanverseLib.SrpaSetParamS32(RESERVED, 0, 1);
		// Showing again is done once the request reads back 0 and the view is visible.
		assertTrue(host.tickUntil(5, () -> SpanverseLib.GetWebRequest() == 0 && web.getVisibility() == View.VISIBLE));
		// A load error swaps in a blank page, and finishing that blank page leaves slot 11 at 0.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://localhost/news.html");
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		client.onPageFinished(web, "about:blank");
		assertEquals(0, SpanverseLib.SrpaGetParamS32(RESERVED, 11));

		SpanverseLib.SrpaSetParamS32(RESERVED, 0, 2);
		assertTrue(host.tickUntil(5, () -> web.getVisibility() == View.GONE));
		host.controller.pause().stop().destroy();
		assertTrue(shadowOf(web).wasDestroyCalled());
		assertNull(web.getParent());
	}

	private void buy() throws Exception {
		// Slot 2 set to 1 asks for a purchase; the test then waits for the purchase activity and
		// answers it with RESULT_OK.
		SpanverseLib.SrpaSetParamS32(RESERVED, 3, 0);
		SpanverseLib.SrpaSetParamS32(RESERVED, 2, 1);
		assertTrue(host.tickUntil(5, () -> shadowOf(host.activity).peekNextStartedActivityForResult() != null));
		Intent purchase = shadowOf(host.activity).getNextStartedActivityForResult().intent;
		assertEquals(GAME_KEY, purchase.getStringExtra(IabHelper.EXTRA_SKU));
		shadowOf(host.activity).receiveResult(purchase, Activity.RESULT_OK, new Intent());
	}

	@Test
	public void billingAnswersUnpaidUnlessATestOwnsTheItem() throws Exception {
		SpanverseLib.SrpaSetParamS32(RESERVED, 1, 1);
		assertTrue(host.tickUntil(5, () -> SpanverseLib.SrpaGetParamS32(RESERVED, 12) != 0));
		assertEquals(1, SpanverseLib.SrpaGetParamS32(RESERVED, 12));
		assertEquals(0, SpanverseLib.SrpaGetParamS32(10, 5));

		SpanverseLib.SrpaSetParamS32(RESERVED, 12, 0);
		buy();
		// Unowned, the stub refuses the purchase and slot 12 reads 2; owned, it reads 1, and a new
		// query turns group 10 slot 5 to 1.
		assertEquals(2, SpanverseLib.SrpaGetParamS32(RESERVED, 12));
		assertFalse(ShadowLog.getLogsForTag("EasyTracker").toString().contains("app_iab_success"));

		IabHelper.setOwnedForTest(GAME_KEY, true);
		SpanverseLib.SrpaSetParamS32(RESERVED, 12, 0);
		buy();
		assertEquals(1, SpanverseLib.SrpaGetParamS32(RESERVED, 12));
		SpanverseLib.SrpaSetParamS32(RESERVED, 1, 1);
		assertTrue(host.tickUntil(5, () -> SpanverseLib.SrpaGetParamS32(10, 5) == 1));
	}

	private static String hits() {
		StringBuilder s = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
			s.append(item.msg).append('\n');
		}
		return s.toString();
	}

	@Test
	public void analyticsSendsStartTheaterPurchaseAndEndEvents() throws Exception {
		// The start label is a three-hour band of the day.
		assertTrue(hits(), hits().matches("(?s).*category=Park action=app_start label=(0-3|3-6|6-9|9-12|12-15|15-18|18-21|21-24) value=null.*"));
		assertTrue(hits(), hits().contains("category=Park action=app_theater_info label=AbcPark value=null"));
		IabHelper.setOwnedForTest(GAME_KEY, true);
		buy();
		assertTrue(hits(), hits().contains("category=Park action=app_iab_success label=AbcPark value=null"));
		// More than a second of play, so app_end carries a value whose first digit is 1 to 9.
		Thread.sleep(1100);
		host.stop();
		assertTrue(hits(), hits().matches("(?s).*category=Park action=app_end label=\\S+ value=[1-9].*"));
	}

	@Test
	public void configurationSurfaceAndDestroyResizeTerminateAndStop() throws Exception {
		// Slots 27 and 28 take the new width and height in dp.
		RuntimeEnvironment.setQualifiers("w800dp-h360dp-land-mdpi");
		host.controller.configurationChange();
		assertEquals(800, SpanverseLib.SrpaGetParamS32(RESERVED, 27));
		assertEquals(360, SpanverseLib.SrpaGetParamS32(RESERVED, 28));

		assertTrue(SpanverseLib.IsCreated());
		SpanverseView v = host.view();
		v.surfaceDestroyed(v.getHolder());
		assertFalse(SpanverseLib.IsCreated());
		assertEquals("terminated once", 1, SpanverseLib.SrpaGetParamS32(RESERVED, 32));

		host.controller.pause().stop().destroy();
		// Destroying the activity drops every handler and the billing helper.
		for (String loop : new String[] { "mDLHandler", "mBLHandler", "mGameHandler", "mWebViewHandler", "mHelper" }) {
			assertNull(loop, AbcParkLauncher.field(AbcPark.class, loop).get(host.activity));
		}
	}
}
