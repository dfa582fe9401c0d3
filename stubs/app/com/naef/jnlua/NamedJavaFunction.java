// Replacement for JNLua (not served by a registry): a Java function registered under a name.
package com.naef.jnlua;

public interface NamedJavaFunction {
	String getName();

	/** Reads the call's arguments from luaState and returns how many pushed values go back to Lua. */
	int invoke(LuaState luaState);
}
