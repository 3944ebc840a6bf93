package com.torrodor.dsbsvr.model;

import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;

import java.util.Hashtable;

/**
 * The constructor supplies an ErrorInfoIv, so getErrorInfo is non-null unless null is set.
 * connTable starts empty and the getter returns the live table. Hashtable rejects null keys and
 * values.
 */
public class ConnectionInfoInfo {
	private ErrorInfoIv errorInfo;
	private Hashtable<String, ConnectionInfoData> connTable = new Hashtable<String, ConnectionInfoData> ();
	
	public ConnectionInfoInfo(){
		this.errorInfo = new ErrorInfoIv();
	}
	/**
	 * @return the errorInfo
	 */
	public ErrorInfoIv getErrorInfo() {
		return errorInfo;
	}
	/**
	 * @param errorInfo the errorInfo to set
	 */
	public void setErrorInfo(ErrorInfoIv errorInfo) {
		this.errorInfo = errorInfo;
	}
	/**
	 * @return the connTable
	 */
	public Hashtable<String, ConnectionInfoData>  getConnTable() {
		return connTable;
	}
	/**
	 * @param connTable the connTable to set
	 */
	public void setConnTable(Hashtable<String, ConnectionInfoData>  connTable) {
		this.connTable = connTable;
	}
	

}
