/*
 * Reads the oldest and newest sample numbers from adjthrsample. Working back from the newest, it
 * lays out eight 180-slot time blocks at 1-minute, 10-minute, 2-hour and 1-day spacing. The
 * constructor runs the query, computes calculatedBoundaries from newest, then fills bounds by
 * comparing those blocks with oldest, so the three steps must stay in that order. Callers then
 * classify sample numbers or timestamps into blocks or DISC_ periods, check which ranges are fully
 * covered, and read {start, end} pairs. The string methods produce text dumps for logging.
 */
package com.torrodor.ivdbanalyze.threshold;

import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.TimeUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;

public class ThresholdTime {

	// Low boundary (sampleno) of each block, newest block first,
	// for every block that still lies above the oldest stored sample.

	ArrayList<Integer> bounds = new ArrayList<Integer>();

	// 8 blocks, newest first:
	// 0 - 3 hours of 1 minute data (180 entries)
	// 3 - 6 hours of 1 minute data (180 entries)
	// 6 - 30 hours of 10 minute data (180 entries)
	// 30 - 60 hours of 10 minute data (180 entries)
	// 60 - 15 days of 2 hour data (180 entries)
	// 15 - 30 days of 2 hour data (180 entries)
	// 30 - 6 mo of 1 day data (180 entries)
	// 6 - 12 mo of 1 day data (180 entries)

	int[][] calculatedBoundaries = new int[8][2];
	
	/**
	 * Both stay 0 if the query fails, and also on an empty table, since JDBC getInt returns 0 for
	 * an SQL NULL result.
	 */
	public int newest;
	public int oldest;

	// Periods
	public static final int DISC_T = 1;
	/**
	 * These are the period codes returned by getPeriodFromTimestamp and getPeriodFromSampleno; the
	 * PF_ values are not produced by this class.
	 */
	public static final int DISC_30D = 2;
	public static final int DISC_60H = 3;
	public static final int DISC_6H = 4;
	public static final int PF_30D = 5;
	public static final int PF_60H = 6;
	public static final int PF_6H = 7;

	
	/**
	 * Block indexes into calculatedBoundaries, newest first; getLineFromSampleno returns these
	 * same numbers.
	 */
	public static int CALC_3hr = 0;
	public static int CALC_6hr = 1;
	public static int CALC_30hr = 2;
	public static int CALC_60hr = 3;
	public static int CALC_15day = 4;
	public static int CALC_30day = 5;
	public static int CALC_6mo = 6;
	public static int CALC_12mo = 7;
	

	public ThresholdTime(final MysqlConnection conn) {
		this.getOldestNewest(conn);
		this.calculateTimeBoundaries();
		this.boundry();
	}

	/**
	 * Stops at the first block whose low edge is at or before oldest, so bounds holds only the
	 * unbroken run of leading blocks. With newest 100000 and oldest 98000 it keeps 99821 and
	 * 99641, then stops at block 2 (low 97850).
	 */
	private void boundry() {
		int boundry = 0;
		while ((boundry < 8) && (oldest < calculatedBoundaries[boundry][0])) {
			bounds.add(calculatedBoundaries[boundry][0]);
			boundry = boundry + 1;
		}
	}

	private void getOldestNewest(MysqlConnection conn ) {
		java.sql.Statement stmt = conn.createStatement();
		boolean debug = false;
		try (stmt) { // closed, with its result set, on every path
		     ResultSet rs = stmt.executeQuery("SELECT MIN(sampleno) FROM adjthrsample");
			   if (rs.next()) {
			     oldest = rs.getInt(1);
			   }
			rs.close();
		     rs = stmt.executeQuery("SELECT MAX(sampleno) FROM adjthrsample");
			   if (rs.next()) {
			     newest = rs.getInt(1);
			   }
			rs.close();
			stmt.close();
		} catch (java.sql.SQLException se) {
			System.out.println("getOldestNewest SqlException: " + se.toString());
		}
	}

	public ArrayList<Integer> getBoundsList() {
		return bounds;
	}

	/**
	 * Each check needs a count of covered blocks: one for 6 hours, three for 60 hours, five for 30
	 * days. With the size-2 example only this one is true.
	 */
	public boolean has6HourData() {
		if (bounds.isEmpty()) {
			return false;
		}
		return true;
	}


	public boolean has60HourData() {
		
		if (bounds.size() < 3) {
			return false;
		}
		return true;
	}

	public boolean has30DayData() {
		if (bounds.size() < 5) {
			return false;
		}
		return true;
	}



	/**
	 * Every pair is {older start, newer end}, and {0, 0} means the needed blocks are not covered.
	 * Here the end is newest whenever any block exists.
	 */
	public int[] get6HourStartEndTimes() {
		int[] times = { 0, 0 };
		if (!bounds.isEmpty()) {
			times[1] = newest;
			if (bounds.size() > 1) {
				times[0] = bounds.get(1);
			} else {
				times[0] = bounds.get(0);
			}
		}
		return times;
	}

	public int[] get60HourStartEndTimes() {
		int[] times = { 0, 0 };
		// The end sits one below block 1's low, so the range starts right after the 6-hour span.
		// For example, bounds[1] 99641 gives an end of 99640.
		if (bounds.size() > 2) {
			// to exclude any overlap at the edges
			times[1] = bounds.get(1) - 1;
			if (bounds.size() > 3) {
				times[0] = bounds.get(3);
			} else {
				times[0] = bounds.get(2);
			}
		}
		return times;
	}

	public int[] get30DayStartEndTimes() {
		int[] times = { 0, 0 };
		// Same pattern one tier back: the end is one below block 3's low, and the start is block
		// 5's low, or block 4's when only five blocks exist.
		if (bounds.size() > 4) {
			// to exclude any overlap at the edges
			times[1] = bounds.get(3) - 1;
			if (bounds.size() > 5) {
				times[0] = bounds.get(5);
			} else {
				times[0] = bounds.get(4);
			}
		}
		return times;
	}

	public int[] getOver30DayStartEndTimes() {
		int[] times = { 0, 0 };
		if (bounds.size() > 6) {
			// to exclude any overlap at the edges
			times[1] = bounds.get(5) - 1;
			// This range runs from the oldest stored sample up to just below block 5's low.
			times[0] = oldest;
		}
		return times;
	}

	/**
	 * Find the period of a timestamp by walking the bounds list
	 * 
	 * @param ts - time to classify
	 * @return one of the DISC_ period values
	 */
	public int getPeriodFromTimestamp(final Timestamp ts) {

		int period = 99;

		// now figure out what period this is
		long sampleno = TimeUtil.convertTimestampToSampleno(ts);
		int size = bounds.size();
		int curPeriod = 0; // the newest block first, as the bounds list is
		// Stops at the first block whose low edge is at or before the sample, or at bounds.size()
		// when the sample is older than all of them. Indexes 0–1 map to DISC_6H, 2–3 to DISC_60H,
		// 4–5 to DISC_30D and anything further to DISC_T. A sample at 97900 with the size-2
		// example walks past both entries, gives 2, and returns DISC_60H.
		while ((curPeriod < size) && (sampleno < bounds.get(curPeriod))) {
			curPeriod++;
		}
		period = curPeriod;

		if (period < 2) {
			return DISC_6H;
		}
		if (period < 4) {
			return DISC_60H;
		}
		if (period < 6) {
			return DISC_30D;
		}
		return DISC_T;
	}
	
	/**
	 * This implementation is simpler using the calculated lines in the calculatedTimeBoundaries
	 * 
	 * @param sampleno - sample to classify
	 * @return one of the DISC_ period values
	 */
	public int getPeriodFromSampleno(final int sampleno) {
		// Compares against the high edges of blocks 2, 4 and 6, so gap samples newer than block 2
		// still count as DISC_6H. With newest 100000 the cutoffs are 99640, 96000 and 52200. Then
		// 99700 gives DISC_6H, 97000 gives DISC_60H and 60000 gives DISC_30D.
		if (sampleno > calculatedBoundaries[ThresholdTime.CALC_30hr][1]) {return DISC_6H;} 
		if (sampleno > calculatedBoundaries[ThresholdTime.CALC_15day][1]) {return DISC_60H;} 
		if (sampleno > calculatedBoundaries[ThresholdTime.CALC_6mo][1]) {return DISC_30D;} 
		return DISC_T;
	}
	

	/**
	 * Same walk as getPeriodFromTimestamp, but against calculatedBoundaries lows and limited to
	 * bounds.size() entries. It returns a CALC_ index, or bounds.size() when the sample is older
	 * than every checked block.
	 */
	public int getLineFromSampleno(final int sampleno) {
		int size = bounds.size();
		int curPeriod = 0;
		while ((curPeriod < size) && (sampleno < calculatedBoundaries[curPeriod][0])) {
			curPeriod++;
		}
		return curPeriod;
	}

	public int getSampleLineOffset(final int sampleno, final int line) {
		int offset = -1;
		
		
		int incr = 1;
		
		// incr is the step in sample numbers between one slot and the next within the block.
		if ((line == CALC_3hr) || (line == CALC_6hr)) {incr = 1;}
		else if ((line==CALC_30hr)||(line==CALC_60hr)) {incr = 10;}
		else if ((line==CALC_15day)||(line==CALC_30day)) {incr = 120;}
		else if ((line==CALC_6mo)||(line==CALC_12mo)) {incr = 1440;}
		else {System.out.println("getSampleLineOffset sampleno  " + sampleno + " and line " + line + " not in provided elses !!!!!!!!!!!!!!!!!!!!!!!!! ");}
		
		// Gives the 1-based slot from the block's low edge, rounded down to the step. With block 2
		// low 97850, sample 97850 gives (0 + 10) / 10 = 1, 97855 also gives 1, and 99640 gives
		// 1800 / 10 = 180. Samples newer than the block's high edge come out above 180.
		offset =(sampleno - calculatedBoundaries[line][0]+incr)/incr;
		
		return offset;
	}
	
	/**
	 * Returns the field itself, indexed by the CALC_ constants, where [i][0] is the low edge and
	 * [i][1] the high edge, both inclusive.
	 */
	public int[][] getCalculatedTimeBoundaries() {
		return calculatedBoundaries;
	}
	
	
	/**
	 * Calculate the boundaries of the intervals
	 * 
	 * 3 hours is 180  by 1-minute interval
	 * 30 hours is 180  by 10-minute interval
	 * 15 days is 180  by 2 hour interval
	 * 6 months is 180   by 1 day interval
	 * 
	 * Bound pair in order: low, high
	 * 
	 * Setting of new highs and lows is done backwards from newest
	 */
	private void calculateTimeBoundaries() {
		int sampleno = newest;

		calculatedBoundaries[CALC_3hr][1] = sampleno;
		// Blocks 0 and 1 are adjacent 180-sample spans. With newest 100000, block 0 covers
		// 99821–100000 and block 1 covers 99641–99820.
		sampleno = sampleno - 180 + 1;
		calculatedBoundaries[CALC_3hr][0] = sampleno;

		sampleno = sampleno - 1;
		calculatedBoundaries[CALC_6hr][1] = sampleno;
		sampleno = sampleno - 180 + 1;
		calculatedBoundaries[CALC_6hr][0] = sampleno;

		// Each coarser tier starts from newest rounded down to its step, then skips the finer
		// tiers' total span, here 360. A span of 1790 holds 180 slots of 10. With newest 100000,
		// block 2 covers 97850–99640 and block 3 covers 96050–97840.
		sampleno = (newest /10)*10;
		sampleno = sampleno - 360;
		calculatedBoundaries[CALC_30hr][1] = sampleno;
		sampleno = sampleno - 1790;
		calculatedBoundaries[CALC_30hr][0] = sampleno;

		sampleno = sampleno - 10;
		calculatedBoundaries[CALC_60hr][1] = sampleno;
		sampleno = sampleno - 1790;
		calculatedBoundaries[CALC_60hr][0] = sampleno;
		
		// This tier skips 360 + 3600, the span of blocks 0–3, and 21480 holds 180 slots of 120.
		// With newest 100000 rounded down to 99960, block 4 covers 74520–96000 and block 5 covers
		// 52920–74400. That leaves samples 96001–96049 in no block.
		sampleno = (newest /120)*120;
		sampleno = sampleno - 360;
		sampleno = sampleno - 3600;
		calculatedBoundaries[CALC_15day][1] = sampleno;
		sampleno = sampleno - 21480;
		calculatedBoundaries[CALC_15day][0] = sampleno;

		sampleno = sampleno - 120;
		calculatedBoundaries[CALC_30day][1] = sampleno;
		sampleno = sampleno - 21480;
		calculatedBoundaries[CALC_30day][0] = sampleno;
		
		// This tier skips 360 + 3600 + 43200, the span of blocks 0–5, and 257760 holds 180 slots
		// of 1440. With newest 100000 rounded down to 99360, block 6's high edge is 52200.
		sampleno = (newest /1440)*1440;
		sampleno = sampleno - 360;
		sampleno = sampleno - 3600;
		sampleno = sampleno - 43200;
		calculatedBoundaries[CALC_6mo][1] = sampleno;
		sampleno = sampleno - 257760;
		calculatedBoundaries[CALC_6mo][0] = sampleno;

		sampleno = sampleno - 1440;
		calculatedBoundaries[CALC_12mo][1] = sampleno;
		sampleno = sampleno - 257760;
		calculatedBoundaries[CALC_12mo][0] = sampleno;
	}
	
	public String calculatedTimeBoundariesAsSamplesToString() {
		StringBuilder sb = new StringBuilder();
		
		// Each count is (high − low) / step + 1, which comes to 180 for every block with the spans
		// above, for example (99640 − 97850) / 10 + 1.
		int count = ((calculatedBoundaries[CALC_3hr][1]-calculatedBoundaries[CALC_3hr][0])/1)+1;
		sb.append(String.format("(0)  3 hours   -  %9d    to   %9d      %9d \r\n",calculatedBoundaries[CALC_3hr][0],calculatedBoundaries[CALC_3hr][1], count));

		count = ((calculatedBoundaries[CALC_6hr][1]-calculatedBoundaries[CALC_6hr][0])/1)+1;
		sb.append(String.format("(1)  6 hours   -  %9d    to   %9d      %9d \r\n",calculatedBoundaries[CALC_6hr][0],calculatedBoundaries[CALC_6hr][1], count));
		
		count = ((calculatedBoundaries[CALC_30hr][1]-calculatedBoundaries[CALC_30hr][0])/10)+1;
		sb.append(String.format("(2) 30 hours   -  %9d    to   %9d      %9d \r\n",calculatedBoundaries[CALC_30hr][0],calculatedBoundaries[CALC_30hr][1], count));

		count = ((calculatedBoundaries[CALC_60hr][1]-calculatedBoundaries[CALC_60hr][0])/10)+1;
		sb.append(String.format("(3) 60 hours   -  %9d    to   %9d      %9d \r\n",calculatedBoundaries[CALC_60hr][0],calculatedBoundaries[CALC_60hr][1], count));

		count = ((calculatedBoundaries[CALC_15day][1]-calculatedBoundaries[CALC_15day][0])/120)+1;
		sb.append(String.format("(4) 15 days    -  %9d    to   %9d      %9d \r\n",calculatedBoundaries[CALC_15day][0],calculatedBoundaries[CALC_15day][1], count));

		count = ((calculatedBoundaries[CALC_30day][1]-calculatedBoundaries[CALC_30day][0])/120)+1;
		sb.append(String.format("(5) 30 days    -  %9d    to   %9d      %9d \r\n",calculatedBoundaries[CALC_30day][0],calculatedBoundaries[CALC_30day][1], count));

		count = ((calculatedBoundaries[CALC_6mo][1]-calculatedBoundaries[CALC_6mo][0])/1440)+1;
		sb.append(String.format("(6)  6 mo      -  %9d    to   %9d      %9d \r\n",calculatedBoundaries[CALC_6mo][0],calculatedBoundaries[CALC_6mo][1], count));

		count = ((calculatedBoundaries[CALC_12mo][1]-calculatedBoundaries[CALC_12mo][0])/1440)+1;
		sb.append(String.format("(7) 12 mo      -  %9d    to   %9d      %9d \r\n",calculatedBoundaries[CALC_12mo][0],calculatedBoundaries[CALC_12mo][1], count));

		
		sb.append("oldest " + oldest + "\r\n");
		
		return sb.toString();
	}

	public String calculatedTimeBoundariesAsTimestampsToString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(String.format("(0)  3 hours   -  %s    to   %s \r\n",TimeUtil.samplenoAsDatetime(calculatedBoundaries[CALC_3hr][0]),TimeUtil.samplenoAsDatetime(calculatedBoundaries[CALC_3hr][1])));
		sb.append(String.format("(1)  6 hours   -  %s    to   %s \r\n",TimeUtil.samplenoAsDatetime(calculatedBoundaries[CALC_6hr][0]),TimeUtil.samplenoAsDatetime(calculatedBoundaries[CALC_6hr][1])));
		sb.append(String.format("(2) 30 hours   -  %s    to   %s \r\n",TimeUtil.samplenoAsDatetime(calculatedBoundaries[CALC_30hr][0]),TimeUtil.samplenoAsDatetime(calculatedBoundaries[CALC_30hr][1])));
		sb.append(String.format("(3) 60 hours   -  %s    to   %s \r\n",TimeUtil.samplenoAsDatetime(calculatedBoundaries[CALC_60hr][0]),TimeUtil.samplenoAsDatetime(calculatedBoundaries[CALC_60hr][1])));
		sb.append(String.format("(4) 15 days    -  %s    to   %s \r\n",TimeUtil.samplenoAsDatetime(calculatedBoundaries[CALC_15day][0]),TimeUtil.samplenoAsDatetime(calculatedBoundaries[CALC_15day][1])));
		sb.append(String.format("(5) 30 days    -  %s    to   %s \r\n",TimeUtil.samplenoAsDatetime(calculatedBoundaries[CALC_30day][0]),TimeUtil.samplenoAsDatetime(calculatedBoundaries[CALC_30day][1])));
		sb.append(String.format("(6)  6 mo      -  %s    to   %s \r\n",TimeUtil.samplenoAsDatetime(calculatedBoundaries[CALC_6mo][0]),TimeUtil.samplenoAsDatetime(calculatedBoundaries[CALC_6mo][1])));
		sb.append(String.format("(7) 12 mo      -  %s    to   %s \r\n",TimeUtil.samplenoAsDatetime(calculatedBoundaries[CALC_12mo][0]),TimeUtil.samplenoAsDatetime(calculatedBoundaries[CALC_12mo][1])));
		
		sb.append("oldest " + TimeUtil.samplenoAsDatetime(oldest) + "\r\n");
		
		return sb.toString();
	}

	

	/**
	 * Lists each bounds entry with its difference from the previous entry, and that difference
	 * divided by the tier step. The difference is negative because bounds runs newest first. The
	 * step is 1 for entry 1, 10 for entries 2–3 and 120 from entry 4 on, so entries 99821 and
	 * 99641 print diff=-180 periods=-180.
	 */
	public String printTimes() {
		StringBuilder sb = new StringBuilder();

		int item = 0;
		sb.append("Bounds > ");
		sb.append("size " + bounds.size() + "\r\n");
		sb.append("newest sample ");
		sb.append(newest);
		sb.append("\r\n");

		for (Integer bound : bounds) {
			sb.append(item);
			sb.append(" = ");
			sb.append(bound);
			sb.append("   ");
			sb.append(TimeUtil.samplenoAsDatetime(bound));

			if (item > 0) {
				sb.append("  ");
				int factor = 0;
				if (item < 2) {
					factor = 1;
				} else if (item < 4) {
					factor = 10;
				} else {
					factor = 120;
				}
				sb.append("  diff=");
				int diff = (bounds.get(item) - bounds.get(item - 1));
				sb.append(diff);
				sb.append("  periods=");
				sb.append(diff / factor);
			}

			sb.append("\r\n");
			item++;
		}
		sb.append("oldest sample ");
		sb.append(oldest);
		sb.append("\r\n");

		return sb.toString();
	}
	
	
	
}
