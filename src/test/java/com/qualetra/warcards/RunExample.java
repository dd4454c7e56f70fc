package com.qualetra.warcards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: runs the app with the game script named by -Dmain.lua (example/main.lua by
 * default), then pauses, resumes and destroys it. A Lua error in the script fails the run.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
	private static final String[] MODULES = { "chartboost", "flurry", "crashreporting", "filepath",
			"networkconnectivity", "androidgcm", "softkeyboard", "nativetouch", "accountmanager", "gcloudsave",
			"hasoffers", "facebookmai", "googleplaystore", "sponsorpay", "appsflyer", "helpshift" };

	@Test
	public void runGame() {
		ShadowLog.stream = System.out;
		if (System.getProperty("main.lua") == null || System.getProperty("main.lua").isEmpty()) {
			System.setProperty("main.lua", "example/main.lua");
		}
		// The device has the player's Google account, which Play services' sign-in uses.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("player@example.test", "com.google"));
		GameRun game = GameRun.launch(null);
		// The Play Store's buy screen answers the example's purchase.
		PlayStoreInstall.answerBuyIntent(game.activity());
		game.idle();
		for (String module : MODULES) {
			assertEquals("fgextension." + module, "table", game.eval("return type(fgextension." + module + ")"));
		}
		game.pause();
		game.resume();
		game.destroy();
	}
}
