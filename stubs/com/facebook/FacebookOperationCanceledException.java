// Stand-in for the Facebook SDK 3 (outside code, not served): FacebookOperationCanceledException,
// the error of an operation the user cancelled.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
