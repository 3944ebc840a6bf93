/*
 * Answers dashboard HTTP requests by dispatching on the servlet path to static helpers, which
 * query the monitoring database through jOOQ on the shared Hikari data source and turn the rows
 * into Gson JSON. Other helpers gather host metrics from the JVM, the operating system and the
 * tail of the scanner log. They also keep a topology signature in a file under the WEB-INF
 * directory. Most helpers report through ErrorInfoIv, whose text carries either the payload or the
 * error message. doGet and doPost choose whether to encrypt from the path and write through
 * ServletUtil.writeResponse.
 */
package com.torrodor.dsbsvr.servlets;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrodor.dsbsvr.helper.Logread;
import com.torrodor.dsbsvr.intravue.DeviceInfoBuilder;
import com.torrodor.dsbsvr.intravue.IntravueUtil;
import com.torrodor.dsbsvr.server.DashboardServer;
import com.torrodor.dsbsvr.utility.MysqlUtilities;
import com.torrodor.dsbsvr.utility.SHAHelper;
import com.torrodor.dsbsvr.utility.ServletUtil;
import com.torrodor.dsbsvr.utility.WbcUtilities;
import com.torrodor.intravue.DeviceInfo;
import com.torrodor.ivdashboard.shared.model.DeviceData;
import com.torrodor.ivdashboard.shared.model.DeviceDataDTO;
import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;
import com.torrodor.ivdashboard.shared.model.MysqlPerformanceStats;
import com.torrodor.ivdashboard.shared.model.PortinfoData;
import com.torrodor.ivdashboard.shared.model.PortinfoDataDTO;
import com.torrodor.ivdashboard.shared.model.ThresholdLimitDTO;
import com.torrodor.ivdashboard.shared.model.ThresholdLimitData;
import com.torrodor.ivdashboard.shared.model.ThresholdResults;
import com.torrodor.jooq.intravue_generated.enums.DescriptorDesctype;
import com.torrodor.jooq.intravue_generated.tables.Aamarker;
import com.torrodor.jooq.intravue_generated.tables.Adjthr;
import com.torrodor.jooq.intravue_generated.tables.Adjthrsample;
import com.torrodor.jooq.intravue_generated.tables.Desclink;
import com.torrodor.jooq.intravue_generated.tables.Descriptor;
import com.torrodor.jooq.intravue_generated.tables.Event;
import com.torrodor.jooq.intravue_generated.tables.Modification;
import com.torrodor.jooq.intravue_generated.tables.Threshold;
import com.torrodor.jooq.intravue_generated.tables.Zzmarker;
import com.torrodor.utils.TimeUtil;
import com.torrodor.windows.WindowsExec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.logging.log4j.Logger;
import org.joda.time.MutableDateTime;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Record1;
import org.jooq.Record2;
import org.jooq.Record4;
import org.jooq.Result;
import org.jooq.SQLDialect;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.jooq.types.UInteger;

/**
 * Holds no per-request state, but the two static debug flags are shared by every request thread.
 * Both doGet and doPost reset debugDetailed at the start of each request.
 */
public class DbServlet extends HttpServlet {

	/**
	 * Enables start and end logging of request handling, including the response status. It is read
	 * but never reset by the request methods.
	 */
	static boolean debugCors = false;
	/**
	 * Enables per-step debug logging. It is static, so a change made for one request is seen by
	 * every concurrent request.
	 */
	static boolean debugDetailed = false;

	/**
	 * Serves only /getThresholdFromList and /getThresholdLimits over POST. An error is returned as
	 * the plain text "error <message>", while an exception is returned as ErrorInfoIv JSON.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Logger logger = DashboardServer.getAppLogger();
		ErrorInfoIv returnInfo = new ErrorInfoIv();
		String jsonData = "";
		boolean gotStringData = false;
		String path = request.getServletPath();
		if (debugDetailed)
			logger.debug("DbServlet doPost:");
		try {
			// Resets the shared flag on every request, so the debug branches that follow see false
			// unless another thread sets it in between.
			debugDetailed = false;
			if (debugCors || debugDetailed)
				logger.debug("DbServlet: doPost start for " + path + " response code " + response.getStatus()  + "  (3)");

		   if (path.equals("/getThresholdFromList")) {

				if (debugDetailed)
					logger.debug ("POST getThresholdFromList start");
			   
				// Each missing parameter overwrites the error text, so when both parameters are
				// missing only the "list" message is reported.
				String sampleno = request.getParameter("sampleno");
				if (sampleno == null || sampleno.isEmpty()) {
					returnInfo.setErrorText("missing parameter sampleno ");
				}

				String list = request.getParameter("list");
				if (list == null || list.isEmpty()) {
					returnInfo.setErrorText("missing parameter list ");
				}
				
				if (debugDetailed)
					logger.debug ("POST getThresholdFromList: size of list " + list.length() + " sampleno " + sampleno);
				
				// Detects a missing parameter by comparing with "success", the text that a fresh
				// ErrorInfoIv is expected to hold when nothing has set an error.
				if (!returnInfo.getErrorText().equals("success")) {
					if (debugDetailed)
						logger.debug("getThresholdFromList returning error " + returnInfo.getErrorText());
					returnInfo.makeError();
				} else {
					if (debugDetailed)
						logger.debug("getThresholdFromList calling getThresholdFromList");
					// The threshold ids in list and the sampleno must be numeric. A
					// NumberFormatException thrown while parsing them reaches the catch below.
					jsonData = getThresholdFromList(sampleno, list, logger);
					gotStringData = true;
				}
			   
		   } else if (path.equals("/getThresholdLimits")) {
				// Shares the pool with doGet. A database failure inside getThresholdLimits is not
				// caught there and ends in this method's exception handler.
				DataSource ds = DashboardServer.getHikariIvDatasource();
				ThresholdLimitDTO dto = getThresholdLimits(ds);
				Gson gson = new Gson();
				jsonData = gson.toJson(dto, ThresholdLimitDTO.class);
				gotStringData = true;

			} else {
				logger.debug("DbServlet POST request Not Found " + path);
				returnInfo.setResult("error");
				returnInfo.setErrorText("error unknown request " + path);
			}
			// Encryption is decided per path before the body is chosen, so error text and data for
			// the same path are treated alike.
			boolean encrypt = ServletUtil.shouldEncrypt(path);

			String out;
			if (gotStringData) {
				if (debugDetailed)
					logger.debug("POST returning data");
				out = jsonData;
			} else {
				if (debugDetailed)
					logger.debug("POST returning nonModal, returninfo " + returnInfo.toString());
				// Unlike doGet, a POST error is sent as a bare string rather than JSON, so clients
				// must handle both shapes.
				out = "error " + returnInfo.getErrorText();
			}
			if (debugCors)
				logger.debug("DbServlet: doPost normal end. response code " + response.getStatus());
			ServletUtil.writeResponse(response, out, encrypt);
		} catch (Exception ex) {
			// Any exception from a handler, including a database or number-parse failure, is
			// turned into ErrorInfoIv JSON and written with the same per-path encryption.
			returnInfo.makeError();
			returnInfo.setErrorText("DbServlet: Exception " + ex.getMessage());
			logger.error(returnInfo.getErrorText());
			logger.error(WbcUtilities.getExceptionStackLines(ex, 20));
			Gson gson = new Gson();
			String errorData = gson.toJson(returnInfo);
			ServletUtil.writeResponse(response, errorData, ServletUtil.shouldEncrypt(path));
		}
	}
	
	/**
	 * Loads every ADJTHR row into a ThresholdLimitDTO holding threshold id, template value and the
	 * V1/V2 limits. No filtering is applied, so the list grows with the table. The DSLContext is
	 * closed when the try block ends.
	 */
	private ThresholdLimitDTO getThresholdLimits(DataSource ds) {
		ThresholdLimitDTO dto = new ThresholdLimitDTO();
		// ADJTHR
		try (DSLContext dslIv = DSL.using(ds,SQLDialect.MYSQL)) {
			Adjthr adjthr = Adjthr.ADJTHR;
			Result<Record> result = dslIv.select()
					.from(adjthr)
					.fetch();
			
			for (Record r : result) {
				// Each column is unboxed into a primitive, so a null in any of these four columns
				// throws NullPointerException, and the caller's catch reports it.
				int threshid = r.get(adjthr.THRESHID);
				int tpl = r.get(adjthr.TPL);		
				double v1 = r.get(adjthr.V1THR);	
				double v2 = r.get(adjthr.V2THR);	
				ThresholdLimitData data = new ThresholdLimitData();				
				data.setThreshid(threshid);
				data.setTpl(tpl);
				data.setV1(v1);
				data.setV2(v2);
				dto.getLimitList().add(data);
			}
		}
		
		
		return dto;
	}

	/**
	 * Validates the database for every path except /getDbState, then dispatches on the path.
	 * Handlers either fill jsonData (gotStringData) or leave their result in returnInfo, which is
	 * sent as JSON.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Logger logger = DashboardServer.getAppLogger();
		ErrorInfoIv returnInfo = new ErrorInfoIv();
		String jsonData = "";
		boolean gotStringData = false;
		String path = request.getServletPath();

		String requestip = request.getRemoteHost();
		debugDetailed = false;
		if (debugCors || debugDetailed)
			logger.debug("DbServlet: " + requestip + " doGet start for " + path + " response code " + response.getStatus() + "  (3)");

		try {

			// /getDbState is excluded so it can still report state while the database validation
			// fails.
			if (!path.equals("/getDbState")) {
				returnInfo = ServletUtil.validateDatabase();
				if (!returnInfo.isOK()) {
					Gson gson = new Gson();
					returnInfo.setErrorText("DbServlet: doGet " + returnInfo.getErrorText());
					String errorData = gson.toJson(returnInfo);

					// This early-failure reply is written straight to the response writer, not
					// through ServletUtil.writeResponse, so no per-path encryption is applied to
					// it.
					PrintWriter writer = response.getWriter();
					writer.println(errorData);
					writer.close();
					return;
				}
			}

			if (path.equals("/getDbState")) {
				DataSource ds = DashboardServer.getHikariIvDatasource();
				if (ds == null) {
					// A null pool is reported as an error rather than passed on, because DSL.using
					// needs a data source.
					returnInfo.makeErrorWithMessage("getDbState: database connection pool is not available (failed at startup or closed and could not be recreated) - see ivDashboard.log");
				} else {
					String plCount = DashboardServer.getProcesslistCount();
					returnInfo = getDbStateUsingJooq(ds, plCount, logger);
					
					if (debugDetailed)
						logger.debug("return from  getDbStateUsingJooq > " + returnInfo.toString());
				}
			} else if (path.equals("/getDeviceInfo")) {
				if (debugDetailed)
						logger.debug("in getDeviceInfo. ");
				// The DSLContext is opened here and passed in, so getDeviceInfo and the
				// cloaked-device lookup it triggers share one context that is closed afterwards.
				try (DSLContext dslIv = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL)) {
					jsonData = getDeviceInfo(dslIv, logger);
					gotStringData = true;
				} catch (Exception e) {
					returnInfo.makeErrorWithMessage("Failed to get DSLContext " + e.getMessage());					
				}
				if (debugDetailed)
					logger.debug("finished getDeviceInfo. " + jsonData);

			} else if (path.equals("/getDeviceInfoFromChildList")) {
				if (debugDetailed)
					logger.debug("in getDeviceInfoFromChildList. ");
				String list = request.getParameter("list");
				if (list == null || list.isEmpty()) {
					returnInfo.setErrorText("missing parameter list ");
				}
				
				if (!returnInfo.getErrorText().equals("success")) {
					if (debugDetailed)
						logger.debug("getDeviceInfoFromChildList returning error " + returnInfo.getErrorText());
					returnInfo.makeError();
				} else {
					if (debugDetailed)
						logger.debug("getDeviceInfoFromChildList calling getThresholdFromList");
					// Parses list as comma-separated child ids. Because getDeviceInfoFromChildList
					// does not catch its own errors, a bad id or a database failure reaches the
					// outer catch.
					jsonData = getDeviceInfoFromChildList(list, logger);
					gotStringData = true;
				}

				if (debugDetailed)
					logger.debug("finished getDeviceInfoFromChildList. " + jsonData);

				

			} else if (path.equals("/getThresholdFromList")) {
				String sampleno = request.getParameter("sampleno");
				if (sampleno == null || sampleno.isEmpty()) {
					returnInfo.setErrorText("missing parameter sampleno ");
				}

				String list = request.getParameter("list");
				if (list == null || list.isEmpty()) {
					returnInfo.setErrorText("missing parameter list ");
				}
				
				if (!returnInfo.getErrorText().equals("success")) {
					returnInfo.makeError();
				} else {
					if (debugDetailed)
						logger.debug("GET getThresholdFromList: size of list " + list.length());
					
					jsonData = getThresholdFromList(sampleno, list, logger);
					gotStringData = true;
				}
			} else if (path.equals("/getTopoSig")) {
				// The response carries the freshly computed signature in returnInfo. The stored
				// hash is only compared and updated as a side effect.
				returnInfo = getDesclinkSignature();
				// Reading the stored hash fails when the file is missing, empty or not 40
				// characters long. Each of those cases falls into the branch that rewrites the
				// file.
				ErrorInfoIv hashError = getLastTopoHash(DashboardServer.getWebInfDir(), logger); // get last saved hash
				if (hashError.isOK()) {  // last hash exists, compare to see if topo has changed
					// Both error texts hold 40-character hashes when OK, so a plain string
					// comparison is enough to detect a topology change.
					if (!hashError.getErrorText().equals(returnInfo.getErrorText())) { // topo has changed
						logger.debug("/getTopoSig topo changed, new sig " + returnInfo.toString() 
						+ " old " + hashError.getErrorText());
						hashError = updateLastTopoHash(DashboardServer.getWebInfDir(), returnInfo.getErrorText(), logger);
						if ( ! hashError.isOK()) {
							logger.error("Failed to write new hash to topo file");
						}
					}
				} else { // last hash doesn't exist, so create it
					logger.info("getlastTopoHash doesn't exist, creating now. ");
					// If getDesclinkSignature failed, its error message is passed here too, and
					// updateLastTopoHash rejects it because its length is not 40.
					hashError = updateLastTopoHash(DashboardServer.getWebInfDir(), returnInfo.getErrorText(), logger);
					if (! hashError.isOK()) {
						logger.error("Failed to write hash to topo file > " + hashError.toString());
					}
				}

				
			} else if (path.equals("/getCurrentThresholds")) {
				// The type value "v1" selects V1THR, and any other non-empty value selects V2THR
				// in getCurrentThresholds.
				String type = request.getParameter("type");
				if (type == null || type.isEmpty()) {
					returnInfo.setErrorText("missing parameter type ");
				}

				String list = request.getParameter("list");
				if (list == null || list.isEmpty()) {
					returnInfo.setErrorText("missing parameter list ");
				}
				
				if (!returnInfo.getErrorText().equals("success")) {
					returnInfo.makeError();
				} else {
					// Returns a JSON object keyed by threshold id. Ids with no ADJTHR row are
					// simply absent.
					jsonData = getCurrentThresholds(type, list, logger);
					gotStringData = true;
				}

			} else if (path.equals("/deleteDevices")) {
				String list = request.getParameter("list");
				if (list == null || list.isEmpty()) {
					returnInfo.setErrorText("missing parameter list ");
				}
				
				if (!returnInfo.getErrorText().equals("success")) {
					returnInfo.makeError();
				} else {
					// The reply text lists the ids whose modification rows were inserted, for
					// example "[12, 15]".
					returnInfo = deleteDevices(list, logger);
				}

			} else if (path.equals("/getPortinfo")) {
				// Only exceptions raised while obtaining or closing the DSLContext land here,
				// because getPortinfo catches its own query errors into the DTO.
				try (DSLContext dsl = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL)) {
					jsonData =  getPortinfo(dsl, logger);
       				gotStringData = true;
				} catch (Exception e) {
					returnInfo.makeErrorWithMessage("Exception from getPortinfo: " + e.getMessage());
				}
			} else if (path.equals("/getMetrics")) {
				jsonData = getMetrics(logger);
				gotStringData = true;
			} else if (path.equals("/resetmysql")) {
				// Delegates to MysqlUtilities and returns its string unchanged as the body,
				// passing whether the server runs on Linux.
				jsonData = MysqlUtilities.resetmysql(DashboardServer.isServerLinux(), logger);
				gotStringData = true;
			} else if (path.equals("/getThresholdLimits")) {
				DataSource ds = DashboardServer.getHikariIvDatasource();
				ThresholdLimitDTO dto = getThresholdLimits(ds);
				Gson gson = new Gson();
				jsonData = gson.toJson(dto, ThresholdLimitDTO.class);
				gotStringData = true;
			} else if (path.equals("/getCloakedDevices")) {
				 // The result ErrorInfoIv is sent as JSON through the non-string branch below.
				 returnInfo = IntravueUtil.getCloakedDevices(logger);
			} else {
				logger.debug("DbServlet request Not Found " + path);
				returnInfo.setResult("error");
				returnInfo.setErrorText("unknown request " + path);
			}
			 // Any 401 status set earlier in the chain is overwritten with 200 before the body is
			 // written, so clients always see 200 on this path.
			 if (response.getStatus() == 401) {
				 logger.info("BRUTE FORCE EXPERIMENT.  CHANGING RESPONSE CODE FROM 401 TO 200");
				 response.setStatus(200);
			 }
			boolean encrypt = ServletUtil.shouldEncrypt(path);

			String out;
			if (gotStringData) {
				out = jsonData;
			} else {
				// GET replies without string data are always ErrorInfoIv JSON, whether they carry
				// a success payload or an error.
				Gson gson = new Gson();
				out = gson.toJson(returnInfo);
			}

			if (debugCors)
				logger.debug("DbServlet: doGet normal end. response code " + response.getStatus());
			ServletUtil.writeResponse(response, out, encrypt);
		} catch (Exception ex) {
			returnInfo.makeError();
			returnInfo.setErrorText("DbServlet: Exception " + ex.getMessage());
			logger.error(returnInfo.getErrorText());
			logger.error(WbcUtilities.getExceptionStackLines(ex, 20));
			Gson gson = new Gson();
			String errorData = gson.toJson(returnInfo);
			ServletUtil.writeResponse(response, errorData, ServletUtil.shouldEncrypt(path));
		}
	}
	
	/**
	 * Builds a sorted map of host and scanner metrics as strings and returns it as JSON. Errors
	 * from the collection steps are joined into an "error" entry instead of being thrown, so the
	 * caller always gets a map. It covers JVM memory, the MySQL process-list count, free disk
	 * space, SNMP scan statistics from the scanner log, OS memory and the scanner delay settings.
	 */
	public static String getMetrics(Logger logger) {
		SortedMap<String, String> metrics = new TreeMap<String,String>();
		long startTime = System.currentTimeMillis();
		long jvmTime = 0;
		long dbPerformanceTime = 0;
		long getGlobalsTime = 0;
		long OsTime = 0;
		long scanCompleteTime = 0;
		long processListTime = 0;
		long diskFreeTime = 0;
		StringBuilder errors = new StringBuilder();
		// Set from the Intravue home path: a path starting with "/" counts as Linux, and anything
		// else, including null, as Windows.
		boolean isLinux = false;

		String dashHome = DashboardServer.getIntravueHome();
		// assumes device to which the dashboard is being installed,
		// is the same as the device that intravue was installed on
		
		if (dashHome != null && dashHome.startsWith("/")) isLinux = true;
		
		String mysqlCommand = DashboardServer.getMysqlCommand();
		
		// timestamp for mysql stats
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());

		try {
			// JVM figures are in bytes, as reported by Runtime.
			metrics.put("jvmFree", Long.toString(Runtime.getRuntime().freeMemory()));
			metrics.put("jvmTotal", Long.toString(Runtime.getRuntime().totalMemory()));
			metrics.put("jvmMax", Long.toString(Runtime.getRuntime().maxMemory()));
			jvmTime = System.currentTimeMillis();

			long mysqlPagesTotal = 0;
			long mysqlPageSize = 0;
			boolean useGlobals = false;
			if (useGlobals) {
			String showStatus = "SHOW global status like '";
			
			
				if (isLinux) {
					MysqlPerformanceStats stats = MysqlUtilities.getLinuxMysqlPerformanceStats(mysqlCommand, sdf.format(date), logger);
					dbPerformanceTime = System.currentTimeMillis();
					if (stats.getErrorInfo().isOK()) {
						MysqlPerformanceStats.performanceToMetrics(stats, metrics);
					}
				} else {
					// DON'T FORGET TO DoubleCheck getWindowsMysqlPerformanceStats never gets called
					MysqlPerformanceStats stats = MysqlUtilities.getWindowsMysqlPerformanceStats(mysqlCommand,  sdf.format(date), logger);
					dbPerformanceTime = System.currentTimeMillis();
					if (stats.getErrorInfo().isOK()) {
						MysqlPerformanceStats.performanceToMetrics(stats, metrics);
					}
				}
			} // use globals
			getGlobalsTime = System.currentTimeMillis();

			String showProcesslist = "SHOW processlist";
			// On success the count is carried in the error text of the returned ErrorInfoIv.
			// Failure is recorded as "-1" so the key is always present.
			ErrorInfoIv errorInfoPL = MysqlUtilities.getMysqlProcesslistCount(mysqlCommand, logger);
			if (errorInfoPL.isOK()) {
				metrics.put("mysql_processlist_count", errorInfoPL.getErrorText());
			} else {
				metrics.put("mysql_processlist_count","-1");
			}
			processListTime = System.currentTimeMillis();

			// get free space for Intravue App drive
			String appdir = DashboardServer.getIntravueHome();
			// Free space is measured on the volume holding the Intravue home. For "D:\Intravue"
			// the root is the first two characters "D:", and any path beginning with "/" uses "/".
			if (appdir != null) {
				String drive = null;
				if (appdir.startsWith("/")) {
					drive = "/";
				} else {
					drive = appdir.substring(0, 2);
				}
				File ivDrive = new File(drive);

				metrics.put("freespace", Long.toString(ivDrive.getFreeSpace()));
			} else {
				// Without an Intravue home, free space is still reported for C:, under the
				// separate key freespaceTEST.
				File ivDrive = new File("C:");
				metrics.put("freespaceTEST", Long.toString(ivDrive.getFreeSpace()));
			}
			diskFreeTime = System.currentTimeMillis();

			boolean snmpDebug = false;
			if (snmpDebug) logger.debug("snmpDebug is ON");
			
			// This is to get the snmp log
			boolean logfileRead = false;
			// Picks the newest scanner log in the home's log folder. The filename comes back in
			// the error text and is joined to the folder path below.
			ErrorInfoIv errorInfoIv = Logread.getLastScannerLogFilename(appdir + "/log");
			List<String> tailList = new ArrayList<>();
			if (errorInfoIv.isOK()) {
				String lastLogfilename = appdir + "/log/" + errorInfoIv.getErrorText();
				if (snmpDebug) logger.debug("Calling tail with " + lastLogfilename);
				// Keeps only the last 20000 lines, which bounds the work done by
				// getSnmpScanCompleteMetrics.
				tailList = Logread.tailFileNewLine(Paths.get(lastLogfilename), 20000);				
			} else {
				if (snmpDebug) logger.debug("Failed to get last filename");
				metrics.put("snmpError", errorInfoIv.getErrorText());
			}
			if (snmpDebug) logger.debug("Calling getSnmpScanCompleteMetrics with data size " + tailList.size());
				// Runs even when no log was found. The empty tailList then makes
				// getSnmpScanCompleteMetrics return an "input is empty" error.
				errorInfoIv = getSnmpScanCompleteMetrics(metrics, tailList, logger);
				boolean bReadLogFile = false;
				if (errorInfoIv.isOK()) {					
					if (snmpDebug) logger.debug("metrics ok 1");
					try {
						// On success the text is the number of completed scans, for example "12".
						// It is parsed here as a double.
						double count = Double.parseDouble(errorInfoIv.getErrorText());
						if (count < 3) bReadLogFile = true;
					} catch (Exception e) {
						logger.warn("getSnmpScanCompleteMetrics returned OK, but info text = '" + errorInfoIv.getErrorText() + "' caused exception " + e.getMessage());
					}
				} else if (errorInfoIv.getErrorText().equals("no data") || errorInfoIv.getErrorText().equals("no Cycles")){
					bReadLogFile = true;
				} else {
					// The midnight-hour warning contains "insufficient" and is expected, so it is
					// dropped without logging. Any other failure is logged as a warning.
					if (errorInfoIv.getErrorText().contains("insufficient")) {
						errorInfoIv = new ErrorInfoIv();
					} else {
						logger.warn("getMetrics getSnmpScanCompleteMetrics returned " + errorInfoIv.getErrorText());
					}
					
				}
				
			scanCompleteTime = System.currentTimeMillis();


		} catch (Exception e) {
			// Any failure in the steps above is recorded, and the OS memory step below still runs,
			// so partial metrics are returned.
			errors.append("getMetrics Exception (1) " + e.getMessage() + "   cause " + e.getCause());
			logger.error(WbcUtilities.getExceptionStackLines("getMetrics Exception getting system data ", e, 30));
			e.printStackTrace();
		}
		if (isLinux) {

			Runtime rt = Runtime.getRuntime();
			StringBuilder sbError = new StringBuilder();
			StringBuilder sbResults = new StringBuilder();
			// The -t flag adds a Total row and -m reports in mebibytes. Only that Total row is
			// parsed below.
			String[] command = { "free", "-tm" };
			Process process = null;
			try {
				process = rt.exec(command);
				// Any output on stderr is treated as a failure, and in that case stdout is not
				// read at all.
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				String line = "";
				while ((line = reader.readLine()) != null) {
					sbError.append(line);
				}
				if (sbError.length() > 0) {
					logger.info("Error getting free memory > " + sbError.toString());
					errors.append("Error getting free memory, results " + sbError.toString());
				} else {
					reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					ArrayList<String> results = new ArrayList<>();
					while ((line = reader.readLine()) != null) {
						results.add(line);
					}
					results.forEach((line2) -> {
						if (line2.startsWith("Total")) {
							// Splitting on single spaces leaves empty tokens between aligned
							// columns, which are skipped. For "Total:   15890   6210   7000" the
							// three numbers go to total, used and available in that order.
							String[] values = line2.split(" ");
							int found = 0;
							for (int i = 0; i < values.length; i++) {
								if (!values[i].startsWith("Total") && !values[i].isEmpty()) {
									if (found == 0) {
										metrics.put("OS_total_memory", values[i]);
										found++;
									} else if (found == 1) {
										metrics.put("OS_used_memory", values[i]);
										found++;
									} else if (found == 2) {
										metrics.put("OS_available_memory", values[i]);
										found++;
									}
								}
							}
						}
					});
					reader.close();
				}
			} catch (IOException e) {
				logger.info("Error Exception getting free memory > " + e.getMessage());
				errors.append("Error Exceptiongetting free memory, results " + e.getMessage());
			} finally {
				if (process != null)
					process.destroy(); // closes its streams
			}

		} else {

			String[] commands = { "cmd.exe", "/c", "systeminfo" };

			boolean debugCommand = true;
			WindowsExec windowsExec = new WindowsExec();
			// WindowsExec returns the command output as lines. The code treats a non-empty first
			// entry as a failed run and a blank first entry as normal output.
			ArrayList<String> results = windowsExec.execute(commands);
			// systeminfo output lines look like:
			//
			//Total Physical Memory:     16,303 MB
			//Available Physical Memory: 10,384 MB

			if (!results.get(0).isEmpty()) {
				logger.error("Failed to get systeminfo for Dashboard host ");
				errors.append("  Failed to get systeminfo for Dashboard host ");
			} else {
				results.forEach((line) -> {
					if (line.startsWith("Total Physical Memory")) {
						int index = line.indexOf(":");
						if (index > 0) {
							int index2 = line.indexOf("MB");
							// Takes the text between ":" and the character before "MB", trims it
							// and drops commas. "Total Physical Memory:     16,303 MB" yields
							// "16303".
							String smem = line.substring(index + 1, index2 - 1).trim().replace(",", "");
							metrics.put("OS_total_memory", smem);
						}
					} else if (line.startsWith("Available Physical Memory")) {
						int index = line.indexOf(":");
						if (index > 0) {
							int index2 = line.indexOf("MB");
							String smem = line.substring(index + 1, index2 - 1).trim().replace(",", "");
							metrics.put("OS_available_memory", smem);
						}
					}
				});
			}

		}
		OsTime = System.currentTimeMillis();
		// Collected errors are returned inside the metrics rather than making the whole call fail.
		if (errors.length() > 0) {
			metrics.put("error", errors.toString());
			logger.error("getMetrics: errors > " + errors.toString());
		}
		
		// Expects "nominal,burst" text on success. Both values default to "0" so the two keys are
		// always present.
		ErrorInfoIv errorInfoIv = UtilServlet.getRawScannerDelay(dashHome, logger);
		String nominal = "0";
		String burst = "0";
		if (errorInfoIv.isOK()) {
			// The text must contain a comma when OK. Otherwise values[1] throws
			// ArrayIndexOutOfBoundsException, which is not caught in this method.
			String[] values = errorInfoIv.getErrorText().split(",");
			nominal = values[0];
			burst = values[1];
		}			
		metrics.put("speed_burst_nominal", nominal);
		metrics.put("speed_burst_interval", burst);
		
		Gson gson = new Gson();
		// Gson writes the map's entries as a flat JSON object of string keys and string values.
		Type gsonType = new TypeToken<HashMap>(){}.getType();
		String gsonString = gson.toJson(metrics,gsonType);

		return gsonString;
	}

	
	// reads log file via the logread commmand
	public static ErrorInfoIv getLogreadString(Logger logger) {
		// Fetches the last 20000 lines through the local logread HTTP endpoint. On failure the
		// error text is prefixed so callers can tell where it came from.
		String cmd = "Http://127.0.0.1:8765/logread?count=20000";
		ErrorInfoIv errorInfoIv = ServletUtil.getHttpData(cmd, logger);
		if (! errorInfoIv.isOK()) {
			errorInfoIv.makeError();
			errorInfoIv.setErrorText("getLogreadString Call failed: " + errorInfoIv.getErrorText());
		}
		return errorInfoIv;
	}

	/**
	 * Counts SNMP scan completions in roughly the last hour of scanner log lines and puts
	 * snmpCount, snmpMinutes and snmpAvg into metrics. The window ends at the last timestamped
	 * line. On success the count is the error text. Every failure returns an error, or a warning
	 * for the midnight hour, with an explanation in the text and usually a matching metrics entry.
	 */
	public static ErrorInfoIv getSnmpScanCompleteMetrics(SortedMap<String, String> metrics, List<String> logLines, Logger logger) {
		boolean debug2 = false;
		ErrorInfoIv errorInfoIv = new ErrorInfoIv();
		long start = System.currentTimeMillis();

        // Null and empty input are checked separately so the message tells which one occurred.
        if (logLines == null) {
        	errorInfoIv.makeErrorWithMessage("getSnmpScanCompleteMetrics: log file line input is null");
            return errorInfoIv;
        }
        if (logLines.isEmpty()) {
        	errorInfoIv.makeErrorWithMessage("getSnmpScanCompleteMetrics: log file line input is empty");
            return errorInfoIv;
        }

        try {
            String firstLine = logLines.get(0);
            String lastLine = "";

            // Find the last valid line
            int lineToTest = 1;
            // Searches backwards for the last line that starts with a timestamp, because the log
            // may end with stack traces or a partly written line.
            lastLine = logLines.get(logLines.size() - lineToTest);
            // A timestamped line looks like "0315 142530 text": a four-digit month and day, a
            // space, six digits of hour, minute and second, then a space.
            while (!lastLine.matches("^\\d{4} \\d{6} .*")) {
                lineToTest++;
                // stop after 20 lines or at the start of the list
                if (lineToTest > 20 || lineToTest >= logLines.size()) {
                    metrics.put("getSnmpScanCompleteMetrics snmpError", "invalid data in intravue log file");
                    errorInfoIv.makeError();
                    errorInfoIv.setErrorText("getSnmpScanCompleteMetrics invalid data in intravue log file, example: " + lastLine);
                    return errorInfoIv;
                }
                lastLine = logLines.get(logLines.size() - lineToTest);
            }
            if (debug2) logger.debug("getSnmpScanCompleteMetrics: debug last line: " + lastLine);

            MutableDateTime mdtLast = new MutableDateTime();
            try {
                // Characters 5 and 6 are the hour and 7 and 8 the minute. For "0315 142530" this
                // gives hour 14 and minute 25.
                int lhour = Integer.parseInt(lastLine.substring(5, 7));
                // The hour is rejected here because the window starts one hour earlier and would
                // fall on the previous day. The caller recognises "insufficient" and stays quiet.
                if (lhour == 0) {
                    metrics.put("getSnmpScanCompleteMetrics snmpError", "insufficient log file data between 00:00 and 01:00");
                    errorInfoIv.makeWarning();
                    errorInfoIv.setErrorText("getSnmpScanCompleteMetrics insufficient data between midnight and 1am");
                    return errorInfoIv;
                }
                int lminute = Integer.parseInt(lastLine.substring(7, 9));
                mdtLast.setHourOfDay(lhour);
                mdtLast.setMinuteOfHour(lminute);
            } catch (NumberFormatException ex) {
                metrics.put("getSnmpScanCompleteMetrics snmpError", "Invalid date/time format in log line");
                errorInfoIv.makeError();
				errorInfoIv.setErrorText("getSnmpScanCompleteMetrics Invalid date/time format in log line: " + ex.getMessage());
                return errorInfoIv;
            }

            MutableDateTime mdtStarting = new MutableDateTime();
            if (mdtLast.getHourOfDay() == 0) {
                metrics.put("snmpError", "Log data insufficient around midnight; Day rollover issue");
                errorInfoIv.makeError();
                errorInfoIv.setErrorText("Invalid time calculation around midnight");
                return errorInfoIv;
            }
            // The window start is today at the last line's hour minus one and its minute. The
            // seconds and milliseconds come from the current time.
            mdtStarting.setHourOfDay(mdtLast.getHourOfDay() - 1);
            mdtStarting.setMinuteOfHour(mdtLast.getMinuteOfHour());
            long startMillis = mdtStarting.getMillis();

            // filter out bad lines. ex, Java exception
            List<String> linesToUseList = new ArrayList<>();
            for (String line : logLines) {
                // Only timestamped lines are kept. Each is placed on today's date, so a last line
                // at 14:25 keeps lines from about 13:25 to 14:25.
                if (!line.matches("^\\d{4} \\d{6} .*")) {
                    continue;
                }
                try {
                    MutableDateTime mdt = new MutableDateTime();
                    int hour = Integer.parseInt(line.substring(5, 7));
                    int minute = Integer.parseInt(line.substring(7, 9));
                    mdt.setHourOfDay(hour);
                    mdt.setMinuteOfHour(minute);

                    // The comparison is strictly greater, so lines exactly at the window start may
                    // be dropped, depending on the millisecond parts of the two MutableDateTime
                    // values.
                    if (mdt.getMillis() > startMillis) {
                        linesToUseList.add(line);
                    }
                } catch (Exception e) {} // ignore partial lines
            }

            // Can occur when all timestamped lines fall before the window, for example when the
            // tail covers only the lines just past a gap.
            if (linesToUseList.isEmpty()) {
                errorInfoIv.makeError();
                errorInfoIv.setErrorText("getSnmpScanCompleteMetrics No valid lines found after filtering.");
                return errorInfoIv;
            }
            
            // The earliest kept line starts the measured time span, and the last valid line found
            // above ends it.
            firstLine = linesToUseList.get(0);

            int count = 0;
            for (String line : linesToUseList) {
                if (line.isEmpty() || line.startsWith("logread ") || line.startsWith("java") || line.startsWith("\tat")) {
                    continue;
                }
                // Any kept line containing the marker counts as one completed scan cycle.
                if (line.contains("snmpScanComplete")) {
                    count++;
                }
            }
            if (debug2) logger.debug("Time to complete is " + (System.currentTimeMillis() - start));

            if (debug2) logger.debug("Count is " + count);
            if (count > 0) {
                // Log lines carry no year, so the current year is supplied to build full
                // timestamps.
                String yyyymmdd = TimeUtil.getDATE_YearMonthDay(System.currentTimeMillis());
                String yearNow = yyyymmdd.substring(0, 4);
                
                // Parse timestamps for time span calculation
                try {
                    Timestamp firstts = getTimestampFromLogline(firstLine, yearNow);
                    Timestamp lastts = getTimestampFromLogline(lastLine, yearNow);

                    // Handle year rollover (e.g. capturing logs at Dec 31 23:59 and Jan 01 00:01)
                    if (firstts.after(lastts)) {
                        // subtract one year from the start
                        int year = Integer.parseInt(yearNow);
                        // Handles a window that starts in December and ends in January: the first
                        // line is moved back one year.
                        firstts = getTimestampFromLogline(firstLine, (year-1)+"");
                    }

                    // For example, first line at 13:26:00 and last at 14:25:30 gives 59.5 minutes.
                    double totalMin = (lastts.getTime() - firstts.getTime()) / 60000.0;
                    if (debug2) logger.debug("Time span is " + totalMin + " minutes.");

                    metrics.put("snmpCount", "" + count);
                    metrics.put("snmpMinutes", String.format("%.1f", totalMin));
                    // The average is minutes per completed scan. Twelve scans over 59.5 minutes
                    // gives "5.0".
                    metrics.put("snmpAvg", String.format("%.1f", totalMin / count));
                    
                    // getMetrics reads this count back from the text. Fewer than 3 sets its
                    // bReadLogFile flag.
                    errorInfoIv.setErrorText("" + count);
                    return errorInfoIv;
                    
                } catch (Exception ex) {
                     metrics.put("snmpError", "Error parsing timestamps");
                     errorInfoIv.makeError();
                     errorInfoIv.setErrorText("Error parsing timestamps: " + ex.getMessage());
                     return errorInfoIv;
                }

            } else {
                metrics.put("snmpError", "No snmp scan cycles completed.");
                errorInfoIv.makeError();
                errorInfoIv.setErrorText("No valid cycles in the log file.");
                return errorInfoIv;
            }
        } catch (Exception e) {
             // Errors outside the timestamp parsing, such as a line shorter than the expected
             // substrings, are also recorded under snmpError.
             errorInfoIv.makeError();
	         errorInfoIv.setErrorText("getSnmpScanCompleteMetrics: Exception " + e.getMessage());
	         logger.error("Error occurred in getSnmpScanCompleteMetrics", e);
	         metrics.put("snmpError", errorInfoIv.getErrorText());
	         return errorInfoIv;
        }
    }

	/**
	 * Splits a log line into its "MMDD" part (characters 0 to 3) and "HHMMSS" part (characters 5
	 * to 10). Lines shorter than 11 characters throw StringIndexOutOfBoundsException.
	 */
	private static Timestamp getTimestampFromLogline(String lastLine, String year) {
		String mmdd = lastLine.substring(0, 4);
		String hhmmss = lastLine.substring(5, 11);
		Timestamp ts = TimeUtil.convertLogTimeToTimestamp(year,mmdd, hhmmss);
		return ts;
	}


	/**
	 * Runs one raw SQL join and maps each row to a PortinfoData by column position. The DTO is
	 * serialized even on failure, with its embedded error info set.
	 */
	public static String getPortinfo(DSLContext dslIv, Logger logger) {
		boolean debugme = false;
		PortinfoDataDTO dto = new PortinfoDataDTO();
		ErrorInfoIv errorInfoIv = dto.getErrorInfoIv();
		StringBuilder work = new StringBuilder();
		String sql ="";
		try {
			ArrayList<PortinfoData> portList = dto.getPortlist();
			// The zzmarker join returns rows only while zzmarker holds a row with dummy = 1. If
			// there is none the port list is empty, and if there are several each port repeats.
			sql = "select pd.portid, pd.descid, pd.portno, pd.isUplinkPort, det.ifdesc, t.ThreshId, dl.parent, descr.networkid "
            		+ ", adj.speed   " 
            		+ "from portdesc as pd, portdetails as det, desclink as dl, threshold AS t, "
            		+ "descriptor as descr, adjthr AS adj, zzmarker where pd.descid=dl.child and dl.parent=det.descid and pd.ifindex=det.ifindex "
            		+ "AND t.DescId=pd.DescId AND descr.descid=dl.parent AND adj.threshid = t.ThreshId "
            		+ "AND zzmarker.dummy=1";

       		if (debugme)
				logger.debug("/getPortinfo sql > " + sql);
			// fetch(String) sends the text as is with no bind values.
			Result<Record> results = dslIv.fetch(sql);
			if (results != null) {
				for (Record record : results) {
					PortinfoData data = new PortinfoData();
					// Positions follow the select list: 0 portid, 1 descid, 2 portno, 3
					// isUplinkPort, 4 ifdesc, 5 ThreshId, 6 parent, 7 networkid, 8 speed.
					data.setPortid((int) record.getValue(0));
					data.setParentid((int) record.getValue(6));
					data.setPortDescid((int) record.getValue(1));
					// The casts assume the driver's column types, unsigned int for portno and a
					// byte for the uplink flag. A different type throws ClassCastException, which
					// the catch reports.
					data.setPortno(((UInteger) record.getValue(2)).intValue());
					// Only the value 1 marks an uplink, and every other value means not an uplink.
					int b = ((Byte) record.getValue(3)).intValue();
					if (b == 1) {
						data.setUplink(true);
					} else {
						data.setUplink(false);
					}
					data.setDescription((String) record.getValue(4));
					data.setThreshid((int)record.getValue(5));
					data.setNwid((int)record.getValue(7));
					// The speed is truncated to a whole number, so 1.0E8 becomes "100000000". A
					// null speed throws NullPointerException and fails the whole list.
					Double speed = (Double)record.getValue(8);
					String sspeed = "" + speed.longValue();
					data.setSspeed(sspeed);
					if (debugme)
						logger.debug(" port " + data.getPortid());
					portList.add(data);			
				}
			}
			if (debugme)
				logger.debug("/getPortinfo rs fetchsize > " + portList.size());
			dto.setPortlist(portList);
		} catch (Exception e) {
			// Ports added before the failure stay in portList, so the JSON may carry partial data
			// together with an error.
			errorInfoIv.makeError();
			errorInfoIv.setErrorText("getPortinfo: Exception " + e.getMessage());
			logger.error(WbcUtilities.getExceptionStackLines(errorInfoIv.getErrorText(), e, 20));
			logger.info("getPortinfo: sql was " + sql);
		}
		if (debugme)
			logger.debug("size of dto list " + dto.getPortlist().size());
		Gson gson = new Gson();
		return gson.toJson(dto, PortinfoDataDTO.class);
	}

	/**
	 * Queues a "delete node" command in the MODIFICATION table for each id, rather than deleting
	 * rows directly. The reply text lists the ids whose insert reported at least one row.
	 */
	private ErrorInfoIv deleteDevices(String listAsString, Logger logger) {
		ErrorInfoIv errorInfoIv = new ErrorInfoIv();
		StringBuilder work = new StringBuilder();
		
		// build intlist of parents from IDs passed
		String[] sarray = listAsString.split(",");
		// Parsing happens outside the try, so a non-numeric id throws NumberFormatException to
		// doGet's handler before any insert is made.
		ArrayList<Integer> intList = new ArrayList<>();
		for (int i = 0; i < sarray.length; i++) {
			int parent = Integer.parseInt(sarray[i]);
			intList.add(parent);
		}
		
		ArrayList<Integer>deletedList = new ArrayList<>();
		try (DSLContext dslIv = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL);) {
			Modification modification = Modification.MODIFICATION;

			intList.forEach((parent)-> {

				// Each id is a separate insert without a transaction, so ids inserted before a
				// failure remain queued.
				int count = dslIv.insertInto(modification, modification.COMMAND, modification.CHILD)
	    	.values("delete node", UInteger.valueOf(parent))
	    	.execute();
			  
				// A zero count leaves the id out of the reply list.
				if (count != 0) {
					deletedList.add(parent);
				}
			});  // for each item
			
			// Converting to strings before toString gives bracketed text such as "[12, 15]".
			List<String> newList =deletedList
            .stream()
            .map(s -> String.valueOf(s))
            .collect(Collectors.toList()); 
			
			errorInfoIv.setErrorText(newList.toString());
		} catch (Exception e) {
			errorInfoIv.makeError();
			errorInfoIv.setErrorText("deleteDevices: Exception " + e.getMessage());
		}
		return errorInfoIv;
	}

	/**
	 * Returns the current V1 or V2 threshold for each requested threshold id as JSON keyed by id.
	 * Ids outside ADJTHR are omitted.
	 */
	private String getCurrentThresholds(String type, String listAsString, Logger logger) {
		HashMap<Integer, Double> currentThreshMap = new HashMap<>();
		StringBuilder work = new StringBuilder();
		
		// build intlist from threshold IDs passed
		String[] sarray = listAsString.split(",");
		ArrayList<Integer> intList = new ArrayList<>();
		for (int i = 0; i < sarray.length; i++) {
			int tid = Integer.parseInt(sarray[i]);
			intList.add(tid);
		}
		
		try (DSLContext dsl = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL);) {

			Adjthr adjthr = Adjthr.ADJTHR;
			Result<Record2<Integer, Double>> ivResults = null;
			// "v1" must match exactly, and every other type value reads V2THR.
			if (type.equals("v1")) {
				ivResults = dsl.select(adjthr.THRESHID, adjthr.V1THR)
	    	    .from(adjthr)
				.where(adjthr.THRESHID.in(intList))
	    	    .fetch();
			} else {
				// The id list goes into one IN clause, so a very long list produces a
				// correspondingly long SQL statement.
				ivResults = dsl.select(adjthr.THRESHID, adjthr.V2THR)
			    	    .from(adjthr)
						.where(adjthr.THRESHID.in(intList))
			    	    .fetch();				
			}
			if (ivResults.size() > 0) {
				ivResults.forEach((ivResult) -> {
					currentThreshMap.put((Integer) ivResult.getValue(0), (Double) ivResult.getValue(1));
				});
			}
			
		} catch (Exception e) {
			// A database failure only prints a stack trace, and the method returns whatever the
			// map holds, possibly "{}".
			e.printStackTrace();
		}
		Gson gson = new Gson();
		return gson.toJson(currentThreshMap, currentThreshMap.getClass());
	}

	
	/**
	 * Builds a text of every DESCLINK row as "linkid,parent,child;" in LINKID order and hashes it
	 * with SHA-1. The hash is returned in the error text and changes whenever any link is added,
	 * removed or altered.
	 */
	public static ErrorInfoIv getDesclinkSignature() {
		ErrorInfoIv errorInfo = new ErrorInfoIv();
		try (DSLContext dslIv = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL);) {
			Desclink desclink = Desclink.DESCLINK;
			
			// Ordering by LINKID makes the text, and so the hash, independent of the order the
			// database returns rows in.
			Result<Record> result = dslIv.select()
					.from(desclink)
					.orderBy(desclink.LINKID)
					.fetch();
			
			// For links (1,10,20) and (2,10,21) the hashed text is "1,10,20;2,10,21;".
			StringBuilder sb = new StringBuilder();
			for (Record r : result) {
				sb.append(r.getValue(desclink.LINKID));
				sb.append(",");
				sb.append(r.getValue(desclink.PARENT));
				sb.append(",");
				sb.append(r.getValue(desclink.CHILD));
				sb.append(";");
			}
			try {
				// updateLastTopoHash and getLastTopoHash accept only 40 characters, the length of
				// a hexadecimal SHA-1 digest.
				String sha1 = SHAHelper.SHA1(sb.toString());
				errorInfo.setErrorText(sha1);
			} catch (NoSuchAlgorithmException e) {
				errorInfo.makeError();
				errorInfo.setErrorText("getDesclinkSignature: NoSuchAlgorithmException " + e.getMessage());
			} catch (UnsupportedEncodingException e) {
				errorInfo.makeError();
				errorInfo.setErrorText("getDesclinkSignature: UnsupportedEncodingException " + e.getMessage());			}
		}
		
		return errorInfo;
	}

	/**
	 * Sets the cloaked flag on each device whose child id appears among the cloaked devices. Any
	 * lookup or parse failure leaves the list unchanged and only logs.
	 */
	private static void setCloakedDevices(DSLContext dslIv, ArrayList<DeviceData> list, Logger logger) {
		if (list.isEmpty()) {
			return;
		}

		// The cloaked set comes back as JSON text in the error text of the result, and is parsed
		// below.
		ErrorInfoIv cloakedInfo = IntravueUtil.getCloakedDevices(dslIv, logger);
		if (!cloakedInfo.isOK()) {
			logger.warn("setCloakedDevices: getCloakedDevices returned error " + cloakedInfo.getErrorText());
			return;
		}

		HashMap<String, String> cloakedMap = null;
		try {
			Type gsonType = new TypeToken<HashMap<String, String>>() {
			}.getType();
			// Only the map's keys are used. They are child ids as strings, so the lookup below
			// converts each id with Integer.toString.
			cloakedMap = new Gson().fromJson(cloakedInfo.getErrorText(), gsonType);
		} catch (Exception e) {
			logger.warn("setCloakedDevices: could not parse cloaked map " + e.getMessage());
			return;
		}

		if (cloakedMap == null || cloakedMap.isEmpty()) {
			return;
		}

		int count = 0;
		for (DeviceData data : list) {
			// For example, key "42" marks the device whose child id is 42.
			if (cloakedMap.containsKey(Integer.toString(data.getChildid()))) {
				data.setCloaked(true);
				count++;
			}
		}

		if (count > 0) {
			logger.debug("setCloakedDevices: marked " + count + " cloaked of " + list.size());
		}
	}

	/**
	 * Copies every DeviceInfo that DeviceInfoBuilder builds for the given context into a
	 * DeviceData, marks the cloaked ones and returns the DTO as JSON. Failures are stored in the
	 * DTO's error info, not thrown.
	 */
	public static String getDeviceInfo(DSLContext dslIv, Logger logger) {
		DeviceDataDTO dto = new DeviceDataDTO();
		ErrorInfoIv errorInfoIv = dto.getErrorInfo();
		StringBuilder work = new StringBuilder();
		try {
			ArrayList<DeviceData> list = dto.getDevicelist();			
			// The map is keyed by an integer id. Its iteration order is not defined, so the device
			// list order is not stable between calls.
			HashMap<Integer, DeviceInfo> map = DeviceInfoBuilder.getDeviceInfo(dslIv, false, logger);
			
			for (Integer integer : map.keySet()) {
				DeviceInfo di =  map.get(integer);
				DeviceData data = new DeviceData();
				data.setIpAddress(di.ipAddress);
				data.setMacAddress(di.macAddress);
				data.setNetmask(di.netmask);
				data.setNetworkid(di.networkid);
				data.setChildid(di.childid);
				data.setParentid(di.parentid);
				data.setParentPortId(di.parentPortId);
				data.setParentPortBwTid(di.parentPortBwTid);
				data.setChildBwTid(di.childBwTid);
				data.setChildPingTid(di.childPingTid);
				data.setSwitchUplinkBwTid(di.switchUplinkBwTid);
				data.setConnected(di.connected);
				data.setName(di.name);
				data.setLocation(di.location);
				data.setDescription(di.description);
				data.setUd1name(di.ud1name);
				data.setUd2name(di.ud2name);
				data.setUd3name(di.ud3name);
				data.setUd4name(di.ud4name);
				data.setUd5name(di.ud5name);
				data.setUd6name(di.ud6name);
				data.setIfWasPinged(di.ifWasPinged);
				data.setVerified(di.verified);
				data.setWAP(di.isWAP);
				data.setAutoConnect(di.autoConnect);
				data.setSwitch(di.isSwitch);
				data.setHasRedBox(di.hasRedBox);
				data.setWirelessDevice(di.isWirelessDevice);
				data.setCriticalType(di.criticalType);
				// The speed is sent to the client as a decimal string.
				long speed = di.speed;
				data.setsSpeed(Long.toString(speed));
				data.setThumbnail(di.thumbnail);
				list.add(data);
			}

			// mark the cloaked devices in the list
			setCloakedDevices(dslIv, list, logger);
			

		} catch (Exception e) {
			// Devices added before the exception stay in the list alongside the error.
			dto.getErrorInfo().makeErrorWithMessage("getDeviceInfo: Exception " + e.getMessage());
		}
		Gson gson = new Gson();
		return gson.toJson(dto,DeviceDataDTO.class);
	}
	
	/**
	 * Same mapping as getDeviceInfo, limited to the given child ids and using its own DSLContext
	 * from the pool. Unlike getDeviceInfo it does not catch errors, so parse or database failures
	 * reach the caller.
	 */
	public static String getDeviceInfoFromChildList(String commaList, Logger logger) {
		
		// Each comma-separated entry must be an integer with no spaces. For example "12, 15" fails
		// on " 15".
		String[] inlist = commaList.split(",");
		ArrayList<Integer> childList = new ArrayList<>();
		for (int i=0; i<inlist.length; i++) {
			childList.add(Integer.valueOf(inlist[i]));
		}
		
		DeviceDataDTO dto = new DeviceDataDTO();
		ErrorInfoIv errorInfoIv = dto.getErrorInfo();
		StringBuilder work = new StringBuilder();
		
		try (DSLContext dslIv = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL);) {
			ArrayList<DeviceData> list = dto.getDevicelist();			
			HashMap<Integer, DeviceInfo> map = DeviceInfoBuilder.getDeviceInfoForList(dslIv, false, childList, logger);
		
			for (Integer integer : map.keySet()) {
				DeviceInfo di =  map.get(integer);
				DeviceData data = new DeviceData();
				data.setIpAddress(di.ipAddress);
				data.setMacAddress(di.macAddress);
				data.setNetmask(di.netmask);
				data.setNetworkid(di.networkid);
				data.setChildid(di.childid);
				data.setParentid(di.parentid);
				data.setParentPortId(di.parentPortId);
				data.setParentPortBwTid(di.parentPortBwTid);
				data.setChildBwTid(di.childBwTid);
				data.setChildPingTid(di.childPingTid);
				data.setSwitchUplinkBwTid(di.switchUplinkBwTid);
				data.setConnected(di.connected);
				data.setName(di.name);
				data.setLocation(di.location);
				data.setDescription(di.description);
				data.setUd1name(di.ud1name);
				data.setUd2name(di.ud2name);
				data.setUd3name(di.ud3name);
				data.setUd4name(di.ud4name);
				data.setUd5name(di.ud5name);
				data.setUd6name(di.ud6name);
				data.setIfWasPinged(di.ifWasPinged);
				data.setVerified(di.verified);
				data.setWAP(di.isWAP);
				data.setAutoConnect(di.autoConnect);
				data.setSwitch(di.isSwitch);
				data.setHasRedBox(di.hasRedBox);
				data.setWirelessDevice(di.isWirelessDevice);
				data.setCriticalType(di.criticalType);
				long speed = di.speed;
				data.setsSpeed(Long.toString(speed));
				data.setThumbnail(di.thumbnail);
				list.add(data);
			}
			setCloakedDevices(dslIv, list, logger);

		}
		Gson gson = new Gson();
		String gsonData = gson.toJson(dto,DeviceDataDTO.class);
		
		return gsonData;
	}


	/**
	 * Reports marker and activity state as text "zz <bool>,aa <bool>,age <n>,pl<count>,lastevent
	 * <id>". Here "age" is the raw maximum SAMPLENO, not elapsed minutes.
	 */
	public static ErrorInfoIv getDbState(Logger logger) {
		if (debugCors)
			logger.debug("DbServlet: getDbState start.");

		ErrorInfoIv returnInfo = new ErrorInfoIv();
		boolean zzok = false;
		boolean aaok = false;
		int lastSampleMinutes = 0;
		int lastEvent = 0;
		
		try(DSLContext dsl = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL);) {
			// A marker counts as set when its table has any row with DUMMY of at least 1.
			Zzmarker zzmarker = Zzmarker.ZZMARKER;
			Aamarker aamarker = Aamarker.AAMARKER;
			Adjthr adjthr = Adjthr.ADJTHR;
			Event event = Event.EVENT;
			
			// get zzmarker
			zzok = dsl.selectCount()
			   .from(zzmarker)
			   .where(zzmarker.DUMMY.ge(1))
			   .fetchOne(0,int.class) > 0;

			
			// get aamarker
			aaok = dsl.selectCount()
			   .from(aamarker)
			   .where(aamarker.DUMMY.ge(1))
			   .fetchOne(0,int.class) > 0;

			// timestamp check on adjthr
			
			Result<Record1<Integer>> results = dsl.select(DSL.max(adjthr.SAMPLENO))
					  .from(adjthr)
					  .fetch();
			if (results.size() > 0) {
				// On an empty table MAX returns one row holding null, and the Integer-to-int
				// unboxing then throws, so the catch reports an error.
				lastSampleMinutes = (Integer) results.get(0).getValue(0);
			}

			// timestamp check on event
			results = dsl.select(DSL.max(event.EVENTID))
					  .from(event)
					  .fetch();	
			if (results.size() > 0) {
				// The highest EVENTID serves as a running indicator of new events.
				lastEvent = (Integer) results.get(0).getValue(0);
			}
	
			
		} catch (Exception ex) {
			logger.error(WbcUtilities.getExceptionStackLines(ex,15));
			returnInfo.makeError();
			returnInfo.setErrorText("Exception getting dbState.  " + ex.getMessage());
		}		

		if (returnInfo.isOK()) {
			// The text is built only when no exception occurred. Note "pl" has no space before the
			// count here.
			returnInfo.setErrorText("zz " + Boolean.toString(zzok) + ",aa " + Boolean.toString(aaok) + 
					",age " + lastSampleMinutes + ",pl" + DashboardServer.getProcesslistCount() + ",lastevent " + lastEvent);
		}
		return returnInfo;
	}

	/**
	 * Reports "zz <bool>,aa <bool>,age <minutes>,pl <count>", where age is how many minutes ago
	 * the newest ADJTHR sample was taken. A marker or ADJTHR read failure only lowers the detail
	 * and does not make the result an error.
	 */
	public static ErrorInfoIv getDbStateUsingJooq(DataSource ds, String plCount, Logger logger) {
		boolean debug1 = false;
		if (debug1) logger.debug("DbServlet: getDbStateUsingJooq start. NOTE: TURN OFF FOR PRODUCTION");
		
		ErrorInfoIv returnInfo = new ErrorInfoIv();
		boolean zzok = false;
		boolean aaok = false;
		// Stays at -1 when the ADJTHR query fails, becomes 0 when the table is empty, and
		// otherwise holds the elapsed minutes.
		int lastSampleMinutes = -1;
		
		try (DSLContext dslIv = DSL.using(ds, SQLDialect.MYSQL)) {
			// Check markers
			zzok = isMarkerSet(dslIv, Zzmarker.ZZMARKER, Zzmarker.ZZMARKER.DUMMY, logger);
			// isMarkerSet reads whichever row comes back first, unlike getDbState, which counts
			// rows with DUMMY of at least 1.
			aaok = isMarkerSet(dslIv, Aamarker.AAMARKER, Aamarker.AAMARKER.DUMMY, logger);
			
			// check adj threshhold table for scanner activity.
			if (debug1) logger.debug("getDbStateUsingJooq 1");
			
			try {
				// Sample numbers are minutes since the epoch, which is why they are compared with
				// the current milliseconds divided by 60000.
				Result<Record1<Integer>> results = dslIv.select(DSL.max(Adjthr.ADJTHR.SAMPLENO))
						.from(Adjthr.ADJTHR)
						.fetch();
				if (results != null && results.isNotEmpty() ) {
					
					if (results.get(0).value1() != null) {
						int lastSample = results.get(0).value1();
						// With a newest sample of 29000000 and the current time at 29000003
						// minutes, the age is 3.
						long nowSample = System.currentTimeMillis()/ 60000;
						lastSampleMinutes = (int)nowSample-lastSample;
						if (debug1) logger.debug("getDbStateUsingJooq: lastSample " + lastSample 
								+" now as sample " + nowSample + ", diff " + (nowSample-lastSample)
								);	
					} else {
						// MAX over an empty table returns a null value, which is reported as age
						// 0.
						lastSampleMinutes = 0;
					}
				}
			} catch (Exception ex) {
				 logger.debug("getDbStateUsingJooq: adjthr not readable > " + ex.getMessage());			
			} 
			if (debug1) logger.debug("getDbStateUsingJooq 2");
			
		} catch (Exception ex) {
			logger.error(WbcUtilities.getExceptionStackLines("getDbStateUsingJooq 2 Exception", ex,15));
			returnInfo.makeError();
			// This failure goes into the result field, and the age text below is skipped because
			// the result is no longer OK.
			returnInfo.setResult("Exception getting getDbStateUsingJooq.  " + ex.getMessage());
		}

		// The process-list count is read from DashboardServer at this point.
		if (returnInfo.isOK()) {
			// Set the result string. Note: no "lastevent" here.
			returnInfo.setErrorText("zz " + zzok + ",aa " + aaok + 
					",age " + lastSampleMinutes + ",pl " + DashboardServer.getProcesslistCount());
		}
		
		if (debug1) logger.debug("getDbStateUsingJooq returning > " + returnInfo.toString());
		return returnInfo;
	}

	// Helper method for clean Marker check
	// Handles any numeric return type and nulls safely
	private static boolean isMarkerSet(DSLContext dslIv, Table<?> marker, Field<?> dummy, Logger logger) {
		// Any exception, such as a missing table, is treated as "not set" so state reporting still
		// goes on.
		try {
			// Returns null if table is empty, preventing crash
			Record1<?> record = dslIv.select(dummy).from(marker).fetchAny();
			if (record == null || record.value1() == null) {
				return false;
			}
			// Safely parse whatever numeric type was returned into an integer
			return ((Number) record.value1()).intValue() >= 1;
		} catch (Exception ex) {
			logger.debug("isMarkerSet: " + marker.getName() + " not readable > " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Returns the V1/V2 values and descriptor id for each requested threshold at one sample
	 * minute, joining ADJTHRSAMPLE to THRESHOLD. The result is ThresholdResults JSON, with
	 * database failures recorded in its error info.
	 */
	public static String getThresholdFromList(String sampleno, String listAsString, Logger logger) {
		ThresholdResults returnResults = new ThresholdResults();
		ArrayList<ThresholdResults.ThresholdResult> results = returnResults.getResults();
		StringBuilder work = new StringBuilder();

		// build intlist from threshold IDs passed
		String[] sarray = listAsString.split(",");
		ArrayList<Integer> intList = new ArrayList<>();
		for (int i = 0; i < sarray.length; i++) {
			// Ids and sampleno are parsed outside the try, so bad numbers throw
			// NumberFormatException to the servlet's handler.
			int tid = Integer.parseInt(sarray[i]);
			intList.add(tid);
		}

		// sampleno is in minutes since the epoch. For example 29000000 corresponds to a date in
		// early 2025.
		int iSampleno = Integer.parseInt(sampleno);

		try (DSLContext dsl = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL);) {

			Adjthrsample adjthrsample = Adjthrsample.ADJTHRSAMPLE;
			Threshold threshold = Threshold.THRESHOLD;

			// Thresholds with no sample at that minute are simply missing from the result rather
			// than reported as errors.
			Result<Record4<Integer, Double, Double, Integer>> ivResults = dsl
					.select(adjthrsample.THRESHID, adjthrsample.V1, adjthrsample.V2, threshold.DESCID)
					.from(adjthrsample).join(threshold)
					.on(adjthrsample.THRESHID.equal(threshold.THRESHID))
					.where(adjthrsample.THRESHID.in(intList)).and(adjthrsample.SAMPLENO.equal(iSampleno))
					.fetch();

			if (ivResults.size() < 1) {
				Date date = new Date(iSampleno * 60000L);
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				
				String dateFormatted = formatter.format(date);

			} else {

				ivResults.forEach((ivResult) -> {
					ThresholdResults.ThresholdResult result = returnResults.getNewResult();
					result.setThreshid((int) ivResult.getValue(0));
					// Unboxing a null V1 or V2 throws NullPointerException, which the catch turns
					// into an error.
					result.setV1((double) ivResult.getValue(1));
					result.setV2((double) ivResult.getValue(2));
					result.setDescid((int) ivResult.getValue(3));
					results.add(result);
				});
			}
		} catch (Exception e) {
			// Results added before the failure stay in the list.
			returnResults.getErrorInfo().makeError();
			returnResults.getErrorInfo().setErrorText("getThresholdFromList: Exception " + e.getMessage());
		}

		Gson gson = new Gson();
		return gson.toJson(returnResults, ThresholdResults.class);
	}
	
	/**
	 * Overwrites lasttopo.text in the given directory with a 40-character hash. Any other length
	 * is rejected without touching the file.
	 */
	public static ErrorInfoIv updateLastTopoHash(String webinfDir, String newHash, Logger logger) {
		boolean debug = false;
		ErrorInfoIv errorInfo = new ErrorInfoIv();

		// The length check also stops error messages from being stored as if they were hashes.
		if (newHash.length() != 40) {
			errorInfo.makeError();
			errorInfo.setErrorText("updateLastTopoHash: invalid len = " + newHash.length() + "  " + newHash);
			return errorInfo;
		}

		File file = new File(webinfDir + "/lasttopo.text");
		FileWriter fileWriter = null;
		try {
			// overwrite file
			if(!file.exists()) {
				logger.info("updateLastTopoHash: created new file " + file.getName());
				// Only logs that the file is new. The FileWriter below would create the file
				// anyway.
				file.createNewFile();
			}
			// FileWriter without the append flag truncates, so the file always holds just the
			// latest hash with no line ending.
			fileWriter = new FileWriter(file);
			fileWriter.write(newHash);
			if (debug)
				logger.debug("updateLastTopoHash wrote " + newHash);

		} catch (IOException e) {
			errorInfo.makeError();
			errorInfo.setErrorText("updateLastTopoHash file write IOException: " + e.getMessage() + " for " + file.getAbsolutePath());			
		} catch (Exception e) {
			errorInfo.makeError();
			errorInfo.setErrorText("updateLastTopoHash Exception: " + e.getMessage());
		} finally {
			try {
				if (fileWriter!= null) {
					fileWriter.flush();
					fileWriter.close();
				}
			} catch (IOException e) {
				errorInfo.makeError();
				errorInfo.setErrorText("updateLastTopoHash flushing/closiing IOException: " + e.getMessage());			
			}
		}
		
		if (debug)
			logger.debug("updateLastTopoHash -> " + errorInfo.toString());
		return errorInfo;
	}
	
	/**
	 * Reads the stored topology hash from the first line of lasttopo.text. The result is OK only
	 * when that line is exactly 40 characters.
	 */
	public static ErrorInfoIv getLastTopoHash(String webinfDir, Logger logger) {
		boolean debug = false;
		ErrorInfoIv errorInfo = new ErrorInfoIv();

		File file = new File(webinfDir + "/lasttopo.text");
		BufferedReader fileReader = null;
	
		try {
			String line = "";
			// A missing file is reported as an error, which /getTopoSig treats as a reason to
			// write the file.
			fileReader = new BufferedReader(new FileReader(file));
	        line = fileReader.readLine();
	        // An empty file makes readLine return null, and the length call then throws
	        // NullPointerException, which is caught by the general handler.
	        if (line.length() != 40) {
				errorInfo.makeError();
				errorInfo.setErrorText("getLastTopoHash: hash len != 40, " + line);
	        } else {
	        	errorInfo.setErrorText(line);
	        }
		} catch (FileNotFoundException e) {
			errorInfo.makeError();
			errorInfo.setErrorText("lasttopo.txt not found = " + file.getAbsolutePath());	        
		} catch (IOException e) {
			errorInfo.makeError();
			errorInfo.setErrorText("getLastTopoHash IOException: " + e.getMessage());			
		} catch (Exception e) {
			errorInfo.makeError();
			errorInfo.setErrorText("getLastTopoHash Exception: " + e.getMessage());
		} finally {
			try {
				if (fileReader != null) {
					fileReader.close();
				}
			} catch (IOException e) {
				errorInfo.makeError();
				errorInfo.setErrorText("getLastTopoHash Closing fileReader Exception: " + e.getMessage());
			}
		}
		if (debug)
			logger.debug("getLastTopoHash -> " + errorInfo.toString());
		
		return errorInfo;
	}
	
	/**
	 * Counts how many interface thresholds in network nwid had V1 samples above limit between
	 * sample minutes start and end, inclusive. It returns text such as
	 * "total=3;over=1;overAvg=1300.00;101,2;". total counts interface descriptors, over counts
	 * threshold ids, and overAvg is the mean of all over-limit values.
	 */
	public static ErrorInfoIv isBroadcastStorm(DSLContext dsliv, int nwid, int start, int end, double limit, Logger logger) {
		boolean debugme = false;
		
		ErrorInfoIv errorInfo = new ErrorInfoIv();
		StringBuilder sbDevices = new StringBuilder(); // devices over the limit as id,count;
		
		String sql ="";
		
		ArrayList<String[]> list = new ArrayList();
		int numDevices = 0;
		int numOverDevices = 0;
		double sumOverValue = 0.0D;
		int sumOverCount = 0;
		DecimalFormat df = new DecimalFormat( "0.00" );
		try {
			// Issues one query per descriptor and one per threshold id, so the cost grows with the
			// size of the network.
			Descriptor descriptor = Descriptor.DESCRIPTOR;
			Threshold threshold = Threshold.THRESHOLD;
			Adjthr adjthr = Adjthr.ADJTHR;
			Adjthrsample adjthrsample = Adjthrsample.ADJTHRSAMPLE;
			Event event = Event.EVENT;
			ArrayList <Integer> nwdevices = new ArrayList();
			ArrayList <Integer> threshidList = new ArrayList();
			ArrayList <Double> thresholdList = new ArrayList();
					
			// First get all devices in the network
			Result<Record1<Integer>> devices =
					dsliv.select(descriptor.DESCID)
			        .from(descriptor)
			        .where(descriptor.NETWORKID.eq(nwid).and(descriptor.DESCTYPE.eq(DescriptorDesctype.If)))
			        .fetch();
			// Collects the ADJTHR thresholds with TPL 5 for each interface descriptor.
			for (Record1 <Integer> device : devices) {
				nwdevices.add(device.value1());// list of all devices in the net
				int descid = device.value1();
				numDevices++;
				Result<Record1<Integer>> threshids = 
						dsliv.select(threshold.THRESHID)
						.from(adjthr, threshold)
						.where(threshold.DESCID.eq(descid).and(threshold.THRESHID.eq(adjthr.THRESHID)).and(adjthr.TPL.eq((byte)5)))
						.fetch();
				for (Record1 <Integer> threshid : threshids) {
					threshidList.add(threshid.value1());
				}
					
			}
			// BETWEEN includes both ends, so start=100 and end=105 checks six sample minutes.
			for (Integer id: threshidList) {
				Result<Record1<Double>> idresult = 
						dsliv.select(adjthrsample.V1)
						.from(adjthrsample)
						.where(adjthrsample.THRESHID.eq(id).and(adjthrsample.V1.gt(limit)).and(adjthrsample.SAMPLENO.between(start, end)))
						.fetch();
				int overCount = 0;
				
				for (Record1<Double> result : idresult) {
				  
				  double v1 = result.value1();
					overCount ++;
					sumOverValue += v1;
					sumOverCount++;
				}
				
				// Each entry is "thresholdId,count;". Only thresholds with at least one over-limit
				// sample appear.
				if (overCount > 0) {
					numOverDevices++;
					sbDevices.append(id);
					sbDevices.append(",");
					sbDevices.append(overCount);
					sbDevices.append(";");
				}
			}
			// For threshold 101 with samples 1200 and 1400 over the limit and no others, the text
			// gives over=1, overAvg=1300.00 and "101,2;".
			StringBuilder result = new StringBuilder();
			result.append("total=");
			result.append(numDevices);
			result.append(";");
			result.append("over=");
			result.append(numOverDevices);
			result.append(";");
			result.append("overAvg=");
			// With no over-limit samples this is 0.0 divided by 0, which gives NaN in double
			// arithmetic before formatting.
			result.append(df.format(sumOverValue/sumOverCount));
			result.append(";");
			result.append(sbDevices);
			errorInfo.setErrorText(result.toString());

		} catch (Exception e) {
			errorInfo.makeErrorWithMessage("isBroadcastStorm Exception " + e.getMessage());
			logger.error(WbcUtilities.getExceptionStackLines(errorInfo.getErrorText(), e, 15));
		}
		return errorInfo;
		
	}
	
	// reads the last sample number from adjthr; errors if there is none
	public ErrorInfoIv checkScannerSpeedTooSlow() {
		
		ErrorInfoIv errorInfoIv = new ErrorInfoIv();
		
		String error = "";
		// Succeeds with default text when the maximum is read. The value itself is not returned.
		try (DSLContext dsl = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL)) {
			Adjthr adjthr = Adjthr.ADJTHR;
			int maxSample = 0;
			// Get the last SampleNo (minute value) from the adjthr (adjusted threshhold table)
			Result<Record1<Integer>> results = 
					dsl.select(DSL.max(adjthr.SAMPLENO))
			        .from(adjthr)
			        .fetch();
			if (results == null || results.size() <=0) {
				error = "checkScannerSpeedTooSlow: there are no adjthr records";
			} else {
				if (results.get(0) != null) {
					// On an empty table MAX gives one row holding null, so the unboxing throws and
					// the catch reports "Exception" rather than the no-records message.
					maxSample = (Integer) results.get(0).getValue(0);
				} else {
					error = "checkScannerSpeedTooSlow: result null after null check.";
				}
			}
		} catch (Exception e) {
			errorInfoIv.makeError();
			errorInfoIv.setErrorText("checkScannerSpeedTooSlow: Exception " + e.getMessage());
		}
		if (! error.isEmpty()) {
			errorInfoIv.makeErrorWithMessage(error);
		}
		return errorInfoIv;
	}
	
}
