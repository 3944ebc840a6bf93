/*
 * Pairs an ErrorInfoIv with a list of ThresholdLimitData. The constructor creates both, so the
 * getters return non-null values until a setter replaces a reference.
 */
package com.torrodor.ivdashboard.shared.model;

import java.util.ArrayList;

public class ThresholdLimitDTO {

	private ErrorInfoIv errorInfo;
	private ArrayList<ThresholdLimitData> limitList;
	
	//---------------------------------------------------------------
	public ThresholdLimitDTO() {
		this.errorInfo = new ErrorInfoIv();
		this.limitList = new  ArrayList<>();
	}
	//---------------------------------------------------------------
	public ErrorInfoIv getErrorInfo() {
		return errorInfo;
	}
	//---------------------------------------------------------------
	public void setErrorInfo(ErrorInfoIv errorInfo) {
		this.errorInfo = errorInfo;
	}
	//---------------------------------------------------------------
	public ArrayList<ThresholdLimitData> getLimitList() {
		return limitList;
	}
	//---------------------------------------------------------------
	public void setLimitList(ArrayList<ThresholdLimitData> limitList) {
		// Keeps the caller's list itself rather than a copy, so later edits to that list show
		// here.
		this.limitList = limitList;
	}
}
