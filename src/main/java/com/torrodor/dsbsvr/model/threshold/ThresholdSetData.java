/*
 * Holds one requested threshold change as a plain bean with getters and setters. toString prints
 * id, type and new setting on one line.
 */
package com.torrodor.dsbsvr.model.threshold;

/**
 * A new setting for one threshold: type 1 ping, 2 receive, 3 transmit.
 */
public class ThresholdSetData {
	private int threshid;
	private int threshType;
	/**
	 * Stored as given; no range is checked here.
	 */
	private int newSetting;

	public int getThreshid() {
		return threshid;
	}
	public void setThreshid(int threshid) {
		this.threshid = threshid;
	}
	public int getThreshType() {
		return threshType;
	}
	public void setThreshType(int threshType) {
		this.threshType = threshType;
	}
	public int getNewSetting() {
		return newSetting;
	}
	public void setNewSetting(int newSetting) {
		this.newSetting = newSetting;
	}
	@Override
	public String toString() {
		return "threshid " + threshid + ", type " + threshType + ", newSetting " + newSetting;
	}
}
