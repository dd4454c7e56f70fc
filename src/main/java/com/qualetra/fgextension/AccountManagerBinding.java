/*
 * Exposes Google account sign-in to Lua as the fgextension.accountmanager module. Each token call
 * keeps its Lua callback in the registry and runs the Google auth call in an AsyncTask started
 * from the UI thread. On success it dispatches a runtime task that calls the callback and frees
 * the reference. getUserToken either uses a given account name or first shows an account picker;
 * picker and consent-screen results both return through onHandleActivityResult, which starts the
 * token fetch again. Failures reach the callback as nil values or false.
 */
package com.qualetra.fgextension;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class AccountManagerBinding {

	private static AccountManagerBinding m_instance = null;

	public static AccountManagerBinding getInstance() {
		if (m_instance == null) {
			m_instance = new AccountManagerBinding();
		}
		return m_instance;
	}

	public void setCoronaActivity(CoronaActivity activity) {
	}

	/**
	 * register leaves the module table on the Lua stack, so the pop returns the stack to its
	 * earlier height.
	 */
	public void initLuaBinding(CoronaRuntime runtime) {
		LuaState L = runtime.getLuaState();
		NamedJavaFunction luaFuncList[] = { new LuaGetUserToken(),
				new LuaInvalidateUserToken(), new LuaIsFrameworkAvailable() };
		L.register("fgextension.accountmanager", luaFuncList);
		L.pop(1);
	}

	public class LuaGetUserToken implements NamedJavaFunction,
			CoronaActivity.OnActivityResultHandler {

		/**
		 * Registry reference to the pending Lua callback, or -1 when none is pending; each invoke
		 * with a function stores a new one here.
		 */
		private int callbackHandle;

		LuaGetUserToken() {
			super();
			callbackHandle = -1;
		}

		/**
		 * Calls callback(accountName, token), pushing nil for a null argument, so failures arrive
		 * as callback(nil, nil). The reference is freed and reset to -1 even when the call throws,
		 * so a second trigger does nothing.
		 */
		private void triggerCallback(LuaState L, String accountName,
				String token) {
			if (callbackHandle != -1) {
				try {
					L.rawGet(LuaState.REGISTRYINDEX, callbackHandle);
					if (accountName == null) {
						L.pushNil();
					} else {
						L.pushString(accountName);
					}

					if (token == null) {
						L.pushNil();
					} else {
						L.pushString(token);
					}
					L.call(2, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				L.unref(LuaState.REGISTRYINDEX, callbackHandle);
				callbackHandle = -1;
			}
		}

		/**
		 * Fetches an OAuth2 token with the userinfo.profile scope; the blocking
		 * GoogleAuthUtil.getToken runs in doInBackground, off the UI thread that created and
		 * started the task.
		 */
		private void getToken(final String accountName) {
			CoronaActivity ca = CoronaEnvironment.getCoronaActivity();

			ca.runOnUiThread(new Runnable() {
				public void run() {

					AsyncTask<Object, Void, Object> task = new AsyncTask<Object, Void, Object>() {

						@Override
						protected Object doInBackground(Object... params) {

							try {
								final String sessionToken = GoogleAuthUtil
										.getToken(
												CoronaEnvironment
														.getCoronaActivity(),
												accountName,
												"oauth2:https://www.googleapis.com/auth/userinfo.profile");
								System.out.println("!!! GET TOKEN "
										+ accountName);
								// Success is wrapped in a task and sent through a
								// CoronaRuntimeTaskDispatcher, so triggerCallback runs with the
								// runtime's Lua state rather than on this background thread.
								CoronaRuntimeTask task = new CoronaRuntimeTask() {
									public void executeUsing(
											CoronaRuntime runtime) {
										try {
											triggerCallback(
													runtime.getLuaState(),
													accountName, sessionToken);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								};

								CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(
										FGExtension.getInstance()
												.getCoronaRuntime()
												.getLuaState());
								dispatcher.send(task);
							} catch (UserRecoverableAuthException urae) {
								CoronaActivity activity = CoronaEnvironment
										.getCoronaActivity();
								if (activity != null) {
									int id = activity
											.registerActivityResultHandler(LuaGetUserToken.this);
									activity.startActivityForResult(
											urae.getIntent(), id);
								}
							} catch (Exception e) {
								e.printStackTrace();
								// A failure is dispatched to the runtime as well.
								CoronaExecuteWithSaveThread.createAndSendCoronaEvent(new CoronaRuntimeTask() {
									public void executeUsing(CoronaRuntime runtime) {
										triggerCallback(runtime.getLuaState(), null, null);
									}
								});
							}

							return null;
						}

					};
					task.execute((Object) null);
				}
			});
		}

		/**
		 * Call form is getUserToken(accountName, callback) or getUserToken(callback), with the
		 * callback on top. pushValue copies it before ref pops the copy, so the account name is
		 * still at index -2.
		 */
		@Override
		public int invoke(LuaState L) {
			if (L.isFunction(-1)) {
				L.pushValue(-1);
				callbackHandle = L.ref(LuaState.REGISTRYINDEX);

				String accountName = null;
				if (L.isString(-2)) {
					accountName = L.toString(-2);
				}

				// Without a name, the picker offers only com.google accounts, and its result
				// arrives in onHandleActivityResult.
				if (accountName != null) {
					getToken(accountName);
				} else {
					try {

						Intent intent = AccountPicker.newChooseAccountIntent(
								null, null, new String[] { "com.google" },
								false, null, null, null, null);

						CoronaActivity activity = CoronaEnvironment
								.getCoronaActivity();
						if (activity != null) {
							int id = activity.registerActivityResultHandler(this);
							activity.startActivityForResult(intent, id);
						}

					} catch (Exception e) {
						e.printStackTrace();
						// Picker setup failed, so the callback gets nil, nil at once, on the
						// calling thread.
						triggerCallback(L, null, null);
					}
				}

			} else {
				System.out
						.println("ERROR: fgextension.accountmanager.getUserToken() requires a Lua callback function.");
			}

			return 0;
		}

		/**
		 * RESULT_OK with an authAccount extra starts getToken for that account; a missing extra
		 * throws and is caught, and that or any other result code reports nil, nil. The handler is
		 * unregistered after each result, pairing one answer with each launch.
		 */
		@Override
		public void onHandleActivityResult(CoronaActivity activity,
				int requestCode, int resultCode, Intent intent) {
			
			if (resultCode == Activity.RESULT_OK && intent != null) {
				try {
					String accountName = intent.getExtras()
							.get("authAccount").toString();
					getToken(accountName);
				} catch (Exception ex) {
					ex.printStackTrace();
					triggerCallback(FGExtension.getInstance().getCoronaRuntime()
							.getLuaState(), null, null);
				}

			} else {
				triggerCallback(FGExtension.getInstance().getCoronaRuntime()
						.getLuaState(), null, null);
			}
			activity.unregisterActivityResultHandler(this);
		}

		@Override
		public String getName() {
			return "getUserToken";
		}
	}

	/**
	 * invalidateUserToken(token, callback): removes the token from Google's cache in the
	 * background, then calls callback(true), or callback(false) when the token is missing or the
	 * call throws.
	 */
	public class LuaInvalidateUserToken implements NamedJavaFunction {

		private int callbackHandle;

		LuaInvalidateUserToken() {
			super();
			callbackHandle = -1;
		}

		private void triggerCallback(LuaState L, boolean success) {
			if (callbackHandle != -1) {
				try {
					L.rawGet(LuaState.REGISTRYINDEX, callbackHandle);
					L.pushBoolean(success);
					L.call(1, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				L.unref(LuaState.REGISTRYINDEX, callbackHandle);
				callbackHandle = -1;
			}
		}

		private void invalidateToken(final String sessionToken) {
			CoronaActivity ca = CoronaEnvironment.getCoronaActivity();

			ca.runOnUiThread(new Runnable() {
				public void run() {

					AsyncTask<Object, Void, Object> task = new AsyncTask<Object, Void, Object>() {

						@Override
						protected Object doInBackground(Object... params) {

							try {
								System.out.println("!!! INVALIDATE TOKEN");
								GoogleAuthUtil.invalidateToken(
										CoronaEnvironment.getCoronaActivity(),
										sessionToken);
								CoronaRuntimeTask task = new CoronaRuntimeTask() {
									public void executeUsing(
											CoronaRuntime runtime) {
										try {
											triggerCallback(
													runtime.getLuaState(), true);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								};

								CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(
										FGExtension.getInstance()
												.getCoronaRuntime()
												.getLuaState());
								dispatcher.send(task);
							} catch (Exception e) {
								e.printStackTrace();
								// A failure is dispatched to the runtime as well.
								CoronaExecuteWithSaveThread.createAndSendCoronaEvent(new CoronaRuntimeTask() {
									public void executeUsing(CoronaRuntime runtime) {
										triggerCallback(runtime.getLuaState(), false);
									}
								});
							}

							return null;
						}

					};
					task.execute((Object) null);
				}
			});
		}

		@Override
		public int invoke(LuaState L) {
			if (L.isFunction(-1)) {
				L.pushValue(-1);
				callbackHandle = L.ref(LuaState.REGISTRYINDEX);

				// A missing token fails at once on the calling thread, before any background work.
				if (L.isString(-2)) {
					final String sessionToken = L.toString(-2);
					invalidateToken(sessionToken);

				} else {
					System.out
							.println("ERROR: fgextension.accountmanager.invalidateUserToken() requires a user token.");
					triggerCallback(L, false);
				}

			} else {
				System.out
						.println("ERROR: fgextension.accountmanager.invalidateUserToken() requires a Lua callback function.");
			}

			return 0;
		}

		@Override
		public String getName() {
			return "invalidateUserToken";
		}
	}

	public class LuaIsFrameworkAvailable implements NamedJavaFunction {

		LuaIsFrameworkAvailable() {
			super();
		}

		/**
		 * Pushes true without probing for any class; the false branch runs only if pushing the
		 * value throws.
		 */
		@Override
		public int invoke(LuaState L) {

			try {
				L.pushBoolean(true);
			} catch (Exception e) {
				L.pushBoolean(false);
			}

			return 1;
		}

		@Override
		public String getName() {
			return "isFrameworkAvailable";
		}
	}

}
