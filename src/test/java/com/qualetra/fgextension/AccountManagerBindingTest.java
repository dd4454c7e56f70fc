/*
 * Drives fgextension.accountmanager through Lua inside a Robolectric-run game. It covers token
 * requests for a named account, requests that go through the account chooser activity, and token
 * invalidation. Results reach Lua only after the main looper runs, so the tests poll Lua globals
 * through await rather than reading them at once.
 */
package com.qualetra.fgextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.qualetra.warcards.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerBindingTest {

	/** The token is fetched on a background thread; waits until the Lua global is set. */
	private static Object await(GameRun game, String global) throws InterruptedException {
		// Up to 500 rounds with a 10 ms sleep each, so about five seconds before the test gives
		// up.
		for (int i = 0; i < 500; i++) {
			// Runs pending main-looper work first, which is where the callback into Lua gets
			// delivered.
			game.idle();
			Object value = game.eval("return " + global);
			if (value != null) {
				return value;
			}
			Thread.sleep(10);
		}
		throw new AssertionError(global + " was never set");
	}

	@Test
	public void getUserTokenWithAnAccountAndFromTheChooserThenInvalidate() throws InterruptedException {
		GameRun game = GameRun.start();
		game.eval("fgextension.accountmanager.getUserToken('player@example.com', function(a, t) acc, tok = a, t end)");
		String token = (String) await(game, "tok");
		assertEquals("player@example.com", game.eval("return acc"));

		game.eval("acc, tok = nil, nil fgextension.accountmanager.getUserToken(function(a, t) acc, tok = a, t end)");
		// The call without an account name starts the chooser for a result; the test answers it as
		// if the user picked an account.
		Intent chooser = shadowOf(game.activity()).getNextStartedActivityForResult().intent;
		shadowOf(game.activity()).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "chosen@example.com"));
		assertNotNull(await(game, "tok"));
		assertEquals("chosen@example.com", game.eval("return acc"));

		// Reuses the token fetched first; invalidating it reports true through the callback.
		game.eval("fgextension.accountmanager.invalidateUserToken('" + token + "', function(ok) done = ok end)");
		assertEquals(true, await(game, "done"));

		// Without a token string the callback fires at once with false, so no await is needed.
		game.eval("done = nil fgextension.accountmanager.invalidateUserToken(function(ok) done = ok end)");
		assertEquals(false, game.eval("return done"));
	}

	@Test
	public void failedTokenFetchCallsBackWithNothingOnTheRuntimeThread() throws InterruptedException {
		GameRun game = GameRun.start();
		final Thread[] caller = new Thread[1];
		game.lua().register("probe", new NamedJavaFunction[] { new NamedJavaFunction() {
			public String getName() {
				return "thread";
			}

			public int invoke(LuaState L) {
				caller[0] = Thread.currentThread();
				return 0;
			}
		} });
		// register leaves the new table on the Lua stack; popping it keeps the stack balanced.
		game.lua().pop(1);
		// the stand-in's token fetch fails for an empty account name
		game.eval("fgextension.accountmanager.getUserToken('', function(a, t) probe.thread() called, acc = true, a end)");
		assertEquals(true, await(game, "called"));
		assertEquals(null, game.eval("return acc"));
		// The callback must run on the main looper's thread even though the fetch ran on another
		// thread.
		assertEquals(Looper.getMainLooper().getThread(), caller[0]);
	}

	@Test
	public void cancelledChooserCallsBackWithNothing() {
		GameRun game = GameRun.start();
		game.eval("called = false fgextension.accountmanager.getUserToken(function(a, t) called, acc, tok = true, a, t end)");
		Intent chooser = shadowOf(game.activity()).getNextStartedActivityForResult().intent;
		assertNotNull(chooser);
		// Cancelling returns a null result intent; the callback still runs, with a nil account.
		shadowOf(game.activity()).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		game.idle();
		assertEquals(true, game.eval("return called"));
		assertEquals(null, game.eval("return acc"));
	}
}
