// Stand-in for the Corona SDK (a game engine, not rebuilt): the registered runtime listeners and
// the running Corona activity.
package com.ansca.corona;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CoronaEnvironment {
	static final List<CoronaRuntimeListener> listeners = new CopyOnWriteArrayList<CoronaRuntimeListener>();
	static CoronaActivity activity;

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
	}

	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	public static Context getApplicationContext() {
		return activity.getApplicationContext();
	}

	/** A new process starts with no listeners: a host that reuses its process calls this between runs. */
	public static void removeAllRuntimeListeners() {
		listeners.clear();
	}
}
