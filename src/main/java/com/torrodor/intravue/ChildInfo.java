package com.torrodor.intravue;

/**
 * One descriptor of IntraVUE's topology: a device, an interface or a port, with its parent descriptor.
 */
public class ChildInfo
{
	public static final int TYPE_DEVICE = 1;
	public static final int TYPE_IF = 2;
	public static final int TYPE_PORT = 3;

	public int descid;
	public int parent;
	public int networkId;
	public int iType;
	public boolean isUplinkPort;
	public String name = "";

	public ChildInfo(int descid, int parent, int networkId, int iType)
	{
		this.descid = descid;
		this.parent = parent;
		this.networkId = networkId;
		this.iType = iType;
	}

	@Override
	public String toString()
	{
		return "descid " + descid + ", parent " + parent + ", nw " + networkId + ", type " + iType + ", uplink " + isUplinkPort + ", name " + name;
	}
}
