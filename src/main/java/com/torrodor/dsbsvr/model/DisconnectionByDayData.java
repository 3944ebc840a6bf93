/*
 * Holds one device's disconnect counts by day, with its identity set through setters. Counts are
 * changed in place through the list that getDayTotals returns.
 */
package com.torrodor.dsbsvr.model;

import java.util.ArrayList;
import java.util.Collections;

// one device's disconnects: dayTotals holds days 0 to 6, then the total
public class DisconnectionByDayData {
	private int descid;
	private String ip;
	private String name;
	private String network;
	/**
	 * nCopies is copied into a growable list of eight zeros, so set(i, …) works at once for i from
	 * 0 to 7 without any prior add.
	 */
	private ArrayList<Integer> dayTotals = new ArrayList<>(Collections.nCopies(8, 0));

	public int getDescid() {
		return descid;
	}
	public void setDescid(int descid) {
		this.descid = descid;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setNetwork(String network) {
		this.network = network;
	}
	public ArrayList<Integer> getDayTotals() {
		return dayTotals;
	}
}
