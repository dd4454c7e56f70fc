package com.qualetra.fgextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.qualetra.warcards.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** fgextension.gcloudsave through Lua. Each test ends signed out, so the binding's statics start afresh. */
@RunWith(RobolectricTestRunner.class)
public class GoogleCloudSaveLuaBindingTest {
	private static final String CALLBACKS = "signins = 0 refusals = 0\n"
			+ "function onGoogleCloudSigninCallback() signins = signins + 1 end\n"
			+ "function onGoogleCloudRefusedCallback() refusals = refusals + 1 end\n"
			+ "function onGoogleCloudStateDataCallback(s, k, d) st, key, data = s, k, d end";

	private static void addDeviceAccount(GameRun game) {
		shadowOf(AccountManager.get(game.app())).addAccount(new Account("player@example.test", "com.google"));
	}

	private static Object state(GameRun game, String call) {
		game.eval("st, key, data = nil, nil, nil " + call);
		return game.evalAll("return st, key, data");
	}

	@Test
	public void signInSaveLoadConflictAndSignOut() {
		GameRun game = GameRun.start();
		addDeviceAccount(game);
		game.eval(CALLBACKS);
		game.eval("fgextension.gcloudsave.init() fgextension.gcloudsave.signIn()");
		assertEquals(1.0, game.eval("return signins"));

		// a key never written: not found, no data
		assertEquals(Arrays.asList(2002.0, 3.0, ""), state(game, "fgextension.gcloudsave.getValue(3)"));
		assertEquals(Arrays.asList(0.0, 1.0, "level=7"), state(game, "fgextension.gcloudsave.setValue(1, 'level=7')"));
		assertEquals(Arrays.asList(0.0, 1.0, "level=7"), state(game, "fgextension.gcloudsave.getValue(1)"));

		// keys outside 0 .. getMaxNumKeys()-1 are refused
		assertEquals(Arrays.asList(null, null, null), state(game, "fgextension.gcloudsave.getValue(-1) "
				+ "fgextension.gcloudsave.getValue(4) fgextension.gcloudsave.setValue(4, 'x') fgextension.gcloudsave.setValue(-1, 'x')"));
		// a table has no bytes to save: refused like a wrong key
		assertEquals(Arrays.asList(null, null, null), state(game, "fgextension.gcloudsave.setValue(1, {7})"));

		// another device saved key 1 meanwhile: the conflict is resolved with this device's data
		game.app().getSharedPreferences("appstate", Context.MODE_PRIVATE).edit().putString("version.1", "9")
				.putString("data.1", Base64.encodeToString("level=2".getBytes(), Base64.NO_WRAP)).commit();
		assertEquals(Arrays.asList(0.0, 1.0, "level=8"), state(game, "fgextension.gcloudsave.setValue(1, 'level=8')"));
		assertEquals(Arrays.asList(0.0, 1.0, "level=8"), state(game, "fgextension.gcloudsave.getValue(1)"));

		// signed out, a new init's getValue signs in first (no data yet), then loads
		game.eval("fgextension.gcloudsave.signOut() fgextension.gcloudsave.init()");
		assertEquals(Arrays.asList(null, null, null), state(game, "fgextension.gcloudsave.getValue(1)"));
		assertEquals(2.0, game.eval("return signins"));
		assertEquals(Arrays.asList(0.0, 1.0, "level=8"), state(game, "fgextension.gcloudsave.getValue(1)"));

		game.eval("fgextension.gcloudsave.signOutAfterExternalSignOut()");
		assertEquals(Arrays.asList(null, null, null), state(game, "fgextension.gcloudsave.getValue(1)"));
		assertEquals(3.0, game.eval("return signins"));
		game.eval("fgextension.gcloudsave.signOut()");
	}

	@Test
	public void resolutionCancelledThenAcceptedAndExitedRuntime() {
		GameRun game = GameRun.start();
		game.eval(CALLBACKS);
		assertEquals(true, game.eval("return fgextension.gcloudsave.playServicesAvailable()"));

		// no Google account on the device: the sign-in asks the user to add one; the user cancels
		game.eval("fgextension.gcloudsave.init() fgextension.gcloudsave.signIn()");
		ShadowActivity activity = shadowOf(game.activity());
		ShadowActivity.IntentForResult resolution = activity.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_ADD_ACCOUNT, resolution.intent.getAction());
		activity.receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
		game.idle();
		assertEquals(Arrays.asList(1.0, 0.0), game.evalAll("return refusals, signins"));

		// a new init asks again; this time the user adds the account
		game.eval("fgextension.gcloudsave.init() fgextension.gcloudsave.signIn()");
		resolution = activity.getNextStartedActivityForResult();
		addDeviceAccount(game);
		activity.receiveResult(resolution.intent, Activity.RESULT_OK, null);
		game.idle();
		assertEquals(Arrays.asList(1.0, 1.0), game.evalAll("return refusals, signins"));

		// the runtime exited: results that come in are not handed to Lua
		game.eval("fgextension.gcloudsave.setValue(0, 'saved')");
		game.destroy();
		assertEquals(Arrays.asList(null, null, null), state(game, "fgextension.gcloudsave.getValue(0) "
				+ "fgextension.gcloudsave.signIn()"));
		assertEquals(1.0, game.eval("return signins"));
		game.eval("fgextension.gcloudsave.signOut()");
	}

	@Test
	public void signInAgainWhilePendingOrAfterAFailedSignIn() {
		GameRun game = GameRun.start();
		game.eval(CALLBACKS);
		// no Google account: the sign-in waits for the add-account screen, asking again reports nothing yet
		game.eval("fgextension.gcloudsave.init() fgextension.gcloudsave.signIn() fgextension.gcloudsave.signIn()");
		ShadowActivity activity = shadowOf(game.activity());
		ShadowActivity.IntentForResult resolution = activity.getNextStartedActivityForResult();
		assertEquals(0.0, game.eval("return signins"));

		// the screen fails: the sign-in failed, so asking again starts a new one
		activity.receiveResult(resolution.intent, Activity.RESULT_FIRST_USER, null);
		game.idle();
		game.eval("fgextension.gcloudsave.signIn()");
		resolution = activity.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_ADD_ACCOUNT, resolution.intent.getAction());
		assertEquals(0.0, game.eval("return signins"));

		// the user cancels, which ends signed out
		activity.receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
		game.idle();
		assertEquals(Arrays.asList(1.0, 0.0), game.evalAll("return refusals, signins"));
	}
}
