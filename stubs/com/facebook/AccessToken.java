// Stand-in for the Facebook SDK 3 (outside code, not served): AccessToken, a sign-in token with
// its expiry and permissions.
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class AccessToken {

	private final String token;
	private final Date expires;
	private final Date lastRefresh;
	private final AccessTokenSource source;
	private final List<String> permissions;

	private AccessToken(String token, Date expires, Date lastRefresh, AccessTokenSource source, List<String> permissions) {
		this.token = token;
		this.expires = expires;
		this.lastRefresh = lastRefresh != null ? lastRefresh : new Date();
		this.source = source;
		this.permissions = permissions != null ? new ArrayList<String>(permissions) : new ArrayList<String>();
	}

	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime, Date lastRefreshTime,
			AccessTokenSource accessTokenSource, List<String> permissions) {
		return new AccessToken(accessToken, expirationTime, lastRefreshTime, accessTokenSource, permissions);
	}

	/**
	 * Package-private here, so only this package can read the token; in the SDK, getToken and
	 * getExpires are public.
	 */
	String getToken() {
		return token;
	}

	Date getExpires() {
		return expires;
	}

	@Override
	public String toString() {
		return "AccessToken(expires " + expires + ", refreshed " + lastRefresh + ", source " + source + ", permissions " + permissions + ")";
	}
}
