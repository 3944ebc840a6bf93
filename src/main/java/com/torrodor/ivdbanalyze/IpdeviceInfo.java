/*
 * Holds one network device's IP, MAC, netmask, interface and network ids, name, parent id and
 * connected/verified flags, and sorts devices by IP address. The constructor that takes connected
 * and verified marks them as set. The shorter one defaults both to false and leaves
 * isConnectedVerifiedSet false, so a reader can tell real false values from defaults.
 */
package com.torrodor.ivdbanalyze;

import com.torrodor.utils.IpAddress;

/**
 * THIS is used to store devices on the network AND if they are connected and whether IV is verified.
 */
public class IpdeviceInfo implements Comparable<IpdeviceInfo> {

    String ipAddress;
    String macAddress;
    String netmask;
    int ifdescid;
    int nwid;
    String name;
    boolean connected;
    boolean verified;
    boolean isConnectedVerifiedSet=false;
    int parentid;

    public IpdeviceInfo(String ipAddress, String macAddress, String netmask, int ifdescid, int nwid, String name,
            boolean verified, boolean connected, int parent) {
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
        this.netmask = netmask;
        this.ifdescid = ifdescid;
        this.nwid = nwid;
        this.name = name;
        this.connected = connected;
        this.verified = verified;
        this.parentid = parent;
        isConnectedVerifiedSet=true;
    }

    public IpdeviceInfo(String ipAddress, String macAddress, String netmask, int ifdescid, int nwid, String name,
            int parent) {
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
        this.netmask = netmask;
        this.ifdescid = ifdescid;
        this.nwid = nwid;
        this.name = name;
        this.connected = false;
        this.verified = false;
        isConnectedVerifiedSet=false;
        this.parentid = parent;
    }

    @Override
    public int compareTo(IpdeviceInfo otherInfo) {
        // Both strings are parsed into IpAddress on every comparison, so the order comes from
        // IpAddress.compareTo rather than from string order.
        IpAddress thisIp=new IpAddress(ipAddress);
        IpAddress otherIp=new IpAddress(otherInfo.ipAddress);
        return thisIp.compareTo(otherIp);
    }
}
