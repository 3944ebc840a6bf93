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
		assertEquals("[4,6,103]", json(getDecrypted("/getKpiEvents")).get("excludedClasses").toString());
		assertEquals("success", json(postDecrypted("/setKpiEvents", "list", "[4,17]")).get("result").getAsString());
		assertEquals("[4,17]", json(getDecrypted("/getKpiEvents")).get("excludedClasses").toString());
		assertEquals("50", json(getDecrypted("/getivserverprop?property=speed.burst.nominal")).get("errorText").getAsString());
	}

	@Test
	public void autoipFileSizesAndDelete() throws Exception {
		assertEquals(String.valueOf(Files.size(HOME.resolve("autoip/bootpdata.xml"))), json(getDecrypted("/getBootpdataSize")).get("errorText").getAsString());
		long size = Files.size(HOME.resolve("autoip/autoip.out"));
		assertEquals(String.valueOf(size), json(getDecrypted("/getAutoipoutSize")).get("errorText").getAsString());
		assertEquals("deleted, size was " + size, json(getDecrypted("/deleteAutoipOutFile")).get("errorText").getAsString());
		assertEquals("0", json(getDecrypted("/getAutoipoutSize")).get("errorText").getAsString());
	}

	@Test
	public void autoIpRunningWhileAnAutoipProcessRuns() throws Exception {
		assertEquals("false", json(getDecrypted("/isAutoIpRunning")).get("errorText").getAsString());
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
		assertEquals("success", json(postDecrypted("/updateDeviceInfo", "list", "[{\"descid\":40,\"type\":\"loc\",\"name\":\"shipping\"}]")).get("result").getAsString());
		assertEquals("shipping;", sql("SELECT location FROM devicedesc WHERE DescId = 40"));
		JsonObject answer = json(postDecrypted("/updateNamesFromJson", "overwrite", "true", "data", "10.2.1.40qqprinter-2"));
		assertEquals(answer.toString(), "success", answer.get("result").getAsString());
		assertEquals("printer-2;", sql("SELECT name FROM devicedesc WHERE DescId = 40"));
	}

	@Test
	public void switchesByNetwork() throws Exception {
		assertEquals("{\"1\":[10]}", getDecrypted("/getSwitches"));
	}

	@Test
	public void logreadGivesTheLogTail() throws Exception {
		assertTrue(get("/logread?log=log").contains("DASHBOARD SERVER INIT COMPLETE"));
		assertTrue(get("/logread?log=nothing").startsWith("File does not exist"));
	}
}
