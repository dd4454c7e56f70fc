/*
 * Checks fgextension.flurry and fgextension.crashreporting through the "Flurry" log tag. init
 * turns logging on and starts a session, and logEvent passes a params table as a map together with
 * the session key. reportCrash forwards to onError with an id and a message.
 */
package com.qualetra.fgextension;

import static org.junit.Assert.assertEquals;
import static com.qualetra.warcards.GameRun.logs;

import com.qualetra.warcards.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FlurryLuaBindingTest {

	@Test
	public void initAndLogEventWithParams() {
		GameRun game = GameRun.start();
		assertEquals(true, game.eval("return fgextension.flurry.isFrameworkAvailable()"));
		game.eval("fgextension.flurry.init('FLURRY1')");
		game.eval("fgextension.flurry.logEvent('level_done', { level = 3, mode = 'hard' })");
		// list entries have number keys, which go as strings
		game.eval("fgextension.flurry.logEvent('picked', { 'sword', 'shield' })");
		// no params table: nothing is logged
		game.eval("fgextension.flurry.logEvent('no_params')");
		// The params map shows the Lua number 3 as 3, not 3.0.
		assertEquals(Arrays.asList("setLogEnabled true", "onStartSession FLURRY1 (log on)",
				"logEvent level_done {level=3, mode=hard} session FLURRY1",
				"logEvent picked {1=sword, 2=shield} session FLURRY1"), logs("Flurry"));
	}

	@Test
	public void reportCrashGoesToOnErrorAndSwapsAMixedUpTraceback() {
		GameRun game = GameRun.start();
		game.eval("fgextension.crashreporting.init()");
		game.eval("fgextension.crashreporting.reportCrash('main.lua:3: boom', 'trace of boom')");
		// Here the first string already holds the traceback, so the log shows id unknown with that
		// string as the message, and the second string 'lost' is dropped.
		game.eval("fgextension.crashreporting.reportCrash('main.lua:9: bad\\nstack traceback:\\n\\tmain.lua:9', 'lost')");
		// one string only: not reported
		game.eval("fgextension.crashreporting.reportCrash('alone')");
		assertEquals(Arrays.asList(
				"onError LuaException id: main.lua:3: boom message: trace of boom session null",
				"onError LuaException id: unknown message: main.lua:9: bad\nstack traceback:\n\tmain.lua:9 session null"),
				logs("Flurry"));
	}
}
