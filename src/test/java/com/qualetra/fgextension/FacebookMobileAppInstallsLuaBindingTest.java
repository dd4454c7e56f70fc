/*
 * Exercises fgextension.facebookmai through Lua. init activates the app and logs events and
 * purchases. login starts LoginActivity for a result, and the answer becomes a 'facebook' Runtime
 * event. sendRequest works only once restoreSession has opened a session. A Runtime listener
 * collects events into the Lua table events, and logged calls are counted per exact message under
 * the "Facebook" tag.
 */
package com.qualetra.fgextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.LoginActivity;
import com.qualetra.warcards.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FacebookMobileAppInstallsLuaBindingTest {

	/**
	 * Appends each 'facebook' event to the global events, so tests read them in order as
	 * events[1], events[2] and so on.
	 */
	private static final String EVENTS = "events = {} Runtime:addEventListener('facebook', function(e) events[#events + 1] = e end)";

	private static int logged(String message) {
		// Counts exact matches, so a repeated call shows as a count of 2.
		return Collections.frequency(GameRun.logs("Facebook"), message);
	}

	@SuppressWarnings("unchecked")
	private static Map<Object, Object> event(GameRun game, int i) {
		// Lua tables come back as maps keyed by Object, with numbers as Double.
		return (Map<Object, Object>) game.eval("return events[" + i + "]");
	}

	@Test
	public void initTracksPurchasesAndActivatesAgainOnResume() {
		GameRun game = GameRun.start();
		String pkg = game.app().getPackageName();
		game.eval("fgextension.facebookmai.init('4711') fgextension.facebookmai.fbtrack('level_up') "
				+ "fgextension.facebookmai.fbtrackpurchase(0.99, 'EUR')");
		assertEquals(1, logged("activateApp 4711 for " + pkg));
		assertEquals(1, logged("logEvent level_up for " + pkg));
		assertEquals(1, logged("logPurchase 0.99 EUR for " + pkg));
		try {
			// The binding raises a Lua error for the unknown code, and eval surfaces it as a
			// RuntimeException.
			game.eval("fgextension.facebookmai.fbtrackpurchase(1, 'XQZ')");
			fail("an unknown currency code must raise a Lua error");
		} catch (RuntimeException expected) {
		}

		game.pause();
		game.resume();
		// The resume activates the app again with the id from init, giving a second identical log
		// line.
		assertEquals(2, logged("activateApp 4711 for " + pkg));
	}

	@Test
	public void loginAnsweredOkThenLogoutThenCancelled() {
		GameRun game = GameRun.start();
		game.eval(EVENTS + " fgextension.facebookmai.login('4711', {'publish_actions'})");
		Intent loginScreen = shadowOf(game.activity()).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), loginScreen.getComponent().getClassName());
		assertEquals("4711", loginScreen.getStringExtra(LoginActivity.EXTRA_APP_ID));
		shadowOf(game.activity()).receiveResult(loginScreen, Activity.RESULT_OK, new Intent()
				.putExtra(LoginActivity.EXTRA_TOKEN, "tok-1").putExtra(LoginActivity.EXTRA_EXPIRES, 1700000000000L));
		game.idle();
		Map<Object, Object> login = event(game, 1);
		assertEquals("login", login.get("type"));
		assertEquals("tok-1", login.get("token"));
		// The long 1700000000000 arrives in Lua as a number, so the map holds the double 1.7e12.
		assertEquals(1.7e12, login.get("expiration"));

		game.eval("fgextension.facebookmai.logout()");
		// Searches events for the logout entry instead of reading an index, because events still
		// holds the login event.
		assertEquals("logout", game.eval("for _, e in ipairs(events) do if e.type == 'logout' then return e.type end end"));

		game.eval("events = {} fgextension.facebookmai.login('4711')");
		loginScreen = shadowOf(game.activity()).getNextStartedActivityForResult().intent;
		shadowOf(game.activity()).receiveResult(loginScreen, Activity.RESULT_CANCELED, null);
		game.idle();
		// The cancelled screen yields exactly one event, of type error.
		assertEquals(1.0, game.eval("return #events"));
		assertEquals("error", event(game, 1).get("type"));
	}

	@Test
	public void loginWithReadPermissionsOrNoneSignsIn() {
		GameRun game = GameRun.start();
		game.eval(EVENTS + " fgextension.facebookmai.login('4711', {'email'})");
		Intent loginScreen = shadowOf(game.activity()).getNextStartedActivityForResult().intent;
		// No expiry extra is given, and login still succeeds with only a token.
		shadowOf(game.activity()).receiveResult(loginScreen, Activity.RESULT_OK, new Intent().putExtra(LoginActivity.EXTRA_TOKEN, "tok-1"));
		game.idle();
		assertEquals("login", event(game, 1).get("type"));

		game.eval("fgextension.facebookmai.logout()");
		game.eval("events = {} fgextension.facebookmai.login('4711')");
		loginScreen = shadowOf(game.activity()).getNextStartedActivityForResult().intent;
		shadowOf(game.activity()).receiveResult(loginScreen, Activity.RESULT_OK, new Intent().putExtra(LoginActivity.EXTRA_TOKEN, "tok-2"));
		game.idle();
		assertEquals("tok-2", event(game, 1).get("token"));
	}

	@Test
	public void sendRequestNeedsASessionThatRestoreSessionOpens() {
		GameRun game = GameRun.start();
		game.eval(EVENTS + " fgextension.facebookmai.logout()");
		// restoreSession(42) has the wrong arguments and sends the first error event. sendRequest
		// then finds no session, sends the second error event, and never calls its callback.
		game.eval("events = {} fgextension.facebookmai.restoreSession(42)"
				+ " fgextension.facebookmai.sendRequest(function(e) got = e end, {message = 'hi', to = '11,22'})");
		assertEquals("Wrong or missing params", event(game, 1).get("errorMessage"));
		assertEquals("Network Error", event(game, 2).get("errorMessage"));
		assertEquals(null, game.eval("return got"));

		game.eval("fgextension.facebookmai.restoreSession('tok-2', 1700000000000, {'publish_actions'})"
				+ " fgextension.facebookmai.sendRequest(function(e) got = e end, {message = 'hi', to = '11,22'})");
		@SuppressWarnings("unchecked")
		Map<Object, Object> got = (Map<Object, Object>) game.eval("return got");
		assertEquals("request", got.get("type"));
		assertNotNull(got.get("request"));
		@SuppressWarnings("unchecked")
		Map<Object, Object> to = (Map<Object, Object>) got.get("to");
		// The comma-separated to string is split into a list whose keys come back as 0.0 and 1.0,
		// counting from zero.
		assertEquals("11", to.get(0.0));
		assertEquals("22", to.get(1.0));
		assertEquals(2, to.size());

		// list entries in the params have number keys, which go as strings
		game.eval("got = nil fgextension.facebookmai.sendRequest(function(e) got = e end, {'hi', message = 'hi'})");
		assertEquals("request", game.eval("return got.type"));
	}
}
