/*
 * Exercises NetworkExceptionProcessor and NetworkAlertRunnable against a local HTTP server and a
 * temporary folder. Successful loads return true or a result, while failed requests return false
 * or null and show an alert on the running activity. serve() starts the server on a free loopback
 * port with three handlers, and makes a DummyActivity the running task so the alerts can appear.
 * Shown dialogs accumulate within a test, so the counts asserted are running totals.
 */
package kr.co.welrirex.playercore.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import host.HostTestCase;
import kr.co.welrirex.playercore.DummyActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

public class NetworkTest extends HostTestCase {
	/**
	 * Message of the select alert that a failed request ends in.
	 */
	private static final String FAILED = "네트워크 연결에 실패하였습니다.";
	private static final byte[] BODY = { 1, 2, 3, 4, 5, 6, 7, 8 };
	@Rule public TemporaryFolder files = new TemporaryFolder();
	private HttpServer server;
	private String base;
	private DummyActivity activity;

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers with <key> holding the X-Key request header. With no such header, getFirst gives
		// null and the body reads <key>null</key>.
		server.createContext("/xml", exchange -> {
			byte[] xml = ("<key>" + exchange.getRequestHeaders().getFirst("X-Key") + "</key>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, xml.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(xml); }
		});
		server.createContext("/file", exchange -> {
			exchange.sendResponseHeaders(200, BODY.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(BODY); }
		});
		// Declares an 8-byte body but sends none for 20 seconds, so a reader blocks until its own
		// timeout.
		server.createContext("/stall", exchange -> {
			exchange.sendResponseHeaders(200, BODY.length);
			try { Thread.sleep(20000); } catch (InterruptedException e) { }
			exchange.close();
		});
		// A cached pool lets the stalled handler sleep without holding up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// Port 0 let the system pick a free port, and base uses the port actually bound.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		activity = Robolectric.buildActivity(DummyActivity.class).setup().get();
		// Alerts only appear over the top activity, so the DummyActivity is made the running task.
		host.runningTask(DummyActivity.class.getName());
	}

	@After
	public void stopServing() {
		server.stop(0);
	}

	private static String text(LoadXmlData data) throws Exception {
		// nextTag moves to the <key> start tag, and nextText returns its text.
		data.parser.nextTag();
		return data.parser.nextText();
	}

	@Test
	public void xmlIsParsedFromTheNetworkWithOrWithoutAHeaderAndFromAFile() throws Exception {
		LoadXmlData withHeader = new LoadXmlData();
		// With header name X-Key and value secret, the server echoes secret back. The plain
		// network call sends no header, hence the text null.
		assertTrue(NetworkExceptionProcessor.processXml(activity, new URL(base + "/xml"), withHeader, null, 0, "X-Key", "secret", 0));
		assertEquals("secret", text(withHeader));
		LoadXmlData plain = new LoadXmlData();
		assertTrue(NetworkExceptionProcessor.processXmlInNetwork(activity, new URL(base + "/xml"), plain, null, 0, 0));
		assertEquals("null", text(plain));

		File local = files.newFile("local.xml");
		Files.write(local.toPath(), "<key>local</key>".getBytes());
		LoadXmlData fromFile = new LoadXmlData();
		assertTrue(NetworkExceptionProcessor.processXmlInLocal(activity, local, fromFile, null, 0));
		assertEquals(XmlPullParser.START_TAG, fromFile.parser.nextTag());
		// A missing local file returns false.
		assertFalse(NetworkExceptionProcessor.processXmlInLocal(activity, new File(files.getRoot(), "none.xml"), new LoadXmlData(), null, 0));
	}

	@Test
	public void imageAndFileAreFetched() throws Exception {
		// Both calls read the 8 bytes from /file, and getFile writes them unchanged to the target
		// file.
		assertNotNull(NetworkExceptionProcessor.getImage(activity, new URL(base + "/file"), null, 0, 0));
		File saved = new File(files.getRoot(), "saved.bin");
		assertTrue(NetworkExceptionProcessor.getFile(activity, new URL(base + "/file"), null, 0, saved, 0));
		assertArrayEquals(BODY, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void anUnreachableServerEndsInTheSelectAlert() throws Exception {
		// Nothing listens on port 1 of the loopback, so each of the three calls fails and shows
		// one alert, three in all.
		URL closed = new URL("http://127.0.0.1:1/file");
		assertFalse(NetworkExceptionProcessor.processXmlInNetwork(activity, closed, new LoadXmlData(), null, 0, 0));
		assertNull(NetworkExceptionProcessor.getImage(activity, closed, null, 0, 0));
		assertFalse(NetworkExceptionProcessor.getFile(activity, closed, null, 0, new File(files.getRoot(), "x"), 0));
		assertEquals(3, ShadowDialog.getShownDialogs().size());
		assertEquals(FAILED, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// a server that stops sending times out and ends there too
		assertFalse(NetworkExceptionProcessor.getFile(activity, new URL(base + "/stall"), null, 0, new File(files.getRoot(), "y"), 0));
		// The stalled reply adds a fourth alert.
		assertEquals(4, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void alertsShowOnlyOnTheTopActivityAndTheSettingsButtonOpensNetworkSettings() {
		// Constructing the processor shows the select alert, and its positive button starts the
		// wireless settings screen.
		new NetworkExceptionProcessor(activity, 0);
		AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(FAILED, shadowOf(select).getMessage().toString());
		select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// A confirm alert shows the given message. Type 3 shows nothing, and once another task is
		// on top a confirm shows nothing either, so the count stays where it was after the
		// confirm.
		new NetworkAlertRunnable(activity, NetworkExceptionProcessor.ALERT_TYPE_CONFIRM, "Try later", 0).run();
		assertEquals("Try later", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		int shown = ShadowDialog.getShownDialogs().size();
		new NetworkAlertRunnable(activity, 3, "none", 0).run();
		host.runningTask("com.example.Other");
		new NetworkAlertRunnable(activity, NetworkExceptionProcessor.ALERT_TYPE_CONFIRM, "hidden", 0).run();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}
}
