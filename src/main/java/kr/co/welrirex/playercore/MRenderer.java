/*
 * Drives the player core from the GL thread: each frame it polls CoreLib and forwards requests and
 * state changes to the UI layout. Once startDocument has run, onDrawFrame handles URL and
 * app-launch requests, aspect-ratio and app-layer switches and broadcast messages. It then updates
 * and draws, collects audio and app-object operations, and compares video and app-object state
 * with last frame's snapshot. Layer updates are queued to MTopLayout while holding
 * MTopLayout.monitor, and when doSync is set the GL thread waits on that monitor. The returned
 * swap result tells the caller whether the frame was presented.
 */
package kr.co.welrirex.playercore;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MRenderer implements GLSurfaceView2.Renderer {
    public Activity mActivity;
    MTopLayout mTopLayout;
    MGLSurfaceView2 mSurfaceView;
    boolean mTriggerStart = false;
    boolean mContentStarted = false;
    float mDpiScale;
    boolean forceRedraw = false;
    /**
     * Per-frame info for each live app object, keyed by id: TypeInit adds an entry, TypeUninit
     * removes it, and CoreLib refills every entry each frame.
     */
    HashMap<Long, AppObjectInfo> mAppObjsInfo = new HashMap<Long, AppObjectInfo>();
    AppObjectOperation[] appObjOps;
    AudioPlayerOperation[] audioOps;
    boolean forceUpdateVideoLayer = false;
    long prevTime = 0;
    
    /**
     * The p-prefixed fields hold copies from the previous frame; starting true means a first
     * request to show the app layer queues nothing.
     */
    boolean pShowAppLayer = true;
    HashMap<Long, AppObjectInfo> pAppObjsInfo;
    AppObjectOperation[] pAppObjOps;
    AudioPlayerOperation[] pAudioOps;
    
    SupportInfo mSupportInfo = new SupportInfo();
    /**
     * Stays null until the first started frame, so that frame never counts as a video change.
     */
    PlayVideoInfo pPlayVideoInfo;
    PlayVideoInfo mPlayVideoInfo = new PlayVideoInfo();

    MRenderer(Activity activity, MTopLayout topLayout, MGLSurfaceView2 surfaceView, float dpiScale) {
        mTopLayout = topLayout;
        mActivity = activity;
        mSurfaceView = surfaceView;
        mDpiScale = dpiScale;
    }

    void queueStartContent(final String path) {
        // The flag is set on the GL thread, which is the only thread that reads it; once content
        // has started, further calls do nothing.
        mSurfaceView.queueEvent(new Runnable() {
            public void run() {
                if (!mContentStarted)
                    mTriggerStart = true;
            }
        });
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        CoreLib.initGlThreadJni();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Each size change refreshes content for the new pixel size and dpi scale and re-inits the
        // document; forceRedraw makes the next frame draw even if update reports no change.
        CoreLib.refreshContent(width, height, mDpiScale);
        CoreLib.initDocument();
        forceRedraw = true;
    }

    @Override
    public boolean onDrawFrame(GL10 gl, EglHelper eglHelper) {
        if (mTriggerStart) {
            // Starting here keeps startDocument on the GL thread and after a surface exists.
            CoreLib.startDocument();
            mContentStarted = true;
            mTriggerStart = false;
        }

        if (mContentStarted) {
            CoreLib.checkSupportInfo(mSupportInfo);

            if (mSupportInfo.showUrl) {
                String url = mSupportInfo.url;
                if (!url.matches("^.+:\\/\\/.*$"))
                    url = "http://" + url;
                final String passUrl = url;
                // startActivity runs on the UI thread; any failure, such as no app for the URI, is
                // logged and dropped.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = Uri.parse(passUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            mActivity.startActivity(intent);
                        } catch (Exception e) {
                            Log.e("Player4UX", "Couldn't open URL: " + passUrl + ". " + e.getMessage());
                        }
                    }
                });
            }

            if (mSupportInfo.setPreserveAspectRatio) {
                mTopLayout.queuePreserveAspectRatio(mSupportInfo.preserveAspectRatio);
            }

            if (mSupportInfo.setShowAppLayer) {
                // Only a change from the last requested value is queued to the layout.
                if (mSupportInfo.showAppLayer != pShowAppLayer) {
                    mTopLayout.queueShowAppLayer(mSupportInfo.showAppLayer);
                }
                pShowAppLayer = mSupportInfo.showAppLayer;
            }

            if (mSupportInfo.showAppLaunchUrl) {
                final String url = mSupportInfo.appLaunchUrl;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            mActivity.startActivity(intent);
                        } catch (Exception e) {
                            Log.e("Player4UX", "Couldn't open appLaunchUrl: " + url + ". " + e.getMessage());
                        }
                    }
                });
            }

            // Every pending broadcast message is drained into the layout on each frame.
            while (BroadcastMessageQueue.size() > 0) {
                String message = BroadcastMessageQueue.poll();
                mTopLayout.queueReceiveMessage(message);
            }

            boolean needRedraw = false;
            // update() reports whether content changed, and forceRedraw covers the frame after a
            // resize; with no draw, the swap below is skipped too.
            if (CoreLib.update() || forceRedraw)
                needRedraw = true;
            if (needRedraw)
                CoreLib.draw();

            boolean needUpdateAppLayer = false;
            boolean needUpdateVideoLayer = false;

            CoreLib.checkPlayVideoInfo(mPlayVideoInfo);
            // Only position, size and mode count as a video change; isSameState ignores path, id
            // and the other fields.
            if (pPlayVideoInfo != null && !pPlayVideoInfo.isSameState(mPlayVideoInfo))
                needUpdateVideoLayer = true;

            if (CoreLib.existsAudioPlayerOperations()) {
                audioOps = CoreLib.checkAudioPlayerOperations();
            } else {
                // An empty array keeps the loops and copies below the same when nothing is
                // pending.
                audioOps = new AudioPlayerOperation[0];
            }

            if (audioOps.length > 0) {
                needUpdateAppLayer = true;
            }

            if (CoreLib.existsAppObjectOperations()) {
                appObjOps = CoreLib.checkAppObjectOperations();
            } else {
                appObjOps = new AppObjectOperation[0];
            }

            for (AppObjectOperation op : appObjOps) {
                // Any operation, of any type, marks the app layer for update.
                needUpdateAppLayer = true;
                if (op.type == AppObjectOperation.TypeInit) {
                    mAppObjsInfo.put(op.id, new AppObjectInfo());
                } else if (op.type == AppObjectOperation.TypeUninit) {
                    mAppObjsInfo.remove(op.id);
                }
            }

            Iterator<Map.Entry<Long, AppObjectInfo>> it = mAppObjsInfo.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, AppObjectInfo> pairs = it.next();
                long id = pairs.getKey();
                AppObjectInfo info = pairs.getValue();
                // The info object is filled in place; a difference from last frame's copy marks
                // the app layer, while a new id has no copy and relies on its TypeInit operation
                // instead.
                CoreLib.checkAppObjectInfo(id, info);
                AppObjectInfo pInfo = pAppObjsInfo != null ? pAppObjsInfo.get(id) : null;
                if (pInfo != null && !pInfo.equals(info))
                    needUpdateAppLayer = true;
            }

            // Deep copies become the next frame's baseline; the info objects are refilled in
            // place, so keeping references would make every comparison equal.
            pAppObjOps = new AppObjectOperation[appObjOps.length];
            for (int i = 0; i < appObjOps.length; ++i) {
                pAppObjOps[i] = appObjOps[i].clone();
            }

            pAppObjsInfo = new HashMap<Long, AppObjectInfo>();
            it = mAppObjsInfo.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, AppObjectInfo> pairs = it.next();
                long id = pairs.getKey();
                AppObjectInfo info = pairs.getValue();
                pAppObjsInfo.put(id, info.clone());
            }

            pAudioOps = new AudioPlayerOperation[audioOps.length];
            for (int i = 0; i < audioOps.length; ++i) {
                pAudioOps[i] = audioOps[i].clone();
            }

            pPlayVideoInfo = new PlayVideoInfo();
            pPlayVideoInfo.set(mPlayVideoInfo);

            if (needUpdateAppLayer || forceUpdateVideoLayer) { // app objects and audio
                // wait() releases the monitor, and the UI side must hold it to notify, so that
                // notify cannot come between queuing and waiting; an interrupt simply ends the
                // wait.
                synchronized (MTopLayout.monitor) {
                    mTopLayout.queueUpdateAppLayer(audioOps, appObjOps, mAppObjsInfo);
                    if (MTopLayout.doSync) {
                        try {
                            MTopLayout.monitor.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }

            boolean swapSuccess = true;
            // With no draw, nothing is presented and the frame reports success.
            if (needRedraw)
                swapSuccess = eglHelper.swap();
            
            // A forced update also triggered the app-layer update above; clearing it here makes
            // both one-shot, while mForceVideoStop repeats every frame while it is set.
            if (needUpdateVideoLayer || forceUpdateVideoLayer || mTopLayout.mForceVideoStop) { // video layer
                synchronized (MTopLayout.monitor) {
                    forceUpdateVideoLayer = false;
                    mTopLayout.queueUpdateVideoLayer(mPlayVideoInfo);
                    if (MTopLayout.doSync) {
                        try {
                            MTopLayout.monitor.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }

            forceRedraw = false;
            return swapSuccess;
        }

        // Before the start, frames neither draw nor swap, and they report success.
        return true;
    }
}
