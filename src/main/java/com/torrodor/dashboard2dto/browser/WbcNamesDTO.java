package com.torrodor.dashboard2dto.browser;

// a network: name, top parent, network id and a count
public class WbcNamesDTO {
	private String name;
	private String topParent;
	private int networkId;
	private int count;

	public WbcNamesDTO(String name, String topParent, int networkId, int count) {
		this.name = name;
		this.topParent = topParent;
		this.networkId = networkId;
		this.count = count;
	}
}
