/*
 * Serializable container of an ErrorInfoIv and a list of ThresholdResult rows. Each row holds a
 * threshold id, two double values and a desc id.
 */
package com.torrodor.ivdashboard.shared.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ThresholdResults implements Serializable{
	
	ErrorInfoIv errorInfo;
	ArrayList<ThresholdResult> results;
	//-----------------------------------------
	public ThresholdResults() {
		this.errorInfo = new ErrorInfoIv();
		this.results = new ArrayList<>();
	}
	//-----------------------------------------
	public ErrorInfoIv getErrorInfo() {
		return errorInfo;
	}
	//-----------------------------------------
	public void setErrorInfo(ErrorInfoIv errorInfo) {
		this.errorInfo = errorInfo;
	}
	//-----------------------------------------
	public ArrayList<ThresholdResult> getResults() {
		return results;
	}
	//-----------------------------------------
	public void setResults(ArrayList<ThresholdResult> results) {
		this.results = results;
	}
	//-----------------------------------------
	public ThresholdResult getNewResult() {
		ThresholdResult  result = new ThresholdResult();
		return result; 
		
	}
	/**
	 * The fields are package-private with no initializers, so a new row reads 0 for threshid and
	 * descid and 0.0 for v1 and v2 until they are set.
	 */
	public class ThresholdResult {
		int threshid;
		double v1;
		double v2;
		int descid;  // the desc id of the port or interface it applies to
		//-------------------------------------------------------
		public ThresholdResult() {
			// Calls Object's constructor; the reference to the enclosing ThresholdResults is bound
			// implicitly.
			super();
		}
		//-------------------------------------------------------
		public int getThreshid() {
			return threshid;
		}
		//-------------------------------------------------------
		public void setThreshid(int threshid) {
			this.threshid = threshid;
		}
		//-------------------------------------------------------
		public double getV1() {
			return v1;
		}
		//-------------------------------------------------------
		public void setV1(double v1) {
			this.v1 = v1;
		}
		//-------------------------------------------------------
		public double getV2() {
			return v2;
		}
		//-------------------------------------------------------
		public void setV2(double v2) {
			this.v2 = v2;
		}
		//-------------------------------------------------------
		public int getDescid() {
			return descid;
		}
		//-------------------------------------------------------
		public void setDescid(int descid) {
			this.descid = descid;
		}

		
	}


}
