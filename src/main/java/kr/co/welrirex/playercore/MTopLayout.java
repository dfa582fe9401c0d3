/*
 * Acts as the root view group that stacks a GL drawing view, an optional video view with a loading
 * cover, app-object views (images and web views) and two aspect-ratio bars, placing each child at
 * an absolute x/y taken from its own LayoutParams. Other threads hand in work through the queue
 * methods, which post to the UI thread; there updateAppLayer and updateVideoLayer change views and
 * then invalidate. positionGlView fits the content size into the layout, and app objects and video
 * are shifted by half the leftover space so they line up with the centered GL view. Touches inside
 * the GL view become press, move and release calls on it, with each held pointer's last point kept
 * so fingers can be released on pause or cancel. positionGlView reads the content info, so
 * setContentInfo must be called before the first size change reaches it.
 */
package kr.co.welrirex.playercore;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class MTopLayout extends ViewGroup {
	/**
	 * Shared by all instances; every thread waiting on it is woken at the end of each
	 * dispatchDraw, once the frame's children are drawn.
	 */
	public static Object monitor = new Object();
	public static boolean doSync = true;

	/**
	 * Holds an app object's view and its last layout info.
	 */
	class AppObjectData {
		View view;
		/**
		 * Starts as an empty AppObjectInfo and is replaced by positionAppObjects whenever the
		 * incoming info differs.
		 */
		AppObjectInfo info;

		public AppObjectData(View view) {
			this.view = view;
			this.info = new AppObjectInfo();
		}
	}

	class Point2D {
		public float x, y;

		public Point2D() {
			x = 0;
			y = 0;
		}

		public Point2D(Point2D rhs) {
			x = rhs.x;
			y = rhs.y;
		}

		/**
		 * An overload, not an override of Object.equals, so it runs only when the argument's
		 * static type is Point2D; it compares exact floats.
		 */
		boolean equals(Point2D rhs) {
			return ((x == rhs.x) && (y == rhs.y));
		}

		void set(Point2D rhs) {
			x = rhs.x;
			y = rhs.y;
		}

		/**
		 * Converts layout coordinates into GL-view-local ones by subtracting the GL view's
		 * position; a touch at (130, 40) with the GL view at x=100, y=0 stores (30, 40).
		 */
		void set(float x, float y) {
			LayoutParams layoutParam = (LayoutParams) mGlView.getLayoutParams();
			this.x = x - layoutParam.x;
			this.y = y - layoutParam.y;
		}

		/**
		 * Return true if the point has moved less than 8 pixels on each axis.
		 * 
		 * @param rhs
		 * @return
		 */
		public boolean isClick(Point2D rhs) {
			// Both axes use a strict limit, so a move of (7, 7) counts as a click and (8, 0) does
			// not.
			float absX = Math.abs(x - rhs.x);
			float absY = Math.abs(y - rhs.y);
			return absX < 8 && absY < 8;
		}
	}

	public interface OnCaptureListener {
		void onCapture(final String fileName);
	};

	public interface OnMessageListener {
		void onMessage(final String message);
	}

	// DATA

	Activity mActivity;
	/**
	 * Static, so it is shared by every instance; startContent sets it, and audio, image and video
	 * paths are built relative to it.
	 */
	private static String mContentDir;
	private ContentInfo mContentInfo;
	/**
	 * The content size from the content info; all of these size fields are set together in
	 * positionGlView.
	 */
	double mOrigContentWidth, mOrigContentHeight;
	/**
	 * The content size after fitting into the layout, in pixels.
	 */
	double mContentWidth, mContentHeight;
	double mDisplayWidth, mDisplayHeight;
	/**
	 * True while the video view is absent or parked off screen; onResume restarts playback only
	 * when this is false.
	 */
	boolean mVideoHidden = true;
	/**
	 * App-object views in creation order; createVideoView brings them forward again so they stay
	 * above a newly added video view.
	 */
	LinkedList<View> mViews = new LinkedList<View>();

	/**
	 * if video position does not change this many millis, we play the video
	 */
	private int vidStationaryDelay = 0;
	private boolean mIsRunning = false; //!< is activity running right now?
	MGLSurfaceView2 mGlView;
	boolean mGlRedraw = false;
	/**
	 * The last video info handleVideo saw, compared with the next one to detect whether the video
	 * region moved.
	 */
	PlayVideoInfo mPrevPlayVideoInfo = new PlayVideoInfo();
	VideoState mVideoPlaying = VideoState.NotPlaying;
	/**
	 * When the video region was last seen to change; compared with vidStationaryDelay to decide
	 * whether it has settled.
	 */
	long mStationaryStartTime = -1;
	int mFpsFrames = 0;
	long mFpsStartTime = -1, prevTime = 0;
	/**
	 * Set by stopVideo, notifyVideoError and video completion; the next handleVideo call that is
	 * not a play request consumes it and stops the video.
	 */
	public boolean mForceVideoStop = false;
	boolean startStopping = false;
	/**
	 * Keyed by the id from the app-object operations that created each view.
	 */
	HashMap<Long, AppObjectData> mAppObjects = new HashMap<Long, AppObjectData>();
	/**
	 * Clip regions to specify what portion of apps draw into video
	 */
	HashMap<View, Rect> mViewClipRegions = new HashMap<View, Rect>();
	/**
	 * Top-left corner of the GL view within this layout, set by positionGlView.
	 */
	Point mContentOrigin = new Point(); //!< content is centered

	boolean mPreserveAspectRatio = true;
	boolean mShowAppLayer = true;
	/**
	 * Height of the video rectangle last placed by positionVideoPlayer; the bars use it during
	 * fullscreen playback.
	 */
	int mVideoHeight = 0;
	/**
	 * Last forwarded point for each pointer id, in GL-view-local coordinates; an entry means a
	 * press was sent with no release yet.
	 */
	private HashMap<Integer, Point2D> mEventPrevCoords = new HashMap<Integer, Point2D>();
	/**
	 * Scratch point reused for every pointer, so it must only be used from the UI thread that
	 * delivers touch events.
	 */
	Point2D mEventPt = new Point2D();

	/**
	 * Static so the static getCurrentVideoTime can read it; it is null whenever no video is shown.
	 */
	static MVideoView mVideoView;

	FrameLayout mVideoCoverFrame;
	ProgressBar mVideoCoverProgress;
	MImageView mAspectBar1, mAspectBar2;

	protected OnMessageListener mOnMessageListener;
	protected OnCaptureListener mOnCaptureListener;

	/**
	 * The context must be an Activity because init casts it; init creates mGlView before
	 * setAntialiasing and setTrackVideos, which both call into it.
	 */
	public MTopLayout(Context context, boolean trackAllVideos, boolean isAntialias) {
		super(context);
        /* set up the layout */
		init((Activity) context);
		setAntialiasing(isAntialias);
		setTrackVideos(trackAllVideos);
	}

	/**
	 * Replaces any existing video view and rebuilds the stacking order, because bringToFront moves
	 * a child to the end of the list and dispatchDraw draws children in list order: GL view first,
	 * then video, cover, app views and finally the bars on top.
	 */
	void createVideoView() {
		mGlView.bringToFront();

		if (mVideoView != null) {
			removeView(mVideoView);
		}
		mVideoView = new MVideoView(mActivity, this);
		mVideoView.setZOrderMediaOverlay(true);
		addView(mVideoView);
		mVideoCoverFrame.bringToFront();

		for (View view : mViews) {
			view.bringToFront();
		}
		mAspectBar1.bringToFront();
		mAspectBar2.bringToFront();
	}

	/**
	 * Does nothing without a video view; clearing the static field makes getCurrentVideoTime
	 * return 0 afterwards.
	 */
	void destroyVideoView() {
		if (mVideoView != null) {
			mVideoView.hideController();
			mVideoCoverFrame.setVisibility(INVISIBLE);

			removeView(mVideoView);
			mVideoView = null;
		}
	}

	/**
	 * For local content the app's private files directory is used and path is ignored; otherwise
	 * path itself is the directory, so "/data/show" yields "/data/show/document.st". The content
	 * directory is set before the GL view starts so relative paths resolve against it.
	 */
	public void startContent(String path, boolean bLocal) {
		String contentDir;
		if (bLocal) {
			contentDir = mActivity.getFilesDir().getAbsolutePath();
		} else {
			contentDir = path;
		}

		String docPath = contentDir + "/" + "document.st";
		MTopLayout.setContentDir(contentDir);

		// Hands the content document to the GL view for playback.
		mGlView.startContent(docPath);
	}

	/**
	 * Adds the GL view first so it is the bottom child; the video cover and both bars are added
	 * later and therefore draw above it.
	 */
	private void init(Activity context) {
		mIsRunning = true;
		setBackgroundColor(Color.BLACK);
		mActivity = context;
		setWillNotDraw(false);
		float scaleHint = 1.0f;

		// Size buckets are tested from largest down because they overlap as bits: large (3) also
		// matches the normal (2) and small (1) masks, so it must be caught first. A screen with no
		// size set keeps the default hint of 1.0.
		int screenLayout = getResources().getConfiguration().screenLayout;
		if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			scaleHint = 1.0f;
		} else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			scaleHint = 1.5f;
		} else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			scaleHint = 2.0f;
		} else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_SMALL) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			scaleHint = 1.0f;
		}
		mGlView = new MGLSurfaceView2(context, this, scaleHint);
		
		// Gives the package's AudioManager a static reference to this GL view.
		AudioManager.mGlView = mGlView;
		addView(mGlView);

		// --------------- used for video playback
		mVideoView = null;

		// Holds a centered spinner that covers the video area while a video is preparing; it
		// starts hidden.
		mVideoCoverFrame = new FrameLayout(mActivity);
		mVideoCoverFrame.setVisibility(INVISIBLE);

		mVideoCoverProgress = new ProgressBar(mActivity);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER;
		mVideoCoverProgress.setLayoutParams(params2);
		mVideoCoverFrame.addView(mVideoCoverProgress);
		addView(mVideoCoverFrame);
		// ----------------------------------------------------------

		mAspectBar1 = new MImageView(mActivity);
		addView(mAspectBar1);
		mAspectBar2 = new MImageView(mActivity);
		addView(mAspectBar2);
	}

	/**
	 * Video restarts only if it was visible when paused; hidden videos stay paused until
	 * handleVideo shows them again.
	 */
	public void onResume() {
		Log.e("Log", "onResume");
		AudioManager.loadAllAudio();
		if (mVideoView != null && !mVideoHidden) {
			mVideoView.start();
		}
		mGlView.onResume();
		CoreLib.resume();
	}

	/**
	 * Fingers are released here because no further up events will arrive while paused, and the
	 * content would otherwise keep them pressed.
	 */
	public void onPause() {
		Log.e("Log", "onPause");
		AudioManager.saveAllAudio();
		if (mVideoView != null) {
			mVideoView.pause();
		}
		mGlView.onPause();
		triggerReleaseFingers();
		CoreLib.pause();
	}

	/**
	 * mIsRunning is cleared first, so stopAllAudio receives true.
	 */
	public void onDestroy() {
		mIsRunning = false;
		if (mVideoView != null) {
			mVideoView.onDestroy();
		}
		destroyVideoView();
		AudioManager.stopAllAudio(!mIsRunning);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();
		int maxHeight = 0;
		int maxWidth = 0;

		measureChildren(widthMeasureSpec, heightMeasureSpec);

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				ViewGroup.LayoutParams vlp = child.getLayoutParams();
				if (vlp instanceof LayoutParams) {
					LayoutParams lp = (LayoutParams) vlp;
					int childRight;
					int childBottom;
					childRight = lp.x + child.getMeasuredWidth();
					childBottom = lp.y + child.getMeasuredHeight();
					maxWidth = Math.max(maxWidth, childRight);
					maxHeight = Math.max(maxHeight, childBottom);
				}
			}
		}

		maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
		maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
		setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MTopLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int w, int h) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				ViewGroup.LayoutParams vlp = child.getLayoutParams();
				if (vlp instanceof LayoutParams) {
					LayoutParams lp = (LayoutParams) vlp;
					child.layout(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height);
				}
			}
		}
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		// customized dispatchDraw enables specifying a clip rect per child.
		long drawingTime = getDrawingTime();

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			// INVISIBLE and GONE children are both skipped.
			if (child.getVisibility() == VISIBLE) {
				Rect newClipRect = mViewClipRegions.get(child); // View clip
																// regions
				// The clip holds for this child only and stays inside this layout's own clip.
				int saveCount = canvas.save();
				if (newClipRect != null) {
					canvas.clipRect(newClipRect);
				}
				drawChild(canvas, child, drawingTime);
				canvas.restoreToCount(saveCount);
			}
		}
		synchronized (MTopLayout.monitor) { // composition is ready so wake
											// up waiting threads
			MTopLayout.monitor.notifyAll();
		}
	}

	/**
	 * Counts frames and logs the rate once more than 1000 ms have passed since the window started;
	 * 45 frames over 1500 ms logs 30 fps. The frame that triggers the log is counted as the first
	 * of the new window.
	 */
	void doFps() {
		if (mFpsStartTime < 0) {
			mFpsStartTime = System.currentTimeMillis();
		}

		long curFpsTime = System.currentTimeMillis(), delta = curFpsTime - mFpsStartTime;
		if (delta > 1000) { // log fps every 1000ms
			Log.i("Player4UX", (mFpsFrames / (delta / 1000.0)) + " fps");
			mFpsStartTime = curFpsTime;
			mFpsFrames = 0;
		}
		++mFpsFrames;
	}

	/**
	 * positionGlView reads getWidth and getHeight, so this gives the right result only after the
	 * layout has been sized.
	 */
	public void queuePreserveAspectRatio(final boolean pres) {
		final MTopLayout layout = this;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// set effect and then trigger a relayout
				layout.setVisibility(INVISIBLE);
				mPreserveAspectRatio = pres;
				positionGlView();
				layout.setVisibility(VISIBLE);
			}
		});
	}

	/**
	 * The flag takes effect for app views on their next positionAppObjects and for the video on
	 * the next handleVideo, which the requested update brings about.
	 */
	public void queueShowAppLayer(final boolean show) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// set effect and then trigger a video layer update
				mShowAppLayer = show;
				mGlView.queueTriggerUpdateVideoLayer();
			}
		});
	}

	/**
	 * Delivered on the UI thread; the message is dropped when no listener is set.
	 */
	public void queueReceiveMessage(final String message) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mOnMessageListener != null) {
					mOnMessageListener.onMessage(message);
				}
			}
		});
	}

	public void setOnMessageListener(OnMessageListener l) {
		mOnMessageListener = l;
	}

	/**
	 * Enqueue app layer operation.
	 * 
	 * @param audioOps
	 * @param appObjOps
	 * @param appObjectsInfo
	 */
	public void queueUpdateAppLayer(final AudioPlayerOperation[] audioOps, final AppObjectOperation[] appObjOps,
			final HashMap<Long, AppObjectInfo> appObjectsInfo) {
		// The arrays and map are captured by reference and read later on the UI thread, so callers
		// must not change them after queueing.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateAppLayer(audioOps, appObjOps, appObjectsInfo);
			}
		});
	}

	public void queueUpdateVideoLayer(final PlayVideoInfo playVideoInfo) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateVideoLayer(playVideoInfo);
			}
		});
	}

	/**
	 * EXECUTING IN UI THREAD
	 * 
	 * @param playVideoInfo
	 */
	private void updateVideoLayer(PlayVideoInfo playVideoInfo) {
		long curTime = System.currentTimeMillis();
		handleVideo(playVideoInfo, curTime);
		updateAspectRatioBars();
		invalidate();
	}

	/**
	 * EXECUTING IN UI THREAD
	 * 
	 * @param audioOps
	 * @param appObjOps
	 * @param appObjectsInfo
	 */
	private void updateAppLayer(AudioPlayerOperation[] audioOps, AppObjectOperation[] appObjOps,
			HashMap<Long, AppObjectInfo> appObjectsInfo) {
		handleAudio(audioOps);
		handleAppObjects(appObjOps);
		positionAppObjects(appObjectsInfo);
		invalidate();
	}

	/**
	 * Position in milliseconds, or 0 when there is no video view or it is not playing.
	 */
	static public int getCurrentVideoTime() {
		if (mVideoView != null && mVideoView.isPlaying()) {
			return mVideoView.getCurrentPosition();
		}
		return 0;
	}

	public boolean isPlayingFullscreenVideo() {
		return mVideoPlaying == VideoState.Fullscreen;
	}

	/**
	 * Only sets the flag; the video stops when handleVideo next runs with a mode other than a play
	 * mode.
	 */
	public void stopVideo() {
		mForceVideoStop = true;
	}

	void notifyVideoError() {
		mForceVideoStop = true;
	}

	/**
	 * A play mode builds a fresh video view, starts it and marks it stationary at once; a stop
	 * mode or a pending forced stop removes it. Then the region is compared with the previous one:
	 * with a 250 ms delay, a region that changes at t=1000 stays hidden at t=1200 and is shown at
	 * t=1300, provided it lies within the content bounds plus 5 pixels. With a delay of 0 both
	 * checks are forced true.
	 */
	void handleVideo(final PlayVideoInfo pPlayVideoInfo, long curTime) {
		PlayVideoInfo playVideoInfo = new PlayVideoInfo();
		playVideoInfo.set(pPlayVideoInfo); // thread safety

		// TRIGGER VIDEO START OR STOP IF SPECIFIED
		boolean playVideo = playVideoInfo.mode == PlayVideoInfo.ModeRegion
				|| playVideoInfo.mode == PlayVideoInfo.ModeFullscreen;

		if (playVideo) {
			Log.i("Log", "Play video");
			if (playVideoInfo.mode == PlayVideoInfo.ModeRegion) {
				mVideoPlaying = VideoState.Region;
			} else if (playVideoInfo.mode == PlayVideoInfo.ModeFullscreen) {
				mVideoPlaying = VideoState.Fullscreen;
			}

			createVideoView();
			mVideoCoverFrame.setVisibility(VISIBLE);

			String videoPath = playVideoInfo.getFullPath(getContentDir());
			mVideoView.setVideoPath(videoPath);
			// The cover stays up until the player is prepared; the GL view is told which video id
			// played and asked to re-send the video position.
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mVideoCoverFrame.setVisibility(INVISIBLE);

					// FIRE TRIGGER ONLY AFTER VIDEO FOCUS OK
					mGlView.queueVideoPlayed(playVideoInfo.id);
					mGlView.queueTriggerUpdateVideoLayer(); // notify to check
															// video
															// location
				}
			});

			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mGlView.queueTriggerUpdateVideoLayer(); // notify to
															// check video
															// location, so
															// we actually
															// leave
															// fullscreen
															// afterwards
					mForceVideoStop = true;
				}
			});

			mVideoView.start();

			// startTime is in seconds and seekTo takes milliseconds, so 2.5 becomes 2500.
			if (pPlayVideoInfo.startTime != 0) {
				mVideoView.seekTo((int) (pPlayVideoInfo.startTime * 1000));
			}

			mVideoView.setShowControls(playVideoInfo.showControls);

			// treat the new video as already stationary
			mStationaryStartTime = curTime - (vidStationaryDelay + 1);
			mPrevPlayVideoInfo.set(playVideoInfo);
			mVideoHidden = false;
		} else if (playVideoInfo.mode == PlayVideoInfo.ModeStop || mForceVideoStop) {
			mForceVideoStop = false;
			mVideoPlaying = VideoState.NotPlaying;
			destroyVideoView();
			mGlView.queueVideoStopped(playVideoInfo.id);
		}

		// DETERMINE IF VIDEO POSITION DOES NOT CHANGE
		boolean isVideoStationary = mPrevPlayVideoInfo.isSameRegion(playVideoInfo);
		if (!isVideoStationary) {
			mStationaryStartTime = curTime;
		}

		// VIDEO POSITION DOES NOT CHANGE
		boolean isStationaryLongEnough = (curTime > mStationaryStartTime + vidStationaryDelay);

		// DETERMINE IF VIDEO IS WITHIN CANVAS BOUNDS
		boolean isWithinBounds = (playVideoInfo.x > -5 && playVideoInfo.right() < mContentWidth + 5
				&& playVideoInfo.y > -5 && playVideoInfo.bottom() < mContentHeight + 5);

		if (vidStationaryDelay <= 0) {
			isStationaryLongEnough = true;
			isWithinBounds = true;
		} else if (mVideoView != null) {
			// Request update for later when it has stopped moving
			mGlView.queueTriggerUpdateVideoLayer();
		}

		if (mVideoView != null) { // has video
			// The video is shown only while playing, settled and in bounds; with the app layer
			// hidden it is moved off screen but keeps playing, while bad conditions both pause and
			// hide it.
			if (mVideoPlaying != VideoState.NotPlaying && isStationaryLongEnough && isWithinBounds) {
				if (mShowAppLayer) {
					positionVideoPlayer(playVideoInfo);
					if (mVideoHidden) {
						mVideoView.start();
					}
					mVideoHidden = false;
				} else {
					hideVideoPlayer();
				}
			} else if (!mVideoHidden) {
				// video playing and bad conditions, so pause
				mVideoView.pause();
				hideVideoPlayer();
			}
		}
		// Remembered for the next call's region comparison.
		mPrevPlayVideoInfo.set(playVideoInfo);
	}

	/**
	 * Hands each audio operation to AudioManager; paths are relative to the content directory.
	 */
	void handleAudio(AudioPlayerOperation[] audioOps) {
		// Operations of any type not listed are ignored; the path is built for every operation,
		// though only the play types use it.
		for (AudioPlayerOperation op : audioOps) {
			String path = getContentDir() + "/" + op.path;
			switch (op.type) {
			case AudioPlayerOperation.TypePlay: AudioManager.playAudio(path, op.startTime); break;
			case AudioPlayerOperation.TypeStopAll: AudioManager.stopAllAudio(false); break;
			case AudioPlayerOperation.TypeResumeAll: AudioManager.resumeAllAudio(); break;
			case AudioPlayerOperation.TypePauseAll: AudioManager.pauseAllAudio(); break;
			case AudioPlayerOperation.TypePlayById: AudioManager.playAudio(op.id, path, op.repeat, op.startTime, false); break;
			case AudioPlayerOperation.TypeStopById: AudioManager.stopAudio(op.id); break;
			case AudioPlayerOperation.TypePauseById: AudioManager.pauseAudio(op.id); break;
			case AudioPlayerOperation.TypeResumeById: AudioManager.resumeAudio(op.id); break;
			case AudioPlayerOperation.TypeStartRecord: AudioManager.startRecord(); break;
			case AudioPlayerOperation.TypeEndRecord: AudioManager.endRecord(); break;
			case AudioPlayerOperation.TypePlayRecorded: AudioManager.playRecorded(op.id, op.repeat); break;
			}
		}
	}

	/**
	 * Handle app operation
	 * 
	 * @param appObjOps
	 */
	void handleAppObjects(AppObjectOperation[] appObjOps) {
		// CREATE AND DESTROY APP OBJECTS
		for (AppObjectOperation appObjOp : appObjOps) {
			if (appObjOp.type == AppObjectOperation.TypeInit) { // CREATE APP OBJECT
				if (appObjOp.appObjectType == AppObjectOperation.AppImage) { // IMAGE
					MImageView view = new MImageView(mActivity);
					view.setVisibility(INVISIBLE);
					// The image file name is relative to the content directory.
					view.setImageBitmap(BitmapFactory.decodeFile(getContentDir() + "/" + appObjOp.stringData));
					mAppObjects.put(appObjOp.id, new AppObjectData(view));
					addView(view);
					mViews.add(view);
				} else {// WEB CONTENT
					WebView view = new WebView(mActivity);
					view.setVisibility(INVISIBLE);

					view.getSettings().setJavaScriptEnabled(true);
					view.getSettings().setDomStorageEnabled(true);
					// Links clicked inside the web view are loaded in the same view.
					view.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							view.loadUrl(url);
							return (true);
						}
					});
					// ModeUrl treats stringData as a URL; any other mode treats it as inline HTML.
					if (appObjOp.mode == AppObjectOperation.ModeUrl) {
						view.loadUrl(appObjOp.stringData);
					} else {
						view.loadData(appObjOp.stringData, "text/html", null);
					}

					mAppObjects.put(appObjOp.id, new AppObjectData(view));
					view.requestFocus(View.FOCUS_DOWN);
					view.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Give the webview focus again on touch, since
							// it does not regain it by itself.
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
							case MotionEvent.ACTION_UP:
								if (!v.hasFocus()) {
									v.requestFocus();
								}
								break;
							}
							return false;
						}
					});

					addView(view);
					mViews.add(view);
				}
			} else { // DESTROY APP OBJECT
				// Removes the object from every place it was recorded so none keeps the view.
				AppObjectData data = mAppObjects.remove(appObjOp.id);
				mViewClipRegions.remove(data.view);
				removeView(data.view);
				mViews.remove(data.view);
			}
		}

		mAspectBar1.bringToFront();
		mAspectBar2.bringToFront();
	}

	/**
	 * Every created object must have an entry in appObjectsInfo. Objects and their clip rects are
	 * offset by half the leftover display space: with a 1280x800 display and 1066x800 content, dx
	 * is 107 and dy is 0, so an object at (10, 20) is placed at (117, 20).
	 */
	void positionAppObjects(HashMap<Long, AppObjectInfo> appObjectsInfo) {
		// APP OBJECTS LAYOUT
		// objects are offset by the centered content origin
		Iterator<Map.Entry<Long, AppObjectData>> it = mAppObjects.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, AppObjectData> pairs = it.next();
			long id = pairs.getKey();
			AppObjectData data = pairs.getValue();
			AppObjectInfo appObjectInfo = appObjectsInfo.get(id);

			int dx = (int) ((mDisplayWidth - mContentWidth) / 2);
			int dy = (int) ((mDisplayHeight - mContentHeight) / 2);

			// Layout object
			positionView(data.view, appObjectInfo.x + dx, appObjectInfo.y + dy, appObjectInfo.width,
					appObjectInfo.height);

			int cx = appObjectInfo.clipX + dx;
			int cy = appObjectInfo.clipY + dy;
			int cr = cx + appObjectInfo.clipWidth;
			int cb = cy + appObjectInfo.clipHeight;

			// Set the clip region
			mViewClipRegions.put(data.view, new Rect(cx, cy, cr, cb));

			// remember the latest layout info
			if (!appObjectInfo.equals(data.info)) {
				data.info = appObjectInfo;
			}

			if (mShowAppLayer) {
				data.view.setVisibility(VISIBLE);
			} else {
				data.view.setVisibility(INVISIBLE);
			}
		}
	}

	/**
	 * Moves the video view off screen and hides its controller and cover.
	 */
	void hideVideoPlayer() {
		// A 2x2 box at x=-2 lies fully left of the layout; the video is not paused here.
		positionView(mVideoView, -2, 0, 2, 2); // position video off screen
		mVideoHidden = true;

		mVideoView.hideController();
		mVideoCoverFrame.setVisibility(INVISIBLE);
	}

	/**
	 * Fits the content into the layout: with a 1280x800 display (aspect 1.6) and 1024x768 content
	 * (aspect 1.333), the height fills and the width becomes 1066, so the GL view is placed at
	 * (107, 0). Without preserving the aspect ratio the content fills the layout.
	 */
	void positionGlView() {
		int displayWidth = getWidth();
		int displayHeight = getHeight();

		mDisplayWidth = displayWidth;
		mDisplayHeight = displayHeight;
		mOrigContentWidth = mContentInfo.width;
		mOrigContentHeight = mContentInfo.height;

		double contentAspect = mOrigContentWidth / mOrigContentHeight;
		double displayAspect = (double) (displayWidth) / (double) (displayHeight);
		mContentWidth = displayWidth;
		mContentHeight = displayHeight;
		// fit to display size and preserve aspect ratio
		if (mPreserveAspectRatio) {
			if (contentAspect > displayAspect) {
				mContentHeight = (int) (mContentWidth / contentAspect);
			} else {
				mContentWidth = (int) (mContentHeight * contentAspect);
			}
		}

		mContentOrigin.x = (int) ((displayWidth) / 2 - mContentWidth / 2.0); // center
																				// content
																				// within
																				// screen
		mContentOrigin.y = (int) ((displayHeight) / 2 - mContentHeight / 2.0); // center
																				// content
																				// vertically

		positionView(mGlView, mContentOrigin.x, mContentOrigin.y, (int) mContentWidth, (int) mContentHeight);
		updateAspectRatioBars();
	}

	/**
	 * Bars are shown while the aspect ratio is preserved or a fullscreen video plays, sized around
	 * the GL view or, for fullscreen video, around the video view and its height.
	 */
	private void updateAspectRatioBars() {
		boolean fullScreenVideo = isPlayingFullscreenVideo();
		if (mPreserveAspectRatio || fullScreenVideo) {
			mAspectBar1.setVisibility(VISIBLE);
			mAspectBar2.setVisibility(VISIBLE);
			int curHeight = (int) mContentHeight;
			LayoutParams params;
			if (fullScreenVideo) {
				curHeight = mVideoHeight;
				params = (LayoutParams) mVideoView.getLayoutParams();
			} else {
				params = (LayoutParams) mGlView.getLayoutParams();
			}
			// Equal heights mean the content fills the display vertically, so the bars go left and
			// right of it. Otherwise they go above and below. The bar edges come from the view's
			// layout params.
			if (mDisplayHeight == curHeight) {
				// Need aspect ratio "bars" along longer horizontal axis
				positionView(mAspectBar1, 0, 0, params.x, curHeight);
				// In the 1280x800 example the left bar spans 0 to 107 and the right one starts at
				// 1173.
				positionView(mAspectBar2, params.x + params.width, 0, (int) (mDisplayWidth), (int) (mDisplayHeight));
			} else {
				// Need aspect ratio "bars" along vertical axis
				positionView(mAspectBar1, 0, 0, (int) (mDisplayWidth), params.y);
				positionView(mAspectBar2, 0, params.y + params.height, (int) (mDisplayWidth), (int) (mDisplayHeight));
			}
		} else {
			mAspectBar1.setVisibility(INVISIBLE);
			mAspectBar2.setVisibility(INVISIBLE);
		}
	}

	/**
	 * Region mode uses the requested rectangle as is; fullscreen mode fits the video's own aspect
	 * inside it and centers it. A 1920x1080 video in a 1200x800 region at (0, 0) becomes 1200x675
	 * at (0, 63) before the centering offset is added.
	 */
	private void positionVideoPlayer(PlayVideoInfo playVideoInfo) {
		int dx = (int) ((mDisplayWidth - mContentWidth) / 2);
		int dy = (int) ((mDisplayHeight - mContentHeight) / 2);
		int cx = playVideoInfo.x + dx;
		int cy = playVideoInfo.y + dy;
		int cw = playVideoInfo.width;
		int ch = playVideoInfo.height;

		// For fullscreen video, fit the region to the video's intrinsic
		// aspect ratio and center it within the region.
		int ax = cx, ay = cy, aw = cw, ah = ch;
		if (isPlayingFullscreenVideo()) {
			int width = mVideoView.getVideoWidth();
			int height = mVideoView.getVideoHeight();
			// getVideoWidth may return 0 before the video size is known
			if (width > 0) {
				float aspect = (float) width / (float) height;
				float regionAspect = (float) cw / (float) ch;
				if (aspect > regionAspect) {
					// scale to width
					aw = cw;
					ah = (int) (cw / aspect);
				} else {
					// scale to height
					aw = (int) (ch * aspect);
					ah = ch;
				}
				// centered
				ax = (cw / 2) + cx - (aw / 2);
				ay = (ch / 2) + cy - (ah / 2);
			}
		}

		// Saved for updateAspectRatioBars, which sizes the bars from this height during
		// fullscreen playback.
		mVideoHeight = ah;

		positionView(mVideoCoverFrame, ax, ay, aw, ah);
		positionView(mVideoView, ax, ay, aw, ah);
	}

	/**
	 * Tracking means a delay of 0, so videos follow their region without waiting for it to settle.
	 */
	public boolean isTrackVideos() {
		return vidStationaryDelay == 0;
	}

	public void setTrackVideos(boolean trackAllVideos) {
		if (trackAllVideos) {
			vidStationaryDelay = 0;
		} else {
			vidStationaryDelay = 250; // actually play a video when it has stopped
			// moving
		}
		// Asks the GL view for a fresh video update so the new rule takes effect.
		mGlView.queueTriggerUpdateVideoLayer();
	}

	public void setAntialiasing(boolean antiAliasing) {
		mGlView.setAntialiasing(antiAliasing);
	}

	public boolean isAntialiasing() {
		return mGlView.isAntialiasing();
	}

	// HELPERS

	private void positionView(View view, int x, int y, int w, int h) {
		// The view must carry this class's LayoutParams; setLayoutParams requests a new layout,
		// and onLayout then applies the values.
		LayoutParams rParams = (LayoutParams) view.getLayoutParams();
		rParams.x = x;
		rParams.y = y;
		rParams.width = w;
		rParams.height = h;
		view.setLayoutParams(rParams);
	}

	// PUBLIC SETTERS

	public void setContentInfo(ContentInfo contentInfo) {
		mContentInfo = contentInfo;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.e("Log", "onSizeChanged");
		super.onSizeChanged(w, h, oldw, oldh);
		// Refits the content on every size change, including the first layout and rotation.
		positionGlView();
	}

	// // STATIC GETTERS

	public static String getContentDir() {
		return mContentDir;
	}

	public static void setContentDir(String contentDir) {
		mContentDir = contentDir;
	}

	/**
	 * Region and Fullscreen come from the play mode in handleVideo; NotPlaying is set when the
	 * video stops.
	 */
	enum VideoState {
		Region,
		Fullscreen,
		NotPlaying
	}
	
	/**
	 * x and y are the child's top-left corner in this layout's pixels.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int x;
		public int y;

		public LayoutParams(int width, int height, int x, int y) {
			super(width, height);
			this.x = x;
			this.y = y;
		}

		/**
		 * Leaves x and y at 0.
		 */
		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
	
	
	
    // ////////////////////////////////////////////////////////////////////////////////////
    // Touch handling: forwards user touches to the content.
    // ////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onTouchEvent(MotionEvent motionevent) {
        // Outside the GL view only releases are forwarded, and other events return false so they
        // are not consumed.
        boolean eventConsumed = true;

        // outside the drawing region only releases are forwarded,
        // so the content can deactivate lifted touches.
        if (!isTouchingInDrawingRegion(motionevent)) {
            int rawAction = motionevent.getAction();
            switch (rawAction & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP: {
                    // The action shifted by ACTION_POINTER_ID_SHIFT gives the pointer index; for a
                    // plain ACTION_UP it is 0.
                    int theIndex = (rawAction >> MotionEvent.ACTION_POINTER_ID_SHIFT);
                    int thisPid = motionevent.getPointerId(theIndex);
                    mEventPt.set(motionevent.getX(theIndex), motionevent.getY(theIndex));
                    mEventPrevCoords.remove(thisPid);
                    mGlView.queueRelease(thisPid, mEventPt.x, mEventPt.y);
                }
                break;

                default:
                    eventConsumed = false;
                    break;
            }
            return eventConsumed;
        }

        boolean propagateIfNoDivsClicked = true;
        if (mVideoView != null && mVideoView.isPlaying() && isTouchingInVideoRegion(motionevent)) {
        }

        int action = motionevent.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                // ACTION_POINTER_UP for the second pointer arrives as 0x0106, and shifting by 8
                // gives index 1.
                int theIndex = (action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
                int thisPid = motionevent.getPointerId(theIndex);
                mEventPt.set(motionevent.getX(theIndex), motionevent.getY(theIndex));
                mEventPrevCoords.remove(thisPid);
                mGlView.queueRelease(thisPid, mEventPt.x, mEventPt.y);
            }
            break;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN: {
                int theIndex = (action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
                int thisPid = motionevent.getPointerId(theIndex);
                mEventPt.set(motionevent.getX(theIndex), motionevent.getY(theIndex));
                // Recording the press gives later moves a point to compare with and lets
                // triggerReleaseFingers release it.
                mEventPrevCoords.put(thisPid, new Point2D(mEventPt));
                mGlView.queuePress(thisPid, mEventPt.x, mEventPt.y, propagateIfNoDivsClicked);
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                // Every pointer in the event is checked, and only recorded pointers whose point
                // changed are forwarded.
                for (int i = 0; i < motionevent.getPointerCount(); i++) {
                    int thisPid = motionevent.getPointerId(i);
                    mEventPt.set(motionevent.getX(i), motionevent.getY(i));
                    Point2D prevPt = mEventPrevCoords.get(thisPid);
                    // pointers pressed outside the drawing region have no previous point
                    if (prevPt != null && !prevPt.equals(mEventPt)) // don't send dummy event if user holds finger down and coords do not change
                    {
                        mGlView.queueMove(thisPid, mEventPt.x, mEventPt.y);
                        prevPt.set(mEventPt);
                    }
                }
            }
            break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture gets no up events, so every held finger is released.
                triggerReleaseFingers();
                break;

            default:
                break;
        }

        // Events inside the drawing region are always consumed, so this layout keeps receiving the
        // rest of the gesture.
        return eventConsumed;
    }

    /**
     * Sends a release for every finger still held down, for cases where no
     * further touch events will be delivered (e.g. on pause).
     */
    private void triggerReleaseFingers() {
        Iterator<Map.Entry<Integer, Point2D>> it = mEventPrevCoords.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Point2D> pairs = it.next();
            Point2D pt = pairs.getValue();
            int id = pairs.getKey();

            // send a release
            mGlView.queueRelease(id, pt.x, pt.y);
        }
        // Cleared after the loop rather than inside it, since the loop is iterating this map.
        mEventPrevCoords.clear();
    }

    private boolean isTouchingInVideoRegion(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        LayoutParams layoutParam = (LayoutParams) mVideoView.getLayoutParams();
        // Strict comparisons treat points exactly on an edge as outside.
        return ((x > layoutParam.x) && (x < layoutParam.x + layoutParam.width)
                &&  (y > layoutParam.y) && (y < layoutParam.y + layoutParam.height));
    }

    private boolean isTouchingInDrawingRegion(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        // Uses the GL view's params box, so touches on the aspect bars count as outside.
        LayoutParams layoutParam = (LayoutParams) mGlView.getLayoutParams();
        return ((x > layoutParam.x) && (x < layoutParam.x + layoutParam.width)
                &&  (y > layoutParam.y) && (y < layoutParam.y + layoutParam.height));
    }

    public void screenCapture() {
        // Does nothing when there is no GL view; the listener is passed as is, even if none was
        // set.
        if (mGlView != null) mGlView.queueScreenCapture(mOnCaptureListener);
    }

    public void setOnCaptureListener(OnCaptureListener listener) {
        mOnCaptureListener = listener;
    }
}
