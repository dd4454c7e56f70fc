/*
 * Checks that fgextension.appsflyer reports its framework present and refuses an init with too few
 * arguments. It then checks that tracking and purchases are logged with the user id and key from
 * the accepted init, compared against the "AppsFlyer" log tag.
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
public class AppsflyerBindingTest {

	@Test
	public void initTrackAndPurchase() {
		GameRun game = GameRun.start();
		assertEquals(true, game.eval("return fgextension.appsflyer.isFrameworkAvailable()"));
		// two arguments: the user id would be at -3, so init is refused
		game.eval("fgextension.appsflyer.init('user-1', 'KEY1')");
		// With three arguments 'user-1' sits at index -3, so this init is accepted.
		game.eval("fgextension.appsflyer.init('user-1', 'KEY1', 'x')");
		game.eval("fgextension.appsflyer.track('level_up')");
		// purchase logs setCurrencyCode before the event, and the amount 5 arrives as '5.0'.
		game.eval("fgextension.appsflyer.purchase('EUR', 5)");
		String app = game.app().getPackageName();
		assertEquals(Arrays.asList("setAppUserId user-1", "setAppsFlyerKey KEY1", "sendTracking user user-1 key KEY1 app " + app,
				"sendTrackingWithEvent level_up value '' currency null user user-1 key KEY1 app " + app,
				"setCurrencyCode EUR",
				"sendTrackingWithEvent purchase value '5.0' currency EUR user user-1 key KEY1 app " + app),
				logs("AppsFlyer"));
		// The second line under this tag holds the refusal message.
		assertEquals("AppsFlyer could not be initialized. Wrong or missing params", logs("ADSDK AppsFlyer").get(1));
	}
}
