/*
 * Opens the URL given as Lua argument 1 with an ACTION_VIEW intent, leaving Android to pick the
 * app that handles its scheme.
 */
package com.norvilix.corona.util;

import android.content.Intent;
import android.net.Uri;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class RedirectURLFunction implements NamedJavaFunction
{
	@Override
	public String getName() {
		return "redirectURL";
	}
	
	@Override
	public int invoke(LuaState L) {
		// A missing or non-string argument raises a Lua error before any intent is built.
		String url = L.checkString(1);
		
		Intent i = new Intent(Intent.ACTION_VIEW);
        Uri u = Uri.parse(url);
        i.setData(u);
        CoronaEnvironment.getCoronaActivity().startActivity(i);
		
		return 0;
	}
	
}
