/*
 * Drives the clean-database endpoint through the shared test-server helpers, then checks the new
 * schema with direct SQL. Each test posts an encrypted form and reads the JSON answer. It then
 * counts tables and rows in the target database. A second create of an existing database must be
 * refused and must leave inserted rows alone. After intravue itself is overwritten, the setup
 * script reloads the sample data in finally so later tests find it again.
 */
package com.torrodor.dsbsvr.servlets;

import static com.torrodor.dsbsvr.TestServer.*;
import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;

public class CreateCleanDatabaseServletTest {

	private static JsonObject create(String... form) throws Exception {
		// Every call to this helper waits, so each create is handled as a fresh request; the last
		// test sends without this wait to hit the repeat check.
		Thread.sleep(1100);   // past MINIMUM_REQUEST_DIFF
		return JsonParser.parseString(postDecrypted("/createCleanDatabase", form)).getAsJsonObject();
	}

	/**
	 * Runs after each test, so a leftover ivtest_clean cannot make the first create of a later run
	 * fail.
	 */
	@After
	public void dropTestDatabase() throws Exception {
		update("DROP DATABASE IF EXISTS ivtest_clean");
	}

	@Test
	public void createsAnEmptyValidCopyOfIntravue() throws Exception {
		JsonObject answer = create("dbName", "ivtest_clean");
		assertEquals("created database ivtest_clean with 18 tables", answer.get("errorText").getAsString());
		assertEquals("18;", sql("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'ivtest_clean'"));
		assertEquals("0;", sql("SELECT COUNT(*) FROM ivtest_clean.ifdesc"));
		// Each marker table holds a single row with dummy 1, so the union gives one "1;" per
		// marker.
		assertEquals("1;1;", sql("SELECT dummy FROM ivtest_clean.zzmarker UNION ALL SELECT dummy FROM ivtest_clean.aamarker"));

		// A row is inserted first so the refused second create can be shown to have left the
		// existing data in place.
		update("INSERT INTO ivtest_clean.network VALUES (1, 1, 'kept')");
		assertEquals("error", create("dbName", "ivtest_clean").get("result").getAsString());
		assertEquals("1;", sql("SELECT COUNT(*) FROM ivtest_clean.network"));
	}

	@Test
	public void overwritingIntravueItselfKeepsTheAppAnswering() throws Exception {
		try {
			assertEquals("created database intravue with 18 tables", create("dbName", "intravue", "overWrite", "true").get("errorText").getAsString());
			assertEquals("18;", sql("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'intravue'"));
			assertEquals("0;1;1;", sql("SELECT COUNT(*) FROM network UNION ALL SELECT dummy FROM zzmarker UNION ALL SELECT dummy FROM aamarker"));
			String state = JsonParser.parseString(get("/getDbState")).getAsJsonObject().get("errorText").getAsString();
			assertTrue(state, state.matches("zz true,aa true,age \\d+,pl \\d+"));
		} finally {
			// Reloads the sample data even when an assertion fails, because every other test reads
			// the intravue database.
			run("./setup-db.sh", "stubs/sample-data.sql");
		}
	}

	@Test
	public void missingNameAndQuickRepeat() throws Exception {
		assertEquals("Missing name of database to create", create().get("errorText").getAsString());
		// Sent straight after the call above with no sleep, so the server answers 202 instead of
		// creating anything.
		assertEquals(202, send("POST", "/createCleanDatabase").statusCode());
	}
}
