/*
 * Answers dashboard questions about the autoip service and its files, keeping no state. Every
 * method returns a new ErrorInfoIv whose error text carries the answer as a string, such as
 * "true", "false", a byte count or a status message. The service and file methods put an error
 * message there instead when they fail. The OS check looks only at the shape of the home path. The
 * service check runs a Windows sc query and reads its state digit, and the file methods work on
 * files in the autoip folder of the home path the caller passes in.
 */
package com.torrodor.dsbsvr.utility;

import com.torrodor.dsbsvr.server.DashboardServer;
import com.torrodor.ivdashboard.shared.model.ErrorInfoCommand;
import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;

import java.io.File;

// Utilities for autoip

public class AutoipUtil {
	
	public static ErrorInfoIv isHostOsLinux() {
		ErrorInfoIv errorInfoIv = new ErrorInfoIv();
		boolean isLinux = false;
		// A path starting with "/" counts as Linux, so "/opt/iv" gives "true" and "C:\iv" gives
		// "false"; a null home path throws out of this method, since nothing here catches it.
		if (DashboardServer.getIntravueHome().startsWith("/")) {
			isLinux = true;
		}
		
		errorInfoIv.setErrorText(Boolean.toString(isLinux));
		return errorInfoIv;
	}
	
	public static ErrorInfoIv isAutoIpRunning() {
		// Execute the command "cmd.exe /c sc query autoip auto bootp"
		// In the output look for "STATE : " followed by 4 to get RUNNING
		// If not running return false
		// If running return true
		ErrorInfoIv errorInfoIv = new ErrorInfoIv();
		
		try {
			String[] commands = {"cmd.exe", "/c", "sc", "query", "autoip auto bootp"};
			ErrorInfoCommand checkError = WbcUtilities.executeCommandlineWithInfo(commands, 2, false, false);
			if (!checkError.isOK()) {
				StringBuilder sb = new StringBuilder();
				sb.append("isAutoIpRunning: Error returned from executeCommandlineWithInfo. ");
				sb.append(checkError.getErrorText());
				sb.append(System.lineSeparator());
				for (int i = 0; i < commands.length; i++) {
					sb.append(commands[i]);
					sb.append(" ");
				}
				errorInfoIv.makeError();
				errorInfoIv.setErrorText(sb.toString());
				return errorInfoIv;				
			}
			// The spaces must match the query output exactly; if the prefix is not found, the
			// answer stays "false".
			final String STATE_PREFIX = "STATE              : ";
			errorInfoIv.setErrorText("false");
			// Take the single character right after STATE_PREFIX
			// Parse it as an integer then see whether it is 4, running
			String response = checkError.getStdInput();
			int ix = response.indexOf(STATE_PREFIX);
			if (ix >= 0) {
				String stateStr = response.substring(ix + STATE_PREFIX.length(),
						ix + STATE_PREFIX.length() + 1);
				// A non-digit here throws NumberFormatException, and a prefix at the very end of
				// the output makes substring throw; both reach the catch and give an error result,
				// not "false".
				int state = Integer.parseInt(stateStr);
				switch (state) {
				case 4:
					errorInfoIv.setErrorText("true");
					break;
				default:
					break;
				}
			}

		}
		catch (Exception e) {
			errorInfoIv.makeErrorWithMessage("isAutoIpRunning: Exception " + e.getMessage());			
		}
		return errorInfoIv;
	}
	
	public static ErrorInfoIv getBootpdataSize(String ivHome) {
		ErrorInfoIv errorInfoIv = new ErrorInfoIv();
		
		try {
			File outFile = new File(ivHome + "/autoip/bootpdata.xml");
			// A missing file reports "0", the same as an empty one, so callers cannot tell the two
			// apart.
			if (!outFile.exists()) {
				errorInfoIv.setErrorText("0");
			}
			else {				
				long size = outFile.length();
				errorInfoIv.setErrorText("" + size);
			}
		}
		catch (Exception e) {
			errorInfoIv.makeErrorWithMessage("isAutoipConfigured: Exception " + e.getMessage());			
		}
		return errorInfoIv;		
	}
	
	public static ErrorInfoIv getAutoipoutSize(String ivHome) {
		ErrorInfoIv errorInfoIv = new ErrorInfoIv();
		
		try {
			File outFile = new File(ivHome + "/autoip/autoip.out");
			if (!outFile.exists()) {
				errorInfoIv.setErrorText("0");
			}
			else {				
				long size = outFile.length();
				errorInfoIv.setErrorText("" + size);
			}
		}
		catch (Exception e) {
			errorInfoIv.makeErrorWithMessage("getAutoipoutSize: Exception " + e.getMessage());			
		}
		return errorInfoIv;		
	}
	
	public static ErrorInfoIv deleteAutoipOutFile(String ivHome) {
		ErrorInfoIv errorInfoIv = new ErrorInfoIv();
		
		try {
			File outFile = new File(ivHome + "/autoip/autoip.out");
			if (!outFile.exists()) {
				errorInfoIv.makeErrorWithMessage("file " + outFile.getAbsolutePath() + "does not exist");
			}
			else {				
				// The size is read first because length() gives 0 once the file is gone; success
				// is judged by calling exists() again, not by the return value of delete().
				long beforeSize = outFile.length();
				outFile.delete();
				if (outFile.exists()) {
					errorInfoIv.makeErrorWithMessage("File still exists after a delete");					
				}
				else {
					errorInfoIv.setErrorText("deleted, size was " + beforeSize);
				}
			}
		}
		catch (Exception e) {
			errorInfoIv.makeErrorWithMessage("deleteAutoipOutFile: Exception " + e.getMessage());			
		}
		return errorInfoIv;		
	}

}
