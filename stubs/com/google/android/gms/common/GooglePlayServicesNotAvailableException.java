// Stand-in for Google Play services (outside code, not served):
// common.GooglePlayServicesNotAvailableException, Play services missing from the device.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public GooglePlayServicesNotAvailableException(String message) {
		super(message);
	}
}
