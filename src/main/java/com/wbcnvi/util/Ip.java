package com.wbcnvi.util;

import org.apache.commons.net.util.SubnetUtils;

/**
 * An IPv4 address.
 */
public class Ip
{
	private final String address;

	public Ip(String address)
	{
		this.address = address;
	}

	// true when other is in this address's subnet under the netmask
	public boolean isSeenBy(Ip other, Ip netmask)
	{
		SubnetUtils subnet = new SubnetUtils(address, netmask.address);
		subnet.setInclusiveHostCount(true);
		return subnet.getInfo().isInRange(other.address);
	}
}
