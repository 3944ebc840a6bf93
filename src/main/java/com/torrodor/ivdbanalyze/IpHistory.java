/*
 * Collects, for each address in ifdesc with ifwaspinged=1, the class 4, 6, 7, 19, 20 and 25 events
 * whose description mentions that address, then renders them as a PDF table with one gray header
 * row per address. getHistory fills the two collections and printTable reads them. Both
 * collections persist across calls, so clearMemory is needed before loading again. Each header
 * carries the local destination ipTable_ plus the address, the target that IpMacChangeTable's
 * links point to.
 */
package com.torrodor.ivdbanalyze;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Section;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.torrodor.intravue.db.IvEvent;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.IpAddress;

import java.awt.Color;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.apache.logging.log4j.Logger;

public class IpHistory {

   /**
    * Maps each address string, exactly as read from ifdesc, to its matching events in eventid
    * order; an address with no matching event gets no entry.
    */
   HashMap<String, ArrayList<IvEvent>> ipMap = new HashMap();
   /**
    * Every pinged address, including those missing from ipMap; printTable sorts it in place.
    */
   ArrayList<IpAddress> ipList = new ArrayList();

   public void clearMemory() {
      ipMap.clear();
      ipList.clear();
   }

   /**
    * Runs one event query per pinged address and appends the results to the existing collections
    * without clearing them. Returns true only when every query completed. On SQLException it
    * returns false and keeps whatever was appended before the failure.
    */
   public boolean getHistory(MysqlConnection conn, org.apache.logging.log4j.Logger logger) {
      StringBuilder query = new StringBuilder();
      query.append("SELECT ipaddress FROM ifdesc where ifwaspinged=1");
      query.append(" order by ipaddress");
      Statement stmt = conn.createStatement();

      try (stmt) { // closed, with its result set, on every path
         boolean debug = false;

         ResultSet rs = stmt.executeQuery(query.toString());
         while (rs.next()) {
           String ipString = rs.getString(1);
            IpAddress ip = new IpAddress(ipString);
            ipList.add(ip);
            StringBuilder query2 = new StringBuilder();
            query2.append("select * from event where (description like '% "); // the whole address, not one ending in it
            query2.append(ipString);
            // The second pattern matches descriptions that begin with the address followed by a
            // space.
            query2.append(" %' or description like '");
            query2.append(ipString);
            query2.append(" %') ");
            query2.append(" and (");
            query2.append(" class=4 or");
            query2.append(" class=6 or");
            query2.append(" class=7 or");
            query2.append(" class=19 or");
            query2.append(" class=20 or");
            query2.append(" class=25 ");
            query2.append(") ");

            query2.append(" order by eventid");
            
            try (Statement stmt2 = conn.createStatement()) { // closed, with its result set, on every path
            ResultSet rs2 = stmt2.executeQuery(query2.toString());
            while (rs2.next()) {
               IvEvent event = new IvEvent(rs2.getInt("EventId"),
                       rs2.getInt("Descid"),
                       rs2.getTimestamp("occurred"),
                       rs2.getString("ipAddress"),
                       rs2.getString("description"),
                       rs2.getInt("type"),
                       rs2.getInt("class"));

               if (ipMap.containsKey(ipString)) {
                  ArrayList<IvEvent> elist = ipMap.get(ipString);
                  elist.add(event);
               } else {
                  ArrayList<IvEvent> elist = new ArrayList();
                  elist.add(event);
                  ipMap.put(ipString, elist);
               }
            }
            rs2.close();
            stmt2.close();
            }
         }
         rs.close();
         stmt.close();
         return true; // all read
      } catch (SQLException se) {
         NhmLog.error("getHistory SqlException: " + se.toString());
      }

      return false;
   }

   public void printTable(Section section, Font smallFont, Font bigFont) {
      // Three columns at 20/15/65 percent: time, event address and description.
      PdfPTable table = new PdfPTable(3);
      table.setWidthPercentage(100);
      float[] widths = {20f, 15f, 65f};
      try {
         table.setWidths(widths);
      } catch (DocumentException ex) {
         // A width error is only logged, and building the table continues.
         java.util.logging.Logger.getLogger(DisconnectedAndPingFailuresTable.class.getName()).log(Level.SEVERE, null, ex);
      }
      PdfPCell hCell;
      // Sorts by IpAddress's own ordering, so rows follow that order rather than the string order
      // of the query.
      Collections.sort(ipList);

      int count = 0;
      Iterator it = ipList.iterator();
      while (it.hasNext()) {
         IpAddress ipa = (IpAddress) it.next();
         String ip = ipa.toString();
         if (ipMap.containsKey(ip)) {
            Chunk ipChunk = new Chunk("IP Address:  " + ip, smallFont);
            // Named destination that the links built in IpMacChangeTable.printMacChanges jump to.
            ipChunk.setLocalDestination("ipTable_" + ip);
            hCell = new PdfPCell(new Phrase(ipChunk));
            hCell.setBackgroundColor(Color.LIGHT_GRAY);
            hCell.setColspan(3);
            table.addCell(hCell);
            table.completeRow();

            ArrayList<IvEvent> elist = ipMap.get(ip);

            Iterator itEvent = elist.iterator();
            while (itEvent.hasNext()) {
               IvEvent event = (IvEvent) itEvent.next();
               boolean bPrint = true;
               
               // Skip class 7 events in which this IP is the subnet parent.
               if (event.classtype==7) {
                  if (isIpParent(event, ip)) {
                     bPrint = false;
                  }
               }
               if (bPrint) {
                  String t = event.occurred.toString();
                  // Timestamp.toString ends in a fraction of at least one digit, so for a
                  // whole-second time ending ':ss.0', dropping two characters leaves ':ss'.
                  table.addCell(new Phrase(t.substring(0, t.length() - 2), smallFont));
                  table.addCell(new Phrase(event.ipAddress, smallFont));
                  table.addCell(new Phrase(event.description, smallFont));
               }
            }
         } else {
            // Pinged addresses with no events are reported on standard output, not in the PDF.
            System.out.format("IP %20s     NO entry in ipMap%n", ip);
         }
      }
      section.add(table);
   }

   /**
    * Takes the description from the first 'subnetparent' onward, splits it at single spaces and
    * compares the second word with ip. For text 'subnetparent X rest', the word compared is X.
    */
   private boolean isIpParent(IvEvent event, String ip) {
      int index = event.description.indexOf("subnetparent");
      String[] words = event.description.substring(index).split(" ");
      if (words[1].equals(ip)) {
         return true;
      } else {
         return false;
      }
   }

}
