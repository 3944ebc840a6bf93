/*
 * Passes the message, the exception and the line limit straight to
 * WbcUtilities.getExceptionStackLines and returns its text unchanged.
 */
package com.torrodor.ivdbanalyze;

import com.torrodor.dsbsvr.utility.WbcUtilities;

public class NhmUtils {

    public static String getExceptionStackLines(String message, Exception ex, int maxLines) {
        return WbcUtilities.getExceptionStackLines(message, ex, maxLines);
    }
}
