/*
 * Launches the app found under a fixed package-name field if it is installed. Otherwise it opens a
 * store search for the same term with a view intent.
 */
package com.norvilix.corona.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class RedirectMarket implements NamedJavaFunction
{
	/**
	 * This value is passed to the package lookup as a package name.
	 */
	private final String packageName = "ToMoKiDS";
	private final String url = "market://search?q=ToMoKiDS";

	@Override
	public String getName() {
		return "redirectMarket";
	}
	
	@Override
	public int invoke(LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		
		try {
			
			// When no package by this name is installed, getPackageInfo throws
			// NameNotFoundException, and control moves to the market search.
			activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			
			Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
			activity.startActivity(intent);			
			
		} catch (PackageManager.NameNotFoundException e) {
			Intent i = new Intent(Intent.ACTION_VIEW);
	        Uri u = Uri.parse(url);
	        i.setData(u);
	        activity.startActivity(i);
		}
		
		// Nothing is pushed, so the Lua call returns no values.
		return 0;
	}
	
}
