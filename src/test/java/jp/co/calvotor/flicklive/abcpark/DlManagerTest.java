package jp.co.calvotor.flicklive.abcpark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DlManagerTest {
	private ContentServer server;
	private Context context;
	private String dir;

	/** What one DlManager task reports to its callback. */
	static class Recorder implements DlCallBackBase {
		final List<Integer> progress = new ArrayList<Integer>();
		DlManager.CDM_ERROR error = DlManager.CDM_ERROR.NON;

		public void onPreExecute(DlManager.AsyncDownloadTask task) { }
		public void doInBackground(DlManager.AsyncDownloadTask task, Integer... params) { }
		public void onProgressUpdate(DlManager.AsyncDownloadTask task, int max, int p) { progress.add(100 * p / max); }
		public void onPostExecute(DlManager.AsyncDownloadTask task, Integer result) { }
		public void onCancelled(DlManager.AsyncDownloadTask task) { }
		public void onError(Exception e, DlManager.CDM_ERROR type) { error = type; }
		public boolean verifierHostname(String hostname, SSLSession session) { return true; }
	}

	@Before
	public void setUp() throws Exception {
		server = new ContentServer().contents("1.0", "a.pack", "b.pack");
		context = RuntimeEnvironment.getApplication();
		dir = context.getApplicationInfo().dataDir + "/";
		new File(dir).mkdirs();
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** Runs a task to its end, delivering what it posts to the main thread. */
	static void finish(DlManager man) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!man.CheckFinish() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("task finished", man.CheckFinish());
	}

	private Recorder download(String... files) throws Exception {
		Recorder rec = new Recorder();
		DlManager man = DlManager.newInstance(rec);
		man.run(DlManager.EXEC_TYPE.EXEC_TYPE_DOWNLOAD, server.url() + "AbcPark/1.0/", files, dir);
		finish(man);
		return rec;
	}

	private byte[] local(String name) throws Exception {
		return Files.readAllBytes(new File(dir, name).toPath());
	}

	@Test
	public void xmlParserReadsTheFileListAndReportsABrokenOneAsIO() throws Exception {
		Files.write(new File(dir, "FileList.xml").toPath(), server.files.get("/AbcPark/1.0/FileList.xml"));
		XMLParser parser = new XMLParser(context, "FileList.xml");
		assertEquals(DlManager.CDM_ERROR.NON, parser.GetError());
		assertArrayEquals(new String[] { "a.pack", "b.pack" }, parser.GetFileList());

		Files.write(new File(dir, "Broken.xml").toPath(), "<FileList updatetime=\"1\"><File>a</Fil".getBytes());
		assertEquals(DlManager.CDM_ERROR.IO, new XMLParser(context, "Broken.xml").GetError());
		assertEquals(DlManager.CDM_ERROR.IO, new XMLParser(context, "Missing.xml").GetError());
	}

	@Test
	public void downloadsListedFilesWithProgress() throws Exception {
		Recorder rec = download("a.pack", "b.pack");
		assertEquals(DlManager.CDM_ERROR.NON, rec.error);
		assertArrayEquals("contents of a.pack".getBytes(), local("a.pack"));
		assertArrayEquals("contents of b.pack".getBytes(), local("b.pack"));
		assertEquals(100, (int) rec.progress.get(rec.progress.size() - 1));
		assertEquals(ContentServer.LAST_MODIFIED_MILLIS, new File(dir, "a.pack").lastModified());
	}

	@Test
	public void keepsAnUpToDateFileAndReplacesAStaleOne() throws Exception {
		File upToDate = new File(dir, "a.pack");
		Files.write(upToDate.toPath(), "CONTENTS OF A.PACK".getBytes());
		upToDate.setLastModified(ContentServer.LAST_MODIFIED_MILLIS);
		File older = new File(dir, "b.pack");
		Files.write(older.toPath(), "CONTENTS OF B.PACK".getBytes());
		older.setLastModified(ContentServer.LAST_MODIFIED_MILLIS - 60000);

		Recorder rec = download("a.pack", "b.pack");
		assertEquals(DlManager.CDM_ERROR.NON, rec.error);
		assertArrayEquals("CONTENTS OF A.PACK".getBytes(), local("a.pack"));
		assertArrayEquals("contents of b.pack".getBytes(), local("b.pack"));
	}

	@Test
	public void aPartialFileIsRewrittenWhenTheServerSendsTheWholeFile() throws Exception {
		Files.write(new File(dir, "a.packtmp").toPath(), "contents".getBytes());
		Recorder rec = download("a.pack");
		assertEquals(DlManager.CDM_ERROR.NON, rec.error);
		assertArrayEquals("contents of a.pack".getBytes(), local("a.pack"));
		assertTrue(!new File(dir, "a.packtmp").exists());
	}

	@Test
	public void errorsEndTheTask() throws Exception {
		assertEquals(DlManager.CDM_ERROR.HTTP_NOT_FOUND, download("a.pack", "missing.pack").error);
		server.forcedStatus = 500;
		assertEquals(DlManager.CDM_ERROR.HTTP_CODE, download("a.pack").error);
	}
}
