/*
 * Tests the utility endpoints on the files and processes around the server. They cover KPI event
 * classes kept in ivserver.properties, autoip file sizes and deletion, and detection of a running
 * autoip process. They also cover device name updates, switch lists by network and log reading.
 * Tests that edit a properties file or the descriptor table restore the previous content in
 * finally.
 */
package com.torrodor.dsbsvr.servlets;

import static com.torrodor.dsbsvr.TestServer.*;
import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class UtilServletTest {

	private static JsonObject json(String s) {
		return JsonParser.parseString(s).getAsJsonObject();
	}

	@Test
	public void kpiEventsReadSetAndReadBack() throws Exception {
		// The sample properties exclude classes 4, 6 and 103. Each set is read back, and an empty
		// list comes back as [].
		assertEquals("[4,6,103]", json(getDecrypted("/getKpiEvents")).get("excludedClasses").toString());
		assertEquals("success", json(postDecrypted("/setKpiEvents", "list", "[4,17]")).get("result").getAsString());
		assertEquals("[4,17]", json(getDecrypted("/getKpiEvents")).get("excludedClasses").toString());
		assertEquals("success", json(postDecrypted("/setKpiEvents", "list", "[]")).get("result").getAsString());
		assertEquals("[]", json(getDecrypted("/getKpiEvents")).get("excludedClasses").toString());
		Path props = HOME.resolve("autoip/ivserver.properties");
		String before = Files.readString(props);
		// Removing the kpi.class.exclude line gives the not-found error; finally writes back the
		// exact earlier text.
		Files.writeString(props, before.replaceAll("kpi.class.exclude=.*\n", ""));
		try {
			assertEquals("not found or not set, kpi.class.exclude=", json(getDecrypted("/getKpiEvents")).getAsJsonObject("errorInfo").get("errorText").getAsString());
		} finally {
			Files.writeString(props, before);
		}
		// Any ivserver property can be read by name; speed.burst.nominal is 50 in the sample file.
		assertEquals("50", json(getDecrypted("/getivserverprop?property=speed.burst.nominal")).get("errorText").getAsString());
	}

	@Test
	public void autoipFileSizesAndDelete() throws Exception {
		// Both sizes are compared with the files on disk as decimal strings.
		assertEquals(String.valueOf(Files.size(HOME.resolve("autoip/bootpdata.xml"))), json(getDecrypted("/getBootpdataSize")).get("errorText").getAsString());
		long size = Files.size(HOME.resolve("autoip/autoip.out"));
		assertEquals(String.valueOf(size), json(getDecrypted("/getAutoipoutSize")).get("errorText").getAsString());
		// Delete reports the size the file had, and afterwards the size reads 0.
		assertEquals("deleted, size was " + size, json(getDecrypted("/deleteAutoipOutFile")).get("errorText").getAsString());
		assertEquals("0", json(getDecrypted("/getAutoipoutSize")).get("errorText").getAsString());
	}

	@Test
	public void autoIpRunningWhileAnAutoipProcessRuns() throws Exception {
		assertEquals("false", json(getDecrypted("/isAutoIpRunning")).get("errorText").getAsString());
		// A copy of /bin/sleep named autoip gives a process with that name for 30 seconds; destroy
		// in finally stops it even if the check fails.
		Path autoip = Files.copy(Paths.get("/bin/sleep"), Files.createTempDirectory("ivtest").resolve("autoip"), StandardCopyOption.COPY_ATTRIBUTES);
		Process process = new ProcessBuilder(autoip.toString(), "30").start();
		try {
			assertEquals("true", json(getDecrypted("/isAutoIpRunning")).get("errorText").getAsString());
		} finally {
			process.destroy();
		}
	}

	@Test
	public void namesChangedFromJsonAndDeviceInfo() throws Exception {
		// type "loc" writes the location column of descriptor 40.
		assertEquals("success", json(postDecrypted("/updateDeviceInfo", "list", "[{\"descid\":40,\"type\":\"loc\",\"name\":\"shipping\"}]")).get("result").getAsString());
		assertEquals("shipping;", sql("SELECT location FROM devicedesc WHERE DescId = 40"));
		// The data string carries an address and a new name; with overwrite true the name of
		// descriptor 40 becomes printer-2.
		JsonObject answer = json(postDecrypted("/updateNamesFromJson", "overwrite", "true", "data", "10.2.1.40qqprinter-2"));
		assertEquals(answer.toString(), "success", answer.get("result").getAsString());
		assertEquals("printer-2;", sql("SELECT name FROM devicedesc WHERE DescId = 40"));
	}

	@Test
	public void switchesByNetwork() throws Exception {
		// The answer maps each network id to its switch ids; the sample data has switch 10 in
		// network 1.
		assertEquals("{\"1\":[10]}", getDecrypted("/getSwitches"));
		// hmi-1 in the second network: it comes after printer-1, whose parent has no D record
		update("UPDATE descriptor SET NetworkId = 2 WHERE DescId IN (30, 31)");
		try {
			assertEquals("{\"1\":[10],\"2\":[10]}", getDecrypted("/getSwitches"));
		} finally {
			// Moves both descriptors back to network 1, which the other tests expect.
			update("UPDATE descriptor SET NetworkId = 1 WHERE DescId IN (30, 31)");
		}
	}

	@Test
	public void logreadGivesTheLogTail() throws Exception {
		assertTrue(get("/logread?log=log").contains("DASHBOARD SERVER INIT COMPLETE"));
		// An unknown log name answers plain text, not JSON.
		assertTrue(get("/logread?log=nothing").startsWith("File does not exist"));
	}
}
