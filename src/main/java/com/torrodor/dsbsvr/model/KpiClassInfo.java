package com.torrodor.dsbsvr.model;

import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;

import java.util.ArrayList;

// the event classes excluded from the KPI (kpi.class.exclude in ivserver.properties)
public class KpiClassInfo {
	private ErrorInfoIv errorInfo = new ErrorInfoIv();
	private ArrayList<Integer> excludedClasses = new ArrayList<>();

	public ErrorInfoIv getErrorInfo() {
		return errorInfo;
	}
	public void setExcludedClasses(ArrayList<Integer> excludedClasses) {
		this.excludedClasses = excludedClasses;
	}
}
