package com.torrodor.ivdbanalyze;

import com.torrodor.utils.IpAddress;

public class LinkSpeedChangeData implements Comparable<LinkSpeedChangeData> {

    String ipAddress;
    int descid;
    String name;

    // this is all the different link speed changes.
    int[] changes;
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
        changes[0]=value;
    }
    public void set30dayLinkChange(int value) {
        changes[1]=value;
    }
    public void set60hourLinkChange(int value) {
        changes[2]=value;
    }
    public void set6hourLinkChange(int value) {
        changes[3]=value;
    }
    public void incrementTotalLinkChange() {
        changes[0]++;
    }
    public void increment30dayLinkChange() {
        changes[1]++;
    }
    public void increment60hourLinkChange() {
        changes[2]++;
    }
    public void increment6hourLinkChange() {
        changes[3]++;
    }
    
    public void incrementLinkChange(int whichType) {
        changes[whichType]++;
    }
    
    public int getTotalLinkChange() {
        return changes[0];
    }
    
    public int get30dayLinkChange() {
        return changes[1];
    }
    
    public int get60hourLinkChange() {
        return changes[2];
    }
    
    public int get6hourLinkChange() {
        return changes[3];
    }

    @Override
    public String toString() {
        return  "LinkSpeedChangeData{" + " ipAddress=" + ipAddress + " descid=" + descid + "  name=" + name
                + "  changes=" + changes[0]+" "+changes[1]+" "+changes[2]+ " "+changes[3]+" }";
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
        return Integer.parseInt(ipPort.substring(index + 1));
    }
}
