/*
 * Pairs an error object with a list of ThresholdSampleData rows. The constructor makes a fresh
 * error object and the list starts empty, so neither is null unless a setter sets it so.
 */
package com.torrodor.dsbsvr.model.threshold;

import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;

import java.util.ArrayList;

public class ThresholdSampleInfo {

	private ErrorInfoIv errorInfo;
	private ArrayList <ThresholdSampleData> sampleData = new ArrayList <ThresholdSampleData> ();
	
	public ThresholdSampleInfo(){
		this.errorInfo = new ErrorInfoIv();
	}

	public ErrorInfoIv getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(ErrorInfoIv errorInfo) {
		this.errorInfo = errorInfo;
	}

	/**
	 * Returns the list itself, so callers can add rows to it directly.
	 */
	public ArrayList<ThresholdSampleData> getSampleData() {
		return sampleData;
	}

	public void setSampleData(ArrayList<ThresholdSampleData> sampleData) {
		this.sampleData = sampleData;
	}
	
	
}
