/*
 * Runs the player end to end. Each test opens Player4UxActivity through the Lua call Viewer.play
 * and then acts as the engine through ShadowCoreLib: it queues operations in that class's static
 * fields (appObjInfos, appObjOps, supportInfos, audioOps, video, messages) and reads back calls, a
 * list of strings such as "press 0 30.0 40.0". Results of queued operations only show up later, so
 * nearly every check waits with host.until instead of asserting at once. play() builds the content
 * folder and leaves the player running with its document started, so every test begins from that
 * state. MTopLayout.mVideoView, AudioManager's lists and Viewer.isFromPlayer are static and are
 * read directly.
 */
package kr.co.welrirex.playercore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norvilix.corona.viewer.Player4UxActivity;
import com.norvilix.corona.viewer.Viewer;

import host.HostTestCase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

public class PlayerTest extends HostTestCase {
	@Rule public TemporaryFolder content = new TemporaryFolder();
	private String dir;
	private ActivityController<? extends android.app.Activity> controller;
	private Player4UxActivity player;
	private MTopLayout layout;

	@Before
	public void play() throws Exception {
		dir = content.getRoot().getPath();
		// Minimal content: the document file the engine is told to load, a sound the audio test
		// plays by relative path, and images/cover.png for the image app object.
		Files.write(new File(dir, "document.st").toPath(), "document".getBytes());
		Files.write(new File(dir, "sound.mp3").toPath(), new byte[16]);
		new File(dir, "images").mkdir();
		Files.write(new File(dir, "images/cover.png").toPath(), new byte[16]);
		// Cleared here so the closing test can see the player set it back to true.
		Viewer.isFromPlayer = false;
		host.launch(null);
		// The first test checks that this call yields contents_path equal to dir and is_embed
		// false.
		host.lua("Viewer.play('" + dir + "', false)");
		// The host catches the activity this call starts in launched; its controller lets tests
		// drive pause, stop and destroy.
		host.until(() -> !host.launched.isEmpty(), 5000);
		controller = host.launched.get(0);
		player = (Player4UxActivity) controller.get();
		// The player's root view is the MTopLayout added as the first child of the content frame.
		layout = (MTopLayout) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		// Waiting for startDocument means every test starts with the document already running.
		host.until(() -> ShadowCoreLib.calls.contains("startDocument"), 10000);
	}

	/**
	 * Waits for count more frames than the counter shows now: at 12 frames, frames(3) returns once
	 * the counter reaches 15.
	 */
	private void frames(int count) {
		int end = ShadowCoreLib.frames.get() + count;
		host.until(() -> ShadowCoreLib.frames.get() >= end, 10000);
	}

	private static MTopLayout.LayoutParams params(View view) {
		return (MTopLayout.LayoutParams) view.getLayoutParams();
	}

	/**
	 * Builds a one-pointer event with equal down and event times, hands it straight to the layout
	 * and recycles it, because MotionEvent.obtain takes events from a shared pool.
	 */
	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		layout.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void playOpensThePlayerAndTheEngineStartsTheDocumentOnceTheSurfaceExists() {
		assertEquals(dir, player.getIntent().getStringExtra("contents_path"));
		assertFalse(player.getIntent().getBooleanExtra("is_embed", true));
		// init and loadContent come first, and loadContent names document.st inside the folder
		// that was played.
		List<String> calls = ShadowCoreLib.calls;
		assertEquals("init", calls.get(0));
		assertEquals("loadContent " + dir + "/document.st", calls.get(1));
		// no frame before the surface has a size: the first frame starts the document
		host.until(() -> calls.contains("initDocument"), 5000);
		// remove drops only the first resume, so the check holds wherever that call lands. The
		// next four calls must then be the GL thread setup, a refresh with the GL view's size
		// (such as 320x240), initDocument and startDocument.
		List<String> opening = new ArrayList<String>(calls.subList(2, calls.size()));
		opening.remove("resume");
		assertEquals(List.of("initGlThreadJni", "refreshContent " + layout.mGlView.getWidth() + "x" + layout.mGlView.getHeight(),
				"initDocument", "startDocument"), opening.subList(0, 4));
		// Frames keep arriving after the start: three more must be counted.
		frames(3);
	}

	/**
	 * NATIVE mode makes Canvas do the drawing and clipping for real, which the clip check below
	 * reads back through getClipBounds.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void contentIsCentredWithAspectBarsUnlessAspectIsNotPreserved() {
		int width = layout.getWidth(), height = layout.getHeight();
		MTopLayout.LayoutParams gl = params(layout.mGlView);
		// 4:3 content on a taller screen: full width, centred vertically, bars above and below
		assertEquals(width, gl.width);
		// For a 320-wide layout the GL view is 240 high, and on a 480-high layout it sits at y
		// 120. The int arguments go to the double overload, whose delta of 1 covers the rounding
		// of odd differences.
		assertEquals(width * 3 / 4, gl.height);
		assertEquals((height - gl.height) / 2, gl.y, 1);
		// The top bar fills the space above the content, and the bottom bar starts right where the
		// content ends.
		assertEquals(gl.y, params(layout.mAspectBar1).height);
		assertEquals(gl.y + gl.height, params(layout.mAspectBar2).y);
		assertEquals(View.VISIBLE, layout.mAspectBar1.getVisibility());
		// an app object's clip holds for that object alone: the bars drawn after it are not clipped away
		AppObjectInfo clipped = new AppObjectInfo();
		clipped.width = clipped.height = clipped.clipWidth = clipped.clipHeight = 10;
		ShadowCoreLib.appObjInfos.put(1L, clipped);
		ShadowCoreLib.appObjOps.add(appObject(1, AppObjectOperation.AppWebContent, AppObjectOperation.ModeHtml, "<b>hi</b>"));
		host.until(() -> layout.mViewClipRegions.size() == 1, 5000);
		List<Rect> clips = new ArrayList<Rect>();
		layout.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawRect(Rect rect, Paint paint) {
				clips.add(getClipBounds());
				super.drawRect(rect, paint);
			}
		});
		assertEquals(3, clips.size()); // the background and the two bars
		// A non-empty clip for each of the three shows none of them was drawn under a clip left
		// empty.
		for (Rect clip : clips) assertFalse(clip.isEmpty());

		// setPreserveAspectRatio marks the value as present. preserveAspectRatio false then makes
		// the GL view take the full height at y 0, with the bars hidden.
		SupportInfo fill = new SupportInfo();
		fill.setPreserveAspectRatio = true;
		fill.preserveAspectRatio = false;
		ShadowCoreLib.supportInfos.add(fill);
		host.until(() -> params(layout.mGlView).height == height, 5000);
		assertEquals(0, params(layout.mGlView).y);
		assertEquals(View.INVISIBLE, layout.mAspectBar1.getVisibility());
	}

	@Test
	public void touchesReachTheEngineInContentCoordinates() {
		MTopLayout.LayoutParams gl = params(layout.mGlView);
		// Screen y is offset by gl.y, the top of the content: a touch at gl.y + 40 reaches the
		// engine as y 40, with x unchanged and pointer 0.
		touch(MotionEvent.ACTION_DOWN, 30, gl.y + 40);
		touch(MotionEvent.ACTION_MOVE, 35, gl.y + 45);
		touch(MotionEvent.ACTION_UP, 35, gl.y + 45);
		host.until(() -> ShadowCoreLib.calls.contains("release 0 35.0 45.0"), 5000);
		List<String> calls = ShadowCoreLib.calls;
		// indexOf gives the first occurrence, so the press must have been recorded before the
		// move.
		assertTrue(calls.indexOf("press 0 30.0 40.0") < calls.indexOf("move 0 35.0 45.0"));

		// outside the content only a release goes through
		touch(MotionEvent.ACTION_DOWN, 30, gl.y - 5);
		// At gl.y - 5 the point lies in the top bar. The release still arrives, as y -5.
		touch(MotionEvent.ACTION_UP, 30, gl.y - 5);
		host.until(() -> ShadowCoreLib.calls.contains("release 0 30.0 -5.0"), 5000);
		assertFalse(ShadowCoreLib.calls.contains("press 0 30.0 -5.0"));

		// pausing releases a finger still held
		touch(MotionEvent.ACTION_DOWN, 50, gl.y + 60);
		// Pausing with the finger down must make the layout send a release for it as well as pause
		// the engine.
		controller.pause();
		host.until(() -> ShadowCoreLib.calls.contains("release 0 50.0 60.0"), 5000);
		assertTrue(ShadowCoreLib.calls.contains("pause"));
	}

	@Test
	public void appObjectsAreShownPlacedAndRemoved() {
		AppObjectInfo info = new AppObjectInfo();
		info.x = 10;
		info.y = 20;
		info.width = 50;
		info.height = 40;
		info.clipX = 10;
		info.clipY = 20;
		info.clipWidth = 30;
		info.clipHeight = 40;
		// All three ids share one info object: 50 by 40 at (10, 20), clipped to 30 by 40 from the
		// same corner.
		for (long id = 1; id <= 3; id++) ShadowCoreLib.appObjInfos.put(id, info);
		// The image path is relative to the played folder. A URL-mode web object loads the
		// address, and an HTML-mode one loads the markup as data.
		ShadowCoreLib.appObjOps.add(appObject(1, AppObjectOperation.AppImage, 0, "images/cover.png"));
		ShadowCoreLib.appObjOps.add(appObject(2, AppObjectOperation.AppWebContent, AppObjectOperation.ModeUrl, "http://www.example.com/"));
		ShadowCoreLib.appObjOps.add(appObject(3, AppObjectOperation.AppWebContent, AppObjectOperation.ModeHtml, "<b>hi</b>"));
		// Both maps must hold all three objects before they are checked.
		host.until(() -> layout.mAppObjects.size() == 3 && layout.mViewClipRegions.size() == 3, 5000);

		MImageView image = (MImageView) layout.mAppObjects.get(1L).view;
		assertNotNull(image.mBitmap);
		// Engine y is shifted by the content's top dy, so the clip at (10, 20) sized 30 by 40
		// becomes Rect(10, 20 + dy, 40, 60 + dy) in layout coordinates.
		int dy = params(layout.mGlView).y;
		assertEquals(10, params(image).x);
		assertEquals(20 + dy, params(image).y);
		assertEquals(new Rect(10, 20 + dy, 40, 60 + dy), layout.mViewClipRegions.get(image));
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals("http://www.example.com/", shadowOf((WebView) layout.mAppObjects.get(2L).view).getLastLoadedUrl());
		assertEquals("<b>hi</b>", shadowOf((WebView) layout.mAppObjects.get(3L).view).getLastLoadData().data);

		// Removal: the info goes away and an op for id 1 is queued, then switched to uninit
		// through peek. peek returns the queue's head, which is this op only once the three
		// earlier ones have left the queue.
		ShadowCoreLib.appObjInfos.remove(1L);
		ShadowCoreLib.appObjOps.add(appObject(1, AppObjectOperation.AppImage, 0, null));
		ShadowCoreLib.appObjOps.peek().type = AppObjectOperation.TypeUninit;
		host.until(() -> layout.mAppObjects.size() == 2, 5000);
		// The image view is detached from the layout, and the object map keeps the other two.
		assertEquals(-1, layout.indexOfChild(image));
	}

	private static AppObjectOperation appObject(long id, int appObjectType, int mode, String data) {
		AppObjectOperation op = new AppObjectOperation();
		op.type = AppObjectOperation.TypeInit;
		op.id = id;
		op.appObjectType = appObjectType;
		op.mode = mode;
		op.stringData = data;
		return op;
	}

	@Test
	public void videoPlaysInItsRegionOrLetterboxedFullscreenAndStops() {
		MTopLayout.LayoutParams gl = params(layout.mGlView);
		// Region mode places the view at the engine's x, and at its y plus the content top. The
		// wait checks both that the view exists and that it carries the requested width.
		ShadowCoreLib.video = video(PlayVideoInfo.ModeRegion, 20, 10, 100, 60);
		host.until(() -> MTopLayout.mVideoView != null && params(MTopLayout.mVideoView).width == 100, 5000);
		MVideoView videoView = MTopLayout.mVideoView;
		// The relative clip.mp4 is resolved against the played folder.
		assertEquals(dir + "/clip.mp4", shadowOf(videoView).getVideoPath());
		assertEquals(20, params(videoView).x);
		assertEquals(10 + gl.y, params(videoView).y);
		// Calling the prepared listener by hand is what leads to videoPlayed 4, the id set in
		// video().
		shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
		host.until(() -> ShadowCoreLib.calls.contains("videoPlayed 4"), 5000);

		// fullscreen: a 4:1 video letterboxed in the content region
		ShadowCoreLib.video = video(PlayVideoInfo.ModeFullscreen, 0, 0, gl.width, gl.height);
		// A new fullscreen request replaces the view instead of reusing it.
		host.until(() -> MTopLayout.mVideoView != videoView && MTopLayout.mVideoView != null, 5000);
		MVideoView fullscreen = MTopLayout.mVideoView;
		// The prepared player reports 400 by 100. Letterboxed into content 320 wide and 240 high,
		// that gives height 80 at gl.y + 80.
		shadowOf(fullscreen).getOnPreparedListener().onPrepared(new MediaPlayer() {
			@Override public int getVideoWidth() { return 400; }
			@Override public int getVideoHeight() { return 100; }
		});
		host.until(() -> params(fullscreen).height == gl.width / 4, 5000);
		assertEquals(gl.y + (gl.height - gl.width / 4) / 2, params(fullscreen).y);

		// Stop clears the static view, reports videoStopped 4 and removes the view from the
		// layout.
		ShadowCoreLib.video = video(PlayVideoInfo.ModeStop, 0, 0, 0, 0);
		host.until(() -> MTopLayout.mVideoView == null && ShadowCoreLib.calls.contains("videoStopped 4"), 5000);
		assertEquals(-1, layout.indexOfChild(fullscreen));
	}

	private PlayVideoInfo video(int mode, int x, int y, int width, int height) {
		PlayVideoInfo info = new PlayVideoInfo();
		info.mode = mode;
		info.x = x;
		info.y = y;
		info.width = width;
		info.height = height;
		info.path = "clip.mp4";
		info.id = 4;
		return info;
	}

	@Test
	public void audioOperationsDriveTheAudioManager() {
		// By-id operations report each step to the engine with the id: played, paused, resumed and
		// stopped. Stopping also drops the entry from mAudioObjectList.
		audio(AudioPlayerOperation.TypePlayById, 5);
		host.until(() -> ShadowCoreLib.calls.contains("audioPlayed 5"), 5000);
		assertTrue(AudioManager.mAudioObjectList.get(5).player.isPlaying());
		audio(AudioPlayerOperation.TypePauseById, 5);
		host.until(() -> ShadowCoreLib.calls.contains("audioPaused 5"), 5000);
		audio(AudioPlayerOperation.TypeResumeById, 5);
		host.until(() -> ShadowCoreLib.calls.contains("audioResumed 5"), 5000);
		audio(AudioPlayerOperation.TypeStopById, 5);
		host.until(() -> ShadowCoreLib.calls.contains("audioStopped 5"), 5000);
		assertTrue(AudioManager.mAudioObjectList.isEmpty());

		// TypePlay with id 0 goes to mPlayingAudio instead, with sound.mp3 resolved against the
		// played folder. PauseAll stops it playing, and StopAll empties the list.
		audio(AudioPlayerOperation.TypePlay, 0);
		host.until(() -> AudioManager.mPlayingAudio.size() == 1, 5000);
		assertEquals(dir + "/sound.mp3", AudioManager.mPlayingAudio.get(0).path);
		audio(AudioPlayerOperation.TypePauseAll, 0);
		host.until(() -> !AudioManager.mPlayingAudio.get(0).player.isPlaying(), 5000);
		audio(AudioPlayerOperation.TypeStopAll, 0);
		host.until(() -> AudioManager.mPlayingAudio.isEmpty(), 5000);
	}

	private static void audio(int type, int id) {
		AudioPlayerOperation op = new AudioPlayerOperation();
		op.type = type;
		op.id = id;
		op.path = "sound.mp3";
		ShadowCoreLib.audioOps.add(op);
	}

	@Test
	public void engineRequestsOpenUrlsDeliverMessagesAndCaptureTheScreen() throws Exception {
		SupportInfo showUrl = new SupportInfo();
		showUrl.showUrl = true;
		showUrl.url = "www.example.com";
		ShadowCoreLib.supportInfos.add(showUrl);
		host.until(() -> !host.external.isEmpty(), 5000);
		assertEquals(Uri.parse("http://www.example.com"), host.external.get(0).getData());

		// Copy-on-write, because the listener may be called from another thread while host.until
		// polls the list.
		List<String> messages = new CopyOnWriteArrayList<String>();
		layout.setOnMessageListener(messages::add);
		ShadowCoreLib.messages.add("hello");
		host.until(() -> messages.contains("hello"), 5000);

		AtomicReference<String> captured = new AtomicReference<String>();
		layout.setOnCaptureListener(captured::set);
		// The capture listener gets a file path, and the first four bytes of that file must equal
		// the expected header.
		layout.screenCapture();
		host.until(() -> captured.get() != null, 5000);
		byte[] png = Files.readAllBytes(new File(captured.get()).toPath());
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, java.util.Arrays.copyOf(png, 4));
	}

	@Test
	public void closingThePlayerUninitialisesTheEngineAndStopsAllAudio() {
		audio(AudioPlayerOperation.TypePlayById, 6);
		host.until(() -> AudioManager.mAudioObjectList.containsKey(6), 5000);
		// Running the controller through pause, stop and destroy must uninit the document before
		// the engine, stop every audio object, clear the video view and set isFromPlayer, which
		// play() cleared.
		controller.pause().stop().destroy();
		assertTrue(ShadowCoreLib.calls.indexOf("uninitDocument") < ShadowCoreLib.calls.indexOf("uninit"));
		assertTrue(AudioManager.mAudioObjectList.isEmpty());
		assertNull(MTopLayout.mVideoView);
		assertTrue(Viewer.isFromPlayer);
	}
}
