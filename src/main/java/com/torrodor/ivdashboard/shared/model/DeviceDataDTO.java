/*
 * Serializable bundle of an ErrorInfoIv and a list of DeviceData. Both are created in the
 * constructor, so a new instance starts with an empty list.
 */
package com.torrodor.ivdashboard.shared.model;

import java.io.Serializable;
import java.util.ArrayList;

// DeviceDataDTO - list of devices with error info

public class DeviceDataDTO implements Serializable {

	private ErrorInfoIv errorInfo;
	private ArrayList<DeviceData> devicelist;

	// ------------------------------
	public DeviceDataDTO() {
		errorInfo = new ErrorInfoIv();
		devicelist = new ArrayList<>();
	}
	// ------------------------------
	public ErrorInfoIv getErrorInfo() {
		return errorInfo;
	}
	// ------------------------------
	public void setErrorInfo(ErrorInfoIv errorInfo) {
		this.errorInfo = errorInfo;
	}
	// ------------------------------
	public ArrayList<DeviceData> getDevicelist() {
		return devicelist;
	}
	// ------------------------------
	public void setDevicelist(ArrayList<DeviceData> devicelist) {
		// Replaces the list reference outright, so passing null leaves getDevicelist returning
		// null.
		this.devicelist = devicelist;
	}


}
