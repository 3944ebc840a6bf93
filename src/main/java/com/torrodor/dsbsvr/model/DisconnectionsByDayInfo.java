/*
 * Holds the result object for disconnects by day. The error info, the dates and the map from
 * descid are all created up front, so the getters return live, non-null containers that callers
 * fill in place.
 */
package com.torrodor.dsbsvr.model;

import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

// disconnects per device per day: the days, and the counts by device descid
public class DisconnectionsByDayInfo {
	private ErrorInfoIv errorInfo = new ErrorInfoIv();
	private ArrayList<Date> dates = new ArrayList<>();
	/**
	 * Keyed by the Integer descid, while each value also keeps that descid in its own field.
	 */
	private HashMap<Integer, DisconnectionByDayData> disconnectionByDayDataHashMap = new HashMap<>();

	public ErrorInfoIv getErrorInfo() {
		return errorInfo;
	}
	public ArrayList<Date> getDates() {
		return dates;
	}
	public HashMap<Integer, DisconnectionByDayData> getDisconnectionByDayDataHashMap() {
		return disconnectionByDayDataHashMap;
	}
}
