package com.qualetra.warcards;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.android.vending.billing.PlayStoreBillingService;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Installs the Play Store's billing stand-in on the device, as a device has the Play Store: the
 * package com.android.vending with a service answering the billing BIND intent. Plays also the
 * store's buy screen for a buy intent the app started.
 */
public final class PlayStoreInstall {
	static final String VENDING = "com.android.vending";
	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	static final ComponentName SERVICE = new ComponentName(VENDING, PlayStoreBillingService.class.getName());
	private static PlayStoreBillingService store;
	private static ShadowActivity.IntentSenderRequest answered;

	public static void install(Application app) {
		install(app, new PlayStoreBillingService());
	}

	/** Installs this store (the unpaid one, or a paid one made in a test) in place of any other. */
	public static <T extends PlayStoreBillingService> T install(Application app, T service) {
		Intent bind = new Intent(BIND).setPackage(VENDING);
		ServiceController.of(service, bind).create();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = VENDING;
		pm.installPackage(info);
		pm.addServiceIfNotPresent(SERVICE);
		pm.clearIntentFilterForService(SERVICE);
		pm.addIntentFilterForService(SERVICE, new IntentFilter(BIND));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, SERVICE, service.onBind(bind));
		store = service;
		return service;
	}

	/** Takes the Play Store off the device: the billing service neither resolves nor binds. */
	public static void uninstall(Application app) {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.clearIntentFilterForService(SERVICE);
		pm.removeService(SERVICE);
		pm.removePackage(VENDING);
		shadowOf(app).declareActionUnbindable(BIND);
		store = null;
	}

	/**
	 * The store's buy screen: answers the buy intent the activity started last and hands the
	 * result to the activity. False when no buy intent was started since the last answer.
	 */
	public static boolean answerBuyIntent(Activity activity) {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		if (request == null || request == answered || store == null) return false;
		answered = request;
		PendingIntent buy = ((RoboIntentSender) request.intentSender).getPendingIntent();
		Instrumentation.ActivityResult result = store.answerBuyIntent(shadowOf(buy).getSavedIntent());
		shadowOf(activity).callOnActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
		return true;
	}
}
