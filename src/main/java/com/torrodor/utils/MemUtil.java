/*
 * Formats a Runtime's heap figures as one line in whole megabytes. Used memory is total minus
 * free, and integer division drops fractions, so 1.9 MB shows as 1.
 */
package com.torrodor.utils;

public class MemUtil
{
	public static String getMemoryString(String label, Runtime runtime)
	{
		long mb = 1024 * 1024;
		return String.format("%s used %d MB, free %d MB, total %d MB, max %d MB", label,
				(runtime.totalMemory() - runtime.freeMemory()) / mb, runtime.freeMemory() / mb,
				runtime.totalMemory() / mb, runtime.maxMemory() / mb);
	}
}
