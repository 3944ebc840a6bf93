package com.torrodor.dashboard2dto.browser;

// a name to write for a device: type is name, loc or ud1 to ud6
public class NamesDTO {
	private int descid;
	private String type;
	private String name;

	public int getDescid() {
		return descid;
	}
	public String getType() {
		return type;
	}
	public String getName() {
		return name;
	}
}
