/*
 * Reads and rewrites the ivserver.properties file in the autoip folder of the home path given to
 * the constructor. A lookup takes a Scanner from getScanner and passes it to
 * getLineFromProperties. The scanner is used up as lines are read, so lookups on one scanner must
 * follow file order, and closing it is left to the caller. setLineInProperties reads the whole
 * file on its own and writes it back.
 */
package com.torrodor.dsbsvr.utility;

import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

import org.apache.logging.log4j.Logger;

public class IvServerProperties {
	private final Logger logger;
	private String propFilename;
	
	// Constructor
	public IvServerProperties(String intravueHome, Logger logger) {
		this.logger = logger;
		
		propFilename = intravueHome + "/autoip/ivserver.properties";
	}

	public Scanner getScanner() {
		Scanner scanner = null;
		File propFile = getIvserverFile(logger);
		if (propFile == null) {
			return scanner;
		}
		
		try {
			scanner = new Scanner(propFile);
		}
		catch (FileNotFoundException fnf) {
			logger.error("IvServerProperties: The file " + propFile.getAbsolutePath() + " was not found.");
			scanner = null;
		}
		return scanner;
	}
	
	/**
	 * Returns null, after logging, when the file is missing or cannot be checked, so every caller
	 * tests for null.
	 */
	private File getIvserverFile(Logger logger) {
		File propFile;
		try {
			propFile = new File(propFilename);
			if (!propFile.exists()) {
				logger.error("IvServerProperties: The file " + propFile.getAbsolutePath() + " was not found.");
				propFile = null;
			}
		}
		catch (Exception e1) {
			logger.error(WbcUtilities.getExceptionStackLines(e1, 3));
			e1.printStackTrace();
			propFile = null;
		}
		
		return propFile;
	}

	public String getLineFromProperties(Scanner scanner, String property) {

		if (scanner == null) {
			// Errors come back as a string starting with "Error  " in place of a line, so callers
			// check for that prefix as well as for an empty result.
			return "Error  IvServerProperties:getLineFromProperties scanner is null";			
		}

		// Return the first remaining line that begins with "property", ignoring case,
		// or an empty string if there is none

		String setting = "";
		String line;

		try {
			do {
				if (!scanner.hasNext()) {
					return setting;
				}
				line = scanner.nextLine();
			} while (!line.toLowerCase().startsWith(property.toLowerCase()));
			setting = line;
		}
		catch (Exception e1) {
			setting = "Error  IvServerProperties:getLineFromProperties Exception" + e1.getMessage();
			logger.error(WbcUtilities.getExceptionStackLines(e1, 3));
		}

		return setting;

	}

	// Replace each line starting with property by property followed by setting
	public ErrorInfoIv setLineInProperties(Scanner scanner, String property, String setting) {
		ErrorInfoIv errorInfo = new ErrorInfoIv();
		
		File propFile = getIvserverFile(logger);
		if (propFile == null) {
			errorInfo.makeError();
			errorInfo.setErrorText("Failed to get File for new property file");
			return errorInfo;
		}
		
		// Read the old content and write the new content back.
		BufferedReader reader = null;
		FileWriter writer = null;
		try {
		    reader = new BufferedReader(new FileReader(propFile));
		    String line = ""; 
		    String oldContent = "";
		    StringBuilder newContent = new StringBuilder();

		    line = reader.readLine();
		    while (line != null) {
		        // This match is case-sensitive, and setting follows property directly, so "port="
		        // with "9090" gives "port=9090"; if no line matches, the file is written back
		        // unchanged except for line endings.
		        if (line.startsWith(property)) {
		        	newContent.append(property);
		        	newContent.append(setting);
		        	newContent.append(System.lineSeparator());
		        }
		        else {
		            newContent.append(line + System.lineSeparator());		        	
		        }
		        line = reader.readLine();
		    }
		    
		    // FileWriter truncates the file here, so the new text reaches disk only when the
		    // writer is closed in the finally block; a failure there also lands in the result.
		    writer = new FileWriter(propFile);
		    writer.write(newContent.toString());
		    
		    reader.close();
		    
		} catch (IOException e) {
			logger.error(WbcUtilities.getExceptionStackLines(e, 3));
			errorInfo.setResult("Error");
			errorInfo.setErrorText(e.getMessage());
		}
		catch (Exception ex) {
			logger.error(WbcUtilities.getExceptionStackLines(ex, 3));
			errorInfo.setResult("error");
			errorInfo.setErrorText(ex.getMessage());
		}
		finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				logger.error(WbcUtilities.getExceptionStackLines(e, 3));
				errorInfo.setResult("error");
				errorInfo.setErrorText(e.getMessage());
			}
		}
		
		return errorInfo;
	}

}
