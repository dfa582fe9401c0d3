// The Android host's part that Robolectric does not do (PROJECT.md), for the start and the tests:
// device storage figures for StatFs, media info for files that exist, the main looper kept
// turning, this app's started activities and services launched, surfaces created for their
// SurfaceViews and their windows drawn as a compositor would; intents to other apps, toasts and
// notifications are recorded (and printed by the start).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.ansca.corona.CoronaActivity;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class Host {
	static final long FRAME_MS = 16;
	public final Application app = RuntimeEnvironment.getApplication();
	/** Intents this app sent to other apps. */
	public final List<Intent> external = new ArrayList<Intent>();
	public final List<ActivityController<? extends Activity>> launched = new ArrayList<ActivityController<? extends Activity>>();
	public ActivityController<CoronaActivity> corona;
	private final boolean verbose;
	private final Map<SurfaceView, String> surfaces = new IdentityHashMap<SurfaceView, String>();
	private int toasts = 0, notifications = 0;
	/** The compositor's buffer, kept while the window keeps its size. */
	private Bitmap frame;

	static {
		// Android's URLConnection.getContent hands back the body's stream for every type; the
		// JDK's would decode images itself
		try {
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
			// set by an earlier host in this process
		}
	}

	public Host(boolean verbose) {
		this.verbose = verbose;
		registerFreeSpace(app.getCacheDir());
		registerFreeSpace(app.getExternalCacheDir());
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			Object path = ReflectionHelpers.getField(source, "dataSource");
			// Every file that exists gets the same media info whatever it holds, unlike a device,
			// which reads the file.
			return path instanceof String && new File((String) path).isFile() ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null;
		});
	}

	/** StatFs reports the folder's real free space, as a device would. */
	public static void registerFreeSpace(File dir) {
		if (dir == null) return;
		dir.mkdirs();
		// Free, available and total blocks all equal the folder's usable space, unlike a device,
		// where the total is larger; the count stops at Integer.MAX_VALUE.
		int blocks = (int) Math.min(Integer.MAX_VALUE, dir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(dir, blocks, blocks, blocks);
	}

	/** Installs another app with a launcher activity <packageName>.Main. */
	public void installApp(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = packageName;
		launcher.activityInfo.name = packageName + ".Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
	}

	/** The running task, as ActivityManager reports it: this app with className on top. */
	public void runningTask(String className) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app.getPackageName(), className);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Launches the Corona activity as the launcher would; script is the game's Lua file or null. */
	public CoronaActivity launch(String script) {
		Intent intent = new Intent(app, CoronaActivity.class);
		if (script != null) intent.putExtra("script", script);
		corona = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
		return corona.get();
	}

	/** Runs a Lua chunk in the game's runtime and waits for its results while the device runs. */
	public Object[] lua(String chunk) throws Exception {
		return await(corona.get().runLua(chunk), 20000);
	}

	public <T> T await(Future<T> future, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!future.isDone()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			turn();
		}
		try {
			return future.get();
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}

	/** Keeps the device running until the condition holds. */
	public void until(java.util.function.BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			turn();
		}
	}

	/** One frame of the device. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void turn() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			Class<?> cls = ownClass(intent);
			if (cls == null) {
				external.add(intent);
				say("intent to another app: " + intent);
			} else {
				say("launching " + cls.getSimpleName());
				launched.add(Robolectric.buildActivity((Class) cls, intent).setup());
			}
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> cls = ownClass(intent);
			// Each start builds and creates a new service with start id 1, unlike Android, which
			// reuses a running service and numbers its start requests.
			if (cls != null) Robolectric.buildService((Class) cls, intent).create().startCommand(0, 1);
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			say("toast: " + ShadowToast.getTextOfLatestToast());
		}
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (; notifications < posted.size(); notifications++) {
			Notification n = posted.get(notifications);
			say("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		// Only activities launched here are drawn, not the Corona activity, and an earlier
		// activity stays resumed when a new one starts, unlike Android.
		for (ActivityController<? extends Activity> controller : launched) {
			Activity activity = controller.get();
			if (!activity.isDestroyed()) compose(activity.getWindow().getDecorView());
		}
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private Class<?> ownClass(Intent intent) {
		if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) return null;
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			return Activity.class.isAssignableFrom(cls) || Service.class.isAssignableFrom(cls) ? cls : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** Creates or resizes the surfaces of the window's SurfaceViews, then draws the window. */
	private void compose(View decor) {
		syncSurfaces(decor);
		if (decor.getWidth() > 0 && decor.getHeight() > 0) {
			if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
				frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			}
			decor.draw(new Canvas(frame));
		}
	}

	private void syncSurfaces(View view) {
		if (view instanceof SurfaceView && view.getWidth() > 0 && view.getHeight() > 0) {
			SurfaceView surfaceView = (SurfaceView) view;
			String size = view.getWidth() + "x" + view.getHeight();
			if (!size.equals(surfaces.get(surfaceView))) {
				ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
				for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
					if (!surfaces.containsKey(surfaceView)) callback.surfaceCreated(holder);
					callback.surfaceChanged(holder, 1, view.getWidth(), view.getHeight());
				}
				surfaces.put(surfaceView, size);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) syncSurfaces(group.getChildAt(i));
		}
	}

	/** Pauses and destroys every launched activity, then the Corona activity. */
	public void close() {
		for (ActivityController<? extends Activity> controller : launched) {
			if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
		}
		if (corona != null && !corona.get().isDestroyed()) corona.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void say(String line) {
		if (verbose) System.out.println("[host] " + line);
	}
}
