package com.torrodor.utils;

// The logger type the report code declares; the analyzer itself logs through log4j.
public interface MonitorLogger
{
	void debug(String msg);

	void error(String msg);
}
