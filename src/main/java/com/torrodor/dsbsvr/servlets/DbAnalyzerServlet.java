/*
 * Answers HTTP GET requests that analyze the local intravue MySQL database. The servlet path picks
 * one of three jobs: building a PDF report, a quick row-count consistency check, or a longer walk
 * of the desclink parent chains. The database is validated first, and a failed validation
 * short-circuits with its own JSON error. Each known path yields an ErrorInfoIv, which doGet turns
 * into JSON with Gson and writes through ServletUtil. The report job drives an IntravueDbAnalyzer
 * through a fixed sequence of calls using both its own MysqlConnection and a jOOQ context over the
 * shared Hikari pool, while the static checks each open their own JDBC connection and can be
 * chained through checkCorruptDb.
 */
package com.torrodor.dsbsvr.servlets;

import com.google.gson.Gson;
import com.torrodor.dsbsvr.server.DashboardServer;
import com.torrodor.dsbsvr.server.IntravueDbAnalyzer;
import com.torrodor.dsbsvr.utility.JooqUtil;
import com.torrodor.dsbsvr.utility.ServletUtil;
import com.torrodor.dsbsvr.utility.WbcUtilities;
import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;
import com.torrodor.ivdbanalyze.EventAnalyzer;
import com.torrodor.mysql.MysqlConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Database Analyzer Servlet.
 */
public class DbAnalyzerServlet extends HttpServlet 
{
	/**
	 * Static flag shared by every instance; when true, both handlers log extra debug lines.
	 */
	static boolean debugDetailed = false;
	/**
	 * Adds the doGet start log line even when debugDetailed is off.
	 */
	static boolean debugCors = false;
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		Logger logger = DashboardServer.getAppLogger();
		ErrorInfoIv returnInfo = new ErrorInfoIv();
		String jsonData = ""; 
		boolean gotStringData=false;
		String path = request.getServletPath();
		if (debugDetailed)
			logger.debug("DbAnalyzerServlet doPost:");
		String requestip = request.getRemoteHost();

	}

//====================================================================================
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		// Dispatch is on getServletPath, not on a query parameter, so each of /getIvPdfReport,
		// /dbQuickCheck and /dbLongCheck is served only when this servlet is mapped to that path.
		Logger logger = DashboardServer.getAppLogger();
		ErrorInfoIv returnInfo = new ErrorInfoIv();
		String jsonData = ""; 
		boolean gotStringData=false;
		String path = request.getServletPath();
		String requestip = request.getRemoteHost();
		if (debugCors || debugDetailed)
		{
			logger.debug("DbAnalyzerServlet: " + requestip + " doGet start for " + path + " response code " + response.getStatus() + "  (3)");
		}

		try
		{
			// Provide json to client as web response, in reply to request.

			ErrorInfoIv zzCheckInfo = ServletUtil.validateDatabase();
			// Validation runs before any dispatch so no report or check touches a database that
			// failed validation; this error reply is written straight to the writer and does not
			// pass through ServletUtil.writeResponse.
			if (! zzCheckInfo.isOK())
			{
				// database is NOT OK, send back error info instead.
				Gson gson = new Gson();			
				zzCheckInfo.setErrorText("DbAnalyzerServlet: doPost " + zzCheckInfo.getErrorText());
				String errorData = gson.toJson(zzCheckInfo);
				PrintWriter writer = response.getWriter();
				writer.println(errorData);	
				writer.close();		
				return;
			}
			else if (path.equals("/getIvPdfReport"))
			{
				String pdfReportName = "";
				String col1 = "";
				String col2 = "";
				String col3 = "";
				String hostline = "";
				// Collects every missing required parameter so one reply lists them all, e.g.
				// missing col2 and hostline gives " missing parameter col2, missing parameter
				// hostline,".
				StringBuilder sbErrors = new StringBuilder();

				String test = request.getParameter("reportName");  
				if (test != null && !test.isEmpty())
					pdfReportName = test;
				else
					sbErrors.append(" missing parameter reportName,");
						
				// Comments are optional; a null value becomes empty rather than an error.
				String comments = request.getParameter("comments");  
				if (comments == null)
					comments = "";  // happens
				
				test = request.getParameter("col1");  
				if (test != null && !test.isEmpty())
					col1 = test;
				else
					sbErrors.append(" missing parameter col1,");
				
				test = request.getParameter("col2");  
				if (test != null && !test.isEmpty())
					col2 = test;
				else
					sbErrors.append(" missing parameter col2,");
				
				test = request.getParameter("col3");  
				if (test != null && !test.isEmpty())
					col3= test;
				else
					sbErrors.append(" missing parameter col3,");
				
				test = request.getParameter("hostline");  
				if (test != null && !test.isEmpty())
					hostline= test;
				else
					sbErrors.append(" missing parameter hostline,");
				
				// Defaults to the maintenance tech report; only the exact string "false" selects
				// the client config report, so "FALSE" or "0" keep the default.
				boolean isMaintenanceTechReport = true;
				test = request.getParameter("type");  
				if (test != null && !test.isEmpty())
				{
					if (test.equals("false"))
						isMaintenanceTechReport = false;
				}
				
				// The report is built only when all five required parameters are present and
				// non-empty.
				if (sbErrors.length() > 0)
					returnInfo.makeErrorWithMessage(sbErrors.toString());
				else
				{
					// The result is sent back unchanged, so on success the client reads the report
					// name from its error text.
					returnInfo = updateCreateIntravuePdfReport(DashboardServer.getWebInfDir(),pdfReportName, hostline,comments,col1,col2,col3, isMaintenanceTechReport, logger);
				}
			}					
			else if (path.equals("/dbQuickCheck"))
			{
				returnInfo = checkTableSizesOK();
			}
			else if (path.equals("/dbLongCheck"))
			{
				returnInfo = checkCorruptIteration();
			}
			else
			{
				returnInfo.setResult("error");
				returnInfo.setErrorText("DbAnalyzerServlet: unknown request " + path);
				logger.debug(String.format("DbAnalyzerServlet.doGet not found Request %s",ServletUtil.getRequestParameters(request,false)));	
			}

			String out="";
			if (gotStringData)
			{
				out = jsonData;
			}
			else
			{  	// jsonData is NOT set, make it now.
				Gson gson = new Gson();		
				out = gson.toJson(returnInfo);
			}

			// ShouldEncrypt decides per path whether the JSON body is encrypted before writing.
			ServletUtil.writeResponse(response, out, ServletUtil.shouldEncrypt(path));		}
		catch (Exception ex)
		{
			// Any exception from dispatch or writing becomes a JSON error reply, with up to 20
			// stack lines logged.
			PrintWriter writer = response.getWriter();
			returnInfo.makeError();
			returnInfo.setErrorText("DbAnalyzerServlet: Exception " + ex.getMessage());
			logger.error(returnInfo.getErrorText());
	    	logger.error(WbcUtilities.getExceptionStackLines(ex,20));
			Gson gson = new Gson();			
			String errorData = gson.toJson(returnInfo);
			writer.println(errorData);	
			writer.close();		
		}
	}


	
//===================================================
	private ErrorInfoIv getPdfReportData( HttpServletResponse response,
			String finalPdfFilename, Logger logger) 
	{
		// Streams a file to the client as a download attachment and reports IOExceptions through
		// the returned ErrorInfoIv.
		String errorMsg = "";
		ErrorInfoIv errorInfoIv = new ErrorInfoIv();
		FileInputStream inStream = null;
		try
		{	
			inStream = new FileInputStream(finalPdfFilename);
			logger.debug("getPdfReportData starting download...");
		    ServletContext context = getServletContext();
		    // The MIME type comes from the servlet context's mapping for the file's extension,
		    // with a generic binary fallback.
		    String mimeType = context.getMimeType(finalPdfFilename);
		    if (mimeType == null) {
		        // set to binary type if MIME mapping not found
		        mimeType = "application/octet-stream";
		    }

		    // modifies response
		    File pdfFile = new File(finalPdfFilename);
		    response.setContentType(mimeType);
		    response.setContentLength((int) pdfFile.length());
		    
		    // forces download
		    String headerKey = "Content-Disposition";
		    // The attachment filename is the full string passed in, path included.
		    String headerValue = String.format("attachment; filename=\"%s\"", finalPdfFilename);
		    response.setHeader(headerKey, headerValue);

		    // obtains response's output stream
		    OutputStream outStream = response.getOutputStream();
		    
		    byte[] buffer = new byte[4096];
		    int bytesRead = -1;
		     
		    // read returns -1 only at end of file; writing just bytesRead bytes keeps the final
		    // partial buffer from sending stale bytes.
		    while ((bytesRead = inStream.read(buffer)) != -1) {
		        outStream.write(buffer, 0, bytesRead);
		    }
		     
		    inStream.close();
		    outStream.close();
		    logger.debug("getPdfReportData done.");
		}
		catch (IOException e)
		{
			// Output may already be partly written when this is reached.
			errorMsg = "getPdfReportData: Exception: " + e.getMessage();
			errorInfoIv.makeErrorWithMessage(errorMsg);			
		}
		
		return errorInfoIv;
	}

//	==================================
	/**
	 * Use the HostLine provided (that is instead of analyzing intravue.dmp files uploaded).
	 * On success the error text holds the report name.
	 */
	public static ErrorInfoIv updateCreateIntravuePdfReport(String webinfDir, 
			String pdfReportName, String hostline, String comments,
			String col1,String col2,String col3, boolean isMaintenanceTechReport, Logger logger) 
	{
		ErrorInfoIv errorInfoIv = new ErrorInfoIv();
		boolean traceOn = true;
		if (traceOn)
			logger.debug("updateCreateIntravuePdfReport TEST start");
		
		// The reports root is webinfDir cut just after the first "ivDashboard", e.g.
		// "/opt/app/ivDashboard/WEB-INF" gives "/opt/app/ivDashboard/reports".
		int lth = "ivDashboard".length();
		int index = webinfDir.indexOf("ivDashboard");
		// Rejects a missing name (-1) and any match within the first five characters.
		if (index < 5)
		{
			errorInfoIv.makeErrorWithMessage("bad ROOT calculation");
			return errorInfoIv;
		}
		
		String reportCreateDir = webinfDir.substring(0, index+lth) + "/reports";
		long seconds = System.currentTimeMillis() / 1000l;

	    if (traceOn)
			logger.debug("updateCreateIntravuePdfReport TEST " + "reportCreateDir " + reportCreateDir);

		// mkdirs creates both reports and reports/temp when absent; existing directories are left
		// as they are.
		File test = new File(reportCreateDir + "/temp");
		test.mkdirs();
	
	    
		if (traceOn)
			logger.debug("before IntravueDbAnalyzer");
	    
		IntravueDbAnalyzer intravueDbAnalyzer=null;

		// get mysql connection
		String localHost = "127.0.0.1";
		if (traceOn)
			logger.debug("before mysql");
		// The analyzer's own connection to the intravue schema, using credentials from the server
		// properties.
		MysqlConnection conn = new MysqlConnection("intravue", DashboardServer.getSvrProperties().getProperty("db.user"), DashboardServer.getSvrProperties().getProperty("db.password"));
		
 		String message="";
		try
		{
			if (traceOn)
				logger.debug("befpre getCpmm mysql");
			// A false return or an exception ends the method before any analyzer work, so no
			// report names or files are made.
			if (! conn.getConnection(localHost))
			{	
				errorInfoIv.makeErrorWithMessage("analyze: Failed to get connection to intravue ");
				return errorInfoIv;
			}
			if (traceOn)
				logger.debug("after mysql");
		}
		catch (Exception e)
		{
			errorInfoIv.makeErrorWithMessage("Failed to get mysql connection " + e.getMessage());
			logger.debug("Exception getting mysqlconn  " + errorInfoIv.getErrorText());
			return errorInfoIv;
		}
  
		// The jOOQ context draws from the shared Hikari pool, separate from conn, and is closed by
		// the try-with-resources block.
		try (DSLContext dsl = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL)) 
		{
			int reportType=IntravueDbAnalyzer.REPORT_TYPE_ME;  // maintenance tech
			if (!isMaintenanceTechReport)
				reportType = IntravueDbAnalyzer.REPORT_TYPE_CONFIG;   //  client config
			  intravueDbAnalyzer = new IntravueDbAnalyzer(reportCreateDir, hostline, pdfReportName,reportType);
			  
			 if (traceOn)
					logger.debug("after IntravueDbAnalyzer");
			 
				// Call order is createDocNames, setUserComments, initialize, getUserDefinedNames,
				// createAuditDocument, analyze, then createFinalDoc.
				intravueDbAnalyzer.createDocNames();
				if (traceOn)
					logger.debug("after DmpAnalyzer");
				
				intravueDbAnalyzer.setUserComments(comments);
				
				// A non-numeric column value throws NumberFormatException, which the catch below
				// reports as "Exception ..." while finally still closes conn.
				int col1Number = Integer.parseInt(col1);
				int col2Number = Integer.parseInt(col2);
				int col3Number = Integer.parseInt(col3);
				
				// Get Product key
				ErrorInfoIv errorInfoIvpk = WbcUtilities.getProductKeyAndKC(logger);
				// The product key text is taken from the error text field of the returned info.
				String pkAndKc = errorInfoIvpk.getErrorText();
				if (traceOn)
					logger.debug("before getVer");
				String version = EventAnalyzer.getVersion(dsl);
				if (traceOn)
					logger.debug("after getVer");
				intravueDbAnalyzer.initialize(pkAndKc, version);
				if (traceOn)
					logger.debug("after initialize");
				intravueDbAnalyzer.getUserDefinedNames(dsl, col1Number, col2Number, col3Number, logger);
				
				if (traceOn)
					logger.debug("before createAuditDocument");
				message = intravueDbAnalyzer.createAuditDocument();
				// A non-empty message is prefixed and logged, which also makes it long enough to
				// skip the later steps.
				if (message.length() > 0)
				{
					message = "error from createAuditDocument  > " + message;
					logger.error(message);
				}
				// Each later step runs only while message is shorter than two characters, so the
				// first step that returns text stops the chain.
				if (message.length() < 2)
				{
					if (traceOn)
						logger.debug("before analyze");
					message = intravueDbAnalyzer.analyze(dsl, conn, col1Number, col2Number, col3Number, logger);
				}
				if (message.length() < 2)
				{
					if (traceOn)
						logger.debug("before createFinalDoc");
					message = intravueDbAnalyzer.createFinalDoc();
				}
			}
			catch (Exception e)
			{
				errorInfoIv.makeErrorWithMessage("Exception " + e.getMessage());
			}
			finally
			{
				// The analyzer connection is closed whether the steps succeed, return text or
				// throw.
				conn.close(); // the report's own connection, on every path
			}
		
			    
		// Step text becomes the error only if no exception was already recorded, so exception text
		// is never overwritten.
		if (errorInfoIv.isOK() && !message.isEmpty())
			errorInfoIv.makeErrorWithMessage(message);
		// The isOK guard also keeps intravueDbAnalyzer from being read when its constructor threw.
		if (errorInfoIv.isOK())
			errorInfoIv.setErrorText(intravueDbAnalyzer.getReportName());
		return errorInfoIv;
	}

	
	//======================================
	/**
	 * Run sanity checks on database. First quick check that some table sizes are correct,
	 * then a longer check on all links.
	 * @return ErrorInfoIV object with " DB OK" if no problems.
	 */
	public static ErrorInfoIv checkCorruptDb() {

		ErrorInfoIv errorInfo = new ErrorInfoIv();
		
		// The long check runs only when the quick check passes; the result is from whichever check
		// ran last.
		errorInfo = checkTableSizesOK();
		if (errorInfo.isOK())    // if both
			errorInfo = checkCorruptIteration();
		
		return errorInfo;
	}
	

	//	=============
	/**
	 * Quick check: the row count of descriptor should equal the sum of the
	 * devicedesc, portdesc and ifdesc row counts.
	 */
	public static ErrorInfoIv checkTableSizesOK()
	{
		ErrorInfoIv errorInfo = new ErrorInfoIv();
		StringBuilder errors = new StringBuilder();
		// Opens its own JDBC connection to the local intravue schema; errors collects the reason
		// when this returns null.
		Connection ivConn = JooqUtil.getConnection(DashboardServer.getSvrProperties().getProperty("db.user"), DashboardServer.getSvrProperties().getProperty("db.password"), "intravue", "127.0.0.1", errors);
		if (ivConn == null)
		{
			errorInfo.makeErrorWithMessage("Error: checkTableSizesOK: Failed to get intravue connection:, EXITING " + errors.toString() );
			return errorInfo;
		}
		String sql="";
		int descriptorCount = -1;
		int deviceDescCount = -1;
		int portDescCount = -1;
		int ifDescCount = -1;
		boolean dbOk = false;

		try 
		{
			// One Statement is reused; under JDBC each new executeQuery closes the previous
			// ResultSet.
			Statement stmt = ivConn.createStatement();
			sql = "select count(*) from descriptor";
			ResultSet rs = stmt.executeQuery(sql);
			// Each count is read only after the previous one succeeded, so the first table without
			// a result row picks the error message.
			if (rs.next())
			{
				descriptorCount = rs.getInt(1);
				sql = "select count(*) from devicedesc";
				rs = stmt.executeQuery(sql);
				if (rs.next())
				{
					deviceDescCount = rs.getInt(1);
					sql = "select count(*) from portdesc";
					rs = stmt.executeQuery(sql);
					if (rs.next())
					{
						portDescCount = rs.getInt(1);
						sql = "select count(*) from ifdesc";
						rs = stmt.executeQuery(sql);
						if (rs.next())
						{
							ifDescCount = rs.getInt(1);
							// Example: descriptor 100 with devicedesc 10, portdesc 60 and ifdesc
							// 30 passes; a descriptor count of 99 fails.
							if (descriptorCount != deviceDescCount + portDescCount + ifDescCount)
								errorInfo.makeErrorWithMessage("'desc' tables should total " + (descriptorCount - 1) + ", but total " + (deviceDescCount + portDescCount + ifDescCount));
							else
								errorInfo.setErrorText("DB OK, descriptor size " + descriptorCount);
						}
						else
							errorInfo.makeErrorWithMessage("checkTableSizesOK: error getting ifdesc count");
					}
					else
						errorInfo.makeErrorWithMessage("checkTableSizesOK: error getting portdesc count");
				}
				else
					errorInfo.makeErrorWithMessage("checkTableSizesOK: error getting devicedesc count");
			}
			else
				errorInfo.makeErrorWithMessage("checkTableSizesOK: error getting descriptor count");
			// The finally block below still runs after this return and closes the connection on
			// every path.
			return errorInfo;
		}
		catch (SQLException se) 
		{
			errorInfo.makeErrorWithMessage("Error: checkTableSizesOK SqlException: " + se.toString());
			return errorInfo;
		}
		finally {
			try {
				ivConn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}


	//	=============
	/**
	 * Longer check on the desclink chains. A temporary copy of desclink is walked:
	 * each pass deletes rows whose parent is the root (1) and moves the remaining
	 * rows one link up, increasing their depth. All rows should be gone within MAX
	 * passes; rows left over indicate a broken or circular link.
	 */
	public static ErrorInfoIv checkCorruptIteration()
	{

		ErrorInfoIv errorInfo = new ErrorInfoIv();
		StringBuilder errors = new StringBuilder();
		// Opens its own connection; the temporary tables t and t2 live in its session.
		Connection conn = JooqUtil.getConnection(DashboardServer.getSvrProperties().getProperty("db.user"), DashboardServer.getSvrProperties().getProperty("db.password"), "intravue", "127.0.0.1", errors);
		boolean debug=true;
		if (conn == null)
		{
			errorInfo.makeErrorWithMessage("Error: checkTableSizesOK: Failed to get intravue connection:, EXITING " + errors.toString() );
			return errorInfo;
		}
		String sql="";

		Statement stmt = null;

		try 
		{
		   stmt = conn.createStatement();
			String DROP_T1 =      "DROP temporary TABLE if EXISTS t;";
			// t starts as a copy of every desclink row with depth 1.
			String CREATE_T =     "CREATE TEMPORARY TABLE t SELECT parent, child, 1 AS depth FROM desclink;";
			String DROP_T2 =     "DROP TEMPORARY TABLE if exists t2;";     
			// t2 stays a snapshot of the original links and is never updated, so each UPDATE moves
			// a row of t one original link closer to the root.
			String CREATE_T2 =    "CREATE temporary TABLE t2 SELECT * FROM t;";
			String DELETE_FROM =  "DELETE FROM t WHERE parent=1;";
			String UPDATE_T =     "UPDATE t,t2 SET t.depth=t.depth+1,t.parent=t2.parent WHERE t.parent=t2.child;";
			String SELECT_ALL =     "SELECT * FROM t;";
			String SELECT_COUNT = "SELECT COUNT(*) FROM t;";
			
	        boolean createOk=false;
	        boolean b =false;
	        // t1
	        ResultSet testRs = stmt.executeQuery("SHOW TABLES LIKE 'T1'");
	        if (testRs.next()) {
	        	   b= stmt.execute(DROP_T1);
	        }
	        testRs.close();
	        // In MySQL, CREATE ... SELECT reports the number of rows copied; an empty desclink
	        // gives 0, t2 is not built and createOk stays false.
	        int count = stmt.executeUpdate(CREATE_T);
	        // Holds the desclink row count, shown in the success text.
	        int ifdescCount = count;
	        if (count > 0)
	       {  // t2
		        testRs = stmt.executeQuery("SHOW TABLES LIKE 'T2'");
		        if (testRs.next()) {
		        	   b = stmt.execute(DROP_T2);
		        }
		        testRs.close();
	    		count = stmt.executeUpdate(CREATE_T2);
		        if (count > 0)
		        	createOk = true;
	        }
	        
	        // The failure is recorded, but the loop below still runs.
	        if (!createOk)
	        	 errorInfo.makeErrorWithMessage("checkCorruptIteration: create temportary tables failed.");
	        
		    // Example: links 1→3 and 3→5 give rows (1,3) and (3,5); pass 1 deletes (1,3) and moves
		    // (3,5) to parent 1 with depth 2; pass 2 deletes it and the count is 0. A cycle such
		    // as 4→5 and 5→4 never reaches parent 1 and so hits the limit.
		    int MAX = 30;
		    // Any positive start value forces the first pass.
		    int remainingCount = 9999;  
		    int iterations = 0;
			ResultSet rs;
		    while (remainingCount > 0)
		    {
		    	iterations++;
		    	// On reaching the limit the message reports 31 iterations and the rows still left.
		    	if (iterations > MAX)
		    	{
			    	 errorInfo.makeErrorWithMessage("checkCorruptIteration: count > 0 after " + iterations + " count=" + remainingCount);
		    		 break;
		    	}
				stmt.executeUpdate(DELETE_FROM);
		    	stmt.executeUpdate(UPDATE_T);
				// The remaining count is read again after every delete and update pass.
				rs = stmt.executeQuery(SELECT_COUNT);
				if (rs.next()) 
					remainingCount = rs.getInt(1);
				rs.close();
		    }
			// After a break remainingCount is still positive, so the success text is set only when
			// every row was removed.
			if (remainingCount == 0)
				errorInfo.setErrorText("DB OK, ifdesc count " + ifdescCount);
			stmt.close();
		} 
		catch (SQLException e) 
		{
			errorInfo.makeErrorWithMessage("Error: checkTableSizesOK SqlException: " + e.getMessage());
		}
		finally {
			// The connection and statement are closed here on every path, including after an
			// SQLException.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Returns "DB OK" text, or the first error recorded by the failed step.
		return errorInfo;
	}
}
