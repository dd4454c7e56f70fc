package com.qualetra.fgextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.qualetra.warcards.GameRun.logs;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.qualetra.warcards.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class HasoffersLuaBindingTest {

	@Test
	public void initThenTrackAndPurchase() throws Exception {
		GameRun game = GameRun.start();
		assertEquals(true, game.eval("return fgextension.hasoffers.isFrameworkAvailable()"));
		// before init: nothing to measure with; isNew not a boolean: init refused
		game.eval("fgextension.hasoffers.mattrack('early')");
		game.eval("fgextension.hasoffers.init('user-1', 'yes', 'KEY1', 'ADV1')");
		assertEquals("Hasoffers could not track. Not initialized", logs("ADSDK HasOffers").get(0));
		assertEquals("Hasoffers  could not be initialized. Wrong or missing params", logs("ADSDK HasOffers").get(1));

		game.eval("fgextension.hasoffers.init('user-1', true, 'KEY1', 'ADV1')");
		// the id the stand-in gives this install (off the main thread, as Play services wants)
		String adId = Executors.newSingleThreadExecutor()
				.submit(() -> AdvertisingIdClient.getAdvertisingIdInfo(game.app()).getId()).get();
		String ids = "advertiser ADV1 key KEY1 user user-1 existing false adId " + adId + " limited false androidId null";
		// the advertising id is fetched on a thread of its own, which then measures the session
		for (int i = 0; i < 500 && !logs("MobileAppTracker").contains("measureSession " + ids); i++) {
			Thread.sleep(10);
		}
		assertTrue(logs("MobileAppTracker").contains("measureSession " + ids));

		game.eval("fgextension.hasoffers.mattrack('level_up')");
		game.eval("fgextension.hasoffers.matpurchase('EUR', 4.99)");
		List<String> logs = logs("MobileAppTracker");
		assertEquals("measureAction level_up " + ids, logs.get(logs.size() - 2));
		assertEquals("measureAction purchase revenue 4.99 EUR " + ids, logs.get(logs.size() - 1));
	}
}
