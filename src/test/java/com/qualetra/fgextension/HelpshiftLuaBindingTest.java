/*
 * Drives the Lua helpshift table through a started game and checks only what it writes under the
 * Helpshift log tag, so the asserts read log messages rather than any returned state. A showFAQ
 * made before init is still expected to log, marked as before install.
 */
package com.qualetra.fgextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.naef.jnlua.LuaRuntimeException;
import com.qualetra.warcards.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class HelpshiftLuaBindingTest {

	@Test
	public void initSetUserAndShowFaq() {
		GameRun game = GameRun.start();
		game.eval("hs = fgextension.helpshift");
		assertEquals(true, game.eval("return hs.isFrameworkAvailable()"));
		game.eval("hs.showFAQ()");
		assertThrows(LuaRuntimeException.class, () -> game.eval("hs.setUserID({})"));

		game.eval("hs.init('API1', 'qualetra.example.com', 'app_1')");
		game.eval("hs.setUserID('user-1'); hs.setUserName('Alice'); hs.showFAQ()");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Helpshift");
		assertTrue(logs.stream().anyMatch(l -> l.msg.equals("showFAQs before install")));
		// The device token is matched with .* because the test does not fix its value; only the
		// last log line is checked, so it has to come from the second showFAQ.
		assertTrue(logs.get(logs.size() - 1).msg.matches(
				"showFAQs app_1 at qualetra.example.com user user-1 name Alice email null device token '.*'"));
		assertTrue(logs.stream().anyMatch(l -> l.msg.endsWith("config {enableInAppNotification=true}")));
	}
}
