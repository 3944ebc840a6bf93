/*
 * Builds the PDF sections that list IP and MAC change events for one network. printChangesTable
 * writes a sorted event list into a table supplied by MaintenanceTechReport, capped per address.
 * printMacChanges merges two address-keyed event maps, keeps only addresses whose events fall
 * close together, and prints their events with clickable address and MAC links. getCulledChanges
 * reduces EventAnalyzer's per-device culled-event lookup to a list of device keys.
 */
package com.torrodor.ivdbanalyze;

import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Section;
import com.lowagie.text.pdf.PdfPTable;
import com.torrodor.intravue.db.IvEvent;
import com.torrodor.ivdbanalyze.util.GeneralEvent;
import com.torrodor.ivdbanalyze.util.itextUtil;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.IpAddress;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.Logger;

public class IpMacChangeTable {

   MysqlConnection conn = null;
   int networkid = 0;
   Timestamp oldestTs;
   Timestamp newestTs;

   public IpMacChangeTable(MysqlConnection conn, int networkid, Timestamp oldestTs, Timestamp newestTs) {
      this.conn = conn;
      this.networkid = networkid;
      this.oldestTs = oldestTs;
      this.newestTs = newestTs;
   }

   /**
    * Returns the deviceMap keys for which EventAnalyzer found a culled event of class type, in
    * HashMap iteration order; the timestamps are discarded.
    */
   public ArrayList<Integer> getCulledChanges(HashMap<Integer, DeviceInfo> deviceMap, int type, Logger logger) {
      ArrayList<Integer> list = new ArrayList();
      HashMap<Integer, Timestamp> culledMap = EventAnalyzer.getNetworkCulledEventForClass(conn, deviceMap, type, logger);
      Iterator it = culledMap.keySet().iterator();
      while (it.hasNext()) {
         Integer iDescid = (Integer) it.next();
         list.add(iDescid);
      }
      return list;
   }


   /**
    * Sorts events in place by GeneralEvent's ordering, then starts a new header row whenever ip
    * differs from the previous event's. One address's events must be adjacent after sorting, or
    * that address gets another header and another set of rows.
    */
   public void printChangesTable(MaintenanceTechReport mtr, Section section, String type, ArrayList<GeneralEvent> events) {
      Collections.sort(events);

      PdfPTable table = mtr.makeEventsTable();
      String lastIp = "";
      int lineCount = 0;
      for(GeneralEvent event : events) {
         if (!lastIp.equals(event.ip)) {
            mtr.addEventIp(table, event.ip, event.name);
            lastIp = event.ip;
            lineCount = 1;
         } else {
            lineCount++;
         }
         // lineCount is 1 for the event that opened the header, so only values 1 to 6 print: six
         // events per address at most, and later ones are dropped.
         if (lineCount < 7) {
            mtr.addEventData(table, event.time, event.description);
         }
      }

      section.add(table);

   }

   
   /**
    * Modifies both maps. Events of addresses found in both are appended to the macMap list and
    * removed from joinMap, then joinMap's remaining addresses are added to macMap.
    */
   public void printMacChanges(Section section, Font smallFont, String sType, HashMap<String, ArrayList<IvEvent>> macMap, HashMap<String, ArrayList<IvEvent>> joinMap, boolean makeWeblink) {
      Paragraph p = new Paragraph();
      
      Iterator ita = macMap.keySet().iterator();
      while (ita.hasNext()) {
         String ip = (String) ita.next();
         if (joinMap.containsKey(ip)) {
            ArrayList<IvEvent> joinList = joinMap.get(ip);
            for(IvEvent e : joinList) {
               ArrayList<IvEvent> macList = macMap.get(ip);
               macList.add(e);
            }
            joinMap.remove(ip);
         }
      }
      
      macMap.putAll(joinMap);
      Iterator it = macMap.keySet().iterator();

      // prescan for significant mac change events;
      ArrayList<String> ipsToPrint = new ArrayList();
      // 172,800,000 ms; an address is flagged if any two neighboring events, in sorted order, are
      // less than this apart.
      long twoDays = 2 * 86400000L;
      while (it.hasNext()) {
         String ip = (String) it.next();
         ArrayList<IvEvent> events = macMap.get(ip);
         int eSize = events.size();
         if (eSize < 3) {
            continue;   // Fewer than three events are treated as normal.
         }

         Collections.sort(events);
         for (int i = 1; i < eSize; i++) {
            IvEvent event1 = events.get(i - 1);
            IvEvent event2 = events.get(i);

            long diffMillis = event2.occurred.getTime() - event1.occurred.getTime();
            if (diffMillis < twoDays) {
               ipsToPrint.add(ip);
               break;
            }
         }
      }

      if (ipsToPrint.isEmpty()) {
         p.add("Good: There are no significant mac change events (change within 2 days).");
         p.add(Chunk.NEWLINE);
         p.add(Chunk.NEWLINE);
         section.add(p);
      } else {
         
         p.add("There are devices having mac change events that could indicate a duplicate IP or MAC address.");
         p.add(Chunk.NEWLINE);
         p.add(Chunk.NEWLINE);
         section.add(p);
         
         // Strings are parsed to IpAddress so the output follows IpAddress ordering; toString must
         // reproduce the macMap key for the lookup below to find the events.
         ArrayList<IpAddress> ips = new ArrayList();
         Iterator itips = ipsToPrint.iterator();
         while (itips.hasNext()) {
             String sip = (String)itips.next();
             ips.add (new IpAddress(sip));
         }
         Collections.sort(ips);
         p = new Paragraph("", smallFont);
         Iterator itip = ips.iterator();
         while (itip.hasNext()) {
            IpAddress ip = (IpAddress) itip.next();
            String sIP = ip.toString();

            ArrayList<IvEvent> events = macMap.get(sIP);
            // Link target ipTable_ plus the address matches the destination set in
            // IpHistory.printTable.
            Chunk ipC = itextUtil.createLink(sIP + "   ---------------", smallFont,
                    "ipTable_" + sIP, makeWeblink);
            p.add(ipC);
            p.add(Chunk.NEWLINE);

            Collections.sort(events);
            int index1 = -1;
            int index2 = -1;
            Iterator ev = events.iterator();
            while (ev.hasNext()) {
               IvEvent event = (IvEvent) ev.next();
               Phrase phrase = new Phrase();
               phrase.add(new Chunk(event.occurred + "   "));

               if (event.classtype == 7) {
                  // The MAC address is enclosed in parentheses.
                  index1 = event.description.indexOf("(");
                  index2 = event.description.lastIndexOf(")");
                  // eventMac is the text between the first '(' and the last ')'. The prefix
                  // printed stops before '(', and the suffix printed starts at ')'.
                  String eventMac = event.description.substring(index1 + 1, index2);
                  phrase.add(new Chunk(event.description.substring(0, index1)));
                  Chunk macC = itextUtil.createLink(eventMac, smallFont, "macTable_" + eventMac, makeWeblink);
                  phrase.add(macC);
                  phrase.add(new Chunk(event.description.substring(index2)));
               }
               else {
                  // Other classes are read as '... from M1 to M2'. M1 starts 5 characters after
                  // 'from', skipping 'from ', and ends one character before the first 'to'; M2
                  // starts 3 characters after 'to'. For 'changed from A to B' this gives A and B.
                  index1 = event.description.indexOf("from");
                  index2 = event.description.indexOf("to");
                  String sMac1 = event.description.substring(index1 + 5, index2 - 1);
                  Chunk macC1 = itextUtil.createLink(sMac1, smallFont, "macTable_" + sMac1, makeWeblink);
                  String sMac2 = event.description.substring(index2 + 3);
                  Chunk macC2 = itextUtil.createLink(sMac2, smallFont, "macTable_" + sMac2, makeWeblink);
                  // The prefix runs through 'from' itself (index1 + 4), and ' to ' is added again
                  // between the two MAC links.
                  phrase.add(new Chunk(event.description.substring(0, index1 + 4)));
                  phrase.add(macC1);
                  phrase.add(new Chunk(" to "));
                  phrase.add(macC2);
               }

               p.add(phrase);
               p.add(Chunk.NEWLINE);
            }
            p.add(Chunk.NEWLINE);

         }
         section.add(p);
      }
   }
}
