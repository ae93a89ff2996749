/*
 * Serves in-memory bytes, looked up by request path, from a loopback server that the constructor
 * starts. One handler takes every path and reads the public fields on each request, so a test
 * shapes the next answers by setting those fields between calls and reads lastRequest afterwards.
 * contents() fills the map with a FileList.xml and a small body for each listed name, and close()
 * stops the server.
 */
package jp.co.calvotor.flicklive.abcpark;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * A contents server on 127.0.0.1, port 0: HEAD and GET of its files with Content-Length and
 * Last-Modified (or chunked, without Content-Length), 404 for others, or a forced status for every
 * request after the first forcedAfter; over HTTPS when given an SSL context; asking for Basic
 * credentials when they are set.
 */
public class ContentServer implements AutoCloseable {
	public static final String LAST_MODIFIED = "Sat, 01 Aug 2026 00:00:00 GMT";
	/**
	 * Must be the same instant as LAST_MODIFIED, since tests compare a downloaded file's date with
	 * this value.
	 */
	public static final long LAST_MODIFIED_MILLIS = 1785542400000L;

	/**
	 * Keyed by URI path only, so a query string does not change the lookup; it is concurrent
	 * because handler threads read it while the test thread writes it.
	 */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	public volatile int forcedStatus = 0;
	/**
	 * Counts down once per request, and only while forcedStatus is non-zero; with 2, the first two
	 * requests are answered normally and every later one gets the forced status.
	 */
	public volatile int forcedAfter = 0;
	public volatile boolean chunked;
	public volatile String credentials;
	public volatile String lastRequest;
	public volatile long delayMillis;
	private final HttpServer mServer;

	public ContentServer() throws IOException {
		this(null);
	}

	public ContentServer(SSLContext ssl) throws IOException {
		InetSocketAddress loopback = new InetSocketAddress("127.0.0.1", 0);
		if (ssl == null) {
			mServer = HttpServer.create(loopback, 0);
		} else {
			HttpsServer https = HttpsServer.create(loopback, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			mServer = https;
		}
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	/** The URL that ends in "/", as the launcher's ServerURL. */
	public String url() {
		return (mServer instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + port() + "/";
	}

	/** The file list of AbcPark's contents for the app version, with the files it names. */
	public ContentServer contents(String appVersion, String... names) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<FileList updatetime=\"2026080100\">\n");
		for (String name : names) {
			xml.append("<File>").append(name).append("</File>\n");
			// The body names its file, so a test can tell which file landed where.
			files.put("/AbcPark/" + appVersion + "/" + name, ("contents of " + name).getBytes());
		}
		files.put("/AbcPark/" + appVersion + "/FileList.xml", xml.append("</FileList>\n").toString().getBytes());
		return this;
	}

	private void handle(HttpExchange ex) throws IOException {
		// Kept as the raw request URI, so a request sent through a proxy shows the whole absolute
		// URL.
		lastRequest = ex.getRequestURI().toString();
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException e) {
			return;
		}
		byte[] body = files.get(ex.getRequestURI().getPath());
		int status = forcedStatus != 0 && forcedAfter-- <= 0 ? forcedStatus : body == null ? 404 : 200;
		String login = credentials == null ? null : "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
		// Credentials are checked first, so a wrong login gets 401 even when a status is forced or
		// the file is missing, though forcedAfter has already been counted down.
		if (login != null && !login.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"contents\"");
			ex.sendResponseHeaders(401, -1);
		} else if (status != 200) {
			ex.sendResponseHeaders(status, -1);
		} else {
			ex.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
			boolean head = ex.getRequestMethod().equals("HEAD");
			if (!chunked) {
				ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
			}
			// A length of -1 sends no body (HEAD), 0 switches to chunked, and anything else is the
			// fixed length; a HEAD answer still carries the Content-Length of the full body.
			ex.sendResponseHeaders(200, head ? -1 : chunked ? 0 : body.length);
			if (!head) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
		}
		ex.close();
	}

	@Override
	public void close() {
		mServer.stop(0);
	}
}
