/*
 * Converts between minute counts, Timestamps and date strings by multiplying or dividing by 60000
 * ms. Formatting uses SimpleDateFormat in the JVM's default time zone.
 */
package com.torrodor.utils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time conversions. IntraVUE's sample numbers (sampleno) are minutes since the epoch.
 */
public class TimeUtil
{
	private static String format(String pattern, long millis)
	{
		// A new formatter is made on each call, so no SimpleDateFormat instance is shared between
		// threads.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	public static Timestamp convertMinuteTimeToTimestamp(long minutes)
	{
		return new Timestamp(minutes * 60000L);
	}

	public static Timestamp convertSamplenoToTimestamp(int sampleno)
	{
		return convertMinuteTimeToTimestamp(sampleno);
	}

	public static int convertTimestampToSampleno(Timestamp ts)
	{
		// Leftover seconds are truncated, so 90,000 ms gives 1, and the int cast wraps for times
		// beyond the int range.
		return (int) (ts.getTime() / 60000L);
	}

	// "yyyy-MM-dd HH:mm:ss[.f...]" to a Timestamp
	public static Timestamp convertTimestampString(String time)
	{
		return Timestamp.valueOf(time);
	}

	// a scanner log time: year "yyyy", mmdd "MMdd", hhmmss "HHmmss"
	public static Timestamp convertLogTimeToTimestamp(String year, String mmdd, String hhmmss)
	{
		// For example, mmdd "0315" and hhmmss "142530" become "<year>-03-15 14:25:30". Shorter
		// strings throw StringIndexOutOfBoundsException, and values that don't parse make
		// Timestamp.valueOf throw IllegalArgumentException.
		return Timestamp.valueOf(String.format("%s-%s-%s %s:%s:%s", year, mmdd.substring(0, 2), mmdd.substring(2, 4),
				hhmmss.substring(0, 2), hhmmss.substring(2, 4), hhmmss.substring(4, 6)));
	}

	public static String getDATE_YearMonthDay(long millis)
	{
		return format("yyyyMMdd", millis);
	}

	public static String samplenoAsDate(int sampleno)
	{
		// Multiplying by the long 60000L promotes the int sampleno to long first, so the product
		// cannot overflow int.
		return format("yyyy-MM-dd", sampleno * 60000L);
	}

	public static String samplenoAsDatetime(int sampleno)
	{
		return format("yyyy-MM-dd HH:mm", sampleno * 60000L);
	}

	public static String samplenoAsTime(int sampleno)
	{
		return format("HH:mm", sampleno * 60000L);
	}

	public static String shortTimestamp(Timestamp ts)
	{
		return format("MM-dd HH:mm", ts.getTime());
	}
}
