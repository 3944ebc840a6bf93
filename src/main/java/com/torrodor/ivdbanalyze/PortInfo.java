/*
 * Holds one port's descriptor id, port number, threshold id, speed and uplink flag in public
 * fields. The constructor turns u into isUplink, where 0 means false and any other value means
 * true. hasChildSwitch starts false.
 */
package com.torrodor.ivdbanalyze;

public class PortInfo {
    
    public int descid;
    public int portno;
    public int threshid;
    public boolean isUplink;
    public int speed;
    public boolean hasChildSwitch=false;
    
    public PortInfo(int d, int p, int t, int s, int u) {
        descid=d;
        portno=p;
        threshid=t;
        speed=s;
        if(u == 0)
            isUplink=false;
        else
            isUplink=true;
    }
    
    @Override
    public String toString() {
        return "portno "+portno+", cid "+descid+", tid "+threshid+", isUp "+isUplink;
    }
}
