/*
 * Callback that CoronaEditText notifies when the user finishes text entry.
 */
package com.qualetra.fgextension;

public  interface EnterWatcher{
	public void userFinished();
}
