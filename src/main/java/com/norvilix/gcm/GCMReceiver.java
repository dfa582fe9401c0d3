package com.norvilix.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * @file GCMReceiver.java
 * @brief GCMReceiver Receive Notification And run Class
 */
public class GCMReceiver extends BroadcastReceiver {
	
	public String Tag = "norvilix";

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The wake lock is acquired inside this call before the service starts, and the service
		// releases it.
		GCMService.runIntentInService(context, intent);
		setResult(Activity.RESULT_OK, null, null);
	}
}
