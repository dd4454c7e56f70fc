/*
 * Robolectric tests that check the game's native extensions are wired into the app's lifecycle.
 * One test starts the game through GameRun and checks from Lua that every module in MODULES has
 * its functions and reports its framework available. Another reads the log lines left when the
 * application was created. The third drives start, pause, resume and destroy, counting
 * notifications through the shadow NotificationManager and checking the SponsorPay and Play Store
 * singletons.
 */
package com.qualetra.warcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.qualetra.warcards.GameRun.logs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.qualetra.fgextension.GooglePlayStoreBinding;
import com.qualetra.fgextension.SponsorPayBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {

	/** Every module with the functions the game may call. */
	private static final String MODULES = "{"
			+ "chartboost = { 'isFrameworkAvailable', 'init', 'registerEventHandler', 'cacheInterstitial', 'showInterstitial', 'hasCachedInterstitial' },"
			+ "flurry = { 'isFrameworkAvailable', 'init', 'logEvent' },"
			+ "crashreporting = { 'init', 'reportCrash' },"
			+ "filepath = { 'isFrameworkAvailable', 'getFilePath' },"
			+ "networkconnectivity = { 'isFrameworkAvailable', 'getNetworkConnectivity' },"
			+ "androidgcm = { 'isFrameworkAvailable', 'getGCMRegister', 'getGCMUnregister' },"
			+ "softkeyboard = { 'isFrameworkAvailable', 'setInputFilter', 'showKeyboard', 'hideKeyboard', 'showEditText',"
			+ "  'hideEditText', 'getText', 'getFromClipboard', 'pushToClipboard' },"
			+ "nativetouch = { 'isFrameworkAvailable', 'startTouchListener', 'stopTouchListener' },"
			+ "accountmanager = { 'isFrameworkAvailable', 'getUserToken', 'invalidateUserToken' },"
			+ "gcloudsave = { 'isFrameworkAvailable', 'init', 'signIn', 'getValue', 'setValue', 'signOut',"
			+ "  'signOutAfterExternalSignOut', 'playServicesAvailable' },"
			+ "hasoffers = { 'isFrameworkAvailable', 'init', 'mattrack', 'matpurchase' },"
			+ "facebookmai = { 'isFrameworkAvailable', 'isLoginAvailable', 'init', 'fbtrack', 'fbtrackpurchase', 'login',"
			+ "  'restoreSession', 'logout', 'sendRequest' },"
			+ "googleplaystore = { 'isFrameworkAvailable', 'canMakePurchases', 'init', 'loadProducts', 'purchase' },"
			+ "sponsorpay = { 'isFrameworkAvailable', 'start', 'requestMBEOffers', 'startMBEEngagement' },"
			+ "appsflyer = { 'isFrameworkAvailable', 'init', 'track', 'purchase' },"
			+ "helpshift = { 'isFrameworkAvailable', 'init', 'setUserID', 'setUserName', 'showFAQ' } }";

	@Test
	public void everyModuleIsRegisteredAndItsFrameworkAvailable() {
		GameRun game = GameRun.start();
		// The chunk adds one message per problem. A module absent from fgextension is treated as
		// an empty table, so each of its functions is reported missing. isFrameworkAvailable is
		// also called and must return exactly true. When there are no problems, table.concat of
		// the empty list gives an empty string, which is what the assertion below expects.
		Object problems = game.eval("local problems = {} "
				+ "for name, functions in pairs(" + MODULES + ") do "
				+ "  local module = fgextension[name] or {} "
				+ "  for _, f in ipairs(functions) do "
				+ "    if type(module[f]) ~= 'function' then problems[#problems + 1] = name .. '.' .. f .. ' missing' "
				+ "    elseif f == 'isFrameworkAvailable' and module[f]() ~= true then problems[#problems + 1] = name .. ' not available' end "
				+ "  end "
				+ "end "
				+ "return table.concat(problems, ', ')");
		// eval hands back the Lua string as a Java String, so a failure message lists every
		// problem at once.
		assertEquals("", problems);
	}


	@Test
	public void appCreationReachesTheExtensionsOnCreateAndContext() {
		// No GameRun.start here: these messages must come from the application's creation alone.
		assertTrue(logs("CrashReporting").contains("onCreate()"));
		assertTrue(logs("CrashReporting").contains("successfully loaded application context"));
		assertTrue(logs(GooglePlayStoreBinding.class.getSimpleName()).contains("onCreate()"));
	}

	@Test
	public void startResumeAndExitReachTheExtensionsAndNotificationsAreCancelled() {
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted before start must be gone after it, so launching the activity has
		// to cancel what is showing.
		notifications.notify(1, new Notification());
		GameRun game = GameRun.start();
		assertEquals(0, shadowOf(notifications).size());

		SponsorPayBinding sponsorPay = SponsorPayBinding.getInstance();
		// Clearing mLuaState by reflection means the assertSame after resume can only pass if
		// resuming stores the current Lua state again, not if it was kept from start.
		ReflectionHelpers.setField(sponsorPay, "mLuaState", null);
		// A notification posted while the game runs must survive pause (count 1) and be cancelled
		// by resume (count 0).
		notifications.notify(2, new Notification());
		game.pause();
		assertEquals(1, shadowOf(notifications).size());
		game.resume();
		assertEquals(0, shadowOf(notifications).size());
		assertSame(game.lua(), ReflectionHelpers.getField(sponsorPay, "mLuaState"));

		// The instance is taken before destroy, so getInstance must return a different object
		// afterwards, meaning destroying the activity drops the old binding.
		GooglePlayStoreBinding playStore = GooglePlayStoreBinding.getInstance();
		game.destroy();
		assertNotSame(playStore, GooglePlayStoreBinding.getInstance());
	}
}
