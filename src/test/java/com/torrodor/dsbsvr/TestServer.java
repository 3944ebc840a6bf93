/*
 * A test fixture whose static initializer runs once per JVM: it loads sample rows with a shell
 * script, copies the home tree and the webapp into a new temporary folder, appends settings, and
 * starts embedded Tomcat on a free port. The database and files are prepared before
 * tomcat.start(), which begins the web app. Static helpers then send HTTP requests to that port,
 * decrypt AES-GCM answers with the key from the copied dashboard.properties, and read or change
 * the database over JDBC.
 */
package com.torrodor.dsbsvr;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;

/**
 * The web application with its real web.xml in embedded Tomcat 9, once per test run, with catalina.base under a temporary
 * .../intravue/autoip/tomcat8 folder holding a copy of the stand-in IntraVUE home, and the database set up with the sample rows.
 */
public class TestServer {
	/**
	 * A fresh temporary folder each run, so tests start from the copied files.
	 */
	public static final Path HOME;     // the IntraVUE home
	public static final Path BASE;     // catalina.base
	/**
	 * Known only after start, because port 0 lets the system choose.
	 */
	private static final int PORT;
	private static final HttpClient client = HttpClient.newHttpClient();

	static {
		try {
			// A nonzero exit aborts class initialization, and every test that uses TestServer then
			// fails.
			run("./setup-db.sh", "stubs/sample-data.sql");
			HOME = Files.createTempDirectory("ivtest").resolve("intravue");
			copyTree(Paths.get("stubs/intravue"), HOME);
			// APPEND keeps the copied content; with java.util.Properties the later line wins for a
			// repeated key.
			Files.writeString(HOME.resolve("ivDashboard/dashboard.properties"), "monitor.sleeptime=1000\nlog.level=INFO\n", StandardOpenOption.APPEND);
			// catalina.base lies inside the home tree, where StartupTest looks for the image file.
			BASE = HOME.resolve("autoip/tomcat8");
			Path docBase = BASE.resolve("webapps/ivDashboard");
			copyTree(Paths.get("src/main/webapp"), docBase);

			Tomcat tomcat = new Tomcat();
			tomcat.setBaseDir(BASE.toString());
			tomcat.setPort(0);
			Context ctx = tomcat.addWebapp("/ivDashboard", docBase.toString());
			WebResourceRoot resources = new StandardRoot(ctx);
			// Mounts target/classes as WEB-INF/classes, so the classes must be compiled before the
			// tests run.
			resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes", new File("target/classes").getAbsolutePath(), "/"));
			ctx.setResources(resources);
			tomcat.start();
			PORT = tomcat.getConnector().getLocalPort();
		} catch (Exception e) {
			// A static initializer cannot throw checked exceptions, so they are wrapped.
			throw new ExceptionInInitializerError(e);
		}
	}

	public static void run(String... command) throws IOException, InterruptedException {
		// inheritIO sends the script's output to the test console.
		Process p = new ProcessBuilder(command).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IOException(String.join(" ", command) + " failed");
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk is pre-order, so each directory is created before the files under it are
			// copied.
			for (Path p : paths.collect(Collectors.toList())) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public static HttpResponse<String> send(String method, String pathAndQuery, String... form) throws IOException, InterruptedException {
		StringBuilder body = new StringBuilder();
		// form holds name/value pairs and only values are URL-encoded: ("a","x y") gives "a=x+y";
		// an odd last element is dropped.
		for (int i = 0; i + 1 < form.length; i += 2)
			body.append(body.length() == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + PORT + "/ivDashboard" + pathAndQuery))
				.header("Content-Type", "application/x-www-form-urlencoded");
		// GET and OPTIONS go without a body; other methods send the form even when it is empty.
		b.method(method, method.equals("GET") || method.equals("OPTIONS") ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()));
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * headers alternate name and value, and unlike send no Content-Type is set.
	 */
	public static HttpResponse<String> getWithHeaders(String pathAndQuery, String... headers) throws IOException, InterruptedException {
		return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + PORT + "/ivDashboard" + pathAndQuery)).headers(headers).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	public static String get(String pathAndQuery) throws Exception {
		return send("GET", pathAndQuery).body();
	}

	public static String post(String path, String... form) throws Exception {
		return send("POST", path, form).body();
	}

	// an encrypted answer: Base64 of (12-byte IV + AES-GCM ciphertext + tag), with the key of dashboard.properties
	public static String decrypt(String answer) throws Exception {
		Properties props = new Properties();
		props.load(Files.newBufferedReader(HOME.resolve("ivDashboard/dashboard.properties")));
		// The first 12 bytes are the IV; the rest is ciphertext followed by the 16-byte tag.
		byte[] all = Base64.getDecoder().decode(answer.trim());
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The key is read from the file on each call; doFinal throws if the tag does not match.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(props.getProperty("Decrypt.key")), "AES"),
				new GCMParameterSpec(128, all, 0, 12));
		return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
	}

	public static String getDecrypted(String pathAndQuery) throws Exception {
		return decrypt(get(pathAndQuery));
	}

	public static String postDecrypted(String path, String... form) throws Exception {
		return decrypt(post(path, form));
	}

	public static Connection db() throws Exception {
		// Each call opens a new connection that the caller must close.
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/intravue", "netvue", "netvue");
	}

	public static String sql(String query) throws Exception {
		try (Connection c = db(); java.sql.ResultSet rs = c.createStatement().executeQuery(query)) {
			StringBuilder sb = new StringBuilder();
			while (rs.next()) {
				// Columns are joined by commas and each row ends with ';': rows (1,a) and (2,null)
				// give "1,a;2,null;".
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append(i > 1 ? "," : "").append(rs.getString(i));
				sb.append(';');
			}
			return sb.toString();
		}
	}

	public static void update(String statement) throws Exception {
		// Opens its own connection per statement, so the change is committed under JDBC's default
		// auto-commit.
		try (Connection c = db()) {
			c.createStatement().executeUpdate(statement);
		}
	}
}
