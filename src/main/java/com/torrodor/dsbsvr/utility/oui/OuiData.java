package com.torrodor.dsbsvr.utility.oui;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;

import org.apache.logging.log4j.Logger;

/**
 * Loads a vendor table from a text file into a map keyed by the six hex digit prefix (e.g.
 * 002728), then answers short vendor names by that prefix.
 */
public class OuiData {
	private HashMap<String, VendorInfo> vendorMacMap;
	private boolean hasMap = false;
	private Logger logger;

	public OuiData(Logger logger) {
		this.logger = logger;
		this.vendorMacMap = new HashMap<>();

	}

	/**
	 * Returns an empty string on success, otherwise a message. Lines that fail to parse are logged
	 * and skipped without failing the load.
	 */
	public String initMap(String fullFilePathName) {
		String result = "";
		InputStream in = null;
		Scanner scanner = null;
		try {
			in = this.getOuiStream(fullFilePathName);
			if (in != null) {
				scanner = new Scanner(in);
				while (scanner.hasNext()) {
					String line = scanner.nextLine();
					if (line.isEmpty()) {
						continue;
					}
					this.processLineToMap(line);
				}
				// A file yielding 7000 entries or fewer leaves hasMap false, though the entries
				// read are still kept in the map.
				if (this.vendorMacMap.size() > 7000) {
					this.hasMap = true;
				}

			} else {
				result = "Failed to get Vendor Data for vendor mac addresses";
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			logger.error("OuiData.initMap Exception: " + e1.getMessage());
			result = String.format("initMap: Exception  %s ", e1.getMessage());
			return result;

		} finally {
			// Closing the scanner also closes the file stream it wraps.
			if(scanner != null) {
				scanner.close();
			}
		}

		return result;

	}

	// -----------------------------------------------------------------------------
	// vendor mac data lines are in format
	// XX-XX-XX (hex)<TAB><TAB>vendor name
	// the mac is before the two tabs, the vendor name after them
	private String  processLineToMap(String line) {
		String result = "";
		if (line.length() < 1)
		{
			logger.debug("OuiData:processLineToMap invalid line, 0 length");
			return "OuiData:processLineToMap invalid line, 0 length";
		}
		try {


			// Only lines with "(hex)" after the first character are stored; all other lines are
			// ignored.
			if (line.indexOf("(hex)") > 0) {
				// A line without the double tab throws an index error here, which is caught below
				// so loading goes on.
				String first[] = line.split("\t\t"); // if its a (Hex) line
				// the Mac is before the two tabs
				String vName = first[1].replace(",", " ").trim();
				// Commas and quotes become spaces, so "A, B" turns into "A  B" with two spaces.
				vName = vName.replace("'", " "); // some vendor names contain '
				String shortName = makeShortName(vName);
				String second[] = first[0].split(" ");
				String vMac = fixMac(second[0].trim());
				VendorInfo oui = new VendorInfo(vMac, shortName);
				// A repeated prefix replaces the earlier entry, so the last line in the file wins.
				this.vendorMacMap.put(vMac, oui);

			}

		} catch (Exception ex) {
			result = String.format("OuiData:processLineToMap Exception %s", ex.getMessage());
			logger.error(result);
			ex.printStackTrace();
		}

		return result;
	}

	// --------------------------------------------------------------
	// fix mac - joins the first three dash separated parts of the mac
	// e.g. 00-27-28 becomes 002728
	// -----------------------------------------------------
	protected static String fixMac(String inMac) {
		String[] parts = inMac.split("-");
		// Parts after the third are dropped; fewer than three dash parts throws an index error.
		return parts[0] + parts[1] + parts[2];

	}

	// -----------------------------------------------------
	/// makes a short version of the name
	// because some of the names are really long
	// will do its best to truncate so keeps as much as possible within the length

	public static String makeShortName(String inname) {
		// Names under 25 characters come back unchanged. Otherwise whole words are kept while the
		// length stays under 25. For example, "Alpha Beta Gamma Delta Epsilon" becomes "Alpha Beta
		// Gamma Delta" (22 characters). The first word is always kept, even when it is longer than
		// 25.
		if (inname.length() < 25)
			return inname;
		// use 25 chars as the length
		String[] parts = inname.split(" ");
		StringBuilder sb = new StringBuilder();
		sb.append(parts[0]);
		int endLen = parts[0].length();
		int part = 1;
		while (endLen < 25 && part != parts.length) {
			int len = parts[part].length();
			if ((len + endLen) >= 25)
				break;
			else {
				sb.append(" " + parts[part]);
				endLen = endLen + 1 + len;
				part = part + 1;
			}
		}

		return sb.toString();

	}

	// -----------------------------------------------------------------
	private InputStream getOuiStream(String fullFilePathAndName) {

		// Returns null when the file is missing or cannot be opened; initMap turns null into an
		// error message.
		File ouiFile = new File(fullFilePathAndName);
		FileInputStream ouiStream = null;
		if ( ouiFile.exists()) {
			System.out.println("oui file exists");
			try {
				ouiStream = new FileInputStream(ouiFile);

			} catch (IOException e) {
				logger.error("- ERROR loading '"+ouiFile.getAbsolutePath()+"'");
			}
		} else {
			logger.error("oui file DOES NOT exists "+ouiFile.getAbsolutePath() );
		}

		return ouiStream;

	}

	public HashMap<String, VendorInfo> getVendorMacMap() {
		return vendorMacMap;

	}

	public boolean isHasMap() {
		return hasMap;
	}

	/**
	 * Keys are in the form fixMac produces, e.g. 002728. A prefix that was not loaded gives
	 * "Unknown".
	 */
	public String getVendorShortName(String vendorMac) {
		if (this.vendorMacMap.containsKey(vendorMac) == true) {
			VendorInfo info = this.vendorMacMap.get(vendorMac);
			return info.getShortName();

		}
		return "Unknown";
	}

	public void initOidSet() {
	}

}
