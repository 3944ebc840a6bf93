/*
 * Draws a missing-samples chart into a PDF, starting at the writer's current vertical position.
 * The chart has six horizontal strips, one for each of the six newest time blocks computed by
 * ThresholdTime. Each strip is first painted red across its full width. A 3-point green column is
 * then drawn for each sample number that has rows in adjthrsample. The constructor captures the
 * vertical origin and derives every line and bar position at once, so it must be built after any
 * content meant to sit above the chart. printSamplesTable drives the rest: it prints labels,
 * paints backgrounds, then queries samples and places each through
 * ThresholdTime.getLineFromSampleno and getSampleLineOffset.
 */
package com.torrodor.ivdbanalyze.threshold;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;
import com.torrodor.ivdbanalyze.graphics.java2dGraphics;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.MonitorLogger;
import com.torrodor.utils.TimeUtil;

import java.awt.Color;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.logging.log4j.Logger;

public class MissingThresholdsGraphs {

	Document doc;
	PdfContentByte canvas;
	PdfWriter writer;

	HashMap<Integer, Integer> missingMap;

	// common layout parameters
	float yOrigin;
	float docLeft;
	float barRight;
	int lastSampleno;

	// calculated line positions (horizontal) on doc
	float line_0_3_hr;
	float line_3_6_hr;
	float line_0_15_hr;
	float line_15_30_hr;
	float line_0_15_day;
	float line_15_30_day;

	// calculated bar position
	float bar_0_3_hr;
	float bar_3_6_hr;
	float bar_0_15_hr;
	float bar_15_30_hr;
	float bar_0_15_day;
	float bar_15_30_day;

	/**
	 * Vertical distance in points between consecutive strips' label lines, and the drop from each
	 * label line down to its bar.
	 */
	float line_to_line_increment = 54;
	float line_to_bar_increment = 9;

	int periodH = 18; // bar height
	int periodW = 3; // bar width

	boolean debug = false;
	
	MonitorLogger logger;
	
	/**
	 * The chart's top comes from the writer's position at construction time, so later page content
	 * does not move it.
	 */
	public MissingThresholdsGraphs(Document doc, PdfWriter writer, float docLeft, HashMap<Integer, Integer> missingMap,
			int lastSampleno, MonitorLogger logger ) {
		super();
		this.doc = doc;
		this.writer = writer;
		this.missingMap = missingMap;
		this.lastSampleno = lastSampleno;
		yOrigin = writer.getVerticalPosition(true);
		this.docLeft = docLeft;
		// Each strip holds 180 slots of periodW (3) points, so it is always 540 points wide.
		barRight = docLeft + (180 * periodW);
		canvas = writer.getDirectContent();
		this.calculatePagePositions();
	}

	/**
	 * Calculate all of the vertical positions
	 */
	public void calculatePagePositions() {
	
		// PDF y grows upward, so each step down subtracts 54. With yOrigin 700 the label lines sit
		// at 700, 646, 592, 538, 484 and 430.
		this.line_0_3_hr = this.yOrigin;
		this.line_3_6_hr = this.yOrigin - (1.0f * this.line_to_line_increment);
		this.line_0_15_hr = this.yOrigin - (2.0f * this.line_to_line_increment);
		this.line_15_30_hr = this.yOrigin - (3.0f * this.line_to_line_increment);
		this.line_0_15_day = this.yOrigin - (4.0f * this.line_to_line_increment);
		this.line_15_30_day = this.yOrigin - (5.0f * this.line_to_line_increment);
		
		
		// Each bar is offset 9 points below its label line, so for yOrigin 700 the bars sit at
		// 691, 637, 583, 529, 475 and 421.
		this.bar_0_3_hr = this.yOrigin - this.line_to_bar_increment;
		this.bar_3_6_hr = this.bar_0_3_hr - (1.0f * this.line_to_line_increment);
		this.bar_0_15_hr = this.bar_0_3_hr - (2.0f * this.line_to_line_increment);
		this.bar_15_30_hr = this.bar_0_3_hr - (3.0f * this.line_to_line_increment);
		this.bar_0_15_day = this.bar_0_3_hr - (4.0f * this.line_to_line_increment);
		this.bar_15_30_day = this.bar_0_3_hr - (5.0f * this.line_to_line_increment);
		
	}

	/**
	 * Paints one full-width strip, from docLeft to barRight and periodH high, at startY. Failures
	 * are only logged at debug level, so drawing of the rest of the chart carries on.
	 */
	public void printDefaultLine(float startY, Color color, Logger logger) {
		try {
			java2dGraphics.drawFilledRect(canvas, color, docLeft, startY, barRight - docLeft, this.periodH);
		} catch (IOException ex) {
			logger.debug("printDefaultLine IOException "+ ex.getMessage());
		} catch (Exception ex) {
			logger.debug("printDefaultLine Exception "+ ex.getMessage());
		}
	}

	/**
	 * Print the time boundaries for the missing thresholds graph
	 * 
	 * @param startY - vertical position of the text
	 * @param start - string to go to left
	 * @param legend - string to middle
	 * @param end - string to go on right
	 * @param logger- for messages and debugging
	 */
	public void printTimesLine(float startY, String start, String legend, String end, Logger logger) {
		try {

			// start and end times
			if (this.debug) {
				logger.debug("TimesLine: " + startY + " " + legend + "  " + start + "  " + end);
			}
			// Three separate text blocks: end is right-aligned to barRight, the legend is centred,
			// and start is left-aligned at docLeft. The caller passes a block's newest time as
			// start, which matches sample columns where newer samples lie further left.
			canvas.beginText();
			canvas.showTextAligned(PdfContentByte.ALIGN_RIGHT, end, barRight, startY, 0);
			canvas.endText();

			canvas.beginText();
			// Midpoint of the strip. With docLeft 36 it is 36 + 540 / 2 = 306.
			float middle =  docLeft + (barRight - docLeft)/2;
			canvas.showTextAligned(PdfContentByte.ALIGN_CENTER, legend, middle , startY, 0);
			canvas.endText();

			canvas.beginText();
			canvas.showTextAligned(PdfContentByte.ALIGN_LEFT, start, docLeft, startY, 0);
			canvas.endText();		}
		catch (Exception ex)
		{
			logger.error(" Exception !, " + ex.getMessage());
		}
	}

	
	/**
	 * Needs tTimes built from the same adjthrsample table, because block edges and the query range
	 * both come from it. An SQL or drawing error is logged and ends the method, leaving whatever
	 * was already drawn on the page.
	 */
	public void printSamplesTable(final MysqlConnection conn, final BaseFont font, ThresholdTime tTimes,
			Logger logger) {

		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		
		java.sql.Statement stmt = conn.createStatement();
		try (stmt) { // closed, with its result set, on every path

		    // The font has to be set on the canvas before printTimesLine calls showTextAligned.
		    canvas.setFontAndSize(font, 10);

		    int[][] calcTimes = tTimes.getCalculatedTimeBoundaries();
			
		    
			if (this.debug) {
				logger.debug("-----------------------");
				logger.debug(tTimes.calculatedTimeBoundariesAsSamplesToString());
				logger.debug("-----------------------");
				logger.debug(tTimes.calculatedTimeBoundariesAsTimestampsToString());
				logger.debug("-----------------------");
			}
			
			
		    String legend = "3 hours of 1 minute data";
			// Index [1] is a block's high (newest) sample and [0] its low (oldest), so each strip
			// reads newest on the left to oldest on the right.
			this.printTimesLine(line_0_3_hr, TimeUtil.samplenoAsDatetime(calcTimes[ThresholdTime.CALC_3hr][1]),
					legend  , TimeUtil.samplenoAsDatetime(calcTimes[ThresholdTime.CALC_3hr][0]), logger);

			legend = "3 hours of 1 minute data";
			this.printTimesLine(line_3_6_hr, TimeUtil.samplenoAsDatetime(calcTimes[ThresholdTime.CALC_6hr][1]),
					legend  , TimeUtil.samplenoAsDatetime(calcTimes[ThresholdTime.CALC_6hr][0]), logger);

		    legend = "15 hours of 10 minute data";
			this.printTimesLine(line_0_15_hr, TimeUtil.samplenoAsDatetime(calcTimes[ThresholdTime.CALC_30hr][1]),
					legend  , TimeUtil.samplenoAsDatetime(calcTimes[ThresholdTime.CALC_30hr][0]), logger);

		    legend = "15 hours of 10 minute data";
			this.printTimesLine(line_15_30_hr, TimeUtil.samplenoAsDatetime(calcTimes[ThresholdTime.CALC_60hr][1]),
					legend  , TimeUtil.samplenoAsDatetime(calcTimes[ThresholdTime.CALC_60hr][0]), logger);

			legend = "15 days of 2 hour data";
			this.printTimesLine(line_0_15_day, TimeUtil.samplenoAsDatetime(calcTimes[ThresholdTime.CALC_15day][1]),
					legend  , TimeUtil.samplenoAsDatetime(calcTimes[ThresholdTime.CALC_15day][0]), logger);

			legend = "15 days of 2 hour data";
			this.printTimesLine(line_15_30_day, TimeUtil.samplenoAsDatetime(calcTimes[ThresholdTime.CALC_30day][1]),
					legend  , TimeUtil.samplenoAsDatetime(calcTimes[ThresholdTime.CALC_30day][0]), logger);

			// Red goes down before any green, so green covers red only where samples exist, and
			// the red left showing marks missing slots.
			this.printDefaultLine(bar_0_3_hr, Color.RED, logger);
			this.printDefaultLine(bar_3_6_hr, Color.RED, logger);
			this.printDefaultLine(bar_0_15_hr, Color.RED, logger);
			this.printDefaultLine(bar_15_30_hr, Color.RED, logger);
			this.printDefaultLine(bar_0_15_day, Color.RED, logger);
			this.printDefaultLine(bar_15_30_day, Color.RED, logger);
			
			// get30DayStartEndTimes returns 0 when fewer than five blocks lie after the oldest
			// sample, and the query then reaches back to sample 0.
			int oldest = tTimes.get30DayStartEndTimes()[0];
			int newest = tTimes.newest;

			if (this.debug) {
				logger.debug("getSamplesForPeriod: oldest " + oldest + ", newest " + newest);
			}

			int maxPerPeriod = 360;

			int sampleno = newest;
			int count = 0;
			StringBuilder sql2 = new StringBuilder();
			sql2.append("select sampleno, count(sampleno) from adjthrsample ");
			sql2.append("where sampleno >= ");
			sql2.append(oldest);
			sql2.append(" and sampleno <= ");
			sql2.append(newest);
			// Grouping returns each sample number once, so each green column stands for one
			// distinct sampleno however many rows it has.
			sql2.append(" group by sampleno order by sampleno ASC");
			
			
			if (this.debug) {
				logger.debug("getSamplesForPeriod: " + sql2.toString());
			}
		     
		    ResultSet rs = stmt.executeQuery(sql2.toString());
		    while (rs.next()) {
		    	
				sampleno = rs.getInt(1);
				// line picks the strip and offset the 1-based slot counted from the block's low
				// edge. With block 0 low 99821, sample 100000 gives offset 180 and x = docLeft,
				// while sample 99821 gives offset 1 and x = docLeft + 537.
				int line = tTimes.getLineFromSampleno(sampleno);
				int offset = tTimes.getSampleLineOffset(sampleno, line);
				
				
				float startX = docLeft + ((180-offset) * periodW);
				// A sample in a gap between blocks falls to the next older block with an offset
				// above 180, which puts startX left of docLeft, so it is skipped. For example,
				// offset 181 gives docLeft - 3.
				if ((startX < docLeft) || (startX > barRight)) {
	
					if (this.debug) {
						logger.debug("getSamplesForPeriod : line " + line + ", " + offset + " , startX " + startX + " , " + sampleno
								+ ", " + TimeUtil.convertMinuteTimeToTimestamp(sampleno) + " invalid not printing *************");

					}
					continue;
				}

				if (this.debug) {
					logger.debug("getSamplesForPeriod : line " + line + ", " + offset + " , startX " + startX + " , " + sampleno
							+ ", " + TimeUtil.convertMinuteTimeToTimestamp(sampleno));
				}

				// Block indexes map to strips in order, newest block to top strip.
				float startY = 0.0f;
				if (line == ThresholdTime.CALC_3hr)
				{
				    startY = this.bar_0_3_hr;
				}
				else if (line == ThresholdTime.CALC_6hr)	{startY = this.bar_3_6_hr;}
				else if (line == ThresholdTime.CALC_30hr)	{startY = this.bar_0_15_hr;}
				else if (line == ThresholdTime.CALC_60hr)	{startY = this.bar_15_30_hr;}
				else if (line == ThresholdTime.CALC_15day)	{startY = this.bar_0_15_day;}
				else if (line == ThresholdTime.CALC_30day)	{startY = this.bar_15_30_day;}
				
				// Each column is one slot wide. On 10-minute and 2-hour strips several sample
				// numbers can land in the same slot, because the offset divides by the step.
				java2dGraphics.drawFilledRect(canvas, Color.GREEN, startX, startY, periodW, periodH);
		    }
		    rs.close();
		    stmt.close();
		}
		catch (IOException ex) {
			logger.error("getSamplesForPeriod IOException: " + ex.toString());
		} catch (java.sql.SQLException se) {
			logger.error("getSamplesForPeriod SqlException: " + se.toString());
		}
	}
	
	
}
