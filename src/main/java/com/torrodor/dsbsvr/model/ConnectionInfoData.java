/*
 * Holds one device's connection state as built from a single query row. lastEvent is null when the
 * device has no class-103 event, because max over no rows is null.
 */
package com.torrodor.dsbsvr.model;

import java.util.Date;

// the connection state of one device
public class ConnectionInfoData {
	private int descid;
	private String name;
	private String ip;
	private String network;
	private boolean connected;
	private boolean verified;
	private Date lastEvent;

	public ConnectionInfoData(int descid, String name, String ip, String network, boolean connected, boolean verified, Date lastEvent) {
		this.descid = descid;
		this.name = name;
		this.ip = ip;
		this.network = network;
		this.connected = connected;
		this.verified = verified;
		this.lastEvent = lastEvent;
	}
}
