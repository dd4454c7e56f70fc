// Stand-in for Google Play services' app state listener (outside code, not served): hears a state key's
// data after a load or write, or a conflict between the data written and a newer version in the cloud.
package com.google.android.gms.appstate;

public interface OnStateLoadedListener {
	void onStateLoaded(int statusCode, int stateKey, byte[] localData);

	void onStateConflict(int stateKey, String resolvedVersion, byte[] localData, byte[] serverData);
}
