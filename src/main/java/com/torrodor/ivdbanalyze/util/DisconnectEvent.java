package com.torrodor.ivdbanalyze.util;

/**
 * Holds the disconnect counts of a specific device.
 */
public class DisconnectEvent implements Comparable<DisconnectEvent> 
{
	public String ip;     // IP address of the device
	public String name;   // Logical name of the device
	public int hr6;       // Count within last 6 hours 
	public int hr60;      // Count within last 60 hours
	public int day30;     // Count within last 30 days
	public int total;     // Total events since tracking began 
	
	public DisconnectEvent(String i, String n, int hr6In, int hr60In, int day30In, int totalIn)
	{
		ip = i; 
		name = n; 
		hr6 = hr6In;
		hr60 = hr60In;
	    day30 = day30In;
	    total = totalIn;
	}
	
    public int compareTo(DisconnectEvent de)
    {
    	// Sort in reverse order.
    	int t1 = hr6 + hr60 + day30;
    	int t2 = de.hr6 + de.hr60 + de.day30;
    	// Descending by the sum of the three window counts, so the busier device sorts first. For
    	// example, sums 5 and 9 give 4. The total field plays no part.
    	return (t2 - t1);
    }
    
}
