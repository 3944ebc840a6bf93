/*
 * Tests the threshold endpoints: signed recommendations, CRC error data and threshold samples.
 * Recommendations are posted as a list of semicolon-separated entries, followed by a trailer entry
 * carrying the SHA-1 of the list text. The server must apply a matching list, refuse a mismatched
 * one, and report a database failure. Sample values changed by the first test are written back
 * with direct updates so the other tests see them.
 */
package com.torrodor.dsbsvr.servlets;

import static com.torrodor.dsbsvr.TestServer.*;
import static org.junit.Assert.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrodor.dsbsvr.utility.SHAHelper;

import org.junit.Test;

public class ThresholdsServletTest {

	private static JsonObject json(String s) {
		return JsonParser.parseString(s).getAsJsonObject();
	}

	@Test
	public void setThresholdStatisticsWritesSignedRecommendations() throws Exception {
		// Going by the results below, entry 101 leaves v1 7000 and v2 0, entry 105 leaves v1 3500
		// with v2 4000, and entry 106 leaves v2 7000 with v1 5000.
		String set = "101,1,7;105,2,3500;106,3,7000";
		// The trailer "-1,hash,-1" holds SHA-1 of exactly the list text before it, so any change
		// to the list breaks the match.
		JsonObject answer = json(postDecrypted("/setThresholdStatistics", "recommended", set + ";-1," + SHAHelper.SHA1(set) + ",-1"));
		assertEquals("success", answer.get("result").getAsString());
		assertEquals("Updated 3 , no change same value 0, thresholds of 3 requested", answer.get("errorText").getAsString());
		assertEquals("101,7000,0;105,3500,4000;106,5000,7000;",
				sql("SELECT threshid, CAST(v1thr AS INT), CAST(v2thr AS INT) FROM adjthr WHERE threshid IN (101, 105, 106) ORDER BY threshid"));
		// Puts back the sample values; the corrupt-signature test expects threshold 101 at 5000.
		update("UPDATE adjthr SET v1thr = 5000 WHERE threshid = 101");
		update("UPDATE adjthr SET v1thr = 3000 WHERE threshid = 105");
		update("UPDATE adjthr SET v2thr = 6000 WHERE threshid = 106");
	}

	@Test
	public void setThresholdStatisticsRefusesACorruptSignature() throws Exception {
		// The hash is taken over "101,1,8" while the list says "101,1,9", so the server must
		// refuse, and threshold 101 must keep v1 5000.
		JsonObject answer = json(postDecrypted("/setThresholdStatistics", "recommended", "101,1,9;-1," + SHAHelper.SHA1("101,1,8") + ",-1"));
		assertEquals("error", answer.get("result").getAsString());
		assertEquals("Recommended list was empty or was corrupt in transit", answer.get("errorText").getAsString());
		assertEquals("5000;", sql("SELECT CAST(v1thr AS INT) FROM adjthr WHERE threshid = 101"));
	}

	@Test
	public void setThresholdStatisticsReportsADatabaseError() throws Exception {
		// Renaming the threshold table makes the save fail inside the server; finally renames it
		// back.
		update("RENAME TABLE threshold TO threshold_saved");
		try {
			JsonObject answer = json(postDecrypted("/setThresholdStatistics", "recommended", "101,1,7;-1," + SHAHelper.SHA1("101,1,7") + ",-1"));
			assertEquals("error", answer.get("result").getAsString());
			assertTrue(answer.get("errorText").getAsString(), answer.get("errorText").getAsString().startsWith("saveRecommended Exception"));
		} finally {
			update("RENAME TABLE threshold_saved TO threshold");
		}
	}

	@Test
	public void thresholdStatisticsGetAnswersTheDefault() throws Exception {
		assertEquals("{\"result\":\"success\",\"errorText\":\"success\"}", get("/getThresholdStatistics"));
	}

	@Test
	public void crcDataByPortAndByDevice() throws Exception {
		// A fixed end time keeps the window on the sample rows. Port 2 comes first, with
		// cumulative 7, count 4 and one hour since its last error.
		JsonObject byPort = json(getDecrypted("/getCRCdata?type=port&period=day&end=2025-11-25%2008:00"));
		JsonArray ports = byPort.getAsJsonArray("crcErrors");
		assertEquals(2, ports.size());
		JsonObject port2 = ports.get(0).getAsJsonObject();
		assertEquals("2", port2.get("switchPort").getAsString());
		assertEquals(7, port2.get("cumulative").getAsInt());
		assertEquals(4, port2.get("count").getAsInt());
		assertEquals(1, port2.get("hoursSinceLast").getAsInt());

		JsonArray devices = json(getDecrypted("/getCRCdata?type=device&hours=1&end=2025-11-25%2008:00")).getAsJsonArray("crcErrors");
		assertEquals(2, devices.size());
		assertEquals(4, devices.get(0).getAsJsonObject().get("cumulative").getAsInt());
		assertEquals(30, devices.get(1).getAsJsonObject().get("deviceId").getAsInt());

		// Unknown type or period errors sit under errorInfo, whereas missing or invalid parameters
		// answer errorText at the top level.
		assertEquals("getCrcData: unknown type 'switch', use port or device",
				json(getDecrypted("/getCRCdata?type=switch&period=day")).getAsJsonObject("errorInfo").get("errorText").getAsString());
		assertEquals("Parameter 'hours' must be 1..168, got 'x'.", json(getDecrypted("/getCRCdata?type=port&hours=x")).get("errorText").getAsString());
		assertEquals("Request missing parameter 'type'.", json(getDecrypted("/getCRCdata?period=day")).get("errorText").getAsString());
		assertEquals("getCrcData: unknown period 'month', use hour, day or week",
				json(getDecrypted("/getCRCdata?type=port&period=month")).getAsJsonObject("errorInfo").get("errorText").getAsString());
	}

	@Test
	public void thresholdSamplesOfOneType() throws Exception {
		// Type 7 yields five samples, the first for descid 20 at sampleno 29399998.
		JsonObject info = json(get("/getThresholdSamples?first=29399998&qty=29400000&type=7"));
		JsonArray samples = info.getAsJsonArray("sampleData");
		assertEquals(5, samples.size());
		assertEquals("{\"descid\":20,\"sampleno\":29399998,\"v1\":1.5,\"v2\":0.0}", samples.get(0).toString());
		assertEquals("Request missing parameter 'qty'.", json(get("/getThresholdSamples?first=1&type=7")).get("errorText").getAsString());
	}
}
