package com.torrodor.ivdbanalyze.util;

/**
 * PingFailureEvent holds the ping failure counts of a device over several time windows.
 */
public class PingFailureEvent implements Comparable<PingFailureEvent>
{
	public String ip;
	public String name;
	public int hr6;
	public int hr60;
	public int day30;
	
	public PingFailureEvent(String i, String n, int hr6In, int hr60In, int day30In)
	{
		ip = i;
		name = n;
		hr6 = hr6In;
		hr60 = hr60In;
		day30 = day30In;
	}
	
	public int compareTo(PingFailureEvent psf)
	{
		// Sort in reverse order.
		int i = 0;
		int cIp1 = this.hr6+this.hr60+this.day30;
		int cIp2 = psf.hr6+psf.hr60+psf.day30;
		
		// A higher combined count sorts first. Tie-break example: counts 4/0/0 rank ahead of
		// 0/4/0.
		if (cIp1 > cIp2) i = -1;
		else if(cIp1 < cIp2) i = 1;
		else
		{
		  // Same total: compare most recent count, then next recent, then older.
		    if (this.hr6 > psf.hr6) i = -1;
		    else if(this.hr6 < psf.hr6) i = 1;
		    else if (this.hr60 > psf.hr60) i = -1;
		    else if(this.hr60 < psf.hr60) i = 1;
		    else if (this.day30 > psf.day30) i = -1;
		    else if(day30 < psf.day30) i = 1;
		}
		// Returns 0 only when all three counts match; ip and name are never compared.
		return i;
	}
}
