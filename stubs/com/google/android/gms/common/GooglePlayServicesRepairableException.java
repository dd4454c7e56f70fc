// Stand-in for Google Play services (outside code, not served):
// common.GooglePlayServicesRepairableException, Play services present but needing a repair.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

	private static final long serialVersionUID = 1L;

	public GooglePlayServicesRepairableException(String message) {
		super(message);
	}
}
