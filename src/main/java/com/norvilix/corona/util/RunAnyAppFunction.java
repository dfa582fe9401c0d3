/*
 * Launches an installed app whose package name is Lua argument 1. If that package is missing or
 * has no launch intent, it instead opens the URL in argument 2 with a view intent.
 */
package com.norvilix.corona.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class RunAnyAppFunction implements NamedJavaFunction
{
	private String packageName = "";
	private String url = "";
	
	@Override
	public String getName() {
		return "runAnyApp";
	}
	
	@Override
	public int invoke(LuaState L) {
		packageName = L.checkString(1);
		
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		
		try {
			
			activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			
			Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
			// Throwing here sends a package without a launcher activity down the same URL fallback
			// as an uninstalled one.
			if (intent == null) throw new PackageManager.NameNotFoundException(packageName);
			activity.startActivity(intent);			
			
		} catch (PackageManager.NameNotFoundException e) {
			// Argument 2 is read only on the fallback path, so Lua may omit it when the app is
			// installed. If it is missing here, checkString raises a Lua error.
			url = L.checkString(2);
			
			Intent i = new Intent(Intent.ACTION_VIEW);
	        Uri u = Uri.parse(url);
	        i.setData(u);
	        activity.startActivity(i);
		}
		
		// Nothing is pushed, so the call returns no values.
		return 0;
	}
	
}
