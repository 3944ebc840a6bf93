package com.torrodor.ivdbanalyze;

import com.torrodor.utils.IpAddress;

/**
 * The report's device: an IntraVUE device that sorts by IP address and gives its names by column id.
 */
public class DeviceInfo extends com.torrodor.intravue.DeviceInfo implements Comparable<DeviceInfo> {

    public DeviceInfo(String ipAddress, String macAddress, String netmask, int networkid, int childid, int parentid) {
        super(ipAddress, macAddress, netmask, networkid, childid, parentid);
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName == null ? "" : vendorName;
    }

    // the name of a report column, by the column ids of com.torrodor.intravue.DeviceInfo
    public String getNameByType(int type) {
        switch (type) {
            case DEVICE_NAME: return name;
            case LOCATION_NAME: return location;
            case UD1_NAME: return ud1name;
            case UD2_NAME: return ud2name;
            case UD3_NAME: return ud3name;
            case UD4_NAME: return ud4name;
            case UD5_NAME: return ud5name;
            case UD6_NAME: return ud6name;
            case VENDORMAC_NAME: return vendorName;
            case MAC_ADDRESS: return macAddress;
            default: return "";
        }
    }

    @Override
    public int compareTo(DeviceInfo other) {
        return new IpAddress(ipAddress).compareTo(new IpAddress(other.ipAddress));
    }
}
