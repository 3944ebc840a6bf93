/*
 * Runs a command without a shell and returns its standard output lines in the error text of an
 * ErrorInfoIv, treating any output on standard error as failure.
 */
package com.torrodor.dsbsvr.utility;

import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.logging.log4j.Logger;

public class LinuxUtil {
	public static ErrorInfoIv getResultFromLinuxCommandline(String[] command,
			String purpose, Logger logger) {
		ErrorInfoIv errorInfoIv = new ErrorInfoIv();

		Runtime rt = Runtime.getRuntime();
		StringBuilder sbError = new StringBuilder();
		StringBuilder sb = new StringBuilder();
		Process process = null;
		
		BufferedReader reader = null;
		try {
			process = rt.exec(command);
			// standard output first: a child whose output fills the pipe waits until it is read
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = ""; 
			ArrayList<String> results = new ArrayList<String>();
			while((line = reader.readLine()) != null) {
				results.add(line);
			}
			reader.close();
			
			reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			while((line = reader.readLine()) != null) {
				sbError.append(line);
			}			
			// Any text on standard error, even a warning, fails the call and throws away the
			// standard output; error lines are joined with no separator.
			if (sbError.length() > 0) {
				String msg = "Error getting " + purpose + " > " + sbError.toString();
				errorInfoIv.makeErrorWithMessage(msg);
				return errorInfoIv;
			}
			
			// The lines are stored in ArrayList form, such as "[eth0, lo]", so callers strip the
			// brackets and split on ", ".
			errorInfoIv.setErrorText(results.toString());
			
			reader.close();
			
		} catch (IOException e) {
			errorInfoIv.makeErrorWithMessage("getResultFromLinuxCommandline: Exception getting " + purpose + " > " +
					 e.getMessage());
		} finally {
			if (process != null)
				process.destroy(); // closes its streams
		}

		return errorInfoIv;
	}
}
