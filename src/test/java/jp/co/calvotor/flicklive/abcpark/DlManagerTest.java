/*
 * Runs DlManager against a fresh ContentServer for each test, which offers a.pack and b.pack for
 * version 1.0, and saves into the app's data directory. Downloads go through download(), which
 * installs a Recorder as the callbacks, starts the task and pumps the main looper until it
 * finishes. It then checks that the recorded error agrees with GetError and that isComplete holds
 * exactly when there was no error. The error cases set the server's fields between runs to provoke
 * each failure.
 */
package jp.co.calvotor.flicklive.abcpark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
public class DlManagerTest {
	private ContentServer server;
	private Context context;
	private String dir;

	/** What one DlManager task reports to its callback. */
	static class Recorder implements DlCallBackBase {
		final List<Integer> progress = new ArrayList<Integer>();
		boolean progressOffTheUiThread;
		DlManager.CDM_ERROR error = DlManager.CDM_ERROR.NON;

		public void onPreExecute(DlManager.AsyncDownloadTask task) { }
		public void doInBackground(DlManager.AsyncDownloadTask task, Integer... params) { }
		public void onProgressUpdate(DlManager.AsyncDownloadTask task, int max, int p) {
			// Stored as whole percentages by integer division; p of 1 with a max of 3 records 33.
			progress.add(100 * p / max);
			// Set once any progress call comes off the main thread; the download tests expect it
			// to stay false.
			progressOffTheUiThread |= Looper.myLooper() != Looper.getMainLooper();
		}
		public void onPostExecute(DlManager.AsyncDownloadTask task, Integer result) { }
		public void onCancelled(DlManager.AsyncDownloadTask task) { }
		public void onError(Exception e, DlManager.CDM_ERROR type) { error = type; }
		/**
		 * Accepts every host name whenever it is asked.
		 */
		public boolean verifierHostname(String hostname, SSLSession session) { return true; }
	}

	@Before
	public void setUp() throws Exception {
		// A new server for each test, so changed fields such as forcedStatus never carry over.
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
		// Polls every 10 ms for up to 20 seconds, idling the main looper each time so that
		// whatever the task posts there is delivered.
		long end = System.currentTimeMillis() + 20000;
		while (!man.CheckFinish() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Callbacks posted just as the task finishes still wait on the main looper, so one last
		// pause and idle delivers them before the checks.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("task finished", man.CheckFinish());
	}

	private Recorder download(String... files) throws Exception {
		return download(DlManager.newInstance(null), server.url(), files);
	}

	private Recorder download(DlManager man, String url, String... files) throws Exception {
		Recorder rec = new Recorder();
		man.setCallBacks(rec);
		// The prefix matches the paths that contents() registered, so each name resolves to a file
		// the server holds.
		man.run(DlManager.EXEC_TYPE.EXEC_TYPE_DOWNLOAD, url + "AbcPark/1.0/", files, dir);
		finish(man);
		assertEquals(rec.error, man.GetError());
		assertEquals(rec.error == DlManager.CDM_ERROR.NON, man.isComplete());
		return rec;
	}

	private byte[] local(String name) throws Exception {
		return Files.readAllBytes(new File(dir, name).toPath());
	}

	@Test
	public void xmlParserReadsTheFileListAndReportsABrokenOneAsIO() throws Exception {
		// Puts a copy of the server's list in the data directory, where XMLParser finds it by
		// name.
		Files.write(new File(dir, "FileList.xml").toPath(), server.files.get("/AbcPark/1.0/FileList.xml"));
		XMLParser parser = new XMLParser(context, "FileList.xml");
		assertEquals(DlManager.CDM_ERROR.NON, parser.GetError());
		assertArrayEquals(new String[] { "a.pack", "b.pack" }, parser.GetFileList());
		assertEquals(2026080100, parser.GetUpdateTime());

		// A tag cut short and a file that is not there both end as IO.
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
		// The local file takes the server's Last-Modified time as its own.
		assertEquals(ContentServer.LAST_MODIFIED_MILLIS, new File(dir, "a.pack").lastModified());
		assertTrue(!rec.progressOffTheUiThread);

		// An empty list still ends with exactly one progress call, at 100.
		Recorder none = download();
		assertEquals(java.util.Arrays.asList(100), none.progress);
		assertTrue(!none.progressOffTheUiThread);
	}

	@Test
	public void keepsAnUpToDateFileAndReplacesAStaleOne() throws Exception {
		File upToDate = new File(dir, "a.pack");
		Files.write(upToDate.toPath(), "CONTENTS OF A.PACK".getBytes());
		// Same date as the server, so this copy must be kept; the upper case tells it apart from
		// the server's body.
		upToDate.setLastModified(ContentServer.LAST_MODIFIED_MILLIS);
		File older = new File(dir, "b.pack");
		Files.write(older.toPath(), "CONTENTS OF B.PACK".getBytes());
		// A minute older than the server's date, so this one must be replaced.
		older.setLastModified(ContentServer.LAST_MODIFIED_MILLIS - 60000);

		Recorder rec = download("a.pack", "b.pack");
		assertEquals(DlManager.CDM_ERROR.NON, rec.error);
		assertArrayEquals("CONTENTS OF A.PACK".getBytes(), local("a.pack"));
		assertArrayEquals("contents of b.pack".getBytes(), local("b.pack"));
	}

	@Test
	public void aPartialFileIsRewrittenWhenTheServerSendsTheWholeFile() throws Exception {
		// A leftover partial download under the name plus tmp; the server answers with the whole
		// file, which must replace it and leave no tmp file behind.
		Files.write(new File(dir, "a.packtmp").toPath(), "contents".getBytes());
		Recorder rec = download("a.pack");
		assertEquals(DlManager.CDM_ERROR.NON, rec.error);
		assertArrayEquals("contents of a.pack".getBytes(), local("a.pack"));
		assertTrue(!new File(dir, "a.packtmp").exists());
	}

	@Test
	public void errorsEndTheTask() throws Exception {
		assertEquals(DlManager.CDM_ERROR.HTTP_NOT_FOUND, download("a.pack", "missing.pack").error);
		// A space in the file name is reported as PROTOCOL.
		assertEquals(DlManager.CDM_ERROR.PROTOCOL, download("a b.pack").error);
		// Chunked answers carry no Content-Length, which the task reports as ANY.
		server.chunked = true;
		assertEquals(DlManager.CDM_ERROR.ANY, download("a.pack").error);
		server.chunked = false;
		// With forcedAfter at 0, every request, the first included, gets 500.
		server.forcedStatus = 500;
		assertEquals(DlManager.CDM_ERROR.HTTP_CODE, download("a.pack").error);
		// The size and the file come, then the request for its date fails.
		server.forcedAfter = 2;
		// forcedStatus is still 500 here; the file written before the failure stays in place.
		assertEquals(DlManager.CDM_ERROR.HTTP_CODE, download("b.pack").error);
		assertArrayEquals("contents of b.pack".getBytes(), local("b.pack"));
	}

	@Test
	public void timestampsGiveEachFilesLastModifiedDate() throws Exception {
		// Here the callbacks go to newInstance instead of setCallBacks, and the run only asks for
		// dates.
		DlManager man = DlManager.newInstance(new Recorder());
		man.run(DlManager.EXEC_TYPE.EXEC_TYPE_TIMESTAMP, server.url() + "AbcPark/1.0/", new String[] { "a.pack", "b.pack" }, dir);
		finish(man);
		Date[] dates = man.GetDateList();
		assertEquals(ContentServer.LAST_MODIFIED_MILLIS, dates[0].getTime());
		assertEquals(ContentServer.LAST_MODIFIED_MILLIS, dates[1].getTime());
		// Fetching timestamps writes no file.
		assertTrue(!new File(dir, "a.pack").exists());
	}

	@Test
	public void basicAuthenticationSendsTheCredentialsAndARefusedLoginIsUnauthorized() throws Exception {
		server.credentials = "park:secret";
		DlManager man = DlManager.newInstance(null);
		man.setBasicAuthentication("park", "secret");
		assertEquals(DlManager.CDM_ERROR.NON, download(man, server.url(), "a.pack").error);

		try (ContentServer other = new ContentServer().contents("1.0", "a.pack")) {
			other.credentials = "park:other";
			assertEquals(DlManager.CDM_ERROR.UNAUTHORIZED, download(man, other.url(), "a.pack").error);
		} finally {
			// Clears the process-wide default Authenticator so its credentials do not reach later
			// tests.
			java.net.Authenticator.setDefault(null);
		}
	}

	@Test
	public void plainHttpGoesThroughTheProxy() throws Exception {
		// Points the proxy at the content server, so a host name that never resolves still reaches
		// it, and the server sees the absolute URL.
		DlManager.setProxy("127.0.0.1", Integer.toString(server.port()));
		try {
			assertEquals(DlManager.CDM_ERROR.NON, download(DlManager.newInstance(null), "http://contents.test/", "a.pack").error);
			assertEquals("http://contents.test/AbcPark/1.0/a.pack", server.lastRequest);
			assertArrayEquals("contents of a.pack".getBytes(), local("a.pack"));
		} finally {
			System.clearProperty("proxySet");
			System.clearProperty("proxyHost");
			System.clearProperty("proxyPort");
		}
	}

	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void httpsTrustsTheKeyStoreAndAWrongPasswordEndsInIO() throws Exception {
		File ks = new File(dir, "server.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-alias", "contents", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret1", "-keypass", "secret1")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(ks), "secret1".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret1".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLSv1.2");
		ssl.init(kmf.getKeyManagers(), null, null);

		try (ContentServer https = new ContentServer(ssl).contents("1.0", "a.pack")) {
			DlManager man = DlManager.newInstance(null);
			// The client loads the same store, so it holds the server's certificate and can trust
			// it.
			man.setKeyStore(ks.getPath());
			man.setKeyStorePassword("secret1");
			man.setSecureSocketProtocolName("TLSv1.2");
			assertEquals(DlManager.CDM_ERROR.NON, download(man, https.url(), "a.pack").error);
			assertArrayEquals("contents of a.pack".getBytes(), local("a.pack"));

			// A password that cannot open the store ends the task with IO.
			man.setKeyStorePassword("wrong");
			assertEquals(DlManager.CDM_ERROR.IO, download(man, https.url(), "a.pack").error);
		}
	}

	@Test
	public void aCancelledTaskIsFinishedButNotComplete() throws Exception {
		// Each answer waits 2 seconds, so the task is still running when it is cancelled.
		server.delayMillis = 2000;
		DlManager man = DlManager.newInstance(new Recorder());
		man.run(DlManager.EXEC_TYPE.EXEC_TYPE_DOWNLOAD, server.url() + "AbcPark/1.0/", new String[] { "a.pack" }, dir);
		assertTrue(!man.CheckFinish());
		man.cancel();
		// Cancelling finishes the task at once without setting an error.
		assertTrue(man.CheckFinish());
		assertEquals(DlManager.CDM_ERROR.NON, man.GetError());
		// Waits past the server's delay to show that the late answer neither completes the task
		// nor writes the file.
		Thread.sleep(2500);
		assertTrue(!man.isComplete());
		assertTrue(!new File(dir, "a.pack").exists());
	}
}
