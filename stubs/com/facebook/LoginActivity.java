// Stand-in for the Facebook SDK 3 (outside code, not served): LoginActivity, the login screen that
// Session.openForRead or openForPublish starts for a result. With no server behind it, it signs in
// at once: it issues a new opaque token valid for 60 days for the app id it was given and hands back
// EXTRA_TOKEN and EXTRA_EXPIRES (ms since the epoch); without an app id it answers cancelled.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class LoginActivity extends Activity {

	public static final String EXTRA_APP_ID = "com.facebook.app_id";
	public static final String EXTRA_PERMISSIONS = "com.facebook.permissions";
	public static final String EXTRA_TOKEN = "com.facebook.access_token";
	public static final String EXTRA_EXPIRES = "com.facebook.expires";

	private static final String TAG = "Facebook";
	private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String appId = getIntent().getStringExtra(EXTRA_APP_ID);
		if (appId == null || appId.isEmpty()) {
			Log.e(TAG, "login screen started without an app id");
			setResult(RESULT_CANCELED);
		} else {
			Log.d(TAG, "login to app " + appId + " with permissions " + getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS));
			Intent answer = new Intent();
			answer.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString().replace("-", ""));
			answer.putExtra(EXTRA_EXPIRES, System.currentTimeMillis() + TOKEN_LIFETIME_MS);
			setResult(RESULT_OK, answer);
		}
		finish();
	}
}
