/*
 * Answers GET requests for connection and disconnection reports on several servlet paths, reading
 * the event database through jOOQ, and rejects POST with a 405 JSON error. doGet may drop a
 * request that repeats too soon after the last accepted one, then chooses a branch by servlet path
 * and opens a pooled DSLContext that it hands to a static helper. Each helper returns either a
 * finished JSON string, which is written as is, or an ErrorInfoIv whose error text carries the
 * payload and which Gson then serializes. The lastTime field is shared by every request on the
 * servlet instance. The class-filtered event helpers at the end build the same OR condition from a
 * comma-separated class list.
 */
package com.torrodor.dsbsvr.servlets;

import com.google.gson.Gson;
import com.torrodor.dsbsvr.Constants;
import com.torrodor.dsbsvr.helper.ConnectionHelper;
import com.torrodor.dsbsvr.intravue.IntravueUtil;
import com.torrodor.dsbsvr.model.DisconnectionByDayData;
import com.torrodor.dsbsvr.model.DisconnectionsByDayInfo;
import com.torrodor.dsbsvr.server.DashboardServer;
import com.torrodor.dsbsvr.utility.ServletUtil;
import com.torrodor.dsbsvr.utility.WbcUtilities;
import com.torrodor.ivdashboard.shared.model.ConnectionHistoryDTO;
import com.torrodor.ivdashboard.shared.model.ConnectionHistoryData;
import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;
import com.torrodor.ivdbanalyze.NhmLog;
import com.torrodor.jooq.intravue_generated.enums.DescriptorDesctype;
import com.torrodor.jooq.intravue_generated.tables.Desclink;
import com.torrodor.jooq.intravue_generated.tables.Descriptor;
import com.torrodor.jooq.intravue_generated.tables.Devicedesc;
import com.torrodor.jooq.intravue_generated.tables.Event;
import com.torrodor.jooq.intravue_generated.tables.Ifdesc;
import com.torrodor.jooq.intravue_generated.tables.Network;
import com.torrodor.jooq.intravue_generated.tables.records.EventRecord;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record1;
import org.jooq.Record2;
import org.jooq.Record3;
import org.jooq.Result;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.types.UInteger;

public class ConnectionsServlet extends HttpServlet {
    /**
     * Time in milliseconds of the last request that passed the duplicate check; it is the
     * reference both for the gap test and for the elapsed time in the closing debug log.
     */
    private long lastTime = 0L;
    /**
     * Turns on the request-parameter and response debug logging in doGet.
     */
    boolean debug = false;
    /**
     * When true, doGet asks WbcUtilities.proceedWithRequest whether enough time has passed since
     * lastTime; at its default of false the check is skipped and every request is served.
     */
    boolean stopDuplicates = false;

    /**
     * Sets status 405 before writing the JSON body, so the client gets the error code along with
     * an ErrorInfoIv that explains it.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Logger logger = DashboardServer.getAppLogger();
        logger.error("ConnectionsServlet doPost not handled.");
        ErrorInfoIv returnInfo = new ErrorInfoIv();
        response.setStatus(405);
        returnInfo.makeError();
        returnInfo.setErrorText("Request ignored. doPost not handled");
        PrintWriter writer = response.getWriter();
        Gson gson = new Gson();
        String errorData = gson.toJson(returnInfo);
        writer.println(errorData);
    }

    /**
     * Each path branch either fills jsonData and sets gotStringData, or leaves its result in
     * returnInfo; the shared tail picks one of these, and ServletUtil.shouldEncrypt decides from
     * the path whether the output is encrypted.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Logger logger = DashboardServer.getAppLogger();
        ErrorInfoIv returnInfo = new ErrorInfoIv();
        String jsonData = "";
        boolean gotStringData = false;

        try {
            long thisTime = System.currentTimeMillis();
            // A refused request gets status 202 and leaves lastTime unchanged, so the gap is
            // always measured from the last accepted request; for example lastTime 1000 and
            // thisTime 1300 reports "300 msecs ago".
            if(stopDuplicates && !WbcUtilities.proceedWithRequest(getClass().getName(),
                    request.getServletPath(),Constants.MINIMUM_REQUEST_DIFF, lastTime, thisTime, logger)) {
                response.setStatus(202);
                returnInfo.makeError();
                returnInfo.setErrorText("Request ignored. Duplicate handled " + (thisTime - lastTime) + " msecs ago");
                PrintWriter writer = response.getWriter();
                Gson gson = new Gson();
                String errorData = gson.toJson(returnInfo);
                writer.println(errorData);
                return;
            }

            // Updated only after the duplicate check passes, so refused requests never push the
            // window forward.
            lastTime = thisTime;
            if (debug)
                logger.debug(String.format("ConnectionsServlet.doGet Request %s", ServletUtil.getRequestParameters(request, false)));

            String path = request.getServletPath();
            if (path.equals("/disconnectedStatisticReport")) {

                // The try-with-resources closes the DSLContext when the branch ends; a query
                // failure is caught here, leaving gotStringData false so the error in returnInfo
                // is serialized instead.
                try (DSLContext dsl = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL)) {
                    jsonData = getDisconnectedData(dsl, logger);
                    gotStringData = true;
                } catch (Exception ex) {
                    returnInfo.makeErrorWithMessage("disconnectedStatisticReport: Exception " + ex.getMessage());
                }
            } else if (path.equals("/connectionReport")) {
                // nwlist is a comma-separated list parsed with Integer.decode, which also accepts
                // hex with a 0x prefix and octal with a leading 0, so "3,0x10" becomes [3, 16]; a
                // non-number throws outside the inner try and is handled by the outer catch.
                String test = request.getParameter("nwlist");
                ArrayList<Integer> nwList = new ArrayList<>();
                if (test != null && !test.isEmpty()) {
                    String[] data = test.split(",");
                    for (int i = 0; i < data.length; i++)
                        nwList.add(Integer.decode(data[i]));
                } else {
                    // With no nwlist the helper receives a single 0 in its place.
                    nwList.add(0);
                }
                try (DSLContext dsl = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL);) {
                    jsonData = ConnectionHelper.getConnectionDataJooq(dsl, nwList, logger);
                    gotStringData = true;
                } catch (Exception ex) {
                    returnInfo.makeErrorWithMessage("getConnectionDataJooq: Exception " + ex.getMessage());
                }
            } else if (path.equals("/connectionHistory")) {
                // Every missing parameter is added to one message before any query runs, so a
                // request lacking start and idlist gets "missing parameter start missing parameter
                // idlist ".
                String test;
                StringBuilder sb = new StringBuilder();
                String start = request.getParameter("start");
                if (start == null || start.isEmpty())
                    sb.append("missing parameter start ");
                String end = request.getParameter("end");
                if (end == null || end.isEmpty())
                    sb.append("missing parameter end ");
                // Joins are fetched unless the parameter is exactly "false"; any other value, or
                // none, keeps them on.
                boolean bGetJoins = true;
                test = request.getParameter("joins");
                if (test != null && !test.isEmpty()) {
                    if (test.equals("false"))
                        bGetJoins = false;
                }
                test = request.getParameter("idlist");
                if (test == null || test.isEmpty())
                    sb.append("missing parameter idlist ");
                if (sb.length() > 0) {
                    returnInfo.setResult("error");
                    returnInfo.setErrorText(sb.toString());
                } else {
                    ArrayList<String> devicelist = new ArrayList<>();
                    // The ids stay strings here; getConnectionEvents passes them to the query as
                    // they are.
                    String[] data = test.split(",");
                    for (int i = 0; i < data.length; i++) {
                        devicelist.add(data[i]);
                    }
                    try (DSLContext dsl = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL);) {
                        // returnInfo is replaced by the helper's result, whose error text holds
                        // the JSON history payload.
                        returnInfo = getConnectionEvents(dsl, start, end, devicelist, bGetJoins);
                    } catch (Exception ex) {
                        returnInfo.makeErrorWithMessage("getUpDownData Exception " + ex.getMessage());
                    }
                }
            } else if (path.equals("/updowndata")) {
                // An absent or empty idlist is rejected here, before any connection is opened.
                String idlist = request.getParameter("idlist");
                if (idlist != null && !idlist.isEmpty()) {
                    try (DSLContext dsl = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL);) {
                        // The server properties are passed so the helper can read its own debug
                        // switch.
                        returnInfo = getUpDownDataUsingParent(dsl, DashboardServer.getSvrProperties(), idlist, logger);
                    } catch (Exception ex) {
                        returnInfo.makeErrorWithMessage("getUpDownData Exception " + ex.getMessage());
                    }
                } else {
                    returnInfo.setResult("error");
                    returnInfo.setErrorText("missing idlist ");
                }
            } else if (path.equals("/getJoinData")) {
                // known path; answered with the default info
            } else {
                // Any other servlet path gets an error naming the path.
                returnInfo.setResult("error");
                returnInfo.setErrorText("unknown request " + path);
            }
            // A branch that produced a ready JSON string bypasses the ErrorInfoIv serialization.
            String out;
            if (gotStringData)
                out = jsonData;
            else {
                Gson gson = new Gson();
                out = gson.toJson(returnInfo);
            }
            ServletUtil.writeResponse(response, out, ServletUtil.shouldEncrypt(path));
        } catch (Exception ex) {
            // Catches anything the branches did not handle themselves, such as a malformed nwlist
            // number, and still sends a JSON error with the exception class and message.
            logger.error(WbcUtilities.getExceptionStackLines("doGet", ex, 15));
            returnInfo.setResult("error");
            returnInfo.setErrorText("ConnectionsServlet Exception: " + ex.getClass() + "   " + ex.getMessage());
            ex.printStackTrace();
            // The path is read from the request again because the local path variable is out of
            // scope in this catch.
            ServletUtil.writeResponse(response, new Gson().toJson(returnInfo), ServletUtil.shouldEncrypt(request.getServletPath()));
        }
        // The elapsed figure is the time since lastTime, which this request set when it passed the
        // duplicate check.
        if (debug)
            logger.debug("ConnectionsServlet doGet end " + returnInfo.toString() + "  (" + (System.currentTimeMillis() - lastTime) + ")");
    }

    /**
     * Builds the disconnections-by-day report and returns it as a JSON string; errors are recorded
     * in the report's own ErrorInfoIv rather than thrown.
     */
    public static String getDisconnectedData(DSLContext dsliv, Logger logger) {
        DisconnectionsByDayInfo info;
        info = new DisconnectionsByDayInfo();
        ErrorInfoIv errorInfo = info.getErrorInfo();

        Gson gson = new Gson();

        long lastSample = IntravueUtil.getLastSampleno(dsliv, logger);
        // The sample number is multiplied by 60000 as a count of minutes to give epoch
        // milliseconds, so 2 samples give 120000 ms.
        long lastPing = lastSample * 60000;

        getDisconnections(dsliv, info, lastPing, logger);
        return gson.toJson(info);
    }

    /**
     * Counts class 103 events whose description contains "dis" per descid and per day over the
     * seven whole days before midnight of the last ping's day, skips descids that no longer appear
     * as a desclink parent, stores each descid's weekly sum, then fills in device and network
     * names. Each phase catches its own errors, so a failure in counting still leaves totals and
     * names computed for whatever was collected.
     */
    private static void getDisconnections(DSLContext dsliv, DisconnectionsByDayInfo info, long lastPing, Logger logger) {
        boolean debug = false;
        if(debug)
            logger.debug("getDisconnections DEBUG ACTIVE 1");
        int totalEvents = 0;
        // maxDays fixes the number of dates, the day slots and the position of the weekly sum at
        // index maxDays, so each dayTotals list must already hold maxDays + 1 entries.
        int maxDays = 7;

        Desclink desclink = Desclink.DESCLINK;
        Devicedesc devicedesc = Devicedesc.DEVICEDESC;
        Network network = Network.NETWORK;
        Descriptor descriptor = Descriptor.DESCRIPTOR;

        try {
            Timestamp tsLast = new Timestamp(lastPing);
            int hours = tsLast.getHours();
            LocalDateTime ldt = tsLast.toLocalDateTime();
            // Truncates to midnight of the last ping's day; a last ping at 14:35 gives an end of
            // 00:00 that day and a start 168 hours earlier, so events after that midnight are
            // outside the report.
            LocalDateTime lastDtHour = LocalDateTime.of(ldt.getYear(), ldt.getMonth(), ldt.getDayOfMonth(), 0, 0);
            LocalDateTime startDt = lastDtHour.minusHours(maxDays * 24);


            Timestamp start = Timestamp.valueOf(startDt);
            Timestamp end = Timestamp.valueOf(lastDtHour);

            ArrayList<Date> dates = info.getDates();
            // One Date per day start, oldest first; the int product stays in range for these seven
            // days, reaching at most 518,400,000 ms.
            for(int i = 0; i < maxDays; i++) {
                dates.add(new Date(start.getTime() + i * 24 * 3600 * 1000));
            }

            StringBuilder sb = new StringBuilder();
            Event event = Event.EVENT;

            // Both bounds are exclusive, and rows come newest event id first.
            Result<Record3<Integer, String, Timestamp>> eresults = dsliv.select(event.DESCID, event.IPADDRESS, event.OCCURRED)
                    .from(event)
                    .where(event.CLASS.eq(103).
                            and(event.DESCRIPTION.like("%dis%")).
                            and(event.OCCURRED.gt(start)).
                            and(event.OCCURRED.lt(end)))
                    .orderBy(event.EVENTID.desc())
                    .fetch();

            HashMap<Integer, DisconnectionByDayData> disconnectionByDayDataHashMap = info.getDisconnectionByDayDataHashMap();

            if (eresults.isNotEmpty()) {
                for (Record3<Integer, String, Timestamp> result : eresults) {
                    DisconnectionByDayData data;

                    int descid = result.value1();
                    String ipaddress = result.value2();
                    Timestamp occurred = result.value3();

                    Result<Record1<Integer>> cresult;
                    // Only whether the descid still appears as a parent matters, so one row is
                    // enough.
                    cresult = dsliv.select(desclink.PARENT)
                            .from(desclink)
                            .where(desclink.PARENT.eq(descid))
                            .limit(1)
                            .fetch();
                    if(cresult.isEmpty()) {  // descid no longer exists
                        if(debug)
                            logger.warn("Descid does not exist, device delected. ip " + ipaddress + " descid " + descid);
                        continue;
                    }

                    // The first event seen for a descid creates its entry and records its IP;
                    // later events only add to its counts.
                    if (disconnectionByDayDataHashMap.containsKey(descid))
                        data = disconnectionByDayDataHashMap.get(descid);
                    else {
                        data = new DisconnectionByDayData();
                        data.setDescid(descid);
                        data.setIp(ipaddress);
                        disconnectionByDayDataHashMap.put(descid, data);
                    }

                    LocalDateTime ldtOccurred = occurred.toLocalDateTime();
                    // daysAgo is whole days between the event and the end; an event 30 hours
                    // before the end gives 108000 s, daysAgo 1, slot 5, while one an hour before
                    // the end gives daysAgo 0 and the last slot 6.
                    long seconds = Duration.between(ldtOccurred, lastDtHour).getSeconds();
                    int daysAgo = (int)(seconds / 86400);
                    int index = maxDays - daysAgo - 1;
                    // Logs the occurrence time when the computed slot falls before the first day.
                    if(index < 0)
                        logger.debug(ldtOccurred.toString());
                    int previous = data.getDayTotals().get(index);
                    data.getDayTotals().set(index, previous + 1);
                    totalEvents++;
                }
            }
        } catch (Exception ex) {
            // Marks the report as failed with the exception text; the summing and naming steps
            // below still run.
            logger.error(WbcUtilities.getExceptionStackLines(ex, 15));
            info.getErrorInfo().setResult("error");
            info.getErrorInfo().setErrorText("getDisconnections Exception " + ex.toString());
            ex.printStackTrace();
        }

        // store the sum of the days in the last value of each day total
        for (Map.Entry<Integer, DisconnectionByDayData> entry : info.getDisconnectionByDayDataHashMap().entrySet()) {
            DisconnectionByDayData v = entry.getValue();
            ArrayList<Integer> values = v.getDayTotals();
            int total = 0;
            for(int i = 0; i < maxDays; i++)
                total += values.get(i);
            // The sum goes into the extra slot after the days, so totals [0,2,0,1,0,0,3] get 6 at
            // index 7.
            values.set(maxDays, total);
        }
        // get names and network
        try {
            StringBuilder sb = new StringBuilder();

            for (Map.Entry<Integer, DisconnectionByDayData> entry : info.getDisconnectionByDayDataHashMap().entrySet()) {
                DisconnectionByDayData data = entry.getValue();

                // Joins network, descriptor and devicedesc on the descid and the descriptor's
                // network id; only the first row is used.
                Result<Record2<String, String>> nameresult = dsliv.select(devicedesc.NAME, network.NAME)
                        .from(network, descriptor, devicedesc)
                        .where(devicedesc.DESCID.eq(data.getDescid()))
                        .and(descriptor.DESCID.eq(data.getDescid()))
                        .and(descriptor.NETWORKID.eq(network.NETWORKID))
                        .fetch();
                if(nameresult.isNotEmpty()) {
                    // at least one result
                    data.setName(nameresult.get(0).value1());
                    data.setNetwork(nameresult.get(0).value2());
                } else {
                    // A descid with no matching rows still stays in the report, with a placeholder
                    // name and an empty network.
                    data.setName("not found. deleted? descid " + data.getDescid());
                    data.setNetwork("");
                    logger.warn("getDisconnections: descid not found " + data.getDescid() + " ip " + data.getIp());
                }
            }
        } catch (Exception ex) {
            logger.error(WbcUtilities.getExceptionStackLines(ex, 15));
            info.getErrorInfo().setResult("error");
            info.getErrorInfo().setErrorText("getDisconnections Exception " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Converts the 12-character start and end times, reads class 103 events for the given devices
     * in that range ordered by device then time, marks each as up or down, optionally adds each
     * device's join time from class 4 or 6 events, and returns the whole history as JSON in the
     * error text.
     */
    public static ErrorInfoIv getConnectionEvents(DSLContext dslIv, String starttime, String endtime, ArrayList<String> idlist, boolean bGetJoins) {
        ErrorInfoIv errorInfoIv = new ErrorInfoIv();

        String startOccurred = convertStringToOccurred(starttime);
        String endOccurred = convertStringToOccurred(endtime);
        // The converter returns an empty string for any input that is not exactly 12 characters
        // long.
        if(startOccurred.equals("") || endOccurred.equals("")) {
            errorInfoIv.makeErrorWithMessage("getConnectionEvents: invalid start or end time, must be 12 digits");
            return errorInfoIv;
        }

        // Timestamp.valueOf throws IllegalArgumentException for a right-length string with
        // non-numeric parts; that happens outside this try, so it reaches the caller, whose own
        // catch handles it.
        Timestamp startTs = Timestamp.valueOf(startOccurred);
        Timestamp endTs = Timestamp.valueOf(endOccurred);
        try {
            ConnectionHistoryDTO dto = new ConnectionHistoryDTO();

            ArrayList<ConnectionHistoryData> list = dto.getConnectionsList();

            Event event = Event.EVENT;

            // SQL BETWEEN includes both endpoints, unlike the exclusive bounds used in
            // getDisconnections.
            Result<Record3<Integer, Timestamp, String>> result = dslIv.select(event.DESCID, event.OCCURRED, event.DESCRIPTION)
                    .from(event)
                    .where(event.DESCID.in(idlist))
                    .and(event.OCCURRED.between(startTs, endTs))
                    .and(event.CLASS.eq(103))
                    .orderBy(event.DESCID.asc(), event.OCCURRED.asc())
                    .fetch();

            result.forEach(response -> {
                ConnectionHistoryData data = new ConnectionHistoryData();
                data.setDeviceid(response.value1());
                Timestamp ts = response.value2();
                data.setOccurred(ts.getTime());
                // A description containing "disc" is recorded as down (0); any other class 103
                // description counts as up (1).
                if (response.value3().contains("disc"))
                    data.setUpdown(0);
                else
                    data.setUpdown(1);

                list.add(data);
            });

            if(bGetJoins) {
                // Join events are read without the time range, so a device's join time may fall
                // outside the requested window.
                Result<Record2<Integer, Timestamp>> joinResult = dslIv.select(event.DESCID, event.OCCURRED)
                        .from(event)
                        .where(event.DESCID.in(idlist))
                        .and(event.CLASS.eq(4).or(event.CLASS.eq(6)))
                        .fetch();

                HashMap<Integer, Long> joinMap = dto.getJoinMap();

                joinResult.forEach(response -> {
                    Timestamp ts = response.value2();
                    // A device with several join rows keeps the time of whichever row comes last
                    // in the fetched order.
                    joinMap.put(response.value1(), ts.getTime());
                });
            }
            Gson gson = new Gson();
            // On success the result status stays at ErrorInfoIv's default and the payload travels
            // as the error text.
            errorInfoIv.setErrorText(gson.toJson(dto));

        } catch (Exception e) {
            errorInfoIv.makeErrorWithMessage("getConnectionEvents: Exception " + e.getMessage());
        }
        return errorInfoIv;
    }

    /**
     * Reformats a 12-character yyyyMMddHHmm string into the form Timestamp.valueOf parses, so
     * "AAAABBCCDDEE" becomes "AAAA-BB-CC DD:EE:00"; only the length is checked, and any other
     * length returns an empty string.
     */
    protected static String convertStringToOccurred(String starttime) {
        StringBuilder sb = new StringBuilder();
        if (starttime.length() != 12)
            return sb.toString();
        sb.append(starttime.substring(0, 4));
        sb.append("-");
        sb.append(starttime.substring(4, 6));
        sb.append("-");
        sb.append(starttime.substring(6, 8));
        sb.append(" ");
        sb.append(starttime.substring(8, 10));
        sb.append(":");
        sb.append(starttime.substring(10, 12));
        sb.append(":00");
        return sb.toString();
    }

    /**
     * For each comma-separated id, takes the connection state from the newest class 103, 6 or 4
     * event, checks it against the ping time of the first interface-type child descriptor, logs
     * any mismatch and reports the corrected state. The result is "id,conn,time" entries joined by
     * semicolons in the error text.
     */
    public static ErrorInfoIv getUpDownDataUsingParent(DSLContext dsl, Properties svrProps, String parentIdString, Logger logger) {
        ErrorInfoIv errorInfoIv = new ErrorInfoIv();
        boolean debug = false;

        String prop = "upDownTime.debug";
        // Debug logging is enabled by the upDownTime.debug property matching "true" in any letter
        // case.
        String sDebug = svrProps.getProperty(prop, "false");
        if (sDebug.toLowerCase().equals("true"))
            debug = true;

        ArrayList<Integer> parentIdList = new ArrayList<>();
        try {
            // An empty string is rejected here as well, for callers other than doGet.
            if (parentIdString.isEmpty()) {
                errorInfoIv.makeErrorWithMessage("Empty list of device ids");
                return errorInfoIv;
            }

            int idsize = parentIdString.length();
            if (debug)
                logger.debug("[" + parentIdString + "]");
            if (debug)
                logger.debug("getUpDownDataUsingParent idlist size: " + idsize);

            String[] rawids = parentIdString.split(",");
            if (debug)
                logger.debug("getUpDownDataUsingParent: rawids size " + rawids.length);

            for (int i = 0; i < rawids.length; i++) {
                if (debug)
                    logger.debug("rawids[" + i + "]: [" + rawids[i] + "]");
                String sid = rawids[i];
                // parseInt is strict decimal, so an entry like " 5" with a space fails and the
                // whole call returns an error without processing any ids.
                int childid = Integer.parseInt(sid);
                if (debug)
                    logger.debug("getUpDownDataUsingParent sid " + sid + " childid " + childid);
                parentIdList.add(childid);
            }
        } catch (Exception e) {
            String msg = "getUpDownDataUsingParent: Exception 3 " + e.getMessage();
            errorInfoIv.makeErrorWithMessage(msg);
            String ex = WbcUtilities.getExceptionStackLines(msg, e, 15);
            logger.error(ex);
            return errorInfoIv;
        }

        long start = System.currentTimeMillis();

        StringBuilder sb = new StringBuilder();

        Ifdesc ifdesc = Ifdesc.IFDESC;
        Desclink desclink = Desclink.DESCLINK;
        Descriptor descriptor = Descriptor.DESCRIPTOR;


        try {
            Event event = Event.EVENT;
            for (int parentId : parentIdList) {
                // A device with no matching event, or whose latest description contains neither
                // "join" nor "disc", is treated as connected.
                int conn = 1;

                // A zero timestamp means no time is known from that source.
                Timestamp tsEvent = new Timestamp(0L);
                Timestamp tsIfdesc = new Timestamp(0L);

                // Only the newest connection-related event by event id decides the recorded state.
                Result<Record3<Timestamp, String, Integer>> results2 = dsl.select(event.OCCURRED, event.DESCRIPTION, event.DESCID)
                        .from(event)
                        .where(event.DESCID.eq(parentId))
                        .and(event.CLASS.eq(103).or(event.CLASS.eq(6).or(event.CLASS.eq(4))))
                        .orderBy(event.EVENTID.desc())
                        .limit(1)
                        .fetch();
                if (results2.isNotEmpty()) {
                    Record3<Timestamp, String, Integer> data = results2.get(0);
                    String description = data.value2();
                    // "join" is checked before "disc", so a description containing both counts as
                    // connected.
                    if (description.contains("join")) {
                        conn = 1;
                    } else if (description.contains("disc")) {
                        conn = 0;
                    }
                    tsEvent = data.value1();
                }

                Result<Record1<Integer>> childResult;
                int childid = 0;
                // The child must be a descriptor of type If linked under this parent; one is
                // enough.
                childResult = dsl.select(desclink.CHILD).from(desclink, descriptor)
                        .where(desclink.PARENT.eq(parentId))
                        .and(desclink.CHILD.eq(descriptor.DESCID).and(descriptor.DESCTYPE.eq(DescriptorDesctype.If)))
                        .limit(1)
                        .fetch();
                if (childResult.isNotEmpty()) {
                    childid = childResult.get(0).value1();
                    Result<Record2<UInteger, String>> results = dsl.select(ifdesc.PINGTIME, ifdesc.IPADDRESS)
                            .from(ifdesc)
                            .where(ifdesc.DESCID.eq(childid))
                            .fetch();
                    boolean ifdescConnected;
                    if (results.isNotEmpty()) {
                        UInteger ul = results.get(0).value1();
                        // A ping time of 0 counts as connected; a nonzero value counts as
                        // disconnected and is also used as the disconnection time below.
                        ifdescConnected = (ul.longValue() == 0);
                        String ip = results.get(0).value2();

                        boolean error = false;
                        String description = "";
                        if (ifdescConnected) {
                            // Connected per ifdesc but down per events gives conn 1 stamped with
                            // the current time; disconnected per ifdesc but up per events gives
                            // conn 0 stamped with the ping time value.
                            if (conn == 0) {
                                // ifdesc is up but our records show down
                                error = true;
                                description = "Device " + ip + " reconnected (lost event)";
                                conn = 1;
                                tsIfdesc = new Timestamp(System.currentTimeMillis());
                            }
                        } else {
                            if (conn == 1) {
                                // ifdesc is down but our records show up
                                error = true;
                                description = "Device " + ip + " disconnected (lost event)";
                                conn = 0;
                                tsIfdesc = new Timestamp(ul.longValue());
                            }
                        }

                        if (error) {
                            // only log the mismatch; adding the missed event to Intravue is switched off
                            boolean logonly = true;

                            if (logonly)
                                logger.info("Events connection state not equal to ifdesc data. not updating Intravue. event for id " + parentId + "  " + description);
                            else {
                                ErrorInfoIv errorInfoIv2 = WbcUtilities.addEventToIntravueJOOQ(dsl, parentId, new Timestamp(System.currentTimeMillis()), ip, description, 2, 103, logger);
                                if (!errorInfoIv2.isOK()) {
                                    logger.warn("Error adding connection event " + errorInfoIv.getErrorText());
                                    logger.warn("Error connection threshold change event, " + errorInfoIv.getErrorText() + ", Events connection state not equal to ifdesc data for id " + parentId + " " + description);
                                } else
                                    logger.info("Events connection state not equal to ifdesc data. New event for id " + parentId + "  " + description);
                            }
                        }
                    } else
                        logger.error("getUpDownDataUsingParent: failed to find a record in ifdesc for childid " + childid + " for parentid " + parentId, " set 'conn' to -1");


                }

                Timestamp tsFinal = tsIfdesc.getTime() > 0 ? tsIfdesc : tsEvent; // a state corrected from ifdesc has its time
                // Both times are set only when an event exists and ifdesc corrected its state; the
                // gap between them is logged for debugging.
                if (tsEvent.getTime() > 0 && tsIfdesc.getTime() > 0) {
                    String msg = "getUpDownDataUsingParent tsEvent " + tsEvent.toString() +
                            ", tsIfdesc " + tsIfdesc.toString() + " DIFF " + (tsIfdesc.getTime() - tsEvent.getTime());
                    msg = "BOTH > 0, " + msg;
                    logger.debug(msg);

                } else if (tsEvent.getTime() == 0) {
                    // no event data available, use ifdesc
                    if (tsIfdesc.getTime() > 0) {
                        if (conn == 1) {
                            conn = 0;
                            String msg = "device has event connected but ifdesc says disconnected !";
                            logger.debug(msg);
                        }
                    }
                }
                // Device 42 that is down with time 1500 yields "42,0,1500;", and the last
                // semicolon is removed after the loop; a device with no event and no correction
                // reports time 0.
                String s = String.format("%d,%d,%d", parentId, conn, tsFinal.getTime());
                sb.append(s);
                sb.append(";");
            }
            if (sb.length() > 0)
                sb.deleteCharAt(sb.length() - 1);
            errorInfoIv.setErrorText(sb.toString());
        } catch (Exception e) {
            // A query failure discards the entries built so far and returns only the error
            // message.
            String msg = "getUpDownDataUsingParent: Exception 2 " + e.getMessage();
            errorInfoIv.makeErrorWithMessage(msg);
            String ex = WbcUtilities.getExceptionStackLines(e, 15);
            logger.error(ex);
        }
        return errorInfoIv;
    }

    /**
     * Counts the events whose class is in the comma-separated list and returns the count as text;
     * the classes are parsed before the try, so a non-numeric or empty entry throws
     * NumberFormatException to the caller.
     */
    public static ErrorInfoIv getEventTotalForClass(DSLContext dsl, String events, Logger logger) {
        ErrorInfoIv errorInfoIv = new ErrorInfoIv();

        Event event = Event.EVENT;
        String[] classes = events.split(",");

        Condition condition;
        Condition classCondition;
        // The conditions are chained with OR, so "103,4" becomes CLASS = 103 OR CLASS = 4.
        classCondition = event.CLASS.eq(Integer.valueOf(classes[0]));
        if(classes.length > 1) {
            for (int i = 1; i < classes.length; i++) {
                classCondition = classCondition.or(event.CLASS.eq(Integer.valueOf(classes[i])));
            }
        }
        condition = classCondition;
        try {
            StringBuilder sb = new StringBuilder();
            // The count is read from the first column of the single result row.
            int classCount = dsl.selectCount().from(event)
                    .where(condition)
                    .fetchOne(0, int.class);
            errorInfoIv.setErrorText("" + classCount);
        } catch (Exception e) {
            errorInfoIv.makeErrorWithMessage("Invalid value for first, last, or max");
            NhmLog.error(WbcUtilities.getExceptionStackLines("getEventTotalForClass Exception ", e, 15));
        }
        return errorInfoIv;
    }

    /**
     * Pages through matching events in ascending event id, starting at firstEvent and returning at
     * most maxToGet as "eventid,descid,class,eventtime" entries separated by semicolons; the next
     * page begins at the last returned id plus one.
     */
    public static ErrorInfoIv getEventsForClass(DSLContext dsl, String eventClasses, int firstEvent, int maxToGet, Logger logger) {
        ErrorInfoIv errorInfoIv = new ErrorInfoIv();

        Event event = Event.EVENT;
        String[] classes = eventClasses.split(",");

        Condition condition;
        Condition classCondition;
        classCondition = event.CLASS.eq(Integer.valueOf(classes[0]));
        if(classes.length > 1) {
            for (int i = 1; i < classes.length; i++) {
                classCondition = classCondition.or(event.CLASS.eq(Integer.valueOf(classes[i])));
            }
        }
        condition = classCondition;
        try {
            StringBuilder sb = new StringBuilder();
            // The id bound is inclusive, so firstEvent itself is returned if it matches.
            Result<EventRecord> eventResults = dsl.selectFrom(event)
                    .where(condition)
                    .and(event.EVENTID.ge(firstEvent))
                    .orderBy(event.EVENTID.asc())
                    .limit(maxToGet)
                    .fetch();
            int count = 0;
            for (EventRecord record : eventResults) {
                sb.append(record.getEventid());
                sb.append(",");
                sb.append(record.getDescid());
                sb.append(",");
                sb.append(record.getClass_());
                sb.append(",");
                sb.append(record.getEventtime());
                sb.append(";");
                count++;
            }
            if (sb.length() > 0)
                sb.deleteCharAt(sb.length() - 1);
            errorInfoIv.setErrorText(sb.toString());
        } catch (Exception e) {
            errorInfoIv.makeErrorWithMessage("Invalid value for first, last, or max");
            NhmLog.error(WbcUtilities.getExceptionStackLines("getJoinData Exception ", e, 15));
        }
        return errorInfoIv;
    }

    /**
     * Returns the matching event with the highest event id in the same text format, or an empty
     * text when no event matches.
     */
    public static ErrorInfoIv getLastEventForClass(DSLContext dsl, String eventClasses, Logger logger) {
        ErrorInfoIv errorInfoIv = new ErrorInfoIv();

        Event event = Event.EVENT;
        String[] classes = eventClasses.split(",");

        Condition condition;
        Condition classCondition;
        classCondition = event.CLASS.eq(Integer.valueOf(classes[0]));
        if(classes.length > 1) {
            for (int i = 1; i < classes.length; i++) {
                classCondition = classCondition.or(event.CLASS.eq(Integer.valueOf(classes[i])));
            }
        }
        condition = classCondition;
        try {
            StringBuilder sb = new StringBuilder();
            Result<EventRecord> eventResults = dsl.selectFrom(event)
                    .where(condition)
                    .orderBy(event.EVENTID.desc())
                    .limit(1)
                    .fetch();
            int count = 0;
            for (EventRecord record : eventResults) {
                sb.append(record.getEventid());
                sb.append(",");
                sb.append(record.getDescid());
                sb.append(",");
                sb.append(record.getClass_());
                sb.append(",");
                sb.append(record.getEventtime());
                sb.append(";");
                count++;
            }
            if (sb.length() > 0)
                sb.deleteCharAt(sb.length() - 1);
            errorInfoIv.setErrorText(sb.toString());
        } catch (Exception e) {
            errorInfoIv.makeErrorWithMessage("Invalid value for first, last, or max");
            NhmLog.error(WbcUtilities.getExceptionStackLines("getEventsForClass Exception ", e, 15));
        }
        return errorInfoIv;
    }

    /**
     * Only delegates to HttpServlet; this servlet needs no setup beyond what its fields hold.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
}
