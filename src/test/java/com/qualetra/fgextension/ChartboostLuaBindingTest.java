package com.qualetra.fgextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualetra.warcards.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ChartboostLuaBindingTest {

	private static List<String> logs() {
		return ShadowLog.getLogsForTag("Chartboost").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	@Test
	public void cacheShowAndHasCachedReachTheFailHandlerOnlyAfterInit() {
		GameRun game = GameRun.start();
		game.eval("cb = fgextension.chartboost; fails = 0; allow = true\n"
				+ "handler = { didFailToLoadInterstitial = function(loc) fails = fails + 1; failLoc = loc end,\n"
				+ "  shouldRequestInterstitial = function() return allow end }");
		assertEquals(true, game.eval("return cb.isFrameworkAvailable()"));

		// init with one argument is ignored: every call stays without effect, resume starts no session
		game.eval("cb.init('app-only'); cb.registerEventHandler(handler); cb.cacheInterstitial(); cb.showInterstitial()");
		assertNull(game.eval("return cb.hasCachedInterstitial()"));
		game.pause();
		game.resume();
		assertEquals(0.0, game.eval("return fails"));
		assertTrue(logs().isEmpty());

		game.eval("cb.init('app1', 'sig1'); cb.registerEventHandler(handler)");
		game.eval("cb.cacheInterstitial('Level End')");
		assertEquals(1.0, game.eval("return fails"));
		assertEquals("", game.eval("return failLoc"));
		game.eval("cb.showInterstitial()");
		assertEquals(2.0, game.eval("return fails"));
		assertEquals(false, game.eval("return cb.hasCachedInterstitial('Level End')"));
		assertTrue(logs().contains("cacheInterstitial Level End"));
		assertTrue(logs().contains("showInterstitial Default"));

		// the handler refuses the request: nothing is loaded, so no failure either
		game.eval("allow = false; cb.cacheInterstitial()");
		assertEquals(2.0, game.eval("return fails"));
		assertTrue(logs().contains("request refused by delegate for Default"));

		game.pause();
		game.resume();
		assertTrue(logs().contains("startSession 1 for appId app1"));
	}
}
