/*
 * Collects per-device disconnect and ping-failure counts for one network into a map keyed by
 * descid, then renders them as iText PDF tables. getPingFailuresForNetwork and
 * getDisconnectsForNetwork fill the map through addData, and each returns a Phrase that holds a
 * warning sentence only when some device went over a 60-hour or 6-hour threshold. Those two calls
 * must run before the print methods, which read the same map, sort its records and drop rows with
 * too few events. Each row builder emits cells in the exact column order its header method sets
 * up. The tTimes object decides both which time windows are queried and which columns print as
 * gray filler.
 */
package com.torrodor.ivdbanalyze;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Section;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.torrodor.dsbsvr.server.IntravueDbAnalyzer;
import com.torrodor.ivdbanalyze.threshold.ThresholdTime;
import com.torrodor.ivdbanalyze.threshold.ThresholdsAnalyzer;
import com.torrodor.ivdbanalyze.util.PingFailureEvent;
import com.torrodor.ivdbanalyze.util.itextUtil;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.MonitorLogger;
import com.torrodor.utils.TimeUtil;

import java.awt.Color;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class DisconnectedAndPingFailuresTable {

    /**
     * One record per descid. A record is created the first time any count, or a culled period, is
     * stored for that device, and it is shared by every fetch and print method; getDataMap hands
     * out this same map.
     */
    HashMap<Integer, DisconnectedAndPingFailureData> dpfMap;
    /**
     * Only the ping-failure pass filters devices by this id; the disconnect pass hands the whole
     * deviceMap to EventAnalyzer.
     */
    int networkid;
    /**
     * Supplies the start and end of the 30-day, 60-hour and 6-hour windows and says whether each
     * exists; it is read again at print time to decide gray columns.
     */
    ThresholdTime tTimes;

    public DisconnectedAndPingFailuresTable(ThresholdTime tTimes, int networkid) {
        this.tTimes = tTimes;
        this.networkid = networkid;
        dpfMap = new HashMap<>();
    }

    /**
     * For each device on this network it queries ping failures on the device's childPingTid over
     * every window tTimes has, and stores only nonzero counts. The 30-day count has no threshold;
     * a 60-hour count above 20 or a 6-hour count above 10 sets the summary flag. For example, a
     * 6-hour count of 11 adds the warning, while 10 does not. The returned Phrase is empty when no
     * device crosses a limit.
     */
    public Phrase getPingFailuresForNetwork(MysqlConnection conn, HashMap<Integer, DeviceInfo> deviceMap, Logger logger) {
        Iterator it = deviceMap.keySet().iterator();
        // These per-device limits are fixed and are compared with a strict greater-than.
        int max6hourPfForDevice = 10;
        int max60hourPfForDevice = 20;
        boolean createSummaryEvent = false;
        Phrase sPhrase = new Phrase();

        while (it.hasNext()) {
            // count is reassigned by each window's query, so every threshold test below sees only
            // that window's result.
            int firstSample = 0, lastSample = 0, count = 0;
            Integer iDescid = (Integer) it.next();
            DeviceInfo di = deviceMap.get(iDescid);
            // Devices from other networks in the shared deviceMap are skipped, so their counts
            // never enter dpfMap.
            if (di.networkid == networkid) {
                if ( tTimes.has30DayData())  {
                    int[] times = tTimes.get30DayStartEndTimes();
                    // times[0] is the window start and times[1] its end, as returned by tTimes;
                    // the same pair layout is used for all three windows.
                    count = ThresholdsAnalyzer.getPingFailuresForDeviceInPeriod(conn, di.childPingTid, times[0], times[1], logger);
                    if (count > 0) {
                        addData(iDescid, di, ThresholdTime.PF_30D, count, logger);
                    }
                }
                if ( tTimes.has60HourData())  {
                    int[] times = tTimes.get60HourStartEndTimes();
                    count = ThresholdsAnalyzer.getPingFailuresForDeviceInPeriod(conn, di.childPingTid, times[0], times[1], logger);
                    if (count > 0) {
                        addData(iDescid, di, ThresholdTime.PF_60H, count, logger);
                    }
                    // This is tested outside the count > 0 branch, but a zero count can never
                    // exceed the limit. So 21 failures in 60 hours flags the network, and 20 does
                    // not.
                    if ( count > max60hourPfForDevice)
                        createSummaryEvent = true;
               }
                if ( tTimes.has6HourData())  {
                    int[] times = tTimes.get6HourStartEndTimes();
                    count = ThresholdsAnalyzer.getPingFailuresForDeviceInPeriod(conn, di.childPingTid, times[0], times[1], logger);
                    if (count > 0) {
                         addData(iDescid, di, ThresholdTime.PF_6H, count, logger);
                    }
                    if ( count > max6hourPfForDevice)
                        createSummaryEvent = true;
                }
            }
        }

        // One flag covers every device, so the sentence appears at most once however many devices
        // cross a limit.
        if ( createSummaryEvent ){
            sPhrase.add("One or more devices had excessive ping failures");
        }
        return sPhrase;
    }
    
    /**
     * Looks up the device's record, or creates one from the DeviceInfo's ipAddress, childid and
     * name, and then stores count in the slot picked by type. A later call with the same type
     * overwrites the earlier count; nothing adds the two together. With an unknown type the record
     * is still created and put in dpfMap before the error is logged, so an empty row can appear.
     */
    private void addData(Integer iDescid, DeviceInfo di, int type, int count, Logger logger) {

        DisconnectedAndPingFailureData dpfd = null;
        if (dpfMap.containsKey(iDescid)) {
            dpfd = dpfMap.get(iDescid);
        } else {
            dpfd = new DisconnectedAndPingFailureData(di.ipAddress, di.childid, di.name);
            dpfMap.put(iDescid, dpfd);
        }
        // 1-4: disconnects (total, 30 day, 60 hour, 6 hour), 5-7: ping failures (30 day, 60 hour, 6 hour)
        switch (type) {
            case ThresholdTime.DISC_T:
                dpfd.setTotalDisc(count);
                break;
            case ThresholdTime.DISC_30D:
                dpfd.set30dayDisc(count);
                break;
            case ThresholdTime.DISC_60H:
                dpfd.set60hourDisc(count);
                break;
            case ThresholdTime.DISC_6H:
                dpfd.set6hourDisc(count);
                break;
            case ThresholdTime.PF_30D:
                dpfd.set30dayPF(count);
                break;
            case ThresholdTime.PF_60H:
                dpfd.set60hourPF(count);
                break;
            case ThresholdTime.PF_6H:
                dpfd.set6hourPF(count);
                break;
            default:
                NhmLog.error("addData Huge Error, unhandled type = " + type);
                break;

        }
    }

    /**
     * Builds disconnect counts in several passes: an all-time total, then each window tTimes has,
     * all using the same event-class arguments. Only positive counts are stored. Only the 60-hour
     * (above 20) and 6-hour (above 10) passes can set the summary flag. A final pass marks devices
     * whose disconnect events were culled, recording which period the culled timestamp falls in.
     */
    public Phrase getDisconnectsForNetwork(MysqlConnection conn, HashMap<Integer, DeviceInfo> deviceMap, Logger logger) {
        // Minute time 0 is the lower bound, so the first pass counts every stored event up to the
        // end date.
        Timestamp startTime = TimeUtil.convertMinuteTimeToTimestamp(0L); // Start from the beginning of time
        Timestamp endTime = EventAnalyzer.getIvFirstOrLastEventDate(conn, "max", logger);
        HashMap<Integer, Integer> discMap = EventAnalyzer.getEventCountsForClassForPeriod(conn, startTime, endTime, deviceMap, 103, "disconn", logger);

        int max6hourDisconnForDevice = 10;
        int max60hourDisconnForDevice = 20;
        boolean createSummaryEvent = false;
        Phrase sPhrase = new Phrase();

        // Go through discMap, and set dpfMap data for everything found
        Iterator it = discMap.keySet().iterator();
        while (it.hasNext()) {
            Integer iDescid = (Integer) it.next();
            Integer q = discMap.get(iDescid);
            // Zero counts are skipped so devices without disconnects get no record from this pass.
            if (q > 0) {
                // A descid that EventAnalyzer returns but deviceMap lacks is logged and skipped
                // rather than recorded.
                if (deviceMap.containsKey(iDescid) == false) {
                    NhmLog.error("THIS SHOULD BE IMPOSSIBLE, deviceMap does not have a key for descid " + iDescid);
                } else {
                    DeviceInfo di = deviceMap.get(iDescid);
                    addData(iDescid, di, ThresholdTime.DISC_T, q, logger);
                }
            }
        }
        // discMap and the iterator are reused for each window; every pass replaces the map with
        // that window's counts.
        if (tTimes.has30DayData()) {
            // now get the 30 day counts, and add them to dpfMap
            int[] times = tTimes.get30DayStartEndTimes();
            discMap = EventAnalyzer.getEventCountsForClassForPeriod(conn, TimeUtil.convertMinuteTimeToTimestamp(times[0]),
                    TimeUtil.convertMinuteTimeToTimestamp(times[1]), deviceMap, 103, "disconn", logger);
            it = discMap.keySet().iterator();
            while (it.hasNext()) {
                Integer iDescid = (Integer) it.next();
                Integer q = discMap.get(iDescid);
                if (q > 0) {
                    DeviceInfo di = deviceMap.get(iDescid);
                    addData(iDescid, di, ThresholdTime.DISC_30D, q, logger);
                }
            }
        }
        if (tTimes.has60HourData()) {
            int[] times = tTimes.get60HourStartEndTimes();
            discMap = EventAnalyzer.getEventCountsForClassForPeriod(conn, TimeUtil.convertMinuteTimeToTimestamp(times[0]),
                    TimeUtil.convertMinuteTimeToTimestamp(times[1]), deviceMap, 103, "disconn", logger);
            it = discMap.keySet().iterator();
            while (it.hasNext()) {
                Integer iDescid = (Integer) it.next();
                Integer q = discMap.get(iDescid);
                if (q > 0) {
                    DeviceInfo di = deviceMap.get(iDescid);
                    addData(iDescid, di, ThresholdTime.DISC_60H, q, logger);
                    // Strict comparison: 21 disconnects in 60 hours sets the flag, 20 does not.
                    if (q > max60hourDisconnForDevice) {
                        createSummaryEvent = true;
                    }
                }
            }
        }
        if (tTimes.has6HourData()) {
            int[] times = tTimes.get6HourStartEndTimes();
            discMap = EventAnalyzer.getEventCountsForClassForPeriod(conn, TimeUtil.convertMinuteTimeToTimestamp(times[0]),
                    TimeUtil.convertMinuteTimeToTimestamp(times[1]), deviceMap, 103, "disconn", logger);
            it = discMap.keySet().iterator();
            while (it.hasNext()) {
                Integer iDescid = (Integer) it.next();
                Integer q = discMap.get(iDescid);
                if (q > 0) {
                    DeviceInfo di = deviceMap.get(iDescid);
                    addData(iDescid, di, ThresholdTime.DISC_6H, q, logger);
                    // The 6-hour limit is lower: 11 disconnects in 6 hours sets the flag.
                    if (q > max6hourDisconnForDevice) {
                        createSummaryEvent = true;
                    }
                }
            }
        }

        // Now mark any devices that had culled events of the disconnect class.
        HashMap<Integer, Timestamp> culledMap = EventAnalyzer.getNetworkCulledEventForClass(conn, deviceMap, 103, logger);
        // Runs after all counts are stored, so a device that already has counts just gets its
        // culled period set on the existing record.
        it = culledMap.keySet().iterator();
        while (it.hasNext()) {
            Integer iDescid = (Integer) it.next();
            Timestamp ts = culledMap.get(iDescid);
            // The period is worked out before the membership checks so that both error messages
            // can include it.
            int period = tTimes.getPeriodFromTimestamp(ts);
            if (dpfMap.containsKey(iDescid)) {
                DisconnectedAndPingFailureData dpfd = dpfMap.get(iDescid);
                dpfd.setCulledPeriod(period);
            } else {
                // If deviceMap for some reason doesn't have it, log it and skip it.
                if (!deviceMap.containsKey(iDescid)) {
                    NhmLog.error("culled event for a device that did not have any RECENT events of that class !!!!!  period " + period + " AND descid not in deviceMap  " + iDescid);
                } else {
                    DeviceInfo di = deviceMap.get(iDescid);
                    // A culled event without any counted events is unexpected, so it is logged as an error.
                    NhmLog.error("culled event for a device that did not have any RECENT events of that class !!!!!  period " + period + "  " + di.ipAddress);

                    // The record is created with zero counts and only a culled period; the print
                    // filters compare counts only, so such a record may still be dropped at print
                    // time.
                    DisconnectedAndPingFailureData dpfd = new DisconnectedAndPingFailureData(di.ipAddress, di.childid, di.name);
                    dpfd.setCulledPeriod(period);
                    dpfMap.put(iDescid, dpfd);
                }
            }
        }
        // The disconnect warning is independent of the ping-failure one; a caller may get both
        // phrases.
        if (createSummaryEvent) {
            sPhrase.add("One or more devices had excessive disconnects");
        }
        return sPhrase;
    }

    /**
     * Prints the combined ten-column table: the map's records are copied into a list, sorted by
     * their own ordering, filtered, and added row by row. The header and intro paragraph are
     * written only when the first row passes the filters. When no row passes, a single "Good"
     * paragraph naming the analyzed date range is added in place of the table.
     */
    public void printTable(Section section, Font smallFont, String oldestAnalyzedDate,
            String newestAnalyzedDate, boolean makeHyperlinks) {
        PdfPTable table = new PdfPTable(10);

        // The list is a copy of the map's values, so sorting does not disturb dpfMap.
        List<DisconnectedAndPingFailureData> dpfList = new ArrayList(dpfMap.values());
        Collections.sort(dpfList);
        boolean headerPrinted = false;
        boolean bRowAdded = false;

        for (DisconnectedAndPingFailureData dpfd : dpfList) {
            // Skip devices with a few disconnected or ping failures
            if (dpfd.getTotalDisc() < 4 && dpfd.get6hourDisc() < 4 && dpfd.get6hourPF() < 4) {
                // Reached when total disconnects, 6-hour disconnects and 6-hour ping failures are
                // all under 4. For example, total 3, 6-hour disconnects 0 and 6-hour failures 2 is
                // skipped even with 50 failures over 60 hours.
                continue;
            }
            if (dpfd.get30dayDisc() < 4 && dpfd.get60hourDisc() == 0 && dpfd.get6hourDisc() == 0
                    && dpfd.get6hourPF() == 0) {
                // A second filter: under 4 disconnects in 30 days, none in 60 or 6 hours and no
                // 6-hour ping failures. For example, total 10 with 30-day 2 and the rest 0 passes
                // the first test but is skipped here.
                continue;
            }
            if (headerPrinted == false) {
                // The header is written here, not before the loop, so an empty result never leaves
                // an orphan heading or intro text in the section.
                printTableHeader(table, section, oldestAnalyzedDate, newestAnalyzedDate);
                headerPrinted = true;
            }
            addRowToTable(table, smallFont, dpfd, makeHyperlinks);
            bRowAdded = true;
        }
        // The table is only attached to the section if at least one row went in; otherwise it is
        // discarded.
        if (bRowAdded) {
            section.add(table);
        } else {
            Paragraph p = new Paragraph();
            p.add("Good: There were no SIGNIFICANT disconnection or ping failure events for the period ");
            p.add(oldestAnalyzedDate);
            p.add(" to ");
            p.add(newestAnalyzedDate);
            p.add(Chunk.NEWLINE);
            section.add(p);
        }

    }

    /**
     * Writes the intro paragraph straight into the section, then sets up three header rows on the
     * ten-column table. The rows are a full-width title, a group row (2 blank, 4 disconnections, 1
     * separator, 3 ping failures) and the column labels. Each header row's cells must add up to 10
     * columns, or later cells would shift into the wrong columns.
     */
    private void printTableHeader(PdfPTable table, Section section, String oldestAnalyzedDate,
            String newestAnalyzedDate) throws DocumentException {
        Paragraph p = new Paragraph();

        p.add("The following devices had ping failure and/or disconnection events during the period ");
        p.add(oldestAnalyzedDate);
        p.add(" to ");
        p.add(newestAnalyzedDate);
        p.add(Chunk.NEWLINE);
        p.add(Chunk.NEWLINE);

        section.add(p);

        table.setWidthPercentage(90);
	// IP Addr, Descr, Disc count (total,30 day, 60 hour, 6 hour), 
	// gray column, pf count (30 day, 60 hour, 6 hour)
        float[] widths10 = {40f, 60f, 15f, 15f, 15f, 15f, 1f, 15f, 15f, 15f};
        // The widths array must have exactly ten entries to match the table; the 1f entry is the
        // thin separator column between the two groups.
        table.setWidths(widths10);
        PdfPCell grayCell = new PdfPCell(new Phrase("  "));
        grayCell.setBackgroundColor(Color.DARK_GRAY);
       
        PdfPCell hCell = new PdfPCell(new Phrase("Devices with Disconnections and Ping Failures"));
        hCell.setColspan(10);
        hCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The title spans all ten columns, so it fills the first row by itself.
        table.addCell(hCell);
        table.completeRow();
        
        hCell = new PdfPCell(new Phrase(" "));
        hCell.setColspan(2);
        table.addCell(hCell);
       
        hCell = new PdfPCell(new Phrase("Disconnections"));
        hCell.setColspan(4);
        table.addCell(hCell);
        // The dark cell sits in the separator column so the Ping Failures group starts above the
        // right three columns.
        table.addCell(grayCell);
        
        hCell = new PdfPCell(new Phrase("Ping Failures"));
        hCell.setColspan(3);
        table.addCell(hCell);
        
        table.addCell("IP Address");
        table.addCell("Device Name");

        // One centered cell is reused for all label cells by swapping its phrase before each add.
        PdfPCell dataCell = new PdfPCell();
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setPhrase(new Phrase("Total"));
        table.addCell(dataCell);
        dataCell.setPhrase(new Phrase("30 Day"));
        table.addCell(dataCell);
        dataCell.setPhrase(new Phrase("60 Hour"));
        table.addCell(dataCell);
        dataCell.setPhrase(new Phrase("6 Hour"));
        table.addCell(dataCell);

        // The separator column gets the dark cell in the label row too, keeping the shaded stripe
        // continuous down the table.
        table.addCell(grayCell);
        
        dataCell.setPhrase(new Phrase("30 Day"));
        table.addCell(dataCell);
        dataCell.setPhrase(new Phrase("60 Hour"));
        table.addCell(dataCell);
        dataCell.setPhrase(new Phrase("6 Hour"));
        table.addCell(dataCell);

    }

    /**
     * Emits exactly ten cells in header order: IP link, name, four disconnect counts, a dark
     * separator and three ping-failure counts. Zero counts print as a blank. The 30-day and
     * 60-hour columns print a light gray filler when tTimes lacks that window, while the total and
     * 6-hour columns always print. When a culled period is set, the disconnect column whose type
     * constant equals it shows the count with a "+" on the disconnectedBackground color. For
     * example, culled DISC_60H with 7 disconnects prints "7+" shaded.
     */
    public void addRowToTable(PdfPTable table, Font font, DisconnectedAndPingFailureData dpfd, boolean makeHyperlinks) {
        PdfPCell grayCell = new PdfPCell(new Phrase("  "));
        grayCell.setBackgroundColor(Color.LIGHT_GRAY);

        PdfPCell darkCell = new PdfPCell(new Phrase("  "));
        darkCell.setBackgroundColor(Color.DARK_GRAY);

        // The anchor name is "ipTable_" plus the IP, the same pattern every row builder in this
        // class uses, so all tables point at the same target.
        Chunk ipC = itextUtil.createLink(dpfd.ipAddress, font, "ipTable_" + dpfd.ipAddress, makeHyperlinks);
        table.addCell(new Phrase(ipC));

        table.addCell(dpfd.name);

        PdfPCell dataCell = new PdfPCell();
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);

	// total disc, 30="2hr", 60="10minute", 6="1 minute"
	// ping 30, 60, 6
        int value = 0;
        boolean useGray = false;
        // -1 means no culled period was set for this device; only getDisconnectsForNetwork sets
        // one.
        if ( dpfd.culledDisconnectPeriod != -1 ) {
            int culledPeriod = dpfd.culledDisconnectPeriod;

            value = dpfd.getTotalDisc();
            // The culled column prints regardless of whether tTimes has data for that window; the
            // gray-filler check is only in the non-culled branch.
            if ( culledPeriod == ThresholdTime.DISC_T ) {
                if (value == 0) {
                    dataCell.setPhrase(new Phrase(" "));
                } else {
                    dataCell.setPhrase(new Phrase("" + value + "+", font));
                    dataCell.setBackgroundColor(IntravueDbAnalyzer.disconnectedBackground);
                }
                table.addCell(dataCell);
                // dataCell is reused for the next columns, so its background must go back to white
                // or the shade would spill into them.
                dataCell.setBackgroundColor(Color.WHITE);
            } else {
                if (value == 0) {
                    dataCell.setPhrase(new Phrase(" "));
                } else {
                    dataCell.setPhrase(new Phrase("" + value, font));
                }
                table.addCell(dataCell);
            }

            value = dpfd.get30dayDisc();
            if ( culledPeriod == ThresholdTime.DISC_30D ) {
                if (value == 0) {
                    dataCell.setPhrase(new Phrase(" "));
                } else {
                    dataCell.setPhrase(new Phrase("" + value + "+", font));
                    dataCell.setBackgroundColor(IntravueDbAnalyzer.disconnectedBackground);
                }
                table.addCell(dataCell);
                dataCell.setBackgroundColor(Color.WHITE);
            } else {
                // Without 30-day data the cell becomes the gray filler no matter what count the
                // record holds.
                if ( tTimes.has30DayData()) {
                    if (value == 0) {
                        dataCell.setPhrase(new Phrase(" "));
                    } else {
                        dataCell.setPhrase(new Phrase("" + value, font));
                    }
                } else {
                    useGray = true;
                }
                if (useGray) {
                    table.addCell(grayCell);
                    // useGray is cleared right after use so the next column starts from false.
                    useGray = false;
                } else {
                    table.addCell(dataCell);
                }
            }

            value = dpfd.get60hourDisc();
            if ( culledPeriod == ThresholdTime.DISC_60H ) {
                if (value == 0) {
                    dataCell.setPhrase(new Phrase(" "));
                } else {
                    dataCell.setPhrase(new Phrase("" + value  + "+", font));
                    dataCell.setBackgroundColor(IntravueDbAnalyzer.disconnectedBackground);
                }
                table.addCell(dataCell);
                dataCell.setBackgroundColor(Color.WHITE);
            } else {
                if ( tTimes.has60HourData()) {
                    if (value == 0) {
                        dataCell.setPhrase(new Phrase(" "));
                    } else {
                        dataCell.setPhrase(new Phrase("" + value, font));
                    }
                } else {
                    useGray = true;
                }
                if (useGray) {
                    table.addCell(grayCell);
                    useGray = false;
                } else {
                    table.addCell(dataCell);
                }
            }

            value = dpfd.get6hourDisc();
            if ( culledPeriod == ThresholdTime.DISC_6H ) {
                if (value == 0) {
                    dataCell.setPhrase(new Phrase(" "));
                } else {
                    dataCell.setPhrase(new Phrase("" + value + "+", font));
                    dataCell.setBackgroundColor(IntravueDbAnalyzer.disconnectedBackground);
                }
                table.addCell(dataCell);
                dataCell.setBackgroundColor(Color.WHITE);
            } else {
                // The 6-hour column has no has-data check, so it always prints either its count or
                // a blank.
                if (value == 0) {
                    dataCell.setPhrase(new Phrase(" "));
                } else {
                    dataCell.setPhrase(new Phrase("" + value, font));
                }
                table.addCell(dataCell);
            }
        } else {
            // With no culled period the same four columns print without any "+" marks or shading.
            value = dpfd.getTotalDisc();
            if (value == 0) {
                dataCell.setPhrase(new Phrase(" "));
            } else {
                dataCell.setPhrase(new Phrase("" + value, font));
            }
            table.addCell(dataCell);

            value = dpfd.get30dayDisc();
            if ( tTimes.has30DayData()) {
                if (value == 0) {
                    dataCell.setPhrase(new Phrase(" "));
                } else {
                    dataCell.setPhrase(new Phrase("" + value, font));
                }
            } else {
                useGray = true;
            }
            if (useGray) {
                table.addCell(grayCell);
                useGray = false;
            } else {
                table.addCell(dataCell);
            }

            value = dpfd.get60hourDisc();
            if ( tTimes.has60HourData()) {
                if (value == 0) {
                    dataCell.setPhrase(new Phrase(" "));
                } else {
                    dataCell.setPhrase(new Phrase("" + value, font));
                }
            } else {
                useGray = true;
            }
            if (useGray) {
                table.addCell(grayCell);
                useGray = false;
            } else {
                table.addCell(dataCell);
            }

            value = dpfd.get6hourDisc();
            if (value == 0) {
                dataCell.setPhrase(new Phrase(" "));
            } else {
                dataCell.setPhrase(new Phrase("" + value, font));
            }
            table.addCell(dataCell);

        }

        // This dark cell fills the separator column between the disconnect and ping-failure
        // groups.
        table.addCell(darkCell);

        // Ping-failure columns are never marked as culled; only disconnects carry a culled period.
        value = dpfd.get30dayPF();
        if ( tTimes.has30DayData()) {
            if (value == 0) {
                dataCell.setPhrase(new Phrase(" "));
            } else {
                dataCell.setPhrase(new Phrase("" + value, font));
            }
        } else {
            useGray = true;
        }
        if (useGray) {
            table.addCell(grayCell);
            useGray = false;
        } else {
            table.addCell(dataCell);
        }

        value = dpfd.get60hourPF();
        if ( tTimes.has60HourData()) {
            if (value == 0) {
                dataCell.setPhrase(new Phrase(" "));
            } else {
                dataCell.setPhrase(new Phrase("" + value, font));
            }
        } else {
            useGray = true;
        }
        if (useGray) {
            table.addCell(grayCell);
            useGray = false;
        } else {
            table.addCell(dataCell);
        }

        value = dpfd.get6hourPF();
        if (value == 0) {
            dataCell.setPhrase(new Phrase(" "));
        } else {
            dataCell.setPhrase(new Phrase("" + value, font));
        }
        table.addCell(dataCell);
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller are seen by later print
     * calls.
     */
    public HashMap<Integer, DisconnectedAndPingFailureData> getDataMap() {
        return dpfMap;
    }

    // 
    // ONLY PING FAILURES
    //
    // These methods print only ping failures
    public void printOnlyFailuresHeader(PdfPTable table, Section section) throws DocumentException {

        // Sets up the header of a five-column ping-failure table: a title row, a row naming the
        // three windows over two blank cells, and a row with the IP and name labels plus the
        // sample-interval labels. The widths array has five entries to match that layout. A
        // DocumentException from setWidths is passed to the caller here, unlike in
        // printOnlyDisconnectsHeader.
        table.setWidthPercentage(90);
	// IP Addr, Descr, pf count (30 day, 60 hour, 6 hour)
        float[] widths = {40f, 60f, 15f, 15f, 15f};
        table.setWidths(widths);
        PdfPCell grayCell = new PdfPCell(new Phrase("  "));
        grayCell.setBackgroundColor(Color.DARK_GRAY);
       
        PdfPCell hCell = new PdfPCell(new Phrase("Devices with Ping Failures"));
        hCell.setColspan(10);
        hCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(hCell);
        table.completeRow();
        
        table.addCell("");
        table.addCell("");
                
        PdfPCell dataCell = new PdfPCell();
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setPhrase(new Phrase("30 Day"));
        table.addCell(dataCell);
        dataCell.setPhrase(new Phrase("60 Hour"));
        table.addCell(dataCell);
        dataCell.setPhrase(new Phrase("6 Hour"));
        table.addCell(dataCell);
        
        table.addCell("IP Address");
        table.addCell("Device Name");
        
        // A fresh cell is made for the third row, again centered, before its three labels are
        // added.
        dataCell = new PdfPCell();
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        
        dataCell.setPhrase(new Phrase("2 hr counts"));
        table.addCell(dataCell);
        dataCell.setPhrase(new Phrase("10 min counts"));
        table.addCell(dataCell);
        dataCell.setPhrase(new Phrase("1 min counts"));
        table.addCell(dataCell);

    }

    /**
     * Emits five cells for one record: IP link, name, then the 30-day, 60-hour and 6-hour
     * ping-failure counts. It uses the same rules as the combined table: zero prints blank, and
     * the 30-day and 60-hour columns print gray filler when tTimes lacks that window.
     */
    public void addOnlyPfRowToTable(PdfPTable table, Font font, DisconnectedAndPingFailureData dpfd, boolean makeHyperlinks) {
        PdfPCell grayCell = new PdfPCell(new Phrase("  "));
        grayCell.setBackgroundColor(Color.LIGHT_GRAY);

        PdfPCell darkCell = new PdfPCell(new Phrase("  "));
        darkCell.setBackgroundColor(Color.DARK_GRAY);

        Chunk ipC = itextUtil.createLink(dpfd.ipAddress, font, "ipTable_" + dpfd.ipAddress, makeHyperlinks);
        table.addCell(new Phrase(ipC));

        table.addCell(new Phrase(dpfd.name, font));

        PdfPCell dataCell = new PdfPCell();
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);

	// ping 30, 60, 6
        int value = 0;
        boolean useGray = false;

        value = dpfd.get30dayPF();
        if ( tTimes.has30DayData()) {
            if (value == 0) {
                dataCell.setPhrase(new Phrase(" "));
            } else {
                dataCell.setPhrase(new Phrase("" + value, font));
            }
        } else {
            useGray = true;
        }
        if (useGray) {
            table.addCell(grayCell);
            useGray = false;
        } else {
            table.addCell(dataCell);
        }

        value = dpfd.get60hourPF();
        if ( tTimes.has60HourData()) {
            if (value == 0) {
                dataCell.setPhrase(new Phrase(" "));
            } else {
                dataCell.setPhrase(new Phrase("" + value, font));
            }
        } else {
            useGray = true;
        }
        if (useGray) {
            table.addCell(grayCell);
            useGray = false;
        } else {
            table.addCell(dataCell);
        }

        // The 6-hour count always prints, even if tTimes has no 6-hour window.
        value = dpfd.get6hourPF();
        if (value == 0) {
            dataCell.setPhrase(new Phrase(" "));
        } else {
            dataCell.setPhrase(new Phrase("" + value, font));
        }
        table.addCell(dataCell);
    }

    /**
     * Same five-cell layout and gray and blank rules as addOnlyPfRowToTable, but the IP, name and
     * counts come from a PingFailureEvent's fields instead of a dpfMap record. This lets callers
     * print ping-failure rows that were never stored in dpfMap.
     */
    public void addPfRowToTable(PdfPTable table, Font font, PingFailureEvent pfEvent, boolean makeHyperlinks) {
        PdfPCell grayCell = new PdfPCell(new Phrase("  "));
        grayCell.setBackgroundColor(Color.LIGHT_GRAY);

        PdfPCell darkCell = new PdfPCell(new Phrase("  "));
        darkCell.setBackgroundColor(Color.DARK_GRAY);

        Chunk ipC = itextUtil.createLink(pfEvent.ip, font, "ipTable_" + pfEvent.ip, makeHyperlinks);
        table.addCell(new Phrase(ipC));

        table.addCell(new Phrase(pfEvent.name, font));

        PdfPCell dataCell = new PdfPCell();
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);

	// ping 30, 60, 6
        int value = 0;
        boolean useGray = false;

        value = pfEvent.day30;
        if ( tTimes.has30DayData()) {
            if (value == 0) {
                dataCell.setPhrase(new Phrase(" "));
            } else {
                dataCell.setPhrase(new Phrase("" + value, font));
            }
        } else {
            useGray = true;
        }
        if (useGray) {
            table.addCell(grayCell);
            useGray = false;
        } else {
            table.addCell(dataCell);
        }

        value = pfEvent.hr60;
        if ( tTimes.has60HourData()) {
            if (value == 0) {
                dataCell.setPhrase(new Phrase(" "));
            } else {
                dataCell.setPhrase(new Phrase("" + value, font));
            }
        } else {
            useGray = true;
        }
        if (useGray) {
            table.addCell(grayCell);
            useGray = false;
        } else {
            table.addCell(dataCell);
        }

        // hr6 is printed unconditionally, matching the other row builders' 6-hour column.
        value = pfEvent.hr6;
        if (value == 0) {
            dataCell.setPhrase(new Phrase(" "));
        } else {
            dataCell.setPhrase(new Phrase("" + value, font));
        }
        table.addCell(dataCell);
    }

    //
    // These methods deal with disconnects
    public void printOnlyDisconnectsTable(Section section, Paragraph para, Font smallFont,
            boolean makeHyperlinks, MonitorLogger logger ) {

	// Prints the five-column disconnect-only table from the sorted records, writing into the
	// caller's paragraph and section. When set to true, this local flag logs every record the
	// filters skip.
	boolean debugShowIgnored = false;
        PdfPTable table = new PdfPTable(5);
        List<DisconnectedAndPingFailureData> dpfList = new ArrayList(dpfMap.values());
        Collections.sort(dpfList);
        boolean headerPrinted = false;
        boolean hasData = false;
        boolean bRowAdded = false;
        boolean showIgnored = true;

        // The total count is only used for filtering; the printed row shows just the three
        // windows.
        for (DisconnectedAndPingFailureData dpfd : dpfList) {
            // Skip devices with only a few disconnections
            if (dpfd.getTotalDisc() < 4 && dpfd.get30dayDisc() < 4 && dpfd.get60hourDisc() < 2 
                    && dpfd.get6hourDisc() == 0 )  {
	        if ( debugShowIgnored )
                    NhmLog.error("printOnlyDisconnectsTable: IGNORING > " + dpfd.toString());
                // Skipped when total and 30-day are each under 4, 60-hour is under 2 and 6-hour is
                // 0. For example, total 3, 30-day 3, 60-hour 1 and 6-hour 0 is skipped, but the
                // same record with 60-hour 2 is kept.
                continue;
            }
            if (dpfd.get30dayDisc() == 0 && dpfd.get60hourDisc() == 0 && dpfd.get6hourDisc() == 0 )  {
	        if ( debugShowIgnored )
                    NhmLog.error("printOnlyDisconnectsTable: IGNORING > " + dpfd.toString());
                // A device with no disconnects in any window is dropped even if its all-time total
                // is large, such as a total of 50 with every window at 0.
                continue;
            }
            
            if (headerPrinted == false) {
                // The intro sentence is appended to the caller's paragraph, so anything the caller
                // already put there prints ahead of it.
                para.add("These are devices having disconnection events. ");
                section.add( para );
                section.add(Chunk.NEWLINE);
                printOnlyDisconnectsHeader(table);
                headerPrinted = true;
            }
            addOnlyDisconnectRowToTable(table, smallFont, dpfd, makeHyperlinks);
            bRowAdded = true;
        }
        if (bRowAdded) {
            section.add(table);
        } else {
            section.add(Chunk.NEWLINE);
            // This message is added whenever no row passes the filters, including when dpfMap
            // holds no records at all.
            para.add("There were devices having disconnection events, but they did not meet the print criteria. ");
            section.add( para);
            section.add(Chunk.NEWLINE);
        }

    }

    /**
     * Sets up the header of the five-column disconnect table: a title row and then the IP, name
     * and three window labels. A DocumentException from setWidths is caught and logged here, so
     * this method declares no exception; the table keeps whatever widths it had before.
     */
    public void printOnlyDisconnectsHeader(PdfPTable table) {
        table.setWidthPercentage(90);

	// IP Addr, Descr, Disc count (30 day, 60 hour, 6 hour), 
        float[] widths = {40f, 60f, 15f, 15f, 15f};
	try {
        	table.setWidths(widths);
	} 
	catch  (DocumentException ex) {
		NhmLog.error( "DocumentException   xx " + ex.getMessage()  );
	}
        PdfPCell grayCell = new PdfPCell(new Phrase("  "));
        grayCell.setBackgroundColor(Color.DARK_GRAY);

        PdfPCell hCell = new PdfPCell(new Phrase("Devices with Disconnections"));
        hCell.setColspan(10);
        hCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(hCell);
        table.completeRow();

        table.addCell("IP Address");
        table.addCell("Device Name");

        PdfPCell dataCell = new PdfPCell();
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // These three labels line up with the 30-day, 60-hour and 6-hour cells that
        // addOnlyDisconnectRowToTable emits in that order.
        dataCell.setPhrase(new Phrase("Last 30 Days"));
        table.addCell(dataCell);
        dataCell.setPhrase(new Phrase("Last 60 Hours"));
        table.addCell(dataCell);
        dataCell.setPhrase(new Phrase("Last 6 Hours"));
        table.addCell(dataCell);
    }

    /**
     * Emits five cells: IP link, name, and the 30-day, 60-hour and 6-hour disconnect counts. A
     * nonzero count in the column matching the record's culled period gets a "+" suffix but,
     * unlike addRowToTable, no background shading. The 30-day and 60-hour columns print gray
     * filler when tTimes lacks the window, and a zero count prints blank even in the culled
     * column.
     */
    public void addOnlyDisconnectRowToTable(PdfPTable table, Font font, 
            DisconnectedAndPingFailureData dpfd, boolean makeHyperlinks) {
        PdfPCell grayCell = new PdfPCell(new Phrase("  "));
        grayCell.setBackgroundColor(Color.LIGHT_GRAY);

        PdfPCell darkCell = new PdfPCell(new Phrase("  "));
        darkCell.setBackgroundColor(Color.DARK_GRAY);
       
        Chunk ipC = itextUtil.createLink(dpfd.ipAddress, font, "ipTable_" + dpfd.ipAddress, makeHyperlinks);
        table.addCell(new Phrase(ipC));
        table.addCell(new Phrase(dpfd.name, font));

        PdfPCell dataCell = new PdfPCell();
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);

	// disconned  30, 60, 6
        int value = 0;
        boolean useGray = false;
        // Read once, and compared against each window's type constant below; a DISC_T culled
        // period matches no column, so no "+" appears in this table.
        int culledPeriod = dpfd.getCulledPeriod();

        value = dpfd.get30dayDisc();
        if ( tTimes.has30DayData()) {
            if (value == 0) {
                dataCell.setPhrase(new Phrase(" "));
            } else if (culledPeriod == ThresholdTime.DISC_30D) {
                dataCell.setPhrase(new Phrase("" + value + "+", font));
            } else {
                dataCell.setPhrase(new Phrase("" + value, font));
            }
        } else {
            useGray = true;
        }
        if (useGray) {
            table.addCell(grayCell);
            useGray = false;
        } else {
            table.addCell(dataCell);
        }

        value = dpfd.get60hourDisc();
        if ( tTimes.has60HourData()) {
            if (value == 0) {
                dataCell.setPhrase(new Phrase(" "));
            } else if (culledPeriod == ThresholdTime.DISC_60H) {
                dataCell.setPhrase(new Phrase("" + value + "+", font));
            } else {
                dataCell.setPhrase(new Phrase("" + value, font));
            }
        } else {
            useGray = true;
        }
        if (useGray) {
            table.addCell(grayCell);
            useGray = false;
        } else {
            table.addCell(dataCell);
        }

        // The 6-hour column skips the has-data check, so it always prints either its count or a
        // blank.
        value = dpfd.get6hourDisc();
        if (value == 0) {
            dataCell.setPhrase(new Phrase(" "));
        } else if (culledPeriod == ThresholdTime.DISC_6H) {
            dataCell.setPhrase(new Phrase("" + value + "+", font));
        } else {
            dataCell.setPhrase(new Phrase("" + value, font));
        }
        table.addCell(dataCell);
    }
}
