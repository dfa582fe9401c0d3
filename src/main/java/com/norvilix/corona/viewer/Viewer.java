/*
 * Bridges the Corona Lua runtime and Android: once the runtime loads, Lua gets a `Viewer` table
 * whose `play` function hands content to a separate player activity. The lifecycle callbacks hold
 * the window's keep-screen-on flag while the runtime is started or resumed and clear it when
 * suspended or exiting. Each flag change is posted to the UI thread of the shared Corona activity.
 * The static `isFromPlayer` flag is read and reset on every resume.
 */
package com.norvilix.corona.viewer;

import android.app.Activity;
import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.norvilix.common.Log;
import com.norvilix.corona.download.CoronaDownloadManager;

public class Viewer implements CoronaRuntimeListener {

	private static final String TAG = "Viewer";
	/**
	 * One-shot flag shared across the process: `onResumed` logs which branch it saw and resets it
	 * to false, so a single set to true affects only the next resume.
	 */
	public static boolean isFromPlayer = false;
	
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		LuaState luaState = runtime.getLuaState();

		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new PlayFunction(),
		};
		// `register` builds a global Lua table named `Viewer` holding each function by its
		// `getName()`, so Lua calls `Viewer.play(...)`; it also leaves that table on the Lua
		// stack, hence the pop below.
		luaState.register("Viewer", luaFunctions);

		// Pop the "Viewer" table off the Lua stack.
		luaState.pop(1);
	}

	
	@Override
	public void onStarted(CoronaRuntime runtime) {
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		// Window flags are changed from inside a runnable posted to the UI thread, so the change
		// runs there rather than on the thread that invoked this callback.
		coronaActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = CoronaEnvironment.getCoronaActivity();
				Window window = activity.getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	
	@Override
	public void onSuspended(CoronaRuntime runtime) {
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		coronaActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = CoronaEnvironment.getCoronaActivity();
				Window window = activity.getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	
	@Override
	public void onResumed(CoronaRuntime runtime) {
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		coronaActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = CoronaEnvironment.getCoronaActivity();
				Window window = activity.getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
		
		// Read-and-clear: after a resume that finds the flag set, the next resume falls into the
		// else branch unless the flag is set again.
		if(isFromPlayer) {
			isFromPlayer = false;
			Log.info(TAG, "From Java -------------------------------------------------===========");
		} else {
			Log.info(TAG, "From Java False -------------------------------------------------===========");
		}
	}

	
	@Override
	public void onExiting(CoronaRuntime runtime) {
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		coronaActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = CoronaEnvironment.getCoronaActivity();
				Window window = activity.getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			}
		});
	}

	private class PlayFunction implements NamedJavaFunction {

		@Override
		public String getName() {
			return "play";
		}

		@Override
		public int invoke(LuaState luaState) {
			// Lua call shape is `Viewer.play(contentPath, isEmbed)`; `checkString`/`checkBoolean`
			// raise a Lua argument error when argument 1 or 2 has the wrong type.
			final String contentName = luaState.checkString(1);
			final boolean isEmbed = luaState.checkBoolean(2);
			
			Log.info(TAG, "no Error Checking start Content");
			CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
			// Posted to the activity's handler, so this returns to Lua at once; the download
			// manager is stopped before the player activity is launched with the path and embed
			// flag as extras.
			coronaActivity.getHandler().post(new Runnable() {
				@Override
				public void run() {
					Log.info(TAG, "TARGET_BASE_PATH => "+contentName);
					CoronaDownloadManager.getInstance().stop();
					Intent intent = new Intent(CoronaEnvironment.getApplicationContext(), Player4UxActivity.class);
					intent.putExtra("contents_path", contentName);
					intent.putExtra("is_embed", isEmbed);
					CoronaEnvironment.getCoronaActivity().startActivity(intent);
				}
			});
			// Zero means the Lua call gets no return values.
			return 0;
		}
		
	}
}
