package com.torrodor.dsbsvr;

/**
 * Compile-time constants are copied into the classes that use them, so those classes must be
 * recompiled after a change.
 */
public class Constants
{
	// production mode: CORSFilter gives credentials only to authorized requests
	public static final boolean isProduction = true;

	// milliseconds within which a repeat of the same request is ignored
	public static final long MINIMUM_REQUEST_DIFF = 1000;
}
