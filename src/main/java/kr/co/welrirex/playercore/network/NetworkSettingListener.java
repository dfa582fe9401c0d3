package kr.co.welrirex.playercore.network;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Positive button of the network alert: opens the system's network settings.
 */
public class NetworkSettingListener implements DialogInterface.OnClickListener {
	private Activity mActivity;

	public NetworkSettingListener(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Which button was pressed is not checked; any click opens wireless settings from the held
		// activity.
		mActivity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}
}
