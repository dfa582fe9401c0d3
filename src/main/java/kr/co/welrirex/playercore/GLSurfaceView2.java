/*
 * A SurfaceView that renders on a thread of its own. UI-thread callbacks (surface created, changed
 * or destroyed, pause, resume, detach, queued events) set flags and queue work under mLock, then
 * wake the GL thread. guardedRun waits on that lock. It runs any queued event first; otherwise it
 * draws a frame once a sized surface exists, the view is not paused, and either rendering is
 * continuous or the size changed. EglHelper owns the EGL display, context and window surface used
 * by that thread.
 */
package kr.co.welrirex.playercore;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * SurfaceView with a GL thread of its own: EGL through EGL14, the renderer driven frame by frame
 * while the surface exists and the view is not paused, and events queued onto that thread.
 */
public class GLSurfaceView2 extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * The only mode named here. Any other value draws only after a size change.
	 */
	public static final int RENDERMODE_CONTINUOUSLY = 1;
	/** Pause between continuous frames, about 60 frames a second. */
	private static final long FRAME_MS = 16;

	public interface Renderer {
		/**
		 * The GL thread passes null for gl and config, so a renderer has to issue its calls
		 * through a GL API that needs no handle.
		 */
		void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		/** A renderer that drew swaps with eglHelper.swap(); returns whether the frame was shown. */
		boolean onDrawFrame(GL10 gl, EglHelper eglHelper);

		/** The EGL display, context and window surface the GL thread draws with. */
		class EglHelper {
			EGLDisplay mDisplay;
			EGLConfig mConfig;
			EGLContext mContext;
			EGLSurface mSurface = EGL14.EGL_NO_SURFACE;

			/**
			 * eglInitialize writes the major version into version[0] and the minor into
			 * version[1]. eglChooseConfig asks for at most one config with 8-bit RGB, a 16-bit
			 * depth buffer and ES2 renderability. With antialiasing on, it also asks for one
			 * sample buffer holding 4 samples; with it off, both are 0.
			 */
			void start(int clientVersion, boolean antialiasing) {
				mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
				int[] version = new int[2];
				EGL14.eglInitialize(mDisplay, version, 0, version, 1);
				int[] attribs = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
						EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
						EGL14.EGL_SAMPLE_BUFFERS, antialiasing ? 1 : 0, EGL14.EGL_SAMPLES, antialiasing ? 4 : 0,
						EGL14.EGL_NONE };
				EGLConfig[] configs = new EGLConfig[1];
				int[] numConfigs = new int[1];
				EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, numConfigs, 0);
				mConfig = configs[0];
				int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE };
				mContext = EGL14.eglCreateContext(mDisplay, mConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
			}

			/**
			 * Any earlier window surface is released first, so a recreated SurfaceView never
			 * leaves two surfaces bound to the context.
			 */
			void createSurface(SurfaceHolder holder) {
				destroySurface();
				mSurface = EGL14.eglCreateWindowSurface(mDisplay, mConfig, holder, new int[] { EGL14.EGL_NONE }, 0);
				EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
			}

			/** Shows the frame drawn; false when the swap failed. */
			public boolean swap() {
				return EGL14.eglSwapBuffers(mDisplay, mSurface);
			}

			void destroySurface() {
				if (mSurface != EGL14.EGL_NO_SURFACE) {
					// The context is unbound before the surface is destroyed, so the surface is
					// not destroyed while still current.
					EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
					EGL14.eglDestroySurface(mDisplay, mSurface);
					mSurface = EGL14.EGL_NO_SURFACE;
				}
			}

			void finish() {
				// The mDisplay check makes a second call, or a call when start never ran, do
				// nothing.
				if (mDisplay != null) {
					destroySurface();
					EGL14.eglDestroyContext(mDisplay, mContext);
					EGL14.eglTerminate(mDisplay);
					mDisplay = null;
				}
			}
		}
	}

	/**
	 * Guards the event queue, the surface and size flags, mPaused, mExit and mRenderMode shared
	 * between the UI thread and the GL thread.
	 */
	private final Object mLock = new Object();
	private final ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
	private Renderer mRenderer;
	private int mClientVersion = 1;
	private int mRenderMode = RENDERMODE_CONTINUOUSLY;
	private boolean mAntialiasing = false;
	private boolean mHasSurface, mSurfaceIsNew, mSizeChanged, mPaused, mExit;
	private int mWidth, mHeight;

	public GLSurfaceView2(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setEGLContextClientVersion(int version) {
		mClientVersion = version;
	}

	/** Starts the GL thread. */
	public void setRenderer(Renderer renderer) {
		mRenderer = renderer;
		// Every call starts a new GL thread that draws with this renderer.
		new Thread(new Runnable() {
			@Override
			public void run() {
				guardedRun();
			}
		}, "GLThread").start();
	}

	public void setRenderMode(int renderMode) {
		synchronized (mLock) {
			mRenderMode = renderMode;
			// notifyAll wakes a GL thread that is waiting, so the new mode is applied on its next
			// check.
			mLock.notifyAll();
		}
	}

	/** Runs r on the GL thread before the next frame. */
	public void queueEvent(Runnable r) {
		synchronized (mLock) {
			mEventQueue.add(r);
			mLock.notifyAll();
		}
	}

	public void onResume() {
		synchronized (mLock) {
			mPaused = false;
			mLock.notifyAll();
		}
	}

	public void onPause() {
		synchronized (mLock) {
			// There is no notify here: the GL thread reads mPaused on its next pass through the
			// wait loop and then waits.
			mPaused = true;
		}
	}

	/** Takes effect on the next surface: a multisample config when on. */
	public void setAntialiasing(boolean antialiasing) {
		mAntialiasing = antialiasing;
	}

	public boolean isAntialiasing() {
		return mAntialiasing;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (mLock) {
			mHasSurface = true;
			// mSurfaceIsNew makes the next frame create the EGL surface. No frame is drawn until
			// surfaceChanged supplies a size above 0.
			mSurfaceIsNew = true;
			mLock.notifyAll();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		synchronized (mLock) {
			mWidth = width;
			mHeight = height;
			// The flag lets a non-continuous mode draw once after a resize. It is cleared together
			// with mSurfaceIsNew when the GL thread takes them.
			mSizeChanged = true;
			mLock.notifyAll();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (mLock) {
			mHasSurface = false;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		synchronized (mLock) {
			// mExit is checked before the queue, so events still queued when the view detaches
			// never run.
			mExit = true;
			mLock.notifyAll();
		}
		super.onDetachedFromWindow();
	}

	private void guardedRun() {
		Renderer.EglHelper eglHelper = new Renderer.EglHelper();
		try {
			while (true) {
				Runnable event = null;
				boolean created = false, changed = false;
				// The flags and size are copied under the lock and cleared there, so a resize that
				// arrives while the frame is drawing is kept for the next pass.
				int width = 0, height = 0;
				synchronized (mLock) {
					while (true) {
						if (mExit) {
							return;
						}
						if (!mEventQueue.isEmpty()) {
							event = mEventQueue.remove(0);
							break;
						}
						// For example, with a 1080x1920 surface, not paused and continuous mode,
						// this breaks out every pass. With width 0, or while paused, the thread
						// waits until a notifyAll.
						if (mHasSurface && mWidth > 0 && mHeight > 0 && !mPaused && (mRenderMode == RENDERMODE_CONTINUOUSLY || mSizeChanged)) {
							created = mSurfaceIsNew;
							changed = mSizeChanged;
							mSurfaceIsNew = mSizeChanged = false;
							width = mWidth;
							height = mHeight;
							break;
						}
						mLock.wait();
					}
				}
				if (event != null) {
					// Events run outside the lock, one per pass, and before any frame, so a
					// backlog of events delays drawing until the queue is empty.
					event.run();
					continue;
				}
				if (created) {
					// The EGL display and context are created once, on the first surface. Later
					// surfaces reuse them, so changing antialiasing after that point does not
					// choose a new config.
					if (eglHelper.mDisplay == null) {
						eglHelper.start(mClientVersion, mAntialiasing);
					}
					eglHelper.createSurface(getHolder());
					mRenderer.onSurfaceCreated(null, null);
				}
				if (changed) {
					mRenderer.onSurfaceChanged(null, width, height);
				}
				mRenderer.onDrawFrame(null, eglHelper);
				// A fixed sleep after each frame, so a frame that takes time adds to the gap
				// between frames.
				Thread.sleep(FRAME_MS);
			}
		} catch (InterruptedException e) {
			// the thread ends
		} finally {
			// Runs on return after an exit, on interruption, and on any exception a renderer
			// throws. This releases the EGL objects on the thread that made them.
			eglHelper.finish();
		}
	}
}
