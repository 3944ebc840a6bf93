/*
 * Tests the PDF report and database-check endpoints against the sample database. The report helper
 * asks for a PDF by name and requires errorText to echo that name. It then fetches the file over
 * HTTP and also reads it from the reports directory, extracting the text page by page. The check
 * tests break one thing on purpose, an empty portdesc or a circular desclink pair, expect an
 * error, and restore the tables in finally.
 */
package com.torrodor.dsbsvr.servlets;

import static com.torrodor.dsbsvr.TestServer.*;
import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class DbAnalyzerServletTest {

	private static JsonObject json(String s) {
		return JsonParser.parseString(s).getAsJsonObject();
	}

	/**
	 * Returns all page text joined by newlines; fails the test unless the server echoed the report
	 * name and wrote the file under webapps/ivDashboard/reports.
	 */
	private static String report(String name, String type) throws Exception {
		JsonObject answer = json(getDecrypted("/getIvPdfReport?reportName=" + name + "&comments=test&col1=3&col2=7&col3=9&hostline=host1&type=" + type));
		assertEquals(answer.toString(), name, answer.get("errorText").getAsString());
		// ISO-8859-1 maps each character 0 to 255 to one byte, so the body string turns back into
		// the same number of bytes.
		byte[] pdf = send("GET", "/reports/" + name).body().getBytes("ISO-8859-1");
		assertTrue(Files.exists(BASE.resolve("webapps/ivDashboard/reports/" + name)));
		PdfReader reader = new PdfReader(Files.readAllBytes(BASE.resolve("webapps/ivDashboard/reports/" + name)));
		StringBuilder text = new StringBuilder();
		// PdfReader numbers pages from 1, so the loop runs up to getNumberOfPages inclusive.
		for (int page = 1; page <= reader.getNumberOfPages(); page++)
			text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
		assertTrue(pdf.length > 0);
		return text.toString();
	}

	@Test
	public void configurationAndMaintenanceReports() throws Exception {
		String config = report("config.pdf", "false");
		assertTrue(config, config.contains("Configuration Report"));
		assertTrue(config.contains("Plant") && config.contains("Office") && config.contains("plc-1"));
		// Going by the assertions, type "true" yields the maintenance technician report and
		// "false" the configuration report.
		String maint = report("maint.pdf", "true");
		assertTrue(maint, maint.contains("Maintenance Technician Report"));
		assertTrue(maint.contains("Plant") && maint.contains("printer-1"));
	}

	@Test
	public void reportWithoutColumnIsRefused() throws Exception {
		// col1 is left out on purpose; the answer must name it and no file may be written.
		JsonObject answer = json(getDecrypted("/getIvPdfReport?reportName=nocol.pdf&col2=7&col3=9&hostline=h&type=false"));
		assertEquals("error", answer.get("result").getAsString());
		assertTrue(answer.get("errorText").getAsString().contains("missing parameter col1"));
		assertFalse(Files.exists(BASE.resolve("webapps/ivDashboard/reports/nocol.pdf")));
	}

	@Test
	public void quickCheckFindsAnEmptyTable() throws Exception {
		assertEquals("DB OK, descriptor size 11", json(getDecrypted("/dbQuickCheck")).get("errorText").getAsString());
		// portdesc is swapped for an empty table of the same structure, so the quick check sees it
		// as empty; finally puts the original back.
		update("RENAME TABLE portdesc TO portdesc_saved");
		update("CREATE TABLE portdesc LIKE portdesc_saved");
		try {
			assertEquals("error", json(getDecrypted("/dbQuickCheck")).get("result").getAsString());
		} finally {
			update("DROP TABLE portdesc");
			update("RENAME TABLE portdesc_saved TO portdesc");
		}
	}

	@Test
	public void longCheckFindsACircularLink() throws Exception {
		assertEquals("success", json(get("/dbLongCheck")).get("result").getAsString());
		// Links 200 to 201 and 201 to 200 form a cycle; the ids 98 and 99 are only used here, so
		// the delete removes exactly these rows.
		update("INSERT INTO desclink VALUES (98, 200, 201), (99, 201, 200)");
		try {
			assertEquals("error", json(get("/dbLongCheck")).get("result").getAsString());
		} finally {
			update("DELETE FROM desclink WHERE LinkId IN (98, 99)");
		}
	}
}
