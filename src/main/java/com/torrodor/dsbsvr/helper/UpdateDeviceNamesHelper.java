/*
 * Sets device names in the database from IP-to-name pairs, read either from a semicolon-separated
 * file or from a delimited string. Both paths map an interface IP through ifdesc.DESCID =
 * desclink.CHILD to the parent device's devicedesc row and update its NAME. The file path respects
 * existing names unless overwrite is set, writes SNMP suppress 2 for each renamed device and
 * returns a JSON report. The string path renames unconditionally, only logs per-device outcomes
 * and returns an ErrorInfoIv.
 */
package com.torrodor.dsbsvr.helper;

import com.google.gson.Gson;
import com.torrodor.dsbsvr.server.DashboardServer;
import com.torrodor.dsbsvr.utility.WbcUtilities;
import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;
import com.torrodor.jooq.intravue_generated.tables.Desclink;
import com.torrodor.jooq.intravue_generated.tables.Descriptor;
import com.torrodor.jooq.intravue_generated.tables.Devicedesc;
import com.torrodor.jooq.intravue_generated.tables.Deviceview;
import com.torrodor.jooq.intravue_generated.tables.Ifdesc;
import com.torrodor.jooq.intravue_generated.tables.Properties;
import com.torrodor.jooq.intravue_generated.tables.Zzmarker;
import com.torrodor.utils.IpAddress;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;

import org.apache.logging.log4j.Logger;
import org.jooq.DSLContext;
import org.jooq.Record1;
import org.jooq.Record2;
import org.jooq.Result;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

public class UpdateDeviceNamesHelper {
	private Logger logger;

	public UpdateDeviceNamesHelper(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Each line is "ip;name"; the per-line report collected in sb goes into the error text only
	 * when no exception occurred.
	 */
	public String updateNamesJooq(DSLContext dsliv, String fullFilename, boolean bOverwrite) {
		String hostip = "127.0.0.1";
		ErrorInfoIv result = new ErrorInfoIv();
		Gson gson = new Gson();
		File fInFile = new File (fullFilename);
		if (!fInFile.exists()) {
			result.setResult("error");
			result.setErrorText("The file " + fullFilename + " does not exist in the server." );
			logger.error(result.getErrorText());
			return gson.toJson(result);
		}
		Scanner scanner = null;
		int numUpdated = 0;
		int numInFile = 0;
		StringBuilder sb = new StringBuilder();
		try {
			Ifdesc ifdesc = Ifdesc.IFDESC;
			Desclink desclink = Desclink.DESCLINK;
			Descriptor descriptor = Descriptor.DESCRIPTOR;
			Devicedesc devicedesc = Devicedesc.DEVICEDESC;
			Properties proptable = Properties.PROPERTIES;
			Zzmarker zzmarker = Zzmarker.ZZMARKER;
			Deviceview deviceview = Deviceview.DEVICEVIEW;
			scanner = new Scanner(fInFile);
			while (scanner.hasNext()) {
				numInFile++;
				String line = scanner.nextLine();
				String[] tokens = line.split(";");
				if (tokens.length > 0) {
					String ip1 = tokens[0];
					if (tokens.length < 2) {
						sb.append(ip1);
						sb.append(" >> line not processed because colon separator missing");		
						continue;						
					}
					String name = tokens[1];
					// Placeholder address, replaced when the text parses; a constructor exception
					// counts the line as an invalid IP.
					IpAddress ip = new IpAddress("1.1.1.1");
					try {
						ip = new IpAddress(ip1);
					} catch (Exception ex) {
						sb.append(ip1);
						sb.append(" is not a valid IP.<br>");
						continue;
					}
					if (ip.isValid()) {
						// Names of zero or one character are skipped without a report entry.
						if (name.length() > 1) {
							// Joining zzmarker with DUMMY = 1 limits results to when that marker
							// row exists; one IP may return several parents, each handled below.
							Result<Record2<Integer, String>> parentResult = dsliv.select(desclink.PARENT, devicedesc.NAME).from(desclink, devicedesc, ifdesc, zzmarker).where(ifdesc.IPADDRESS.eq(ip.toString())).and(desclink.CHILD.eq(ifdesc.DESCID)).and(devicedesc.DESCID.eq(desclink.PARENT)).and(zzmarker.DUMMY.eq(1)).fetch();
							boolean foundInDb = false;
							if (parentResult.isNotEmpty()) {
								for (Record2<Integer, String> parent : parentResult) {
									foundInDb = true;
									int parentid = parent.value1();
									String oldName = "";
                                                                        // A null stored name counts as empty, so it is
                                                                        // filled even without overwrite.
                                                                        if (null != parent.value2())
									    oldName = parent.value2();
									if (bOverwrite || oldName.isEmpty()) {
										int rows = dsliv.update(devicedesc)
												.set(devicedesc.NAME, name)
												.where(devicedesc.DESCID.eq(parentid))
												.execute();
										if (rows > 0) {
											sb.append(ip);
											sb.append(" updated for id "+parentid+"<br>");
											numUpdated += rows;
											// set the property SNMP:suppress to 2
											int rows2 = WbcUtilities.updateInsertValueInProperties(dsliv, "Desc", "SNMP", "suppress", parentid, "2");
											if (rows2 < 1) {
												logger.debug("Failed to update or insert suppress for " + ip1 + "  " + name);
											}
											
										} else {
											logger.debug("Failed to find record for ip xxxx " + ip1);
											sb.append(ip);
											sb.append(" no record (2) for IP.<br>");
										}
									} else {
										if (!bOverwrite) {
											sb.append(ip);
											sb.append(" name '" + oldName + "' not updated because overwrite not set.<br>");
										}
									}
								}
							}
							// Reached only when the query returned no rows for this IP.
							if (!foundInDb) {
								logger.debug("Failed to find record for ip " + ip1);
								sb.append(ip);
								sb.append(" no record for IP.<br>");
							}
						}
					} else {
						sb.append(ip);
						sb.append(" is not a valid IP.<br>");
					}
				}
			}
		} catch (FileNotFoundException fnf) {
			result.setResult("error");
			result.setErrorText("FileNotFoundException: FileNotFoundException  " + fInFile.toString() + " " + fnf.getMessage());
			logger.error(WbcUtilities.getExceptionStackLines(fnf, 15));
		} catch (Exception e1) {
			result.setResult("error");
			result.setErrorText("Exception: Exception  " + fInFile.toString() + " " + e1.getMessage());
			e1.printStackTrace();
			logger.error(WbcUtilities.getExceptionStackLines(e1, 15));
		} finally {
			if (scanner != null)
				scanner.close();
			// isOK stays true unless a catch set the result to error, so the summary replaces the
			// text only on success; e.g. a three-line file with two renames starts "Number in File
			// 3, Updated 2".
			if (result.isOK()) {
				result.setErrorText("Number in File " + numInFile + ", Updated " + numUpdated + "<br>" + sb.toString());
			}
		}
		return gson.toJson(result);
	}


	public ErrorInfoIv updateDeviceNamesFromJson(String overwrite,  String data, Logger logger) {
		ErrorInfoIv errorInfoIv = new ErrorInfoIv();
		ArrayList<String> updateResults = new ArrayList<>();
		logger.debug("updateDeviceNamesFromJson: jsonedata > " + data);
		Ifdesc ifdesc = Ifdesc.IFDESC;
		Desclink desclink = Desclink.DESCLINK;
		Devicedesc devicedesc = Devicedesc.DEVICEDESC;
		StringBuilder sb = new StringBuilder();

		try (DSLContext dslIv = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL)) {
			String postData = data.replaceAll("QQ", "~");
			String[] deviceData = postData.split("~");
			logger.debug("updateDeviceNamesFromJson size of list " + deviceData.length);
			logger.debug("input > " + data);
			for (int i = 0; i < deviceData.length; i++) {
				String[] nameData = deviceData[i].replace("qq", "~").split("~");
				String ip = nameData[0];
				// A record without "qq" throws here; the catch ends the loop, skipping later
				// records, and flags the error.
				String name = nameData[1];
				logger.debug("updateDeviceNamesFromJson ip " + ip + ", name " + name);
				// Unlike the file path, there is no zzmarker filter or existing-name check; every
				// parent of the IP is renamed.
				Result<Record1<Integer>> results = dslIv.select(desclink.PARENT).from(desclink, ifdesc).where(ifdesc.IPADDRESS.eq(ip)).and(ifdesc.DESCID.eq(desclink.CHILD)).fetch();
				for (Record1<Integer> device : results) {
					int parentid = device.value1();
					int count = dslIv.update(devicedesc)
							.set(devicedesc.NAME, name)
							.where(devicedesc.DESCID.eq(parentid))
							.execute();
					// Only exactly one changed row counts as updated.
					if (count == 1) {
						updateResults.add("id " + parentid + " " + ip + " updated.");
					} else {
						updateResults.add("id " + parentid + " " + ip + " update failed.");
					}
				}
			}
		} catch (Exception e) {
			errorInfoIv.makeError();
			errorInfoIv.setErrorText("updateDeviceNamesFromJson: Exception " + e.getMessage());
			logger.error(WbcUtilities.getExceptionStackLines(errorInfoIv.getErrorText(), e, 15));
			e.printStackTrace();
		}
		// Per-device outcomes go only to the log; the returned ErrorInfoIv reports just the
		// exception case.
		updateResults.forEach((result) -> {
			logger.info(result); 
		});
		return errorInfoIv;
	}
	

}
