/*
 * Routes every request on its servlet path, for both GET and POST. Paths that need the database
 * are validated first. Each branch then leaves its answer either as a JSON string in jsonData or
 * as the status object returnInfo, and one final write sends it, encrypted as
 * ServletUtil.shouldEncrypt decides for that path. /logread writes its own body and returns early.
 * getRawScannerDelay joins two property lookups into one "nominal,burst" text.
 */
package com.torrodor.dsbsvr.servlets;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrodor.dashboard2dto.browser.NamesDTO;
import com.torrodor.dsbsvr.helper.KPIHelper;
import com.torrodor.dsbsvr.helper.Logread;
import com.torrodor.dsbsvr.helper.UpdateDeviceNamesHelper;
import com.torrodor.dsbsvr.intravue.IntravueUtil;
import com.torrodor.dsbsvr.intravue.ScanrangeHelper;
import com.torrodor.dsbsvr.server.DashboardServer;
import com.torrodor.dsbsvr.utility.AutoipUtil;
import com.torrodor.dsbsvr.utility.ServletUtil;
import com.torrodor.dsbsvr.utility.WbcUtilities;
import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * KPI event classes, IntraVUE's ivserver.properties and autoip files, device names, switches and log files.
 */
public class UtilServlet extends HttpServlet {

	// the paths that read or write the intravue database
	private static final List<String> DATABASE_PATHS = Arrays.asList("/updateNamesFromJson", "/updateDeviceInfo", "/getSwitches");

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST runs the same dispatch, so each parameter is read with getParameter whatever the
		// method.
		doGet(request, response);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Logger logger = DashboardServer.getAppLogger();
		ErrorInfoIv returnInfo = new ErrorInfoIv();
		String jsonData = null;
		// The mapped path, e.g. "/getSwitches", picks the branch below and is also passed to
		// shouldEncrypt.
		String path = request.getServletPath();
		String ivHome = DashboardServer.getIntravueHome();
		Gson gson = new Gson();
		try {
			// Only the listed paths wait for validation. A failed check is sent at once with a
			// "UtilServlet: " prefix, and the handler returns before any branch runs.
			if (DATABASE_PATHS.contains(path)) {
				returnInfo = ServletUtil.validateDatabase();
				if (!returnInfo.isOK()) {
					returnInfo.setErrorText("UtilServlet: " + returnInfo.getErrorText());
					ServletUtil.writeResponse(response, gson.toJson(returnInfo), ServletUtil.shouldEncrypt(path));
					return;
				}
			}

			// A branch either sets jsonData or sets returnInfo. The final write prefers jsonData
			// when it is not null, so the two must not both be set.
			if (path.equals("/getKpiEvents")) {
				jsonData = KPIHelper.getKpiEvents(ivHome, logger);
			} else if (path.equals("/setKpiEvents")) {
				String list = request.getParameter("list");
				// A null list and an empty list are both reported as missing.
				if (list == null || list.isEmpty())
					returnInfo.makeErrorWithMessage("missing parameter list");
				else
					jsonData = KPIHelper.setKpiEvents(ivHome, list, logger);
			} else if (path.equals("/getivserverprop")) {
				String property = request.getParameter("property");
				if (property == null || property.isEmpty())
					returnInfo.makeErrorWithMessage("missing parameter property");
				else
					returnInfo = KPIHelper.getPropertyFromIvserverProperties(ivHome, property, logger);
			} else if (path.equals("/isAutoIpRunning")) {
				returnInfo = AutoipUtil.isAutoIpRunning();
			} else if (path.equals("/getBootpdataSize")) {
				returnInfo = AutoipUtil.getBootpdataSize(ivHome);
			} else if (path.equals("/getAutoipoutSize")) {
				returnInfo = AutoipUtil.getAutoipoutSize(ivHome);
			} else if (path.equals("/deleteAutoipOutFile")) {
				returnInfo = AutoipUtil.deleteAutoipOutFile(ivHome);
			} else if (path.equals("/updateNamesFromJson")) {
				// overwrite and data are handed on exactly as read, including null when absent.
				returnInfo = new UpdateDeviceNamesHelper(logger).updateDeviceNamesFromJson(request.getParameter("overwrite"), request.getParameter("data"), logger);
			} else if (path.equals("/updateDeviceInfo")) {
				String list = request.getParameter("list");
				if (list == null || list.isEmpty()) {
					returnInfo.makeErrorWithMessage("missing parameter list");
				} else {
					// The TypeToken makes Gson build NamesDTO elements instead of maps. Malformed
					// JSON throws and ends in the catch below.
					ArrayList<NamesDTO> names = gson.fromJson(list, new TypeToken<ArrayList<NamesDTO>>() {}.getType());
					// The jOOQ context is built on the pooled data source with the MySQL dialect
					// and closed by try-with-resources when the branch ends.
					try (DSLContext dsl = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL)) {
						// The helper's text result travels to the client as the error text of a
						// status object.
						returnInfo.setErrorText(IntravueUtil.updateNameInIntravue(dsl, names, logger));
					}
				}
			} else if (path.equals("/getSwitches")) {
				try (DSLContext dsl = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL)) {
					jsonData = gson.toJson(new ScanrangeHelper().getSwitchesForNetworks(dsl, logger));
				}
			} else if (path.equals("/logread")) {
				// Logread writes the response body itself, so the return skips the common write
				// and avoids a second body.
				Logread.readServerLog(response, request.getParameter("log"));
				return;
			} else {
				returnInfo.makeErrorWithMessage("unknown request " + path);
			}
			ServletUtil.writeResponse(response, jsonData != null ? jsonData : gson.toJson(returnInfo), ServletUtil.shouldEncrypt(path));
		} catch (Exception ex) {
			// The client still receives a JSON status, while the log gets at most 20 stack frames.
			returnInfo.makeErrorWithMessage("UtilServlet: Exception " + ex.getMessage());
			logger.error(WbcUtilities.getExceptionStackLines(returnInfo.getErrorText(), ex, 20));
			ServletUtil.writeResponse(response, gson.toJson(returnInfo), ServletUtil.shouldEncrypt(path));
		}
	}

	/**
	 * The scanner delay "nominal,burst" from IntraVUE's ivserver.properties (speed.burst.nominal, speed.burst.interval).
	 */
	public static ErrorInfoIv getRawScannerDelay(String intravueHome, Logger logger) {
		// The key is passed with a trailing "=". A failed nominal lookup is returned as is, and
		// the burst lookup is then skipped.
		ErrorInfoIv nominal = KPIHelper.getPropertyFromIvserverProperties(intravueHome, "speed.burst.nominal=", logger);
		if (!nominal.isOK())
			return nominal;
		ErrorInfoIv burst = KPIHelper.getPropertyFromIvserverProperties(intravueHome, "speed.burst.interval=", logger);
		if (burst.isOK())
			burst.setErrorText(nominal.getErrorText().trim() + "," + burst.getErrorText().trim());
		return burst;
	}
}
