/*
 * Checks how the app reacts to push messages and to the popup that shows one, using Robolectric
 * shadows of the notification, vibrator and alert dialog services. Each push test goes through
 * push(), which broadcasts a receive or registration intent, waits for GCMService's static wake
 * lock to be taken and released once more, and then reads the notification posted under id -65535.
 * tapTarget() unwraps the intent a notification opens. The popup tests build ShowGCMMessage
 * directly through popup() and click its buttons. HostTestCase's @Before runs ahead of serve(), so
 * host.app already exists there, and stopServing() runs before the host is closed.
 */
package com.norvilix.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import com.ansca.corona.CoronaActivity;
import com.norvilix.tomokidscocomenglish.R;

import host.ContentServer;
import host.HostTestCase;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class PushTest extends HostTestCase {
	private static final String APP_NAME = "ToMoKiDS CoCoMong English";
	/**
	 * JUnit creates this folder before serve() runs and deletes it after each test; pic.png
	 * written here is the file the picture test expects at /files/pic.png.
	 */
	@Rule public TemporaryFolder served = new TemporaryFolder();
	private ContentServer server;
	private NotificationManager notifications;

	@Before
	public void serve() throws Exception {
		server = new ContentServer(served.getRoot());
		notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void stopServing() {
		server.stop();
	}

	/** Delivers the message as GCM does and waits until GCMService has handled it. */
	private Notification push(String action, String... extras) {
		// Takes a baseline first so the wait below can tell this delivery apart from earlier ones
		// in the same test. A null lock field, meaning the service has not made the lock yet,
		// counts as zero acquisitions.
		PowerManager.WakeLock before = ReflectionHelpers.getStaticField(GCMService.class, "sWakeLock");
		int held = before == null ? 0 : shadowOf(before).getTimesHeld();
		Intent intent = new Intent(action);
		// Extras come as name, value pairs: ("alert", "New book!") becomes one string extra, while
		// an odd count would read past the array's end.
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		host.app.sendOrderedBroadcast(intent, null);
		// The wait ends only once the lock has been acquired more often than the baseline and is
		// no longer held, so the service has both started and finished this message; 10000 is the
		// limit handed to host.until.
		host.until(() -> {
			PowerManager.WakeLock lock = ReflectionHelpers.getStaticField(GCMService.class, "sWakeLock");
			return lock != null && shadowOf(lock).getTimesHeld() > held && !lock.isHeld();
		}, 10000);
		// Every test asks for the same id, so a later push replaces what an earlier one posted,
		// and null means the message produced no notification.
		return shadowOf(notifications).getNotification(-65535);
	}

	private static Intent tapTarget(Notification notification) {
		// The saved intent is the one packed into the notification's PendingIntent, which is what
		// a tap would start.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void messageWhileTheAppRunsVibratesAndPostsABigTextNotification() {
		// The running task decides whether anything is shown: with CoronaActivity on top, the
		// message is turned into a notification.
		host.runningTask("com.ansca.corona.CoronaActivity");
		Notification notification = push("com.google.android.c2dm.intent.RECEIVE", "alert", "New book!");
		// Expects a 1000 ms vibration, then a big-text notification whose title and ticker carry
		// the app name and whose body repeats the alert both as plain text and as big text.
		assertEquals(1000, shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(APP_NAME, notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("New book!", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("New book!", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals(APP_NAME, notification.tickerText);
		assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
		// Auto-cancel removes the notification once it is tapped. The tap reopens CoronaActivity
		// with KILL_APP set; the default of false makes a missing extra fail.
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent target = tapTarget(notification);
		assertEquals(CoronaActivity.class.getName(), target.getComponent().getClassName());
		assertTrue(target.getBooleanExtra("KILL_APP", false));
	}

	@Test
	public void pictureUrlGivesABigPictureUnlessThePictureFails() throws Exception {
		// A small file under the served folder. The scheme-less URL below names it, so a picture
		// that loads yields BigPictureStyle with the bitmap in its extras.
		Files.write(new File(served.getRoot(), "pic.png").toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		host.runningTask("com.ansca.corona.CoronaActivity");
		Notification picture = push("com.google.android.c2dm.intent.RECEIVE", "alert", "See", "pictureURL", "127.0.0.1:7180/files/pic.png");
		assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));
		assertNotNull(picture.extras.getParcelable(Notification.EXTRA_PICTURE));
		// A missing file with an explicit http scheme fails to load, and the message falls back to
		// the big-text style instead of being dropped.
		Notification failed = push("com.google.android.c2dm.intent.RECEIVE", "alert", "See", "pictureURL", "http://127.0.0.1:7180/files/none.png");
		assertEquals(Notification.BigTextStyle.class.getName(), failed.extras.getString(Notification.EXTRA_TEMPLATE));
	}

	@Test
	public void tapTargetIsTheAppTheMarketOrTheLink() {
		host.installApp("com.norvilix.other");
		host.runningTask("com.ansca.corona.CoronaActivity");

		Intent app = tapTarget(push("com.google.android.c2dm.intent.RECEIVE", "alert", "a", "URL", "com.norvilix.other"));
		assertEquals("com.norvilix.other.Main", app.getComponent().getClassName());
		Intent market = tapTarget(push("com.google.android.c2dm.intent.RECEIVE", "alert", "a", "URL", "com.norvilix.none"));
		assertEquals(Uri.parse("market://details?id=com.norvilix.none"), market.getData());
		Intent link = tapTarget(push("com.google.android.c2dm.intent.RECEIVE", "alert", "a", "URL", "www.example.com/news"));
		assertEquals(Uri.parse("http://www.example.com/news"), link.getData());
		Intent secure = tapTarget(push("com.google.android.c2dm.intent.RECEIVE", "alert", "a", "URL", "https://www.example.com/news"));
		assertEquals(Uri.parse("https://www.example.com/news"), secure.getData());
	}

	@Test
	public void nothingIsShownWhenTheAppIsNotRunningOrForARegistration() {
		// A task other than CoronaActivity on top gives no notification, and a registration intent
		// gives none even while the app runs. Both checks rely on no earlier push in this test
		// having posted under the same id.
		host.runningTask("com.example.Other");
		assertNull(push("com.google.android.c2dm.intent.RECEIVE", "alert", "a"));
		host.runningTask("com.ansca.corona.CoronaActivity");
		assertNull(push("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "r"));
	}

	/**
	 * Starts ShowGCMMessage as a notification would, with alert, flag, a sound name and a custom
	 * bundle. setup() takes it through create, start and resume, so its dialog is already up and
	 * is the latest one recorded.
	 */
	private AlertDialog popup(String alert, boolean flag) {
		Bundle custom = new Bundle();
		custom.putString("book", "7");
		Intent intent = new Intent(host.app, ShowGCMMessage.class).putExtra("alert", alert).putExtra("flag", flag).putExtra("sound", "ding")
				.putExtra("custom", custom);
		Robolectric.buildActivity(ShowGCMMessage.class, intent).setup();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void popupShowsTheMessageAndItsButtonsOpenOrCloseTheApp() {
		// A placeholder notification is posted first, so the test can see the popup clear every
		// notification and not only its own.
		notifications.notify(1, new Notification());
		AlertDialog dialog = popup("Hello", false);
		assertEquals(APP_NAME, shadowOf(dialog).getTitle().toString());
		assertEquals("Hello", shadowOf(dialog).getMessage().toString());
		// Idling the main looper runs anything the click posted before the started activity and
		// the notifications are checked.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(host.app).getNextStartedActivity();
		assertEquals(CoronaActivity.class.getName(), open.getComponent().getClassName());
		// The launch carries the message back as a notification bundle of type remote, with alert,
		// sound and the custom bundle's book value passed through unchanged.
		Bundle notification = open.getBundleExtra("notification");
		assertEquals("remote", notification.getString("type"));
		assertEquals("Hello", notification.getString("alert"));
		assertEquals("ding", notification.getString("sound"));
		assertEquals("7", notification.getBundle("custom").getString("book"));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// A second round with a running CoronaActivity and an empty alert: the popup still shows
		// some text, and the negative button clears the notifications and finishes that activity.
		CoronaActivity corona = host.launch(null);
		notifications.notify(1, new Notification());
		AlertDialog empty = popup("", true);
		assertFalse(shadowOf(empty).getMessage().toString().isEmpty());
		empty.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertTrue(corona.isFinishing());
	}
}
