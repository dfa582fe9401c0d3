/*
 * Shows a network-failure notice dialog on the activity it was built with, but only when that
 * activity's class is at the top of the running task and the activity is not finishing. A select
 * alert has fixed text with settings and cancel buttons, and a confirm alert shows the given
 * message with one OK button.
 */
package kr.co.welrirex.playercore.network;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class NetworkAlertRunnable implements Runnable {

	private Activity mParent;
	private int mAlertType;
	String mMessage;
	String activityClassName;
	int icon;

	public NetworkAlertRunnable(Activity activity, int alertType, String msg,
			int icon) {
		mParent = activity;
		mAlertType = alertType;
		mMessage = msg;
		// The class name is taken now so that run() can compare it with the top activity later.
		activityClassName = activity.getClass().getName();
		this.icon = icon;
	}

	@Override
	public void run() {

		ActivityManager am = (ActivityManager) mParent.getBaseContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningTasks(1) asks for one task, so get(0) is the most recent one, and its top
		// activity is the one compared.
		String className = am.getRunningTasks(1).get(0).topActivity
				.getClassName();
		if (className.contentEquals(activityClassName)) {
			// The select alert ignores mMessage, and any type other than the two constants shows
			// nothing.
			if (mAlertType == NetworkExceptionProcessor.ALERT_TYPE_SELECT) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mParent);
				alert.setIcon(icon);
				alert.setTitle("알림");
				alert.setMessage("네트워크 연결에 실패하였습니다.");

				alert.setPositiveButton("네트워크 설정",
						new NetworkSettingListener(mParent));
				alert.setNegativeButton("취소",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				// Not cancelable, so the back key cannot close it and the user must press a
				// button.
				alert.setCancelable(false);
				if (!mParent.isFinishing()) {
					alert.show();
				}
			} else if (mAlertType == NetworkExceptionProcessor.ALERT_TYPE_CONFIRM) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mParent);
				alert.setIcon(icon);
				alert.setTitle("알림");
				alert.setMessage(mMessage);
				alert.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				alert.setCancelable(false);
				if (!mParent.isFinishing()) {
					alert.show();
				}
			}
		}
	}

}
