/*
 * Static query helpers that read the MySQL event table, joined with descriptor where a network
 * filter is needed, and return timestamps, counts, grouped event lists or a version string. The
 * JDBC methods build their SQL in a StringBuilder and run it on the supplied connection. On
 * SQLException they log through NhmLog and return whatever they had built so far, so callers get a
 * partial or default result rather than an exception. The device-map methods prepare one statement
 * and rerun it for each DeviceInfo, binding its parentid, but key their results by the map's own
 * key. In the period methods, occurred must lie strictly between start and end.
 */
package com.torrodor.ivdbanalyze;

import com.torrodor.intravue.db.IvDatabase;
import com.torrodor.intravue.db.IvEvent;
import com.torrodor.ivdbanalyze.util.GeneralEvent;
import com.torrodor.jooq.intravue_generated.tables.Event;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.MonitorLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.Logger;
import org.jooq.DSLContext;

public class EventAnalyzer {
  /**
   * Returns the occurred time of the lowest or highest eventid among events of class above 99 or
   * one of the listed classes. minOrMax is spliced in as the SQL function name, so it must be an
   * aggregate such as min or max. The id is resolved to a full event through IvDatabase.getEvent.
   */
  public static Timestamp getIvFirstOrLastEventDate(MysqlConnection conn, String minOrMax, Logger logger) {
    Statement stmt = conn.createStatement();

    // Epoch default, returned when no row comes back, the event cannot be loaded, or the query
    // fails.
    Timestamp ts = new Timestamp(0);

    try (stmt) { // closed, with its result set, on every path
      StringBuilder sb = new StringBuilder();
      sb.append("select ");
      sb.append(minOrMax);
      sb.append("(eventid) from event where class > 99 ");
      sb.append(" or class=4 ");
      sb.append(" or class=6 ");
      sb.append(" or class=7 ");
      sb.append(" or class=9 ");
      sb.append(" or class=17 ");
      sb.append(" or class=19 ");
      sb.append(" or class=20 ");

      ResultSet rs = stmt.executeQuery(sb.toString());
      
      // With no matching events the aggregate gives SQL NULL, which getLong reads as 0 before it
      // is passed to getEvent.
      if (rs.next()) {
        IvEvent event = IvDatabase.getEvent(conn, rs.getLong(1));
        if (event!=null) {
          ts = event.occurred;
       }
      }
      else {
        NhmLog.error("getDeviceDate " + minOrMax + " event not found");
      }
      rs.close();
      stmt.close();
    }
    catch (SQLException se) {
      NhmLog.error("getDeviceDate SqlException: " + se.toString());
    }

    return ts;
  }

   /**
    * Maps the class column to the count column of each row returned for one network's events that
    * occurred strictly between start and end. The timestamps enter the SQL through
    * Timestamp.toString, as yyyy-mm-dd hh:mm:ss.fffffffff literals.
    */
   static HashMap<Integer, Integer> getNetworkEventTotalsByClassForPeriod(MysqlConnection conn, Timestamp start,
           Timestamp end, int networkid, MonitorLogger logger) {
      HashMap<Integer, Integer> ht = new HashMap();

      StringBuilder query = new StringBuilder();
      query.append("SELECT class, count(*) FROM event as e, descriptor as d ");
      query.append("WHERE e.descid=d.descid and d.networkid=");
      query.append(networkid);
      query.append(" and e.occurred > '");
      query.append(start);
      query.append("' and e.occurred < '");
      query.append(end);
      query.append("'");

      Statement stmt = conn.createStatement();

      try {
         ResultSet rs = stmt.executeQuery(query.toString());
         int count = 0;
         while (rs.next()) {
            ht.put(rs.getInt(1), rs.getInt(2));
            count++;
         }
         rs.close();
         stmt.close();
      } catch (SQLException se) {
         NhmLog.error("getNetworkEventTotalsByClassForPeriod SqlException: " + se.toString());
      }

      return ht;
   }

   /**
    * Loads in full, through IvDatabase.getEvent, the newest event (by occurred) of the given class
    * and network whose description contains 'previous similar'. When nothing matches or the query
    * fails, the result is a freshly constructed empty IvEvent, not null.
    */
   static IvEvent getLastNetworkCulledEventForClass(MysqlConnection conn, int networkid, int classnum, MonitorLogger logger) {
      IvEvent ivEvent = new IvEvent();
      Statement stmt = conn.createStatement();
      StringBuilder sql = new StringBuilder();
      sql.append("select eventid from event as e, descriptor as d ");
      sql.append("where e.descid=d.descid ");
      sql.append(" and d.NetworkId=");
      sql.append(networkid);
      sql.append(" and e.class=");
      sql.append(classnum);
      sql.append(" and description like '%previous similar%' order by occurred desc limit 1 ");

      try {
         ResultSet rs = stmt.executeQuery(sql.toString());
         if (rs.next()) {
            ivEvent = IvDatabase.getEvent(conn, rs.getLong(1));
         }
         rs.close();
         stmt.close();
      } catch (SQLException se) {
         NhmLog.error("getLastNetworkCulledEventForClass SqlException: " + se.toString());
      }
      return ivEvent;
   }

   /**
    * For each device, looks for a class-classnum event whose descid equals the device's parentid
    * and whose description contains 'previous similar'. The result maps the deviceMap key, not the
    * parentid, to the occurred time of the first row returned. Devices without such an event are
    * absent from the map.
    */
   static HashMap<Integer, Timestamp> getNetworkCulledEventForClass(MysqlConnection conn, HashMap<Integer, DeviceInfo> deviceMap,
           int classnum, Logger logger) {
      HashMap<Integer, Timestamp> culledMap = new HashMap();
      Statement stmt = conn.createStatement();
      StringBuilder sql = new StringBuilder();
      sql.append("select e.descid, e.occurred, e.description from event as e ");
      sql.append("where e.descid=? ");
      sql.append(" and e.class=");
      sql.append(classnum);
      sql.append(" and description like '%previous similar%' ");

      try (stmt; PreparedStatement ps = conn.prepareStatement(sql.toString())) { // both closed on every path
         Iterator deviceIterator = deviceMap.keySet().iterator();
         while (deviceIterator.hasNext()) {
            Integer iDescid = (Integer) deviceIterator.next();
            DeviceInfo di = deviceMap.get(iDescid);

            // Only parameter 1 exists; it is rebound on every pass, so one prepared statement
            // serves all devices.
            ps.setInt(1, di.parentid);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
               culledMap.put(iDescid, rs.getTimestamp(2));
            }
            rs.close();

         }

         ps.close();
      } catch (SQLException se) {
         // An error partway through the loop leaves the devices already processed in culledMap,
         // which is still returned.
         NhmLog.error("getNetworkCulledEventForClass SqlException: " + se.toString());
      }
      return culledMap;
   }

   /**
    * Counts events of class classno per device, matching descid to the device's parentid and
    * occurred strictly between start and end, optionally limited to descriptions containing
    * descriptionSubString. Counts are keyed by the deviceMap key.
    */
   static HashMap<Integer, Integer> getEventCountsForClassForPeriod(MysqlConnection conn, Timestamp start,
           Timestamp end, HashMap<Integer, DeviceInfo> deviceMap, int classno, String descriptionSubString, Logger logger) {
      boolean debug = false;
      HashMap<Integer, Integer> ht = new HashMap();

      StringBuilder query = new StringBuilder();
      if (debug) {
         NhmLog.error("getEventCountsForClassForPeriod: TEST: start " + start + " end " + end);
      }

      query.append("SELECT e.descid, count(*) FROM event as e ");
      query.append("WHERE e.descid=? ");
      query.append(" and e.occurred > '");
      query.append(start);
      query.append("' and e.occurred < '");
      query.append(end);
      query.append("' ");
      query.append(" and e.class=");
      query.append(classno);
      // Null and empty both mean no description filter; the statement then has only one
      // placeholder, so parameter 2 must not be bound.
      boolean hasDescription = descriptionSubString != null && descriptionSubString.length() > 0;
      if (hasDescription) {
         query.append(" and description like ?");
      }

      try (PreparedStatement ps = conn.prepareStatement(query.toString())) { // closed, with its result set, on every path
         Iterator deviceIterator = deviceMap.keySet().iterator();
         while (deviceIterator.hasNext()) {
            Integer iDescid = (Integer) deviceIterator.next();
            DeviceInfo di = deviceMap.get(iDescid);

            ps.setInt(1, di.parentid);
            if (hasDescription) {
               // Wrapping in % makes this a substring match; a % or _ inside descriptionSubString
               // still acts as a LIKE wildcard.
               ps.setString(2, "%" + descriptionSubString + "%");
            }

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
               ht.put(iDescid, rs.getInt(2));
            }
            if (debug && 20 < rs.getInt(2)) {
               NhmLog.error("getEventCountsForClassForPeriod: TEST: " + rs.getInt(2) + "  " + di.toInfoString());
            }
            rs.close();

         }

         ps.close();
      } catch (SQLException se) {
         NhmLog.error("getNetworkEventCountsForClassForPeriod SqlException: " + se.toString());
      }
      return ht;
   }

   /**
    * Returns one network's class-classno events that occurred strictly between start and end,
    * grouped into lists by the event's ipAddress. Rows come ordered by eventid and are appended in
    * that order, so each list is in eventid order.
    */
   static HashMap<String, ArrayList<IvEvent>> getNetworkEventsForClassForPeriod(MysqlConnection conn, Timestamp start,
           Timestamp end, int networkid, int classno, String descriptionSubString, Logger logger) {
      HashMap<String, ArrayList<IvEvent>> ipMap = new HashMap();

      StringBuilder query = new StringBuilder();
      query.append("SELECT * FROM event as e, descriptor as d ");
      query.append("WHERE e.descid=d.descid and d.networkid=");
      query.append(networkid);
      query.append(" and e.occurred > '");
      query.append(start);
      query.append("' and e.occurred < '");
      query.append(end);
      query.append("' ");
      query.append(" and e.class=");
      query.append(classno);
      // networkid is concatenated into the text, so the description pattern, when present, is
      // parameter 1 here, not 2 as in the device-map methods.
      boolean hasDescription = descriptionSubString != null && descriptionSubString.length() > 0;
      if (hasDescription) {
         query.append(" and description like ?");
      }
      query.append(" order by e.eventid");

      try {
         boolean debug = false;
         if (debug) {
            NhmLog.error("DEBUG: getNetworkEventsForClassForPeriod: Q >> " + query.toString());
         }
         PreparedStatement stmt = conn.prepareStatement(query.toString());
         if (hasDescription) {
            stmt.setString(1, "%" + descriptionSubString + "%");
         }
         ResultSet rs = stmt.executeQuery();
         while (rs.next()) {
            if (descriptionSubString != null && debug) {
               NhmLog.error("DEBUG: class " + classno + ", [" + descriptionSubString + "]  descid " + rs.getInt(1)
                       + "  " + rs.getString("ipAddress"));
            } else if (debug) {
               NhmLog.error("DEBUG: class " + classno + ", [" + descriptionSubString + "]  descid " + rs.getInt(1)
                       + "  " + rs.getString("ipAddress"));
            }

            IvEvent event = new IvEvent(rs.getInt("EventId"),
                    rs.getInt("Descid"),
                    rs.getTimestamp("occurred"),
                    rs.getString("ipAddress"),
                    rs.getString("description"),
                    rs.getInt("type"),
                    rs.getInt("class"));

            String ip = event.ipAddress;
            if (ipMap.containsKey(ip)) {
               ArrayList<IvEvent> elist = ipMap.get(ip);
               elist.add(event);
            } else {
               ArrayList<IvEvent> elist = new ArrayList();
               elist.add(event);
               ipMap.put(ip, elist);
            }
         }
         rs.close();
         stmt.close();
      } catch (SQLException se) {
         NhmLog.error("getNetworkEventsForClassForPeriod SqlException: " + se.toString());
      }
      return ipMap;
   }

   /**
    * Overload that queries device by device instead of by network: each device's parentid is bound
    * as the descid, and every matching row becomes a GeneralEvent carrying the device's name.
    * Within one device the events are in eventid order, but devices follow HashMap key order, so
    * the combined list has no overall order until sorted.
    */
   static ArrayList<GeneralEvent> getNetworkEventsForClassForPeriod(MysqlConnection conn, Timestamp start,
           Timestamp end, HashMap<Integer, DeviceInfo> deviceMap, int classno, String descriptionSubString, Logger logger) {
      ArrayList<GeneralEvent> events = new ArrayList();

      StringBuilder query = new StringBuilder();
      query.append("SELECT e.ipAddress, e.occurred, e.eventid, e.description, e.descid FROM event as e ");
      query.append("WHERE e.descid=? ");
      query.append(" AND e.occurred > '");
      query.append(start);
      query.append("' and e.occurred < '");
      query.append(end);
      query.append("' ");
      query.append(" and e.class=");
      query.append(classno);
      boolean hasDescription = descriptionSubString != null && descriptionSubString.length() > 0;
      if (hasDescription) {
         query.append(" and description like ?");
      }
      query.append(" order by e.eventid");

      try (PreparedStatement ps = conn.prepareStatement(query.toString())) { // closed, with its result set, on every path
         Iterator deviceIterator = deviceMap.keySet().iterator();
         while (deviceIterator.hasNext()) {
            Integer iDescid = (Integer) deviceIterator.next();
            DeviceInfo di = deviceMap.get(iDescid);

            ps.setInt(1, di.parentid);
            if (hasDescription) {
               // Parameter 2 exists only when hasDescription added the LIKE clause.
               ps.setString(2, "%" + descriptionSubString + "%");
            }

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
               // Arguments are ipAddress, device name, eventid, occurred as a string, description
               // and descid, taken from select positions 1, 3, 2, 4 and 5.
               events.add(new GeneralEvent(rs.getString(1), di.name, rs.getInt(3), rs.getString(2), rs.getString(4), rs.getInt(5)));
            }
            rs.close();

         }

         ps.close();
      } catch (SQLException se) {
         NhmLog.error("getNetworkEventsForClassForPeriod SqlException: " + se.toString());
      }

      return events;
   }

   /**
    * Concatenates one 'Class k = n' entry per key, in HashMap iteration order and with no
    * separator; for {4→2, 7→5} the text is 'Class 4 = 2Class 7 = 5' or the reverse.
    */
   static String reportEventClasses(HashMap<Integer, Integer> ht) {
      StringBuilder result = new StringBuilder();
      Iterator it = ht.keySet().iterator();
      while (it.hasNext()) {
         Integer i = (Integer) it.next();
         Integer q = ht.get(i);
         result.append("Class " + i + " = " + q);
      }
      return result.toString();
   }

   /**
    * Uses jOOQ to read the whole description of the highest-eventid event whose description starts
    * with 'Scanner Version'. Any exception leaves the result as 'unknown'.
    */
   public static String getVersion(DSLContext dslContext) {
      String version = "unknown";
      try {
         version =
                 dslContext.
                 select(Event.EVENT.DESCRIPTION).
                 from(Event.EVENT).
                 where(Event.EVENT.DESCRIPTION.like("Scanner Version%")).
                 orderBy(Event.EVENT.EVENTID.desc()).limit(1).
                 fetchOne(Event.EVENT.DESCRIPTION, String.class);
      } catch (Exception e) {
         NhmLog.error("getNetworkEventsForClassForPeriod Exception: " + e.toString());
      }
      return version;
   } 
}
