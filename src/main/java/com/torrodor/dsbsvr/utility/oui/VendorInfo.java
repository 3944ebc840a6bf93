/*
 * Read-only holder for one OUI entry's prefix, full vendor name and short name, set only through a
 * constructor.
 */
package com.torrodor.dsbsvr.utility.oui;

public class VendorInfo {
	private String oui;
	private String vendor;
	private String shortName;
	
	public VendorInfo(String oui, String vendor, String shortName) {
		this.oui = oui;
		this.vendor = vendor;
		this.shortName = shortName;
	}

	public VendorInfo(String oui, String shortName) {
		this.oui = oui;
		// Vendor becomes empty rather than null when only a short name is given.
		this.vendor = "";
		this.shortName = shortName;
	}

	public String getOui() {
		return oui;
	}

	public String getVendor() {
		return vendor;
	}
	public String getShortName() {
		return shortName;
	}

}
