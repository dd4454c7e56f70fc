// Stand-in for the Corona engine (the host program): the activity that shows the game. It makes the
// runtime and its Lua state, runs the game script and tells the runtime listeners about the
// lifecycle; a plain focusable view stands for the engine's drawing surface.
package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import com.naef.jnlua.LuaState;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CoronaActivity extends Activity {
	/** The Runtime object of the game's scripts: listeners by event name. */
	private static final String RUNTIME_LUA = "Runtime = { listeners = {} }\n"
			+ "function Runtime:addEventListener(name, listener)\n"
			+ "  self.listeners[name] = self.listeners[name] or {}\n"
			+ "  table.insert(self.listeners[name], listener)\n"
			+ "end\n"
			+ "function Runtime:removeEventListener(name, listener)\n"
			+ "  for i, l in ipairs(self.listeners[name] or {}) do\n"
			+ "    if l == listener then table.remove(self.listeners[name], i) return true end\n"
			+ "  end\n"
			+ "  return false\n"
			+ "end\n"
			+ "function Runtime:dispatchEvent(event)\n"
			+ "  local handled = false\n"
			+ "  local listeners = {}\n"
			+ "  for i, l in ipairs(self.listeners[event.name] or {}) do listeners[i] = l end\n"
			+ "  for _, l in ipairs(listeners) do\n"
			+ "    if type(l) == 'function' then handled = l(event) or handled\n"
			+ "    elseif type(l) == 'table' and type(l[event.name]) == 'function' then handled = l[event.name](l, event) or handled end\n"
			+ "  end\n"
			+ "  return handled\n"
			+ "end\n";

	public interface OnActivityResultHandler {
		void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data);
	}

	private final SparseArray<OnActivityResultHandler> resultHandlers = new SparseArray<OnActivityResultHandler>();
	private int nextRequestCode = 1;
	private FrameLayout overlayView;
	private CoronaRuntime runtime;
	private boolean resumedBefore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		View surface = new View(this);
		surface.setFocusable(true);
		surface.setFocusableInTouchMode(true);
		root.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		overlayView = new FrameLayout(this);
		root.addView(overlayView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(root);
		surface.requestFocus();

		CoronaEnvironment.setCoronaActivity(this);
		LuaState luaState = new LuaState();
		runtime = new CoronaRuntime(luaState);
		// The Runtime set up here only stores listeners and dispatches the events that scripts
		// hand it; unlike the engine's Runtime, it never sends system events such as enterFrame on
		// its own.
		luaState.load(RUNTIME_LUA, "Runtime");
		luaState.call(0, 0);
		for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
			listener.onLoaded(runtime);
		}
		String script = readGameScript();
		if (script != null) {
			luaState.load(script, "main.lua");
			luaState.call(0, 0);
		}
		for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
			listener.onStarted(runtime);
		}
	}

	/** The file named by the system property main.lua, else main.lua in the assets, else none. */
	private String readGameScript() {
		String path = System.getProperty("main.lua");
		try {
			InputStream in;
			if (path != null && path.length() > 0) {
				in = new FileInputStream(path);
			} else {
				try {
					in = getAssets().open("main.lua");
				} catch (IOException e) {
					return null;
				}
			}
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read the game script " + path, e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		CoronaEnvironment.setCoronaActivity(this);
		runtime.resumed = true;
		if (resumedBefore) {
			for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
				listener.onResumed(runtime);
			}
		}
		resumedBefore = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		runtime.resumed = false;
		for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
			listener.onSuspended(runtime);
		}
	}

	@Override
	protected void onDestroy() {
		for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
			listener.onExiting(runtime);
		}
		runtime.exited = true;
		if (CoronaEnvironment.getCoronaActivity() == this) {
			CoronaEnvironment.setCoronaActivity(null);
		}
		super.onDestroy();
	}

	public FrameLayout getOverlayView() {
		return overlayView;
	}

	/** Gives the handler a request code of its own for the activities it starts for a result. */
	public int registerActivityResultHandler(OnActivityResultHandler handler) {
		int requestCode = nextRequestCode++;
		resultHandlers.put(requestCode, handler);
		return requestCode;
	}

	public void unregisterActivityResultHandler(OnActivityResultHandler handler) {
		int index = resultHandlers.indexOfValue(handler);
		if (index >= 0) {
			resultHandlers.removeAt(index);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		OnActivityResultHandler handler = resultHandlers.get(requestCode);
		if (handler != null) {
			handler.onHandleActivityResult(this, requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
