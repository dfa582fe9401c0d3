/*
 * Plays one content package. It reads the content path and embed flag from the launching Intent
 * and loads document.st into CoreLib. It fixes the screen orientation from the content's own
 * setting, then hands the content to an MTopLayout that fills the screen. Lifecycle events are
 * forwarded to the layout, and the engine is torn down when the activity is destroyed.
 */
package com.norvilix.corona.viewer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import kr.co.welrirex.playercore.ContentInfo;
import kr.co.welrirex.playercore.CoreLib;
import kr.co.welrirex.playercore.MTopLayout;

/**
 * The content player screen opened by Viewer.play: loads the content document into the engine and
 * shows it in an MTopLayout.
 */
public class Player4UxActivity extends Activity {

	private MTopLayout mTopLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String contentsPath = getIntent().getStringExtra("contents_path");
		boolean isEmbed = getIntent().getBooleanExtra("is_embed", false);

		// CoreLib must be initialized before loadContent and getContentInfo. onDestroy undoes
		// these steps in reverse: the document first, then the library.
		CoreLib.init();
		// the same content dir MTopLayout.startContent uses
		String contentDir = isEmbed ? getFilesDir().getAbsolutePath() : contentsPath;
		CoreLib.loadContent(contentDir + "/document.st", 0, 0);

		ContentInfo contentInfo = new ContentInfo();
		CoreLib.getContentInfo(contentInfo);
		// Orientation is requested from the content info before the layout is built. Content that
		// declares neither horizontal nor vertical follows the sensor.
		if (contentInfo.orientation == ContentInfo.OrientationHorizontal) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (contentInfo.orientation == ContentInfo.OrientationVertical) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		mTopLayout = new MTopLayout(this, true, false);
		mTopLayout.setContentInfo(contentInfo);
		setContentView(mTopLayout);
		mTopLayout.startContent(contentsPath, isEmbed);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mTopLayout.onResume();
	}

	@Override
	protected void onPause() {
		// The layout pauses before super.onPause and resumes after super.onResume, so it runs only
		// inside the activity's resumed span.
		mTopLayout.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mTopLayout.onDestroy();
		CoreLib.uninitDocument();
		CoreLib.uninit();
		// Set on the way out, after the engine has been released.
		Viewer.isFromPlayer = true;
		super.onDestroy();
	}
}
