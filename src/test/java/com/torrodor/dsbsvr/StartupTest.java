/*
 * Tests the embedded server that TestServer starts: startup must write the expected settings into
 * dashboard.properties, a non-empty log with the init message and no DEBUG lines, and an image
 * file under the Tomcat base. It also checks the CORS headers on a plain request, the answer to
 * OPTIONS, and that credentials go only to requests whose Referer and Origin name this server.
 */
package com.torrodor.dsbsvr;

import static com.torrodor.dsbsvr.TestServer.*;
import static org.junit.Assert.*;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class StartupTest {

	@Test
	public void startupWritesPropertiesLogAndCloakedImage() throws Exception {
		get("/getDbState");
		Properties props = new Properties();
		props.load(Files.newBufferedReader(HOME.resolve("ivDashboard/dashboard.properties")));
		assertEquals("false", props.getProperty("CORSFilter.debug"));
		assertEquals("false", props.getProperty("monitor.hikari"));
		assertEquals("true", props.getProperty("monitor.processlist"));
		assertTrue(Files.size(HOME.resolve("ivDashboard/logs/ivDashboard.log")) > 0);
		assertTrue(Files.exists(HOME.resolve("autoip/tomcat8/webapps/ROOT/intravue/images/cloaked.png")));
		String log = new String(Files.readAllBytes(HOME.resolve("ivDashboard/logs/ivDashboard.log")));
		assertTrue(log.contains("DASHBOARD SERVER INIT COMPLETE"));
		// The log level comes from the line TestServer appends to dashboard.properties.
		assertFalse("log.level=INFO of dashboard.properties", log.contains("[DEBUG]"));
	}

	@Test
	public void corsHeadersOnEveryRequestAndOptionsAnswered202() throws Exception {
		HttpResponse<String> r = send("GET", "/getDbState");
		assertEquals("*", r.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
		assertEquals("GET, OPTIONS, HEAD, POST", r.headers().firstValue("Access-Control-Allow-Methods").orElse(""));
		assertEquals("*", r.headers().firstValue("Access-Control-Allow-Headers").orElse(""));
		// A request without Referer or Origin gets the wildcard origin and no credentials header.
		assertFalse(r.headers().firstValue("Access-Control-Allow-Credentials").isPresent());
		assertEquals("application/json;charset=UTF-8", r.headers().firstValue("Content-Type").orElse(""));

		HttpResponse<String> options = send("OPTIONS", "/getDbState");
		// The preflight is answered 202 with an empty body.
		assertEquals(202, options.statusCode());
		assertEquals("", options.body());
	}

	@Test
	public void credentialsOnlyForPagesOfThisServerAndWithTheirOrigin() throws Exception {
		// A Referer on another host gets no credentials.
		HttpResponse<String> foreign = getWithHeaders("/getDbState", "Referer", "http://other.example/wbcutil/page", "Origin", "http://other.example");
		assertFalse(foreign.headers().firstValue("Access-Control-Allow-Credentials").isPresent());
		// The Referer names localhost with a port that is not the server's, and credentials are
		// still expected.
		HttpResponse<String> own = getWithHeaders("/getDbState", "Referer", "http://localhost:1/wbcutil/page", "Origin", "http://localhost:1");
		assertEquals("true", own.headers().firstValue("Access-Control-Allow-Credentials").orElse(""));
		// allValues shows exactly one value, so the request's origin replaces the wildcard rather
		// than being added beside it.
		assertEquals("[http://localhost:1]", own.headers().allValues("Access-Control-Allow-Origin").toString());
	}
}
