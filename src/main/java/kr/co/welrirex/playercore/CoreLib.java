/*
 * Declares the Java side of the native player core: its lifecycle, content loading, touch input,
 * and the audio, video and app-object events exchanged with it. A static block loads the native
 * libraries once, in the listed order, when the class is first used. Every native method below
 * therefore has its implementation before any of them can run.
 */
package kr.co.welrirex.playercore;

import android.util.Log;

public class CoreLib {
	static {
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("ntv_curl");
		System.loadLibrary("ntv_mozjs185");
		System.loadLibrary("ntv_core_external");
		System.loadLibrary("ntv_gl2jni");
		
		Log.e("player4ux", "Core Ver = " + BuildStr.coreVer);
		Log.e("player4ux", "Android Ver = " + BuildStr.androidVer);
	}
	
	public static native void init();
	public static native void draw();
	static public native void setIsTegra(boolean isTegra);

	public static native void pause();
	public static native void resume();
	public static native void uninit();
	
	public static native void initGlThreadJni();
	
	public static native String loadContent(String filePath, int offsetLeft, int offsetBottom);
	/**
	 * Void methods that take a ContentInfo, SupportInfo, PlayVideoInfo or AppObjectInfo hand a
	 * Java object to native code, which returns its results through that object.
	 */
	public static native void getContentInfo(ContentInfo src);
	public static native void refreshContent(int width, int height, float devicePixelRatio);
	
	public static native void moveEvent(int pointId, float x, float y);
	
	public static native void pressEvent(int pointId, float x, float y, boolean isRealEvent);
	public static native void releaseEvent(int pointId, float x, float y);
	
	public static native void checkSupportInfo(SupportInfo dst);
	
	public static native void checkPlayVideoInfo(PlayVideoInfo dst);
	
	public static native void notifyVideoPlayed(int id);
	public static native void notifyVideoStopped(int id);
	public static native void notifyVideoStopped();
	public static native void notifyAudioPlayed(int id);
	public static native void notifyAudioStopped(int id);
	public static native void notifyAudioPaused(int id);
	public static native void notifyAudioResumed(int id);
	/**
	 * AudioManager reads this per-id volume each time it starts an id-keyed sound.
	 */
	public static native float getAudioVolume(int id);
	
	
	public static native void initDocument();
	public static native void startDocument();
	public static native void uninitDocument();
	
	/**
	 * Each exists method returns a boolean, while the check methods below return the operations
	 * themselves as arrays of AudioPlayerOperation or AppObjectOperation.
	 */
	public static native boolean existsAudioPlayerOperations();
	public static native boolean existsAppObjectOperations();
	
	public static native boolean update();
	public static native AudioPlayerOperation[] checkAudioPlayerOperations();
	public static native AppObjectOperation[] checkAppObjectOperations();
	public static native void checkAppObjectInfo(long id, AppObjectInfo dst);
	
}
