/*
 * Holds one threshold row: its id, its tpl value and two double limits, all written through
 * setters. It has no getters here and, unlike the other model classes, is not Serializable.
 */
package com.torrodor.ivdashboard.shared.model;

// one adjthr row: threshold id, type (tpl) and its two limits

public class ThresholdLimitData {

	private int threshid;
	private int tpl;
	private double v1;
	private double v2;

	//---------------------------------------------------------------
	public void setThreshid(int threshid) {
		this.threshid = threshid;
	}
	//---------------------------------------------------------------
	public void setTpl(int tpl) {
		this.tpl = tpl;
	}
	//---------------------------------------------------------------
	public void setV1(double v1) {
		this.v1 = v1;
	}
	//---------------------------------------------------------------
	public void setV2(double v2) {
		this.v2 = v2;
	}
}
