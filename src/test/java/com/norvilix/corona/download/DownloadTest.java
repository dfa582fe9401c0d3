/*
 * End-to-end tests of the Lua downloadManager and of HttpDownloaderImpl. Each test serves files
 * from a temporary folder through ContentServer. It drives downloads from Lua and reads
 * downloadManager.getStatus() as JSON, polling until a product reaches an expected status. Finally
 * it compares the bytes on disk under <cache>/.norvilix/<name>/<name>.zip. Some tests seed
 * DownloadDatabase directly before launch to act as an earlier run. One test runs its own
 * HttpServer to imitate servers that ignore Range or send no length.
 */
package com.norvilix.corona.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ansca.corona.CoronaEnvironment;
import com.sun.net.httpserver.HttpServer;

import host.ContentServer;
import host.HostTestCase;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends HostTestCase {
	/**
	 * Files written into the temporary folder by serve(name, size) are fetched from this base URL.
	 */
	private static final String FILES = "http://127.0.0.1:7180/files/";
	@Rule public TemporaryFolder served = new TemporaryFolder();
	private ContentServer server;
	private String cache;

	@Before
	public void serve() throws IOException {
		server = new ContentServer(served.getRoot());
		File external = host.app.getExternalCacheDir();
		// Downloads go to the external cache dir when one exists and to the internal cache
		// otherwise. The tests compute the same root so their paths match the app's.
		cache = (external != null ? external : host.app.getCacheDir()).getPath();
	}

	@After
	public void stopServing() {
		server.stop();
	}

	private byte[] serve(String name, int size) throws IOException {
		byte[] bytes = new byte[size];
		// The generator is seeded with the size, so the bytes are repeatable, and two files of the
		// same size have identical bytes (c.zip and d.zip are the same 100000 bytes).
		new Random(size).nextBytes(bytes);
		Files.write(new File(served.getRoot(), name).toPath(), bytes);
		return bytes;
	}

	private File zip(String name) {
		// For example, zip("book") is <cache>/.norvilix/book/book.zip.
		return new File(cache, ".norvilix/" + name + "/" + name + ".zip");
	}

	private JSONObject status() throws Exception {
		// getStatus returns one Lua string, the status JSON, as its first value.
		return new JSONObject((String) host.lua("return downloadManager.getStatus()")[0]);
	}

	/**
	 * A linear search over the "list" array. It returns null for a missing product, which lets
	 * tests assert that a product was dropped.
	 */
	private static JSONObject product(JSONObject status, int id) throws Exception {
		JSONArray list = status.getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getInt("productId") == id) return list.getJSONObject(i);
		}
		return null;
	}

	/** Keeps the device running until the status JSON satisfies the check. */
	private JSONObject awaitStatus(StatusCheck check) {
		// The lambda cannot assign a local variable, so the last status read is kept here. The
		// caller receives the very status that passed the check, not a later one.
		AtomicReference<JSONObject> last = new AtomicReference<JSONObject>();
		host.until(() -> {
			try {
				last.set(status());
				return check.test(last.get());
			} catch (Exception e) {
				// The polling lambda cannot throw checked exceptions, so JSON or Lua failures
				// surface as test failures.
				throw new AssertionError(e);
			}
		}, 30000);
		return last.get();
	}

	private JSONObject awaitProduct(int id, int productStatus) throws Exception {
		// The null check comes first because a product may not be listed yet when polling starts.
		return product(awaitStatus(s -> product(s, id) != null && product(s, id).getInt("status") == productStatus), id);
	}

	interface StatusCheck {
		boolean test(JSONObject status) throws Exception;
	}

	/** What an earlier run left: product id queued for base + name + ".zip", with part of that zip on disk. */
	private void leftQueued(int id, String base, String name, byte[] part) throws Exception {
		// The rows are written before launch, and the database is closed so the app opens it
		// afresh at start-up and finds the queued task.
		DownloadDatabase db = new DownloadDatabase(host.app, cache);
		db.insertTask(id, base + name + ".zip");
		db.insertQueue(id, 0);
		db.closeDB();
		zip(name).getParentFile().mkdirs();
		Files.write(zip(name).toPath(), part);
	}

	/** Threads still running a DownloadObject. */
	private static long downloadThreads() {
		// A thread counts as long as any frame in its stack is the run method of a class whose
		// name ends in $DownloadObject.
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(f -> f.getClassName().endsWith("$DownloadObject") && f.getMethodName().equals("run"))).count();
	}

	@Test
	public void downloadByUrlLandsTheServedZip() throws Exception {
		byte[] book = serve("book.zip", 300000);
		// The baseline is taken before launch, so threads left over from earlier tests in the same
		// JVM are not blamed on this download.
		long threads = downloadThreads();
		host.launch(null);
		host.lua("downloadManager.download(7, '" + FILES + "book.zip')");
		// Status 3 comes with percent 100. The product's path is the zip's name without ".zip".
		JSONObject product = awaitProduct(7, 3);
		assertEquals(100, product.getInt("percent"));
		assertEquals("book", product.getString("path"));
		assertArrayEquals(book, Files.readAllBytes(zip("book").toPath()));
		awaitStatus(s -> s.getInt("status") == 1);
		// the download's thread ends with it
		host.until(() -> downloadThreads() <= threads, 5000);
	}

	@Test
	public void downloadByProductGoesThroughTheContentServer() throws Exception {
		byte[] content = serve("101.zip", 200000);
		// The product's version is expected to equal the hex CRC-32 of the served bytes.
		// Long.toHexString writes no leading zeros, so, for example, 0x0abc1234 compares as
		// "abc1234".
		CRC32 crc = new CRC32();
		crc.update(content);
		host.launch(null);
		host.lua("downloadManager.download(101)");
		assertEquals(Long.toHexString(crc.getValue()), awaitProduct(101, 3).getString("version"));
		assertArrayEquals(content, Files.readAllBytes(zip("101").toPath()));

		host.lua("downloadManager.download(999)");
		// Product 999 has no served file. It ends at status 6 with errCode 100, and the overall
		// status also becomes 6.
		assertEquals(100, awaitProduct(999, 6).getInt("errCode"));
		assertEquals(6, status().getInt("status"));
	}

	@Test
	public void aChangedContentVersionReplacesTheOldZip() throws Exception {
		byte[] content = serve("101.zip", 200000);
		// what an earlier run left: version "old" queued, with part of that version's zip
		DownloadDatabase db = new DownloadDatabase(host.app, cache);
		// Unlike leftQueued, this task has no URL and is recorded as started with version "old",
		// beside a 5-byte stale zip.
		db.insertTask(101);
		db.started(101, "old");
		db.insertQueue(101, 0);
		db.closeDB();
		zip("101").getParentFile().mkdirs();
		Files.write(zip("101").toPath(), "stale".getBytes());

		host.launch(null);
		awaitProduct(101, 3);
		// The file equals the served content byte for byte, so the stale bytes were neither kept
		// nor appended to.
		assertArrayEquals(content, Files.readAllBytes(zip("101").toPath()));
	}

	@Test
	public void restartResumesAQueuedPartialDownloadWithARangeRequest() throws Exception {
		byte[] part = serve("part.zip", 400000);
		// The first 200000 of 400000 bytes are already on disk. A whole file equal to the served
		// one means the remaining half was fetched and appended.
		leftQueued(8, FILES, "part", Arrays.copyOf(part, 200000));

		host.launch(null);
		awaitProduct(8, 3);
		assertArrayEquals(part, Files.readAllBytes(zip("part").toPath()));
		// The toast shown when the app resumes a download left from an earlier run.
		assertEquals("이전에 완료되지 않은 다운로드를 진행하고 있습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondDownloadIsQueuedAndStartsWhenTheFirstEnds() throws Exception {
		// At 2,000,000 bytes, a.zip is still downloading when product 2 is added, so product 2
		// reads status 1 (queued) in the same Lua chunk.
		serve("a.zip", 2000000);
		byte[] b = serve("b.zip", 100000);
		host.launch(null);
		JSONObject first = new JSONObject((String) host.lua("downloadManager.download(1, '" + FILES + "a.zip') "
				+ "downloadManager.download(2, '" + FILES + "b.zip') return downloadManager.getStatus()")[0]);
		assertEquals(1, product(first, 2).getInt("status"));
		awaitProduct(1, 3);
		awaitProduct(2, 3);
		assertArrayEquals(b, Files.readAllBytes(zip("b").toPath()));
	}

	@Test
	public void stopCancelsTheRunningDownloadOrDropsAQueuedOne() throws Exception {
		// A 64,000,000-byte file keeps product 1 running long enough to stop it midway. c.zip and
		// d.zip are small and wait in the queue behind it.
		byte[] big = serve("big.zip", 64000000);
		serve("c.zip", 100000);
		serve("d.zip", 100000);
		host.launch(null);
		host.lua("downloadManager.download(1, '" + FILES + "big.zip') downloadManager.download(2, '" + FILES + "c.zip') "
				+ "downloadManager.download(3, '" + FILES + "d.zip')");
		// The wait is for status 2 with percent above 0, so part of big.zip is on disk when stop
		// is called.
		awaitStatus(s -> product(s, 1).getInt("status") == 2 && product(s, 1).getInt("percent") > 0);
		// The queued product 3 is dropped before the running product 1 is cancelled. Product 2 is
		// then the only one left to start.
		host.lua("downloadManager.stop(3) downloadManager.stop(1)");
		awaitProduct(2, 3);
		JSONObject status = status();
		assertNull(product(status, 1));
		assertNull(product(status, 3));
		// The cancelled partial file stays on disk, shorter than the served one, while d.zip was
		// never started.
		assertTrue(zip("big").length() < big.length);
		assertFalse(zip("d").exists());
	}

	@Test
	public void failedDownloadIsRetriedThenAcknowledgedAndResumedOrDropped() throws Exception {
		byte[] c = serve("c.zip", 100000);
		host.launch(null);
		host.lua("downloadManager.download(5, '" + FILES + "missing.zip') downloadManager.download(6, '" + FILES + "c.zip')");
		// missing.zip answers 404, so product 5 ends at status 4 with errCode 99. Product 6 stays
		// at status 1 and does not start while the error is unacknowledged.
		JSONObject failed = awaitStatus(s -> s.getInt("status") == 4);
		assertEquals(4, product(failed, 5).getInt("status"));
		assertEquals(99, product(failed, 5).getInt("errCode"));
		assertEquals(1, product(failed, 6).getInt("status"));

		assertArrayEquals(new Object[] { true }, host.lua("return downloadManager.ackerror()"));
		JSONObject acked = status();
		// After ackerror, the overall status is back to 1 and product 5 remains listed with
		// errCode 0 until resume decides its fate.
		assertEquals(1, acked.getInt("status"));
		assertEquals(0, product(acked, 5).getInt("errCode"));

		// resume(false) drops it and starts the next queued one
		host.lua("downloadManager.resume(false)");
		awaitProduct(6, 3);
		assertArrayEquals(c, Files.readAllBytes(zip("c").toPath()));
		assertNull(product(status(), 5));

		// resume(true) retries it; it completes once the file is served
		host.lua("downloadManager.download(9, '" + FILES + "late.zip')");
		awaitStatus(s -> s.getInt("status") == 4);
		host.lua("downloadManager.ackerror()");
		// The file is served only after the failure, so the retry started by resume(true) is what
		// fetches it.
		byte[] late = serve("late.zip", 100000);
		host.lua("downloadManager.resume(true)");
		awaitProduct(9, 3);
		assertArrayEquals(late, Files.readAllBytes(zip("late").toPath()));

		// a server that cannot be reached while sizing the download is a network error too
		host.lua("downloadManager.download(10, 'http://127.0.0.1:1/gone.zip')");
		awaitStatus(s -> s.getInt("status") == 4);
	}

	@Test
	public void aServerIgnoringRangeRestartsThePartialZipAndOneSendingNoLengthFails() throws Exception {
		byte[] whole = new byte[400000];
		new Random(1).nextBytes(whole);
		// Port 0 makes the server pick a free port. The handler ignores any Range header and
		// always answers 200 with the whole body.
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.setExecutor(Executors.newCachedThreadPool());
		plain.createContext("/", exchange -> {
			// Only /whole.zip gets a Content-Length. For other paths the length argument 0 makes
			// HttpServer send a chunked body with no length.
			exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().equals("/whole.zip") ? whole.length : 0);
			try (OutputStream out = exchange.getResponseBody()) { out.write(whole); }
		});
		plain.start();
		String base = "http://127.0.0.1:" + plain.getAddress().getPort() + "/";
		try {
			// Half of whole.zip is on disk. A result equal to the whole file, not half plus whole,
			// shows the partial file was discarded when the server answered 200.
			leftQueued(8, base, "whole", Arrays.copyOf(whole, 200000));
			host.launch(null);
			awaitProduct(8, 3);
			assertArrayEquals(whole, Files.readAllBytes(zip("whole").toPath()));

			zip("nolength").getParentFile().mkdirs();
			Files.write(zip("nolength").toPath(), "part".getBytes());
			host.lua("downloadManager.download(9, '" + base + "nolength.zip')");
			// Without a length, the download fails with errCode 99 before the existing "part" file
			// is touched.
			assertEquals(99, awaitProduct(9, 4).getInt("errCode"));
			assertEquals("part", new String(Files.readAllBytes(zip("nolength").toPath())));
		} finally {
			plain.stop(0);
		}
	}

	@Test
	public void aDownloaderReportsEachDownloadByItsOwnOutcome() throws Exception {
		serve("c.zip", 100000);
		// The downloader is used directly, without the Lua layer, with the same cache root.
		HttpDownloaderImpl downloader = new HttpDownloaderImpl(cache);
		AtomicReference<HttpDownloader.DownloadFileCompleted> done = new AtomicReference<HttpDownloader.DownloadFileCompleted>();
		downloader.setOnDownloadFileCompletedListener(done::set);
		downloader.downloadFileAsync(FILES + "missing.zip", "missing", null);
		host.until(() -> done.get() != null, 10000);
		assertEquals(99, done.get().statusCode);
		done.set(null);
		downloader.downloadFileAsync(FILES + "c.zip", "c", null);
		host.until(() -> done.get() != null, 10000);
		// After a failure reported as 99, the next download on the same instance reports 0, so an
		// earlier outcome does not carry over.
		assertEquals(0, done.get().statusCode);
	}

	@Test
	public void tooLittleStorageEndsWithStatus5() throws Exception {
		serve("book.zip", 300000);
		// A tiny free-space figure is registered for the cache path, so the storage check fails
		// before any zip is written.
		ShadowStatFs.registerStats(cache, 100, 100, 100);
		host.launch(null);
		host.lua("downloadManager.download(7, '" + FILES + "book.zip')");
		awaitStatus(s -> s.getInt("status") == 5);
		assertFalse(zip("book").exists());
	}

	@Test
	public void deleteRemovesTheProductFolderOnlyInsideNorvilix() throws Exception {
		serve("book.zip", 100000);
		File keep = new File(cache, "outside/keep.txt");
		keep.getParentFile().mkdirs();
		Files.write(keep.toPath(), "keep".getBytes());
		host.launch(null);
		host.lua("downloadManager.download(7, '" + FILES + "book.zip')");
		awaitProduct(7, 3);

		// The second delete names a folder outside .norvilix through "..". It is ignored, and
		// keep.txt survives.
		host.lua("downloadManager.delete(7, 'book') downloadManager.delete(8, '../outside')");
		assertFalse(zip("book").getParentFile().exists());
		assertNull(product(status(), 7));
		assertTrue(keep.exists());

		// deleting the running download moves on to the queued one
		serve("big.zip", 64000000);
		host.lua("downloadManager.download(1, '" + FILES + "big.zip') downloadManager.download(2, '" + FILES + "book.zip')");
		awaitStatus(s -> product(s, 1).getInt("status") == 2 && product(s, 1).getInt("percent") > 0);
		// Deleting the running product 1 stops it, and the queued product 2 then completes.
		host.lua("downloadManager.delete(1, 'big')");
		awaitProduct(2, 3);
	}

	@Test
	public void acksuccessForgetsTheProductAcrossARestart() throws Exception {
		serve("book.zip", 100000);
		host.launch(null);
		host.lua("downloadManager.download(7, '" + FILES + "book.zip')");
		awaitProduct(7, 3);
		// The first acksuccess forgets product 7 and returns true. The second finds nothing and
		// returns false.
		assertArrayEquals(new Object[] { true, false }, host.lua("return downloadManager.acksuccess(7), downloadManager.acksuccess(7)"));
		assertNull(product(status(), 7));

		// A full restart: the runtime is destroyed, its listeners are removed, and the application
		// is re-created and launched. An empty list afterwards shows the removal reached the
		// database.
		host.corona.pause().stop().destroy();
		CoronaEnvironment.removeAllRuntimeListeners();
		host.app.onCreate();
		host.launch(null);
		assertEquals(0, status().getJSONArray("list").length());
	}

	@Test
	public void downloadStringReturnsTheBodyOrThrowsForAnErrorStatus() throws Exception {
		Files.write(new File(served.getRoot(), "page.txt").toPath(), "page one".getBytes());
		HttpDownloaderImpl downloader = new HttpDownloaderImpl(cache);
		assertEquals("page one", downloader.downloadString(FILES + "page.txt", null));
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("uuid", "1"));
		// The API request for product 5 carries a uuid pair and gets back the JSON body
		// {"success":false}.
		assertEquals("{\"success\":false}", downloader.downloadString("http://api.content.example:7180/tomo-svc/rest/mbook/content/product/5", pairs));
		try {
			downloader.downloadString(FILES + "missing.txt", null);
			fail("404 must throw");
		} catch (HttpResponseException e) {
			// A 404 from downloadString raises HttpResponseException carrying the status code.
			assertEquals(404, e.getStatusCode());
		}

		AtomicReference<HttpDownloader.DownloadStringCompleted> done = new AtomicReference<HttpDownloader.DownloadStringCompleted>();
		downloader.setOnDownloadStringCompletedListener(done::set);
		downloader.downloadStringAsync(FILES + "page.txt", null);
		host.until(() -> done.get() != null, 10000);
		assertEquals("page one", done.get().text);
		done.set(null);
		downloader.downloadStringAsync(FILES + "missing.txt", null);
		host.until(() -> done.get() != null, 10000);
		// The async variant reports an error status through the event's exception field instead of
		// throwing.
		assertTrue(done.get().exception instanceof HttpResponseException);
	}
}
