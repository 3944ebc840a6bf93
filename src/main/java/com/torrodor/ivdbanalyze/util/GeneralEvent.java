package com.torrodor.ivdbanalyze.util;

import com.torrodor.utils.IpAddress;

/**
 * GeneralEvent is used as a catch all for errors and warnings.
 */
public class GeneralEvent implements Comparable<GeneralEvent> 
{
	public String ip;
	public String name;
	public String time;
	public String description;
	public int    id;
	public int    descid;
	
	/**
	 * Argument order differs from field order: entryId becomes id, f becomes description and idIn
	 * becomes descid.
	 */
	public GeneralEvent(String i, String n, int entryId, String t, String f, int idIn)
	{
		ip = i; name = n; id = entryId; time = t; description = f;
		descid = idIn;
	}
	
    public int compareTo(GeneralEvent b)
    {
    	// Order by IP address, then by entry id.
    	IpAddress myIp = new IpAddress(this.ip);
    	IpAddress hisIp = new IpAddress(b.ip);
        int result = myIp.compareTo(hisIp);
        
        // Ties within one IP are broken by id alone; time and descid are ignored.
        if (0 == result)
        {
        	if (id < b.id) result = -1;
        	else if (id > b.id) result = 1;
        }
        return result;
    }
	
}
