package com.torrodor.utils;

public class MacAddress
{
	private final String mac;

	public MacAddress(String mac)
	{
		this.mac = mac == null ? "" : mac;
	}

	// the vendor code (OUI): the first three bytes as six upper-case hex digits, empty when the address has none
	public String getVendorCode()
	{
		String hex = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
		return hex.length() < 6 ? "" : hex.substring(0, 6);
	}
}
