/*
 * Pulls a PK, a KC and a scanner version with its creation text out of a text dump. The dump is
 * read directly, or taken from the first .dmp entry of a .zip/.zzz archive. For each `event`
 * insert line, the public method calls the private helper repeatedly, resuming at the index it
 * returns, until that index is not positive. Later matches overwrite earlier ones, so the last
 * usable version and registration in the dump win.
 */
package com.torrodor.ivdbanalyze;

import com.torrodor.utils.MonitorLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AuditServletMethods {

    /**
     * Returns {pk, kc, version}; any value not located stays "not found". Only IOException is
     * caught and logged, so a substring or parseInt failure on a malformed line leaves the method
     * as a runtime exception.
     */
    public static String[] getPkKcVersionFromDmpfile(String uploadName, MonitorLogger monlog) {
        String[] pkKcVer = new String[3];
        String pk = "not found";
        String kc = "not found";
        String ver = "not found";
        try{
            boolean foundDmp = false;
            InputStream inputStream = null;
            File testz = new File(uploadName);
            // .zzz is matched case-sensitively and .zip in any case; any other name is read as a
            // plain dump. If an archive holds no .dmp entry, nothing is parsed.
            if (testz.getName().endsWith(".zzz") || (testz.getName().toLowerCase().endsWith(".zip"))) {
                ZipFile zzzFile = new ZipFile(uploadName);
                Enumeration entries = zzzFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    if (entry.isDirectory()) {
                        continue;
                    } else {
                        String name = entry.getName();
                        if (name.endsWith(".dmp")) {
                            foundDmp = true;
                            inputStream = zzzFile.getInputStream(entry);
                            break;
                        }
                    }
                }
            } else {
                foundDmp = true;
                inputStream = new FileInputStream(testz);
            }
            int line = 0;
            if (foundDmp) {
                Scanner scanner = new Scanner(inputStream);
                while (scanner.hasNext()) {
                    String data = scanner.nextLine();
                    if (data.startsWith("INSERT INTO `strings`")) {
                        // This block runs only when pk and kc are both empty strings, not the
                        // initial "not found". PK is the 25 characters starting 4 past "(1," and
                        // is kept only if it starts with 3AL. KC is the text from 4 past "(2," to
                        // 3 before "(3,".
                        if ((pk.length() < 1) && (kc.length() < 1)) {
                            int index = data.indexOf("(1,") + 4;
                            String test = data.substring(index, index + 25);
                            if (test.startsWith("3AL")) {
                                pk = test;
                            }
                            index = data.indexOf("(2,") + 4;
                            int index2 = data.indexOf("(3,") - 3;
                            test = data.substring(index, index2);
                            if (test.startsWith("999") || test.startsWith("888")) {
                                kc = test;
                            } else {
                                NhmLog.error("getPkKcVersionFromDmpfile: Found unusual kc in Strings table " + test);
                            }
                        }
                    } else if (data.startsWith("INSERT INTO `event`")) {
                        String lastVersion = "";
                        int dataIndex = 0;
                        // The helper's default "-1,V,," splits into only two fields, because split
                        // drops trailing empty strings, so it sets nothing and its -1 ends the
                        // loop.
                        do {
                            String result = getNextVersionOrRegistrationFromLine(data, dataIndex);
                            String[] temp = result.split(",");
                            dataIndex = Integer.parseInt(temp[0]);
                            // Only four-field results are applied. An invalid registration comes
                            // back as "n,R,,"; it is skipped but still advances the index. A PK or
                            // KC containing a comma would give more than four fields and be
                            // ignored.
                            if (result.length() > 7 && temp.length == 4) {
                                dataIndex = Integer.parseInt(temp[0]);
                                if (temp[1].equals("V")) {
                                	if ( dataIndex > 0) {
                                		ver = temp[2] + " created " + temp[3];
                                	}
                                } else if (temp[1].equals("R")) {
                                	pk = temp[2].trim();
                                	kc = temp[3].trim();
                                } else {
                                	NhmLog.error("getPkKcVersionFromDmpfile: unknown code from getNextVersionOrRegistrationFromLine = " + temp[1]);
                                }
                            }
                        } while (dataIndex > 0);
                    }
                    line++;
                }
                scanner.close();
                inputStream.close();
            }
        } catch (IOException ex) {
            NhmLog.error("getPkKcVersionFromDmpfile IOException getting PK " + ex.getMessage());
        }
        pkKcVer[0] = pk;
        pkKcVer[1] = kc;
        pkKcVer[2] = ver;
        return pkKcVer;
    }

    /**
     * Encodes the next marker at or after dataIndex as "resumeIndex,code,a,b". A marker at index 0
     * is not seen. The version branch needs both markers, with the version first. Example:
     * "Scanner version: 4.1 b7)" puts the version 17 past the marker (its 15 characters plus two).
     * It runs to the next space ("4.1"), and the fourth field is " b7" up to the ")", giving
     * "<space index>,V,4.1, b7".
     */
    private static String getNextVersionOrRegistrationFromLine(String line, int dataIndex) {
        String versionOrRegString = "-1,V,,";
        int scannerIndex = line.indexOf("Scanner version", dataIndex);
        int regIndex = line.indexOf("Registration:", dataIndex);
        if ((scannerIndex < regIndex) && (scannerIndex > 0)) {
            StringBuilder sb = new StringBuilder();
            int spaceIndex = line.indexOf(" ", scannerIndex + 17);
            sb.append(spaceIndex);
            sb.append(",V,");
            sb.append(line.substring(scannerIndex + 17, spaceIndex));
            sb.append(",");
            sb.append(line.substring(spaceIndex, line.indexOf(")", spaceIndex)));
            versionOrRegString = sb.toString();
        } else if (regIndex > 0) {
            int spaceIndex = line.indexOf(" ", regIndex + 13);
            int iPK = line.indexOf("PK=", regIndex+13);
            int iKC = line.indexOf("KC=", regIndex+13);
            int iV = line.indexOf("V=", regIndex+13);
            if (( iKC - iPK) > 25) {  //there's an actual registration return with PK KC and V
                // Only the one character after "V=" is parsed, and 1 means valid. PK and KC are
                // the raw text between the PK=, KC= and V= markers, and the caller trims them.
                int valid = Integer.parseInt(line.substring(iV+2, iV+3));
                if (valid == 1) {
                    String pk = line.substring(iPK+3,iKC);
                    String kc = line.substring(iKC+3,iV);
                    versionOrRegString = "" + spaceIndex + ",R," + pk + "," + kc;
                } else {
                    versionOrRegString = "" + spaceIndex + ",R,,";
                }
            } else {
            	versionOrRegString = "" + spaceIndex + ",R,,";
            }
        }
        return versionOrRegString;
    }
}
