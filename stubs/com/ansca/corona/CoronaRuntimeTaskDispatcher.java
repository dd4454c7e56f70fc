// Stand-in for the Corona engine (the host program): hands tasks to the runtime of a Lua state.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
	private final LuaState luaState;

	public CoronaRuntimeTaskDispatcher(LuaState luaState) {
		this.luaState = luaState;
	}

	/** Runs the task with the runtime on the main thread; dropped once that runtime has exited. */
	public void send(final CoronaRuntimeTask task) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				CoronaRuntime runtime = CoronaRuntime.of(luaState);
				if (runtime != null && !runtime.exited) {
					task.executeUsing(runtime);
				}
			}
		});
	}
}
