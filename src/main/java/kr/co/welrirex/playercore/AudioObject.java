/*
 * AudioManager's record of one sound, its player and saved playing state.
 */
package kr.co.welrirex.playercore;

class AudioObject {
	String path;
	int id;
	MAudioMediaPlayer player;
	boolean repeat;
	boolean isPlaying;
}
