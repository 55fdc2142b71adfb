/* Stand-in for the Facebook SDK's Sharer (not served here): its result type. */
package com.facebook.share;

public interface Sharer {
	final class Result {
	}
}
