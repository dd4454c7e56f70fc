// Stand-in for the Corona engine (the host program): the runtime of one game, with its Lua state.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import java.util.Map;
import java.util.WeakHashMap;

public class CoronaRuntime {
	private static final Map<LuaState, CoronaRuntime> RUNTIMES = new WeakHashMap<LuaState, CoronaRuntime>();

	private final LuaState luaState;
	boolean resumed = false;
	boolean exited = false;

	CoronaRuntime(LuaState luaState) {
		this.luaState = luaState;
		synchronized (RUNTIMES) {
			RUNTIMES.put(luaState, this);
		}
	}

	static CoronaRuntime of(LuaState luaState) {
		synchronized (RUNTIMES) {
			return RUNTIMES.get(luaState);
		}
	}

	public LuaState getLuaState() {
		return luaState;
	}

	/** True while the activity is resumed and the runtime has not exited. */
	public boolean isRunning() {
		return resumed && !exited;
	}
}
