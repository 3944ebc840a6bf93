/*
 * Reads and writes the kpi.class.exclude entry of ivserver.properties under ivHome through
 * IvServerProperties, and reads any other single entry. Each method builds its own
 * IvServerProperties and Scanner, so calls share no state. The KPI methods return Gson JSON; the
 * generic getter returns the ErrorInfoIv itself, with the value in its error text on success.
 */
package com.torrodor.dsbsvr.helper;

import com.google.gson.Gson;
import com.torrodor.dsbsvr.model.KpiClassInfo;
import com.torrodor.dsbsvr.utility.IvServerProperties;
import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;

import java.util.ArrayList;
import java.util.Scanner;

import org.apache.logging.log4j.Logger;

public class KPIHelper {
	public static String getKpiEvents(String ivHome, Logger logger) {
		KpiClassInfo info = new KpiClassInfo();
		ErrorInfoIv errorInfo = info.getErrorInfo();
		IvServerProperties properties = new IvServerProperties(ivHome, logger);
		Scanner scanner = properties.getScanner();
		if (scanner != null) {
			String setting = properties.getLineFromProperties(scanner, "kpi.class.exclude=");
			// getLineFromProperties reports failure as text starting with "Error" and an absent or
			// unset key as an empty string; anything else is handled as the full line including
			// the key.
			if (setting.startsWith("Error")) {
				errorInfo.makeError();
				errorInfo.setErrorText(setting);
			} else if (setting.isEmpty()) {
				errorInfo.makeError();
				errorInfo.setErrorText("not found or not set, kpi.class.exclude=");
			} else {
				ArrayList<Integer> list = new ArrayList<>();
				// "kpi.class.exclude=" is 18 characters, so only the value is kept; e.g.
				// "kpi.class.exclude=3,0x10" yields "3,0x10", decoded to [3, 16].
				String commaList = setting.substring(18);
				String[] splitted = commaList.split(",");
				// Splitting an empty string gives one empty token, so the isEmpty check keeps it
				// from Integer.decode and leaves the list empty.
				for (int i = 0; i < splitted.length && !commaList.isEmpty(); i++) {
					list.add(Integer.decode(splitted[i]));
				}
				info.setExcludedClasses(list);
			}
		} else {
			errorInfo.makeError();
			errorInfo.setErrorText("File not found " + ivHome + "/autoip/ivserver.properties");			
		}
		Gson gson = new Gson();
		String result = gson.toJson(info);
		return result;
	}
	
	public static String setKpiEvents(String ivHome, String list, Logger logger) {
		Gson gs = new Gson();
		boolean debug = false;
		if (debug) {
			logger.debug("setKpiEvents start");		
		}		
		@SuppressWarnings("unchecked")
		ArrayList<Double> excludeListD = gs.fromJson(list, ArrayList.class);
		ArrayList<Integer> excludeListI = new ArrayList<>();
		for (Double d : excludeListD) {
			excludeListI.add(d.intValue());
		}
		ErrorInfoIv errorInfo = new ErrorInfoIv();
		IvServerProperties properties = new IvServerProperties(ivHome, logger);
		Scanner scanner = properties.getScanner();
		if (scanner != null) {
			// Joins the ids with commas and drops the trailing one, so [3,5] becomes "3,5," and
			// then "3,5".
			StringBuilder sb = new StringBuilder();
			excludeListI.forEach((value) -> {
				sb.append(value);
				sb.append(",");
			});
			if (sb.length() > 0) // an empty list excludes nothing
				sb.deleteCharAt(sb.length() - 1);
			errorInfo = properties.setLineInProperties(scanner, "kpi.class.exclude=", sb.toString());
		} else {
			errorInfo.makeError();
			errorInfo.setErrorText("setKpiEvents failed to get scanner");
		}
		if (debug) {
			logger.debug("setKpiEvents end " + errorInfo.toString());
		}
		Gson gson = new Gson();
		String result = gson.toJson(errorInfo);		
		return result;
	}

	public static ErrorInfoIv getPropertyFromIvserverProperties(String ivHome, String property, Logger logger) {
		ErrorInfoIv errorInfo = new ErrorInfoIv();
		IvServerProperties properties = new IvServerProperties(ivHome, logger);
		Scanner scanner = properties.getScanner();
		if (scanner != null) {
			String result = properties.getLineFromProperties(scanner, property);
			if (result.startsWith("Error")) {
				errorInfo.makeError();
				errorInfo.setErrorText(result);
			} else if (result.isEmpty()) {
				errorInfo.makeError();
				errorInfo.setErrorText("not found or not set, " + property);
			} else {
				// Keeps everything after the first '=', so "key=a=b" yields "a=b"; the error flag
				// stays unset.
				int index = result.indexOf("=");
				errorInfo.setErrorText(result.substring(index+1, result.length()));
			}
		} else {
			errorInfo.makeError();
			errorInfo.setErrorText("File not found " + ivHome + "/autoip/ivserver.properties");			
		}
		return errorInfo;
	}

}
