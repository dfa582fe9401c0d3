/*
 * Hosts the GL surface and moves input, media notifications and capture requests onto the GL
 * thread. The constructor requests an OpenGL ES 2.0 context, attaches an MRenderer and renders
 * continuously, so the renderer's onDrawFrame keeps running. Each queue method wraps its work in a
 * Runnable given to queueEvent. CoreLib calls and writes to renderer fields therefore run on the
 * GL thread between frames, not on the UI thread that calls them. Screen capture also reads back
 * pixels there, then posts the saved file's path back to the UI thread.
 */
package kr.co.welrirex.playercore;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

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
		// The context must be an Activity, or this cast throws ClassCastException.
		mActivity = (Activity)context;
		mDpiScale= dpiScale;
		
		setEGLContextClientVersion(2);
        mRenderer = new MRenderer(mActivity, mTopLayout, this, mDpiScale);
        setRenderer(mRenderer);
        // Continuous mode makes the renderer poll CoreLib every frame, even when there is no
        // input.
        setRenderMode(RENDERMODE_CONTINUOUSLY);
	}
	
	/**
	 * Start is deferred: the renderer sets a flag on the GL thread, and its next frame calls
	 * startDocument.
	 */
	void startContent(String path) {
		mRenderer.queueStartContent(path);
	}
	
	void queueTriggerUpdateVideoLayer() {
	    queueEvent(new Runnable() {
            @Override
            public void run() {
            	// The next onDrawFrame reads this flag, pushes both layer updates even if nothing
            	// changed, then clears it.
            	mRenderer.forceUpdateVideoLayer = true;
            }
        });
	}
	
    /**
     * pid, x, y and isLeft reach CoreLib unchanged, in the order they were queued; release and
     * move below work the same way.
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

    /**
     * Reads the frame on the GL thread, saves it as a PNG file and hands the file name to the
     * listener on the UI thread.
     */
    void queueScreenCapture(final MTopLayout.OnCaptureListener listener) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                int width = getWidth();
                int height = getHeight();
                CoreLib.draw(); // the back buffer is undefined after the last swap
                // Four bytes per RGBA pixel; for example, 1080x1920 needs 1080*1920*4 = 8,294,400
                // bytes.
                ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // copyPixelsFromBuffer expects the bitmap's own memory layout, which for ARGB_8888
                // is R, G, B, A, so the GL_RGBA bytes need no channel swap.
                frame.copyPixelsFromBuffer(pixels);
                // GL rows run bottom-up
                Matrix flip = new Matrix();
                flip.preScale(1, -1);
                // The -1 y scale mirrors the rows, and createBitmap returns a new bitmap with the
                // top row first.
                Bitmap image = Bitmap.createBitmap(frame, 0, 0, width, height, flip, false);
                // The timestamp keeps captures from overwriting each other, unless two land in the
                // same millisecond.
                final File file = new File(mActivity.getFilesDir(), "capture_" + System.currentTimeMillis() + ".png");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (IOException e) {
                    Log.e("Player4UX", "Couldn't save capture: " + e.getMessage());
                    // If writing fails, the listener is never called.
                    return;
                }
                // The callback is posted because this code runs on the GL thread and listeners
                // expect the UI thread.
                if (listener != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCapture(file.getAbsolutePath());
                        }
                    });
                }
            }
        });
    }
}
