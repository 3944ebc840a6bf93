/*
 * Serves a dashboard's threshold endpoints over HTTP. GET returns CRC data, threshold samples as
 * JSON, or a default result; POST applies a signed list of recommended threshold changes to the
 * database reached through getHikariIvDatasource. doPost passes the "recommended" parameter to
 * convertStringToThresholdSetData, which returns the list only when its SHA-1 entry matches, and
 * then hands the list to saveRecommendedJOOQ; convertThresholdSetDataToString and
 * appendSha1ToThresholdSet build the same wire format. For each change, the save reads the old
 * adjthr values, resolves a descriptor id and IP address, updates V1THR or V2THR by type, and may
 * record an event through createChangedThresholdEventJOOQ and getDescriptionForThresholdChange.
 * Both handlers first validate the database, then write either an ErrorInfoIv or a raw JSON string
 * with ServletUtil.writeResponse.
 */
package com.torrodor.dsbsvr.servlets;

import com.google.gson.Gson;
import com.torrodor.dsbsvr.Constants;
import com.torrodor.dsbsvr.helper.CRCHelper;
import com.torrodor.dsbsvr.model.threshold.ThresholdSampleData;
import com.torrodor.dsbsvr.model.threshold.ThresholdSampleInfo;
import com.torrodor.dsbsvr.model.threshold.ThresholdSetData;
import com.torrodor.dsbsvr.server.DashboardServer;
import com.torrodor.dsbsvr.utility.SHAHelper;
import com.torrodor.dsbsvr.utility.ServletUtil;
import com.torrodor.dsbsvr.utility.WbcUtilities;
import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;
import com.torrodor.jooq.dashboard_generated.tables.Portinfo;
import com.torrodor.jooq.intravue_generated.enums.DescriptorDesctype;
import com.torrodor.jooq.intravue_generated.tables.Adjthr;
import com.torrodor.jooq.intravue_generated.tables.Desclink;
import com.torrodor.jooq.intravue_generated.tables.Descriptor;
import com.torrodor.jooq.intravue_generated.tables.Event;
import com.torrodor.jooq.intravue_generated.tables.Ifdesc;
import com.torrodor.jooq.intravue_generated.tables.Portdesc;
import com.torrodor.jooq.intravue_generated.tables.Threshold;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;
import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.Record1;
import org.jooq.Record2;
import org.jooq.Result;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.types.UInteger;

/**
 * The two instance fields are the only per-instance state; every other member is static. A servlet
 * container normally uses one instance for many requests, so lastTime is seen by every doGet call
 * on it.
 */
public class ThresholdsServlet extends HttpServlet
{

    /**
     * Time in milliseconds of the last doGet request that passed the duplicate gate. It starts at
     * 0 and is overwritten by each accepted request, so it is the reference point for the next
     * one.
     */
    private long lastTime = 0;
    /**
     * Switch for the duplicate gate in doGet. While it is false, proceedWithRequest is not
     * consulted and every GET request is processed.
     */
    boolean stopDuplicates = false;
    /**
     * @see HttpServlet#HttpServlet()
     */
    public ThresholdsServlet()
    {
        super();
    }

    /** 
     * (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Stays false unless the ThresholdServlet.debug property reads "true" in any letter case.
        // It only controls extra logging and never changes the response.
        boolean debug = false;
        Logger logger= DashboardServer.getAppLogger();

        ErrorInfoIv returnInfo = new ErrorInfoIv();
        long startTime = System.currentTimeMillis();
        
        String jsonData = "";
        boolean gotStringData = false;
        try 
        {
            // Runs before any path handling. On failure, the validation result, with the handler
            // name prefixed to its text, is written as plain JSON straight to the writer, and the
            // method returns without calling writeResponse.
            ErrorInfoIv validationInfo = ServletUtil.validateDatabase();
            if (!validationInfo.isOK())
            {
                Gson gson = new Gson();

                validationInfo.setErrorText("ThresholdsServlet: doPost " + validationInfo.getErrorText());
                String errorData = gson.toJson(validationInfo);
                PrintWriter writer;
                writer = response.getWriter();
                writer.println(errorData);
                writer.close();
                return;
            }

            String sDebug = DashboardServer.getSvrProperties().getProperty("ThresholdServlet.debug");
            if (sDebug != null && sDebug.toLowerCase().equals("true"))
            {
                logger.info("ThresholdServlet.debug set true in properties");
                debug = true;
            }
            String requestip = request.getRemoteHost();

            if (debug)
            {
                logger.debug(String.format("ThresholdsServlet.doGet " + requestip + " Request %s", ServletUtil.getRequestParameters(request, false)));
            }

            String path = request.getServletPath();
            if (debug)
            {
                logger.debug(String.format("ThresholdsServlet.doGet Request %s", ServletUtil.getRequestParameters(request, false)));
            }

            // POST handles only this path. Any other path falls to the else branch and gets an
            // "unknown request" result that names the path.
            if (path.equals("/setThresholdStatistics"))
            {
                if (debug)
                    logger.debug("ThresholdsServlet At " + "setThresholdStatistics");

                // Expected text is entries "threshid,type,setting" separated by semicolons plus a
                // "-1,<sha1>,-1" signature entry, as appendSha1ToThresholdSet builds it. An absent
                // or empty parameter is rejected before any parsing.
                String jsonSaveData = request.getParameter("recommended");
                if (jsonSaveData != null && !jsonSaveData.isEmpty())
                {
                    // convert to array
                    ArrayList<ThresholdSetData> newSetList = convertStringToThresholdSetData(jsonSaveData, logger);
                    // A null list means the signature entry was missing or did not match the
                    // recomputed digest, so nothing is written to the database.
                    if (newSetList != null)
                    {
                        // Try-with-resources closes the context once saveRecommendedJOOQ returns
                        // or throws. The save method itself never closes the context it is given.
                        try (DSLContext dsl = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL))
                        {
                            returnInfo = ThresholdsServlet.saveRecommendedJOOQ(dsl, newSetList, logger);
                        }
                    }
                    else
                    {
                        returnInfo.makeError();
                        //TODO: check existing error message and add
                        returnInfo.setErrorText("Recommended list was empty or was corrupt in transit");
                    }
                }
                else
                {
                    returnInfo.makeError();
                    returnInfo.setErrorText("Request missing recommended parameter");
                }
            }
            else // Not Found
            {

                if (debug)
                {
                    logger.debug("ThresholdsServlet at Not Found");
                }
                // Uses setResult("error") instead of makeError, and the requested path is echoed
                // in the error text.
                returnInfo.setResult("error");
                returnInfo.setErrorText("unknown request "+path);
            }

            String out;
            if (gotStringData)
                out = jsonData;
            else
            {
                Gson gson = new Gson();
                out = gson.toJson(returnInfo);
            }

            // The encryption flag comes from ServletUtil.shouldEncrypt for this servlet path, the
            // same decision the catch block makes.
            ServletUtil.writeResponse(response, out,ServletUtil.shouldEncrypt(path) );
        }
        catch(Exception ex)
        {
            // Any exception lands here, including NumberFormatException or
            // ArrayIndexOutOfBoundsException from a malformed "recommended" string. The first 15
            // stack lines are logged, and the client gets the exception class, message and cause
            // in the error text.
            logger.error(WbcUtilities.getExceptionStackLines(ex, 15));
            
            returnInfo.makeError();
            returnInfo.setErrorText("ThresholdsServlet Exception: " + ex.getClass() + "   " + ex.getMessage() + " cause " + ex.getCause());
            ex.printStackTrace();
            ServletUtil.writeResponse(response, new Gson().toJson(returnInfo), ServletUtil.shouldEncrypt(request.getServletPath()));
        }
    }
            
    
    /**
     *  doGet
     *  
     *  /getThresholdStatistics, /getCRCdata, /getThresholdSamples
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        boolean debug = false;
        Logger logger= DashboardServer.getAppLogger();

        ErrorInfoIv returnInfo = new ErrorInfoIv();
        long thisTime = System.currentTimeMillis();


        // Only when stopDuplicates is true does proceedWithRequest compare this request with
        // lastTime using Constants.MINIMUM_REQUEST_DIFF. A rejected request gets HTTP 202 and an
        // error body giving the gap: thisTime 10500 and lastTime 10000 yield "Duplicate handled
        // 500 msecs ago".
        if (stopDuplicates && !WbcUtilities.proceedWithRequest(this.getClass().getName(), request.getServletPath(), Constants.MINIMUM_REQUEST_DIFF,lastTime, thisTime,logger) )
        {
            response.setStatus(HttpServletResponse.SC_ACCEPTED);

            returnInfo.makeError();
            returnInfo.setErrorText("Request ignored. Duplicate handled " + (thisTime - lastTime) + " msecs ago");
            PrintWriter writer = response.getWriter();

            Gson gson = new Gson();
            String errorData = gson.toJson(returnInfo);
            writer.println(errorData);

            return;
        }
        // Recorded before database validation, so a request that fails later still counts as the
        // latest one for the duplicate gate.
        lastTime = thisTime;

        String jsonData = "";
        boolean gotStringData = false;
        try 
        {

            ErrorInfoIv validationInfo = ServletUtil.validateDatabase();
            if (!validationInfo.isOK())
            {
                Gson gson = new Gson();

                validationInfo.setErrorText("ThresholdsServlet: doGet " + validationInfo.getErrorText());
                String errorData = gson.toJson(validationInfo);
                PrintWriter writer;
                writer = response.getWriter();
                writer.println(errorData);
                writer.close();
                return;
            }

            // The same property as in doPost; it is read on every request, so a changed value
            // takes effect without a restart of this servlet.
            String sDebug = DashboardServer.getSvrProperties().getProperty("ThresholdServlet.debug");
            if (sDebug != null && sDebug.toLowerCase().equals("true"))
            {
                logger.info("ThresholdServlet.debug set true in properties");
                debug = true;
            }
            
            if (debug)
            {
                logger.debug(String.format("ThresholdsServlet.doGet Request %s", ServletUtil.getRequestParameters(request, false)));
            }

            String path = request.getServletPath();

            if (path.equals("/getThresholdStatistics"))
            {
                // nothing to do here; the default result is returned
            }
            else if (path.equals("/getCRCdata"))
            {
                if (debug)
                    logger.debug("ThresholdsServlet At " + "getCRCdata");

                // 'hours' takes priority over 'period': when hours is present, period may be
                // absent and is passed on as null. 'end' and 'type' are checked separately, so one
                // request can fail several checks.
                String period = request.getParameter("period");
                String type   = request.getParameter("type");
                String hoursParam = request.getParameter("hours");
                String endParam = request.getParameter("end");

                Integer hours = null;
                LocalDateTime end = null;

                if (hoursParam != null && !hoursParam.isEmpty())
                {
                    try
                    {
                        // The value is trimmed first, so " 24 " is accepted. A non-number becomes
                        // 0 and then fails the range test: "abc" and "200" are rejected, while
                        // "1", "24" and "168" pass.
                        hours = Integer.parseInt(hoursParam.trim());
                    }
                    catch (NumberFormatException e)
                    {
                        hours = 0; // will trigger validation error
                    }
                    if (hours < 1 || hours > 168)
                    {
                        returnInfo.makeError();
                        returnInfo.setErrorText("Parameter 'hours' must be 1..168, got '" + hoursParam + "'.");
                    }
                }
                else if (period == null || period.isEmpty())
                {
                    returnInfo.makeError();
                    returnInfo.setErrorText("Request missing parameter 'period' (or 'hours').");
                }

                if (endParam != null && !endParam.isEmpty())
                {
                    try
                    {
                        // end stays null when the parameter is absent. CRCHelper.END_FORMAT
                        // defines the accepted text, and a parse failure marks the whole request
                        // as an error.
                        end = LocalDateTime.parse(endParam.trim(), CRCHelper.END_FORMAT);
                    }
                    catch (DateTimeParseException e)
                    {
                        returnInfo.makeError();
                        returnInfo.setErrorText("Parameter 'end' must be yyyy-MM-dd HH:mm, got '" + endParam + "'.");
                    }
                }

                if (type == null || type.isEmpty())
                {
                    returnInfo.makeError();
                    returnInfo.setErrorText("Request missing parameter 'type'.");
                }

                // Each check above calls makeError on failure, so the CRC query runs only when
                // every check passed.
                if (returnInfo.isOK())
                {
                    CRCHelper crcHelper = new CRCHelper(logger);
                    try (DSLContext dsl = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL))
                    {
                        // CRCHelper returns ready-made JSON. Setting gotStringData makes the
                        // response use that text as it is instead of serializing returnInfo.
                        jsonData = crcHelper.getCrcData(dsl, period, hours, end, type);
                    }
                    gotStringData = true;
                }
            }
            else if (path.equals("/getThresholdSamples"))
            {
                if (debug)
                    logger.debug("ThresholdsServlet At " + "getThresholdSamples");

                // The value of 'qty' is passed to getThresholdSamples as its second argument,
                // which the query uses as an exclusive upper sample number, not as a count. For
                // example, first=100 and qty=150 select samples 100 through 149.
                String first  = request.getParameter("first");
                String qty    = request.getParameter("qty");
                String type   = request.getParameter("type");

                if (first == null || first.isEmpty())
                {
                    returnInfo.makeError();
                    //TODO: check existing error message and add
                    returnInfo.setErrorText("Request missing parameter 'first'.");
                }
                if (qty == null || qty.isEmpty())
                {
                    returnInfo.makeError();
                    returnInfo.setErrorText("Request missing parameter 'qty'.");
                }
                if (type == null || type.isEmpty())
                {
                    returnInfo.makeError();
                    returnInfo.setErrorText("Request missing parameter 'type'.");
                }

                if (returnInfo.isOK())
                {
                    // The three strings are bound to the query as SQL parameters without being
                    // parsed here. Database or cast errors propagate to the catch below and become
                    // an error response.
                    jsonData = getThresholdSamples(first, qty, type, logger);
                    gotStringData = true;
                }
            }
            else // Not Found
            {

                    if (debug)
                    {
                        logger.debug("ThresholdsServlet at Not Found");
                    }
                returnInfo.setResult("error");
                returnInfo.setErrorText("unknown request "+path);
            }

            // Exactly one body is written: the raw JSON produced by a handler, or the serialized
            // returnInfo when no handler supplied one.
            String out;
            if (gotStringData)
                out = jsonData;
            else
            {
                Gson gson = new Gson();
                out = gson.toJson(returnInfo);
            }

            ServletUtil.writeResponse(response, out,ServletUtil.shouldEncrypt(path) );
        }
        catch(Exception ex)
        {
            // Same reporting as in doPost, except that the exception's cause is left out of the
            // error text.
            logger.error(WbcUtilities.getExceptionStackLines(ex, 15));
            
            returnInfo.makeError();
            returnInfo.setErrorText("ThresholdsServlet Exception: " + ex.getClass() + "   " + ex.getMessage());
            ex.printStackTrace();
            ServletUtil.writeResponse(response, new Gson().toJson(returnInfo), ServletUtil.shouldEncrypt(request.getServletPath()));
        }

        
        // Elapsed time is measured from thisTime, which was taken before the duplicate gate and
        // the database validation.
        if (debug)
            logger.debug("ThresholdsServlet doGet end " + returnInfo.toString() + "  (" + (System.currentTimeMillis() - thisTime) + ")");
    }
 
    

    
    /**
     * Saves the recommended thresholds using a pooled IntraVUE connection.
     * @param setList thresholds to save
     * @param requestIp address of the requester, used for logging
     * @param logger
     * @return result of the save
     */
    public static ErrorInfoIv saveRecommended(ArrayList<ThresholdSetData> setList, String requestIp, Logger logger)
    {
        boolean debug = false;
        if (debug) logger.debug("saveRecommended debug is true");

        ErrorInfoIv errorInfo = new ErrorInfoIv();
        
        boolean bCreateIntravueEvent = false;
        
        // Events are written only when thresholds.events.logchanges reads "true" in any letter
        // case. Otherwise thresholds are still updated, just without an event.
        String sDebug = DashboardServer.getSvrProperties().getProperty("thresholds.events.logchanges");
        if (sDebug != null && sDebug.toLowerCase().equals("true"))
        {
            bCreateIntravueEvent = true;
        }
        if (debug) logger.info("saveRecommended bCreateIntravueEvent is " + bCreateIntravueEvent);
        
        boolean debugDetailed = false;

        int numRequested = setList.size();
        if (debug) logger.debug("Requested updates " + numRequested);

        // An empty list returns an error at once, before a connection is taken from the pool.
        if (numRequested == 0)
        {
            errorInfo.makeError();
            errorInfo.setErrorText("List of thresholds to save has 0 length");
            logger.warn("ThresholdController saveRecommended- " + errorInfo.getErrorText());
            return errorInfo;
        }

        int numUpdated = 0;

        // One pooled context serves every item and is closed after the loop. Because the loop sits
        // inside this try, the first exception ends processing of the remaining items, and updates
        // already executed stay as they are.
        try (DSLContext dsl = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL))
        {

            for (ThresholdSetData data : setList)
            {
                // Settings below 1 (zero or negative) are skipped with a warning and counted
                // neither as updated nor as failed.
                if (data.getNewSetting() < 1)
                {
                    logger.warn("saveRecommended: not setting a recommended < 1. "+data.toString());
                    continue;
                }

                int rows = 0;
                double oldV1 = 0;
                double oldV2 = 0;
                int descid = 0;
                String ip = "";
                String portinfo = "";

                Adjthr adjthr = Adjthr.ADJTHR;
                // The old values are read before the update so that the event can report the value
                // it changed from. If adjthr has no row for the id, the item is only logged with a
                // warning at the end of the loop body.
                Result<Record2<Double, Double>> v1result = dsl.select(adjthr.V1THR,adjthr.V2THR)
                        .from(adjthr)
                        .where(adjthr.THRESHID.eq(data.getThreshid()))
                        .fetch();

                if (v1result.isNotEmpty())
                {
                    oldV1 = v1result.get(0).value1();
                    oldV2 = v1result.get(0).value2();
                    
                    // threshold maps a threshid to its descriptor id, and ifdesc may hold an IP
                    // address for that descriptor. If neither lookup succeeds, descid stays 0 and
                    // ip stays empty, yet the update still runs.
                    Result<Record1<Integer>> result2 = dsl.select(Threshold.THRESHOLD.DESCID)
                            .from(Threshold.THRESHOLD)
                            .where(Threshold.THRESHOLD.THRESHID.eq(data.getThreshid()))
                            .fetch();
                    
                    if (result2.isNotEmpty())
                    {
                        descid = result2.get(0).value1();
                        Result<Record1<String>> ipresult = dsl.select(Ifdesc.IFDESC.IPADDRESS)
                                .from(Ifdesc.IFDESC)
                                .where(Ifdesc.IFDESC.DESCID.eq(descid))
                                .fetch();

                            if (ipresult.isNotEmpty())
                            {
                                ip = ipresult.get(0).value1();
                            }
                            else
                            {
                                // No ip address, look it up on the parent interface
                                Desclink desclink = Desclink.DESCLINK;
                                Descriptor descriptor = Descriptor.DESCRIPTOR;

                                // find parent
                                Result<Record1<Integer>> portresult =  dsl.select(desclink.PARENT)
                                        .from(desclink,descriptor)
                                        .where(descriptor.DESCID.eq(desclink.PARENT)
                                                .and(desclink.CHILD.eq(descid))
                                                .and(descriptor.TYPE.like("If")))
                                        .fetch();

                                if (portresult.isNotEmpty())
                                {
                                    int parentid = portresult.get(0).value1();
                                    Result<Record1<String>> presult = dsl.select(Ifdesc.IFDESC.IPADDRESS)
                                            .from(Ifdesc.IFDESC)
                                            .where(Ifdesc.IFDESC.DESCID.eq(parentid))
                                            .fetch();
                                    
                            
                                    if (presult.isNotEmpty())
                                    {
                                        ip = presult.get(0).value1();
                                    }
                                    else
                                        logger.error("failed to get ip of parent id " + parentid + " descid " + descid);
                                }
                                else
                                    logger.error("failed to get ip of parent for child" + descid);
                                
                                // portinfo stays empty, so the event description never gets port
                                // text appended from this method.
                                portinfo = "";
                            }
                    }
                    else
                    {
                        logger.error("saveRecommended failed to get descid for threshid "+data.getThreshid());
                    }

                    // Type 1 stores the setting times 1000 in V1THR, so a setting of 5 is written
                    // as 5000.0. Type 2 writes V1THR and type 3 writes V2THR, both unscaled.
                    if (data.getThreshType() == 1) // PING
                    {
                        rows = dsl.update(adjthr)
                                .set(adjthr.V1THR, (double) (data.getNewSetting() * 1000))
                                .where(adjthr.THRESHID.eq(data.getThreshid()))
                                .execute();

                        if (rows == 0)
                            logger.warn("after update, count 0, PING id " + data.getThreshid());
                        else
                        {
                            if (bCreateIntravueEvent)
                            {
                                // Called only when the update changed at least one row. The old
                                // values read above give the event its "from" value.
                                createChangedThresholdEventJOOQ(dsl, data, oldV1, oldV2, descid, ip, portinfo, bCreateIntravueEvent, logger);
                            }
                        }
                    } 
                    else if (data.getThreshType() == 2) // Receive
                    {
                        rows = dsl.update(adjthr)
                                .set(adjthr.V1THR, (double) data.getNewSetting())
                                .where(adjthr.THRESHID.eq(data.getThreshid()))
                                .execute();

                        if (rows == 0)
                            logger.warn("after update, count 0, RECV id " + data.getThreshid());
                        else
                        {
                            if (bCreateIntravueEvent)
                            {
                                createChangedThresholdEventJOOQ(dsl, data, oldV1, oldV2, descid, ip, portinfo, bCreateIntravueEvent, logger);
                            }
                        }
                    }
                    else if (data.getThreshType() == 3) // Transmit
                    {
                        rows = dsl.update(adjthr)
                                .set(adjthr.V2THR, (double) data.getNewSetting())
                                .where(adjthr.THRESHID.eq(data.getThreshid()))
                                .execute();

                        if (rows == 0)
                            logger.warn("after update, count 0, XMIT id " + data.getThreshid());
                        else
                        {
                            if (bCreateIntravueEvent)
                            {
                                createChangedThresholdEventJOOQ(dsl, data, oldV1, oldV2, descid, ip, portinfo, bCreateIntravueEvent, logger);
                            }
                        }
                    }
                    else
                    {
                        logger.error("saveRecommended: Invalid threshold type " + data.getThreshType() + " data  id " + data.getThreshid() + " rec " + data.getNewSetting());
                    }
                
                    // An unknown type leaves rows at 0, so it is logged twice: once as an invalid
                    // type and once as a failed update.
                    if (rows > 0)
                    {
                        numUpdated++;
                    }
                    else
                        logger.error(String.format("saveRecommended: Failed to update threshold %d, type %d, val %d",data.getThreshid(),data.getThreshType(),data.getNewSetting()));
                }
                else
                    logger.warn("saveRecommended: rsnext failed getting current settings. "+data.getThreshid());
            }
        }
        catch(Exception ex)
        {
            logger.error("Exception caused by " +ex.getCause());
            logger.error(WbcUtilities.getExceptionStackLines(ex, 15));
            errorInfo.makeError();
            errorInfo.setErrorText("saveRecommended Exception " + ex.getCause() + "   " + ex.getMessage());

        }
        finally
        {
            // Relies on the error text still being "success" when nothing failed. That text is
            // then replaced by a count summary, for example "Updated 3 thresholds of 5 requested".
            if (errorInfo.getErrorText().equals("success")) // default value of error info var
            {
                errorInfo.setErrorText(String.format("Updated %d thresholds of %d requested",numUpdated, numRequested));
                logger.info("saveRecommended " + requestIp+ " success: " + errorInfo.getErrorText());
            }
        }
        

        return errorInfo;
    }
    
    
    /**
     * Saves the recommended thresholds using the given IntraVUE context.
     * @param dsliv IntraVUE database context
     * @param setList thresholds to save
     * @param logger
     * @return result of the save
     */
    public static ErrorInfoIv saveRecommendedJOOQ(DSLContext dsliv, ArrayList<ThresholdSetData> setList, Logger logger)
    {
        boolean debug = false;
        if (debug) logger.debug("saveRecommended debug is true");

        ErrorInfoIv errorInfo = new ErrorInfoIv();
        
        boolean bCreateIntravueEvent = false;

        // If the properties are null, event logging simply stays off rather than failing.
        Properties dashboardProperties = DashboardServer.getSvrProperties();
        if (dashboardProperties != null)
        {
            String sDebug = dashboardProperties.getProperty("thresholds.events.logchanges");
            if (sDebug != null && sDebug.toLowerCase().equals("true"))
            {
                bCreateIntravueEvent = true;
            }
        }
        if (debug) logger.debug("saveRecommended bCreateIntravueEvent is " + bCreateIntravueEvent);
        
        boolean debugDetailed = false;

        int numRequested = setList.size();
        if (debug) logger.debug("Requested updates " + numRequested);

        if (numRequested == 0)
        {
            errorInfo.makeError();
            errorInfo.setErrorText("List of thresholds to save has 0 length");
            logger.warn("ThresholdController saveRecommended- " + errorInfo.getErrorText());
            return errorInfo;
        }

        int numUpdated = 0;
        int numSameValue = 0;
        // The caller owns dsliv and closes it; this method only uses it. The first exception ends
        // the loop, and earlier updates remain in place.
        try
        {
            // The table references are taken once and reused by each iteration of the loop.
            Adjthr adjthr = Adjthr.ADJTHR;
            Threshold threshold = Threshold.THRESHOLD;
            Ifdesc ifdesc = Ifdesc.IFDESC;
            Portinfo portinfo = Portinfo.PORTINFO;
            Desclink desclink = Desclink.DESCLINK;

            for (ThresholdSetData data : setList)
            {
                if (data.getNewSetting() < 1)
                {
                    logger.warn("saveRecommended: not setting a recommended < 1. "+data.toString());
                    continue;
                }

                // Set when the stored value already equals the new one. The item then counts in
                // numSameValue and is not reported later as a failed update.
                boolean noUpdateOldEqualsNew = false;
                int rows = 0;
                double oldV1 = 0;
                double oldV2 = 0;
                int descid = 0;
                String ip = "";
                String port = "";
                int threshid = data.getThreshid();

                Result<Record2<Double, Double>> results= dsliv.select(adjthr.V1THR, adjthr.V2THR)
                        .from(adjthr)
                        .where(adjthr.THRESHID.eq(threshid))
                        .fetch();
                if (results.isNotEmpty())
                {
                    oldV1 = results.get(0).value1();
                    oldV2 = results.get(0).value2();
                    
                    Result<Record1<Integer>> resultId= dsliv.select(threshold.DESCID)
                            .from(threshold)
                            .where(threshold.THRESHID.eq(threshid))
                            .fetch();

                    if (resultId.isNotEmpty())
                    {
                        descid = resultId.get(0).value1();

                        Result<Record1<String>> resultsIp = dsliv.select(ifdesc.IPADDRESS)
                                .from(ifdesc)
                                .where(ifdesc.DESCID.eq(descid))
                                .fetch();

                        if (resultsIp.isNotEmpty())
                        {
                            ip = resultsIp.get(0).value1();
                        }
                        else // figure out ip from parent
                        {
                            // Unlike saveRecommended, the parent comes from desclink without
                            // checking its descriptor type, and the first parent row returned is
                            // used.
                            Result<Record1<Integer>> result2 = dsliv.select(desclink.PARENT)
                                    .from(desclink)
                                    .where(desclink.CHILD.eq(descid))
                                    .fetch();

                            if (result2.isNotEmpty())
                            {
                                int parentid = result2.get(0).value1();
                                resultsIp = dsliv.select(ifdesc.IPADDRESS)
                                        .from(ifdesc)
                                        .where(ifdesc.DESCID.eq(parentid))
                                        .fetch();
                                if (resultsIp.isNotEmpty())
                                {
                                    ip = resultsIp.get(0).value1();
                                }
                                else
                                {
                                    logger.warn("saveRecommended: failed to get ip for parentid " + parentid);
                                }
                            }
                            else
                            {
                                logger.warn("saveRecommended: failed to get id of parentid for descid " + descid);
                            }
                        }
                    }

                    // Values are compared in stored units. For PING, a setting of 5 becomes
                    // 5000.0, and no update is issued if V1THR already holds 5000.0. Receive is
                    // compared with V1THR and Transmit with V2THR as stored.
                    if (data.getThreshType() == 1) // PING
                    {
                        Double newPing =  (double) (data.getNewSetting() * 1000);
                        // oldV1 is a primitive double, so the boxed newPing is unboxed and the two
                        // are compared numerically, not by reference.
                        if (newPing == oldV1)
                        {
                            logger.warn("saveRecommendedJOOQ: Not updating old=new, threshid "+threshid + ", "+data.getThreshType()+"  value "+oldV1);
                            numSameValue++;
                            noUpdateOldEqualsNew = true;
                        }
                        else
                        {
                            rows = dsliv.update(adjthr)
                                    .set(adjthr.V1THR, newPing)
                                    .where(adjthr.THRESHID.eq(threshid))
                                    .execute();
                            
                            
                            if (rows == 0)
                                logger.warn("after update, count 0, PING id " + threshid);
                            else
                            {
                                if (bCreateIntravueEvent)
                                {
                                    // port is never assigned a value in this method, so the event
                                    // text carries no port suffix.
                                    createChangedThresholdEventJOOQ(dsliv, data, oldV1, oldV2, descid, ip, port, bCreateIntravueEvent, logger);
                                }
                            }
                        }
                    }
                    else if (data.getThreshType() == 2) // Receive
                    {
                        if (oldV1 == data.getNewSetting())
                        {
                            logger.warn("saveRecommendedJOOQ: Not updating old=new, threshid "+threshid + ", "+data.getThreshType()+"  value "+oldV1);
                            numSameValue++;
                            noUpdateOldEqualsNew = true;
                        }
                        else
                        {
                            rows = dsliv.update(adjthr)
                                    .set(adjthr.V1THR, (double) data.getNewSetting())
                                    .where(adjthr.THRESHID.eq(threshid))
                                    .execute();

                            if (rows == 0)
                                logger.warn("after update, count 0, RECV id " + threshid);
                            else
                            {
                                if (bCreateIntravueEvent)
                                {
                                    createChangedThresholdEventJOOQ(dsliv, data, oldV1, oldV2, descid, ip, port, bCreateIntravueEvent, logger);
                                }
                            }
                        }
                    }
                    else if (data.getThreshType() == 3) // Transmit
                    {
                        if (oldV2 == data.getNewSetting())
                        {
                            logger.warn("saveRecommendedJOOQ: Not updating old=new, threshid "+threshid + ", "+data.getThreshType()+"  value "+oldV2);
                            numSameValue++;
                            noUpdateOldEqualsNew = true;
                        }
                        else
                        {
                            rows = dsliv.update(adjthr)
                                    .set(adjthr.V2THR, (double) data.getNewSetting())
                                    .where(adjthr.THRESHID.eq(threshid))
                                    .execute();

                            if (rows == 0)
                                logger.warn("after update, count 0, XMIT id " + threshid);
                            else
                            {
                                if (bCreateIntravueEvent)
                                {
                                    createChangedThresholdEventJOOQ(dsliv, data, oldV1, oldV2, descid, ip, port, bCreateIntravueEvent, logger);
                                }
                            }
                        }
                    }
                    else
                    {
                        logger.error("saveRecommended: Invalid threshold type " + data.getThreshType() + " data  id " + threshid + " rec " + data.getNewSetting());
                    }

                    // rows stays 0 for skipped items, unknown types and updates that matched no
                    // row. Only the last two are logged as failures, because noUpdateOldEqualsNew
                    // marks the skips.
                    if (rows > 0)
                    {
                        numUpdated++;
                        // bValidate follows the local debug flag, so reading the values back after
                        // an update happens only when debug is switched on in this method.
                        boolean bValidate = debug;
                        if (bValidate)
                        {
                            Result<Record2<Double, Double>> vresult= dsliv.select(adjthr.V1THR, adjthr.V2THR)
                                    .from(adjthr)
                                    .where(adjthr.THRESHID.eq(threshid))
                                    .fetch();

                            if (vresult.isNotEmpty())
                            {
                                String msg = String.format("Validate post update: threshid %6d, type %s, V1 %f  V2 %f",threshid,data.getThreshType(),vresult.get(0).value1(),vresult.get(0).value2());
                                logger.debug(msg);
                            }
                        }
                        
                    } else if (!noUpdateOldEqualsNew)
                    {
                        logger.error(String.format("saveRecommended: Failed to update threshold %d, type %d, val %d", threshid, data.getThreshType(), data.getNewSetting()));
                    }
                } else {
                    // Reached when adjthr has no row for threshid. The item is neither updated nor
                    // counted in any total.
                    logger.error("saveRecommended failed to get descid for threshid " + threshid);
                }
            }
        }
        catch(Exception ex)
        {
            logger.error("Exception caused by " +ex.getCause());
            logger.error(WbcUtilities.getExceptionStackLines(ex, 15));
            errorInfo.makeError();
            errorInfo.setErrorText("saveRecommended Exception " + ex.getCause() + "   " + ex.getMessage());

        }
        finally
        {
            // Example: 5 requested, 1 skipped as below 1, 1 unchanged and 3 written yields
            // "Updated 3 , no change same value 1, thresholds of 5 requested". Items skipped for
            // being below 1 appear in no count.
            if (errorInfo.getErrorText().equals("success")) // default value of error info var
            {
                errorInfo.setErrorText(String.format("Updated %d , no change same value %d, thresholds of %d requested",numUpdated, numSameValue, numRequested));
                logger.info("saveRecommended success: " + errorInfo.getErrorText());
            }
        }
        

        return errorInfo;
    }
    
    
    /**
     * Builds a text for one applied change and records it with
     * WbcUtilities.addEventToIntravueJOOQ. Any exception inside is only logged, so the caller
     * continues with its next item and the saved threshold is unaffected.
     */
    private static void createChangedThresholdEventJOOQ(DSLContext dsliv, ThresholdSetData data, double oldV1, double oldV2, int descid, String ip, String portinfo, boolean bCreateIntravueEvent, Logger logger)
    {

        int threshid = data.getThreshid();
        // newValue is the raw requested setting. For PING it is therefore compared with oldV1
        // divided by 1000, not with oldV1 itself.
        double newValue = data.getNewSetting();
        int type = data.getThreshType();
        boolean debug = false;

        try
        {
            String description = "";
            if (type == 2) // RECEIVE
            {
                // An unchanged value leaves description empty, and the check at the end then adds
                // no event.
                if (oldV1 != newValue)
                {
                    description = getDescriptionForThresholdChange(dsliv, descid, ip, "RECV", oldV1, newValue, logger);
                    if (!portinfo.isEmpty())
                        description += " " + portinfo;
                }
                else
                    logger.warn("createChangedThresholdEventJOOQ: Not updating old=new, threshid "+threshid + ", "+type+"  value "+newValue);
            }
            else if (type == 3) // TRANSMIT
            {
                if (oldV2 != newValue)
                {
                    description = getDescriptionForThresholdChange(dsliv, descid, ip, "XMIT", oldV2, newValue, logger);
                    if (!portinfo.isEmpty())
                        description += " " + portinfo;
                }
                else
                    logger.warn("createChangedThresholdEventJOOQ: Not updating old=new, threshid "+threshid + ", "+type+"  value "+newValue);
            }
            else if (type == 1) // PING
            {
                // ping thresholds are stored in units of 1/1000 of the requested setting
                if (oldV1/1000.0 != newValue)
                {
                    // For example, oldV1 3000 and a setting of 5 give from 3 and to 5. Unlike RECV
                    // and XMIT, no portinfo is appended for PING.
                    description = getDescriptionForThresholdChange(dsliv, descid, ip, "PING", oldV1 / 1000, newValue, logger);
                }
                else
                    logger.warn("createChangedThresholdEventJOOQ: Not updating old=new, threshid "+threshid + ", "+type+"  value "+newValue);
            }
            else
            {
                logger.error("createChangedThresholdEvent invalid type " + type);
                return;
            }
            
            // An empty description means the value was unchanged. Any non-empty text is recorded,
            // including the fallback "error" that getDescriptionForThresholdChange returns when
            // its search finds nothing.
            if (!description.isEmpty())
            {
                if (bCreateIntravueEvent)
                {
                    if (debug) logger.debug("createChangedThresholdEvent bCreateIntravueEvent is true, Changes for descid "+descid +" ip " +ip +" " + description);
                    // The event text is prefixed with "NHM " and stamped with the current time. A
                    // failure reported through the returned ErrorInfoIv is only logged as a
                    // warning.
                    ErrorInfoIv errorInfoIv = WbcUtilities.addEventToIntravueJOOQ(dsliv, descid, new Timestamp(System.currentTimeMillis()), ip, "NHM " + description, 2, 201, logger);

                    if (!errorInfoIv.isOK())
                        logger.warn("createChangedThresholdEvent Error adding threshold change event " + errorInfoIv.getErrorText());
                }
                else
                {
                    if (debug) logger.info("createChangedThresholdEvent, bCreateEvent off, descid " +descid+", no addEvent for threshid "+threshid + " ip " + ip +", type "+type + " description " + description);
                }
            }
            else if (debug)
            {
                logger.debug("createChangedThresholdEvent No description for descid "+descid + " type " + type + " threshid " + threshid + " ip " + ip +" ");
            }
        }
        catch(Exception e)
        {
            logger.error("createChangedThresholdEvent Exception "+ e.getMessage());
        }
    }

                    
    /**
     * Returns a one-line summary of a threshold change, using the given IP when it is known and
     * otherwise looking for an address through the descriptor links. The result stays "error" if
     * that search finds nothing or throws.
     */
    private static String getDescriptionForThresholdChange(DSLContext dsliv, int descid, String ip, String type, double from, double to, Logger logger)
    {
        String description= "error";
        
        try
        {
            Event event = Event.EVENT;
            Portdesc portdesc = Portdesc.PORTDESC;
            Desclink desclink = Desclink.DESCLINK;
            Descriptor descriptor = Descriptor.DESCRIPTOR;
            Ifdesc ifdesc = Ifdesc.IFDESC;

            // An empty ip means the caller found no address for descid or its parent, so a sibling
            // interface is searched instead.
            if (ip.isEmpty())
            {

                // find parent
                Result<Record1<Integer>> results = dsliv.select(desclink.PARENT)
                        .from(desclink)
                        .where(desclink.CHILD.eq(descid))
                        .fetch();

                if (results.isNotEmpty())
                {

                    // get the portno
                    Result<Record1<UInteger>> resultsPd = dsliv.select(portdesc.PORTNO)
                            .from(portdesc)
                            .where(portdesc.DESCID.eq(descid))
                            .fetch();
                    // The port number of descid defaults to "0" when portdesc has no row. The
                    // UInteger value is turned into text by string concatenation.
                    String uportno = "0";
                    if (resultsPd != null && resultsPd.isNotEmpty())
                    {

                        uportno = "" + resultsPd.get(0).value1();
                    }

                    // Only the first parent row is used. That parent's children are then scanned
                    // for one whose descriptor type literal is "If" and that has an address in
                    // ifdesc.
                    int parent = results.get(0).value1();

                    // get the parent's child
                    Result<Record1<Integer>> results2 = dsliv.select(desclink.CHILD)
                            .from(desclink)
                            .where(desclink.PARENT.eq(parent))
                            .fetch();

                    // find the one that is correct IfXXX type
                    for (Record1<Integer> child : results2)
                    {

                        int childOfParent = child.component1();

                        // check if child of this parent is the correct type
                        Result<Record2<DescriptorDesctype, Integer>> results3 = dsliv.select(descriptor.DESCTYPE, descriptor.DESCID)
                                .from(descriptor)
                                .where(descriptor.DESCID.eq(childOfParent))
                                .fetch();

                        if (results3.isNotEmpty())
                        {
                            DescriptorDesctype iftype = results3.get(0).value1();

                            if (iftype.getLiteral().equals("If"))
                            {
                                int ifDescid = results3.get(0).value2();

                                Result<Record1<String>> resultsIp = dsliv.select(ifdesc.IPADDRESS)
                                        .from(ifdesc)
                                        .where(ifdesc.DESCID.eq(ifDescid))
                                        .fetch();

                                if (resultsIp != null && resultsIp.isNotEmpty())
                                {

                                    ip = resultsIp.get(0).value1();

                                    // Example: port 7 and RECV from 40 to 50 give the address
                                    // padded to 16 characters, then "port   7  RECV  threshold
                                    // changed from 40 to 50". %.0f prints the doubles as whole
                                    // numbers.
                                    description = String.format("%-16s port %3s  %s  threshold changed from %.0f to %.0f", ip, uportno, type, from, to);
                                    // The first matching sibling that has an address decides the
                                    // description; later children are not examined.
                                    break; // found port so quit
                                }
                            }
                        }

                    }
                }

            }
            else
            {
            
                // Used when the caller already knows the address, for example "IP <address> XMIT
                // threshold changed from 40 to 50".
                description = String.format("IP %s %s threshold changed from %.0f to %.0f",ip,type,from,to);
            }

        }
        catch(Exception e)
        {
            logger.error("getDescriptionForThresholdChange Exception " + e.getMessage());
        }

        return description;
    }
                    
         
    
    
    /**
     * Serializes entries as "threshid,type,setting" joined by ";", the exact text both sides hash
     * with SHA-1. For example, [(12,2,50),(13,3,40)] gives "12,2,50;13,3,40", and an empty list
     * gives an empty string.
     */
    public static String convertThresholdSetDataToString(ArrayList<ThresholdSetData> setList, Logger logger)
    {
        // make a string from the object
        
        StringBuilder sb = new StringBuilder();
        for (ThresholdSetData data : setList)
        {
            sb.append(data.getThreshid());
            sb.append(",");
            sb.append(data.getThreshType());
            sb.append(",");
            sb.append(data.getNewSetting());
            sb.append(";");
        }
        // The trailing ";" is removed only when at least one entry was appended, so an empty list
        // cannot cause an index error.
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length()-1); // delete last semicolon separator
        return sb.toString();
    }
    
    
    /**
     * Sender-side counterpart of convertStringToThresholdSetData. The input should come from
     * convertThresholdSetDataToString, because the receiver recomputes the digest from parsed
     * values and must arrive at identical text.
     */
    public static String appendSha1ToThresholdSet( String thresholdString) throws UnsupportedEncodingException, NoSuchAlgorithmException {

        // compute the SHA-1 digest of the threshold string and append it as a "-1,<digest>,-1" entry
        String sha1 =  SHAHelper.SHA1(thresholdString);

        // For "12,2,50" the result is "12,2,50;-1,<digest>,-1". The -1 in the first and third
        // fields is what the parser recognizes as the signature entry.
        String set = String.format("%s;-1,%s,-1",thresholdString,sha1);

        return set;
    }


    /**
     * Parses and verifies a signed list, returning the entries only when a signature entry was
     * present and matched, and null otherwise. Malformed input is not caught here: an entry with
     * fewer than three comma fields throws ArrayIndexOutOfBoundsException, and a non-numeric field
     * throws NumberFormatException.
     */
    public static ArrayList<ThresholdSetData> convertStringToThresholdSetData (String encodedData, Logger logger) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        ArrayList<ThresholdSetData> recommendedChangeList = new ArrayList<ThresholdSetData>();

        String sha1Signature = "";
        boolean foundSha1 = false;
        boolean sha1Good = false;
        boolean debug = false;
        // An empty input splits into one empty entry, which then fails when data[1] is read.
        String[] setData = encodedData.split(";");

        if (debug)
            logger.debug("convertStringToThresholdSetData: size of data " + setData.length);

        for (int i = 0; i < setData.length; i++)
        {
            String sChangeData = setData[i];

            if (debug)
                logger.debug("convertStringToThresholdSetData: data " + sChangeData);

            // split into threshid, type and recommended settings
            String[] data = sChangeData.split(",");
            // The wire order is threshid, type, setting. The setters below are called in a
            // different order but map the same fields.
            String threshid = data[0];
            String type = data[1];
            String recommended = data[2];

            // Any threshid other than "-1" is a data entry. "-1" with "-1" as the third field is
            // the signature, whose digest sits in the middle field. A "-1" entry with any other
            // third field is dropped and is not part of the hashed text.
            if (!threshid.equals("-1"))
            {
                ThresholdSetData tsData = new ThresholdSetData();

                tsData.setThreshid(Integer.parseInt(threshid));
                tsData.setNewSetting(Integer.parseInt(recommended));
                tsData.setThreshType(Integer.parseInt(type));
                recommendedChangeList.add(tsData);
            }
            else
            {
                if (recommended.equals("-1"))
                {
                    if (debug)
                        logger.debug("convertStringToThresholdSetData: found id = -1, recommended = -1 "+ sChangeData);
                    sha1Signature = type;
                    // If several signature entries appear, the last one is used for the
                    // comparison.
                    foundSha1 = true;
                }
                else
                {
                    if (debug)
                        logger.debug("convertStringToThresholdSetData: found id = -1, recommended != -1 "+ sChangeData);
                }
            }
        }


        // Compute the signature on incoming data and compare with passed in ID = -1 data
        if (foundSha1)
        {
            // The digest is checked against text rebuilt from the parsed integers, not the
            // received text, so the sender must format values the same way. For example,
            // "012,2,50" parses to 12 and rebuilds as "12,2,50", and the signature no longer
            // matches.
            String dataAsString = convertThresholdSetDataToString(recommendedChangeList, logger);

            if (debug)
                logger.debug("convertStringToThresholdSetData: String for md5 "+ dataAsString);

            String newSha1 = SHAHelper.SHA1(dataAsString);

            if (newSha1.equals(sha1Signature))
                sha1Good = true;
            else
                logger.debug("md5  in " + sha1Signature + " not equal to calculated "+newSha1);
        }
        else
        {
            // With no signature entry, sha1Good stays false and the method returns null, even if
            // the data entries parsed correctly.
            logger.warn("convertStringToThresholdSetData: md5 not found");
        }



        if (sha1Good)
            return recommendedChangeList;
        else
            return null;
    }
            

     
    
    
    /**
     *  Returns the threshold samples as json (ThresholdSampleInfo with a list of descid, sampleno, v1, v2).
     *   
     * @param first first sample number
     * @param lessThanSample samples below this number are returned
     * @param type threshold tpl
     * @param logger
     * @return json of the sample info
     */
    public static String getThresholdSamples(String first, String lessThanSample, String type, Logger logger)
    {  
        ThresholdSampleInfo sampleInfo = new ThresholdSampleInfo();
        StringBuilder sb = new StringBuilder();
        
        // The context is closed when the block ends. There is no catch, so SQL or cast errors
        // propagate to the caller, which in doGet turns them into an error response.
        try(DSLContext dsl = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL);)
        {
            ArrayList<ThresholdSampleData> sampleList = sampleInfo.getSampleData();
            String query = getThresholdQuery();    
            
            // The three strings bind, in order, to the placeholders for the first sample, the
            // exclusive upper bound and the tpl value, so no value is concatenated into the SQL
            // text.
            Result<Record> results = dsl.fetch(query, first, lessThanSample, type);
            if (results != null) 
            {
              for (Record record : results)   
                  {
                      ThresholdSampleData data = new ThresholdSampleData();
                      // Columns are read by position, in the SELECT order: parent descid,
                      // sampleno, v1, v2. v1 and v2 go through Number, so any numeric column type
                      // becomes a float.
                      data.setDescid((Integer)record.getValue(0));
                      data.setSampleno((Integer)record.getValue(1));
                      data.setV1(((Number)record.getValue(2)).floatValue());
                      data.setV2(((Number)record.getValue(3)).floatValue());
                      
                      sampleList.add(data);
                  }
                  
            }
           
        }

        // sampleInfo is serialized whether or not any rows were found.
        Gson gson = new Gson();
        return gson.toJson(sampleInfo);
    }
    
    
    // parameters, in order: first sample, sample upper bound (exclusive), tpl
    private static String getThresholdQuery()
    {
        StringBuilder sb = new StringBuilder();

        // The descid returned is the parent from desclink, not the threshold's own descriptor. The
        // devicedesc join keeps only rows whose parent appears there, and the result is ordered by
        // descid, then sampleno.
        sb.append("SELECT c.Parent as descid, s.sampleno, s.v1, s.v2 ");
        sb.append("from adjthr as a ");
        sb.append("LEFT JOIN threshold as t ON t.threshid = a.threshid ");
        sb.append("JOIN adjthrsample as s ON s.threshid=a.threshid ");
        sb.append("JOIN desclink as c on t.descid=c.child ");        
        sb.append("join devicedesc as d on d.descid=c.parent ");

        // The bounds form a half-open range: with 100 and 150, sampleno 100 is included and 150 is
        // excluded.
        sb.append("where (s.sampleno >= ");
        sb.append("?");
        sb.append(" and s.sampleno < ");
        sb.append("?");
        sb.append(") and a.tpl = ");
        sb.append("?");
        sb.append(" order by descid, s.sampleno; ");

        
        
        return sb.toString();
       
    }
    

}
