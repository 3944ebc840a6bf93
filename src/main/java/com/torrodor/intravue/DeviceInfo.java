/*
 * Holds one device's addresses, descriptor ids, names, flags, threshold ids and ports as public
 * fields that callers read and set directly. The constructor and the three setters for text
 * replace null with "". Any number outside 1 to 6 leaves every UD name unchanged, so only those
 * inputs reach a field. toInfoString gives one line for diagnostics.
 */
package com.torrodor.intravue;

import com.torrodor.ivdbanalyze.PortInfo;

import java.util.ArrayList;

/**
 * An IntraVUE device: its descriptor (parentid), its interface (childid), names, flags and threshold ids.
 */
public class DeviceInfo
{
	// ids of the name columns; UD1..UD6 are also the deviceview view ids of the user defined names
	public static final int DEVICE_NAME = 1;
	public static final int LOCATION_NAME = 2;
	public static final int UD1_NAME = 3;
	public static final int UD2_NAME = 4;
	public static final int UD3_NAME = 5;
	public static final int UD4_NAME = 6;
	public static final int UD5_NAME = 7;
	public static final int UD6_NAME = 8;
	public static final int VENDORMAC_NAME = 9;
	public static final int MAC_ADDRESS = 10;

	/**
	 * The value of criticalType until setCriticalType gives it another.
	 */
	public static final int KPI_UNKNOWN = -1;

	/**
	 * Text fields start as "" instead of null, so string use needs no null check unless a caller
	 * assigns null directly.
	 */
	public String ipAddress = "";
	public String macAddress = "";
	public String netmask = "";
	public int networkid;
	public int childid;
	public int parentid;
	public int parentPortId;
	public int parentPortBwTid;
	public int childBwTid;
	public int childPingTid;
	public int switchUplinkBwTid;
	public boolean connected;
	public boolean ifWasPinged;
	public boolean verified;
	public boolean isWAP;
	public boolean autoConnect;
	public boolean isSwitch;
	public boolean hasRedBox;
	public boolean isWirelessDevice;
	public int criticalType = KPI_UNKNOWN;
	public long speed;
	public String name = "";
	public String location = "";
	public String description = "";
	public String ud1name = "";
	public String ud2name = "";
	public String ud3name = "";
	public String ud4name = "";
	public String ud5name = "";
	public String ud6name = "";
	public String thumbnail = "";
	public String vendorName = "";
	/**
	 * Starts empty, and toInfoString reports only its size.
	 */
	public ArrayList<PortInfo> ports = new ArrayList<>();

	public DeviceInfo(String ipAddress, String macAddress, String netmask, int networkid, int childid, int parentid)
	{
		this.ipAddress = ipAddress == null ? "" : ipAddress;
		this.macAddress = macAddress == null ? "" : macAddress;
		this.netmask = netmask == null ? "" : netmask;
		this.networkid = networkid;
		this.childid = childid;
		this.parentid = parentid;
	}

	public void setName(String name)
	{
		this.name = name == null ? "" : name;
	}

	// number 1 to 6
	public void setUdName(int number, String udName)
	{
		String value = udName == null ? "" : udName;
		switch (number)
		{
		case 1: ud1name = value; break;
		case 2: ud2name = value; break;
		case 3: ud3name = value; break;
		case 4: ud4name = value; break;
		case 5: ud5name = value; break;
		case 6: ud6name = value; break;
		// Any other number, including 0, 7 or a column id like UD6_NAME (8), is silently ignored.
		default: break;
		}
	}

	public void setSpeed(long speed)
	{
		this.speed = speed;
	}

	public void setCriticalType(int criticalType)
	{
		this.criticalType = criticalType;
	}

	public String toInfoString()
	{
		// Leaves out ip, location, description and the UD names. Field order in the text follows
		// the argument order below.
		return String.format("name %s, mac %s, nw %d, child %d, parent %d, connected %b, verified %b, switch %b, ports %d, pingTid %d, bwTid %d, parentPort %d, parentPortBwTid %d, uplinkBwTid %d, speed %d",
				name, macAddress, networkid, childid, parentid, connected, verified, isSwitch, ports.size(), childPingTid, childBwTid,
				parentPortId, parentPortBwTid, switchUplinkBwTid, speed);
	}
}
