/*
 * Carries a list of connection history rows, a map of Long values keyed by Integer id, and an
 * ErrorInfoIv. The constructor creates all three, so the getters return non-null values until a
 * setter replaces them.
 */
package com.torrodor.ivdashboard.shared.model;

import java.util.ArrayList;
import java.util.HashMap;

// ConnectionHistoryDTO
// connection history data
public class ConnectionHistoryDTO {
	
	//device id, updown, occurred
	private ArrayList<ConnectionHistoryData> connectionsList;
	// join info, keyed by id
	private HashMap<Integer, Long> joinMap;
	
	private ErrorInfoIv errorInfoIv;
	//--------------
	public ConnectionHistoryDTO() {
		this.connectionsList = new ArrayList<>();
		this.joinMap = new HashMap<>();
		this.errorInfoIv = new ErrorInfoIv();
	}
	
	//-------------
	public ArrayList<ConnectionHistoryData> getConnectionsList() {
		return connectionsList;
	}
	//-------------
	public void setConnectionsList(ArrayList<ConnectionHistoryData> connectionsList) {
		// Stores the given list reference as it is, so later changes to that list show through
		// this object.
		this.connectionsList = connectionsList;
	}
	//-------------
	public HashMap<Integer, Long> getJoinMap() {
		return joinMap;
	}
	//-------------
	public void setJoinMap(HashMap<Integer, Long> joinMap) {
		this.joinMap = joinMap;
	}
	//-------------
	public ErrorInfoIv getErrorInfoIv() {
		return errorInfoIv;
	}
	//-------------
	public void setErrorInfoIv(ErrorInfoIv errorInfoIv) {
		this.errorInfoIv = errorInfoIv;
	}



}
