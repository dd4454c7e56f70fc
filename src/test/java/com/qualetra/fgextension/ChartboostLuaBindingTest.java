/*
 * Checks that fgextension.chartboost ignores every call until init gets both an app id and a
 * signature. After that, cache and show failures go to the registered Lua handler, and
 * shouldRequestInterstitial can veto a request. Results are seen through the handler's counters
 * and the "Chartboost" log.
 */
package com.qualetra.fgextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.qualetra.warcards.GameRun.logs;

import com.qualetra.warcards.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartboostLuaBindingTest {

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
		// Lua numbers come back as Double, hence 0.0 rather than 0.
		assertEquals(0.0, game.eval("return fails"));
		assertTrue(logs("Chartboost").isEmpty());

		game.eval("cb.init('app1', 'sig1'); cb.registerEventHandler(handler)");
		game.eval("cb.cacheInterstitial('Level End')");
		assertEquals(1.0, game.eval("return fails"));
		// The location reaches the handler as an empty string even though 'Level End' was
		// requested.
		assertEquals("", game.eval("return failLoc"));
		// Called with no location, the show uses "Default", as the log check below confirms, and
		// it fails a second time.
		game.eval("cb.showInterstitial()");
		assertEquals(2.0, game.eval("return fails"));
		assertEquals(false, game.eval("return cb.hasCachedInterstitial('Level End')"));
		assertTrue(logs("Chartboost").contains("cacheInterstitial Level End"));
		assertTrue(logs("Chartboost").contains("showInterstitial Default"));

		// the handler refuses the request: nothing is loaded, so no failure either
		game.eval("allow = false; cb.cacheInterstitial()");
		assertEquals(2.0, game.eval("return fails"));
		assertTrue(logs("Chartboost").contains("request refused by delegate for Default"));

		game.pause();
		game.resume();
		// Only a resume after a valid init starts a session; the first pause and resume above
		// logged nothing.
		assertTrue(logs("Chartboost").contains("startSession 1 for appId app1"));
	}
}
