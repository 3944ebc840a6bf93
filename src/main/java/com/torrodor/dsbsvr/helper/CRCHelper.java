/*
 * Reads CRC error rows in a time window through jOOQ, folds them into one CRCError per switch port
 * or per device, and returns Gson JSON with an error object and the list. getCrcData first
 * resolves the window length, then checks the type, then queries rows in time order so that each
 * key's entry ends up holding its latest row. Query failures are written into errorInfo and logged
 * rather than thrown.
 */
package com.torrodor.dsbsvr.helper;

import com.google.gson.Gson;
import com.torrodor.dsbsvr.model.CRCError;
import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;
import com.torrodor.jooq.dashboard_generated.tables.Crcerror;
import com.torrodor.jooq.dashboard_generated.tables.records.CrcerrorRecord;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.jooq.DSLContext;

/**
 * The CRC errors of switch ports, from the dashboard.crcerror table, in a time window, by port or by device.
 */
public class CRCHelper {
	public static final DateTimeFormatter END_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	/**
	 * Used only to log query failures; bad period or type is reported in the JSON without logging.
	 */
	private final Logger logger;

	public CRCHelper(Logger logger) {
		this.logger = logger;
	}

	/**
	 * The rows of [end - hours, end] (end defaults to now; hours wins over period: hour, day or week),
	 * one CRCError per switch port (type port) or per device (type device), as JSON {errorInfo, crcErrors}.
	 */
	public String getCrcData(DSLContext dsl, String period, Integer hours, LocalDateTime end, String type) {
		// The answer map is built before any check, so the JSON has both keys even on error;
		// LinkedHashMap keeps errorInfo first.
		ErrorInfoIv errorInfo = new ErrorInfoIv();
		ArrayList<CRCError> crcErrors = new ArrayList<>();
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("errorInfo", errorInfo);
		answer.put("crcErrors", crcErrors);

		if (hours == null) {
			// An explicit hours wins: hours 6 with period "week" gives a 6-hour window; otherwise
			// hour gives 1, day 24, week 168, and any other period, null included, leaves hours
			// null.
			hours = "hour".equals(period) ? Integer.valueOf(1) : "day".equals(period) ? Integer.valueOf(24) : "week".equals(period) ? Integer.valueOf(168) : null;
		}
		// Period is checked before type, so when both are wrong only the period message is
		// reported.
		if (hours == null) {
			errorInfo.makeErrorWithMessage("getCrcData: unknown period '" + period + "', use hour, day or week");
		} else if (!"port".equals(type) && !"device".equals(type)) {
			errorInfo.makeErrorWithMessage("getCrcData: unknown type '" + type + "', use port or device");
		} else {
			// until is both the window end and the reference for hoursSinceLast.
			LocalDateTime until = end == null ? LocalDateTime.now() : end;
			Crcerror crc = Crcerror.CRCERROR;
			Map<String, CRCError> byKey = new LinkedHashMap<>();
			try {
				// between is inclusive at both ends; ordering by time and then id means later rows
				// overwrite the per-row fields of their key's entry.
				for (CrcerrorRecord r : dsl.selectFrom(crc)
						.where(crc.OCCURED.between(Timestamp.valueOf(until.minusHours(hours)), Timestamp.valueOf(until)))
						.orderBy(crc.OCCURED, crc.CRCERRORID).fetch()) {
					String key = "port".equals(type) ? r.getSwitchip() + "/" + r.getSwitchport() : String.valueOf(r.getDeviceid());
					// LinkedHashMap keeps entries in the order of each key's first row in the
					// window.
					CRCError e = byKey.computeIfAbsent(key, k -> new CRCError());
					e.setCrcErrorId(r.getCrcerrorid());
					e.setOccured(r.getOccured());
					e.setDeviceId(r.getDeviceid());
					e.setSwitchIp(r.getSwitchip());
					e.setSwitchPort(r.getSwitchport());
					e.setCount(r.getCount());
					e.setLastOccured(r.getOccured());
					// Adds each row's count to the running total: counts 3 then 4 for one port
					// give count 4 and cumulative 7.
					e.setCumulative(e.getCumulative() + r.getCount());
					// toHours truncates, so a row 90 minutes before until gives 1.
					e.setHoursSinceLast((int) Duration.between(r.getOccured().toLocalDateTime(), until).toHours());
				}
				crcErrors.addAll(byKey.values());
			} catch (Exception ex) {
				// addAll runs only after the loop, so a failure leaves crcErrors empty.
				errorInfo.makeErrorWithMessage("getCrcData: Exception " + ex.getMessage());
				logger.error(errorInfo.getErrorText());
			}
		}
		return new Gson().toJson(answer);
	}
}
