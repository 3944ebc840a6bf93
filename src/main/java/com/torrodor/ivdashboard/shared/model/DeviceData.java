/*
 * Holds one device's addresses, numeric ids, user-defined names and status flags as a Serializable
 * record, so a whole instance can pass through Java serialization. Values come in only through the
 * setters, and childid is the only field this class reads back out. Every field starts at Java's
 * default (null, 0 or false) until its setter runs, and nothing here checks or links one field to
 * another.
 */
package com.torrodor.ivdashboard.shared.model;

import java.io.Serializable;

// DeviceData - one device of the device list (DeviceDataDTO)

public class DeviceData implements Serializable {

	/**
	 * The three address fields are plain Strings with no format check, so any text or null given
	 * to a setter is kept as it is.
	 */
	private String ipAddress;
	private String macAddress;
	private String netmask;
	/**
	 * These ids default to 0 until set, so a device whose setters never ran cannot be told apart
	 * from one whose id really is 0.
	 */
	private int networkid;
	private int childid;
	private int parentid;
	private int parentPortId;
	private int parentPortBwTid;
	private int childBwTid;
	private int childPingTid;
	private int switchUplinkBwTid;
	private boolean connected;
	private String name;
	private String location;
	private String description;
	private String ud1name;
	private String ud2name;
	private String ud3name;
	private String ud4name;
	private String ud5name;
	private String ud6name;
	private boolean ifWasPinged;
	private boolean verified;
	private boolean isWAP;
	private boolean autoConnect;
	private boolean isSwitch;
	private boolean hasRedBox;
	private boolean isWirelessDevice;
	private int criticalType;
	private String sSpeed;
	private String thumbnail;
	private boolean cloaked;

	// ------------------------------
	public int getChildid() {
		// This is the only getter, so code outside the class can read childid but none of the
		// other fields through this class.
		return childid;
	}
	// ------------------------------
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	public void setNetmask(String netmask) {
		this.netmask = netmask;
	}
	public void setNetworkid(int networkid) {
		this.networkid = networkid;
	}
	public void setChildid(int childid) {
		this.childid = childid;
	}
	public void setParentid(int parentid) {
		this.parentid = parentid;
	}
	public void setParentPortId(int parentPortId) {
		this.parentPortId = parentPortId;
	}
	public void setParentPortBwTid(int parentPortBwTid) {
		this.parentPortBwTid = parentPortBwTid;
	}
	public void setChildBwTid(int childBwTid) {
		this.childBwTid = childBwTid;
	}
	public void setChildPingTid(int childPingTid) {
		this.childPingTid = childPingTid;
	}
	public void setSwitchUplinkBwTid(int switchUplinkBwTid) {
		this.switchUplinkBwTid = switchUplinkBwTid;
	}
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setUd1name(String ud1name) {
		this.ud1name = ud1name;
	}
	public void setUd2name(String ud2name) {
		this.ud2name = ud2name;
	}
	public void setUd3name(String ud3name) {
		this.ud3name = ud3name;
	}
	public void setUd4name(String ud4name) {
		this.ud4name = ud4name;
	}
	public void setUd5name(String ud5name) {
		this.ud5name = ud5name;
	}
	public void setUd6name(String ud6name) {
		this.ud6name = ud6name;
	}
	public void setIfWasPinged(boolean ifWasPinged) {
		this.ifWasPinged = ifWasPinged;
	}
	public void setVerified(boolean verified) {
		this.verified = verified;
	}
	/**
	 * The setter names for the boolean flags drop the field's "is" prefix, so setWAP writes isWAP,
	 * setSwitch writes isSwitch and setWirelessDevice writes isWirelessDevice.
	 */
	public void setWAP(boolean isWAP) {
		this.isWAP = isWAP;
	}
	public void setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
	}
	public void setSwitch(boolean isSwitch) {
		this.isSwitch = isSwitch;
	}
	public void setHasRedBox(boolean hasRedBox) {
		this.hasRedBox = hasRedBox;
	}
	public void setWirelessDevice(boolean isWirelessDevice) {
		this.isWirelessDevice = isWirelessDevice;
	}
	public void setCriticalType(int criticalType) {
		this.criticalType = criticalType;
	}
	/**
	 * The speed is kept as text, not a number, and its setter name follows the field name sSpeed
	 * letter for letter.
	 */
	public void setsSpeed(String sSpeed) {
		this.sSpeed = sSpeed;
	}
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	public void setCloaked(boolean cloaked) {
		this.cloaked = cloaked;
	}
}
