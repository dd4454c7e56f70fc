package com.qualetra.fgextension;

import static org.junit.Assert.assertEquals;

import com.qualetra.warcards.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FlurryLuaBindingTest {

	private static List<String> logs() {
		return ShadowLog.getLogsForTag("Flurry").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	@Test
	public void initAndLogEventWithParams() {
		GameRun game = GameRun.start();
		assertEquals(true, game.eval("return fgextension.flurry.isFrameworkAvailable()"));
		game.eval("fgextension.flurry.init('FLURRY1')");
		game.eval("fgextension.flurry.logEvent('level_done', { level = 3, mode = 'hard' })");
		// no params table: nothing is logged
		game.eval("fgextension.flurry.logEvent('no_params')");
		assertEquals(Arrays.asList("setLogEnabled true", "onStartSession FLURRY1 (log on)",
				"logEvent level_done {level=3, mode=hard} session FLURRY1"), logs());
	}

	@Test
	public void reportCrashGoesToOnErrorAndSwapsAMixedUpTraceback() {
		GameRun game = GameRun.start();
		game.eval("fgextension.crashreporting.init()");
		game.eval("fgextension.crashreporting.reportCrash('main.lua:3: boom', 'trace of boom')");
		game.eval("fgextension.crashreporting.reportCrash('main.lua:9: bad\\nstack traceback:\\n\\tmain.lua:9', 'lost')");
		// one string only: not reported
		game.eval("fgextension.crashreporting.reportCrash('alone')");
		assertEquals(Arrays.asList(
				"onError LuaException id: main.lua:3: boom message: trace of boom session null",
				"onError LuaException id: unknown message: main.lua:9: bad\nstack traceback:\n\tmain.lua:9 session null"),
				logs());
	}
}
