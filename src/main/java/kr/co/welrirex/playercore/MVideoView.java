/*
 * Video view that plays content for MTopLayout and reports back to it. On an error it shows an
 * alert and calls notifyVideoError; on completion it hides the controller and calls stopVideo. A
 * MediaController anchored to the layout shows or hides on touch, but only while controls are
 * enabled.
 */
package kr.co.welrirex.playercore;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.widget.MediaController;

public class MVideoView extends CVideoView {
	MediaController mMediaController;
	Context mContext;
	boolean mShowControls = false;
	String mPath;
	MTopLayout mLayout;

	public MVideoView(Context context, MTopLayout layout) {
		super(context);

		mContext = context;
		mLayout = layout;

		mShowControls = false;
		setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				new AlertDialog.Builder(mContext)
			    .setTitle("Error")
			    .setMessage("Could not play video")
			    .setPositiveButton("OK", null).show();
				
				mLayout.notifyVideoError();
				return true;
			}
		});
		setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mMediaController != null) {
					mMediaController.hide();
				}
				mLayout.stopVideo();
			}
		});

		mMediaController = new MediaController(mContext);
		mMediaController.setMediaPlayer(this);
		mMediaController.setEnabled(true);
		mMediaController.setAnchorView(mLayout);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// With a default of 0, getDefaultSize returns the spec size for EXACTLY and AT_MOST and 0
		// for UNSPECIFIED, so the view fills its given area rather than keeping the video's aspect
		// ratio.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);

		setMeasuredDimension(width, height);
	}

	public void onDestroy() {
	}

	public void hideController() {
		if (mMediaController != null) {
			mMediaController.hide();
		}
	}

	public void setShowControls(boolean showControls) {
		mShowControls = showControls;
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (mShowControls) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && mMediaController != null) {
				if (mMediaController.isShowing())
					mMediaController.hide();
				else
					mMediaController.show();
			}
		}
		// Returning false leaves the event unconsumed, so only each gesture's ACTION_DOWN reaches
		// here, which is all the toggle needs.
		return false;
	}

	public void onPause() {
		mLayout.stopVideo();
	}

	@Override
	public void setVideoPath(String path) {
		super.setVideoPath(path);

		mPath = path;
	}

	public boolean isAboutToComplete() {
		// True in the last 300 ms of playback; for example, duration 10000 at position 9800 leaves
		// 200, which gives true.
		return isPlaying() && getDuration() - getCurrentPosition() < 300;
	}
}
