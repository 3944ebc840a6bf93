/*
 * For each MAC address of interfaces with ifwaspinged=1, collects every event whose description
 * mentions that MAC, then prints the result as a PDF table grouped by MAC. getHistory must run
 * first to fill macMap; printTable only reads it. One SELECT lists the MACs and a second query
 * runs per MAC row. A MAC that appears on several rows is therefore queried again, and its events
 * are added again under the same key.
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

import java.awt.Color;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.apache.logging.log4j.Logger;

public class MacHistory {
    
    /**
     * Maps a colon-separated MAC string to its events in eventid order.
     */
    HashMap<String,ArrayList<IvEvent>>macMap;
    
    public MacHistory() {
        macMap=new HashMap<>();
    }
    
    /**
     * Returns true once every MAC row has been processed, and false after an SQLException; entries
     * added before the failure stay in macMap. Nothing clears the map, so calling this twice
     * appends the events again.
     */
    public boolean getHistory(MysqlConnection conn, Logger logger){
          StringBuilder query = new StringBuilder();
          boolean debug = false;
          if(debug)
               logger.debug("MH mac START");
           
          int total=0;

           // The LENGTH test skips empty and one-character MAC values.
           query.append("SELECT macaddress FROM ifdesc where ifwaspinged=1 and LENGTH(macaddress) > 1" );
         query.append(" order by macaddress");
         Statement stmt = conn.createStatement();
         try {
             ResultSet rs=stmt.executeQuery(query.toString());
             while(rs.next()) {
                //get all events with the mac in the description
                  String macString=rs.getString(1).replace(" ",":");
                  // escape quotes so the value cannot break out of the string literal
                  String macFilter=macString.replace("\\","\\\\").replace("'","''");
                  // The MAC read above has its spaces turned into colons, so "00 1a 2b" becomes
                  // "00:1a:2b". The LIKE pattern matches it anywhere in the description, and
                  // events of class 17 are left out.
                  StringBuilder query2 = new StringBuilder();
                  query2.append("select * from event where description like '%");
                  query2.append(macFilter);
                  query2.append("%' ");
                  query2.append(" and class != 17 ");
                  query2.append(" order by eventid");
                  Statement stmt2= conn.createStatement();
                  ResultSet rs2=stmt2.executeQuery(query2.toString());
                  int count=0;
                  while(rs2.next()) {
                        IvEvent event=new IvEvent(rs2.getInt("EventId"), rs2.getInt("Descid"), rs2.getTimestamp("occurred"), rs2.getString("ipAddress"),
                                rs2.getString("description"), rs2.getInt("type"), rs2.getInt("class"));
                       // A MAC with no matching events never gets a key, so it is absent from the
                       // printed table.
                       if(macMap.containsKey(macString)) {
                           ArrayList<IvEvent> elist=macMap.get(macString);
                           elist.add(event);
                       }
                       else{
                           ArrayList<IvEvent> elist=new ArrayList<>();
                           elist.add(event);
                           macMap.put(macString, elist);
                      }
                       
                       count++;
                  }

                  total+=count; 
                  if(debug)
                    logger.debug("MH mac "+macString+"   "+total+" found "+count); 
                  rs2.close();
                  stmt2.close();
             } // end while
             rs.close();
             stmt.close();
             return true; // all read
         } catch (SQLException se) {
             logger.error("getHistory SqlException: " + se.toString());
        }
      return false;
    
    }


    /**
     * Lays out a three-column table. Each MAC, in sorted order, gets a full-width gray header
     * carrying the local destination macTable_ plus the MAC. One row per event follows, giving
     * time, IP and description. The table is added to the section once all MACs are written.
     */
    public void printTable(Section section, Font smallFont,Font bigFont){
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        float[] widths={20.0f,15.0f,65.0f};
        try {
            table.setWidths(widths);
        } catch (DocumentException ex) {
            java.util.logging.Logger.getLogger(DisconnectedAndPingFailuresTable.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // we know there may be different macs, so... we sort them
        Set macSet=macMap.keySet();
        String keys[]=new String[macSet.size()];
        macSet.toArray(keys);
        List<String> tmpkeyList=Arrays.asList(keys);
        
        // Arrays.asList wraps the key array, and sorting it orders the MACs as plain strings, so
        // letter case affects the order.
        Collections.sort(tmpkeyList);
        
        int count=0;
        for(String mac : tmpkeyList) {
            if(macMap.containsKey(mac)){
                Chunk macChunk=new Chunk("MAC Address:  "+mac,smallFont);
                macChunk.setLocalDestination("macTable_"+mac);
                PdfPCell hCell=new PdfPCell(new Phrase(macChunk));
                hCell.setBackgroundColor(Color.LIGHT_GRAY);
                hCell.setColspan(3);
                table.addCell(hCell);
                table.completeRow();
                
                ArrayList<IvEvent> elist=macMap.get(mac);
                for(IvEvent event: elist){
                    String t=event.occurred.toString();
                    // Timestamp.toString ends with fractional seconds. Dropping two characters
                    // removes a trailing ".0", so 12:30:05.0 prints as 12:30:05.
                    table.addCell(new Phrase(t.substring(0, t.length()-2),smallFont));
                    table.addCell(new Phrase(event.ipAddress,smallFont));
                    table.addCell(new Phrase(event.description,smallFont));
                }
            }
            else {
                System.out.format("MAC %20s     NO entry in macMap%n",mac);
            }
        }
        section.add(table);
    }
  
}
