package kr.co.welrirex.playercore;

import android.app.Activity;
import android.content.Context;

/**
 * Surface view that owns an MRenderer and forwards input and media events onto the GL thread, so
 * CoreLib is only called from that thread.
 */
class MGLSurfaceView2 extends GLSurfaceView2 {
	
	Activity mActivity;
	MTopLayout mTopLayout;
	float mDpiScale;
	String mContentPath;
	boolean mTriggerContentStart =  false;
	boolean mContentLoaded =  true;
	int mContentWidth;
	int mContentHeight;
	boolean mAntiAliasing = false;
	boolean needRedraw = false;
    MRenderer mRenderer = null;
	

	public MGLSurfaceView2(Context context, MTopLayout layout, float dpiScale) {
		super(context);
		
		mTopLayout = layout;
		mActivity = (Activity)context;
		mDpiScale= dpiScale;
		
		// Must precede setRenderer; the renderer needs an OpenGL ES 2.0 context.
		setEGLContextClientVersion(2);
        mRenderer = new MRenderer(mActivity, mTopLayout, this, mDpiScale);
        setRenderer(mRenderer);
        // render continuously
        setRenderMode(1);
	}
	
	void startContent(String path) {
		mRenderer.queueStartContent(path);
	}
	
	/**
	 * Sets the flag on the GL thread so the next frame pushes the video layer even if the video
	 * state has not changed.
	 */
	void queueTriggerUpdateVideoLayer() {
	    queueEvent(new Runnable() {
            @Override
            public void run() {
            	mRenderer.forceUpdateVideoLayer = true;
            }
        });
	}
	
    /**
     * Coordinates are captured as final copies; the event runs later on the GL thread.
     */
    void queuePress(final int pid, final float x, final float y, final boolean isLeft) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                CoreLib.pressEvent(pid, x, y, isLeft);
            }
        });
    }
	
    void queueRelease(final int pid, final float x, final float y) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                CoreLib.releaseEvent(pid, x, y);
            }
        });
    }
    
    void queueMove(final int pid, final float x, final float y) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                CoreLib.moveEvent(pid, x, y);
            }
        });
    }
    
    void queueVideoPlayed(final int id) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                CoreLib.notifyVideoPlayed(id);
            }
        });
    }
    
    /**
     * Both the no-argument and the id overloads are called, in that order.
     */
    void queueVideoStopped(final int id) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                CoreLib.notifyVideoStopped();
                CoreLib.notifyVideoStopped(id);
            }
        });
    }
    
    void queueAudioStopped(final int id) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                CoreLib.notifyAudioStopped(id);
            }
        });
    }
}
