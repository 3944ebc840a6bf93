/*
 * Declares an empty class with no fields or methods.
 */
package com.torrodor.dsbsvr.model.threshold;

public class DeviceInfoHandler {
}
