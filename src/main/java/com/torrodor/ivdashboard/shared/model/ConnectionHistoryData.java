/*
 * Plain record of one connection event with a device id, a time and an up/down state. With no
 * constructor, any field not set reads 0.
 */
package com.torrodor.ivdashboard.shared.model;

public class ConnectionHistoryData {
	private int deviceid;
	private long occurred;  // time
	private int updown;    // up/down state
	
	
	

	//----------------
	public int getDeviceid() {
		return deviceid;
	}
	//----------------
	public void setDeviceid(int deviceid) {
		this.deviceid = deviceid;
	}
	//----------------
	public long getOccurred() {
		return occurred;
	}
	//----------------
	public void setOccurred(long occurred) {
		this.occurred = occurred;
	}
	//----------------	
	public int getUpdown() {
		return updown;
	}
	//----------------
	public void setUpdown(int updown) {
		this.updown = updown;
	}
	
	

}
