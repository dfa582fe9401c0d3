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
	private String tomoCustomURL;
	private String tomoMarketURL;
	
	@Override
	public String getName() {
		return "redirectApp";
	}
	
	@Override
	public int invoke(LuaState L) {
		tomoCustomURL = L.checkString(1);
		tomoMarketURL = L.checkString(2);
		
		Log.info("RedirectApp", "tomoCustomURL : " + tomoCustomURL );
		Log.info("RedirectApp", "tomoMarketURL : " + tomoMarketURL );
		
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		
		try {
			
			// The name in argument 1 is used as a package name, not a URL; a missing package
			// throws and falls through to the market URL.
			activity.getPackageManager().getPackageInfo(tomoCustomURL, PackageManager.GET_ACTIVITIES);
			
			Intent intent = activity.getPackageManager().getLaunchIntentForPackage(tomoCustomURL);
			// A package with no launcher activity has no launch intent and falls back to the market URL.
			if (intent == null) throw new PackageManager.NameNotFoundException(tomoCustomURL);
			activity.startActivity(intent);			
			
		} catch (PackageManager.NameNotFoundException e) {
			Intent i = new Intent(Intent.ACTION_VIEW);
	        Uri u = Uri.parse(tomoMarketURL);
	        i.setData(u);
	        activity.startActivity(i);
		}
		
		// Nothing is pushed, so the Lua call returns no values.
		return 0;
	}
	
}
