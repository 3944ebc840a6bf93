package com.torrodor.ivdbanalyze.threshold;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Section;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.torrodor.ivdbanalyze.DeviceInfo;
import com.torrodor.ivdbanalyze.MaintenanceTechReport;
import com.torrodor.ivdbanalyze.util.BroadcastTimeEvent;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.TimeUtil;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.apache.logging.log4j.Logger;

public class BandwidthAnalyzer {

	/**
	 * Retrieves time samples that exceed xmitLimit and recvLimit thresholds from the database.
	 * The number of samples may be large.
	 * Returns these samples as ArrayList of BroadcastTimeEvents.
	 * @param conn
	 * @param badSnmpList
	 * @param nwDeviceMap
	 * @param begin
	 * @param end
	 * @param xmitLimit
	 * @param recvLimit
	 * @param tTime
	 * @param logger
	 * @return
	 */
	public static ArrayList<BroadcastTimeEvent> getOverLimitBandwidthMinutes(MysqlConnection conn, ArrayList<DeviceInfo> badSnmpList, HashMap<Integer, DeviceInfo> nwDeviceMap, int begin, int end, double xmitLimit, double recvLimit, ThresholdTime tTime, Logger logger
	) {
		ArrayList<BroadcastTimeEvent> events = new ArrayList<BroadcastTimeEvent>();
		
		final boolean debugbw = false;
		
		// The statement is prepared once, with threshid as its only parameter, so it can be reused
		// for every device. A row matches when either peak is over its limit. Both sampleno bounds
		// are exclusive.
		StringBuilder sql = new StringBuilder("Select sampleno, v1pk, v2pk, threshid from adjthrsample where threshid=? and ( v1pk>")
			.append(xmitLimit)
			.append(" or v2pk> ")
			.append(recvLimit)
			.append(" ) and sampleno > ")
			.append(begin)
			.append(" and sampleno < ")
			.append(end);

		// build array of threshids of bad SNMP sources
		int numbad = badSnmpList.size();
		// This stays null when the list is empty. The check loop runs numbad times, so it is never
		// indexed then.
		int badThreshids[] = null;
		
		if (numbad > 0) {
			badThreshids = new int[numbad];
			int count = 0;
			for (DeviceInfo di: badSnmpList) {
				// This must pick the threshid the same way as threshidToCheck below, or a bad SNMP
				// source would never match.
				if (di.parentPortBwTid != 0)	// parent bw is where ip is from if there is a parent bw threshid
					badThreshids[count++] = di.parentPortBwTid;
				else
					badThreshids[count++] = di.childBwTid;
			}
		}

		Iterator it = nwDeviceMap.keySet().iterator();

		try (PreparedStatement ps = conn.prepareStatement(sql.toString())) { // closed with its result set on every path
			
			while (it.hasNext()) {
				Integer descid = (Integer)it.next();
				DeviceInfo di = nwDeviceMap.get(descid);
				
				// Switches never produce events.
				if (di.isSwitch)
					continue;

				boolean foundBad = false;
				int threshidToCheck = 0;
				if (di.parentPortBwTid != 0)	// parent bw is where ip is from if there is a parent bw threshid
					threshidToCheck = di.parentPortBwTid;
				else
					threshidToCheck = di.childBwTid;	// no parent bw so look at child bw at ip

				// verify that there isn't a SNMP issue (like device reboot or SNMP reset) between parent device port and node
				for (int i=0; i < numbad; i++) {
					
					if (threshidToCheck == badThreshids[i]) {
						if (debugbw) logger.debug("getBroadcastStormMinutes skipping bad SNMP device > " + di.toString());
						foundBad = true;
						break; // found a match to the bad threshid, skip this descid
					}
				}

				if (!foundBad) {
					
					// The parameter is rebound before each run, so each device gets its own result
					// set from the shared statement.
					ps.setInt(1, threshidToCheck);

					ResultSet rs = ps.executeQuery();

					if (debugbw) logger.debug("getOverLimitBandwidthMinutes: Trying " + di.toInfoString());

					int count =  0;
					while (rs.next()) {
						int sampleno =  rs.getInt(1);
						double v1pk = rs.getDouble(2);
						double v2pk = rs.getDouble(3);
						if (debugbw) {
							logger.debug("getOverLimitBandwidthMinutes: sampleno " + sampleno + " " + TimeUtil.samplenoAsTime(sampleno) + ", v1pk " + v1pk + ", v2pk " + v2pk);
						}
						// The period comes from each sample's own sampleno, so one device can
						// yield events of several intervals.
						events.add(new BroadcastTimeEvent(TimeUtil.convertSamplenoToTimestamp(sampleno), di.ipAddress, di.name, v1pk, v2pk, tTime.getPeriodFromSampleno(sampleno)));
						count++;
					}
					rs.close();
					if (count > 0 && debugbw) logger.debug("getOverLimitBandwidthMinutes: found " + count);
				}
			}
			ps.close();
		}catch (SQLException se) {
			// The events gathered before the failure are still returned.
			logger.error("getBroadcastStormMinutes SqlException: " + se.toString());
		}

		// This is never null. It is empty when no device has samples over the limits.
		return events;
	}

	/**
	 * Prints (adds to doc Section) details found if the getOverLimitBandwidthMinutes() method above.
	 * Not used if printTable2 is being used instead.
	 * @param section
	 * @param smallFont
	 * @param events
	 * @param xmitLimit
	 */
	public static void printTable(Section section, Font smallFont, ArrayList<BroadcastTimeEvent> events, double xmitLimit) {
		// This sorts the caller's list in place. A header row is written whenever the time differs
		// from the previous row's, so rows only group if the sort keeps equal times together.
		Collections.sort(events);

		PdfPTable table = new PdfPTable(4);
		table.setWidthPercentage(90);
		float[] widths = new float[] {2f, 4f, 1f, 1f};
		try {
			table.setWidths(widths);
			Timestamp lastTime = new Timestamp(0);
			for (BroadcastTimeEvent event: events) {
				// Each header fills all four columns: the time spans two, then Transmit and
				// Receive.
				if (!lastTime.equals(event.time)) {
					PdfPCell hCell = new PdfPCell(new Phrase(event.time.toString(), smallFont));
					hCell.setBackgroundColor(Color.LIGHT_GRAY);
					hCell.setColspan(2);
					table.addCell(hCell);
					lastTime = event.time;
					hCell = new PdfPCell(new Phrase( "Transmit", smallFont ));
					table.addCell(hCell);
					hCell = new PdfPCell(new Phrase( "Receive", smallFont ));
					table.addCell(hCell);
				}
				PdfPCell hCell = new PdfPCell(new Phrase(event.ip, smallFont));
				table.addCell(hCell);
				hCell = new PdfPCell(new Phrase(event.name, smallFont));
				table.addCell(hCell);
				// Only transmit values are shaded. Receive is never highlighted.
				if (event.xmit > xmitLimit) {
					hCell = new PdfPCell(new Phrase(String.format("%.1f", event.xmit), smallFont ));
					hCell.setBackgroundColor(Color.LIGHT_GRAY);
				}
				else
					hCell = new PdfPCell(new Phrase(String.format("%.1f", event.xmit), smallFont ));

				table.addCell(hCell);
				hCell = new PdfPCell(new Phrase(String.format("%.1f", event.recv), smallFont ));
				table.addCell(hCell);
			}

			section.add(table);
		} catch (DocumentException ex) {
			java.util.logging.Logger.getLogger(MaintenanceTechReport.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Prints wide details from getOverLimitBandwidthMinutes() which has been passed back from the database
	 * as 1, 10, 120 and 1440 minute periods, grouped by IP address, etc.
	 * @param section
	 * @param smallFont
	 * @param events
	 * @param xmitLimit
	 */
	public static void printTable2(Section section, Font smallFont, ArrayList<BroadcastTimeEvent> events, double xmitLimit, Logger logger) {
		boolean debug = false;
		Collections.sort(events);
		PdfPTable table = new PdfPTable(4);
		table.setWidthPercentage(90);
		float[] widths = new float[] {2f, 4f, 1f, 1f};
		boolean dataPending = false;

		try {
			table.setWidths(widths);
			HashMap<String, ArrayList<BroadcastTimeEvent>> periodEvents = new HashMap<String, ArrayList<BroadcastTimeEvent>>();
			Timestamp lastTime = new Timestamp(0);
			Timestamp startTime = new Timestamp(0);
			Timestamp endTime = new Timestamp(0);
			int lastMillisInInterval = 0; // the interval of the period's last event

			for (BroadcastTimeEvent event: events) {

				if (debug) logger.debug("printTable2 > " + event.toString());

				// The interval sets the step between samples: 1, 10, 120 or 1440 minutes. An
				// unknown interval leaves 0 and is logged.
				int millisInInterval = 0;
				if (event.interval == ThresholdTime.DISC_6H)
					millisInInterval = 60 * 1000;
				else if (event.interval == ThresholdTime.DISC_60H)
					millisInInterval = 10 * 60 * 1000;
				else if (event.interval == ThresholdTime.DISC_30D)
					millisInInterval = 120 * 60 * 1000;
				else if (event.interval == ThresholdTime.DISC_T)
					millisInInterval = 24 * 60 * 60 * 1000;
				else
					logger.error("printTable2: MAJOR PROBLEM, FOUND DATA (interval) NOT IN RANGE !!!! " + event.toString() + " sampleno " + TimeUtil.convertTimestampToSampleno(event.time));

				// The step uses the current event's interval. For example, lastTime 10:05 with a
				// 10-minute step gives 10:15.
				Timestamp nextTimestamp = new Timestamp(lastTime.getTime() + millisInInterval);

				// Consecutive steps merge into one block. With 1-minute samples at 10:01, 10:02
				// and 10:03, one block is formed, and 10:05 starts a new one.
				if (!lastTime.equals(event.time)) {

					// If this event time is the same as the start of the next period, it doesn't cause pending data to be printed
					if (event.time.equals(nextTimestamp)) {
						if (debug) logger.debug("printTable2 > Start of next period");
						if (periodEvents.containsKey(event.ip)) {
							ArrayList<BroadcastTimeEvent> list = periodEvents.get(event.ip);
							list.add(event);
						}
						else {
							ArrayList<BroadcastTimeEvent> list = new ArrayList<BroadcastTimeEvent>();
							list.add(event);
							periodEvents.put(event.ip, list);
						}
						endTime = event.time;
						dataPending = true;
					}
					else {
						// Start of new period, not the next minute/time period
						if (debug) logger.debug("printTable2 > Start of new period, not the next minute/time period");
						// If lastTime > 0, data exists, print the collected data up to now
						if (0 != lastTime.getTime()) {

							// Add a time interval to endTime so the printTimePeriodData is adjusted to start and end on interval boundaries
							endTime = new Timestamp(endTime.getTime() + lastMillisInInterval);

							// The block is printed before the map is cleared below, so this order
							// is required.
							printTimePeriodData(table, smallFont, startTime, endTime, xmitLimit, periodEvents);
							dataPending = false;
						}
						endTime = event.time;
						// The block starts one interval before its first event. For example, an
						// event at 10:01 with a 1-minute step gives 10:00.
						startTime = new Timestamp(endTime.getTime() - millisInInterval);
						periodEvents.clear();

						ArrayList<BroadcastTimeEvent> list = new ArrayList<BroadcastTimeEvent>();
						list.add(event);
						periodEvents.put(event.ip, list);
						dataPending = true;
					}
				}
				else {
					if (debug) logger.debug("printTable2 > Continue same period");
					// Add to same period
					if (periodEvents.containsKey(event.ip)) {
						ArrayList<BroadcastTimeEvent> list = periodEvents.get(event.ip);
							list.add(event);
					}
					else {
						ArrayList<BroadcastTimeEvent> list = new ArrayList<BroadcastTimeEvent>();
						list.add(event);
						periodEvents.put(event.ip, list);
					}
					endTime = event.time;
					dataPending = true;
				}
				lastTime = event.time;
				lastMillisInInterval = millisInInterval;
			}
			// This is false only when events is empty. In that case the table is still added, with
			// no rows.
			if (dataPending) {
				printTimePeriodData(table, smallFont, startTime, endTime, xmitLimit, periodEvents);
			}
			
			section.add(table);
		} catch (DocumentException ex) {
			java.util.logging.Logger.getLogger(MaintenanceTechReport.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	/**
	 * Used by printTable2() above to print details about retrieved bandwidth overages.
	 * @param table
	 * @param smallFont
	 * @param start
	 * @param end
	 * @param xmitLimit
	 * @param periodEvents
	 */
	private static void printTimePeriodData(PdfPTable table, Font smallFont, Timestamp start, Timestamp end, double xmitLimit, HashMap<String, ArrayList<BroadcastTimeEvent>> periodEvents) {
		// This uses whole minutes, truncated by integer division.
		long m = (end.getTime() - start.getTime()) / (60 * 1000);
		PdfPCell hCell = new PdfPCell(new Phrase(" Between  " + TimeUtil.shortTimestamp(start) + " and   " + TimeUtil.shortTimestamp(end), smallFont));
		hCell.setBackgroundColor(Color.LIGHT_GRAY);
		hCell.setColspan(2);
		table.addCell(hCell);
		hCell = new PdfPCell(new Phrase( "Transmit", smallFont ));
		table.addCell(hCell);
		hCell = new PdfPCell(new Phrase( "Receive", smallFont ));
		table.addCell(hCell);

		ArrayList<BroadcastTimeEvent> printableList = new ArrayList<BroadcastTimeEvent>();
		Iterator it = periodEvents.keySet().iterator();
		// HashMap order decides the row order, so the IP rows have no defined order.
		while (it.hasNext()) {
			double recvT = 0;
			double xmitT = 0;
			String name = "";
			int interval = 0;
			String sip = (String)it.next();
			ArrayList<BroadcastTimeEvent> ipEvents = periodEvents.get(sip);
			// compute averages
			for (BroadcastTimeEvent event: ipEvents) {
				recvT += event.recv;
				xmitT += event.xmit;
				name = event.name;
				interval = event.interval;
			}
			// This is never zero, because every list is created holding one event.
			double count = ipEvents.size();
			printableList.add(new BroadcastTimeEvent(null, sip, name, xmitT / count, recvT / count, interval));
		}

		for (BroadcastTimeEvent event: printableList) {
			hCell = new PdfPCell(new Phrase(event.ip, smallFont));
			table.addCell(hCell);
			hCell = new PdfPCell(new Phrase(event.name, smallFont));
			table.addCell(hCell);
			// The shading tests the average. An IP whose single samples were over the limit can
			// still show unshaded.
			if (event.xmit > xmitLimit) {
				hCell = new PdfPCell(new Phrase(String.format("%.1f", event.xmit), smallFont ));
				hCell.setBackgroundColor(Color.LIGHT_GRAY);
			}
			else
				hCell = new PdfPCell(new Phrase(String.format("%.1f", event.xmit), smallFont ));

			table.addCell(hCell);
			hCell = new PdfPCell(new Phrase(String.format("%.1f", event.recv), smallFont ));
			table.addCell(hCell);
		}
	}

	
	/**
	 * Keeps the events of each time where exactly one device transmits over xmitLimit
	 * and more than three devices receive over recvLimit.
	 * @param events
	 * @param xmitLimit
	 * @param recvLimit
	 * @param logger
	 * @return
	 */
	public static ArrayList<BroadcastTimeEvent> analyzeStormMinutes(ArrayList<BroadcastTimeEvent> events, double xmitLimit, double recvLimit, Logger logger) {
		boolean debug = false;
		ArrayList<BroadcastTimeEvent> stormEvents = new ArrayList<BroadcastTimeEvent>();
		ArrayList<BroadcastTimeEvent> tempEvents = new ArrayList<BroadcastTimeEvent>();
		// This sorts the caller's list in place. Groups are runs of identical time.
		Collections.sort(events);
		Timestamp lastTime = new Timestamp(0);

		int recvOver = 0;
		int xmitOver = 0;

		for (BroadcastTimeEvent event: events) {

			if (debug) logger.debug("analyzeStormMinutes " + event.toString());

			if (!lastTime.equals(event.time)) {
				// The group is a storm only with exactly one transmitter over the limit and at
				// least four receivers over it. One event may count as both. The initial epoch-0
				// group has zero counts and adds nothing.
				if (xmitOver == 1 && recvOver > 3) {
					if (debug) logger.debug("ADDING " + recvOver + "  " + xmitOver);
					// add to stormEvents list
					for (BroadcastTimeEvent temp: tempEvents) {
						// The whole group is kept, including events over neither limit.
						stormEvents.add(temp);
					}
				}
				else
					if (debug) logger.debug("NOT adding " + recvOver + "  " + xmitOver);

				// start over
				recvOver = 0;
				xmitOver = 0;
				tempEvents.clear();
				lastTime =  event.time;
			}
			if (event.recv > recvLimit)
				recvOver++;
			if (event.xmit > xmitLimit)
				xmitOver++;

			tempEvents.add(event);
		}
		// evaluate the last time group
		if (xmitOver == 1 && recvOver > 3) {
			for (BroadcastTimeEvent temp: tempEvents) {
				stormEvents.add(temp);
			}
		}
		return stormEvents;
	}

	/**
	 * Keeps the events of each time where exactly one device transmits over xmitLimit
	 * and one to three devices receive over recvLimit, flagging just the impacted
	 * devices within the same minute.
	 * @param events
	 * @param xmitLimit
	 * @param recvLimit
	 * @param logger
	 * @return
	 */
	public static ArrayList<BroadcastTimeEvent> analyzePointToPointMinutes(ArrayList<BroadcastTimeEvent> events, double xmitLimit, double recvLimit, Logger logger) {
		boolean debug = false;
		ArrayList<BroadcastTimeEvent> p2pEvents = new ArrayList<BroadcastTimeEvent>();
		ArrayList<BroadcastTimeEvent> tempEvents = new ArrayList<BroadcastTimeEvent>();
		Collections.sort(events);
		Timestamp lastTime = new Timestamp(0);

		int recvOver = 0;
		int xmitOver = 0;

		for (BroadcastTimeEvent event: events) {

			if (debug) logger.debug("analyzePointToPointMinutes " + event.toString());

			if (!lastTime.equals(event.time)) {
				// The same grouping as analyzeStormMinutes, but with one to three receivers. A
				// group can therefore never qualify for both methods.
				if (xmitOver == 1 && recvOver > 0 && recvOver < 4) {
					if (debug) logger.debug("ADDING");
					// add to p2pEvents list
					for (BroadcastTimeEvent temp: tempEvents) {
						p2pEvents.add(temp);
					}
				}
				else
					if (debug) logger.debug("NOT adding");

				// start over
				recvOver = 0;
				xmitOver = 0;
				tempEvents.clear();
				lastTime =  event.time;
			}
			if (event.recv > recvLimit)
				recvOver++;
			if (event.xmit > xmitLimit)
				xmitOver++;

			tempEvents.add(event);
		}
		// evaluate the last time group
		if (xmitOver == 1 && recvOver > 0 && recvOver < 4) {
			for (BroadcastTimeEvent temp: tempEvents) {
				p2pEvents.add(temp);
			}
		}
		return p2pEvents;
	}

	
}
