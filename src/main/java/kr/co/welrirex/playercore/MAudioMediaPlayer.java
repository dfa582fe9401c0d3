package kr.co.welrirex.playercore;

import android.media.MediaPlayer;

/**
 * MediaPlayer that carries the id AudioManager keys it by.
 */
public class MAudioMediaPlayer extends MediaPlayer {
	private int mId;

	/**
	 * The id is 0 until set.
	 */
	public void setId(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}
}
