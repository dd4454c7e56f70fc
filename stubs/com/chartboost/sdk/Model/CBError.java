// Stand-in for the Chartboost SDK (outside code, not served): the error kinds named in the
// delegate's callbacks. The stand-in never reports one, so they have no values.
package com.chartboost.sdk.Model;

public class CBError {
	public enum CBImpressionError {
	}

	public enum CBClickError {
	}
}
