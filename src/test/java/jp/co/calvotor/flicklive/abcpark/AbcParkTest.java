/*
 * Tests AbcPark end to end through AbcParkLauncher, with a ContentServer serving version 1.0 of
 * two packs. Each test starts the activity, then ticks until a SpanverseLib parameter, a file in
 * the data folder or the finishing state shows the step under test. Tests also write parameters
 * themselves to answer as the engine would. setUp clears row 99 keys 0..9 before every test and
 * tearDown closes the server. A test that needs a second run replaces host, since one launcher
 * holds one activity.
 */
package jp.co.calvotor.flicklive.abcpark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import jp.co.calvotor.flicklive.ar.magicfinder.CameraView;
import jp.co.calvotor.flicklive.ar.magicfinder.WmViewThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Launch, download and its errors, SD mode, game start, thumbnails, gallery, finish dialog and result through AbcPark, as its host (the launcher) joins it. */
@RunWith(RobolectricTestRunner.class)
public class AbcParkTest {
	/**
	 * Row 99 is the row AbcParkLauncher's srpa properties also write to.
	 */
	private static final int RESERVED = 99;
	private ContentServer server;
	private AbcParkLauncher host = new AbcParkLauncher();

	/** A fresh content: clears what the content sets in the engine stand-in's reserved row. */
	static void clearContent() {
		// Only keys 0..9 are cleared; higher keys such as 22..31, which the tests read after
		// start, are not reset here.
		for (int key = 0; key < 10; key++) {
			SpanverseLib.SrpaSetParamS32(RESERVED, key, 0);
			SpanverseLib.SrpaSetParamF32(RESERVED, key, 0f);
			SpanverseLib.SrpaSetParamStr(RESERVED, key, "");
		}
	}

	@Before
	public void setUp() throws Exception {
		clearContent();
		server = new ContentServer().contents("1.0", "AbcPark_Pad.pack", "AbcParkSrpa.pack");
	}

	@After
	public void tearDown() {
		server.close();
	}

	private AbcPark start() throws Exception {
		// Passes the local server's URL, so downloads go to the server set up in setUp.
		return host.start(AbcParkLauncher.launcherIntent(server.url(), "1.0"));
	}

	private File data(String name) {
		return new File(host.activity.getApplicationInfo().dataDir, name);
	}

	private boolean downloaded() {
		// Both must hold: row 0 key 1 at 100, and the last pack present in the data folder.
		return SpanverseLib.SrpaGetParamS32(0, 1) == 100 && data("AbcParkSrpa.pack").exists();
	}

	private boolean gameStarted() {
		return host.activity.GetGameHandler() != null;
	}

	private void assertResult(int code, String result) {
		assertTrue(host.activity.isFinishing());
		assertEquals(code, shadowOf(host.activity).getResultCode());
		// getResultIntent must not be null here, or this line throws.
		assertEquals(result, shadowOf(host.activity).getResultIntent().getStringExtra("DOWNLOAD_RESULT"));
	}

	@Test
	public void launchHandsTheExtrasToTheEngine() throws Exception {
		Intent intent = AbcParkLauncher.launcherIntent(server.url(), "1.0");
		intent.putExtra("BGM", false);
		intent.putExtra("PushNotification", false);
		intent.putExtra("InAppPurchase", true);
		intent.putExtra("PlayTime", 45);
		intent.putExtra("ExecDataVersion", 7);
		intent.putExtra("MemorySize", 256);
		intent.putExtra("ServerPV", 2);
		host.start(intent);

		// Value i is expected at key 22 + i, so the nine values cover keys 22..30: 640 and 360 at
		// keys 22 and 23, and PlayTime 45 at key 30.
		int[] expected = { 640, 360, 7, 256, 2, 640, 360, 2 | 8, 45 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals("reserved key " + (22 + i), expected[i], SpanverseLib.SrpaGetParamS32(RESERVED, 22 + i));
		}
		assertEquals("download.pack", SpanverseLib.SrpaGetParamStr(RESERVED, 4));
		assertEquals(server.url(), SpanverseLib.GetServerURL());
		assertFalse(SpanverseLib.CheckEnableSDDir());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
		FrameLayout root = (FrameLayout) host.activity.findViewById(R.id.layout_root);
		// Children of layout_root, bottom to top: the camera view, the GL view and the
		// WmViewThread.
		assertTrue(root.getChildAt(0) instanceof CameraView);
		assertTrue(root.getChildAt(1) instanceof SpanverseView);
		assertTrue(root.getChildAt(2) instanceof WmViewThread);
		assertEquals(640, root.getChildAt(1).getLayoutParams().width);
		assertEquals(360, root.getChildAt(1).getLayoutParams().height);
	}

	@Test
	public void downloadsTheContentsAfterTheLogo() throws Exception {
		start();
		// tickUntil gives false on a timeout, so the download must finish within 20 seconds.
		assertTrue(host.tickUntil(20, this::downloaded));
		assertEquals(2, SpanverseLib.SrpaGetParamS32(0, 0));
		for (String name : new String[] { "FileList.xml", "AbcPark_Pad.pack", "AbcParkSrpa.pack" }) {
			assertArrayEquals(server.files.get("/AbcPark/1.0/" + name), Files.readAllBytes(data(name).toPath()));
		}
	}

	@Test
	public void aDownloadErrorWaitsForTheEngineWhichRetries() throws Exception {
		// With the server empty every request fails, and row 0 key 2 reaches 187; after the files
		// return, two seconds of ticks still bring no pack.
		server.files.clear();
		start();
		assertTrue(host.tickUntil(20, () -> SpanverseLib.SrpaGetParamS32(0, 2) == 187));
		server.contents("1.0", "AbcPark_Pad.pack", "AbcParkSrpa.pack");
		host.tickUntil(2, () -> false);
		assertFalse(data("AbcParkSrpa.pack").exists());

		// The download starts again only once the test writes 1 to row 0 key 3.
		SpanverseLib.SrpaSetParamS32(0, 3, 1);
		assertTrue(host.tickUntil(20, this::downloaded));
	}

	@Test
	public void withoutAServerUrlTheEnginesFinishAnswerEndsInNG() throws Exception {
		// Without a URL, row 0 key 2 reaches 185; answering 2 at key 3 finishes AbcPark with NG.
		host.start(AbcParkLauncher.launcherIntent(null, "1.0"));
		assertTrue(host.tickUntil(20, () -> SpanverseLib.SrpaGetParamS32(0, 2) == 185));
		SpanverseLib.SrpaSetParamS32(0, 3, 2);
		assertTrue(host.tickUntil(5, host.activity::isFinishing));
		assertResult(Activity.RESULT_CANCELED, "NG");
		assertEquals("AbcPark", shadowOf(host.activity).getResultIntent().getStringExtra("TheaterName"));
	}

	@Test
	public void sdDebugModeCopiesTheContentsPackInsteadOfDownloading() throws Exception {
		// The pack goes under the external storage root, in AbcPark/contents.pack; the check below
		// expects it copied to the files folder as contents.pack.
		File pack = new File(Environment.getExternalStorageDirectory(), "AbcPark/contents.pack");
		pack.getParentFile().mkdirs();
		Files.write(pack.toPath(), "sd contents".getBytes());
		Intent intent = AbcParkLauncher.launcherIntent(server.url(), "1.0");
		intent.putExtra("EnableSDDir", true);
		host.start(intent);
		assertTrue(SpanverseLib.CheckEnableSDDir());

		// A non-empty row 99 key 5 shows the content folder was handed over; the missing
		// FileList.xml shows no download took place.
		assertTrue(host.tickUntil(20, () -> !SpanverseLib.SrpaGetParamStr(RESERVED, 5).isEmpty()));
		assertArrayEquals("sd contents".getBytes(), Files.readAllBytes(host.activity.getFileStreamPath("contents.pack").toPath()));
		assertFalse(data("FileList.xml").exists());
	}

	@Test
	public void theGameStartsWithBothFoldersHandedOver() throws Exception {
		Intent intent = AbcParkLauncher.launcherIntent(server.url(), "1.0");
		intent.putExtra("DownloadVersion", 3);
		host.start(intent);
		// Tapped before any tick; the game handler must appear within 20 seconds.
		host.tap();
		assertTrue(host.tickUntil(20, this::gameStarted));

		assertEquals(host.activity.getApplicationInfo().dataDir, SpanverseLib.SrpaGetParamStr(RESERVED, 5));
		assertEquals(3, SpanverseLib.SrpaGetParamS32(RESERVED, 31));
		assertEquals("AbcPark_Pad.pack", SpanverseLib.SrpaGetParamStr(RESERVED, 6));
		assertEquals("AbcParkSrpa.pack", SpanverseLib.SrpaGetParamStr(RESERVED, 7));
		// Row 45 keys 1 and 2 carry the thumbnail and save folder paths, and both folders must
		// exist by now.
		File thumbs = new File(SpanverseLib.SrpaGetParamStr(45, 1));
		assertEquals(host.activity.getThumbnailFolder(), thumbs.getPath());
		assertTrue(thumbs.isDirectory());
		File save = new File(SpanverseLib.SrpaGetParamStr(45, 2));
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "AbcPark"), save);
		assertTrue(save.isDirectory());
	}

	private static File picture(File dir, String name, int w, int h, Bitmap.CompressFormat format) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff336699);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(format, 90, out);
		}
		return f;
	}

	private static int[] size(File png) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// inJustDecodeBounds decodes only the size into outWidth and outHeight, without pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(png.getPath(), o);
		return new int[] { o.outWidth, o.outHeight };
	}

	@Test
	public void galleryPicturesBecomeThumbnailsHonouringExifRotation() throws Exception {
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File older = picture(new File(dcim, "Camera"), "a.png", 1024, 720, Bitmap.CompressFormat.PNG);
		// The older time puts a.png first in MediaProvider's rows, so it becomes thumb_0; b.jpg
		// keeps its current, newer time.
		older.setLastModified(1000000L);
		File rotated = picture(new File(dcim, "Camera"), "b.jpg", 1024, 720, Bitmap.CompressFormat.JPEG);
		ExifInterface exif = new ExifInterface(rotated.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		start();
		host.tap();

		// Waits until row 16 key 8 reads 2. Each 1024x720 picture becomes a 512x360 thumbnail, and
		// the 90-degree EXIF tag swaps it to 360x512.
		assertTrue(host.tickUntil(30, () -> SpanverseLib.SrpaGetParamS32(16, 8) == 2));
		File thumbs = new File(host.activity.getThumbnailFolder());
		assertArrayEquals(new int[] { 512, 360 }, size(new File(thumbs, "thumb_0.png")));
		assertArrayEquals(new int[] { 360, 512 }, size(new File(thumbs, "thumb_1.png")));
	}

	@Test
	public void onlyTheNewestMaxThumbnailsAreMade() throws Exception {
		File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		int pictures = AbcPark.MAX_THUMBNAILS + 1;
		for (int i = 0; i < pictures; i++) {
			// Times of 1000000 ms times (i + 1) make p0 the oldest, and p0 ends up without a
			// thumbnail.
			picture(camera, "p" + i + ".png", 64, 45, Bitmap.CompressFormat.PNG).setLastModified(1000000L * (i + 1));
		}
		start();
		host.tap();

		// Row 16 key 8 counts every picture, yet the folder holds only MAX_THUMBNAILS files.
		assertTrue(host.tickUntil(30, () -> SpanverseLib.SrpaGetParamS32(16, 8) == pictures));
		File thumbs = new File(host.activity.getThumbnailFolder());
		assertEquals(AbcPark.MAX_THUMBNAILS, thumbs.list().length);
		assertFalse("the oldest has none", new File(thumbs, "thumb_0.png").exists());
	}

	private Cursor mediaRows() {
		// Reaches the MediaProvider that start registered.
		return host.activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
	}

	@Test
	public void aSavedPictureIsRegisteredAndCanBeHiddenAgain() throws Exception {
		start();
		host.tap();
		assertTrue(host.tickUntil(20, this::gameStarted));
		// Written after the provider's scan, so the picture reaches the store only once row 45 key
		// 0 names it.
		File shot = picture(new File(SpanverseLib.SrpaGetParamStr(45, 2)), "shot.png", 1024, 720, Bitmap.CompressFormat.PNG);
		SpanverseLib.SrpaSetParamStr(45, 0, "shot.png");

		assertTrue(host.tickUntil(20, () -> SpanverseLib.SrpaGetParamS32(16, 8) == 1));
		Cursor c = mediaRows();
		assertTrue(c.moveToFirst());
		assertEquals(shot.getPath(), c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA)));
		// After the insert, AbcPark has cleared row 45 key 0 to an empty string and made thumb_0.
		assertEquals("", SpanverseLib.SrpaGetParamStr(45, 0));
		File thumbs = new File(host.activity.getThumbnailFolder());
		assertTrue(new File(thumbs, "thumb_0.png").exists());

		// hideFile removes both the file and its media row; clearFolderData(false) then empties
		// the thumbnail folder but keeps it.
		host.activity.hideFile(shot);
		assertFalse(shot.exists());
		assertEquals(0, mediaRows().getCount());
		host.activity.clearFolderData(false);
		assertTrue(thumbs.isDirectory());
		assertEquals(0, thumbs.list().length);
	}

	private DialogFragment shownDialog() {
		// Runs due tasks first, so a pending fragment transaction is committed before the search.
		host.idleNow();
		for (android.app.Fragment f : host.activity.getFragmentManager().getFragments()) {
			// Only a dialog that is showing counts, so a dismissed fragment that is still attached
			// gives null.
			if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
				return (DialogFragment) f;
			}
		}
		return null;
	}

	@Test
	public void theFinishDialogPausesTheDownloadOrFinishesThroughTheEngine() throws Exception {
		start();
		host.tick();
		// The back key must be consumed and open the finish dialog; while it shows, two seconds of
		// ticks bring no FileList.xml.
		assertTrue(host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		DialogFragment dialog = shownDialog();
		assertNotNull(dialog);
		assertTrue(host.activity.GetFinDialogFlag());
		ImageView image = (ImageView) dialog.getDialog().findViewById(R.id.im_imageview);
		assertEquals(R.drawable.dlg_finish_app, shadowOf(image.getDrawable()).getCreatedFromResId());
		host.tickUntil(2, () -> false);
		assertFalse(data("FileList.xml").exists());

		// The negative button closes the dialog, and the download then completes.
		dialog.getDialog().findViewById(R.id.negative_button).performClick();
		assertFalse(host.activity.GetFinDialogFlag());
		assertNull(shownDialog());
		assertTrue(host.tickUntil(20, this::downloaded));

		// Row 0 key 6 set to 1 brings the dialog back; its positive button finishes AbcPark.
		SpanverseLib.SrpaSetParamS32(0, 6, 1);
		assertTrue(host.tickUntil(5, () -> shownDialog() != null));
		shownDialog().getDialog().findViewById(R.id.positive_button).performClick();
		assertTrue(host.tickUntil(5, host.activity::isFinishing));
	}

	@Test
	public void theEnginesEndGivesTheResult() throws Exception {
		start();
		host.tap();
		assertTrue(host.tickUntil(20, this::gameStarted));
		// FinishRequest after the game starts ends with RESULT_OK and OK.
		SpanverseLib.FinishRequest();
		assertTrue(host.tickUntil(5, host.activity::isFinishing));
		assertResult(Activity.RESULT_OK, "OK");
	}

	@Test
	public void reqSendContentsAnswersFinishWithReDownloadOrNG() throws Exception {
		start();
		// Row 99 key 6 at 1 gives R-DL; at 2, with key 7 as 42, it gives NG with ErrorCode 42.
		SpanverseLib.SrpaSetParamS32(RESERVED, 6, 1);
		assertTrue(host.tickUntil(20, host.activity::isFinishing));
		assertResult(Activity.RESULT_CANCELED, "R-DL");
		assertEquals("AbcPark", shadowOf(host.activity).getResultIntent().getStringExtra("TheaterName"));

		// Each run needs a fresh launcher, since the first activity is already finishing.
		host = new AbcParkLauncher();
		start();
		SpanverseLib.SrpaSetParamS32(RESERVED, 6, 2);
		SpanverseLib.SrpaSetParamS32(RESERVED, 7, 42);
		assertTrue(host.tickUntil(20, host.activity::isFinishing));
		assertResult(Activity.RESULT_CANCELED, "NG");
		assertEquals(42, shadowOf(host.activity).getResultIntent().getIntExtra("ErrorCode", 0));
	}

	@Test
	public void stoppingUnfinishedGivesOkOnlyWhenTheTheaterWasUsed() throws Exception {
		start();
		// Stopping without a tap gives NG; after a tap, the same stop gives OK.
		host.stop();
		assertResult(Activity.RESULT_CANCELED, "NG");

		host = new AbcParkLauncher();
		start();
		host.tap();
		host.stop();
		assertResult(Activity.RESULT_OK, "OK");
	}
}
