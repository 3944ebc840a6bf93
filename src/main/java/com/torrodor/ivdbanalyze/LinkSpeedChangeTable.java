/*
 * Builds per-device counts of link speed change events for one network and renders them as PDF
 * table rows. getLinkspeedChangesForNetwork queries events of class 35 for the whole history, then
 * again for each threshold period that has data. Each result is folded into lsChangeMap under the
 * matching period index. The printing methods then read those counts, together with the same
 * ThresholdTime flags, to decide which cells show a number and which are greyed. The map is
 * rebuilt on every fetch and keyed by IP or IP:port.
 */
package com.torrodor.ivdbanalyze;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.torrodor.ivdbanalyze.threshold.ThresholdTime;
import com.torrodor.ivdbanalyze.util.GeneralEvent;
import com.torrodor.ivdbanalyze.util.itextUtil;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.TimeUtil;

import java.awt.Color;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.Logger;

public class LinkSpeedChangeTable {
/**
 * Keyed by the string from getIpPortFromEvent, so each port of a device gets its own entry,
 * separate from the bare IP.
 */
HashMap <String,LinkSpeedChangeData> lsChangeMap;
int networkid;
/**
 * Says which periods have data and gives their start and end times in minutes; both fetching and
 * printing consult it.
 */
ThresholdTime tTimes;

public LinkSpeedChangeTable(ThresholdTime tTimes,int networkid) {
    this.tTimes=tTimes;
    this.networkid=networkid;
    lsChangeMap=new HashMap<>();
}

public HashMap <String,LinkSpeedChangeData>getLinkSpeedChangeData() {
    return lsChangeMap;
}

public void getLinkspeedChangesForNetwork(MysqlConnection conn, HashMap<Integer, DeviceInfo> deviceMap, Logger logger) {
    
    // get all changes for TOTAL time
    Timestamp startTime=TimeUtil.convertMinuteTimeToTimestamp(0L);
    // The total window runs from minute time 0 up to the latest event date returned for "max".
    Timestamp endTime=EventAnalyzer.getIvFirstOrLastEventDate(conn, "max", logger);
    // Cleared first so counts from an earlier call are not added to.
    lsChangeMap.clear();
    boolean debug=false;
    if(debug){
        logger.debug("getLinkspeedChangesForNetwork DEBUG: TOTAL "+startTime+"   "+endTime);
    }
    // Total counts are always gathered. Each later block runs only when its period has data, so a
    // period without data leaves its slot at 0 in every entry.
    ArrayList<GeneralEvent> eventsList=EventAnalyzer.getNetworkEventsForClassForPeriod(conn, startTime, endTime, deviceMap, 35, null, logger);
    updateLinkspeedEventsMap(eventsList,LinkSpeedChangeData._TOTAL,logger);

    // get all changes for the last 30 days
    if(tTimes.has30DayData()){
        int times[]=tTimes.get30DayStartEndTimes();
        if(debug){
            logger.debug("getLinkspeedChangesForNetwork DEBUG: 30DAY "+TimeUtil.convertMinuteTimeToTimestamp(times[0])+"    "+
            TimeUtil.convertMinuteTimeToTimestamp(times[1]));
        }
        eventsList.clear();
        eventsList=EventAnalyzer.getNetworkEventsForClassForPeriod(conn, TimeUtil.convertMinuteTimeToTimestamp(times[0]), TimeUtil.convertMinuteTimeToTimestamp(times[1]),
                deviceMap, 35, "", logger);
        // An empty result skips the update, leaving every entry's slot for this period at 0.
        if(!eventsList.isEmpty())
            updateLinkspeedEventsMap(eventsList,LinkSpeedChangeData._30DAY,logger);
    }
    
    // get all changes for the last 60 hours
    if(tTimes.has60HourData()){
        int times[]=tTimes.get60HourStartEndTimes();
        if(debug){
            logger.debug("getLinkspeedChangesForNetwork DEBUG: 60HOUR "+TimeUtil.convertMinuteTimeToTimestamp(times[0])+"    "+
            TimeUtil.convertMinuteTimeToTimestamp(times[1]));
        }
            eventsList.clear();
            eventsList=EventAnalyzer.getNetworkEventsForClassForPeriod(conn, TimeUtil.convertMinuteTimeToTimestamp(times[0]), TimeUtil.convertMinuteTimeToTimestamp(times[1]),
                deviceMap, 35, "", logger);
        if(!eventsList.isEmpty())
            updateLinkspeedEventsMap(eventsList,LinkSpeedChangeData._60HOUR,logger);
    }
    
    // get all changes for the last 6 hours
    if(tTimes.has6HourData()){
        int times[]=tTimes.get6HourStartEndTimes();
        if(debug){
            logger.debug("getLinkspeedChangesForNetwork DEBUG: 6HOUR "+TimeUtil.convertMinuteTimeToTimestamp(times[0])+"    "+
            TimeUtil.convertMinuteTimeToTimestamp(times[1]));
        }

        eventsList.clear();
        eventsList=EventAnalyzer.getNetworkEventsForClassForPeriod(conn, TimeUtil.convertMinuteTimeToTimestamp(times[0]), TimeUtil.convertMinuteTimeToTimestamp(times[1]),
                deviceMap, 35, "", logger);
        if(!eventsList.isEmpty())
            updateLinkspeedEventsMap(eventsList,LinkSpeedChangeData._6HOUR,logger);
    }
}

    /**
     * Adds one to the given period slot for each event, creating an entry the first time a key is
     * seen. New entries get descid 0 and take their name from that first event.
     */
    private void updateLinkspeedEventsMap(ArrayList<GeneralEvent> linkChangeList,int typeToChange,Logger logger) {
        boolean debug=false;
    for(GeneralEvent event : linkChangeList) {
            // Events whose description contains "from 0" are not counted in any period.
            if(event.description.contains("from 0"))
                continue;
            String ipAndPort=getIpPortFromEvent(event);
            // see if this IP or IP:port is in the table, if so increment it.
            // otherwise add it
            if(lsChangeMap.containsKey(ipAndPort)) {
                LinkSpeedChangeData lscd=lsChangeMap.get(ipAndPort);
                lscd.incrementLinkChange(typeToChange);
                if(debug)
                        NhmLog.error("updateLinkspeedEventsMap DEBUG: type "+typeToChange+"  found map entry for "+ipAndPort
                                +", "+lscd.toString());
            } //end if found key
            else { // we need to add a new entry
                LinkSpeedChangeData lscd=new LinkSpeedChangeData(ipAndPort,0,event.name);
                lscd.incrementLinkChange(typeToChange);
                if(debug)
                        NhmLog.error("updateLinkspeedEventsMap DEBUG: type "+typeToChange+"  NEW map entry for "+ipAndPort
                                +", "+lscd.toString());
                lsChangeMap.put(ipAndPort, lscd);
            } // end else should add a record
               
            
        }// end for
    }

    private String getIpPortFromEvent(GeneralEvent event) {
        StringBuilder ipPort=new StringBuilder();
        ipPort.append(event.ip);
        int index=event.description.indexOf("Port");
        if(index != -1) {
            int index2=event.description.indexOf("changed");
            String sport=event.description.substring(index+5, index2-1);
            ipPort.append(":");
            // Parsing drops leading zeros, so "Port 07" and "Port 7" share one key.
            ipPort.append(Integer.parseInt(sport));
        }
        return ipPort.toString();
    }
    
    /**
     * Writes a title row and the column headings: address, name, and counts for 30 days, 60 hours
     * and 6 hours; the total count has no column. Five relative widths are set. A
     * DocumentException from setWidths is logged and the header is still written.
     */
    public void printOnlyTableHeader(PdfPTable table,Logger logger){
        table.setWidthPercentage(90);
         float[] widths={40.0f,60.0f,15.0f,15.0f,15.0f};
        try {
            table.setWidths(widths);
        } catch (DocumentException ex) {
           NhmLog.error("LinkSpeedChangeTable:printOnlyTableHeader DocumentException "+ex.getMessage());
        }
        PdfPCell grayCell= new PdfPCell(new Phrase("  "));
        grayCell.setBackgroundColor(Color.DARK_GRAY);
        PdfPCell hCell= new PdfPCell(new Phrase("Devices with Link Speed Changes"));
        hCell.setColspan(10);
        hCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        table.addCell(hCell);
        // completeRow closes the title row so the headings start on a new row.
        table.completeRow();
        
        table.addCell("IP Address(:Port)");
        table.addCell("Device Name");

        // One cell is reused for the three period headings, with its phrase replaced before each
        // addCell.
        PdfPCell dataCell=new PdfPCell();
        dataCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        dataCell.setPhrase(new Phrase("Last 30 Days"));
        table.addCell(dataCell);
        dataCell.setPhrase(new Phrase("Last 60 Hours"));
        table.addCell(dataCell);
        dataCell.setPhrase(new Phrase("Last 6 Hours"));
        table.addCell(dataCell);
    }
    
    /**
     * Adds one five-cell row. The first cell is the address as a chunk from itextUtil.createLink,
     * named linkspeedTable_ plus the address and passed makeHyperlinks. Then come the name and the
     * 30-day, 60-hour and 6-hour counts. A zero count prints as a blank, and a period without data
     * gets a light gray cell instead of a number.
     */
    public void addRowToTable(PdfPTable table,Font font,LinkSpeedChangeData lscd, boolean makeHyperlinks) {

        PdfPCell grayCell=new PdfPCell(new Phrase("  "));
        grayCell.setBackgroundColor(Color.LIGHT_GRAY);
        PdfPCell darkCell= new PdfPCell(new Phrase("  "));
        darkCell.setBackgroundColor(Color.DARK_GRAY);

        Chunk ipC=itextUtil.createLink(lscd.ipAddress, font, "linkspeedTable_"+lscd.ipAddress, makeHyperlinks);
        table.addCell(new Phrase(ipC));
        table.addCell(new Phrase(lscd.name,font));

        PdfPCell dataCell=new PdfPCell();
        dataCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        int value=0;
        boolean useGray=false;
        
        value=lscd.get30dayLinkChange();
        if(tTimes.has30DayData()) {
            if(value ==0)
                dataCell.setPhrase(new Phrase(" "));
            else
                dataCell.setPhrase(new Phrase(""+value,font));
        }
        else
            useGray=true;
        // useGray is reset after use so the 60-hour column decides afresh.
        if(useGray){
            table.addCell(grayCell);
            useGray=false;
        }
        else
            table.addCell(dataCell);
        
        value=lscd.get60hourLinkChange();
        if(tTimes.has60HourData()) {
            if(value ==0)
                dataCell.setPhrase(new Phrase(" "));
            else
                dataCell.setPhrase(new Phrase(""+value,font));
        }
        else
            useGray=true;
        if(useGray){
            table.addCell(grayCell);
            useGray=false;
        }
        else
            table.addCell(dataCell);

        // The 6-hour count is written whatever has6HourData says. When that period had no data,
        // the count stayed 0 during fetching and so prints as a blank.
        value=lscd.get6hourLinkChange();
        if(value ==0)
            dataCell.setPhrase(new Phrase(" "));
        else
            dataCell.setPhrase(new Phrase(""+value,font));
        table.addCell(dataCell);
    }
    
}
