/*
 * Registers a Lua module named ARM when the Corona runtime loads. Its one function, check, logs
 * the call and always returns false to Lua. The other lifecycle callbacks do nothing.
 */
package com.norvilix.tstore;

import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.norvilix.common.Log;

public class ArmCheck implements CoronaRuntimeListener
{
	private class ARMCheckFunction implements NamedJavaFunction
	{

		@Override
		public int invoke(LuaState luaState)
		{
			Log.info("ARMCheck", "ARMCheckFunction called");
			luaState.pushBoolean(false);
			// The return value 1 tells Lua how many results were pushed, here the single boolean.
			return 1;
		}

		@Override
		public String getName()
		{
			return "check";
		}
	}
	
	public ArmCheck()
	{
		
	}
	
	@Override
	public void onExiting(CoronaRuntime arg0)
	{

	}

	@Override
	public void onLoaded(CoronaRuntime runtime)
	{
		LuaState luaState = runtime.getLuaState();
		
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new ARMCheckFunction()
		};
		luaState.register("ARM", luaFunctions);
		// register leaves the ARM table on the Lua stack, and popping it keeps the stack balanced
		// for the runtime.
		luaState.pop(1);
	}

	@Override
	public void onResumed(CoronaRuntime arg0)
	{

	}

	@Override
	public void onStarted(CoronaRuntime arg0)
	{

	}

	@Override
	public void onSuspended(CoronaRuntime arg0)
	{

	}

}
