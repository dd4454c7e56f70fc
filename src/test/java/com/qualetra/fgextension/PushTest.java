/*
 * Exercises push registration and delivery through a started game. Registration is read back
 * through GCMRegistrar and the Lua androidgcm table; pushes are broadcast to
 * FGLibGCMBroadcastReceiver as the RECEIVE intent. While the activity runs, a push becomes a Lua
 * notification event; while paused, it becomes a status-bar notification whose intent reopens
 * CoronaActivity, and resuming with those extras hands Lua an inactive event.
 */
package com.qualetra.fgextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ansca.corona.CoronaActivity;
import com.google.android.gcm.GCMRegistrar;
import com.qualetra.warcards.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Lua prelude for GameRun.start that records each notification event in order, so events[1] is
	 * the first push delivered.
	 */
	private static final String EVENTS = "events = {} Runtime:addEventListener('notification', function(e) events[#events + 1] = e end)";

	/** A push as the push service delivers it to the app's receiver. */
	private static void push(GameRun game, Intent extras) {
		// The explicit component sends the broadcast to that receiver alone; idle() then runs what
		// it posted before the test reads any result.
		game.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras)
				.setClassName(game.app(), FGLibGCMBroadcastReceiver.class.getName()));
		game.idle();
	}

	private static List<Notification> notifications(GameRun game) {
		return shadowOf((NotificationManager) game.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void registersAtStartUnregistersAndReportsErrors() {
		GameRun game = GameRun.start();
		String id = GCMRegistrar.getRegistrationId(game.app());
		assertFalse(id.isEmpty());
		assertNull(game.eval("return getAndroidLaunchArgs()"));
		assertEquals(id, game.eval("return fgextension.androidgcm.getGCMRegister('123')"));

		game.eval("fgextension.androidgcm.getGCMUnregister()");
		assertEquals("", GCMRegistrar.getRegistrationId(game.app()));
		// not registered: the first call answers nothing and registers anew
		assertEquals(0, game.evalAll("return fgextension.androidgcm.getGCMRegister('123')").size());
		String id2 = GCMRegistrar.getRegistrationId(game.app());
		assertFalse(id2.isEmpty());
		assertNotEquals(id, id2);
		assertEquals(id2, game.eval("return fgextension.androidgcm.getGCMRegister('123')"));

		// an empty sender id is refused; onError's report comes back from then on
		game.eval("fgextension.androidgcm.getGCMUnregister()");
		assertEquals(0, game.evalAll("return fgextension.androidgcm.getGCMRegister('')").size());
		// After the empty sender id fails, later calls return the reported error text instead of
		// an id.
		assertEquals("INVALID_SENDER", game.eval("return fgextension.androidgcm.getGCMRegister('123')"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void pushWhileRunningBecomesLuaEvent() {
		GameRun game = GameRun.start(EVENTS);
		push(game, new Intent().putExtra("alert", "Your turn").putExtra("sound", "horn").putExtra("msgid", "m7")
				.putExtra("payload", "{\"g\":1}").putExtra("creationTime", 1700000000L));
		push(game, new Intent().putExtra("alert", "Bare"));
		Map<Object, Object> events = (Map<Object, Object>) game.eval("return events");
		assertEquals(2, events.size());
		Map<Object, Object> e = (Map<Object, Object>) events.get(1.0);
		assertEquals("notification", e.get("name"));
		assertEquals("remote", e.get("type"));
		assertEquals("active", e.get("applicationState"));
		assertEquals("Your turn", e.get("alert"));
		assertEquals("horn", e.get("sound"));
		Map<Object, Object> x = (Map<Object, Object>) e.get("extras");
		assertEquals("m7", x.get("msgid"));
		assertEquals("{\"g\":1}", x.get("payload"));
		// Numbers reach Java as doubles, so the long creationTime 1700000000 reads back as
		// 1700000000.0.
		assertEquals(1700000000.0, x.get("creationTime"));

		e = (Map<Object, Object>) events.get(2.0);
		x = (Map<Object, Object>) e.get("extras");
		// Missing fields get defaults: sound 'default', msgid 'empty', an empty payload, and
		// creationTime set to the current time in seconds, checked within 5.
		assertEquals("default", e.get("sound"));
		assertEquals("empty", x.get("msgid"));
		assertEquals("", x.get("payload"));
		assertEquals(System.currentTimeMillis() / 1000.0, (Double) x.get("creationTime"), 5);
		assertTrue(notifications(game).isEmpty());
	}

	@Test
	public void pushWhilePausedPostsNotificationsThatLaunchTheGame() {
		GameRun game = GameRun.start(EVENTS);
		game.pause();
		push(game, new Intent().putExtra("alert", "Come back").putExtra("creationTime", 1234L));
		push(game, new Intent().putExtra("alert", "Still waiting"));
		List<Notification> posted = notifications(game);
		assertEquals(2, posted.size());
		Notification n = posted.get(0);
		assertEquals("War Cards", shadowOf(n).getContentTitle().toString());
		assertEquals("Come back", shadowOf(n).getContentText().toString());
		assertEquals(com.qualetra.warcards.R.drawable.corona_statusbar_icon_default, n.getSmallIcon().getResId());
		Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
		// The last saved intent is the one that opens the game, and it carries the push's
		// creationTime as a long extra.
		Intent open = opens[opens.length - 1];
		assertEquals(CoronaActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1234L, open.getLongExtra("creationTime", 0));
		// While paused, no Lua event is dispatched.
		assertEquals(0.0, game.eval("return #events"));

		// a push for the support desk goes to Helpshift, not to the status bar
		push(game, new Intent().putExtra("origin", "helpshift").putExtra("alert", "Agent replied"));
		// The count stays at 2 because the support-desk push posts nothing new.
		assertEquals(2, notifications(game).size());
		assertTrue(ShadowLog.getLogsForTag("Helpshift").stream().anyMatch(l -> l.msg.startsWith("handlePush") && l.msg.contains("Agent replied")));

		// resuming with the notification's extras hands them to Lua as an inactive notification
		game.activity().setIntent(new Intent().putExtra("alert", "Come back"));
		game.resume();
		assertEquals("inactive", game.eval("return events[1].applicationState"));
		assertEquals("Come back", game.eval("return events[1].alert"));
		// Resuming also clears the posted notifications.
		assertTrue(notifications(game).isEmpty());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void launchArgsComeFromTheLaunchingNotification() {
		// Starting from an intent with push extras makes getAndroidLaunchArgs return a
		// notification table, where creationTime sits under custom rather than extras.
		GameRun game = GameRun.start(new Intent().putExtra("alert", "Come back").putExtra("creationTime", 1234L), null);
		Map<Object, Object> n = (Map<Object, Object>) ((Map<Object, Object>) game.eval("return getAndroidLaunchArgs()")).get("notification");
		assertEquals("Come back", n.get("alert"));
		assertEquals("remote", n.get("type"));
		assertEquals(1234.0, ((Map<Object, Object>) n.get("custom")).get("creationTime"));
	}
}
