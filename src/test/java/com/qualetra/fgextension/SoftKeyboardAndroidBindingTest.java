/*
 * Drives the Lua softkeyboard table against the game's overlay: showEditText places one
 * CoronaEditText on it and a second call reuses that view, hideEditText removes it, and getText
 * reads it or returns nothing once it is gone. The view and the input filter live in static
 * fields, so start() clears them by reflection before each game. Text, keys and editor actions go
 * in through an InputConnection or dispatchKeyEvent, and the tests check the view's text and the
 * Lua globals done, doneWith and got.
 */
package com.qualetra.fgextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.qualetra.warcards.GameRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardAndroidBindingTest {

	/**
	 * A fresh game per test, whose Lua already counts onDonePressed calls in done and keeps the
	 * last argument in doneWith.
	 */
	private GameRun game;

	@Before
	public void start() {
		// the view and the filter are static: a test starts without them
		ReflectionHelpers.setStaticField(SoftKeyboardAndroidBinding.class, "m_edittext", null);
		ReflectionHelpers.setStaticField(SoftKeyboardAndroidBinding.class, "m_inputfilter", null);
		game = GameRun.start();
		game.eval("done = 0 function onDonePressed(v) done = done + 1 doneWith = v end");
	}

	private FrameLayout overlay() {
		return game.activity().getOverlayView();
	}

	private CoronaEditText editText() {
		return (CoronaEditText) overlay().getChildAt(0);
	}

	/** blue, green, red, alpha, multiline, height, width, y, x, size, text */
	private void show(String args) {
		// Arguments are pasted into the Lua call as source text, so strings must be quoted by the
		// caller, as in 'hello'.
		game.eval("fgextension.softkeyboard.showEditText(" + args + ")");
	}

	private boolean keyboardShown() {
		return shadowOf((InputMethodManager) game.activity().getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
	}

	@Test
	public void showEditTextPutsTheTextOnTheOverlayAndASecondCallUpdatesIt() {
		show("10, 20, 30, 200, false, 40, 300, 50, 60, 18, 'hello'");
		assertEquals(1, overlay().getChildCount());
		CoronaEditText edit = editText();
		assertEquals("hello", edit.getText().toString());
		assertEquals(18f, edit.getTextSize(), 0f);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) edit.getLayoutParams();
		assertEquals(300, params.width);
		assertEquals(40, params.height);
		assertEquals(60, params.leftMargin);
		assertEquals(50, params.topMargin);
		// Worked colour: the arguments 10, 20, 30, 200 are blue, green, red and alpha, giving
		// argb(200, 30, 20, 10); the text colour keeps only that alpha, over black.
		assertEquals(Color.argb(200, 30, 20, 10), ((ColorDrawable) edit.getBackground()).getColor());
		assertEquals(Color.argb(200, 0, 0, 0), edit.getCurrentTextColor());
		assertEquals("hello", game.eval("return fgextension.softkeyboard.getText()"));

		show("1, 2, 3, 255, false, 45, 200, 70, 80, 12, 'world'");
		assertEquals(1, overlay().getChildCount());
		assertSame(edit, editText());
		assertEquals("world", game.eval("return fgextension.softkeyboard.getText()"));
		assertEquals(80, ((FrameLayout.LayoutParams) edit.getLayoutParams()).leftMargin);
		assertEquals(Color.argb(255, 3, 2, 1), ((ColorDrawable) edit.getBackground()).getColor());
		// The cursor ends after the new text, and 'world' has 5 characters.
		assertEquals(5, edit.getSelectionStart());

		game.eval("fgextension.softkeyboard.hideEditText()");
		assertEquals(0, overlay().getChildCount());
		// select('#') gives 0, so after the view is removed getText returns no value at all, not
		// nil.
		assertEquals(0.0, game.eval("return select('#', fgextension.softkeyboard.getText())"));
	}

	@Test
	public void hideEditTextTwiceFromTheGameThread() throws Exception {
		show("0, 0, 0, 255, false, 40, 300, 0, 0, 18, 'abc'");
		// the engine runs Lua off the UI thread, so both hides are posted before either runs
		Thread gameThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Each hide called from this thread is posted and runs only at game.idle(), so the
				// second one runs after the first has already removed the view.
				game.lua().load("fgextension.softkeyboard.hideEditText() fgextension.softkeyboard.hideEditText()", "hide");
				game.lua().call(0, 0);
			}
		});
		gameThread.start();
		gameThread.join();
		game.idle();
		assertEquals(0, overlay().getChildCount());
		assertEquals(0.0, game.eval("return select('#', fgextension.softkeyboard.getText())"));
	}

	@Test
	public void wrongArgumentsShowNothing() {
		// The first call has only ten arguments, the second a string where the multiline boolean
		// belongs; neither adds a view.
		show("20, 30, 200, false, 40, 300, 50, 60, 18, 'ten arguments'");
		show("10, 20, 30, 200, 'no', 40, 300, 50, 60, 18, 'not a boolean'");
		assertEquals(0, overlay().getChildCount());
	}

	@Test
	public void inputFilterKeepsOnlyItsCharactersAndSpaces() {
		show("0, 0, 0, 255, false, 40, 300, 0, 0, 18, 'a1'");
		CoronaEditText edit = editText();
		InputConnection input = edit.onCreateInputConnection(new EditorInfo());
		// a filter applies to the view at once
		game.eval("fgextension.softkeyboard.setInputFilter({ 'a', 'b' })");
		input.commitText(" xb!", 1);
		// Worked filter: committing ' xb!' keeps the space and b and drops x and !, while the 1
		// already in the view is not filtered again.
		assertEquals("a1 b", edit.getText().toString());
		// composing text arrives as a SpannableStringBuilder
		input.setComposingText("a? a", 1);
		input.finishComposingText();
		// 'a? a' loses its ? and is appended as 'a a'.
		assertEquals("a1 ba a", edit.getText().toString());
		// and to a view made later
		game.eval("fgextension.softkeyboard.hideEditText()");
		show("0, 0, 0, 255, false, 40, 300, 0, 0, 18, 'a1 b2'");
		// The starting text of a view made after setInputFilter is filtered too: 'a1 b2' becomes
		// 'a b'.
		assertEquals("a b", editText().getText().toString());
	}

	@Test
	public void doneEnterAndBackspaceKeys() {
		show("0, 0, 0, 255, false, 40, 300, 0, 0, 18, 'abc'");
		CoronaEditText edit = editText();
		InputConnection input = edit.onCreateInputConnection(new EditorInfo());
		input.performEditorAction(EditorInfo.IME_ACTION_DONE);
		game.idle();
		assertEquals(1.0, game.eval("return done"));
		// onDonePressed receives the string 'true', not a boolean.
		assertEquals("true", game.eval("return doneWith"));
		// one Enter press (down and up) finishes once
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		game.idle();
		assertEquals(2.0, game.eval("return done"));
		assertEquals("abc", edit.getText().toString());
		// backspace: one character per press, with the window's keys reaching the edit text
		((ShadowViewRootImpl) Shadow.extract(edit.getViewRootImpl())).callWindowFocusChanged(true);
		edit.requestFocus();
		// The DEL down returns false from sendKeyEvent, yet the down and up pair still removes one
		// character from 'abc'.
		assertFalse(input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
		input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		game.idle();
		assertEquals("ab", edit.getText().toString());

		// multiline (fixed when the view is made): Enter inserts a newline at the cursor
		game.eval("fgextension.softkeyboard.hideEditText()");
		show("0, 0, 0, 255, true, 40, 300, 0, 0, 18, 'ab'");
		edit = editText();
		edit.setSelection(1);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// setSelection(1) puts the newline between a and b.
		assertEquals("a\nb", edit.getText().toString());
		// an editor action without a key event only inserts the newline
		game.idle();
		Object doneBefore = game.eval("return done");
		edit.onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_NULL);
		game.idle();
		assertEquals("a\n\nb", edit.getText().toString());
		// IME_NULL inserts a second newline at the cursor, and done does not change.
		assertEquals(doneBefore, game.eval("return done"));
	}

	@Test
	public void clipboardPushThenGet() {
		game.eval("got = {} function askOnClipboardResult(text) got[#got + 1] = text end");
		// nothing on the clipboard: an empty string
		game.eval("fgextension.softkeyboard.getFromClipboard()");
		game.eval("fgextension.softkeyboard.pushToClipboard('copied')");
		// A table argument pushes nothing, so the clipboard still holds 'copied' for the next
		// read.
		game.eval("fgextension.softkeyboard.pushToClipboard({})");
		game.eval("fgextension.softkeyboard.getFromClipboard()");
		assertEquals(2.0, game.eval("return #got"));
		assertEquals("", game.eval("return got[1]"));
		assertEquals("copied", game.eval("return got[2]"));
	}

	@Test
	public void showAndHideKeyboard() {
		// no edit text: nothing to show
		game.eval("fgextension.softkeyboard.showKeyboard()");
		assertFalse(keyboardShown());
		show("0, 0, 0, 255, false, 40, 300, 0, 0, 18, 'abc'");
		game.eval("fgextension.softkeyboard.showKeyboard()");
		assertTrue(keyboardShown());
		// showKeyboard also moves focus to the edit text.
		assertTrue(editText().hasFocus());
		game.eval("fgextension.softkeyboard.hideKeyboard()");
		assertFalse(keyboardShown());
		// gaining focus shows it again
		editText().clearFocus();
		assertFalse(editText().hasFocus());
		editText().requestFocus();
		game.idle();
		// The keyboard shows only after idle(), so showing it on focus happens in posted work.
		assertTrue(keyboardShown());
	}
}
