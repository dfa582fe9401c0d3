/*
 * A runtime listener that, when the Corona runtime loads, registers eight Java functions into a
 * global Lua table named Utils. The other lifecycle callbacks do nothing.
 */
package com.norvilix.corona.util;

import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class Utils implements CoronaRuntimeListener
{	
	public Utils() { }

	@Override
	public void onLoaded(CoronaRuntime runtime)
	{		
		LuaState L = runtime.getLuaState();
		// Each getName value becomes a key of the table, so Lua calls, for example, Utils.unzip or
		// Utils.checkAnyApp.
		NamedJavaFunction[] functions = {
				new UnzipFunction(),
				new RedirectAppFunction(),
				new KakaolinkFunction(),
				new RedirectURLFunction(),
				new RedirectMarket(),
				new ReviewMarket(),
				new RunAnyAppFunction(),
				new CheckAnyAppFunction(),
		};
		
		L.register("Utils", functions);
		// register leaves the module table on the Lua stack, and popping it keeps the stack
		// balanced.
		L.pop(1);
	}
	
	@Override
	public void onStarted(CoronaRuntime runtime)
	{
		
	}

	@Override
	public void onSuspended(CoronaRuntime runtime)
	{
		
	}

	@Override
	public void onResumed(CoronaRuntime runtime)
	{
		
	}

	@Override
	public void onExiting(CoronaRuntime runtime)
	{
		
	}
}
