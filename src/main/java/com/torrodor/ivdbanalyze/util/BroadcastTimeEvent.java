/*
 * Stores one timed broadcast sample for a device, with its transmit and receive values and an
 * interval. Events sort by time by default, and the static comparator sorts them by IP address
 * instead.
 */
package com.torrodor.ivdbanalyze.util;

import com.torrodor.utils.IpAddress;

import java.sql.Timestamp;
import java.util.Comparator;

/**
 * Holds a specific instance of a periodic broadcast time event.
 */
public class BroadcastTimeEvent implements Comparable<BroadcastTimeEvent>
{
	public Timestamp time;
	public String    ip;
	public String    name;
	public double    xmit;
	public double    recv; 
	public int       interval;
	
	public BroadcastTimeEvent(Timestamp t, String i, String n, double x, double r, int intervalIn)
	{
		time = t; ip = i; name = n; xmit = x; recv = r; interval = intervalIn;
	}

	public String toString()
	{
	    return time.toString() + "  " + ip + " smit=" + xmit + " recv=" + recv + " " + interval;
	}

    /**
     * The natural ordering is chronological, so sorting without a comparator puts events in time
     * order; time must be non-null.
     */
    public int compareTo(BroadcastTimeEvent b)
    {
        return time.compareTo(b.time);
    }

    
    /**
     * Each comparison builds an IpAddress from both ip strings.
     */
    public static Comparator<BroadcastTimeEvent> IpComparator = new Comparator<BroadcastTimeEvent>() 
    {
        public int compare(BroadcastTimeEvent bt1, BroadcastTimeEvent bt2)
        {
            IpAddress ip1 = new IpAddress(bt1.ip);
            IpAddress ip2 = new IpAddress(bt2.ip);

            int result = ip1.compareTo(ip2);
            return result;
	    }	
	};
	
}
