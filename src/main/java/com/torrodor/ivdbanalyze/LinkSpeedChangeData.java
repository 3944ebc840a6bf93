/*
 * Counts link speed changes for one IP or IP:port key over four periods: total, last 30 days, last
 * 60 hours and last 6 hours. The counts are kept in one int array indexed by the public constants.
 * Set or increment calls fill the counts and the getters read them. Sorting orders entries by IP
 * address first and then by port.
 */
package com.torrodor.ivdbanalyze;

import com.torrodor.utils.IpAddress;

public class LinkSpeedChangeData implements Comparable<LinkSpeedChangeData> {

    String ipAddress;
    int descid;
    String name;

    // this is all the different link speed changes.
    int[] changes;
    /**
     * These are the index constants into changes. incrementLinkChange takes one of them directly,
     * and the array has exactly four slots, so any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public final static int _TOTAL = 0;
    public final static int _30DAY = 1;
    public final static int _60HOUR = 2;
    public final static int _6HOUR = 3;
    
    public  LinkSpeedChangeData(String ipAddress, int descid, String name) {
        this.ipAddress = ipAddress;
        this.descid = descid;
        this.name = name;
        changes=new int[4];
    }

    public int[] getChanges() {
        return changes;
    }

    
    public int getDescid() {
        return descid;
    }

    public String getIpAddress() {
        return ipAddress;
    }
    
    public String getName() {
        return name;
    }
    public void setTotalLinkChange(int value) {
        changes[_TOTAL]=value;
    }
    public void set30dayLinkChange(int value) {
        changes[_30DAY]=value;
    }
    public void set60hourLinkChange(int value) {
        changes[_60HOUR]=value;
    }
    public void set6hourLinkChange(int value) {
        changes[_6HOUR]=value;
    }
    public void incrementTotalLinkChange() {
        changes[_TOTAL]++;
    }
    public void increment30dayLinkChange() {
        changes[_30DAY]++;
    }
    public void increment60hourLinkChange() {
        changes[_60HOUR]++;
    }
    public void increment6hourLinkChange() {
        changes[_6HOUR]++;
    }
    
    public void incrementLinkChange(int whichType) {
        changes[whichType]++;
    }
    
    public int getTotalLinkChange() {
        return changes[_TOTAL];
    }
    
    public int get30dayLinkChange() {
        return changes[_30DAY];
    }
    
    public int get60hourLinkChange() {
        return changes[_60HOUR];
    }
    
    public int get6hourLinkChange() {
        return changes[_6HOUR];
    }

    @Override
    public String toString() {
        return  "LinkSpeedChangeData{" + " ipAddress=" + ipAddress + " descid=" + descid + "  name=" + name
                + "  changes=" + changes[_TOTAL]+" "+changes[_30DAY]+" "+changes[_60HOUR]+ " "+changes[_6HOUR]+" }";
    }


    @Override
    public int compareTo(LinkSpeedChangeData other) {
        
        String thisIP="";
        int thisPort=0;
        String otherIP="";
        int otherPort=0;
        
        if(ipAddress.contains(":"))  {
            thisIP=getIpFromIpPortString(ipAddress);
            thisPort=getPortFromIpPortString(ipAddress);
        }
        else {
            thisIP=ipAddress;
        }
        
         if(other.ipAddress.contains(":"))  {
            otherIP=getIpFromIpPortString(other.ipAddress);
            otherPort=getPortFromIpPortString(other.ipAddress);
        }
        else {
            otherIP=other.ipAddress;
        }
        
        IpAddress ip=new IpAddress(thisIP);
        IpAddress ipOther=new IpAddress(otherIP);
        
        int compVal=ip.compareTo(ipOther);
        if(compVal != 0 )
            return compVal;
        else {
            if(thisPort < otherPort)
                return -1;
            if(thisPort > otherPort)
                return 1;
            else 
                return 0;
        }
    }

    private String getIpFromIpPortString(String ipPort) {
        int index = ipPort.indexOf(":");
        return ipPort.substring(0, index);
    }

    private int getPortFromIpPortString(String ipPort) {
        int index = ipPort.indexOf(":");
        // A non-numeric port after the colon makes parseInt throw NumberFormatException out of
        // compareTo.
        return Integer.parseInt(ipPort.substring(index + 1));
    }
}
