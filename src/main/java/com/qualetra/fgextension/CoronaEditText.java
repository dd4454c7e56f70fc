/*
 * Text field whose Enter or Done action either notifies an EnterWatcher or, in multiline mode,
 * inserts a newline at the selection. onCreateInputConnection sets the keyboard options from the
 * multiline flag. It also wraps the connection in FGInputConnection, which turns a backspace key
 * into text deletion. destroy drops the watcher and removes the view from its parent on the UI
 * thread.
 */
package com.qualetra.fgextension;

import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;

public class CoronaEditText extends EditText {

	private EnterWatcher _callOnFinished;
	private boolean _isMultiline;
	/**
	 * Self reference used by the listener and by destroy. It is assigned at the end of the
	 * constructor, before any editor action can arrive.
	 */
	private CoronaEditText _instance;
	protected static final String TAG = "CoronaEditText";

	public CoronaEditText(CoronaActivity coronaActivity,
			EnterWatcher _callOnFinished, boolean isMultiline) {
		super(coronaActivity);
		this._callOnFinished = _callOnFinished;
		this._isMultiline = isMultiline;
		
		this.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean returnValue = false;
				Log.d( TAG, "on editoraction: actionId = "+actionId);
				Log.d( TAG, "on editoraction: event = "+event);
				// Handles both the Enter key (IME_NULL) and the Done action; a null event means no
				// key event came with the action.
				if (actionId == EditorInfo.IME_NULL
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					if (event != null){
						// Only key-down notifies, so a press that also delivers key-up notifies
						// once.
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							
							_instance._callOnFinished.userFinished();
						}
						// In multiline mode a key-down both notifies the watcher and inserts a
						// newline.
						if (_isMultiline
								&& event.getAction() == KeyEvent.ACTION_DOWN) { // accept
																				// multiline
							int start = getSelectionStart();
							int end = getSelectionEnd();
							// Replaces the selected range with a newline; with no selection start
							// equals end and this is a plain insert.
							getText().replace(start, end,
									"\n", 0,
									"\n".length());

						}
					}else{
						
						if (_isMultiline){
							int start = getSelectionStart();
							int end = getSelectionEnd();
							getText().replace(start, end,
									"\n", 0,
									"\n".length());
						}else{
							_instance._callOnFinished.userFinished();
						}
					}
					// Returning true consumes the action so the default handling does not run.
					returnValue = true;
				} else {
					// Other actions are consumed only when they carry a backspace key event.
					if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_DEL) { // ist ein backspace
						Log.d( TAG, "consumed backspace button event");
						returnValue = true; // backspace swallows KEYCODE-DEL
					}
				}
				return returnValue;
			}

		});

		this._instance = this;
	}
	
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		FGInputConnection fic = new FGInputConnection(super.onCreateInputConnection(outAttrs), false);
		outAttrs.actionLabel = null;
		Log.d( TAG, "--------------------------------------------- MULTILINE: "+_isMultiline);
		if (_isMultiline) {
			outAttrs.imeOptions =  EditorInfo.IME_NULL;
			outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		else {
			outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
			// Single-line mode: Done action with input type TYPE_NULL.
			outAttrs.inputType = EditorInfo.TYPE_NULL;
		}
		
		return fic;
	} 
	

	public void destroy() {
		this.setOnFocusChangeListener(null);
		this._callOnFinished = null;

		Runnable removeMe = new Runnable() {
			@Override
			public void run() {
				try {
					// Any exception here, such as from a missing parent, is swallowed and the view
					// stays in place.
					ViewGroup vg = (ViewGroup) (CoronaEditText.this
							.getParent());
					vg.removeView(_instance);
					_instance = null;
				} catch (Exception ex) {

				}

			}
		};
		CoronaEnvironment.getCoronaActivity().runOnUiThread(removeMe);
	}
}
