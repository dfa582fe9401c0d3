/*
 * Content dimensions plus an orientation taken from the three constants, passed to
 * CoreLib.getContentInfo.
 */
package kr.co.welrirex.playercore;

public class ContentInfo {
	public static final int OrientationHorizontal = 0;
	public static final int OrientationVertical = 1;
	public static final int OrientationAdaptive = 2;
	
	int width;
	int height;
	
	public int orientation;
}
