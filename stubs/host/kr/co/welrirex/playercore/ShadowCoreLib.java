// Stand-in for the native content engine behind CoreLib (a renderer, not rebuilt): a Robolectric
// shadow, so System.loadLibrary is a no-op and these methods answer the natives. Plain: it
// remembers what it was asked, gives a content size and orientation and reports a change each
// frame; operations, video requests, support info and broadcast messages are handed over only
// when the start or a test puts them in.
package kr.co.welrirex.playercore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CoreLib.class)
public class ShadowCoreLib {
	public static volatile int contentWidth = 1024;
	public static volatile int contentHeight = 768;
	public static volatile int orientation = ContentInfo.OrientationHorizontal;
	/** What the engine was asked, in order: "loadContent <path>", "press <id> <x> <y>", ... */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static final AtomicInteger frames = new AtomicInteger();
	public static final Queue<String> messages = new ConcurrentLinkedQueue<String>();
	static final Queue<AudioPlayerOperation> audioOps = new ConcurrentLinkedQueue<AudioPlayerOperation>();
	static final Queue<AppObjectOperation> appObjOps = new ConcurrentLinkedQueue<AppObjectOperation>();
	static final Map<Long, AppObjectInfo> appObjInfos = new ConcurrentHashMap<Long, AppObjectInfo>();
	static final Queue<SupportInfo> supportInfos = new ConcurrentLinkedQueue<SupportInfo>();
	static volatile PlayVideoInfo video = new PlayVideoInfo();

	/** The engine as a new process finds it. */
	public static void reset() {
		contentWidth = 1024;
		contentHeight = 768;
		orientation = ContentInfo.OrientationHorizontal;
		calls.clear();
		frames.set(0);
		messages.clear();
		audioOps.clear();
		appObjOps.clear();
		appObjInfos.clear();
		supportInfos.clear();
		video = new PlayVideoInfo();
	}

	private static void call(String what) {
		calls.add(what);
	}

	@Implementation protected static void init() { call("init"); }
	@Implementation protected static void draw() { frames.incrementAndGet(); }
	@Implementation protected static void setIsTegra(boolean isTegra) { }
	@Implementation protected static void pause() { call("pause"); }
	@Implementation protected static void resume() { call("resume"); }
	@Implementation protected static void uninit() { call("uninit"); }
	@Implementation protected static void initGlThreadJni() { call("initGlThreadJni"); }

	@Implementation
	protected static String loadContent(String filePath, int offsetLeft, int offsetBottom) {
		call("loadContent " + filePath);
		return null;
	}

	@Implementation
	protected static void getContentInfo(ContentInfo src) {
		src.width = contentWidth;
		src.height = contentHeight;
		src.orientation = orientation;
	}

	@Implementation
	protected static void refreshContent(int width, int height, float devicePixelRatio) {
		call("refreshContent " + width + "x" + height);
	}

	@Implementation protected static void moveEvent(int pointId, float x, float y) { call("move " + pointId + " " + x + " " + y); }
	@Implementation protected static void pressEvent(int pointId, float x, float y, boolean isRealEvent) { call("press " + pointId + " " + x + " " + y); }
	@Implementation protected static void releaseEvent(int pointId, float x, float y) { call("release " + pointId + " " + x + " " + y); }

	/** Hands over one queued support info a frame; otherwise nothing applies. */
	@Implementation
	protected static void checkSupportInfo(SupportInfo dst) {
		SupportInfo info = supportInfos.poll();
		if (info == null) info = new SupportInfo();
		dst.showUrl = info.showUrl;
		dst.url = info.url;
		dst.setPreserveAspectRatio = info.setPreserveAspectRatio;
		dst.preserveAspectRatio = info.preserveAspectRatio;
		dst.setShowAppLayer = info.setShowAppLayer;
		dst.showAppLayer = info.showAppLayer;
		dst.showAppLaunchUrl = info.showAppLaunchUrl;
		dst.appLaunchUrl = info.appLaunchUrl;
	}

	@Implementation protected static void checkPlayVideoInfo(PlayVideoInfo dst) { dst.set(video); }
	@Implementation protected static void notifyVideoPlayed(int id) { call("videoPlayed " + id); requestDone(id); }
	@Implementation protected static void notifyVideoStopped(int id) { call("videoStopped " + id); requestDone(id); }

	/** A start or stop request is done once the player reports it: the video then has no mode. */
	private static void requestDone(int id) {
		PlayVideoInfo next = new PlayVideoInfo();
		next.set(video);
		if (next.id == id) {
			next.mode = PlayVideoInfo.ModeNone;
			video = next;
		}
	}
	@Implementation protected static void notifyVideoStopped() { }
	@Implementation protected static void notifyAudioPlayed(int id) { call("audioPlayed " + id); }
	@Implementation protected static void notifyAudioStopped(int id) { call("audioStopped " + id); }
	@Implementation protected static void notifyAudioPaused(int id) { call("audioPaused " + id); }
	@Implementation protected static void notifyAudioResumed(int id) { call("audioResumed " + id); }
	@Implementation protected static float getAudioVolume(int id) { return 1.0f; }
	@Implementation protected static void initDocument() { call("initDocument"); }
	@Implementation protected static void startDocument() { call("startDocument"); }
	@Implementation protected static void uninitDocument() { call("uninitDocument"); }
	@Implementation protected static boolean existsAudioPlayerOperations() { return !audioOps.isEmpty(); }
	@Implementation protected static boolean existsAppObjectOperations() { return !appObjOps.isEmpty(); }

	/** A change each frame; broadcast messages put in are handed to the player here. */
	@Implementation
	protected static boolean update() {
		for (String message : drain(messages)) BroadcastMessageQueue.offer(message);
		return true;
	}

	@Implementation
	protected static AudioPlayerOperation[] checkAudioPlayerOperations() {
		return drain(audioOps).toArray(new AudioPlayerOperation[0]);
	}

	@Implementation
	protected static AppObjectOperation[] checkAppObjectOperations() {
		return drain(appObjOps).toArray(new AppObjectOperation[0]);
	}

	private static <T> List<T> drain(Queue<T> queue) {
		List<T> items = new ArrayList<T>();
		T item;
		while ((item = queue.poll()) != null) items.add(item);
		return items;
	}

	@Implementation
	protected static void checkAppObjectInfo(long id, AppObjectInfo dst) {
		AppObjectInfo info = appObjInfos.get(id);
		if (info == null) return;
		dst.x = info.x;
		dst.y = info.y;
		dst.width = info.width;
		dst.height = info.height;
		dst.clip = info.clip;
		dst.clipX = info.clipX;
		dst.clipY = info.clipY;
		dst.clipWidth = info.clipWidth;
		dst.clipHeight = info.clipHeight;
		dst.opacity = info.opacity;
		dst.visible = info.visible;
	}
}
