// Stand-in for the Corona SDK (a game engine, not rebuilt): the game's activity. On create it gives
// every registered listener onLoaded, then onStarted, then runs the game's Lua script (the file
// named by the launch intent's "script" extra) on the runtime thread; pause, resume after a pause
// and destroy give onSuspended, onResumed and onExiting.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;
import java.util.function.Consumer;

public class CoronaActivity extends Activity {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CoronaRuntime runtime;
	private boolean suspended = false;
	private Future<Object[]> game;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.activity = this;
		runtime = new CoronaRuntime();
		final String script = getIntent().getStringExtra("script");
		game = runtime.post(() -> {
			for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) listener.onLoaded(runtime);
			for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) listener.onStarted(runtime);
			return script == null ? new Object[0] : runtime.getLuaState().runFile(script);
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		suspended = true;
		tellListeners(listener -> listener.onSuspended(runtime));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (suspended) {
			suspended = false;
			tellListeners(listener -> listener.onResumed(runtime));
		}
	}

	@Override
	protected void onDestroy() {
		tellListeners(listener -> listener.onExiting(runtime));
		runtime.shutdown();
		super.onDestroy();
	}

	private void tellListeners(Consumer<CoronaRuntimeListener> event) {
		runtime.post(() -> {
			for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) event.accept(listener);
			return null;
		});
	}

	public Handler getHandler() {
		return handler;
	}

	/** The game script's run: its results, or the Lua error it raised. */
	public Future<Object[]> getGame() {
		return game;
	}

	/** Runs a Lua chunk on the runtime thread, as the game's own code would. */
	public Future<Object[]> runLua(final String chunk) {
		return runtime.post(() -> runtime.getLuaState().run(chunk, "chunk"));
	}
}
