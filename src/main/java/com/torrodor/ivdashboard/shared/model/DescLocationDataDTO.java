/*
 * Wraps a list of DescLocationData with an ErrorInfoIv. The constructor fills both, so a new DTO
 * has an empty list and a non-null error holder.
 */
package com.torrodor.ivdashboard.shared.model;

import java.util.ArrayList;

// list of descLocation data

public class DescLocationDataDTO {
	
	private ErrorInfoIv errorInfoIv;
	/**
	 * It has no access modifier, so code in this package can read and replace the list without the
	 * getter.
	 */
	ArrayList<DescLocationData> descLocationlist;
	//---------------------
	public DescLocationDataDTO() {
		errorInfoIv = new ErrorInfoIv();
		descLocationlist = new ArrayList<>();
	}
	
	//---------------------
	public ErrorInfoIv getErrorInfoIv() {
		return errorInfoIv;
	}
	//---------------------
	public void setErrorInfoIv(ErrorInfoIv errorInfoIv) {
		this.errorInfoIv = errorInfoIv;
	}
	//---------------------
	public ArrayList<DescLocationData> getDescLocationlist() {
		return descLocationlist;
	}
	//---------------------
	public void setDescLocationlist(ArrayList<DescLocationData> descLocationlist) {
		this.descLocationlist = descLocationlist;
	}
}
