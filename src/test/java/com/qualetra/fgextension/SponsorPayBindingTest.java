/*
 * Walks the Lua sponsorpay table from before start to an empty engagement; the callback got stores
 * all its arguments in answer, so each step reads answer[1] to answer[3]. Before start, the offer
 * request answers false, false and an error message; after start with three arguments, it answers
 * true, false and an empty string.
 */
package com.qualetra.fgextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.naef.jnlua.LuaRuntimeException;
import com.qualetra.warcards.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SponsorPayBindingTest {

	@Test
	public void startThenRequestOffersAndEngage() {
		GameRun game = GameRun.start();
		game.eval("sp = fgextension.sponsorpay; function got(...) answer = {...} end");
		assertEquals(true, game.eval("return sp.isFrameworkAvailable()"));

		// before start there are no credentials: the request is an error
		game.eval("sp.requestMBEOffers(got)");
		assertEquals(false, game.eval("return answer[1]"));
		assertEquals(false, game.eval("return answer[2]"));
		assertTrue(((String) game.eval("return answer[3]")).startsWith("Unknown credentials token null"));

		// Calling start with only two arguments raises a Lua error.
		assertThrows(LuaRuntimeException.class, () -> game.eval("sp.start('app1', 'user1')"));
		game.eval("sp.start('app1', 'user1', 'http://example.com/postback')");
		game.eval("answer = nil; sp.requestMBEOffers(got)");
		assertEquals(Arrays.asList(true, false, ""), game.evalAll("return answer[1], answer[2], answer[3]"));

		// no offer was available, so the engagement never starts nor calls back
		game.eval("answer = nil; sp.startMBEEngagement(got)");
		// answer stays nil because it was cleared first and no callback ran.
		assertNull(game.eval("return answer"));
		List<String> logs = ShadowLog.getLogsForTag("SponsorPayBinding").stream().map(l -> l.msg).collect(Collectors.toList());
		assertEquals("No Engagement available", logs.get(logs.size() - 1));
		// The postback URL given to start is expected to appear in the logged request params as
		// pub0.
		assertTrue(ShadowLog.getLogsForTag("SponsorPay").stream()
				.anyMatch(l -> l.msg.endsWith("params {pub0=http://example.com/postback}")));
	}
}
