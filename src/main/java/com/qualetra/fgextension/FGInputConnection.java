/*
 * Wraps an input connection so that a backspace key-down deletes one character before the cursor
 * instead of being sent on as a key event. Every other event, including the backspace key-up, is
 * passed through to the target.
 */
package com.qualetra.fgextension;

import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

public class FGInputConnection extends InputConnectionWrapper {

	private String TAG = "FGInputConnection";
	
	public FGInputConnection(InputConnection target, boolean mutable) {
		super(target, mutable);
	}

	@Override
	public boolean sendKeyEvent(KeyEvent event) {
		boolean returnValue = false;
		Log.d( TAG, "sendKeyEvent "+ event.getAction());
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) { // ist ein backspace
            Log.d( TAG, "on backspace! ");
            // After the deletion the method reports false rather than the target's result.
            deleteSurroundingText(1, 0);
        }else{
        	returnValue = super.sendKeyEvent(event);
        }
		return returnValue;
	}

	
	
}
