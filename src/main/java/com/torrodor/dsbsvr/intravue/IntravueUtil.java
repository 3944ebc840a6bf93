/*
 * Static helpers that read and update the device-monitoring database, some through jOOQ queries
 * and some through raw JDBC statements. They list networks, find sample-number and threshid
 * bounds, rename devices, fetch events and read user-defined label names. The largest path finds
 * cloaked devices: getCloakedDevices borrows a connection and runs collectCloakedDevices. That
 * builds a descid-to-IP map and passes it to updateCloakedThumbnailsAndKpis, which runs
 * validateCloakedThumbnails and then validateCloakedSetToIgnore. The map comes back as JSON.
 * Methods that edit device names or thumbnails insert a "properties changed" row into the
 * modification table after their updates.
 */
package com.torrodor.dsbsvr.intravue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrodor.dashboard2dto.browser.IntravueEventDTO;
import com.torrodor.dashboard2dto.browser.NamesDTO;
import com.torrodor.dashboard2dto.browser.WbcNamesDTO;
import com.torrodor.dsbsvr.server.DashboardServer;
import com.torrodor.dsbsvr.utility.WbcUtilities;
import com.torrodor.intravue.DeviceInfo;
import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;
import com.torrodor.ivdbanalyze.NhmLog;
import com.torrodor.jooq.intravue_generated.tables.Adjthr;
import com.torrodor.jooq.intravue_generated.tables.Adjthrsample;
import com.torrodor.jooq.intravue_generated.tables.Devicedesc;
import com.torrodor.jooq.intravue_generated.tables.Deviceview;
import com.torrodor.jooq.intravue_generated.tables.Event;
import com.torrodor.jooq.intravue_generated.tables.Modification;
import com.torrodor.jooq.intravue_generated.tables.Network;
import com.torrodor.jooq.intravue_generated.tables.Properties;
import com.torrodor.jooq.intravue_generated.tables.Scanrange;
import com.torrodor.jooq.intravue_generated.tables.records.DeviceviewRecord;
import com.torrodor.jooq.intravue_generated.tables.records.EventRecord;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;
import org.jooq.DSLContext;
import org.jooq.Record1;
import org.jooq.Record2;
import org.jooq.Record3;
import org.jooq.Result;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.types.UInteger;

/**
 * Has no fields and keeps no state; each method works on the DSLContext or Connection it is given
 * and does not close it. The one exception is the getCloakedDevices overload that builds its own
 * context.
 */
public class IntravueUtil {

    /**
     * Returns one WbcNamesDTO per distinct (network name, scan-range top parent, network id)
     * triple; the last constructor argument is always 0. A null context is logged and gives an
     * empty list, not an exception.
     */
    public static ArrayList<WbcNamesDTO> getNetworks(DSLContext ivDsl, Logger logger) {
        ArrayList<WbcNamesDTO> names = new ArrayList<WbcNamesDTO>();

        if (ivDsl == null) {
            logger.error("IntravueUtil.getNetworks: DSLContext is null");
            return names;
        }

        Network network = Network.NETWORK.as("n");
        Scanrange sr = Scanrange.SCANRANGE.as("sr");
        Result<Record3<String, String, Integer>> record;
        // The inner join drops networks that have no scan range. For example, network 3 with two
        // scan ranges under top parent A gives one entry, and under A and B it gives two.
        record = ivDsl.selectDistinct(network.NAME, sr.TOPPARENT, network.NETWORKID).from(network).join(sr).on(sr.NETWORKID.equal(network.NETWORKID)).fetch();
        names = new ArrayList<>();
        for (Record3<String, String, Integer> data : record) {
            WbcNamesDTO name = new WbcNamesDTO((String) data.getValue(0), (String) data.getValue(1), (Integer) data.getValue(2), 0);
            names.add(name);
        }
        return names;
    }
    
    /**
     * Returns the highest SAMPLENO in adjthrsample, or 0 when it cannot be read; each cause of the
     * 0 is logged as a warning.
     */
    public static long getLastThreshold(DSLContext dslIv, Logger logger) {
        long last = 0L;
        final Adjthrsample adjsam = Adjthrsample.ADJTHRSAMPLE;
        // An aggregate without GROUP BY always yields exactly one row, so on an empty table it is
        // the null-value branch that fires, not the size-0 branch.
        Result<Record1<Integer>> results = dslIv.select(DSL.max(adjsam.SAMPLENO)).from(adjsam).fetch();
        if (results.size() > 0) {
            Record1<Integer> record = results.get(0);
            if (record != null) {
                if (record.getValue(0) != null) {
                    last = (Integer) record.getValue(0);
                } else {
                    logger.warn("getLastThreshold: record getValue(0) returns null ");
                }
            } else {
                logger.warn("getLastThreshold: record is null ");
            }
        } else {
            logger.warn("getLastThreshold: results size = 0");
        }
        return last;
    }

    /**
     * Runs the same max(SAMPLENO) query as getLastThreshold and widens the Integer to long; it
     * returns 0 when the table is empty.
     */
    public static long getLastSampleno(DSLContext dslIv, Logger logger) {
        long max = 0L;
        final Adjthrsample adjsam = Adjthrsample.ADJTHRSAMPLE;
        Result<Record1<Integer>> results = dslIv.select(DSL.max(adjsam.SAMPLENO)).from(adjsam).fetch();
        if (results.size() > 0) {
            Record1<Integer> record = results.get(0);
            if (record != null) {
                if (record.getValue(0) != null) {
                    max = (Integer) record.getValue(0);
                } else {
                    logger.warn("getLastSampleno: record getValue(0) returns null ");
                }
            } else {
                logger.warn("getLastSampleno: record is null ");
            }
        } else {
            logger.warn("getLastSampleno: results size = 0");
        }
        return max;

    }

    /**
     * Walks back from lastSampleInDb through consecutive sample numbers and returns the earliest
     * one in that unbroken run, looking back at most 360 samples. Example: last=1000 with samples
     * 999, 998, 997, 995 gives 997, because 997-995=2 stops the walk. If 999 is absent or there
     * are no rows, 1000 itself is returned.
     */
    public static int getLastOneMinuteSample(DSLContext dslIv, int lastSampleInDb) {
        int first1minSample = lastSampleInDb;
        final Adjthrsample adj = Adjthrsample.ADJTHRSAMPLE;
        // GROUP BY reduces the many rows per sample to distinct numbers, and the descending order
        // is what lets the loop stop at the first gap.
        Result<Record1<Integer>> results = dslIv.select(adj.SAMPLENO).from(adj)
                .where(adj.SAMPLENO.greaterOrEqual(lastSampleInDb - 360))
                .and(adj.SAMPLENO.lessThan(lastSampleInDb))
                .groupBy(adj.SAMPLENO).orderBy(adj.SAMPLENO.desc())
                .fetch();
        for (Record1<Integer> record : results) {
            Integer sampleno = record.value1();
            if (first1minSample - sampleno == 1) {
                first1minSample = sampleno;
            } else {
                break;
            }
        }
        return first1minSample;
    }

    /**
     * Returns 0 for an empty adjthr table.
     */
    public static int getMaxThreshid(DSLContext dsl) {
        Integer max = 0;
        final Adjthr adj = Adjthr.ADJTHR;
        Result<Record1<Integer>> results = dsl.select(DSL.max(adj.THRESHID)).from(adj).fetch();
        if (results.size() > 0) {
            Record1<Integer> record = results.get(0);
            if (record.getValue(0) != null) // null when the table is empty
                max = (Integer) record.getValue(0);
        }
        return max;
    }

    /**
     * Returns Integer.MAX_VALUE for an empty table, so in that case the minimum exceeds the 0 from
     * getMaxThreshid.
     */
    public static int getMinThreshid(DSLContext dsl) {
        Integer min = Integer.MAX_VALUE;
        final Adjthr adj = Adjthr.ADJTHR;
        Result<Record1<Integer>> results = dsl.select(DSL.min(adj.THRESHID)).from(adj).fetch();
        if (results.size() > 0) {
            Record1<Integer> record = results.get(0);
            if (record.getValue(0) != null) // null when the table is empty
                min = (Integer) record.getValue(0);
        }
        return min;
    }

    /**
     * Applies each NamesDTO in order. "name" and "loc" update the devicedesc row by descid. "ud1"
     * to "ud6" map the descid to a deviceid and set VIEWNAME on the deviceview row whose VIEWID is
     * the matching DeviceInfo constant. Unknown types are appended to the error text and the loop
     * goes on. Returns the error text run together without separators, or an empty string when
     * everything applied.
     */
    public static String updateNameInIntravue(DSLContext dslIv, ArrayList<NamesDTO> nameslist, Logger logger) {
        boolean debug = false;
        StringBuilder errors = new StringBuilder();
        Devicedesc devicedesc = Devicedesc.DEVICEDESC;
        Deviceview deviceview = Deviceview.DEVICEVIEW;
        if (debug) {
            logger.debug("updateNameInIntravue: size of liste " + nameslist.size());
        }

        try {
            for (NamesDTO namesDTO : nameslist) {
                String type = namesDTO.getType();
                String name = namesDTO.getName();
                int descid = namesDTO.getDescid();
                if (debug) {
                    logger.debug("updateNameInIntravue: handling type " + type + " for name " + name + ", descid " + descid);
                }
                // A null type throws NullPointerException here; the outer catch then ends the
                // whole loop, so later entries are not applied.
                if (type.equals("name")) {
                    dslIv.update(devicedesc).set(devicedesc.NAME, name).where(devicedesc.DESCID.equal(descid)).execute();
                } else if (type.equals("loc")) {
                    dslIv.update(devicedesc).set(devicedesc.LOCATION, name).where(devicedesc.DESCID.equal(descid)).execute();
                } else {
                    boolean error = false;
                    int view = 0;
                    if (type.equals("ud1")) {
                        view = DeviceInfo.UD1_NAME;
                    } else if (type.equals("ud2")) {
                        view = DeviceInfo.UD2_NAME;
                    } else if (type.equals("ud3")) {
                        view = DeviceInfo.UD3_NAME;
                    } else if (type.equals("ud4")) {
                        view = DeviceInfo.UD4_NAME;
                    } else if (type.equals("ud5")) {
                        view = DeviceInfo.UD5_NAME;
                    } else if (type.equals("ud6")) {
                        view = DeviceInfo.UD6_NAME;
                    } else {
                        errors.append("updateNameInIntravue: unknown type " + type + " for name " + name + ", descid " + descid);
                        error = true;
                    }
                    if (!error) {
                        // fetchOne gives null when no row has this descid, so value1 throws and
                        // the catch ends the loop. jOOQ also throws when more than one row
                        // matches.
                        Record1<Integer> record1 = dslIv.select(devicedesc.DEVICEID)
                                .from(devicedesc)
                                .where(devicedesc.DESCID.equal(descid))
                                .fetchOne();
                        int deviceid = record1.value1();
                        // If the device has no row for this view id, the update matches zero rows
                        // and nothing is reported or inserted.
                        dslIv.update(deviceview).set(deviceview.VIEWNAME, name)
                                .where(deviceview.DEVICEID.equal(deviceid)
                                        .and(deviceview.VIEWID.eq(view))).execute();
                    }
                }
            }  // for loop
        } catch (Exception ex) {
            logger.error("IntravueUtil:  updateNameInIntravue: Exception " + ex.getMessage());
            errors.append("updateNameInIntravue: Exception " + ex.getMessage());
        }
        
        // tell intravue to refresh the changes
        Modification mods = Modification.MODIFICATION;
        // Sits outside the try, so it runs even after a failure or when nothing changed. An
        // exception here reaches the caller instead of the returned error text.
        dslIv.insertInto(mods)
                .set(mods.CHILD, UInteger.valueOf(0))
                .set(mods.PARENT, UInteger.valueOf(0))
                .set(mods.COMMAND, "properties changed")
                .set(mods.MOD_TIME, new Timestamp(System.currentTimeMillis()))
                .execute();

        return errors.toString();
    }

    /**
     * id is a descid given as text. The method maps it to a deviceid and sets the view-1 thumbnail
     * to cloaked.png. Returns "" on success, a warning text when the update did not touch exactly
     * one row, or the exception text; a non-numeric id fails in parseInt and lands in the catch.
     */
    public static String updateCloakedThumbnailForDevice(DSLContext dslIv, String id, Logger logger) {
        boolean debug = false;
        String msg = "";
        StringBuilder errors = new StringBuilder();
        Deviceview deviceview = Deviceview.DEVICEVIEW;
        Devicedesc devicedesc = Devicedesc.DEVICEDESC;
        try {
            int descid = Integer.parseInt(id);
            Record1<Integer> record1 = dslIv.select(devicedesc.DEVICEID)
                    .from(devicedesc)
                    .where(devicedesc.DESCID.equal(descid))
                    .fetchOne();
            int deviceid = record1.value1();

            int count = dslIv.update(deviceview).set(deviceview.THUMBNAILNAME, "cloaked.png")
                    .where(deviceview.DEVICEID.equal(deviceid)
                            .and(deviceview.VIEWID.eq(1))).execute();
            // Zero means no view-1 row exists for the device; unlike validateCloakedThumbnails, no
            // row is inserted here. The modification row below is still written.
            if (count != 1) {
                logger.warn("updateCloakedThumbnailForDevice: did not find a deviceid for descid " + descid);
                msg = " did not find a deviceid for descid " + descid;
            }
            Modification mods = Modification.MODIFICATION;
            dslIv.insertInto(mods)
                    .set(mods.CHILD, UInteger.valueOf(0))
                    .set(mods.PARENT, UInteger.valueOf(0))
                    .set(mods.COMMAND, "properties changed")
                    .set(mods.MOD_TIME, new Timestamp(System.currentTimeMillis()))
                    .execute();
        } catch (Exception ex) {
            msg = "updateCloakedIconForDevice: Exception " + ex.getMessage();
            logger.error(WbcUtilities.getExceptionStackLines(msg, ex, 15));

        }
        return msg;
    }

    
    /**
     * Returns at most numEvents events for the descid, newest first by OCCURRED.
     */
    public static ArrayList<EventRecord> getLastEventsForDevice(DSLContext dsl, int descid, int numEvents) {
        ArrayList<EventRecord> events = new ArrayList<>();
        final Event event = Event.EVENT;
        Result<EventRecord> results = dsl.selectFrom(event).where(event.DESCID.equal(descid))
                .orderBy(event.OCCURRED.desc()).limit(numEvents)
                .fetch();
        events.addAll(results);
        return events;
    }
    
    /**
     * Copies only the description and the occurrence time. The time is formatted as month/day/year
     * with a 24-hour clock in the JVM default time zone. A new SimpleDateFormat is made per call
     * because instances are not thread-safe.
     */
    public static IntravueEventDTO eventToDto(EventRecord event) {
        IntravueEventDTO dto = new IntravueEventDTO();
        dto.setDescription(event.getDescription());

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        String s = sdf.format(event.getOccurred());
        dto.setOccurred(s);
        return dto;
    }
    
    
    /**
     * Returns six labels where index i is the value of global property UserDefined(i+1), which has
     * REFID 0. Labels without a property keep their defaults: empty for the first three and
     * Version, Vendor, Model for the rest.
     */
    public static String[] getUserDefined123Names(DSLContext dslIv, Logger logger) {
        String names[] = {"", "", "", "Version", "Vendor", "Model"};

        final Properties propTable = Properties.PROPERTIES;
        Result<Record2<String, String>> results = dslIv.select(propTable.NAME, propTable.VALUE)
                .from(propTable)
                .where(propTable.REFID.eq(0))
                .and(propTable.NAME.startsWith("UserDefined"))
                .fetch();

        for (Record2<String, String> result : results) {
            String name = result.value1();
            // The comparison ignores case. Names other than 1 to 6 are ignored, and if a name
            // appears twice the later row wins.
            if (name.toLowerCase().equals("userdefined1")) {
                names[0] = result.value2();
            } else if (name.toLowerCase().equals("userdefined2")) {
                names[1] = result.value2();
            } else if (name.toLowerCase().equals("userdefined3")) {
                names[2] = result.value2();
            } else if (name.toLowerCase().equals("userdefined4")) {
                names[3] = result.value2();
            } else if (name.toLowerCase().equals("userdefined5")) {
                names[4] = result.value2();
            } else if (name.toLowerCase().equals("userdefined6")) {
                names[5] = result.value2();
            }
        }
        return names;
    }

    /**
     * True only when the server properties exist and the value equals "true" ignoring case; a
     * missing key, an empty value or any other text gives false.
     */
    private static boolean isServerPropertyTrue(String name) {
        java.util.Properties props = DashboardServer.getSvrProperties();
        if (props == null) {
            return false;
        }
        String value = props.getProperty(name);
        if (value == null || value.isEmpty()) {
            return false;
        } else if (value.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    /**
     * Runs collectCloakedDevices on a connection borrowed from the context. On success the
     * returned ErrorInfoIv carries the descid-to-IP JSON in its error text; on failure it carries
     * the message set by makeErrorWithMessage, so isOK must be checked before parsing.
     */
    public static ErrorInfoIv getCloakedDevices(DSLContext dslIv, Logger logger) {
        ErrorInfoIv errorInfo = new ErrorInfoIv();

        final boolean fDebug = isServerPropertyTrue("debug.getCloakedDevices");
        if (fDebug) {
            logger.info("getCloakedDevices: debug enabled in properties file");
        }

        try {
            // jOOQ acquires the connection for the lambda and releases it afterwards; a
            // SQLException thrown inside comes out wrapped and is handled by the catch below.
            dslIv.connection(
                    ivConn -> collectCloakedDevices(ivConn, errorInfo, fDebug, logger));
        } catch (Exception e) {
            errorInfo.makeErrorWithMessage("Error: getCloakedDevices: Exception " + e.getMessage() + ", " + e.getCause());
            logger.error(WbcUtilities.getExceptionStackLines(errorInfo.getErrorText(), e, 15));
        }
        return errorInfo;
    }

    // this getCloakedDevices call will open and close its own connection
    public static ErrorInfoIv getCloakedDevices(Logger logger) {

        // try with resources closes the db connection
        try (final DSLContext dslIv = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL)) {
            // Failures during the query work are caught by the called overload and returned as an
            // error result; only failures creating or closing the context are thrown from here.
            return getCloakedDevices(dslIv, logger);
        }
    }

    /**
     * Works in three steps. First it collects threshids whose template is '7'. Next it keeps those
     * whose every sample has v1 peak 0 and v2 peak 100. Then, for each match, it looks up the
     * descid and IP through threshold and ifdesc. The TreeMap orders keys as strings, so "10"
     * comes before "9".
     */
    private static void collectCloakedDevices(Connection ivConn, ErrorInfoIv errorInfo, boolean debug, Logger logger) throws SQLException {
        SortedMap<String, String> cloakedChildIpMap = new TreeMap<>();
        long start = System.currentTimeMillis();

        ArrayList<Integer> threshidList = new ArrayList<>();
        Statement stmt;
        stmt = ivConn.createStatement();
        // The same statement runs the sample query later; rs is closed before then.
        ResultSet rs = stmt.executeQuery("select threshid from adjthr where adjthr.tpl = '7'");
        StringBuilder stringBuilder = new StringBuilder();
        while (rs.next()) {
            threshidList.add(rs.getInt(1));
            stringBuilder.append(rs.getInt(1)).append(",");
        }
        rs.close();

        if (debug) {
            logger.debug("getCloakedDevices: threshidList size " + threshidList.size());
        }
        // Drops the trailing comma: threshids 4, 9, 12 give "4,9,12". When there are none, the
        // sample query is skipped and the JSON is "{}".
        String ids = stringBuilder.length() == 0 ? "" : stringBuilder.substring(0, stringBuilder.length() - 1);

        // find devices with v1 peak always 0 and v2 peak always 100
        long startQuery = System.currentTimeMillis();
        if (ids.length() != 0) {
            // MIN equal to MAX equal to 100 means every sample has v2pk 100, counting only
            // non-null values. Samples with v1pk 0, 0 and v2pk 100, 100 match, but one v1pk of 5
            // rejects the device.
            String query = "SELECT threshid FROM adjthrsample WHERE threshid IN (" + ids + ") "
                    + "GROUP BY threshid HAVING "
                    + "((MIN(v2pk) = 100 AND MAX(v2pk) = 100) And (MIN(v1pk) = 0 AND MAX(v1pk) = 0)) ";

            ResultSet rsTest1 = stmt.executeQuery(query);
            // separate statement, so the per-device queries do not close rsTest1
            Statement detailStmt = ivConn.createStatement();
            while (rsTest1.next()) {
                int threshid = rsTest1.getInt(1);
                if (debug) {
                    logger.debug("id " + threshid + " found in test ");
                }

                // one query per device
                String sql = "select thr.descid, ifd.ipaddress from "
                        + "threshold as thr, ifdesc as ifd where thr.descid=ifd.descid and thr.threshid=" + threshid;
                ResultSet rs4 = detailStmt.executeQuery(sql);
                // Only the first joined row is used. If two threshids resolve to the same descid,
                // the later put overwrites the earlier one.
                if (rs4.next()) {
                    int descidChild = rs4.getInt(1);
                    String ip = rs4.getString(2);
                    if (ip != null) {
                        cloakedChildIpMap.put("" + descidChild, ip);
                        if (debug) {
                            logger.info("THIS IS A CLOAKED DEVICE " + ip + ", THRESHID " + threshid + ", descidChild " + descidChild);
                        }
                    } else {
                        // A device without an IP still counts as cloaked and is passed to the
                        // thumbnail and KPI update under the text "no ip".
                        cloakedChildIpMap.put("" + descidChild, "no ip");
                        logger.warn("THIS IS A CLOAKED DEVICE no ip for descid " + descidChild);
                    }
                } else if (debug) {
                    logger.debug("rs4 no result");
                }
            }
            detailStmt.close();
        }

        startQuery = System.currentTimeMillis();
        // Closing stmt also closes rsTest1.
        stmt.close();

        if (!cloakedChildIpMap.isEmpty()) {
            if (debug) {
                logger.info("getCloakedDevices: call updateCloakedThumbnailsAndKpis");
            }
            // A failed update is only logged, and the map is still returned as a successful
            // result.
            ErrorInfoIv updateErrorInfo = updateCloakedThumbnailsAndKpis(ivConn, cloakedChildIpMap, logger);
            if (!updateErrorInfo.isOK()) {
                logger.error("getCloakedDevices: Not Failing, updateCloakedThumbnailsAndKpis returned error " + updateErrorInfo.getErrorText());
            }
        }
        Gson gson = new Gson();
        // Gson writes the entries in the TreeMap's iteration order, for example {"12":"no ip"}.
        Type gsonType = new TypeToken<HashMap>() {
        }.getType();
        String gsonString = gson.toJson(cloakedChildIpMap, gsonType);
        errorInfo.setErrorText(gsonString);    // this places the gson string in the errorText of errorInfo

        if (debug) {
            logger.debug("getCloakedDevices: total time " + (System.currentTimeMillis() - start));
        }
    }

    /**
     * Returns the smallest sample number recorded for the threshid, or -1 after a SQLException.
     * With no samples, MIN gives NULL, which getInt reads as 0.
     */
    private static int getMinutesSinceDiscovery(Statement stmt, int threshid) {
        try {
            ResultSet rs2 = stmt.executeQuery("select min(sampleno) from adjthrsample where threshid = " + threshid);
            if (rs2.next()) {
                int minSampleNo = rs2.getInt(1);
                return minSampleNo;
            }
        } catch (SQLException e) {
            NhmLog.error(WbcUtilities.getExceptionStackLines("getMinutesSinceDiscovery " + e.getMessage(), e, 15));
        }
        return -1;
    }

    /**
     * An empty map returns an OK result without touching the database. Otherwise the thumbnails
     * are checked first, and the parent KPIs only if that succeeded; the first failing step's
     * result is returned.
     */
    public static ErrorInfoIv updateCloakedThumbnailsAndKpis(Connection ivConn, SortedMap<String, String> cloakedMap, Logger logger) {
        ErrorInfoIv errorInfoIv = new ErrorInfoIv();
        final boolean debug = false;
        final boolean useStdOut = true;
        if (cloakedMap.isEmpty()) {
            return errorInfoIv;
        }
        // cloakedMap has childId, ipAddress
        DSLContext dslIv = DSL.using(ivConn, SQLDialect.MYSQL);    // DSLContext, JOOQ
        errorInfoIv = validateCloakedThumbnails(dslIv, cloakedMap, debug, logger);
        if (errorInfoIv.isOK()) {
            errorInfoIv = validateCloakedSetToIgnore(ivConn, cloakedMap, debug, logger);
        }
        return errorInfoIv;
    }

    /**
     * For each cloaked descid, looks up its parent in desclink. When the parent id is above 0 and
     * its Desc/PKI "critical" property is "0", the value is set to "1". A "1" is left as it is,
     * other values are logged, and a missing property is skipped. A SQLException on one entry
     * marks the result as an error but later entries are still processed.
     */
    private static ErrorInfoIv validateCloakedSetToIgnore(Connection ivConn, SortedMap<String, String> cloakedMap, boolean debug, Logger logger) {

        ErrorInfoIv errorInfoIv = new ErrorInfoIv();
        ArrayList<String> cloakedParentIds = new ArrayList<>();
        cloakedMap.forEach((key, value) -> {
            String sql = "SELECT parent from desclink where child=" + key;

            try (Statement stmt = ivConn.createStatement()) {
                ResultSet rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    int parentid = rs.getInt(1);
                    if (parentid > 0) {
                        cloakedParentIds.add("" + parentid);

                        // check if the property is set for this set of cloaked devices, and only cloaked parent devices
                        ResultSet rs5 = stmt.executeQuery(
                                "SELECT value FROM properties WHERE reftype = 'Desc' and refname='PKI' and name='critical' and refid=" + parentid);
                        if (rs5.next()) {
                            String kpi = rs5.getString(1);
                            // A NULL value makes kpi null and equals throws NullPointerException.
                            // The SQLException catch does not handle it, so it leaves the forEach
                            // and the method.
                            if (!kpi.equals("1")) {
                                if (kpi.equals("0")) {
                                    int count = stmt.executeUpdate(
                                            "UPDATE properties SET value = '1' WHERE reftype = 'Desc' and refname='PKI' and name='critical' and refid=" + parentid);
                                    if (count == 1) {
                                        log(logger, "debug", debug, "DELETEME, real cloaked, property for parentid " + parentid + " updated to critical ignore");
                                    } else {
                                        log(logger, "warn", debug, "property, real cloaked, for parentid " + parentid + " failed update from critical ignore to unknown, count = " + count);
                                    }
                                } else {
                                    log(logger, "warn", debug, "updateCloakedThumbnailsAndKpis: real cloaked, kpi for a cloaked parentid " + parentid + " is not 0 or 1, it is " + kpi);
                                }
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                errorInfoIv.makeErrorWithMessage("Error: updateCloakedThumbnailsAndKpis: Exception 2 " + e.getMessage() + ", " + e.getCause());
            }
        });
        return errorInfoIv;
    }

    // If the cloaked thumbnail was not already set, set it. If icon was not cloaked, remove it.
    public static ErrorInfoIv validateCloakedThumbnails(DSLContext dsl, Map<String, String> cloakedMap, boolean debug, Logger logger) {
        ErrorInfoIv errorInfoIv = new ErrorInfoIv();
        final Deviceview DEVICEVIEW = Deviceview.DEVICEVIEW;
        for (Map.Entry<String, String> entry : cloakedMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();      // ip
            // Keys must be numeric; a NumberFormatException here is outside the try and reaches
            // the caller.
            int childId = Integer.parseInt(key);

            // convert childid to deviceid, then to DeviceViewRecord
            int deviceid = WbcUtilities.getDeviceidFromChildId(dsl, childId);
            // A deviceid of 0 or below means the child id could not be mapped, so the entry is
            // skipped silently.
            if (deviceid > 0) {
                try {
                    Result<DeviceviewRecord> records
                            = dsl.selectFrom(DEVICEVIEW).where(DEVICEVIEW.DEVICEID.eq(deviceid)
                                    .and(DEVICEVIEW.VIEWID.eq(1))).fetch();
                    // Zero rows, and also more than one, fall through to the insert branch.
                    if (records.size() == 1) {
                        String thumbnailName = records.get(0).getThumbnailname();
                        if (!"cloaked.png".equalsIgnoreCase(thumbnailName)) {
                            int count = dsl.update(DEVICEVIEW).set(DEVICEVIEW.THUMBNAILNAME, "cloaked.png")
                                    .where(DEVICEVIEW.DEVICEID.eq(deviceid)
                                            .and(DEVICEVIEW.VIEWID.eq(1))).execute();
                            if (count == 1) {
                                if (debug) {
                                    log(logger, "debug", true, "validateCloakedThumbnails: thumbnailname set to cloaked.png. changed from " + thumbnailName);
                                }
                            } else {
                                log(logger, "debug", true, "validateCloakedThumbnails: thumbnailname was not set to cloaked.png, and update failed.  was " + thumbnailName);
                            }
                        } else if (debug) {
                            log(logger, "debug", true, "validateCloakedThumbnails: thumbnailname already set OK");
                        }
                    } else {
                        int count = dsl.insertInto(Deviceview.DEVICEVIEW)
                                .set(Deviceview.DEVICEVIEW.DEVICEID, deviceid)
                                .set(Deviceview.DEVICEVIEW.VIEWID, 1)
                                .set(Deviceview.DEVICEVIEW.THUMBNAILNAME, "cloaked.png")
                                .execute();
                        if (count == 1) {
                            if (debug) {
                                log(logger, "debug", true, "validateCloakedThumbnails: thumbnailname not set, now OK");
                            }
                        } else {
                            log(logger, "debug", true, "validateCloakedThumbnails: thumbnailname not set, insert failed");
                        }
                    }
                } catch (Exception e) {
                    errorInfoIv.makeErrorWithMessage("Error fetching thumbnailname for deviceid: " + deviceid + " Exception " + e.getMessage());
                    return errorInfoIv;
                }
            }
        }

        // wherever the thumbnailname is cloaked.png, check that the device's child id is in
        // the cloaked list.  If not, remove the cloaked thumbnail.
        try {
            // Any device showing cloaked.png whose child id is not a current map key gets cleared,
            // including ones set by updateCloakedThumbnailForDevice. Example: with map {"12":…}, a
            // device whose child is 12 keeps its thumbnail, while one whose child is 15 is reset
            // to "".
            Result<Record1<Integer>> results = dsl.select(DEVICEVIEW.DEVICEID).from(DEVICEVIEW)
                    .where(DEVICEVIEW.THUMBNAILNAME.eq("cloaked.png")).fetch();
            for (Record1<Integer> result : results) {
                int deviceid = result.value1();
                int childid = WbcUtilities.getChildidFromDeviceid(dsl, deviceid);
                boolean removeCloaked = false;
                // Such ids cannot match a numeric descid key in practice, so the containsKey check
                // below would also mark them.
                if (childid < 1) {  // if childid is < 1, no longer found in IntraVUE, delete cloaked icon
                    if (debug) {
                        NhmLog.info("validateCloakedThumbnails: removed cloaked.  childid < 1, " + childid + "  for deviceid " + deviceid + " for childid " + childid);
                    }
                    removeCloaked = true;
                }
                if (!cloakedMap.containsKey("" + childid)) {  // if not in our cloaked list, delete cloaked icon
                    removeCloaked = true;
                }
                if (removeCloaked) {
                    log(logger, "info", debug, "validateCloakedThumbnails: deviceid " + deviceid + " is NOT cloaked, remove thumbnail");
                    // The view row is kept and only its thumbnail name is emptied.
                    int count = dsl.update(DEVICEVIEW).set(DEVICEVIEW.THUMBNAILNAME, "")
                            .where(DEVICEVIEW.VIEWID.eq(1)
                                    .and(DEVICEVIEW.DEVICEID.eq(deviceid))).execute();
                    if (count != 1) {
                        log(logger, "debug", debug, " validateCloakedThumbnails, thumbnail for deviceid " + deviceid + " failed to update to empty parent " + childid);
                    }
                }
            }
        } catch (Exception e) {
            errorInfoIv.makeErrorWithMessage("Error: validateCloakedThumbnails: Exception " + e.getMessage());
        }
        return errorInfoIv;
    }

    /**
     * The level comes from type alone, compared ignoring case, and anything other than debug or
     * warn is logged as info. Whether debug lines appear still depends on the logger's configured
     * level.
     */
    private static void log(Logger logger, String type, boolean useSystem, String message) {

        if (type.toLowerCase().equals("debug")) {
            logger.debug(message);
        } else if (type.toLowerCase().equals("warn")) {
            logger.warn(message);
        } else {
            logger.info(message);
        }
    }
}
