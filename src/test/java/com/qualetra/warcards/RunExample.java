package com.qualetra.warcards;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		GameRun game = GameRun.launch(null);
		for (String module : MODULES) {
			assertEquals("fgextension." + module, "table", game.eval("return type(fgextension." + module + ")"));
		}
		game.pause();
		game.resume();
		game.destroy();
	}
}
