/*
 * Reports to Lua whether an app with the package name given as argument 1 is installed on the
 * device, returning true or false.
 */
package com.norvilix.corona.util;

import android.content.pm.PackageManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.norvilix.common.Log;

public class CheckAnyAppFunction implements NamedJavaFunction
{
	private String packageName = "";
	
	@Override
	public String getName() {
		return "checkAnyApp";
	}
	
	@Override
	public int invoke(LuaState L) {
		// checkString raises a Lua error when argument 1 is missing or not a string, and the field
		// is overwritten on every call.
		packageName = L.checkString(1);
		
		Log.info("CheckAnyApp", "packageName : " + packageName );
		
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		
		try {
			
			// The returned info is discarded, because only whether the lookup throws matters.
			activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			
			Log.info("CheckAnyApp", "Check Success");
			
			L.pushBoolean(true);
			
		} catch (PackageManager.NameNotFoundException e) {
			L.pushBoolean(false);
			
			Log.info("CheckAnyApp", "Check Fail");
			
		}
		
		// Exactly one boolean is pushed on either path.
		return 1;
	}
}
