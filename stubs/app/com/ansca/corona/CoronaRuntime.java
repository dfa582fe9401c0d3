// Stand-in for the Corona SDK (a game engine, not rebuilt): one Lua state and the runtime thread
// that runs all Lua, off the UI thread as Corona does.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CoronaRuntime {
	private final LuaState luaState = new LuaState();
	private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> new Thread(r, "CoronaRuntime"));

	public LuaState getLuaState() {
		return luaState;
	}

	<T> Future<T> post(Callable<T> work) {
		return thread.submit(work);
	}

	void shutdown() {
		thread.shutdown();
	}
}
