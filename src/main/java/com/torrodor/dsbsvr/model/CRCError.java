/*
 * Mutable holder for an int id, a long device id, a switch address and port, two dates and three
 * counters. Every field has a plain getter and setter, and nothing is checked or derived.
 */
package com.torrodor.dsbsvr.model;

import java.util.Date;

public class CRCError {

	private int crcErrorId;
	/**
	 * Both Date fields stay null until set and are kept by reference, so a later change to the
	 * passed Date also shows here.
	 */
	private Date occured;
	private long deviceId;
	private String switchIp;
	private String switchPort;
	/**
	 * Numeric fields start at zero. count and hoursSinceLast are int, while cumulative is long.
	 */
	private int count;
	private Date lastOccured;
	private long cumulative;
	private int hoursSinceLast;
	
	
	public int getCrcErrorId() {
		return crcErrorId;
	}
	public void setCrcErrorId(int crcErrorId) {
		this.crcErrorId = crcErrorId;
	}
	public Date getOccured() {
		return occured;
	}
	public void setOccured(Date occured) {
		this.occured = occured;
	}
	public long getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}
	public String getSwitchIp() {
		return switchIp;
	}
	public void setSwitchIp(String switchIp) {
		this.switchIp = switchIp;
	}
	public String getSwitchPort() {
		return switchPort;
	}
	public void setSwitchPort(String switchPort) {
		this.switchPort = switchPort;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public Date getLastOccured() {
		return lastOccured;
	}
	public void setLastOccured(Date lastOccured) {
		this.lastOccured = lastOccured;
	}
	public long getCumulative() {
		return cumulative;
	}
	public void setCumulative(long cumulative) {
		this.cumulative = cumulative;
	}
	public int getHoursSinceLast() {
		return hoursSinceLast;
	}
	public void setHoursSinceLast(int hoursSiceLast) {
		this.hoursSinceLast = hoursSiceLast;
	}
	
	
}
