// Stand-in for the Facebook SDK 3 (outside code, not served): AccessTokenSource, where a token
// came from.
package com.facebook;

public enum AccessTokenSource {
	WEB_VIEW
}
