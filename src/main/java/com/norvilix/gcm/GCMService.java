/*
 * Handles push messages handed over by the broadcast receiver: `runIntentInService` takes a shared
 * partial wake lock and routes the intent here, and `onHandleIntent` releases that lock when done.
 * A RECEIVE message is shown only when some running task's top activity is the Corona activity; it
 * vibrates and posts one notification. That notification is big-picture or big-text depending on
 * whether an image downloads, and opens an app, a store page, a web link or the Corona activity
 * depending on the `URL` extra. Every notification uses the same id, so a new message replaces the
 * previous one.
 */
package com.norvilix.gcm;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.ansca.corona.CoronaActivity;
import com.norvilix.common.Log;
import com.norvilix.tomokidscocomenglish.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * @file GCMService.java
 * @brief GCM Service Class.
 */
public class GCMService extends IntentService {

	/**
	 * Every connected state maps to the same value, 1, so callers of `checkNetworkState` can only
	 * tell connected from disconnected.
	 */
	private static final int NETWORK_DISCONNECTED = 0;
	private static final int NETWORK_CONNECTED_3G = 1;
	private static final int NETWORK_CONNECTED_WIFI = 1;
	private static final int NETWORK_CONNECTED_ETC = 1;
	
	private static final int BIG_TEXT_STYLE = 1;
	private static final int BIG_PICTURE_STYLE = 2;
	
	/**
	 * Class object used as the monitor guarding creation and release of the process-wide wake lock
	 * shared by all intents.
	 */
	private static final Object LOCK = GCMService.class;
	private static PowerManager.WakeLock sWakeLock;
	private String Tag = "GCMService";

	/**
	* @fn	GCMService
	* @brief		Default Constructor
	*/
	public GCMService() {
		super("");
		Log.info("GCMCheck", "Starting GCMService:GCMService Default");
	}

	/**
	* @fn	GCMService
	* @brief		Constructor
	*/
	public GCMService(String name) {
		super(name);
		Log.info("GCMCheck", "Starting GCMService:GCMService Not Default");
	}

	/**
	* @fn	runIntentInService
	* @brief		Run When GCMReceiveRunService
	* @param Context		Coronactivity Context
	* @param Intent			Received Nofitication Intent
	*/
	static void runIntentInService(Context context, Intent intent) {
		Log.info("GCMCheck", "Starting runIntentInService");

		// The wake lock is created once, lazily, and reused; each call acquires it once, and
		// `onHandleIntent` releases it once per handled intent.
		synchronized (LOCK) {
			if (sWakeLock == null) {
				sWakeLock = ((PowerManager)context.getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my_wakelock");
			}
		}
		sWakeLock.acquire();

		// Retargets the incoming broadcast intent at this service, keeping its action and extras,
		// so `onHandleIntent` sees the same action string.
		intent.setClassName(context, GCMService.class.getName());
		context.startService(intent);
	}

	/**
	* @fn	onHandleIntent
	* @brief		Filtering Not Reuest
	* @param Intent			Received Nofitication Intent
	*/
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.info("GCMCheck", "Starting GCMService:onHandleIntent");

		try {
			String action = intent.getAction();
			Log.info(Tag,"[onHandleIntent] action : " +  action);
			
			// registration intents are ignored
			if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {		
				
			} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
				onMessage(intent);
			} 
		} finally {
			// Released in `finally` so the acquire made in `runIntentInService` is balanced even
			// when handling an intent throws.
			synchronized (LOCK) {
				sWakeLock.release();
			}
		}
	}

	/**
	* @fn	onMessage
	* @brief		First Except Processed
	* @param Intent		Notification Received Data(msg,packagename,url)
	*/
	public void onMessage(Intent intent) {
		Log.info("GCMCheck", "Starting GCMService:OnMessage");
		
		String nowAPP = "";
		int index = -1;
		
		// Now Launched Activity Check
		try {
			ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
	    	// Scans up to 100 running tasks, stopping at the first whose top activity is
	    	// `com.ansca.corona.CoronaActivity`; `index` stays -1 when none matches or when the
	    	// lookup throws.
	    	List< RunningTaskInfo > info = am.getRunningTasks(100);
	    	ActivityManager.RunningTaskInfo taskinfo = info.get(0);
	    	
	    	for(int i=0;i<info.size();i++ ) {
	    		RunningTaskInfo e = info.get(i);
				String temp = e.topActivity.getClassName();
				if(temp.equals("com.ansca.corona.CoronaActivity")) {
					nowAPP = temp;
					index = i;
					Log.info("GCMCheck", "Starting GCMService:Name : " + nowAPP);
					break;
				} 
			}
		} catch(Exception e) {
			nowAPP = "";
			Log.info("GCMCheck", "Starting GCMService:getName Failed");
			e.printStackTrace();
		}
		
		Log.info("GCMCheck", "AppName : "+nowAPP+" PackageName : "+getPackageName());
		
		// Only a visible Corona activity triggers the vibrate and notification; otherwise the
		// message is logged and dropped.
		if(index!=-1) {
			// running
			Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(1000);
			
			final String msg = intent.getStringExtra("alert");
			String bigPictureURL = intent.getStringExtra("pictureURL");
			final String packagename = intent.getStringExtra("URL");
			
			if(bigPictureURL != null) {
				bigPictureURL = bigPictureURL.replace("http://", "");
				bigPictureURL = bigPictureURL.startsWith("https://") ? bigPictureURL : "http://" + bigPictureURL;
			}

			Log.info("GCMCheck", "Starting GCMService:NewIntent - "+index);
			Log.info("GCMCheck", "msg : "+msg);
			Log.info("GCMCheck", "bigPictureURL : "+bigPictureURL);
			Log.info("GCMCheck", "packagename : "+packagename);

			// service Running
			showNotify(msg, bigPictureURL,packagename);

		} else {	
			Log.info("GCMCheck", "Starting GCMService:OtherSide");
			// Message Pass(Not Action)
		}
		
		Log.info("GCMCheck", "-----------------------------------------");
	}
	
	public void showNotify(String msg, String bigPictureURL,String url) {		

		Bitmap remote_picture = null;
		// Fixed id, so each `notify` call replaces the notification posted before it rather than
		// adding another.
		int mNotificationId = -65535;
		NotificationCompat.Builder mBuilder;
		
		int Style = BIG_TEXT_STYLE;
		
		// The image is fetched synchronously on the service's worker thread; big-picture style is
		// chosen only if the fetch completes and `checkNetworkState` then reports a connection,
		// and any IOException falls back to big text.
		if(bigPictureURL != null) {
			// you have url!!
			
			try {
				InputStream picture = (InputStream) new URL(bigPictureURL).getContent();
				remote_picture = BitmapFactory.decodeStream(picture);
				picture.close();
				
				if(checkNetworkState(getBaseContext()) == NETWORK_DISCONNECTED) {
					Log.info("GCMCheck", "big picture>> network disconnected");
					Style = BIG_TEXT_STYLE;
				} else {
					Log.info("GCMCheck", "big picture >> network connected");
					Style = BIG_PICTURE_STYLE;
				}
				
			} catch (IOException e) {
				// picture URL wrong!!
				Log.info("GCMCheck", "big picture>> picture url error!");
				e.printStackTrace();
				Style = BIG_TEXT_STYLE;
			}			
			
		} else {
			// you don't have url
			Log.info("GCMCheck", "bigText!!!!");	
			Style = BIG_TEXT_STYLE;
		}
		
		PendingIntent contentIntent = null;
		
		if(url != null) {
			// you have package name
			Log.info("GCMCheck", "url ok!!!!");
	
			if(url.contains("com.norvilix")) {
				// check package app!
				PackageManager packageManager = getBaseContext().getPackageManager();

				try {
					Log.info("GCMCheck", "package app exist");
					packageManager.getPackageInfo(url, PackageManager.GET_ACTIVITIES);
					
					Intent packageappIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(url);
					contentIntent = PendingIntent.getActivity(getBaseContext(), 0,	packageappIntent, 0);
					
				} catch (NameNotFoundException e) {
					Log.info("GCMCheck", "package app exist x");
					String url_market = "market://details?id=" + url;
					Intent packageappIntent = new Intent("android.intent.action.VIEW", Uri.parse(url_market));
					contentIntent = PendingIntent.getActivity(getBaseContext(), 0,	packageappIntent, 0);
				}
				
			} else {
				Log.info("GCMCheck", "url link go!");
				url = url.replace("http://", "");
				String link_url = url.startsWith("https://") ? url : "http://" + url;
				Intent packageappIntent = new Intent("android.intent.action.VIEW", Uri.parse(link_url));
				contentIntent = PendingIntent.getActivity(getBaseContext(), 0,	packageappIntent, 0);
			}
			
		} else {
			
			Log.info("GCMCheck", "url x!!!!");
			
			// With no `URL` extra, tapping opens the Corona activity with a `KILL_APP` extra set
			// to true.
			contentIntent = PendingIntent.getActivity(this, 0,
					new Intent().setClassName(this.getPackageName(), CoronaActivity.class.getName())
					.putExtra("KILL_APP", true),0);
		}

		// Both branches build the same title, text, tap intent and auto-cancel; only the expanded
		// style differs.
		if(Style == BIG_PICTURE_STYLE) {	
			// bigPicture
			Log.info("GCMCheck", "Style : "+Style);
			
			NotificationCompat.BigPictureStyle notiStyle_bigpicture = new NotificationCompat.BigPictureStyle();
			notiStyle_bigpicture.bigPicture(remote_picture);
			notiStyle_bigpicture.setBigContentTitle(getResources().getString(R.string.app_name));
			notiStyle_bigpicture.setSummaryText(msg);
			
			mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(getResources().getString(R.string.app_name))
					.setContentText(msg)
					.setContentIntent(contentIntent)
					.setTicker(getResources().getString(R.string.app_name))
					.setAutoCancel(true)
					.setStyle(notiStyle_bigpicture);
		} else {
			// bigText	
			Log.info("GCMCheck", "Style : "+Style);
			
			NotificationCompat.BigTextStyle notiStyle_bigtext = new NotificationCompat.BigTextStyle();
			notiStyle_bigtext.bigText(msg);
			notiStyle_bigtext.setBigContentTitle(getResources().getString(R.string.app_name));
			
			mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(getResources().getString(R.string.app_name))
					.setContentText(msg)
					.setContentIntent(contentIntent)
					.setTicker(getResources().getString(R.string.app_name))
					.setAutoCancel(true)
					.setStyle(notiStyle_bigtext);
		}
		
		NotificationManager mNotifyMgr =
		        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotifyMgr.notify(mNotificationId, mBuilder.build());
	}
	
	public static int checkNetworkState(Context mCtx){
		ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();
		int type = NETWORK_DISCONNECTED;
		
		if(info != null ) {
			if(info.isConnected()) {

				// Only reached for a connected network; mobile, Wi-Fi and any other type each
				// yield the connected value, while a null or unconnected network yields 0.
				switch(info.getType()) {
				case ConnectivityManager.TYPE_MOBILE:	//NETWORK_CONNECTED(3G or EDGE)
					type = NETWORK_CONNECTED_3G;
					break;
				case ConnectivityManager.TYPE_WIFI:		//NETWORK_CONNECTED_WIFI
					type = NETWORK_CONNECTED_WIFI;
					break;
				default:								//Others.
					type = NETWORK_CONNECTED_ETC;
					break;
				}
			}else {										//NETWORK_DISCONNECTED==Network disconnected
				type = NETWORK_DISCONNECTED;
			}
		}else {											//NETWORK_DISCONNECTED==Network disconnected
			type = NETWORK_DISCONNECTED;
		}
		return type;
	}
}
