/*
 * Builds the summary parts of a PDF analysis report with the iText library: an operating-dates and
 * licence paragraph, two device tables, a colour legend for those tables, and an introduction
 * whose text depends on the report type. Each static method is independent and writes straight
 * into a Document or Section that the caller supplies, so the caller sets the order in which parts
 * appear. The device tables and the legend share the background-colour constants held on the
 * analyzer class, so a status swatch in a table matches the swatch that explains it in the legend.
 * Devices come from a map of DeviceInfo values, which both table methods copy into a list and sort
 * by DeviceInfo's natural order before writing rows.
 */
package com.torrodor.ivdbanalyze;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.ListItem;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Section;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.torrodor.dsbsvr.server.IntravueDbAnalyzer;
import com.torrodor.ivdbanalyze.util.itextUtil;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.ProductKey;
import com.torrodor.utils.TimeUtil;

import java.awt.Color;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportSummary {
    /**
     * Writes a single paragraph with the event range, the scanner sample range, an inclusive day
     * count, the version and the product key details; first and last must be non-null because both
     * are printed with toString(). If the document rejects the paragraph, the DocumentException is
     * logged and nothing is added.
     */
    static public void reportOperatingDates(MysqlConnection conn, Document doc,
            Timestamp first, Timestamp last, int scannerFirst, int scannerLast, String version, String productKey) {
        Paragraph p;
        try {
            p = new Paragraph();
            p.add("Time used for this report:");
            p.add(Chunk.NEWLINE);
            p.add(Chunk.NEWLINE);
            p.add("First event: ");
            p.add(first.toString());
            p.add(Chunk.NEWLINE);
            p.add("Last event: ");
            p.add(last.toString());
            p.add(Chunk.NEWLINE);
            p.add(Chunk.NEWLINE);
            p.add("First scanner data time: ");
            // Scanner times arrive as sample numbers and are turned into readable datetimes by
            // TimeUtil, not passed as Timestamps.
            p.add(TimeUtil.samplenoAsDatetime(scannerFirst));
            p.add(Chunk.NEWLINE);
            p.add("Last scanner data time: ");
            p.add(TimeUtil.samplenoAsDatetime(scannerLast));
            p.add(Chunk.NEWLINE);
            // Integer division drops any partial day, and the increment then counts both end days;
            // events 36 hours apart give 129600000 / 86400000 = 1, then 2 days, and events on the
            // same instant give 1.
            long elapsedDays = ((last.getTime() - first.getTime()) / 86400000);
            elapsedDays++;
            p.add(Chunk.NEWLINE);
            p.add("Number of days from first event to last scanner time: " + elapsedDays);
            p.add(Chunk.NEWLINE);
            p.add(Chunk.NEWLINE);
            // A null or empty version is replaced so the line never prints "null" or a blank
            // value.
            if (version == null || version.isEmpty())
                version = "not found";
            p.add("Last Version of Intravue:  " + version);
            p.add(Chunk.NEWLINE);
            p.add("Product Key:   " + ProductKey.getPrettyPk(productKey));
            p.add(Chunk.NEWLINE);
            p.add("Node count limit:   " + ProductKey.getLimitFromProductKey(productKey));
            p.add(Chunk.NEWLINE);
            doc.add(p);
        } catch (DocumentException ex) {
            Logger.getLogger(ReportSummary.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Adds a 7-column device table to a section: IP, connection swatch, verified swatch, name, and
     * three columns chosen by the caller through type numbers passed to getNameByType.
     * userDefinedNames supplies those three headers and must hold at least three entries, or
     * get(2) throws.
     */
    static public void printNetworkIpTable(Section section, Font font,
            HashMap<Integer, DeviceInfo> nwDeviceMap,  int col1Number, int col2Number, int col3Number,
            ArrayList<String> userDefinedNames, boolean makeHyperlinks) throws DocumentException {

        Paragraph p = new Paragraph("Device Information:");
        section.add(p);
        section.add(Chunk.NEWLINE);

        PdfPTable table = new PdfPTable(7);
        table.setWidthPercentage(100f);
        // Widths are relative, so the two swatch columns each take 1/39 of the table width and the
        // IP column takes 6/39.
        float widths [] = {6f, 1f, 1f, 7f, 8f, 8f, 8f};
        table.setWidths(widths);

        table.addCell("IP Address");          // col 0
        table.addCell("C");                   // col 1 connection status
        table.addCell("V");                   // col 2 verified status
        table.addCell("Device Name");         // col 3
        table.addCell(userDefinedNames.get(0));   // col 4
        table.addCell(userDefinedNames.get(1));   // col 5
        table.addCell(userDefinedNames.get(2));   // col 6
        
        String name1, name2, name3;
        List<DeviceInfo> ipDevices = new ArrayList<DeviceInfo>(nwDeviceMap.values());
        // Sorting relies on DeviceInfo being Comparable, giving a stable row order across runs
        // instead of HashMap iteration order.
        Collections.sort(ipDevices);
        int count = 0;
        for (DeviceInfo ipinfo : ipDevices) {         // fill the rest of the table
            // The anchor name "ipTable_" plus the address, together with makeHyperlinks, is handed
            // to createLink, so rows in both table methods share the same anchor scheme for a
            // given IP.
            Chunk ipC = itextUtil.createLink(ipinfo.ipAddress, font, "ipTable_" + ipinfo.ipAddress, makeHyperlinks);
            table.addCell(new Phrase(ipC));     // col 0
            PdfPCell statusCell = new PdfPCell(new Phrase("  "));       // col 1
            if (ipinfo.connected)
                statusCell.setBackgroundColor(IntravueDbAnalyzer.connectedBackground);
            else
                statusCell.setBackgroundColor(IntravueDbAnalyzer.disconnectedBackground);
            // A wireless access point shows "W" and takes precedence over the lower-case "w" for a
            // wireless device; a device with neither flag keeps the blank two-space phrase.
            if (ipinfo.isWAP) {
                statusCell.setPhrase(new Phrase("W"));
            } else if (ipinfo.isWirelessDevice) {
                statusCell.setPhrase(new Phrase("w"));
            }
            table.addCell(statusCell);          // col 1
            
            statusCell = new PdfPCell(new Phrase("  "));       // col 2
            if (ipinfo.verified) {
                statusCell.setBackgroundColor(IntravueDbAnalyzer.verifiedBackground);
            } else {
                statusCell.setBackgroundColor(IntravueDbAnalyzer.unverifiedBackground);
            }
            // A red 2-point border marks the device; the legend describes this as a move or
            // conflict with a new location, with the background still showing verified or not.
            if (ipinfo.hasRedBox) {
                statusCell.setBorderWidth(2f);
                statusCell.setBorderColor(Color.RED);
            } 
            table.addCell(statusCell);          // col 2
            table.addCell(new Phrase(ipinfo.name, font));                 // col 3
            
            boolean debugValues = false;
            // With the local flag set to false, the else branch is the path that runs, producing
            // the same three cells without console output.
            if (debugValues) {
                name1 = ipinfo.getNameByType(col1Number);
                name2 = ipinfo.getNameByType(col2Number);
                name3 = ipinfo.getNameByType(col3Number);
                table.addCell(new Phrase(name1, font));   // col 4
                table.addCell(new Phrase(name2, font));   // col 5
                table.addCell(new Phrase(name3, font));   // col 6
                System.out.println("DEBUG: ip " + ipinfo.ipAddress + " 1 " + name1 + " 2 " + name2 + " 3 " + name3);
            } else {
                table.addCell(new Phrase(ipinfo.getNameByType(col1Number), font));   // col 4
                table.addCell(new Phrase(ipinfo.getNameByType(col2Number), font));   // col 5
                table.addCell(new Phrase(ipinfo.getNameByType(col3Number), font));   // col 6
            }
        }
        section.add(table);
    }
    
    /**
     * Writes the network-wide device table straight to the document, listing IP, connection and
     * verified swatches, MAC, netmask and name for every device, preceded by a total count line.
     * The table is built as an incomplete iText table so rows can be written out while it grows
     * instead of being held until the end.
     */
    static public void printNetworkIpTable(Document doc, Font font, 
            HashMap<Integer, DeviceInfo> nwDeviceMap, boolean makeHyperlinks) throws DocumentException {

        Paragraph p = new Paragraph("TOTAL IPs found in network " + nwDeviceMap.size());
        doc.add(p);
        p = new Paragraph("    ");
        doc.add(p);

        PdfPTable table = new PdfPTable(6);
        // Marking the table incomplete lets each doc.add write out the rows finished so far and
        // keep the table open for more rows; without it, every add would write the whole table
        // again.
        table.setComplete(false);
        table.setWidthPercentage(90f);
        float widths [] = {6f, 1f, 1f, 8f, 6f, 12f};
        table.setWidths(widths);
        table.addCell("IP Address");
        table.addCell("C");
        table.addCell("V");
        table.addCell("Mac Address");
        table.addCell("Netmask");
        table.addCell("Device Name");
        
        PdfPCell statusCell;
        List<DeviceInfo> ipDevices = new ArrayList<DeviceInfo>(nwDeviceMap.values());
        Collections.sort(ipDevices);
        int count = 0;
        for (DeviceInfo ipinfo : ipDevices) {
            Chunk ipC = itextUtil.createLink(ipinfo.ipAddress, font, "ipTable_" + ipinfo.ipAddress, makeHyperlinks);
            table.addCell(new Phrase(ipC));
            statusCell = new PdfPCell(new Phrase("  "));
            if (ipinfo.connected) {
                statusCell.setBackgroundColor(IntravueDbAnalyzer.connectedBackground);
            } else {
                statusCell.setBackgroundColor(IntravueDbAnalyzer.disconnectedBackground);
            }
            if (ipinfo.isWAP) {
                statusCell.setPhrase(new Phrase("W"));
            } else if (ipinfo.isWirelessDevice) {
                statusCell.setPhrase(new Phrase("w"));
            }
            table.addCell(statusCell);
            
            statusCell = new PdfPCell(new Phrase("  "));
            if (ipinfo.verified) {
                statusCell.setBackgroundColor(IntravueDbAnalyzer.verifiedBackground);
            } else {
                statusCell.setBackgroundColor(IntravueDbAnalyzer.unverifiedBackground);
            }

            table.addCell(statusCell);
            // Spaces in the MAC are turned into colons for the anchor only, so "00 1A 2B" becomes
            // the anchor "macTable_00:1A:2B" while the cell text keeps the spaced form; macAddress
            // must be non-null.
            String anchor = ipinfo.macAddress.replace(" ", ":");
            Chunk macC = itextUtil.createLink(ipinfo.macAddress, font, "macTable_" + anchor, makeHyperlinks);
            table.addCell(new Phrase(macC));
            table.addCell(new Phrase(ipinfo.netmask, font));
            table.addCell(new Phrase(ipinfo.name, font));
            // incomplete table: write finished rows out every 10 devices
            if (count++ % 10 == 0)
                doc.add(table);
        }
        // Marking the table complete before the last add writes out the remaining rows and closes
        // the table; an empty device map still yields the header row here.
        table.setComplete(true);
        doc.add(table);
    }
    
    /**
     * Builds a 4-column legend laid out as two swatch-and-label pairs per row, connection status
     * on the left and verified status on the right, using the same colour constants and red-border
     * style as the device tables.
     */
    static public void printNetworkLegend(Section section, Font boldFont) {
        PdfPCell cell;
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(90f);
        float widths[] = {1f, 8f, 1f, 16f};
        // If the widths are rejected, the error is logged and the legend is still built with the
        // table's default widths.
        try {
            table.setWidths(widths);
        } catch (DocumentException ex) {
            Logger.getLogger(ReportSummary.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Each header spans one swatch column plus its label column, so it sits above the pair it
        // describes.
        cell = new PdfPCell(new Phrase("C = Connection Status"));
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase("V = Verified Status"));
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        
        cell = new PdfPCell();
          cell.setBackgroundColor(IntravueDbAnalyzer.connectedBackground);
          table.addCell(cell);
          table.addCell("Connected");
        
        cell = new PdfPCell();
          cell.setBackgroundColor(IntravueDbAnalyzer.verifiedBackground);
          table.addCell(cell);
          table.addCell("Known and Verified");
        
        cell = new PdfPCell();
          cell.setBackgroundColor(IntravueDbAnalyzer.disconnectedBackground);
          table.addCell(cell);
          table.addCell("Disconected");
        
        cell = new PdfPCell();
          cell.setBackgroundColor(IntravueDbAnalyzer.unverifiedBackground);
          table.addCell(cell);
          table.addCell("New or not Verified Device");
          
        // This row pairs a wireless connection swatch on the left with the red-border verified
        // swatch on the right, matching the border style the section device table draws for
        // hasRedBox.
        cell = new PdfPCell();
          cell.setBackgroundColor(IntravueDbAnalyzer.connectedBackground);
          cell.addElement(new Chunk("W", boldFont));
          table.addCell(cell);
          table.addCell("Wireless Connected");

        cell = new PdfPCell();
            cell.setBorderWidth(2.0f);
            cell.setBackgroundColor(IntravueDbAnalyzer.verifiedBackground);
            cell.setBorderColor(Color.RED);
            table.addCell(cell);
            table.addCell("Move or conflict with new location verified");

        cell = new PdfPCell();
          cell.setBackgroundColor(IntravueDbAnalyzer.disconnectedBackground);
          cell.addElement(new Chunk("W", boldFont));
          table.addCell(cell);
          table.addCell("Wireless Disconnected");
                  
        cell = new PdfPCell();
            cell.setBorderWidth(2.0f);
            cell.setBackgroundColor(IntravueDbAnalyzer.unverifiedBackground);
            cell.setBorderColor(Color.RED);
            table.addCell(cell);
            table.addCell("Move or conflict with new location not verified");
          
        // The closing row spans all four columns to explain the upper-case and lower-case letters
        // written into the connection swatch.
        cell = new PdfPCell(new Phrase("W - wireless access point     w - wireless device"));
        cell.setColspan(4);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);

        section.add(table);
    }
    
    /**
     * Writes the introduction paragraph; the maintenance type adds a network-analysis item and a
     * note on the recent-data focus, the configuration type omits both, and any other type yields
     * only the heading and the contact lines.
     */
    static public void printIntroduction(Document doc, int type, Font font, Font boldFont) {
        Paragraph p = new Paragraph();
        p.add(new Chunk("Introduction", boldFont));      
        p.add(Chunk.NEWLINE);
        p.add(Chunk.NEWLINE);

        try {
            if (type == IntravueDbAnalyzer.REPORT_TYPE_ME) {

                p.add("This Maintenance Report is intended to provide insight and guidance on the issues captured in the IntraVUE Database.  Data will be organized in sections to highlight key parts and help simplify support. The maintenance report will contain sections to:");
                p.add(Chunk.NEWLINE);
                p.add(Chunk.NEWLINE);
                // An unnumbered list with a 30-point symbol indent, nested inside the paragraph so
                // it flows with the surrounding text.
                com.lowagie.text.List list = new com.lowagie.text.List(false, 30f);
                list.add(new ListItem("Provide details on the version and running time of the IntraVUE system"));
                list.add(new ListItem("List of Networks configured "));
                list.add(new ListItem("List of Devices in each Network"));
                list.add(new ListItem("Configuration Review to provide suggestions to improve the configuration and reporting of IntraVUE"));
                list.add(new ListItem("Network Analysis reviewing key parameters to identify devices having issues and make suggestions"));
                p.add(list);
                p.add(Chunk.NEWLINE);
                p.add(Chunk.NEWLINE);
                p.add("The report uses database data from various periods but is focused on data from the last 30 days. If a potential problem is identified it will also contain details on a course of action to be taken. ");
            } else if (type == IntravueDbAnalyzer.REPORT_TYPE_CONFIG) {

                p.add("This Configuration Analysis Report is intended to provide insight and guidance on configuration issues captured in the IntraVUE Database.  Data will be organized in sections to highlight key parts and help simplify support. The configuration report will contain sections to:");
                p.add(Chunk.NEWLINE);
                p.add(Chunk.NEWLINE);
                com.lowagie.text.List list = new com.lowagie.text.List(false, 30f);
                list.add(new ListItem("Provide details on the version and running time of the IntraVUE system"));
                list.add(new ListItem("List of Networks configured "));
                list.add(new ListItem("List of Devices in each Network"));
                list.add(new ListItem("Configuration Review to provide suggestions to improve the configuration and reporting of IntraVUE"));
                p.add(list);
                p.add(Chunk.NEWLINE);
                p.add(Chunk.NEWLINE);
                p.add("If a potential problem is identified it will also contain details on a course of action to be taken. ");
            }
            p.add(Chunk.NEWLINE);
            p.add(Chunk.NEWLINE);
            p.add(Chunk.NEWLINE);
            p.add("                   Email:  support@vendor.example");
            p.add("                   Phone:  +1 555-010-0000");
            // A DocumentException from this add is logged and swallowed, so the report continues
            // without an introduction.
            doc.add(p);
        } catch (DocumentException ex) {
            Logger.getLogger(ReportSummary.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
}
