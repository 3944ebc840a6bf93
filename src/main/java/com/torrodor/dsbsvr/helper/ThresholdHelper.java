/*
 * Derives a recommended threshold for one StatData from its average, standard deviation, maximum
 * and counts of samples beyond deviation multiples, stores it back on the StatData and returns it.
 */
package com.torrodor.dsbsvr.helper;

import com.torrodor.dsbsvr.model.threshold.StatData;
import com.torrodor.intravue.DeviceInfo;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.apache.logging.log4j.Logger;

public class ThresholdHelper {
	private static DecimalFormat df2 = new DecimalFormat("#.##");
	private static DecimalFormat df4 = new DecimalFormat("#.####");
	private static String debugIP = "172.16.30.140";
	private Logger logger;
	private boolean logDetailed = false;
	HashMap<DeviceInfo, StatData> recvStats = new HashMap<>();
	HashMap<DeviceInfo, StatData> xmitStats = new HashMap<>();
	HashMap<DeviceInfo, StatData> pingStats = new HashMap<>();

	public ThresholdHelper(Logger logger) {
		this.logger = logger;
	}

	
	public double setRecommended(StatData stat, boolean debugRecommended) {
		if (debugRecommended && logDetailed) {
			logger.debug("setRecommended debug: stat " + stat.toString());			
		}
		
		double recommended = -2;
		// Indexes 4 and 5 of the over-count list are read as the counts past 5 and 10 deviations.
		int over5 = stat.getStdOverCounts().get(4);
		int over10 = stat.getStdOverCounts().get(5);
		// Example: avg 3 and stddev 0.5 give std5x 5.5 and std10x 8, so a chosen branch recommends
		// 6 or 8 after ceil.
		double std5x = stat.getAvg() + (5 * stat.getStddev());
		double std10x = stat.getAvg() + (10 * stat.getStddev());
		// Too few samples recommend 0; later cur_threshold / 0 gives Infinity or NaN, outside the
		// keep window, so 0 stands.
		if (stat.getCount() < stat.minimumCount) {
			stat.setRecommended(0);
		}
		else if (stat.getMax() < 2)
            if (std5x < 1) 
            	stat.setRecommended(2);
            else
            	stat.setRecommended(3);
		else if (stat.getMax() < 5) 
			if (over10 == 0 && over5 < 2) 
				stat.setRecommended((int)Math.ceil(std5x));
			else
				stat.setRecommended((int)Math.ceil(std10x));
        else if (stat.getMax() < 20) 
        	if (over10 == 0 && over5 < 2) 
        		stat.setRecommended((int)Math.ceil(std5x));
        	else
        		stat.setRecommended((int)Math.ceil(std10x));
        else {
        	// max over 20
        	if (logDetailed)
        		logger.debug("SetRecommended: max over 20. over10 " + over10 + ", over5 " + over5);
        	// Above a max of 20, only more than one count past 10 deviations picks std10x; every
        	// other case uses std5x.
        	if (over10 == 0 && over5 < 2)
        		stat.setRecommended((int)Math.ceil(std5x));
        	else if (over10 == 1 && over5 == 0)
        		stat.setRecommended((int)Math.ceil(std5x));
        	else if (over10 > 1)
        		stat.setRecommended((int)Math.ceil(std10x));
        	else
        		stat.setRecommended((int)Math.ceil(std5x));
        }
		// Keeps the current threshold when it lies within 10% of the recommendation either side
		// but not equal to it; e.g. current 10 against recommended 11 gives about 0.91, so 10 is
		// kept.
		double percentCurrent =  ((double)stat.getCur_threshold()) / ((double)stat.getRecommended());
		boolean leaveAlone = false;
		if (percentCurrent > 1 && percentCurrent <1.1)
			leaveAlone = true;
		else if (percentCurrent < 1 && percentCurrent > .9)
			leaveAlone = true;
		if (leaveAlone) {
			if (logDetailed)
				logger.debug("setRecommended: not changing close threshold");
			stat.setRecommended(stat.getCur_threshold());
		}
		return stat.getRecommended();
	}
}
