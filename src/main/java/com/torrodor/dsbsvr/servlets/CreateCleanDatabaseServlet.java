/*
 * Handles POST requests that create a database through CreateCleanDatabaseHelper and replies with
 * an ErrorInfoIv as JSON. A request must pass a rate check against the time of the last accepted
 * request, then a database validation, and must carry a dbName parameter. An overWrite parameter
 * equal to "true" is passed to the helper as its overwrite flag. GET requests do nothing.
 */
package com.torrodor.dsbsvr.servlets;

import com.google.gson.Gson;
import com.torrodor.dsbsvr.Constants;
import com.torrodor.dsbsvr.helper.CreateCleanDatabaseHelper;
import com.torrodor.dsbsvr.server.DashboardServer;
import com.torrodor.dsbsvr.utility.ServletUtil;
import com.torrodor.dsbsvr.utility.WbcUtilities;
import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Servlet implementation class CreateCleanDatabaseServlet
 */
public class CreateCleanDatabaseServlet extends HttpServlet {
	/**
	 * Time in milliseconds of the last request let through the rate check; it stays 0 until the
	 * first request is accepted.
	 */
	private long lastTime = 0;
	private boolean debug = false;

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		Logger logger = DashboardServer.getAppLogger();
		boolean debugTwice = false;  // testing console output
		ErrorInfoIv responseInfo = new ErrorInfoIv();
		long thisTime = System.currentTimeMillis();
		synchronized (this) { // lastTime is the servlet's, shared by concurrent requests
		// The check and the update sit in one block, so two concurrent requests cannot both pass
		// against the same lastTime. A refused request gets 202 with no body and leaves lastTime
		// unchanged.
		if ( !WbcUtilities.proceedWithRequest(this.getClass().getName(), 
				request.getServletPath(),  
				Constants.MINIMUM_REQUEST_DIFF, lastTime, thisTime, logger))
		{
			response.setStatus(javax.servlet.http.HttpServletResponse.SC_ACCEPTED);
			return;
		}
		lastTime = thisTime;
		}

		try {
			// A failed validation is written as JSON through the plain writer, without the
			// response defaults or the encryption choice used for the normal reply.
			ErrorInfoIv checkInfo = ServletUtil.validateDatabase();
			if (!checkInfo.isOK()) {
				Gson gson = new Gson();
				checkInfo.setErrorText("CreateCleanDatabaseServlet: doPost " + checkInfo.getErrorText());
				String errorData = gson.toJson(checkInfo);
				PrintWriter out = response.getWriter();
				out.println(errorData);
				out.close();
				return;
			}

			LocalDateTime myDateObj = LocalDateTime.now();					
			if ( debugTwice) System.out.println("Version 1, Current DateTime: " + myDateObj);
			
	    	if ( debug)
	    		logger.debug(String.format("CreateCleanDatabaseServlet.doPost Request %s",ServletUtil.getRequestParameters(request,false)));

			String dbname = request.getParameter("dbName");
			String sOverwrite = request.getParameter("overWrite");
			StringBuilder verbose = new StringBuilder();
			boolean overwrite = false;
			// Only the exact string "true" enables overwrite; "TRUE" or "1" leave it off.
			if ( sOverwrite != null && sOverwrite.equals("true"))
				overwrite = true;
			
			if ( dbname != null && !dbname.isEmpty())
			{
				CreateCleanDatabaseHelper createCleanDatabaseHelper = new CreateCleanDatabaseHelper();
				// The jOOQ context is closed as soon as the helper returns, before the reply is
				// written.
				try ( DSLContext dsl = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL); )
				{
					responseInfo = CreateCleanDatabaseHelper.createCleanDatabase(
																	dsl,
																	dbname, 
																	overwrite, logger);
				}
				ServletUtil.setResponseDefaults(response);
			}
			else
			{
				responseInfo.makeError();
				responseInfo.setErrorText("Missing name of database to create");
			}
			
			// done with creating db
			Gson gson = new Gson();
			// A missing or empty dbName also reaches this point, reporting its error without
			// calling the helper; whether the body is encrypted depends on the servlet path.
			ServletUtil.writeResponse(response, gson.toJson (responseInfo), ServletUtil.shouldEncrypt(request.getServletPath()));

		} catch (Exception ex) {
			logger.error(WbcUtilities.getExceptionStackLines(ex, 3));
			// Any exception, including one thrown while writing the normal reply, is reported with
			// result "error" plus the exception class and message, written without encryption.
			responseInfo.setResult("error");
			responseInfo.setErrorText("CreateCleanDatabaseServlet Exception: " + ex.getClass() + "   " + ex.getMessage());
			Gson gson = new Gson();
			PrintWriter out = response.getWriter();
			out.print(gson.toJson(responseInfo));
			out.close();
			logger.error(WbcUtilities.getExceptionStackLines(ex, 3));
		}

		if (debug)
			logger.debug("UploadServlet doPost end " + responseInfo.toString() + "  (" + (System.currentTimeMillis() - lastTime) + ")");
	} // end doPost
	
}
