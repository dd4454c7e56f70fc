package com.qualetra.warcards;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.qualetra.fgextension.FGExtension;
import com.naef.jnlua.LuaState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's part of a game run, shared by the tests and RunExample: Robolectric has created the
 * app (warcards.onCreate); this starts CoronaActivity, whose engine stand-in loads the modules and
 * runs the game script, idles the main looper and runs the services the app started, as the
 * system would.
 */
public final class GameRun {
	private final ActivityController<CoronaActivity> controller;

	private GameRun(ActivityController<CoronaActivity> controller) {
		this.controller = controller;
	}

	public static GameRun start() {
		return start(null, null);
	}

	public static GameRun start(String script) {
		return start(null, script);
	}

	/** Starts with the launch intent (null for the launcher's) and the Lua source of main.lua (null for none). */
	public static GameRun start(Intent launchIntent, String script) {
		String previous = System.getProperty("main.lua");
		try {
			if (script == null) {
				System.clearProperty("main.lua");
			} else {
				java.io.File file = java.io.File.createTempFile("main", ".lua");
				file.deleteOnExit();
				java.nio.file.Files.write(file.toPath(), script.getBytes("UTF-8"));
				System.setProperty("main.lua", file.getPath());
			}
			return launch(launchIntent);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		} finally {
			if (previous == null) {
				System.clearProperty("main.lua");
			} else {
				System.setProperty("main.lua", previous);
			}
		}
	}

	/** Starts with the game script the system property main.lua names, as the engine reads it. */
	public static GameRun launch(Intent launchIntent) {
		Application app = RuntimeEnvironment.getApplication();
		PlayStoreInstall.install(app);
		GameRun run = new GameRun(launchIntent == null
				? Robolectric.buildActivity(CoronaActivity.class)
				: Robolectric.buildActivity(CoronaActivity.class, launchIntent));
		run.setNetworks(true, false);
		run.controller.setup();
		run.idle();
		return run;
	}

	/**
	 * The device's networks, as a device reports them: Wi-Fi and mobile, each connected or not.
	 * (Robolectric's own network infos have no type names.)
	 */
	public void setNetworks(boolean wifiConnected, boolean mobileConnected) {
		ConnectivityManager cm = (ConnectivityManager) activity().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", wifiConnected));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", mobileConnected));
	}

	/** A network as a device reports it, with its type's name (Robolectric's shadow leaves it unset). */
	public static NetworkInfo network(int type, String typeName, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		return info;
	}

	/** What the app logged under the tag, oldest first. */
	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	public CoronaActivity activity() {
		return controller.get();
	}

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public LuaState lua() {
		return FGExtension.getInstance().getCoronaRuntime().getLuaState();
	}

	/** Runs queued main-looper work and the services the app started until nothing is left. */
	public void idle() {
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service = shadowOf(app()).getNextStartedService();
			if (service == null) {
				return;
			}
			runService(service);
		}
	}

	private void runService(Intent intent) {
		if (intent.getComponent() == null) {
			ResolveInfo resolved = app().getPackageManager().resolveService(intent, 0);
			if (resolved == null) {
				System.out.println("GameRun: no service on the device for " + intent);
				return;
			}
			intent = new Intent(intent).setClassName(resolved.serviceInfo.packageName, resolved.serviceInfo.name);
		}
		try {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = Robolectric.buildService(type, intent).create().get();
			if (service instanceof IntentService) {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				service.onStartCommand(intent, 0, 1);
			}
			service.onDestroy();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot run service " + intent, e);
		}
	}

	public void pause() {
		controller.pause();
		idle();
	}

	public void resume() {
		controller.resume();
		idle();
	}

	public void destroy() {
		controller.pause().stop().destroy();
		idle();
	}

	/** Runs a Lua chunk in the game's Lua state and returns its first result, converted. */
	public Object eval(String chunk) {
		List<Object> results = evalAll(chunk);
		return results.isEmpty() ? null : results.get(0);
	}

	public List<Object> evalAll(String chunk) {
		LuaState L = lua();
		int base = L.getTop();
		L.load(chunk, "test");
		L.call(0, LuaState.MULTRET);
		List<Object> results = new ArrayList<Object>();
		for (int i = base + 1; i <= L.getTop(); i++) {
			results.add(toJava(L, i));
		}
		L.pop(L.getTop() - base);
		idle();
		return results;
	}

	private static Object toJava(LuaState L, int index) {
		L.getGlobal("type");
		L.pushValue(index);
		L.call(1, 1);
		String type = L.toString(-1);
		L.pop(1);
		if (type.equals("boolean")) {
			return L.toBoolean(index);
		} else if (type.equals("number")) {
			return L.toNumber(index);
		} else if (type.equals("string")) {
			return L.toString(index);
		} else if (type.equals("table")) {
			Map<Object, Object> table = new HashMap<Object, Object>();
			L.pushNil();
			while (L.next(index)) {
				int top = L.getTop();
				table.put(toJava(L, top - 1), toJava(L, top));
				L.pop(1);
			}
			return table;
		} else if (type.equals("nil")) {
			return null;
		}
		return type;
	}
}
