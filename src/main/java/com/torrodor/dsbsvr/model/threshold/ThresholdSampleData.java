/*
 * Mutable holder for two int identifiers and two float values, with getters, setters and a
 * toString that prints all four fields.
 */
package com.torrodor.dsbsvr.model.threshold;

public class ThresholdSampleData {

	private int descid;
	private int sampleno;
	private float v1;
	private float v2;
	

	public int getDescid() {
		return descid;
	}

	public void setDescid(int descid) {
		this.descid = descid;
	}


	public int getSampleno() {
		return sampleno;
	}

	public void setSampleno(int sampleno) {
		this.sampleno = sampleno;
	}

	public float getV1() {
		return v1;
	}

	public void setV1(float v1) {
		this.v1 = v1;
	}
	
	public float getV2() {
		return v2;
	}

	public void setV2(float v2) {
		this.v2 = v2;
	}

	/**
	 * Prints the fields in declaration order, e.g. ThresholdSampleData{descid=3, sampleno=7,
	 * v1=1.5, v2=0.0}.
	 */
	@Override
	public String toString() {
		return "ThresholdSampleData{" +
				"descid=" + descid +
				", sampleno=" + sampleno +
				", v1=" + v1 +
				", v2=" + v2 +
				'}';
	}
}
