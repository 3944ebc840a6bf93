package com.torrodor.ivdbanalyze.threshold;

import com.torrodor.ivdbanalyze.DeviceInfo;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;

public class ThresholdsAnalyzer 
{
   
	public static int getLastThresholdSample(MysqlConnection conn, Logger logger, String instr)
	{
		StringBuilder sql = new StringBuilder();
		int last = 0;
		sql.append("SELECT MAX(sampleno) from adjthrsample");
		
		Statement stmt = conn.createStatement();
		try (stmt) { // closed, with its result set, on every path
			ResultSet rs = stmt.executeQuery(sql.toString());
			  if (rs.next()) {
				  last = rs.getInt(1);
			  }
			  rs.close();
			  stmt.close();
		} catch (SQLException se) {
			logger.error("getLastThresholdTimestamp SqlException: " + se.toString());
		}

		return last;

	}
	
	
	public static HashMap<Integer, Integer> getMissingSamplesForPeriod(MysqlConnection conn, Logger logger) 
	{
		
		HashMap<Integer, Integer> missingMap = new HashMap<Integer, Integer>();
		Statement stmt = conn.createStatement();
		boolean debug = false;
		
		try {
			//first find the oldest and newest sampleno for this time-peridd
			int oldest = 999999999;
			int newest = 0;
			
			ResultSet rs = stmt.executeQuery("SELECT MIN(sampleno) FROM adjthrsample");
			if (rs.next()) {
				oldest  = rs.getInt(1);
			}
			rs.close();

			rs = stmt.executeQuery("SELECT MAX(sampleno) FROM adjthrsample");
			if (rs.next()) {
				newest = rs.getInt(1);
			}
			rs.close();
			
			if(debug)logger.error("getMissingSamplesForPeriod: oldest " + oldest  + ", newest " + newest );
					
			int maxPerPeriod = 360;
			int sampleno = newest;
			int count = 0;
			
			missingMap = getPossibleSamples(oldest, newest, logger);
			
			
			StringBuilder sql2 = new StringBuilder();
			
			sql2.append("select sampleno, count(sampleno) from adjthrsample ");
			sql2.append("where sampleno >= "); sql2.append(oldest); sql2.append(" and sampleno <= "); sql2.append(newest);
			sql2.append(" group by sampleno order by sampleno ASC");
			if(debug)logger.error("getMissingSamplesForPeriod: " + sql2.toString());
			rs = stmt.executeQuery(sql2.toString());
			
			
			//remove every expected sample that is present, leaving the missing ones
			while(rs.next()) {
				int sample =  rs.getInt(1);
				
				if(missingMap.containsKey(sample)) {
				
					missingMap.remove(sample);
					if(debug)logger.error("Removed        " + sample + "   " + TimeUtil.samplenoAsDatetime(sample));
				} else {	
					if(debug)logger.error("Missing  " + sample + "   " + TimeUtil.samplenoAsDatetime(sample));

				}
				
				
			}
			
			rs.close();
			stmt.close();
			
		} catch (SQLException se) {
			logger.error("getLastThresholdTimestamp SqlException: " + se.toString());
		}

		return missingMap;

	}
	
	public static HashMap<Integer, Integer> getPossibleSamples(int oldest, int newest, Logger logger)
	{	
		boolean debug = false;
		HashMap<Integer, Integer> missingMap = new HashMap<Integer, Integer>();
		
		int maxPerPeriod = 360;
		int sampleno = newest;
		int count = 0;
		
		//put in the most recent 1 min samples, up to maxPerPeriod of them
		while(sampleno > oldest && count < maxPerPeriod){
			if(debug)logger.error("Put 1   " + sampleno + "  " + count + "   " + TimeUtil.samplenoAsDatetime(sampleno));
			missingMap.put(sampleno--, count++);
		}
		
		//get the newest start point for 10min samples
		count = 0;
		int period = 10;
		int newest10 = newest / 10;
		sampleno = newest10 * 10;
		//go back past the 1 min samples
		sampleno = sampleno - maxPerPeriod;
		if(debug)logger.error("newest 10 min sampleno becomes " + sampleno);
		
		//do it for 10 mins
		while(count < maxPerPeriod && sampleno > oldest){
			if(debug)logger.error("Put 10  " + sampleno + "  " + count + "   " + TimeUtil.samplenoAsDatetime(sampleno));
			missingMap.put(sampleno, count++);
			sampleno = sampleno - period;
					
		}
		
		//do it for 120 mins (2 hrs)
		count = 0;
		period = 120;
		int newest2hr = newest / period;
		sampleno = newest2hr * period;
		//go back past the 1 min and 10 min samples
		sampleno = sampleno - 360 - 3600;
		if(debug)logger.error("newest 10 min sampleno becomes " + sampleno);
		
		while(count < maxPerPeriod && sampleno > oldest){
			if(debug)logger.error("Put 120 " + sampleno + "  " + count + "   " + TimeUtil.samplenoAsDatetime(sampleno));
			missingMap.put(sampleno, count++);
			sampleno = sampleno - period;
			
		}
		
		return missingMap;
	}

//find the gaps in the one per minute samples over the last 360 samples
public static ArrayList<Integer> getMissingMinuteSamples(MysqlConnection conn, Logger logger)
{
	ArrayList<Integer> list = new ArrayList<Integer>();
	String sql = "SELECT MAX(sampleno) from adjthrsample";
	
	Statement stmt = conn.createStatement();
	try {
		int sampleno = 0;
		ResultSet rs = stmt.executeQuery(sql);
		if (rs.next()) {
			sampleno  = rs.getInt(1);
	
			int maxPerPeriod = 360;
			StringBuilder sql2 = new StringBuilder();
			sql2.append("select sampleno, count(sampleno) from adjthrsample ");
			sql2.append("where sampleno > "); sql2.append(sampleno  - maxPerPeriod);
			sql2.append(" group by sampleno order by sampleno ASC");
			ResultSet rs2 = stmt.executeQuery(sql2.toString());  
			
			int first  = 0;
			int last  = 0;
			
			while(rs2.next()) {
				int sample = rs2.getInt(1);
				if(rs2.isFirst()) {
					first = sample;
					last = first;
				} else if(sample == last + 1) {
					last = sample;
				} else {
					//not consequtive, fill in the blanks
					for(int x = last + 1; x < sample; x++){
						list.add(x);
					}
					last = sample;
					
				}
				
			}		
			
			
			rs2.close();
		}
		rs.close();
		stmt.close();
	} catch (SQLException se) {
		logger.error("getLastThresholdTimestamp SqlException: " + se.toString());
	}

	return list;

}  



public static int getPingFailuresForDeviceInPeriod(MysqlConnection conn, int threshid, int oldest, int newest, Logger logger)
{
	Statement stmt = conn.createStatement();
	int count = 0;
	boolean debug = false;
	
	try {
		// count the samples in the period for this device whose v2pk lies between 0 and 100
		StringBuilder sb = new StringBuilder();
	    sb.append(" SELECT count(sam.sampleno) ");
	    sb.append(" from adjthrsample as sam ");
	    sb.append(" where threshid ="); sb.append(threshid);
	    sb.append(" and  sam.v2pk > 0 ");
	    sb.append(" and  sam.v2pk < 100 ");
	    sb.append(" and sam.sampleno > "); sb.append(oldest);
	    sb.append(" and sam.sampleno < "); sb.append(newest); 
	    ResultSet rs = stmt.executeQuery(sb.toString());
	    if(rs.next()) count = rs.getInt(1);
	    rs.close();
        
	    if(debug) logger.error("getPingFailuresForDeviceInPeriod Sql " + sb.toString());
	    if(debug)logger.error("getPingFailuresForDeviceInPeriod  fount " + count + ",  oldest date : " + TimeUtil.samplenoAsDatetime(oldest) + " newest " + TimeUtil.samplenoAsDatetime(newest));
	    
		
		stmt.close();
	} catch (SQLException se) {
		logger.error("getPingFailuresForDeviceInPeriod SqlException: " + se.toString());
	}

	return count;
}

/**
 * Create an array of data: how many days have samples, how many have none, the total. 
 * The iteration will be one day. Get the days to search from the max and min samplenos.
 * The date range is found using the length of a day in minutes or samples: 1440
 * 
 * There will be an iteration over days and a test for data being present for each day.
 * @param conn
 * @param logger
 * @return day set data in an array: number of days with data, days without data, total days
 */
public static int[] getCountOfScannerDays(MysqlConnection conn, Logger logger )
{
	boolean debug = false;
	int[] data = new int[3];
	int thisDay = 0;
    int daysWith = 0;
    int daysWithout = 0;
    int lastDay = 0;
    int sampleno = 0;
    int sampleno2 = 0;
    
	try (PreparedStatement ps = conn.prepareStatement("SELECT count(*) FROM adjthrsample WHERE sampleno>? and sampleno<?");
		Statement stmt = conn.createStatement()) { // closed, with their result sets, on every path
		
	    //get the range
	    ResultSet rs = stmt.executeQuery("SELECT MAX(sampleno) from adjthrsample");
	    if (rs.next()) {
		    sampleno  = rs.getInt(1); 
		    lastDay = sampleno / 1440;
	     }
	    if(debug)logger.error("DEBUG: daysCount: last sample " + sampleno);
	    if(debug)logger.error("DEBUG: daysCount: last day " + lastDay);
	    rs.close();
	    
	    rs = stmt.executeQuery("SELECT MIN(sampleno) from adjthrsample");
	    if (rs.next()) {
		    sampleno  = rs.getInt(1); 
		    thisDay = sampleno / 1440;
	     }
	    
	    if(debug)logger.error("DEBUG: daysCount: first sample " + sampleno);
	    if(debug)logger.error("DEBUG: daysCount: first day " + thisDay);
	    rs.close();
	   

	    
	      while(thisDay < lastDay ){
	    	     //create min samplenos
		    	 sampleno = (thisDay * 1440);
			     ps.setInt(1, sampleno);
			     sampleno2 = sampleno + 1440;
			     ps.setInt(2, (sampleno2));
				            
			     String query = "SELECT count(*) FROM adjthrsample WHERE sampleno >= " + sampleno + " and sampleno < " + sampleno2 ;							                       
			     rs = stmt.executeQuery(query); 
			     
			     if(debug)logger.error("DEBUG: SQL >> " + query);
			     if(debug)logger.error("DEBUG: daysCount: from " + sampleno + " to " + sampleno2);
				     
				     
				     if (rs.next()) {
					    	 
				    		 	if(0 == rs.getInt(1)) {
				    		 		 if(debug)logger.error("DEBUG: daysCount:            NONE");
				     				daysWithout++;
				     			}else {	
				     				 if(debug)logger.error("DEBUG: daysCount: sampleWith " + sampleno + " count "  + rs.getString(1));
				     				daysWith++;
				     			}
										
				     }  else {
				    	 
				    	 if(debug)logger.error("DEBUG: daysCount: sampleWithOUT " + sampleno + " AND no rs.getNext()");
				    	 daysWithout++;
				     }
				     
				     
			   
			     thisDay++;
		      }//end while
		   
	    
	    rs.close();
	    stmt.close();
	    ps.close();
	    data[0] = daysWith;
	    data[1] = daysWithout;
	    data[2] = daysWith + daysWithout;
	    
	} catch (SQLException se) {
		logger.error("getLastThresholdTimestamp SqlException: " + se.toString());
		data = null;
	}

	return data;
}


private static boolean areSamplesOver(ResultSet rs, Logger logger)
{
	boolean foundOver = false;
	try {
		int v1over = 0;
		int v2over = 0;
		int v1under1 = 0;
		int v2under1 = 0;
		int v1under1tenth = 0;
		int v2under1tenth = 0;
		int totalSamples = 0;
		while (rs.next()) {
			 double v1 = rs.getDouble(1);
			 double v2 = rs.getDouble(2);
			 totalSamples++;
			 
			 if(100 < v1 ) {
				 v1over++;
			 }else {
				 	if(v1 < .1){
				 		v1under1tenth++;
			 	 	}else if(v1 < 1) {
			 	 		v1under1++;
			 	 	}
			 }
			 
			 if(100 < v2 ) {
				 v2over++;
			 }else {
				 	if(v2 < .1){
				 		v2under1tenth++;
			 	 	}else if(v2 < 1) {
			 	 		v2under1++;
			 	 	}
			 }
		 }
			 
		//test using 95 percent as being under normal processing setting of > 100% and v1 < 1 or v2 < 1	 
			if(v1over > 0 || v2over > 0){
				foundOver = true; 
				//how many are reasonable numbers?
				int test = (int) (((double) totalSamples) * .95);
				if(v1over < 3 && (v1under1 + v1under1tenth) >  test) {
					foundOver = false;
				}else if(v2over < 3 && (v2under1 + v2under1tenth) >  test) {
					foundOver = false;
				}
			}	

	} catch (SQLException ex) {
		logger.error("areSamplesOver SqlException: " + ex.toString());
	}
	return foundOver;
}


public static ArrayList<DeviceInfo> getBadSnmpDevices(MysqlConnection conn, HashMap<Integer, DeviceInfo> nwDeviceMap, int first, int last, Logger logger)
{
	ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
	Set<Integer> keys = nwDeviceMap.keySet();
	Iterator<Integer> it = keys.iterator();
	String sql = "select v1pk, v2pk from adjthrsample as sam where sam.threshid=? and sampleno > " + first + " and sampleno < " + last;
	
	boolean debug = false;
	
	try (PreparedStatement ps = conn.prepareStatement(sql)) { // closed, with its result set, on every path
		
	    	ResultSet rs;
	    	
	    	while(it.hasNext()) {
	    		 		
	    		Integer descid = it.next();
	    		DeviceInfo di = nwDeviceMap.get(descid);
	    		boolean foundOver = false;
	    		if(debug)logger.error("DEBUG REMOVE FOR PROD. - getBadSnmpDevices checking > " + di.toInfoString());
	    		
	    		if(0 != di.parentPortBwTid){
	    			ps.setInt(1, di.parentPortBwTid);
		    		rs = ps.executeQuery();
		    		foundOver = areSamplesOver(rs, logger);
		    		rs.close();
		    		
		    		if(foundOver) {
		    			list.add(di);
		    			if(debug)logger.error("getBadSnmpDevices: added device using ppTwId !"); 
		    		}
	   
	    		}

	    		
	    		if( !foundOver && (0 == di.parentPortBwTid) &&  0 != di.childBwTid) {
	    			ps.setInt(1, di.childBwTid);
		    		rs = ps.executeQuery();
		    		foundOver = areSamplesOver(rs, logger);
		    		rs.close();
		    		
		    		if(foundOver) {
		    			list.add(di);
		    			if(debug)logger.error("getBadSnmpDevices: added device using childTwId !"); 
		    		}
	   
	    		}	
	    		
	    		if(debug && !foundOver) logger.error("getBadSnmpDevices: NOT adding device using ppTwId and childTwId !"); 
	    		
	    	}//end while
	    	 ps.close();
		
	    	 
	} catch (SQLException se) {
		logger.error("getBadSnmpDevices SqlException: " + se.toString());
	}

	return list;
}


public static int getPingThresholdForThreshid(MysqlConnection conn, int threshid, Logger logger)
{
	StringBuilder sql = new StringBuilder();
	int limit = 0;
	sql.append("SELECT v1thr from adjthr where threshid="); sql.append(threshid);
	Statement stmt = conn.createStatement();
	try {
		ResultSet rs = stmt.executeQuery(sql.toString());
		  if (rs.next()) {
			  limit= rs.getInt(1);
		  }
		  rs.close();
		  stmt.close();
	} catch (SQLException se) {
		logger.error("getLastThresholdTimestamp SqlException: " + se.toString());
	}

	return limit;

}


public static SortedMap<Integer, Double> getPingResponsesForDevice(MysqlConnection conn, int threshid, int firstSampleno, int lastSampleno, Logger logger)
{
	boolean debug = false;
    SortedMap<Integer,Double> pingsMap = new TreeMap<Integer,Double>();
	try {
		// collect the v1 value of each sample in the period for this device
		StringBuffer sb = new StringBuffer();
	    sb.append("select s.sampleno, s.v1  from ");	
		sb.append("adjthrsample as s ");	
		sb.append("where s.threshid=" + threshid + " ");
	    sb.append("and s.sampleno >= "); sb.append(firstSampleno); 	    
	    sb.append(" and s.sampleno < "); sb.append(lastSampleno);
	    sb.append(" ORDER BY s.sampleno ASC ");

	    Statement stmt = conn.createStatement();
	    ResultSet rs = stmt.executeQuery(sb.toString());  
		
	    while(rs.next()) {
	    	 Integer sampleno = Integer.valueOf(rs.getString(1));
	    	 Double response = Double.valueOf(rs.getString(2));
	    	 pingsMap.put(sampleno, response);
	    }

	    rs.close();
	    stmt.close();	
	    
	} catch (SQLException se) {
		logger.error("getPingResponsesForDevice:  SQLException: " + se.getMessage());
	}
	
	return pingsMap;	
}

    


  
}
