/*
 * Checks the pair of booleans getNetworkConnectivity returns to Lua, Wi-Fi first and mobile
 * second, by setting networks on Robolectric's connectivity manager. Each flag follows the
 * connected state of a network of its own type.
 */
package com.qualetra.fgextension;

import static org.junit.Assert.assertEquals;
import static com.qualetra.warcards.GameRun.network;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qualetra.warcards.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectivityBindingTest {

	/** Sets the device's network of each type given, then returns what Lua gets: Wi-Fi connected, mobile connected. */
	private static List<Object> connectivity(GameRun game, NetworkInfo... networks) {
		ShadowConnectivityManager manager = shadowOf(
				(ConnectivityManager) game.activity().getSystemService(Context.CONNECTIVITY_SERVICE));
		for (NetworkInfo network : networks) {
			// Networks are keyed by their type, so the type given to network() decides which flag
			// that network can affect.
			manager.setNetworkInfo(network.getType(), network);
		}
		// evalAll keeps every value the call returns, so the list holds both flags in order.
		return game.evalAll("return fgextension.networkconnectivity.getNetworkConnectivity()");
	}

	@Test
	public void getNetworkConnectivityReportsWifiAndMobile() {
		GameRun game = GameRun.start();
		assertEquals(Arrays.asList(true, true), connectivity(game,
				network(ConnectivityManager.TYPE_WIFI, "WIFI", true),
				network(ConnectivityManager.TYPE_MOBILE, "MOBILE", true)));
	}

	@Test
	public void eachFlagComesOnlyFromAConnectedNetworkOfItsType() {
		GameRun game = GameRun.start();
		assertEquals(Arrays.asList(true, false), connectivity(game,
				network(ConnectivityManager.TYPE_WIFI, "WIFI", true),
				network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false)));
		assertEquals(Arrays.asList(false, true), connectivity(game,
				network(ConnectivityManager.TYPE_WIFI, "WIFI", false),
				network(ConnectivityManager.TYPE_MOBILE, "mobile", true)));
		// A connected Ethernet network sets neither flag, and the lower-case type name 'mobile'
		// above does not change the result.
		assertEquals(Arrays.asList(false, false), connectivity(game,
				network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false),
				network(ConnectivityManager.TYPE_ETHERNET, "ETHERNET", true)));
	}
}
