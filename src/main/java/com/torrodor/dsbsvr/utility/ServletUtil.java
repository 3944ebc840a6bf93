/*
 * Static helpers for the servlets: text dumps of request, session and response details, JSON
 * response headers, a write path that can encrypt the body, a database check against a marker
 * table, a plain HTTP GET, and zip and delete helpers for files. writeResponse calls
 * setResponseDefaults before it opens the writer. shouldEncrypt exposes the fixed path set as a
 * boolean test. The database, HTTP and file helpers report failure through a returned ErrorInfoIv.
 */
package com.torrodor.dsbsvr.utility;

import com.torrodor.dsbsvr.server.DashboardServer;
import com.torrodor.intravue.Decrypt;
import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;
import com.torrodor.jooq.intravue_generated.tables.Zzmarker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.logging.log4j.Logger;
import org.jooq.DSLContext;
import org.jooq.Record1;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Has a collection of static methods used across several data handling classes.
 */
public class ServletUtil {
    
    /** 
     * get all the parameters and their values sent to a servlet.
     * 
     * @param request the HttpServletRequest
     * @param printHeaders boolean - print header info if true
     @return a string with all the http details.
    */
    public static String getRequestParameters(HttpServletRequest request, boolean printHeaders) {
        
        StringBuilder sb = new StringBuilder();
        // A null request yields a fixed marker string, not an exception.
        if (request == null) {
            return "request is NULL !!";
        }

        // Writes three lines; a missing auth type prints as "null" through %s.
        sb.append(String.format("Path %s%sAuth Type %s%sRequest URI %s%s", request.getServletPath(), System.lineSeparator(), 
                request.getAuthType(), System.lineSeparator(), request.getRequestURI(), System.lineSeparator() ));


        // The header section appears only when printHeaders is true; the parameter section below
        // is always written.
        if (printHeaders) {
        Enumeration<?> Headers = request.getHeaderNames();
        
        sb.append("Headers");
        sb.append(System.lineSeparator());
        while (Headers.hasMoreElements()) {
            String header = (String) Headers.nextElement();
            
            // Header names are compared case-insensitively, so X-Iv-Login and Authorization values
            // print as *** whatever casing the client sent.
            boolean secret = header.equalsIgnoreCase("X-Iv-Login") || header.equalsIgnoreCase("authorization");
            sb.append("name " + header + " = " + (secret ? "***" : request.getHeader(header) ) + System.lineSeparator());
            
            // also list the value of each header named in "access-control-request-headers"
            if (header.equals("access-control-request-headers")) {
                // The value is a comma-separated list of header names, e.g. "content-type,
                // x-iv-login" splits into "content-type" and " x-iv-login"; the leading space
                // stays in the printed name and in the getHeader lookup, and only the mask check
                // trims it.
                String [] tokens = request.getHeader(header).split(",");
                for (int i = 0; i < tokens.length; i++) {
                    String name = tokens[i];
                    boolean secretName = name.trim().equalsIgnoreCase("X-Iv-Login")
                            || name.trim().equalsIgnoreCase("authorization");
                    sb.append("   header -> ");
                    sb.append(name);
                    sb.append(" == ");
                    sb.append(secretName ? "***" : request.getHeader(name));
                    sb.append(System.lineSeparator());
                } 
            }
        }
        }
        
        // Parameters are listed whether or not headers were printed.
        Enumeration<String> Names = request.getParameterNames();
        sb.append("Parameters");
        sb.append(System.lineSeparator());
        while (Names.hasMoreElements()) {
            String str = Names.nextElement();
            sb.append("name = " + str);
            sb.append(System.lineSeparator());
            
            String Values[] = request.getParameterValues(str);
            // A single value prints as "val=…", e.g. ?a=1 gives "val=1"; repeated names are
            // indexed, e.g. ?a=1&a=2 gives "val[0]=1" and "val[1]=2".
            if (Values.length == 1) {
                String paramValue = Values[0];
                // An empty value such as ?a= prints as "No Value" rather than "val=".
                if (paramValue.length() == 0) {
                    sb.append("   No Value");
                }
                else {
                    sb.append("val=" + paramValue);
                }
                sb.append(System.lineSeparator());
            }
            else {
                for (int i=0; i < Values.length; i++) {
                    sb.append("val[" + i + "]=" + Values[i]);
                    sb.append(System.lineSeparator());
                }
            }    
        }

        return sb.toString();
    }
    
    /** 
     * get all the attribute names in this session
     * 
     @return a string with all the session details.
    */
    public static String getSessionParameters(HttpSession session) {
        
        StringBuilder sb = new StringBuilder();
        if (session == null) {
            return "session is NULL !!";
        }

        
        // Only attribute names are listed; their values are never read or printed.
        Enumeration<?> Names = session.getAttributeNames();
        sb.append("Attributes");
        sb.append(System.lineSeparator());
        while (Names.hasMoreElements()) {
            String str = (String) Names.nextElement();
            sb.append("name = " + str + System.lineSeparator());
        }
        return sb.toString();
    }

    /** 
     * get all the parameters and their data sent to a servlet.
     * 
     * @param request the HttpServletRequest
     @return a string with all the http details.
    */
    public static String getParams(HttpServletRequest request) {
        
        StringBuilder sb = new StringBuilder();
        if (request == null) {
            return "request was null";
        }
        
        // Produces the same Parameters block as getRequestParameters, with each line separator
        // appended inside the same append call.
        Enumeration<String> Names = request.getParameterNames();
        sb.append("Parameters");
        sb.append(System.lineSeparator());
        while (Names.hasMoreElements()) {
            String str = Names.nextElement();
            sb.append("name = " + str + System.lineSeparator());
            
            String Values[] = request.getParameterValues(str);
            if (Values.length == 1) {
                String paramValue = Values[0];
                if (paramValue.length() == 0) {
                    sb.append("   No Value" + System.lineSeparator());
                }
                else {
                    sb.append("val=" + paramValue + System.lineSeparator());
                }
            }
            else {
                for (int i=0; i < Values.length; i++) {
                    sb.append("val[" + i + "]=" + Values[i] + System.lineSeparator());
                }
            }    
        }  
        
        return sb.toString();
    }
    
    /**
     * Set the content type and CORS headers for a JSON response.
     * @param response the HttpServletResponse
     */
    public static void setResponseDefaults(HttpServletResponse response) {
            // The charset must be set before getWriter is called for it to govern the writer,
            // which is why writeResponse calls this first.
            response.setContentType("application/json; charset=UTF-8");
            if (!response.containsHeader("Access-Control-Allow-Origin")) // CORSFilter's origin stays: it may go with credentials
                response.setHeader("Access-Control-Allow-Origin", "*");
    }
    
    /** Servlet paths whose responses are encrypted before being sent. */
    private static final Set<String> ENCRYPTED_PATHS = new HashSet<>(Arrays.asList(
            "/getDeviceInfo", "/getThresholdFromList", "/getTopoSig", "/getCurrentThresholds",
            "/deleteDevices", "/getPortinfo", "/getMetrics", "/getThresholdLimits", "/getDeviceInfoFromChildList",
            "/getCloakedDevices",
            "/connectionReport", "/connectionHistory", "/updowndata", "/getCRCdata",
            "/getIvPdfReport", "/dbQuickCheck", "/getKpiEvents",
            "/getSwitchprobeReport", "/getRemoteSwitchprobeReport", "/getSwitches",
            "/getDescLocationData", "/getArpData", "/getRemoteTpArpData",
            "/getEmailSettings",
            "/getivserverprop", "/getVendornames", "/getTimezoneString",
            "/getBootpdataSize", "/getAutoipoutSize",
            "/isArpClearRunning", "/getSpeedChangesForPeriod", "/getNextEventAfterDate",
            "/imagesMD5",
            "/isAutoIpRunning",
            "/setThresholdStatistics",
            "/updateNamesFromJson",
            "/updateDeviceSettings", "/updateDeviceInfo", "/updateVendorname", "/addEvent",
            "/setKpiEvents", "/deleteAutoipOutFile", "/culloldfiles", "/createCleanDatabase"));

    /**
     * True when the given servlet path should have its response body encrypted.
     */
    public static boolean shouldEncrypt(String servletPath) {
        // Exact, case-sensitive match on the servlet path: "/getMetrics" matches, "/getmetrics"
        // and "/getMetrics/" do not; null gives false.
        return (servletPath != null) && ENCRYPTED_PATHS.contains(servletPath);
    }

    /**
     * Writes a response body after setting the default headers, encrypting it first when
     * {@code encrypt} is true. If encryption fails, the error is logged and a 500 error is
     * sent instead of the plaintext body.
     */
    public static void writeResponse(HttpServletResponse response, String body, boolean encrypt)
            throws IOException {
        // Defaults go on before encryption and before getWriter, so the UTF-8 charset applies to
        // whatever is written.
        setResponseDefaults(response);
        String out = body;
        if (encrypt) {
            try {
                out = Decrypt.wrapUnlessSuppressed(body);
            } catch (Exception e) {
                DashboardServer.getAppLogger().error(
                        "ServletUtil.writeResponse: response encryption failed; sending 500 to avoid leaking plaintext", e);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "response encryption failed");
                // Returning here means the writer is never opened, so no part of the plaintext
                // body reaches the client.
                return;
            }
        }
        // The writer is flushed but left open for the container to close.
        PrintWriter writer = response.getWriter();
        writer.print(out);
        writer.flush();
    }

        
    public static String getResponseParams(HttpServletResponse response)
    {
        StringBuilder sb = new StringBuilder();
        
        // getHeader returns only the first value of a header set more than once, so each name
        // yields one line.
        Collection<String> headerNames = response.getHeaderNames();
        for (var iterator = headerNames.iterator(); iterator.hasNext();) {
            String header = iterator.next();
            String value = response.getHeader(header);
            sb.append("Response header ");
            sb.append(header);
            sb.append(" = ");
            sb.append(value);
            sb.append(System.lineSeparator());
        
        }
        
    
        return sb.toString();
    
    }
    
        
        
/**
* Validate the database.      
* Try to get the zzmarker database table.  Ensure the db was not corrupt.
*/
        
public static ErrorInfoIv validateDatabase() {
  // Returned unchanged when the marker reads 1; every failure path marks it as an error with its
  // own text.
  ErrorInfoIv errorInfoIv = new ErrorInfoIv();
  // Obtain the shared pool from DashboardServer
  DataSource ds = DashboardServer.getHikariIvDatasource();
  // With no pool, the error is reported without any database access.
  if (ds == null) {
    errorInfoIv.makeError();
    errorInfoIv.setErrorText("validateDatabase: database connection pool is not available (failed at startup or closed and could not be recreated) - see ivDashboard.log");
    return errorInfoIv;
  }
  
  // try-with-resources closes the DSLContext; queries borrow connections from the pool ds.
  try (DSLContext dsl = DSL.using(ds, SQLDialect.MYSQL)) {
     Zzmarker zzmarker = Zzmarker.ZZMARKER;
    // fetchOne gives null for an empty table and throws when more than one row comes back, which
    // lands in the catch below.
    Record1<Integer> result =
        dsl.select(zzmarker.DUMMY).from(zzmarker).fetchOne();
    //result may be null
    Integer intResult = result == null || result.getValue(zzmarker.DUMMY) == null ?
        null : result.getValue(zzmarker.DUMMY);
    // If the marker is missing or not 1, then something is wrong
    if (intResult == null) {
    errorInfoIv.makeError();
    errorInfoIv.setErrorText("validateDatabase: zzmarker table has no row.  ? database being restored or created");
    }
    else if (intResult != 1) {
    errorInfoIv.makeError();
    errorInfoIv.setErrorText("validateDatabase: intravue database zzmarker table not valid.  ? database being restored or backed up");
    }
  }
  catch (Exception e) {
    errorInfoIv.makeError();
    // The text embeds e.toString(), so it carries the exception class name as well as its message.
    errorInfoIv.setErrorText("validateDatabase: Exception getting zzmarker > " + e);
    e.printStackTrace();
  }
        
  return errorInfoIv;
}

    /**
     * Get data from a URL via an HttpURLConnection GET and return it in the error text.
     * @param url
     */
    public static ErrorInfoIv getHttpData(String url, Logger logger) {
        // On success the body comes back through the error text field, and the result is left as
        // constructed.
        ErrorInfoIv responseInfo = new ErrorInfoIv();
        StringBuilder logdata = new StringBuilder();
        try {
            // A string without a known protocol, such as "host/path", throws
            // MalformedURLException, handled below.
            URL targetUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) targetUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/text");

            // Any status other than exactly 200, including other 2xx codes such as 204, is treated
            // as an error, and the method returns before reading the body.
            if (conn.getResponseCode() != 200) {
                responseInfo.setResult("error");
                responseInfo.setErrorText("Failed to get url " + url + ",HTTP error code : " +
                    conn.getResponseCode());

            return responseInfo;
            }

            // InputStreamReader without a charset decodes with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(
                (conn.getInputStream())));
            
            String output;
            // Each line gets the platform separator, so a body of "a\nb" comes back as "a",
            // separator, "b", separator.
            while ((output = br.readLine()) != null) {
                logdata.append(output);
                logdata.append(java.lang.System.lineSeparator());
            } 
        
              conn.disconnect();
              responseInfo.setErrorText(logdata.toString());
              br.close();

            } catch (MalformedURLException e) {
              // Both handlers set result "error", log the text and return through the final return
              // below.
              responseInfo.setResult("error");
              responseInfo.setErrorText(String.format("getProductKey MalformedURLException %s", e.getMessage()));
              logger.error(responseInfo.getErrorText());
              e.printStackTrace();
     
            } catch (IOException e) {
              responseInfo.setResult("error");
              responseInfo.setErrorText(String.format("getProductKey IOException %s", e.getMessage()));
              logger.error(responseInfo.getErrorText()); 
              e.printStackTrace();
            }
        
        return responseInfo;
      }
    
      /**
       * Add a file, or a folder and its contents, to a zip stream.
       * @param fileToZip
       * @param fileName
       * @param zipOut
       * @return error
       */
      public static ErrorInfoIv zipFile(File fileToZip, String fileName, ZipOutputStream zipOut) {
          
        ErrorInfoIv errorInfo = new ErrorInfoIv();
        
        // A hidden file, or a hidden folder with all its contents, is refused before any entry is
        // written.
        if (fileToZip.isHidden()) {
            errorInfo.makeError();
            errorInfo.setErrorText("zipFile: Can zip a hidden file.");
            return errorInfo;
        }
        
        try {
        
        if (fileToZip.isDirectory()) {
            // Zip directory entries are marked by a trailing "/", e.g. "logs" becomes the entry
            // "logs/".
            if (fileName.endsWith("/")) {
                zipOut.putNextEntry(new ZipEntry(fileName));
                zipOut.closeEntry();
            } else {
                zipOut.putNextEntry(new ZipEntry(fileName + "/"));
                zipOut.closeEntry();
            }
            File[] children = fileToZip.listFiles();
            // Child names are built from fileName, so the archive paths mirror the folder tree,
            // e.g. "logs/a.txt".
            for (File childFile : children) {
                zipFile(childFile, fileName + "/" + childFile.getName(), zipOut);
            }
            return errorInfo;
        }
        
        
        // try-with-resources closes only the input file; the zip entry stays open until the next
        // putNextEntry closes it, and the caller owns finishing and closing zipOut.
        try (FileInputStream fis = new FileInputStream(fileToZip)) {
        ZipEntry zipEntry = new ZipEntry(fileName);
        zipOut.putNextEntry(zipEntry);
        byte [] bytes = new byte [1024];
        int length;
        
        // read returns -1 at end of file; e.g. a 2500-byte file is copied as 1024, 1024 and 452
        // bytes.
        while ((length = fis.read(bytes)) >= 0) {
            zipOut.write(bytes, 0, length);
        }
        }
          } catch (IOException e) {
              // Catches IOException from reading or writing, including the ZipException
              // putNextEntry throws for a duplicate entry name.
              errorInfo.makeError();
              errorInfo.setErrorText("zipFile: Exception " + e.getMessage());
          }
      
        return errorInfo;
    }
      
      /**
       * delete all the files in a folder with a given extension
       * @param folder
       * @param ext
       * @return error info
       */
      public static ErrorInfoIv deleteFiles(String folder, String ext) {
          
        ErrorInfoIv errorInfo = new ErrorInfoIv();
        // A plain case-sensitive suffix test on the name: ".bak" matches "db.bak" but not
        // "db.BAK".
        FilenameFilter filter = (dir1,name)-> name.endsWith(ext);
        File dir = new File(folder);
        if (!dir.exists()) {
            errorInfo.makeError();
            errorInfo.setErrorText("deleteFiles: folder does not exist: " + folder);
            return errorInfo;
        }
        
        // File.list returns null when the path is not a directory or cannot be read, checked
        // below.
        String[] list = dir.list(filter);
  
        // check if can be accessed
        if (list == null) {
          errorInfo.makeError();
          errorInfo.setErrorText("deleteFiles: list of files is null for " + folder);
          return errorInfo;
        }
  
        // check if it is blank 
        int len = list.length; 
        // A folder with no matching files counts as success.
        if (len == 0) {
          return errorInfo; 
        }  

    // delete files corresponding to the name
        for (String file: list) { 
          // list returns bare names, so the full path is rebuilt from folder and the platform
          // separator.
          String temp = new StringBuffer(folder).append(File.separator) 
                                                        .append(file).toString();
          File fileDelete = new File(temp); 

          fileDelete.delete(); 
        }
        
        return errorInfo;
      }
    
}
