// Stand-in for the Facebook SDK 3 (outside code, not served): widget.WebDialog, the app requests
// dialog. It stands in for the server too: show() completes at once, with a FacebookException when
// the session is not open, else with a new request id ("request") and the recipients named in the
// params' comma-separated "to" as "to[0]", "to[1]", ...
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.Random;

public class WebDialog {

	private static final String TAG = "Facebook";
	private static final Random requestIds = new Random();

	private final Session session;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	private WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
		this.session = session;
		this.parameters = parameters != null ? parameters : new Bundle();
		this.listener = listener;
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.session = session;
			this.parameters = parameters;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(session, parameters, listener);
		}
	}

	public void show() {
		Log.d(TAG, "requests dialog with " + parameters.keySet());
		Bundle values = null;
		FacebookException error = null;
		if (session == null || !session.isOpened()) {
			error = new FacebookException("The requests dialog needs an open session.");
		} else {
			values = new Bundle();
			values.putString("request", Long.toString(requestIds.nextLong() >>> 1));
			String to = parameters.getString("to");
			if (to != null) {
				int i = 0;
				for (String recipient : to.split(",")) {
					if (!recipient.trim().isEmpty()) {
						values.putString("to[" + i++ + "]", recipient.trim());
					}
				}
			}
		}
		Log.d(TAG, "requests dialog completes with " + (error != null ? error.getMessage() : "request " + values.getString("request")));
		if (listener != null) {
			listener.onComplete(values, error);
		}
	}
}
