/*
 * Holds one snapshot of MySQL server status counters as public fields, stamped with a dateTime
 * string, plus a list of metric names that the constructor fixes in display order.
 * performanceToMetrics walks that name list and copies each matching field into a string-keyed
 * SortedMap as text, so callers fill the fields first and convert afterwards. The map sorts its
 * entries by key, so the order of the names does not carry into it.
 */
package com.torrodor.ivdashboard.shared.model;

import java.util.ArrayList;
import java.util.SortedMap;

public class MysqlPerformanceStats {
	
	/**
	 * It is package-private and filled once in the constructor, and it decides which fields
	 * performanceToMetrics copies.
	 */
	ArrayList<String> metricNames;// the names of the metrics
	public ErrorInfoIv errorInfo;  // the error info if any
	 public String dateTime;  // on this date time
	
    public int Aborted_clients;
    public  int Connections;
    /**
     * This is the only counter held as a long; all the others are int.
     */
    public long Memory_used;
    public  int Open_files;
    public  int Open_tables;
    public int Threadpool_threads;
    public int Threads_connected;
    public int Threads_created;
    public int Threads_running;
    public int Threads_cached;
    public int Innodb_buffer_pool_pages_free;
    public int Innodb_buffer_pool_pages_total;

    public  int Innodb_page_size;
    public int Innodb_buffer_pool_pages_data;
   public  int Innodb_buffer_pool_pages_misc;
    public int Innodb_buffer_pool_pages_dirty;
    public int Aborted_connects;
    
    
	//---------------------------------------
	public MysqlPerformanceStats() {
		// Every counter starts at 0 and dateTime starts empty, so a stats object that was never
		// filled still converts to all "0" values and an empty dateTime.
		this.dateTime = "";
		this.Aborted_clients =0;
		this.Connections = 0;
		this.Memory_used = 0;
		this.Open_files = 0;
		this.Open_tables = 0;
		this.Threadpool_threads = 0;
		this.Threads_connected = 0;
		this.Threads_created = 0;
		this.Threads_running = 0;
		this.Threads_cached = 0;
		this.Innodb_buffer_pool_pages_free = 0;
		this.Innodb_buffer_pool_pages_total = 0;
		this.Innodb_page_size = 0;
		this.Innodb_buffer_pool_pages_data = 0;
		this.Innodb_buffer_pool_pages_misc = 0;
		this.Innodb_buffer_pool_pages_dirty = 0;
		this.Aborted_connects = 0;
		
		
		
		this.errorInfo = new ErrorInfoIv();  // the error info if any
		this.metricNames = new ArrayList<>();
		//make the metricNames in the order they are to be shown
		this.metricNames.add("dateTime");
		this.metricNames.add("Connections");
		this.metricNames.add("Aborted_connects");
		this.metricNames.add("Innodb_buffer_pool_pages_free");
		this.metricNames.add("Innodb_buffer_pool_pages_total");
		this.metricNames.add("Innodb_page_size");
		this.metricNames.add("Innodb_buffer_pool_pages_data");
		this.metricNames.add("Innodb_buffer_pool_pages_misc");
		this.metricNames.add("Innodb_buffer_pool_pages_dirty");
		this.metricNames.add("Memory_used");
		this.metricNames.add("Open_files");
		this.metricNames.add("Open_tables");
		this.metricNames.add("Threadpool_threads");
		this.metricNames.add("Threads_connected");
		this.metricNames.add("Threads_cached");
		this.metricNames.add("Threads_created");
		this.metricNames.add("Threads_running");
		this.metricNames.add("Aborted_clients");
		// It has no matching field or branch, so performanceToMetrics puts no entry for it.
		this.metricNames.add("mysql_processlist_count");



	}
	//----------------------------------------
	public ArrayList<String> getMetricNames() {
		return metricNames;
	}

	//----------------------------------------
	public ErrorInfoIv getErrorInfo() {
		return errorInfo;
	}

	//----------------------------------------
	public void setErrorInfo(ErrorInfoIv errorInfo) {
		this.errorInfo = errorInfo;
	}
	//----------------------------------------
	// convert class to SortedMap<String, String> metricsMap
	// stats is source, SortedMap<String, String> metrics  is target
	
	public static void performanceToMetrics(MysqlPerformanceStats stats, 	SortedMap<String, String> metrics) {
		ArrayList<String> statNames = stats.getMetricNames();
		for(String name : statNames) {
			if(name.equals("Aborted_clients")) {
				metrics.put(name, ""+stats.Aborted_clients);
				continue;
			}
			if(name.equals("Connections")) {
				metrics.put(name, ""+stats.Connections);
				continue;
			}
			if(name.equals("Innodb_buffer_pool_pages_free")) {
				metrics.put(name, ""+stats.Innodb_buffer_pool_pages_free);
				continue;
			}
			if(name.equals("Innodb_buffer_pool_pages_total")) {
				metrics.put(name, ""+stats.Innodb_buffer_pool_pages_total);
				continue;
			}
			if(name.equals("Innodb_page_size")) {
				metrics.put(name, ""+stats.Innodb_page_size);
				continue;
			}
			if(name.equals("Memory_used")) {
				metrics.put(name, ""+stats.Memory_used);
				continue;
			}
			if(name.equals("Open_files")) {
				metrics.put(name, ""+stats.Open_files);
				continue;
			}
			if(name.equals("Open_tables")) {
				metrics.put(name, ""+stats.Open_tables);
				continue;
			}
			if(name.equals("Threadpool_threads")) {
				metrics.put(name, ""+stats.Threadpool_threads);
				continue;
			}
			if(name.equals("Threads_cached")) {
				metrics.put(name, ""+stats.Threads_cached);
				continue;
			}
			if(name.equals("Threads_connected")) {
				metrics.put(name, ""+stats.Threads_connected);
				continue;
			}
			if(name.equals("Threads_created")) {
				metrics.put(name, ""+stats.Threads_created);
				continue;
			}
			if(name.equals("Threads_running")) {
				metrics.put(name, ""+stats.Threads_running);
				continue;
			}
			if(name.equals("Innodb_buffer_pool_pages_data")) {
				metrics.put(name, ""+stats.Innodb_buffer_pool_pages_data);
				continue;
			}
			if(name.equals("Innodb_buffer_pool_pages_misc")) {
				metrics.put(name, ""+stats.Innodb_buffer_pool_pages_misc);
				continue;
			}
			if(name.equals("Innodb_buffer_pool_pages_dirty")) {
				metrics.put(name, ""+stats.Innodb_buffer_pool_pages_dirty);
				continue;
			}
			if(name.equals("Aborted_connects")) {
				metrics.put(name, ""+stats.Aborted_connects);
				continue;
			}
			

		}
		// It runs whatever the name list holds, so the map always gets a dateTime key.
		metrics.put("dateTime", stats.dateTime);
		
	}
	
   



}
