package com.torrodor.intravue.topology;

/**
 * An IntraVUE network: its id, its name and the top parent of its scan range.
 */
public class IntravueNetworkInfo
{
	public int networkId;
	public String name;
	public String topParent;

	public IntravueNetworkInfo(int networkId, String name, String topParent)
	{
		this.networkId = networkId;
		this.name = name == null ? "" : name;
		this.topParent = topParent == null ? "" : topParent;
	}
}
