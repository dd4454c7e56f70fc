/*
 * Starts the game, gives the activity a focused view, and has Lua collect each table passed to
 * onNativeTouchDelegate once startTouchListener has run. Touches are dispatched straight to the
 * focused view, and idle() runs whatever the binding posted, so every assert on touches follows
 * it. Events come back as Java maps whose Lua numbers arrive as doubles.
 */
package com.qualetra.fgextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.qualetra.warcards.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativeTouchBindingTest {

	/** Dispatches a touch to the view with focus (the engine's surface); true when consumed. */
	private static boolean touch(GameRun game, int action, float x, float y) {
		View focused = game.activity().getCurrentFocus();
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		boolean consumed = focused.dispatchTouchEvent(event);
		event.recycle();
		return consumed;
	}

	private static GameRun startListening() {
		GameRun game = GameRun.start();
		// Robolectric's activity reports the focused view only when told
		shadowOf(game.activity()).setCurrentFocus(game.activity().getWindow().getDecorView().findFocus());
		// The handler is defined before the listener starts and appends in arrival order, so
		// touches[n] is the nth delivered touch.
		game.eval("touches = {} function onNativeTouchDelegate(e) touches[#touches + 1] = e end");
		game.eval("fgextension.nativetouch.startTouchListener()");
		return game;
	}

	@SuppressWarnings("unchecked")
	private static Map<Object, Object> event(GameRun game, int n) {
		return (Map<Object, Object>) game.eval("return touches[" + n + "]");
	}

	@Test
	public void touchesReachOnNativeTouchDelegateUntilStopped() {
		GameRun game = startListening();
		touch(game, MotionEvent.ACTION_DOWN, 10, 20);
		touch(game, MotionEvent.ACTION_MOVE, 30, 45);
		touch(game, MotionEvent.ACTION_UP, 31, 46);
		game.idle();
		// Lua's # yields a number, which reaches Java as a Double, hence 3.0.
		assertEquals(3.0, game.eval("return #touches"));
		Map<Object, Object> began = event(game, 1);
		assertEquals("touch", began.get("name"));
		assertEquals("touch", began.get("type"));
		assertEquals("began", began.get("phase"));
		assertEquals(10.0, began.get("x"));
		assertEquals(20.0, began.get("y"));
		Map<Object, Object> moved = event(game, 2);
		assertEquals("moved", moved.get("phase"));
		assertEquals(30.0, moved.get("x"));
		assertEquals(45.0, moved.get("y"));
		// xStart and yStart on the move repeat the down position 10, 20, so the start point is
		// kept from ACTION_DOWN.
		assertEquals(10.0, moved.get("xStart"));
		assertEquals(20.0, moved.get("yStart"));
		assertEquals("ended", event(game, 3).get("phase"));

		game.eval("fgextension.nativetouch.stopTouchListener()");
		touch(game, MotionEvent.ACTION_DOWN, 5, 5);
		game.idle();
		// After stopTouchListener the down at 5, 5 adds nothing, and the count stays at 3.
		assertEquals(3.0, game.eval("return #touches"));
	}

	@Test
	public void touchesLeaveTheLuaStackAsTheyFoundIt() {
		GameRun game = startListening();
		game.lua().pushString("kept");
		touch(game, MotionEvent.ACTION_DOWN, 1, 2);
		game.idle();
		assertEquals(1.0, game.eval("return #touches"));
		// The string pushed before the touch is still alone on top, so delivering an event pops
		// everything it pushes.
		assertEquals(1, game.lua().getTop());
		assertEquals("kept", game.lua().toString(-1));
		// no handler: the touch is dropped
		game.eval("onNativeTouchDelegate = nil");
		touch(game, MotionEvent.ACTION_UP, 1, 2);
		game.idle();
		assertEquals(1, game.lua().getTop());
		assertEquals("kept", game.lua().toString(-1));
	}

	@Test
	public void cancelAndOtherActionsAndWhatIsConsumed() {
		GameRun game = startListening();
		// Only the move is reported as consumed here: down, cancel and the second pointer return
		// false, yet all four still reach Lua, as events 3 and 4 show.
		assertFalse(touch(game, MotionEvent.ACTION_DOWN, 1, 2));
		assertTrue(touch(game, MotionEvent.ACTION_MOVE, 3, 4));
		assertFalse(touch(game, MotionEvent.ACTION_CANCEL, 3, 4));
		// a second pointer going down (index 1 in the action): reported as ended
		assertFalse(touch(game, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 7, 8));
		game.idle();
		assertEquals("cancelled", event(game, 3).get("phase"));
		assertEquals("ended", event(game, 4).get("phase"));
	}
}
