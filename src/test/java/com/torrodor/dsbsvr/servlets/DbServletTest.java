/*
 * Exercises the dashboard data endpoints against the sample intravue database: device and port
 * lists, thresholds, topology signature, metrics, MySQL restart, cloaking and plain-text mode.
 * Most calls go through getDecrypted or postDecrypted and are parsed as JSON objects. The results
 * are compared with fixed values from the sample data. Several tests change shared state such as
 * zzmarker, the modification table or dashboard.properties and put it back afterwards, mostly in
 * finally blocks.
 */
package com.torrodor.dsbsvr.servlets;

import static com.torrodor.dsbsvr.TestServer.*;
import static org.junit.Assert.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class DbServletTest {

	private static JsonObject json(String s) {
		return JsonParser.parseString(s).getAsJsonObject();
	}

	/**
	 * Linear search by childid; when absent it fails with the whole list in the message, so a
	 * changed sample set is easy to see.
	 */
	private static JsonObject device(JsonArray list, int childid) {
		for (JsonElement e : list)
			if (e.getAsJsonObject().get("childid").getAsInt() == childid)
				return e.getAsJsonObject();
		throw new AssertionError("no device " + childid + " in " + list);
	}

	@Test
	public void dbStateGivesMarkersAgeAndProcesslistCount() throws Exception {
		String text = "";
		// Polls up to 50 times, 200 ms apart: the first fetch has no wait, and the sleep only runs
		// after a non-matching answer.
		for (int i = 0; i < 50 && !text.matches("zz true,aa true,age \\d+,pl \\d+"); i++, Thread.sleep(200))
			text = json(get("/getDbState")).get("errorText").getAsString();
		assertTrue(text, text.matches("zz true,aa true,age \\d+,pl \\d+"));
	}

	@Test
	public void brokenMarkerRefusesEveryPathButDbState() throws Exception {
		// A dummy of 0 marks zzmarker as invalid. /getDbState must still answer, reporting "zz
		// false", while each data path refuses. finally restores 1 so later tests work.
		update("UPDATE zzmarker SET dummy = 0");
		try {
			assertTrue(json(get("/getDbState")).get("errorText").getAsString().startsWith("zz false"));
			for (String path : new String[] { "/getDeviceInfo", "/getTopoSig", "/getPortinfo", "/getCloakedDevices" }) {
				JsonObject answer = json(get(path));
				assertEquals("error", answer.get("result").getAsString());
				assertTrue(answer.get("errorText").getAsString().contains("zzmarker table not valid"));
			}
		} finally {
			update("UPDATE zzmarker SET dummy = 1");
		}
	}

	@Test
	public void deviceInfoGivesIdsNamesStatesAndCloaked() throws Exception {
		JsonObject dto = json(getDecrypted("/getDeviceInfo"));
		JsonArray list = dto.getAsJsonArray("devicelist");
		// The sample data holds four devices; 21 is checked in detail, 11 as a switch, 31 as
		// cloaked and 41 as not connected.
		assertEquals(4, list.size());
		JsonObject plc = device(list, 21);
		assertEquals("plc-1", plc.get("name").getAsString());
		assertEquals("10.1.1.20", plc.get("ipAddress").getAsString());
		assertEquals(20, plc.get("parentid").getAsInt());
		assertEquals(13, plc.get("parentPortId").getAsInt());
		assertEquals(105, plc.get("parentPortBwTid").getAsInt());
		assertEquals(101, plc.get("childPingTid").getAsInt());
		assertEquals(102, plc.get("childBwTid").getAsInt());
		assertEquals(104, plc.get("switchUplinkBwTid").getAsInt());
		assertEquals("100000", plc.get("sSpeed").getAsString());
		assertEquals(2, plc.get("criticalType").getAsInt());
		assertEquals("cell A", plc.get("ud1name").getAsString());
		assertTrue(plc.get("verified").getAsBoolean() && plc.get("connected").getAsBoolean());
		assertFalse(plc.get("cloaked").getAsBoolean());
		JsonObject sw = device(list, 11);
		assertTrue(sw.get("isSwitch").getAsBoolean());
		assertEquals(104, sw.get("switchUplinkBwTid").getAsInt());
		assertTrue(device(list, 31).get("cloaked").getAsBoolean());
		assertFalse(device(list, 41).get("connected").getAsBoolean());

		// list selects children by id, here only 41.
		JsonArray one = json(getDecrypted("/getDeviceInfoFromChildList?list=41")).getAsJsonArray("devicelist");
		assertEquals(1, one.size());
		assertEquals("printer-1", one.get(0).getAsJsonObject().get("name").getAsString());
		// Without list, this path answers plain text with a trailing space rather than JSON, while
		// the child-list path below puts the same text in errorText.
		assertEquals("error missing parameter list ", postDecrypted("/getThresholdFromList", "sampleno", "29399999"));
		assertEquals("missing parameter list ", json(getDecrypted("/getDeviceInfoFromChildList")).get("errorText").getAsString());
	}

	@Test
	public void thresholdFromListGivesOneSampleByGetAndPost() throws Exception {
		// The same query is sent once by GET and once by POST; both must give two results for
		// descid 21, v1 2.5 for threshold 101 and 100.0 for the other.
		for (String answer : new String[] { getDecrypted("/getThresholdFromList?sampleno=29399999&list=101,102"),
				postDecrypted("/getThresholdFromList", "sampleno", "29399999", "list", "101,102") }) {
			JsonArray results = json(answer).getAsJsonArray("results");
			assertEquals(2, results.size());
			for (JsonElement e : results) {
				JsonObject r = e.getAsJsonObject();
				assertEquals(21, r.get("descid").getAsInt());
				assertEquals(r.get("threshid").getAsInt() == 101 ? 2.5 : 100.0, r.get("v1").getAsDouble(), 0.001);
			}
		}
	}

	@Test
	public void topoSigIsSha1OfDesclinkAndIsKept() throws Exception {
		String sig = json(getDecrypted("/getTopoSig")).get("errorText").getAsString();
		// The signature is fixed for the sample desclink rows, and the same value must be written
		// to lasttopo.text.
		assertEquals("21245f646aea39998ab33df38f6aa6de5216b4a9", sig);
		assertEquals(sig, Files.readString(BASE.resolve("webapps/ivDashboard/WEB-INF/lasttopo.text")));
	}

	@Test
	public void currentThresholdsAndLimits() throws Exception {
		// type picks the v1 or v2 value, and the answer is keyed by threshold id.
		JsonObject v1 = json(getDecrypted("/getCurrentThresholds?type=v1&list=101,104"));
		assertEquals(5000.0, v1.get("101").getAsDouble(), 0);
		assertEquals(1000.0, v1.get("104").getAsDouble(), 0);
		assertEquals(2000.0, json(getDecrypted("/getCurrentThresholds?type=v2&list=104")).get("104").getAsDouble(), 0);

		// Both GET and POST must return seven limits; index 3 is threshold 104, with template 5
		// and limits 1000 and 2000.
		for (String answer : new String[] { getDecrypted("/getThresholdLimits"), postDecrypted("/getThresholdLimits") }) {
			JsonArray limits = json(answer).getAsJsonArray("limitList");
			assertEquals(7, limits.size());
			assertEquals("{\"threshid\":104,\"tpl\":5,\"v1\":1000.0,\"v2\":2000.0}", limits.get(3).toString());
		}
	}

	@Test
	public void deleteDevicesQueuesModifications() throws Exception {
		// The answer echoes the deleted ids, and a "delete node" row is queued in modification;
		// the queue is emptied afterwards so other tests see none.
		assertEquals("[40]", json(getDecrypted("/deleteDevices?list=40")).get("errorText").getAsString());
		assertEquals("delete node,40;", sql("SELECT command, child FROM modification"));
		update("DELETE FROM modification");
	}

	@Test
	public void portinfoListsSwitchPorts() throws Exception {
		JsonArray ports = json(getDecrypted("/getPortinfo")).getAsJsonArray("portlist");
		assertEquals(3, ports.size());
		// The first port listed is the uplink of switch 10.
		JsonObject uplink = ports.get(0).getAsJsonObject();
		assertEquals(12, uplink.get("portDescid").getAsInt());
		assertTrue(uplink.get("isUplink").getAsBoolean());
		assertEquals("GigabitEthernet0/1", uplink.get("description").getAsString());
		assertEquals(104, uplink.get("threshid").getAsInt());
		assertEquals("1000000000", uplink.get("sSpeed").getAsString());
		assertEquals(10, uplink.get("parentid").getAsInt());
	}

	@Test
	public void metricsReadMemoryScannerLogAndScannerDelay() throws Exception {
		JsonObject m = json(getDecrypted("/getMetrics"));
		assertEquals("50", m.get("speed_burst_nominal").getAsString());
		assertEquals("10", m.get("speed_burst_interval").getAsString());
		assertTrue(m.get("mysql_processlist_count").getAsInt() > 0);
		assertTrue(m.get("snmpCount").getAsInt() >= 15);
		assertTrue(m.has("OS_total_memory") && m.has("jvmFree") && m.has("freespace"));
	}

	@Test
	public void resetmysqlRunsTheServiceSteps() throws Exception {
		// The service stub logs to the temp directory. Deleting the log first leaves only this
		// call's lines. The regex strips each line's prefix up to " service ", leaving service
		// name and action in order.
		Path log = Paths.get(System.getProperty("java.io.tmpdir"), "ivdashboard-service-stub.log");
		Files.deleteIfExists(log);
		assertEquals("success", json(get("/resetmysql")).get("result").getAsString());
		assertEquals("intravue stop,mysql stop,mysql start,intravue start",
				String.join(",", Files.readAllLines(log)).replaceAll("[^,]* service ", ""));
	}

	@Test
	public void cloakedDevicesGetThumbnail() throws Exception {
		JsonObject answer = json(getDecrypted("/getCloakedDevices"));
		assertEquals("{\"31\":\"10.1.1.30\"}", answer.get("errorText").getAsString());
		// Cloaking also sets thumbnail cloaked.png for device 3 in view 1.
		assertEquals("cloaked.png;", sql("SELECT thumbnailname FROM deviceview WHERE deviceid = 3 AND viewid = 1"));
	}

	@Test
	public void encryptionSuppressedSendsPlainText() throws Exception {
		Path props = HOME.resolve("ivDashboard/dashboard.properties");
		String before = Files.readString(props);
		// Only plain JSON starts with "{", so the loop polls until the server has picked up the
		// suppress flag.
		Files.writeString(props, before + "Decrypt.suppress=true\n");
		try {
			String answer = "";
			for (int i = 0; i < 50 && !answer.startsWith("{"); i++, Thread.sleep(200))
				answer = get("/getTopoSig");
			assertTrue(answer, answer.contains("21245f646aea39998ab33df38f6aa6de5216b4a9"));
		} finally {
			// Writes the flag back as false and polls until answers stop starting with "{", so
			// later tests get encrypted replies again.
			Files.writeString(props, before + "Decrypt.suppress=false\n");
			for (int i = 0; i < 50 && get("/getTopoSig").startsWith("{"); i++)
				Thread.sleep(200);
		}
	}
}
