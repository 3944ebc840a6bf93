/*
 * Builds a ThresholdTime on a live intravue connection after adding one sample more than a year
 * older than the rest, then checks its period bounds and line offsets.
 */
package com.torrodor.ivdbanalyze.threshold;

import static com.torrodor.dsbsvr.TestServer.*;
import static org.junit.Assert.*;

import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.TimeUtil;

import org.junit.Test;

public class ThresholdTimeTest {

	@Test
	public void periodsAndLineOffsetsOverAYearOfSamples() throws Exception {
		update("INSERT INTO adjthrsample VALUES (101, 28800000, 1, 0, 1, 0)"); // more than a year before the newest sample
		MysqlConnection conn = new MysqlConnection("intravue", "netvue", "netvue");
		try {
			assertTrue(conn.getConnection("127.0.0.1"));
			ThresholdTime t = new ThresholdTime(conn);
			assertEquals(8, t.getBoundsList().size());
			assertEquals(ThresholdTime.DISC_6H, t.getPeriodFromTimestamp(TimeUtil.convertSamplenoToTimestamp(t.newest)));
			assertEquals(ThresholdTime.DISC_T, t.getPeriodFromTimestamp(TimeUtil.convertSamplenoToTimestamp(t.oldest)));
			int[][] lines = t.getCalculatedTimeBoundaries();
			// A value 1440 past the start of the CALC_6mo boundary falls on line offset 2.
			assertEquals(2, t.getSampleLineOffset(lines[ThresholdTime.CALC_6mo][0] + 1440, ThresholdTime.CALC_6mo));
		} finally {
			// Closes the connection and deletes the added sample, even when an assertion fails, so
			// other tests see the original sample range.
			conn.close();
			update("DELETE FROM adjthrsample WHERE sampleno = 28800000");
		}
	}
}
