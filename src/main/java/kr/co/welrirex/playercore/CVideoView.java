/*
 * A VideoView that records the video's pixel size once its MediaPlayer is prepared, and still
 * passes the prepared event on to any listener set through setOnPreparedListener. Both sizes read
 * 0 until then.
 */
package kr.co.welrirex.playercore;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

/**
 * VideoView that also answers the size of the video it plays; 0 until the video is prepared.
 */
public class CVideoView extends VideoView {
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;

	public CVideoView(Context context) {
		super(context);
		// This wrapper is the only prepared listener VideoView ever holds. It stores the size
		// first, then calls the caller's listener.
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(mp);
				}
			}
		});
	}

	/**
	 * Stores the caller's listener instead of replacing the size-recording one. Passing null only
	 * stops the forwarding.
	 */
	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}
}
