/*
 * Shows a push message as a dialog in its own activity, using the `alert` extra (or a default
 * text) and a `flag` extra that marks the app as backgrounded. The positive button relaunches the
 * Corona activity with a nested `notification` bundle built from the push extras. Both buttons
 * cancel every notification of the app and finish this activity; the negative button also finishes
 * the Corona activity when `flag` was true.
 */
package com.norvilix.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.norvilix.common.Log;

/**
 * @file ShowGCMMessage.java
 * @brief PopUp Activity
 */
public class ShowGCMMessage extends Activity {

    /**
     * Copied from the `flag` extra in `onCreate`; defaults to false when the extra is absent.
     */
    private boolean isBackGround = false;

    /**
	* @fn	onCreate
	* @brief		GCMService Creator
	* @param Bundle		Intent Application State
	*/
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.info("GCMCheck", "Starting ShowGCMMessage:onCreate");

        // Title removal must be requested before any content is set, so it runs before the dialog
        // is built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();		                              
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
        
        Bundle bun = getIntent().getExtras();
                     
        String alert = bun.getString("alert");
        
        isBackGround = bun.getBoolean("flag");
        Log.info("GCMCheck", "Starting ShowGCMMessage:onCreate - "+ isBackGround);
        
        // A missing or empty `alert` extra is replaced by a fixed default message so the dialog
        // never shows blank text.
        if(alert == null || alert.length() == 0 ) {
        	alert = "새로운 소식 도착"; // default
        }
        
        AlertDialog.Builder messageAlert = new AlertDialog.Builder(this);

		messageAlert.setTitle(getApplicationInfo().labelRes);
		messageAlert.setMessage(alert);
		messageAlert.setPositiveButton("보기", 
			new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Builds extras shaped as `notification` → {type "remote", name
					// "notification", applicationState "inactive", fromshowmessage "yes", alert,
					// sound, custom}; absent alert or sound become empty strings, so the receiving
					// activity gets non-null values.
					Intent intent = new Intent().setClassName(getPackageName(),CoronaActivity.class.getName());

					Bundle pushExtra = getIntent().getExtras();
					Bundle extrasBdl = new Bundle();
					Bundle notificationBdl = new Bundle();
					notificationBdl.putString("type", "remote");
					notificationBdl.putString("name", "notification");
					notificationBdl.putString("applicationState", "inactive");
					notificationBdl.putString("fromshowmessage", "yes");
				
					String alert = "";
					if(pushExtra.getString("alert") != null) {
						alert = pushExtra.getString("alert");
					}
						
					notificationBdl.putString("alert",alert);
				
					String sound = "";
					if(pushExtra.getString("sound") != null) {
						sound = pushExtra.getString("sound");
					}
						
					notificationBdl.putString("sound",sound);
				
					Bundle notification_customBdl = pushExtra.getBundle("custom");
						
					//custom값이 null일 경우, 빈 값을 넣어줌.
					if (notification_customBdl == null) {
						notification_customBdl = new Bundle();
					}
					// `custom` is always present: the push's own bundle when given, an empty
					// bundle otherwise.
					notificationBdl.putBundle("custom", notification_customBdl);
						
					extrasBdl.putBundle("notification", notificationBdl);
					intent.putExtras(extrasBdl);

					startActivity(intent);
					    
					// `cancelAll` removes every notification this app has posted, not only the one
					// that led here.
					NotificationManager notifiyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					
					notifiyMgr.cancelAll();
					ShowGCMMessage.this.finish();
				}
			});
			messageAlert.setNegativeButton("닫기", 
			new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					

					NotificationManager notifiyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notifiyMgr.cancelAll();
					
					// When the dialog was opened for a backgrounded app, closing it also finishes
					// the Corona activity, if one is registered.
					if(isBackGround) {
						// background state: finish the Corona activity too
						Activity act = CoronaEnvironment.getCoronaActivity();
						if(act != null)	 {
							act.finish();
						}
					}
					
					ShowGCMMessage.this.finish();
				}
			});
						
			messageAlert.show();
		}
}
