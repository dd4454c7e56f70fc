// Stand-in for JNLua's LuaRuntimeException (the engine's Lua bridge): a Lua error seen from Java,
// carrying Lua's message.
package com.naef.jnlua;

public class LuaRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LuaRuntimeException(String message) {
		super(message);
	}

	public LuaRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
