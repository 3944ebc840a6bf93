/*
 * Checks the connection endpoints against the sample rows loaded by TestServer: daily disconnect
 * totals per device, the connection table for one network or all, the event history in a window
 * and the last up/down state per device. Most answers come back encrypted and go through
 * getDecrypted, and several carry their real payload as JSON text inside errorText, so it is
 * parsed a second time.
 */
package com.torrodor.dsbsvr.servlets;

import static com.torrodor.dsbsvr.TestServer.*;
import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Timestamp;

import org.junit.Test;

public class ConnectionsServletTest {

	private static JsonObject json(String s) {
		return JsonParser.parseString(s).getAsJsonObject();
	}

	@Test
	public void disconnectsPerDeviceAndDay() throws Exception {
		JsonObject map = json(get("/disconnectedStatisticReport")).getAsJsonObject("disconnectionByDayDataHashMap");
		// The expected totals come from the sample rows, one array entry per day.
		assertEquals("[0,0,0,0,0,1,1,2]", map.getAsJsonObject("40").get("dayTotals").toString());
		assertEquals("[0,0,0,0,0,0,1,1]", map.getAsJsonObject("20").get("dayTotals").toString());
		assertEquals("Plant", map.getAsJsonObject("20").get("network").getAsString());
	}

	@Test
	public void connectionReportForOneNetworkAndAll() throws Exception {
		JsonObject table = json(getDecrypted("/connectionReport?nwlist=1")).getAsJsonObject("connTable");
		// nwlist=1 limits the table to devices 10, 20 and 30; without nwlist all four appear, and
		// a non-numeric nwlist gives result "error".
		assertEquals("[10, 20, 30]", table.keySet().stream().sorted().toList().toString());
		assertTrue(table.getAsJsonObject("20").get("connected").getAsBoolean());
		assertTrue(table.getAsJsonObject("20").has("lastEvent"));
		JsonObject all = json(getDecrypted("/connectionReport")).getAsJsonObject("connTable");
		assertEquals(4, all.size());
		assertFalse(all.getAsJsonObject("40").get("connected").getAsBoolean());
		assertEquals("error", json(getDecrypted("/connectionReport?nwlist=x")).get("result").getAsString());
	}

	@Test
	public void connectionHistoryInAWindow() throws Exception {
		// start and end are 12-digit times; the payload is JSON inside errorText.
		JsonObject dto = json(json(getDecrypted("/connectionHistory?start=202511220000&end=202511240000&idlist=40,20")).get("errorText").getAsString());
		assertEquals(5, dto.getAsJsonArray("connectionsList").size());
		// occurred is compared as epoch milliseconds from Timestamp.valueOf, which uses the JVM's
		// default zone, so test and server must share it.
		assertEquals("{\"deviceid\":40,\"occurred\":" + Timestamp.valueOf("2025-11-23 07:00:00").getTime() + ",\"updown\":0}",
				dto.getAsJsonArray("connectionsList").get(4).toString());
		assertEquals(Timestamp.valueOf("2025-11-20 10:00:00").getTime(), dto.getAsJsonObject("joinMap").get("40").getAsLong());
		// A start with fewer than 12 digits is rejected with this message.
		assertEquals("getConnectionEvents: invalid start or end time, must be 12 digits",
				json(getDecrypted("/connectionHistory?start=2025112200&end=202511240000&idlist=40")).get("errorText").getAsString());
	}

	@Test
	public void updownDataGivesLastStatePerDevice() throws Exception {
		// Each entry is deviceid, state and milliseconds, entries separated by ';', in idlist
		// order here.
		assertEquals("40,0," + Timestamp.valueOf("2025-11-23 07:00:00").getTime() + ";20,1," + Timestamp.valueOf("2025-11-23 12:05:00").getTime(),
				json(getDecrypted("/updowndata?idlist=40,20")).get("errorText").getAsString());
		// The message for a missing idlist ends with a space.
		assertEquals("missing idlist ", json(getDecrypted("/updowndata")).get("errorText").getAsString());
		// getJoinData answers in plain JSON, so it is read with get rather than getDecrypted.
		assertEquals("{\"result\":\"success\",\"errorText\":\"success\"}", get("/getJoinData"));
	}
}
