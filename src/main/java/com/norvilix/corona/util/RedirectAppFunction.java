package com.norvilix.corona.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.norvilix.common.Log;

/**
 * Lua function redirectApp(packageName, marketURL): launches the package if installed, else opens
 * marketURL. Both arguments are required even when the app exists.
 */
public class RedirectAppFunction implements NamedJavaFunction
{
	private String packageName;
	private String marketURL;
	
	@Override
	public String getName() {
		return "redirectApp";
	}
	
	@Override
	public int invoke(LuaState L) {
		packageName = L.checkString(1);
		marketURL = L.checkString(2);
		
		Log.info("RedirectApp", "packageName : " + packageName );
		Log.info("RedirectApp", "marketURL : " + marketURL );
		
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		
		try {
			
			// A missing package throws and falls through to the market URL.
			activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			
			Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
			// A package with no launcher activity has no launch intent and falls back to the market URL.
			if (intent == null) throw new PackageManager.NameNotFoundException(packageName);
			activity.startActivity(intent);			
			
		} catch (PackageManager.NameNotFoundException e) {
			Intent i = new Intent(Intent.ACTION_VIEW);
	        Uri u = Uri.parse(marketURL);
	        i.setData(u);
	        activity.startActivity(i);
		}
		
		// Nothing is pushed, so the Lua call returns no values.
		return 0;
	}
	
}
