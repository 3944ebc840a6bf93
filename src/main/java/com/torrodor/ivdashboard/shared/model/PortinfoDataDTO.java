/*
 * Bundles a list of PortinfoData with an ErrorInfoIv. Both are created in the constructor, so a
 * new DTO holds an empty port list.
 */
package com.torrodor.ivdashboard.shared.model;

import java.util.ArrayList;

// used to send out array of portinfo table (switches portlist)

public class PortinfoDataDTO {
	private ErrorInfoIv errorInfoIv;
	
	/**
	 * It is package-private, so code in this package can reach the list directly as well as
	 * through the accessors.
	 */
	ArrayList<PortinfoData> portlist;
	//--------------------------------------------
	public PortinfoDataDTO() {
		this.errorInfoIv = new ErrorInfoIv();
		this.portlist = new ArrayList<>();
	}
	//--------------------------------------------
	public ErrorInfoIv getErrorInfoIv() {
		return errorInfoIv;
	}
	//--------------------------------------------
	public void setErrorInfoIv(ErrorInfoIv errorInfoIv) {
		this.errorInfoIv = errorInfoIv;
	}
	//--------------------------------------------
	public ArrayList<PortinfoData> getPortlist() {
		return portlist;
	}
	//--------------------------------------------
	public void setPortlist(ArrayList<PortinfoData> portlist) {
		this.portlist = portlist;
	}
}
