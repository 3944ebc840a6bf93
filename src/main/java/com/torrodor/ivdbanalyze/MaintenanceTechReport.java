/*
 * Writes the diagnostic and configuration chapters of a PDF report for one network, using
 * OpenPDF/iText classes to build phrases, subsections and tables from an in-memory device map,
 * MySQL event rows and threshold data. doDiagnosticReport runs the connection, device, addressing
 * and bandwidth checks in that order; each adds its own subsection under the shared section and
 * returns a short summary phrase, and the four summaries are joined into one. The device check
 * fills multiMoveIpDevices and the addressing check reads and prunes that list, so their order
 * matters. doConfigurationReport writes straight into the shared section and returns its own
 * summary.
 */
package com.torrodor.ivdbanalyze;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Section;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.torrodor.intravue.ChildInfo;
import com.torrodor.intravue.topology.IntravueNetworkInfo;
import com.torrodor.intravue.topology.IntravueTopology;
import com.torrodor.ivdbanalyze.threshold.BandwidthAnalyzer;
import com.torrodor.ivdbanalyze.threshold.ThresholdTime;
import com.torrodor.ivdbanalyze.threshold.ThresholdsAnalyzer;
import com.torrodor.ivdbanalyze.topo.AutoInsertedInfo;
import com.torrodor.ivdbanalyze.topo.UnresolvedInfo;
import com.torrodor.ivdbanalyze.util.BroadcastTimeEvent;
import com.torrodor.ivdbanalyze.util.DisconnectEvent;
import com.torrodor.ivdbanalyze.util.GeneralEvent;
import com.torrodor.ivdbanalyze.util.PingFailureEvent;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.MemUtil;
import com.torrodor.utils.MonitorLogger;
import com.torrodor.utils.TimeUtil;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.logging.log4j.Logger;

/**
 * One instance serves one network: the device map, time window, topology and connection given to
 * the constructor feed every report method, and all PDF output goes into the current section or
 * subsections created under it.
 */
public class MaintenanceTechReport {
    
    /**
     * Default Times Roman fonts; setFonts can replace four of them, but italicFont always keeps
     * this default.
     */
    Font regularFont = new Font(Font.TIMES_ROMAN, 12);
    Font smallFont = new Font(Font.TIMES_ROMAN, 10);
    Font boldFont = new Font(Font.TIMES_ROMAN, 12, Font.BOLD);
    /**
     * Starts with the same settings as boldFont but is its own Font instance, so warning text can
     * be restyled through setFonts without touching bold headings.
     */
    Font warningFont = new Font(Font.TIMES_ROMAN, 12, Font.BOLD);
    Font italicFont = new Font(Font.TIMES_ROMAN, 12, Font.ITALIC);
    
    /**
     * Used both directly through createStatement/prepareStatement and by the analyzer helpers it
     * is passed to.
     */
    MysqlConnection conn;
    /**
     * Devices of the network, looked up by the descriptor id taken from each key; every per-device
     * loop in this class walks its key set.
     */
    HashMap<Integer, DeviceInfo> nwDeviceMap;
    /**
     * Source of the sample-number windows (6 hours, 60 hours, 30 days, newest sample) that bound
     * every time-based query below.
     */
    ThresholdTime tTime;
    IntravueNetworkInfo nwinfo;
    IntravueTopology ivTopo;
    int topParentDescid;
    /**
     * Parent section; the diagnostic checks each add a titled subsection to it, while the
     * configuration check writes into it directly.
     */
    Section section;
    /**
     * Only read when showMemory is true, to log memory use between report stages.
     */
    Runtime javaRuntime;
    boolean showMemory=false;
    /**
     * IPs of verified devices that had more than one move event; written by doDeviceReport and
     * consumed by doAddressingReport.
     */
    ArrayList<String> multiMoveIpDevices = new ArrayList<>();
    /**
     * Kept as a possible remote link target for summary entries.
     */
    String pdfReportName;
    
    /**
     * Stores the shared inputs by reference, so later changes the caller makes to the map or
     * section are seen by the report methods.
     */
    public MaintenanceTechReport(Section section, MysqlConnection conn, HashMap<Integer, DeviceInfo> deviceMap, ThresholdTime tTime, IntravueTopology ivTopo, IntravueNetworkInfo nwinfo, 
            String reportName, Logger auditLogger, Logger dmpLogger) {
        this.javaRuntime = Runtime.getRuntime();
        this.section=section;
        this.conn=conn;
        this.nwDeviceMap=deviceMap;
        this.ivTopo=ivTopo;
        this.nwinfo=nwinfo;
        this.tTime=tTime;
        pdfReportName = reportName;

    }
    
    /**
     * Later calls add their subsections or text to the section given here.
     */
    public void setSection( Section section) {
        this.section=section;
    }
    
    /**
     * Replaces the fonts used by later calls; call it before any report method so all tables and
     * warnings share one style.
     */
    public void setFonts( Font r, Font s, Font b, Font w) {
        regularFont=r;
        smallFont=s;
        boldFont=b;
        warningFont=w;
    }
    
    /**
     * Runs the four diagnostic checks in a fixed order, separating them with blank lines in the
     * section and collecting each returned summary in one phrase. doDeviceReport must run before
     * doAddressingReport, because the addressing check cross-checks MAC changes against the
     * multi-move list the device check builds. Only the connection check uses tTimes and
     * networkid; the others read the tTime field. A check with nothing to report returns an empty
     * phrase, which adds nothing visible to the result.
     */
    public Phrase doDiagnosticReport(ThresholdTime tTimes, int networkid, boolean makeHyperlinks, Logger logger) {

        Phrase pSummary;
        Phrase diagSummaryPhrase = new Phrase();

        section.add(Chunk.NEWLINE);
        pSummary = doConnectionReport(tTimes, networkid, makeHyperlinks, logger);
        section.add(Chunk.NEWLINE);
        diagSummaryPhrase.add(pSummary);
        
        // Memory logging is gated by showMemory so normal runs skip the extra work.
        if( this.showMemory ) {
            logger.debug( MemUtil.getMemoryString("Before    doDevice    of MaintReport CTOR ", javaRuntime) );
        }
        pSummary = doDeviceReport(logger);
        diagSummaryPhrase.add(pSummary);
        section.add(Chunk.NEWLINE);
        if( this.showMemory ) {
            logger.debug( MemUtil.getMemoryString("Before    doAddressing    of MaintReport CTOR ", javaRuntime) );
        }
        pSummary = doAddressingReport(logger);
        diagSummaryPhrase.add(pSummary);
        section.add(Chunk.NEWLINE);
        if( this.showMemory ) {
            logger.debug( MemUtil.getMemoryString("Before    doBandwidth  of MaintReport CTOR ", javaRuntime) );
        }
        pSummary = doBandwidthReport(logger);
        diagSummaryPhrase.add(pSummary);
        section.add(Chunk.NEWLINE);
        if( this.showMemory ) {
            logger.debug( MemUtil.getMemoryString("Before    doNewDevice    of MaintReport CTOR ", javaRuntime) );
        }
        return diagSummaryPhrase;
        
    }
    
    
    
    /**
     * Checks the whole network for setup problems: share of verified devices, unnamed devices,
     * children under Unresolved, auto-inserted nodes above managed switches, unverified
     * disconnected devices and red-box nodes. Each check writes a WARNING block or a Good line
     * into the section. The returned summary only gets a line for the more serious cases, whose
     * limits are sometimes stricter than the warnings, for example any red box warns but only more
     * than five reach the summary.
     */
    public Phrase doConfigurationReport(ThresholdTime tTime, int networkid, Logger logger) {
        
        Phrase summaryPhrase = new Phrase();
        // Always true here, so every check that finds no problem prints its Good line.
        boolean showGood = true;
        
        // Sets the indentation on the shared section itself, which also affects content added to
        // it later.
        section.setIndentation(18);

        section.add(Chunk.NEWLINE);
        Phrase phrase = new Phrase();
        phrase.add(new Chunk("This section will analyze the database to identify general configuration issues that may improve IntraVUE's ability to provide better diagnostics. ", italicFont));
        phrase.add(Chunk.NEWLINE);
        phrase.add(Chunk.NEWLINE);
        phrase.add(new Chunk("Any issues will appear as a 'Warning' and will include an 'Action Required' for proper deployment and to take full advantage of the IntraVUE diagnostics.", italicFont));
        phrase.add(Chunk.NEWLINE);
        phrase.add(Chunk.NEWLINE);
        section.add(phrase);
        
        //Share of Admin Verified devices (a red box counts as verified) and of devices without a name
        phrase = new Phrase();
        phrase.add(Chunk.NEWLINE);
        int verifiedCount=0;
        int noNameCount=0;
        // One pass gathers both counts; a red box counts as verified. A name can't be both empty
        // and equal to "no name", so each device adds at most one to noNameCount.
        Iterator it = nwDeviceMap.keySet().iterator();
        while( it.hasNext() ) {
            Integer iDescid = (Integer) it.next();
            DeviceInfo di = nwDeviceMap.get(iDescid);
            if( di.verified || di.hasRedBox ) {
                verifiedCount++;
            }
            if( di.name.isEmpty() ) {
                noNameCount++;
            }
            if( di.name.equalsIgnoreCase("no name") ) noNameCount++;
        }
        double percent = 0.0;
        // Division only happens when verifiedCount is positive, so an empty map leaves percent at
        // 0.0. Example: 45 verified of 60 devices gives 0.75, below 0.80, so the warning reads "75
        // per cent".
        if( verifiedCount > 0 ) percent = (float) verifiedCount / (float) nwDeviceMap.size();
        if( percent < 0.80 ) {
            phrase.add(new Chunk("WARNING: "+String.format("%.0f",100.0 * percent)+" per cent of the devices in this network are Admin Verified.", warningFont));
            phrase.add(new Chunk("  Many Intravue features are enhanced when devices are Admin Verified and some analysis in this report is only done on Admin Verified devices."));
            phrase.add(Chunk.NEWLINE);
            phrase.add(new Chunk("       ACTION:  Try to verify all devices except suspicious and unknown devices."));
            section.add(phrase);
            section.add(Chunk.NEWLINE);
        } else {
            phrase.add(new Chunk("Good. "+String.format("%.0f",100.0 * percent)+" per cent of the devices in this network are Admin Verified."));
            section.add(phrase);
            section.add(Chunk.NEWLINE);
        }
        section.add(Chunk.NEWLINE);
        if( percent < 0.80 ) {
            // Reports the unverified share as a truncated integer; with 0.75 verified this is
            // (int)(100 - 75.0) = 25.
            summaryPhrase.add( String.format("%d per cent of devices are NOT admin verified and will not be consider from some statistics.", (int) ( 100 - (100.0 * percent)) ) );
            summaryPhrase.add(Chunk.NEWLINE);
        }
        
        //Warn when more than 5% of the devices have an empty name or 'no name'
        phrase = new Phrase();
        percent = 0.0;
        // Guarded the same way as the verified share. Example: 4 unnamed out of 50 gives 0.08,
        // above 0.05, so the warning shows "8 per cent".
        if( noNameCount > 0 ) percent = (double) noNameCount / nwDeviceMap.size();
        if( percent > 0.05 ) {
            phrase.add(new Chunk("WARNING: "+String.format("%.0f",100.0 * percent)+" per cent of the devices in this network do not have names assigned in Device View.", warningFont));
            phrase.add(Chunk.NEWLINE);
            phrase.add(new Chunk("The use of a name in addition to the IP address and MAC address will make it easier to identify the specific device.  In addition to names the IntraVUE software allows other data to be associated with the device such as Location, Manufacturer, Model, Version or Serial number.  "));
            phrase.add(Chunk.NEWLINE);
            phrase.add(new Chunk("       ACTION:  You can add details in the IntraVUE system by either going to each device's Device Configuration or by using Export/Import and making changes in a spreadsheet."));
            section.add(phrase);
            section.add(Chunk.NEWLINE);
        } else {
            phrase.add(new Chunk("Good. Less than 5% of the devices in this network do not have names assigned."));
            section.add(phrase);
            section.add(Chunk.NEWLINE);
        }
        section.add(Chunk.NEWLINE);
       
        //There should be no nodes connected under unresolved or it indicates one of these:
        //- The MAC address for the device is not obtainable due to a firewall or router SNMP issue.
        //- The Device is not local to Top Parent and mac address is not claimed by switches in the scan range.
        //- There is a conflict in the location of the device. (more than one location being reported).

        phrase = new Phrase();
        // Counts all children under Unresolved; the warning text below only appears if at least
        // one of them is also in the connected list, otherwise a Good line is written.
        int count = UnresolvedInfo.getChildCount(conn, nwinfo, ivTopo, null);
        if (count > 0) {
            ArrayList<DeviceInfo> connected = UnresolvedInfo.getConnectedChildren2(conn, nwinfo, nwDeviceMap, ivTopo, logger);
            if (!connected.isEmpty()) {
                if (count == 1) {
                    phrase.add(new Chunk("WARNING: There is 1 connected device under unresolved.", warningFont));
                } else {
                    phrase.add(new Chunk("WARNING: There are " + connected.size() + " connected devices under Unresolved.", warningFont));
                }
                phrase.add(Chunk.NEWLINE);
                phrase.add(new Chunk("Devices under Unresolved may indicate problems with configuration. Possible causes are:", regularFont));
                phrase.add(Chunk.NEWLINE);
                phrase.add(new Chunk("-   The MAC address for the device is not obtainable due to a firewall or router SNMP issue.", regularFont));
                phrase.add(Chunk.NEWLINE);
                phrase.add(new Chunk("-   The Device is not local to Top Parent and mac address is not claimed by switches in the scan range.", regularFont));
                phrase.add(Chunk.NEWLINE);
                phrase.add(new Chunk("-   There is a conflict in the location of the device. (more than one location being reported).", regularFont));
                phrase.add(Chunk.NEWLINE);
                phrase.add(new Chunk("ACTION: Check to see if the device has an MAC address in this report's Device Information Table. If the device is a managed switch, check 'use SNMP provided MAC' in Device Configuration. ", regularFont));
                phrase.add(Chunk.NEWLINE);
            } else {
                if (showGood) {
                    phrase.add("Good: There were no connected devices under unresolved");
                }
            }
        } else {
            if (showGood) {
                phrase.add("Good: no unresolved node ");
            }
        }
        // The phrase is only empty when showGood is off and nothing was found, in which case the
        // blank line is skipped too.
        if( ! phrase.isEmpty() ) {
            section.add(phrase);
            section.add(Chunk.NEWLINE);
        }
        section.add(Chunk.NEWLINE);
        // Uses the total child count, connected or not, and only passes it on when more than five
        // children are found.
        if( count > 5) {
            summaryPhrase.add( String.format("There are %d connected devices under unresolved, indicating configuration issues.", count) );
            summaryPhrase.add(Chunk.NEWLINE);
        }
        
        //there should be no auto-inserted nodes which have a managed switch as a child.  
        //- This indicates a switch/hub between switches which is not managed.
        //- Unless it is a device that was discovered and then disconnected in the middle of analysis.
        phrase = new Phrase();
        // First finds all auto-inserted nodes in the network, then keeps those having a managed
        // switch as a child; every such node's name is listed under the warning.
        ArrayList<ChildInfo> naList = AutoInsertedInfo.getAutoInsertedInNetwork(conn, nwinfo, ivTopo, logger);
        ArrayList<ChildInfo> switchList = AutoInsertedInfo.getChildSwitches(conn, naList, nwinfo, ivTopo, logger);

        if( switchList.size() > 0 ) {
            phrase.add(new Chunk("WARNING: There is at least one auto-inserted node having a managed switch as a child.", warningFont));
            phrase.add("  There should not be an auto-inserted node, indicating a unmanaged switch/hub between managed switches, ");
            phrase.add(" unless it is due to a device which was discovered and disconnected before it could be completely placed.");
            phrase.add(Chunk.NEWLINE);
            phrase.add("     ACTION REQUIRED: Delete the disconnected device or resolve why the auto-inserted node is there.  Call tech support if needed.");
            phrase.add(Chunk.NEWLINE);
            for( ChildInfo ci : switchList ) {
                phrase.add(new Chunk("           "+ci.name));
                phrase.add(Chunk.NEWLINE);
            }
            section.add(phrase);
            summaryPhrase.add( String.format("There are %d unmanaged devices between managed switches indicating configuration issues.", switchList.size()) );
            summaryPhrase.add(Chunk.NEWLINE);
        } else {
            section.add( new Phrase("Good: No auto-inserted nodes having a managed switch as a child.") );
        }
        section.add(Chunk.NEWLINE);
        section.add(Chunk.NEWLINE);
        
        //Unverified, disconnected devices greater than 5% or greater than 5 indicates might need checking
        int unverifiedDisconnectedDevices=0;
        int totalDevices = nwDeviceMap.size();
        Iterator unverifiedIt = nwDeviceMap.keySet().iterator();
        while ( unverifiedIt.hasNext() ) {
            Integer descid = (Integer) unverifiedIt.next();
            DeviceInfo di = nwDeviceMap.get(descid);
            if( di.verified || di.connected ) continue;
            unverifiedDisconnectedDevices++;
        }
        // Integer percentage, truncated, with an empty map giving 0. Example: 3 of 50 devices
        // gives 6, above 5, so the first warning; 6 of 200 gives 3, but the count of 6 is above 5,
        // so the second warning fires instead.
        int udPercent = totalDevices == 0 ? 0 : (unverifiedDisconnectedDevices*100) / totalDevices;
        phrase = new Phrase();
        if( udPercent > 5 ) {
            phrase.add(new Chunk("WARNING: More than 5% of the devices in this network are unverified, disconnected devices.", warningFont));
            phrase.add(new Chunk("   There should be a minimum of unverified devices so their occurance is unusual.  Disconnected, unverified devices are good candidates for deletion."));
            phrase.add(Chunk.NEWLINE);
            phrase.add(new Chunk("   ACTION REQUIRED:  Verify or Delete as many unverified devices (tan filled boxes) as possible."));
        } else if( unverifiedDisconnectedDevices > 5 ) {
            phrase.add(new Chunk("WARNING: There are less than 5%, but more than 5 devices in this network that are unverified, disconnected devices. ", warningFont));
            phrase.add(new Chunk("   There are "+unverifiedDisconnectedDevices+" unverified devices."));
            phrase.add(Chunk.NEWLINE);
            phrase.add(new Chunk("   ACTION REQUIRED:  Verify or Delete as many unverified devices (tan filled boxes) as possible."));
        } else {
            if( showGood ) phrase.add("Good: There are less than 5 devices in this network that are unverified, disconnected devices.");
        }
        if( ! phrase.isEmpty() ) {
            section.add(phrase);
            section.add(Chunk.NEWLINE);
        }
        section.add(Chunk.NEWLINE);
        
        //Count the red filled nodes (ip addresses containing '-') in this network
        phrase = new Phrase();
        // Red filled nodes are the ifdesc rows in this network whose ipaddress contains a '-';
        // every matching row adds one, and on SQLException the count reached so far is kept and
        // the error logged.
        int redCount=0;
        try {
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT ifd.descid, ipaddress FROM ifdesc as ifd, descriptor as d where ipaddress like '%-%' and ifd.descid=d.descid and d.NetworkId="+networkid);

            while (rs.next()) {
                redCount++;
            }
            rs.close();

        } catch (SQLException se) {
            logger.error("doDeviceReport reboxes SqlException: " + se.toString());
        }
        if( redCount > 0 ) {
            phrase.add(new Chunk("WARNING: There are "+redCount+" red filled nodes in this network.", warningFont));
            phrase.add("  Red filled nodes represent the original location of a device that has been admin verified and configured not to move.");
            phrase.add("  They are red filled to force your attention to them.");
            phrase.add(Chunk.NEWLINE);
            phrase.add(new Chunk("    Device Move.", boldFont));
            phrase.add("    If a verified device is moved from the verified location a red filled box indicates the old, verified location and a tan filled box will represent the new location.");
            phrase.add(Chunk.NEWLINE);
            phrase.add("    ACTION REQUIRED. Move the device back and the red box will turn back blue, otherwise delete the red box and verify the new location.");
            phrase.add(Chunk.NEWLINE);
            phrase.add(new Chunk("    Duplicate IP or conflict.", boldFont));
            phrase.add("    Duplicate IPs will make a device appear in two locations based on the two different macs of the devices with the same IP.  The red filled and tan filled boxes show you the locations of the conflict.");
            phrase.add(Chunk.NEWLINE);
            phrase.add("    ACTION REQUIRED. Change the IP of one of the devices.");
            phrase.add(Chunk.NEWLINE);
            phrase.add(new Chunk("    Switch Move.", boldFont));
            phrase.add("    Switches connected to (both) redundant routers have their packets take multiple paths, see 'trunking' under Help.  Switches connected in a spanning tree ring that changes will cause red boxes at the verified positions of the ring, for those switches that change.");
            phrase.add(Chunk.NEWLINE);
            phrase.add("    ACTION REQUIRED: Edit the trunkingdefs.txt file in the case of redundant routers; Either delete the red boxes or cause the ring to return to its original configuration for spanning tree changes.");
            section.add(phrase);
        } else {
            section.add( new Phrase("Good: There are no admin verified devices that have moved (red nodes).") );
        }
        section.add(Chunk.NEWLINE);
        section.add(Chunk.NEWLINE);
        
        // A single red box already gives a warning in the section, but the summary line needs more
        // than five.
        if( redCount > 5 ) {
            summaryPhrase.add( String.format("There are %d admin verified devices which have been moved and not resolved.", redCount) );
            summaryPhrase.add(Chunk.NEWLINE);
        }
        
        return summaryPhrase;

    }
    
   /**
    * Builds the Connection Issues subsection from three sources: ping failures and disconnects
    * from DisconnectedAndPingFailuresTable, and link speed changes from LinkSpeedChangeTable. Each
    * part sorts its rows, trims low-activity devices, and counts devices over a 6-hour or 60-hour
    * limit toward the summary. The local section variable shadows the field, so everything here
    * goes into the new subsection.
    */
   private Phrase doConnectionReport(ThresholdTime tTimes, int  networkid, boolean makeHyperlinks, Logger logger) {
        
        Phrase summaryPhrase = new Phrase();
        Section section = this.section.addSection(new Paragraph(new Chunk("Connection Issues", boldFont)));
        
        section.setIndentation(18);

        section.add(Chunk.NEWLINE);
        Paragraph para = new Paragraph();
        Chunk chunk = new Chunk("Devices with connections issues:  ", boldFont);
        para.add(chunk);
        para.add(new Chunk("Reporting devices that have the highest connection problems (ping failures). ", italicFont));
        para.add(new Chunk("You may want to check the connections, wire, and port speed settings to minimize or eliminate these issues", italicFont) );
        section.add(para);
        para = new Paragraph();
        DisconnectedAndPingFailuresTable dpfTable;
        HashMap<Integer, DisconnectedAndPingFailureData> dpfMap;
        

        ArrayList<PingFailureEvent> pfEvents = new ArrayList<>();
        // Loads per-device ping failure counts for this network's window; the resulting map is
        // keyed by descriptor id.
        dpfTable = new DisconnectedAndPingFailuresTable( tTimes, networkid);
        dpfTable.getPingFailuresForNetwork(conn, nwDeviceMap, logger );
        dpfMap = dpfTable.getDataMap();  //descid,data

        // Summary limits for ping failures; a device counts when its 60-hour count passes 100 or
        // its 6-hour count passes 30.
        int summary6hrLimit = 30;
        int summary60hrLimit = 100;
        int summaryCount = 0;
        if( ! dpfMap.isEmpty() ) {
            
            section.add(Chunk.NEWLINE);
            List<DisconnectedAndPingFailureData> dpfList = new ArrayList<>(dpfMap.values());
            
            for( DisconnectedAndPingFailureData dpfd : dpfList ) {
                // Copies each device's 6-hour, 60-hour and 30-day counts into a PingFailureEvent
                // so the list can be sorted by that class's ordering.
                pfEvents.add(new PingFailureEvent( dpfd.ipAddress, dpfd.name, dpfd.get6hourPF(), dpfd.get60hourPF(), dpfd.get30dayPF()) );
            }
            
            PdfPTable table = new PdfPTable(5);
            dpfTable.printOnlyFailuresHeader(table, section);
            
            Collections.sort(pfEvents);
            
            int total = pfEvents.size();
            int count=0;
            // The quiet-device filter only applies when more than 10 devices had failures.
            // Example: with 12 devices, one with hr60 = 0 and hr6 = 2 is skipped, one with hr60 =
            // 0 and hr6 = 3 is kept. count grows after each added row and the loop stops once it
            // exceeds 15, so at most 16 rows are shown.
            for( PingFailureEvent pfEvent : pfEvents) {
                //if there are more than 10 records:
                //  only include the records that have at least 1 entries in the last 60 or 3 or more in last 6 hour
                if( total > 10 ) { 
                    if( pfEvent.hr60 == 0 ) {
                        if( pfEvent.hr6 < 3 ) {
                            continue;
                        }
                    }
                }
                dpfTable.addPfRowToTable(table, smallFont, pfEvent, makeHyperlinks);
                // Only rows actually added to the table can raise summaryCount, so devices dropped
                // by the filter or the row cap never reach the summary.
                if( pfEvent.hr60 > summary60hrLimit || pfEvent.hr6 > summary6hrLimit ) {
                    summaryCount++;
                }
                count++;
                if( count > 15) {
                    break;
                }
            }
            section.add(table);
        } else {
            section.add(Chunk.NEWLINE);
            section.add(Chunk.NEWLINE);
            para.add( "GOOD: There are NO devices that have connection problems (ping failures). ");
            section.add(para);
            section.add(Chunk.NEWLINE);
        }
        section.add(Chunk.NEWLINE);
        section.add(Chunk.NEWLINE);

        para = new Paragraph();
        
        if( summaryCount > 0 ) {
            boolean testlinking = false;
            if (testlinking) {
                String linkName = "summaryPf_" + networkid;
                section.add( new Chunk("CHANGE TO EMPTY STRING WHEN WORKING").setLocalDestination(linkName) );

                Chunk c = new Chunk("[Link]  ");
                Font linkFont = new Font(regularFont);
                linkFont.setColor(Color.BLUE);
                linkFont.setStyle(Font.UNDERLINE);
                c.setFont(linkFont);
                boolean useLocal = true;
                if (useLocal) {
                    c.setLocalGoto(linkName);
                } else {
                    String remotePdfName = pdfReportName;
                    c.setRemoteGoto(remotePdfName, linkName);
                }
                summaryPhrase.add(c);
                summaryPhrase.add(String.format("There were %d devices with ping failures exceeding %d in 6 hours or %d in 60 hours", 
                    summaryCount, summary6hrLimit, summary60hrLimit ));
            
                summaryPhrase.add(Chunk.NEWLINE);
            }
        }
        /* ************************************************************************
        
                NOW DO THE DISCONNECTS
        ************************************************************************ */
        chunk = new Chunk("Devices with Disconnection Events:  ", boldFont);
        para.add(chunk);
        para.add(new Chunk("Reporting devices that have the highest disconnect events (EXCEPT 'auto-connect' devices). ", italicFont));
        section.add(para);
        para = new Paragraph();
        
        // A fresh table object holds the disconnect data, so its map does not mix with the ping
        // failure map read above.
        dpfTable = new DisconnectedAndPingFailuresTable( tTimes, networkid);
        dpfTable.getDisconnectsForNetwork(conn, nwDeviceMap, logger);
        ArrayList<DisconnectEvent> discEvents = new ArrayList<>();
        dpfMap = dpfTable.getDataMap();  //descid,data
        // Disconnect summary limits are lower than the ping failure ones: more than 30 in 60 hours
        // or more than 10 in 6 hours.
        summary6hrLimit = 10;
        summary60hrLimit = 30;
        summaryCount=0;

        if (!dpfMap.isEmpty()) {

            section.add(Chunk.NEWLINE);
            section.add(Chunk.NEWLINE);

            List<DisconnectedAndPingFailureData> dpfList = new ArrayList<>(dpfMap.values());

            for (DisconnectedAndPingFailureData dpfd : dpfList) {
                discEvents.add(new DisconnectEvent(dpfd.ipAddress, dpfd.name, dpfd.get6hourDisc(), dpfd.get60hourDisc(), dpfd.get30dayDisc(), dpfd.getTotalDisc()));
            }

            PdfPTable table = new PdfPTable(5);
            dpfTable.printOnlyDisconnectsHeader(table);

            Collections.sort(discEvents);
            int count = 0;
            int total = discEvents.size();
            
            // Unlike the ping table, the filter always applies here: a device with no disconnects
            // in 60 hours needs at least 3 in the last 6 hours to be shown. count only counts
            // shown rows, and the loop ends after 16 of them.
            for (DisconnectEvent event : discEvents) {

                //skip devices with no disconnects in the last 60 hours and fewer than 3 in the last 6 hours
                if( event.hr60 == 0 ) {
                    if( event.hr6 < 3 ) {
                        continue;
                    }
                }
                count++;

                // The table helper takes a DisconnectedAndPingFailureData, so one is rebuilt from
                // the sorted event and its four disconnect counts copied back in.
                DisconnectedAndPingFailureData dpfd = new DisconnectedAndPingFailureData(event.ip, 0, event.name);
                dpfd.setDiscValues(event.hr6, event.hr60, event.day30, event.total);
                dpfTable.addOnlyDisconnectRowToTable(table, smallFont, dpfd, makeHyperlinks);
                if (event.hr60 > summary60hrLimit || event.hr6 > summary6hrLimit) {
                    summaryCount++;
                }

                if (count > 15) {
                    break;
                }
            }

            // If every device was filtered out, a 'significant' note replaces the empty table.
            if (count > 0) {
                section.add(table);
            } else {
                section.add(Chunk.NEWLINE);
                section.add(Chunk.NEWLINE);
                para.add("There are NO devices with \'significant\' Disconnection Events. ");
                section.add(para);
                section.add(Chunk.NEWLINE);
            }
        } else {
            section.add(Chunk.NEWLINE);
            section.add(Chunk.NEWLINE);
            para.add("There are NO devices with Disconnection Events. ");
            section.add(para);
            section.add(Chunk.NEWLINE);
        }
        section.add(Chunk.NEWLINE);
        section.add(Chunk.NEWLINE);

        para = new Paragraph();

        /* ************************************************************************
        
                NOW DO THE Link Speeds
        ************************************************************************ */
        if( summaryCount > 0 ) {
            summaryPhrase.add( String.format("There were %d devices with disconnects exceeding %d in 6 hours or %d in 60 hours", 
                    summaryCount, summary6hrLimit, summary60hrLimit ));
            
            summaryPhrase.add(Chunk.NEWLINE);
        }
        chunk = new Chunk("Devices with Link Speed changes:  ", boldFont);
        para.add(chunk);
        para.add(new Chunk("Reporting devices that changed their link speed.", italicFont));
        section.add(para);
        para = new Paragraph();

        LinkSpeedChangeTable lscTable = new LinkSpeedChangeTable(tTimes, networkid);
        // Link speed change data is keyed by IP address rather than descriptor id.
        lscTable.getLinkspeedChangesForNetwork(conn, nwDeviceMap, logger);
        HashMap<String, LinkSpeedChangeData> lsChangeMap
                = lscTable.getLinkSpeedChangeData();  //ip, data

        List<LinkSpeedChangeData> finalList = new ArrayList<>();
        Iterator it = lsChangeMap.entrySet().iterator();

        int summaryCount6 = 0;
        int summaryCount60 = 0;

        // Keeps only devices with at least one change across the 6-hour, 60-hour and 30-day
        // counts; the rest never reach the table.
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            LinkSpeedChangeData data = (LinkSpeedChangeData) pairs.getValue();
            int sum = data.get30dayLinkChange()
                    + data.get60hourLinkChange()
                    + data.get6hourLinkChange();
            if (sum > 0) {
                finalList.add(data);
            }
        }

        if (finalList.isEmpty()) {
            section.add(Chunk.NEWLINE);
            section.add(Chunk.NEWLINE);
            para.add("There are NO link speed change events. ");
            section.add(para);
            section.add(Chunk.NEWLINE);
        } else {
            Collections.sort(finalList);

            section.add(Chunk.NEWLINE);
            section.add(Chunk.NEWLINE);
            PdfPTable table = new PdfPTable(5);

            lscTable.printOnlyTableHeader(table,logger);
            int count = 0;
            // Every kept device is shown; there is no row cap here. Devices with a change in the
            // 6-hour or 60-hour window are counted for the summary.
            for (LinkSpeedChangeData data : finalList) {
                lscTable.addRowToTable(table, smallFont, data, makeHyperlinks);
                count++;
                if( data.get6hourLinkChange() > 0 ) summaryCount6++;
                if( data.get60hourLinkChange() > 0 ) summaryCount60++;
            }

            if (count > 0) {
                section.add(table);
            } else {
                section.add(Chunk.NEWLINE);
                section.add(Chunk.NEWLINE);
            }
        }
        // Limits of zero mean any device with a change in the last 6 or 60 hours adds the summary
        // line; changes only in the 30-day window do not.
        summary6hrLimit = 0;
        summary60hrLimit = 0;
        if( summaryCount6 > summary6hrLimit || summaryCount60 > summary60hrLimit ) {
            summaryPhrase.add( String.format("There were devices reporting link speed changes within the last 60 hours.") );
            summaryPhrase.add(Chunk.NEWLINE);
        }
        return summaryPhrase;
    }

    /**
     * Builds the Device Issues subsection in two parts. The first compares each device's ping
     * responses over the last 6 hours with its threshold and lists devices with runs of
     * consecutive over-limit samples. The second lists move events of verified, non-auto-connect
     * devices over the last 30 days and records IPs with more than one move for the addressing
     * check.
     */
    private Phrase doDeviceReport(Logger logger) {
        
        Phrase summaryPhrase = new Phrase();
        boolean debug=false;
        Section section = this.section.addSection(18, new Paragraph(new Chunk("Device Issues", boldFont)));
        
        section.add(Chunk.NEWLINE);
        Paragraph para = new Paragraph();
        Chunk chunk = new Chunk("Ping Response time issues:  ", boldFont);
        para.add(chunk);
        para.add(new Chunk("Reporting devices having periods in which the ping response threshold is exceeded for 2 or more consecutive minutes in the last 6 hours of scanning.", italicFont));
        para.add(new Chunk("  Reported devices could be overloaded or having internal issues.", italicFont));
        para.add(new Chunk("  They may be devices which should have their thresholds increased from the default, like wireless devices.", italicFont));
        section.add(para);
        para = new Paragraph();
        
        section.add(Chunk.NEWLINE);

        // Index 0 is the first and index 1 the last sample number of the 6-hour window.
        int[] times = tTime.get6HourStartEndTimes();

        Iterator it = nwDeviceMap.keySet().iterator();
        int devicesOverCount=0;
        int summary2xOverLimit=10;
        int summaryOverLimit=25;
        boolean overLimit = false;
        
        PdfPTable pingOverTable = makePingOverTable();

        while (it.hasNext()) {
            Integer descid = (Integer) it.next();
            DeviceInfo di = nwDeviceMap.get(descid);
            String ip = di.ipAddress;
            if (debug) {
                logger.debug(MemUtil.getMemoryString("doing threshid " + ip, javaRuntime));
            }
            // Devices without an IP, including the literal text "null", are skipped and so never
            // appear in the table or affect the summary flag.
            if( ip==null || ip.equals("null")) {
                if( debug ) {
                    logger.debug("doDeviceReport: No ip for descid "+descid);
                }
                continue;
            }
            // Threshold and responses are looked up by the device's child ping threshold id, not
            // by descid.
            int threshid = di.childPingTid;
            double limit = ThresholdsAnalyzer.getPingThresholdForThreshid(conn, threshid, null);
            // The map is sorted by sample number, so the loop below sees responses in time order,
            // which the consecutive-over count relies on.
            SortedMap<Integer,Double> pingsMap = ThresholdsAnalyzer.getPingResponsesForDevice(conn, threshid, times[0], times[1], null);
            Iterator pingIt = pingsMap.keySet().iterator();
            int sample;
            int count=0;
            int countOver=0;
            int countOver2x=0;  //minutes over the threshold that directly follow another minute over it
            double val, max=0;
            double total=0;
            boolean lastOver=false;
            // A sample counts toward countOver2x only when the sample right before it in the map
            // was also over the limit. Example: over, over, under, over, over, over gives
            // countOver 5 and countOver2x 3. Gaps in the sample numbers are not checked, so two
            // over-limit samples separated by missing minutes still count as consecutive.
            while( pingIt.hasNext() ) {
                sample = (Integer) pingIt.next();
                val = pingsMap.get(sample);
                total += val;
                if (val > max) {
                    max = val;
                }
                if( val > limit ) {
                    countOver++;
                    if( lastOver ) {
                        countOver2x++;
                    }
                    lastOver=true;
                } else {
                    lastOver=false;
                }
                count++;
            }
            if( countOver2x > 0 ) {
                // Only devices with at least one consecutive over-limit pair are listed; count is
                // then at least 2, so the average never divides by zero. Threshold, average and
                // maximum are all divided by 1000 before display.
                addPingOverData( pingOverTable, ip, di.name, limit/1000.0, total/count/1000.0, max/1000.0, count, countOver, countOver2x);
                devicesOverCount++;
            }
            // Sets one flag for the whole network and stops testing once it is set. Integer
            // percentages are used: 40 consecutive-over samples of 360 give 11, above 10;
            // otherwise 95 over samples of 360 give 26, above 25.
            if( count > 0 ) {
                if( ! overLimit ) {
                    int percent = (100*countOver2x) / count;
                    if( percent > summary2xOverLimit ) {
                        overLimit=true;
                    }
                    if( ! overLimit ) {
                        percent = (100*countOver) / count;
                        if( percent > summaryOverLimit ) {
                            overLimit=true;
                        }
                    }
                }
            }
        }
        if( devicesOverCount == 0 ) {
            section.add(Chunk.NEWLINE);
            para.add( "GOOD: There are NO devices that have connection problems (ping failures). ");
            section.add(para);
            section.add(Chunk.NEWLINE);
        } else {
            section.add(para);
            section.add(Chunk.NEWLINE);
            section.add(pingOverTable);
        }
        para = new Paragraph();
        
        section.add(Chunk.NEWLINE);
        section.add(Chunk.NEWLINE);
              
        if( overLimit ) {
            summaryPhrase.add( String.format("Device(s) exceeds ping threshold for a significant percent of the time. ") );
            summaryPhrase.add(Chunk.NEWLINE);
        }
        
        
        /* ************************************************************************
        
                NOW DO THE DEVICE MOVES
        ************************************************************************ */

        chunk = new Chunk("Device Moves:  ", boldFont);
        para.add(chunk);
        para.add(new Chunk("Reporting devices which moved in the last 30 days which are admin verified and not enabled for automatic moves.", italicFont));
        section.add(para);
        para = new Paragraph();
        
        section.add(Chunk.NEWLINE);
        section.add(Chunk.NEWLINE);
                
        
        // Each row of the boundary array holds a window's start at index 0; the CALC_ constants
        // pick the 30-day, 6-hour and 60-hour rows.
        int[][] calcTimes = this.tTime.getCalculatedTimeBoundaries();

        Timestamp newestTime = TimeUtil.convertSamplenoToTimestamp(tTime.newest);
        Timestamp oldestTime = TimeUtil.convertSamplenoToTimestamp(calcTimes[ThresholdTime.CALC_30day][0]);
        Timestamp oldest6hrTime = TimeUtil.convertSamplenoToTimestamp(calcTimes[ThresholdTime.CALC_6hr][0]);
        Timestamp oldest60hrTime = TimeUtil.convertSamplenoToTimestamp(calcTimes[ThresholdTime.CALC_60hr][0]);

        int summary6hrCount = 0;
        int summary60hrCount = 0;
        
        ArrayList<GeneralEvent> movedEvents = new ArrayList<>();
        // The per-device start time is a parameter, while the newest time is written into the SQL
        // as text. Results come back in event id order.
        StringBuilder query =new StringBuilder();
        query.append("SELECT * FROM event as e ");
        query.append("WHERE e.descid=?");  
        query.append(" and e.occurred > ? and e.occurred < '");
        query.append(newestTime).append("' ");
        query.append(" and e.class=").append(104);
        query.append(" order by e.eventid");  //ascending event order
        
        // Finds the most recent class 13 event for a device; it can move that device's window
        // start forward.
        String query2 = "SELECT occurred from event where descid=? and class=13 order by occurred desc limit 1";
        
        String debugQuery1 = "";
        String debugQuery2 = "";
        
        it = nwDeviceMap.keySet().iterator();
        try {
            //LOOP EACH DESCID RETRIEVING MOVED EVENTS
            PreparedStatement ps = conn.prepareStatement(query.toString());
            PreparedStatement ps2 = conn.prepareStatement(query2);
            
            while (it.hasNext()) {
                Integer descid = (Integer) it.next();
                DeviceInfo di = nwDeviceMap.get(descid);
                
                // Moves are only reported for devices that are verified or have a red box and are
                // not set to auto-connect.
                if (!di.verified && !di.hasRedBox) {
                    continue;
                }
                if (di.autoConnect) {
                    continue;
                }
                // Both queries are keyed by the device's parentid rather than by the map key.
                ps2.setInt(1, di.parentid);
                debugQuery2 = ps2.toString();
                ResultSet rs = ps2.executeQuery();
                // Starts at the 30-day boundary and moves to the latest class 13 event only when
                // that event is newer, so earlier moves are left out of this device's list.
                Timestamp timeToUse = oldestTime;
                if( rs.next() ) {
                    Timestamp ts2 = rs.getTimestamp(1);
                    if( ts2.after(oldestTime) ) {
                        timeToUse = ts2;
                    }
                }
                rs.close();

                ps.setInt(1, di.parentid);
                ps.setTimestamp(2, timeToUse);
                debugQuery1 = ps.toString();
                rs = ps.executeQuery();
                
                int count=0;
                // Each row adds one event and goes into at most one time bucket: after the 6-hour
                // start it counts only as 6-hour; otherwise, after the 60-hour start, it counts as
                // 60-hour. Example: events 2, 10 and 100 hours old give summary6hrCount 1 and
                // summary60hrCount 1.
                while (rs.next()) {
                    movedEvents.add(new GeneralEvent(rs.getString("ipAddress"), di.name, rs.getInt("EventId"), rs.getString("occurred"), rs.getString("description"), rs.getInt("descid")));
                    count++;
                    Timestamp ts = rs.getTimestamp("occurred");
                    if( ts.after(oldest6hrTime) ) {
                        summary6hrCount++;
                        continue;
                    } else {
                        if( ts.after(oldest60hrTime) ) {
                            summary60hrCount++;
                        }
                    }
                }
                rs.close();
                
                //devices with more than one move are checked again in the addressing report
                if( count > 1 ) {
                    multiMoveIpDevices.add(di.ipAddress);
                }
            }
            ps.close();
        } catch (SQLException se) {
            NhmLog.error("doDeviceReport moves SqlException: " + se.toString());
            NhmLog.error("doDeviceReport sql1 > "+debugQuery1);
            NhmLog.error("doDeviceReport sql2 > "+debugQuery2);
        }

        if( movedEvents.isEmpty() ) {
            para.add("There are NO admin verified devices that moved.");
            section.add(para);
        } else {
            para.add(new Chunk("Configuration Note:  If any of these devices are allowed to move, the IntraVUE administrator should check the Auto Connect checkbox in Device Configuration.", italicFont) );
            section.add(para);
            section.add(Chunk.NEWLINE);
            PdfPTable movesTable = makeEventsTable();
            // After sorting, a grey header row is written whenever the IP changes from the
            // previous event, so consecutive events of one IP share one header.
            Collections.sort(movedEvents);
            String lastIp="";
            for( GeneralEvent event : movedEvents ) {
                if( ! lastIp.equals(event.ip) ) {
                    addEventIp(movesTable, event.ip, event.name);
                    lastIp=event.ip;
                }
                addEventData(movesTable, event.time, event.description);
            }
            section.add(movesTable);
        }
        
        debugQuery1="";
        debugQuery2="";
        movedEvents.clear();
        
        int limit6hrMoves=3;
        int limit60hrMoves=10;
        
        // Summary limits: more than 3 moves in 6 hours or more than 10 in 60 hours, counted over
        // all devices together.
        if( summary6hrCount > limit6hrMoves || summary60hrCount > limit60hrMoves) {
            summaryPhrase.add( String.format("There were verified devices with more than %d moves within 6 hours or more than %d within 60 hours",
                    limit6hrMoves, limit60hrMoves) );
            summaryPhrase.add(Chunk.NEWLINE);
        }
        
        return summaryPhrase;
    }
    
    /**
     * Builds the Addressing Issues subsection over the 30-day window: class 19 events, shown as
     * MAC address changes, and class 20 events, shown as IP address changes. MAC changes are
     * matched against the IPs doDeviceReport found with more than one move, and against red-box
     * devices, to warn about likely duplicate IPs. Matched IPs are removed from
     * multiMoveIpDevices.
     */
    private Phrase doAddressingReport(Logger logger) {
        
        Phrase summaryPhrase = new Phrase();
        
        Section section = this.section.addSection(18, new Paragraph(new Chunk("Addressing Issues", boldFont)));
        section.add(Chunk.NEWLINE);
        Paragraph para = new Paragraph();
        Chunk chunk = new Chunk("Changed MAC addresses (potential duplicate IPs):  ", boldFont);
        para.add(chunk);
        para.add(new Chunk("  These devices had changes in their MAC address in the last 30 days which might indicate a duplicate IP address.", italicFont));
        para.add(new Chunk("  If this device has also been reported in the 'Device Moves' section, it is VERY likely to be a duplicate ip address.", italicFont));
        section.add(para);
        section.add(Chunk.NEWLINE);
        para = new Paragraph();
        
        Timestamp newestAnalyzedTimestamp = TimeUtil.convertSamplenoToTimestamp(tTime.newest);
        int[][] calcTimes = this.tTime.getCalculatedTimeBoundaries();

        Timestamp oldestTime = TimeUtil.convertSamplenoToTimestamp(calcTimes[ThresholdTime.CALC_30day][0]);
        // The change table is bound to this network and the same 30-day window used by the event
        // queries below.
        IpMacChangeTable ipMacTable = new IpMacChangeTable(conn, nwinfo.networkId, oldestTime, newestAnalyzedTimestamp);
        
        ArrayList<Integer> culledList = ipMacTable.getCulledChanges( nwDeviceMap, 19, null);
        if( culledList.size() > 0 ) {
            NhmLog.error("TBD: !!!!! there are culled mac changes");
        }
        // Fetches class 19 events for the devices in the map over the 30-day window.
        ArrayList<GeneralEvent> changeEvents = EventAnalyzer.getNetworkEventsForClassForPeriod(conn, oldestTime, newestAnalyzedTimestamp,
                nwDeviceMap, 19, "", logger);
        
        //skip MAC change events that mention 00:00:0c
        ArrayList<GeneralEvent> finalEvents = new ArrayList<>();
        // Events whose description contains this exact text are dropped before any warning or
        // table is made.
        for( GeneralEvent event: changeEvents  ) {
            if( event.description.contains("00:00:0c") ) {
                continue;
            }
            finalEvents.add(event);
        }
        
        if (finalEvents.isEmpty() ) {
            para.add("Good: There are no MAC change events indicating changes in IP.");
            para.add(Chunk.NEWLINE);
            para.add(Chunk.NEWLINE);
            section.add(para);
        } else {
            boolean newSummary=false;
            boolean foundWarning = false;
            boolean redboxWarning = false;
            String previousIp="";
            // newSummary turns true when two events in a row have the same IP, compared
            // case-insensitively, so it depends on the order the events arrive in.
            for( GeneralEvent finalE : finalEvents) {
                String ip = finalE.ip;
                if( ip.equalsIgnoreCase(previousIp) ) {
                    newSummary=true;
                }
                boolean foundMoveIp = false;
                // Every list entry equal to the event's IP gives a warning line, so an IP listed
                // twice is warned about twice.
                for( String moveIp : multiMoveIpDevices ) {
                    if( moveIp.equals(finalE.ip) ) {
                        section.add( new Chunk("      WARNING: IP "+moveIp+" has move and mac change events and is probably a duplicate IP.", warningFont ));
                        section.add(Chunk.NEWLINE);
                        foundWarning=true;
                        foundMoveIp=true;
                    }
                }
                // Only checked when no move match was found; the event's descid must be a key of
                // the device map, since the result is used without a null check.
                if( ! foundMoveIp ) {
                    DeviceInfo di = nwDeviceMap.get(finalE.descid);
                    if( di.hasRedBox ) {
                        section.add( new Chunk("      WARNING: Verified IP "+di.ipAddress+" has mac change event(s) and is a possible duplicate IP.", warningFont ));
                        section.add(Chunk.NEWLINE);
                        redboxWarning=true;
                    }
                }
                // remove(Object) drops only the first matching entry, so a duplicate entry can
                // still match a later event with the same IP.
                if( foundMoveIp ) { 
                    multiMoveIpDevices.remove(finalE.ip);
                }
                previousIp=ip;
            }
            // The move-based summary takes priority; the red-box line is only added when no move
            // match occurred.
            if( foundWarning ) {
                section.add(Chunk.NEWLINE);
                summaryPhrase.add( String.format("There are probable duplicate IP(s) based on moves and mac changes.") );
                summaryPhrase.add(Chunk.NEWLINE);
            } else if( redboxWarning ) {
                section.add(Chunk.NEWLINE);
                summaryPhrase.add( String.format("There are probable duplicate IP(s) based changed macs on verified device(s).") );
                summaryPhrase.add(Chunk.NEWLINE);
            }
            // Lists the filtered MAC change events only, not the ones dropped above.
            ipMacTable.printChangesTable(this, section, "MAC", finalEvents);
            section.add(Chunk.NEWLINE);
            section.add(Chunk.NEWLINE);
            if( newSummary ) {
                summaryPhrase.add( String.format("There are multiple MAC address changes for at least one device.") );
                summaryPhrase.add(Chunk.NEWLINE);
            }
        }
        
        
        /* ************************************************************************
        
                NOW DO CHANGED IP ADDRESSES 
        ************************************************************************ */

        chunk = new Chunk("Changed IP Addresses (potential duplicate MAC addresses):  ", boldFont);
        para.add(chunk);
        para.add(new Chunk("  These devices had changes in their IP address in the last 30 days which might indicate a duplicate MAC address.", italicFont));
        section.add(para);
        section.add(Chunk.NEWLINE);
        para = new Paragraph();
        
        culledList.clear();
        // Reads the changes for class 20 in place of class 19.
        culledList = ipMacTable.getCulledChanges( nwDeviceMap, 20, null);
        if( culledList.size() > 0 ) {
            NhmLog.error("TBD: !!!!! there are culled ip changes");
        }

        changeEvents = EventAnalyzer.getNetworkEventsForClassForPeriod(conn, oldestTime, newestAnalyzedTimestamp, 
                nwDeviceMap, 20, "", logger);

        if (changeEvents.isEmpty()) {
            para.add("Good: There are no IP change events indicating changes in MAC addresses.");
            para.add(Chunk.NEWLINE);
            para.add(Chunk.NEWLINE);
            section.add(para);
        } else {
            ipMacTable.printChangesTable(this, section, "IP", changeEvents);
        }
        
        section.add(Chunk.NEWLINE);
        section.add(Chunk.NEWLINE);
        
        // Same bucketing as the move count: events after the 6-hour start count only in count6,
        // older ones after the 60-hour start in count60. The line is added when count6 exceeds 2
        // or count60 exceeds 5.
        if( ! changeEvents.isEmpty() ) {
            Timestamp oldest6hrTime = TimeUtil.convertSamplenoToTimestamp(calcTimes[ThresholdTime.CALC_6hr][0]);
            Timestamp oldest60hrTime = TimeUtil.convertSamplenoToTimestamp(calcTimes[ThresholdTime.CALC_60hr][0]);
            int count6=0;
            int count60=0;
            for(GeneralEvent event : changeEvents ) {
                // Event times are held as text and parsed back to Timestamps here for the
                // comparison.
                Timestamp ets = TimeUtil.convertTimestampString(event.time);
                if( ets.after(oldest6hrTime) ) {
                    count6++;
                    continue;
                }
                if( ets.after(oldest60hrTime) ) {
                    count60++;
                }
            }
            int limit6=2;
            int limit60=5;
            if( count6 > limit6 || count60 > limit60) {
                summaryPhrase.add( String.format("There were %d IP changes in 6 hours and %d changes in 60 hours", count6, count60) );
                summaryPhrase.add(Chunk.NEWLINE);
            }
        }
        

        return summaryPhrase;
           
   }

    /**
     * Builds the Broadcast Issues subsection: a table of switches with SNMP state events in the
     * last 30 days, then two bandwidth scans over devices plus auto-inserted nodes. Devices found
     * with bad SNMP data are handed to both scans. The storm scan uses a 50% limit over 30 days
     * and can add a summary line; the point-to-point scan uses 40% over 60 hours and only writes
     * to the section.
     */
    private Phrase doBandwidthReport(Logger logger) {
        
        Phrase summaryPhrase = new Phrase();
        
        Section section = this.section.addSection(18, new Paragraph(new Chunk("Broadcast Issues", boldFont)));
        section.add(Chunk.NEWLINE);
        Paragraph para = new Paragraph();

        section.add(Chunk.NEWLINE);
        section.add(Chunk.NEWLINE);

        Chunk chunk = new Chunk("Switches with 'Lost' SNMP.  ", boldFont);
        para.add(chunk);
        para.add(new Chunk("Reporting switches having lost SNMP events in the last 30 days.", italicFont));
        section.add(para);
        para = new Paragraph();
        section.add(Chunk.NEWLINE);
        
        int[][] calcTimes = this.tTime.getCalculatedTimeBoundaries();

        Timestamp newestTime = TimeUtil.convertSamplenoToTimestamp(tTime.newest);
        Timestamp oldestTime = TimeUtil.convertSamplenoToTimestamp(calcTimes[ThresholdTime.CALC_30day][0]);
        ArrayList<GeneralEvent> events = new ArrayList<>();
        // Both window bounds are written into the SQL as text; only the descid is a parameter.
        // Descending event id order puts the newest event first, which the loop below relies on.
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM event as e ");
        query.append("WHERE e.descid=?");  
        query.append(" and e.occurred > '").append(oldestTime).append("' ");
        query.append(" and e.occurred < '").append(newestTime).append("' ");
        query.append(" and e.class=").append(105);
        query.append(" order by e.eventid DESC");  //need this to be descending 
        
        Iterator it = nwDeviceMap.keySet().iterator();
        String debugQuery2 = "";
        try {
            //LOOP EACH SWITCH RETRIEVING SNMP STATE EVENTS
            PreparedStatement ps = conn.prepareStatement(query.toString());

            while (it.hasNext()) {
                Integer descid = (Integer) it.next();
                DeviceInfo di = nwDeviceMap.get(descid);
                // Only switches are queried, again keyed by parentid.
                if( ! di.isSwitch ) continue;
                ps.setInt(1, di.parentid);
                debugQuery2 = ps.toString();
                ResultSet rs = ps.executeQuery();
                int eventsCount=0;
                String state="";
                String lastdate="";
                boolean foundEvent=false;
                String ip="";
                // Every row adds one to eventsCount, but only the first, newest row sets the state
                // and date. Example: three rows whose newest description contains "lost" give
                // "SNMP currently Lost, changed state 3 times"; the match is case-sensitive.
                while( rs.next() ) {
                    foundEvent=true;
                    ip=rs.getString("ipAddress");
                    if( eventsCount == 0 ) {
                        String descr = rs.getString("description");
                        if( descr.indexOf("lost") == -1 ) {
                            state="Active";
                        } else {
                            state="Lost";
                        }
                        lastdate = rs.getString("occurred");
                    }
                    eventsCount++;
                }
                if( foundEvent ) {
                    // One summary event per switch; -1 fills the event id slot, and the descid
                    // comes from childid.
                    events.add( new GeneralEvent(ip, di.name, -1, lastdate, "SNMP currently "+state+", changed state "+eventsCount+" times", di.childid) );
                }
                rs.close();
            }
            ps.close();
        } catch (SQLException se) {
            NhmLog.error("doDeviceReport switchlostsnmp SqlException: " + se.toString());
            NhmLog.error("doDeviceReport sql1 > "+query);
            NhmLog.error("doDeviceReport sql2 > "+debugQuery2);
        }

        if( events.isEmpty() ) {
            para.add("GOOD.  There are no switches with lost SNMP events.");
            section.add(para);
        } else {
            PdfPTable table = makeEventsTable();
            Collections.sort(events);
            String lastIp="";
            for (GeneralEvent event : events  ) {
                if( ! lastIp.equals(event.ip) ) {
                    addEventIp(table, event.ip, event.name);
                    lastIp=event.ip;
                }
                addEventData(table, event.time, event.description);
            }
            section.add(table);
        }
        events.clear();
        
        /*************************************************************************
        
            Add the auto-inserted nodes and find the devices with bad SNMP
        *************************************************************************/
        
        ArrayList<DeviceInfo> na_nodesList = AutoInsertedInfo.getDeviceInfo(conn, nwinfo.networkId, logger);

        // HashMap.clone is shallow: adding auto-inserted nodes leaves nwDeviceMap unchanged, but
        // both maps hold the same DeviceInfo objects. Nodes are keyed by childid and replace any
        // entry with that key.
        HashMap<Integer, DeviceInfo> bwDeviceMap = (HashMap<Integer, DeviceInfo>) nwDeviceMap.clone();
        for( DeviceInfo di : na_nodesList ) {
            bwDeviceMap.put(di.childid, di);
        }

        section.add(Chunk.NEWLINE);

        int first30daySample = tTime.get30DayStartEndTimes()[0];
        // The bad SNMP scan covers the 30-day window up to the newest sample, over devices plus
        // auto-inserted nodes.
        ArrayList<DeviceInfo> badSnmpList = ThresholdsAnalyzer.getBadSnmpDevices(conn, bwDeviceMap, first30daySample, tTime.newest,null);
        
        
        /* ************************************************************************

                NOW DO THE Broadcasts
         ************************************************************************ */

        para = new Paragraph();
        chunk = new Chunk("Potential broadcast storms in last month:  ", boldFont);
        para.add(chunk);
        // These doubles appear in the text as written by Java, so the reader sees "50.0%".
        double xmitLimit = 50.0; double recvLimit = 50.0;
        para.add(new Chunk("  Reporting times when at least one device has more than "+xmitLimit+"% transmit bandwidth and at least 3 other devices have greater than "+recvLimit+"% receive bandwidth (Switches excluded).", italicFont));
        section.add(para);
        section.add(Chunk.NEWLINE);

        int begin = tTime.get30DayStartEndTimes()[0];
        int end = tTime.newest;

        // Two stages: first find minutes where devices pass the transmit or receive limits, then
        // look for storm patterns in those minutes.
        ArrayList<BroadcastTimeEvent> events2 = BandwidthAnalyzer.getOverLimitBandwidthMinutes(conn, badSnmpList, bwDeviceMap, begin, end, xmitLimit, recvLimit, tTime, logger);
        ArrayList<BroadcastTimeEvent> stormEvents = BandwidthAnalyzer.analyzeStormMinutes(events2, xmitLimit, recvLimit,logger);
        
        if( stormEvents.isEmpty() ) {
            para = new Paragraph("GOOD: No broadcast storms detected");
            section.add(para);
            section.add(Chunk.NEWLINE);
        } else {
            BandwidthAnalyzer.printTable2(section, smallFont, stormEvents, xmitLimit, logger);
            summaryPhrase.add( String.format("A potential broadcast storm may have occurred."));
            summaryPhrase.add(Chunk.NEWLINE);
        }
        section.add(Chunk.NEWLINE);
        para = new Paragraph();
        
        /* ************************************************************************
        
                NOW DO THE PointToPoints
        ************************************************************************ */
        chunk = new Chunk("Point to Point traffic:  ", boldFont);
        para.add(chunk);
        para.add(new Chunk("  The following end devices had simultaneous bursts in trasmitted and received traffic that exceeded 40% bandwidth in the last 60 hours.", italicFont));
        para.add(new Chunk("  This could be a large file transfer between these two devices.", italicFont));
        section.add(para);
        section.add(Chunk.NEWLINE);
        events.clear();
        // Only the start changes to the 60-hour window; the end stays at the newest sample.
        begin = tTime.get60HourStartEndTimes()[0];
        xmitLimit = 40.0; recvLimit = 40.0;
        events2.clear();
        // The bad SNMP list from the 30-day scan is reused for this shorter window.
        events2 = BandwidthAnalyzer.getOverLimitBandwidthMinutes(conn, badSnmpList, bwDeviceMap, begin, end, xmitLimit, recvLimit, tTime, logger);
        ArrayList<BroadcastTimeEvent> p2pEvents = BandwidthAnalyzer.analyzePointToPointMinutes(events2, xmitLimit, recvLimit,logger);

        if (p2pEvents.isEmpty()) {
            para = new Paragraph("No large point to point transfers detected");
            section.add(para);
            section.add(Chunk.NEWLINE);
        } else {
            BandwidthAnalyzer.printTable2(section, smallFont, p2pEvents, xmitLimit, logger);
        }
        section.add(Chunk.NEWLINE);

        return summaryPhrase;
    }

    private void doNewDeviceReport(MonitorLogger logger) {
        
    }

    private void printBadSnmpDevices(Section section, Font smallFont, ArrayList<DeviceInfo> list) {

        for (DeviceInfo di : list) {
            Phrase p = new Phrase("    " +di.ipAddress + "          " + di.name);
            section.add(p);
            section.add(Chunk.NEWLINE);
        }
        section.add(Chunk.NEWLINE);
    }
    
    /**
     * Eight columns with relative widths; the header order must match the cell order in
     * addPingOverData. If the widths are rejected, the error is logged and the table keeps equal
     * widths.
     */
    private PdfPTable makePingOverTable() {
            
        PdfPTable table = new PdfPTable(8);
        table.setWidthPercentage(90);
        float[] widths = {9,20, 7, 6, 6, 6, 6, 6};
        try {
            table.setWidths(widths);
        } catch (DocumentException ex) {
            NhmLog.error("makePingOverTable Document Excpetion due to table widths, "+ex.getMessage());
        }
        table.addCell(new Phrase("IP Address", smallFont));
        table.addCell(new Phrase("Name", smallFont));
        table.addCell(new Phrase("Threshold", smallFont));
        table.addCell(new Phrase("Avg", smallFont));
        table.addCell(new Phrase("Max", smallFont));
        table.addCell(new Phrase("Minutes", smallFont));
        table.addCell(new Phrase("Over", smallFont));
        table.addCell(new Phrase("Conseq. Over", smallFont));
        return table;
    }
    
    /**
     * Adds one row of eight cells in header order; the three time values are printed with one
     * decimal.
     */
    private void addPingOverData(PdfPTable table, String ip, String name, double limit, double avg, double max, int count, int countOver, int countOver2x ) {
        table.addCell(new Phrase(ip, smallFont));
        table.addCell(new Phrase(name, smallFont));
        String text = String.format("%.1f", limit);
        table.addCell(new Phrase(text, smallFont));
        text = String.format("%.1f", avg);
        table.addCell(new Phrase(text, smallFont));
        text = String.format("%.1f", max);
        table.addCell(new Phrase(text, smallFont));
        table.addCell(new Phrase(""+count, smallFont));
        table.addCell(new Phrase(""+countOver, smallFont));
        table.addCell(new Phrase(""+countOver2x, smallFont));
    }
    
    /**
     * Three columns in a 1:1:2 ratio with no header; rows come from addEventIp and addEventData.
     */
    public PdfPTable makeEventsTable() {
            
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(90);
        float[] widths = {1, 1, 2};
        try {
            table.setWidths(widths);
        } catch (DocumentException ex) {
            NhmLog.error("makeEventsTable Document Excpetion due to table widths, "+ex.getMessage());
        }
        return table;
    }
    
    /**
     * Writes a grey group row: the IP in the first column and the name spanning the other two,
     * filling all three columns.
     */
    public void addEventIp( PdfPTable table, String ip, String name ) {

        PdfPCell hCell = new PdfPCell (new Phrase(ip, smallFont));
        hCell.setBackgroundColor(Color.LIGHT_GRAY);
        table.addCell(hCell);

        hCell = new PdfPCell (new Phrase(name, smallFont));
        hCell.setColspan(2);
        hCell.setBackgroundColor(Color.LIGHT_GRAY);
        table.addCell(hCell);

    }
    
    /**
     * The time takes the first column and the description the other two; completeRow pads the row
     * if it is short.
     */
    public void addEventData(PdfPTable table, String time, String description) {
    
        PdfPCell hCell = new PdfPCell (new Phrase(time, smallFont));
        table.addCell(hCell);
        hCell = new PdfPCell (new Phrase(description,smallFont));
        hCell.setColspan(2);
        table.addCell(hCell);
        table.completeRow();
    }
}
