// Stand-in for JNLua's NamedJavaFunction (the engine's Lua bridge, outside code that no registry
// serves): a Java function that Lua can call under a name.
package com.naef.jnlua;

public interface NamedJavaFunction {
	/**
	 * Runs with a fresh stack frame that holds only the call's arguments and returns how many
	 * values from the top of that frame go back to Lua.
	 */
	int invoke(LuaState luaState);

	String getName();
}
