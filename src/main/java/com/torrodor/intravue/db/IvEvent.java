/*
 * Holds one event row in public fields. The full constructor is filled from a query row, and the
 * empty one leaves fields to be set directly.
 */
package com.torrodor.intravue.db;

import java.sql.Timestamp;

/**
 * One row of IntraVUE's event table; events sort by the time they occurred.
 */
public class IvEvent implements Comparable<IvEvent>
{
	public int eventid;
	public int descid;
	public Timestamp occurred;
	public String ipAddress = "";
	public String description = "";
	public int type;
	public int classtype;

	/**
	 * Leaves occurred null, so such an event cannot be compared until occurred is set.
	 */
	public IvEvent()
	{
	}

	public IvEvent(int eventid, int descid, Timestamp occurred, String ipAddress, String description, int type, int classtype)
	{
		this.eventid = eventid;
		this.descid = descid;
		this.occurred = occurred;
		this.ipAddress = ipAddress;
		this.description = description;
		this.type = type;
		this.classtype = classtype;
	}

	@Override
	public int compareTo(IvEvent other)
	{
		// Only occurred is compared, so two events at the same instant compare as equal, and a
		// null occurred on either side throws NullPointerException.
		return occurred.compareTo(other.occurred);
	}

	@Override
	public String toString()
	{
		return occurred + " " + ipAddress + " class " + classtype + " " + description;
	}
}
