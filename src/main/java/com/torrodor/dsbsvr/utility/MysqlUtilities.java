/*
 * Runs the MySQL command-line client and operating-system service commands as child processes, and
 * turns their text output into dashboard results. The status readers send "show global status" and
 * copy the client's standard output line by line. They pass that text to updateStatsFromString,
 * which picks known tab-separated metrics into a MysqlPerformanceStats. The Windows reader goes
 * through WbcUtilities, while the Linux reader, the processlist count and the per-user query go
 * through execMysql, which supplies the account password from the server properties. Outcomes
 * travel back in ErrorInfoIv objects, whose error text also carries successful results such as a
 * line count. resetmysql stops the application service and MySQL, starts them again in reverse
 * order, halts at the first failed step and returns the outcome as JSON.
 */
package com.torrodor.dsbsvr.utility;

import com.google.gson.Gson;
import com.torrodor.dsbsvr.server.DashboardServer;
import com.torrodor.ivdashboard.shared.model.ErrorInfoCommand;
import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;
import com.torrodor.ivdashboard.shared.model.MysqlPerformanceStats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Scanner;

import org.apache.logging.log4j.Logger;

/**
 * Holds only static methods and one constant, so it keeps no state between calls, and each call
 * starts its own child processes.
 */
public class MysqlUtilities {

    private static final boolean debugMetrics = false;
    
    
    /**
     * Builds a stats snapshot stamped with dateTime by running the given client through cmd as
     * root, with no password argument; failures seen here are recorded in the stats' error info
     * rather than thrown.
     */
    public static MysqlPerformanceStats getWindowsMysqlPerformanceStats(String mysqlCommand, String dateTime, Logger logger) {
        MysqlPerformanceStats stats = new MysqlPerformanceStats();
        stats.dateTime = dateTime;
        String[] command = {"cmd", "/C", mysqlCommand, "-uroot", "-e", "show global Status"};
        // The 6 and the two false flags go to WbcUtilities unchanged; the returned object carries
        // the captured standard output (getStdInput), the standard error and an error text, and
        // the checks below read all three.
        ErrorInfoCommand cmdError = WbcUtilities.executeCommandlineWithInfo(command, 6, false, false);
        boolean okToProceed = false;
        if (cmdError.getStdError().isEmpty()) {
            //no std error, check for destop, we should have some data
            String errorText = cmdError.getErrorText();
            // A timeout alone does not mean failure: if the child already printed more than 100
            // characters, the output is taken as a usable status listing, e.g. 2,000 characters of
            // status rows proceed while a timeout with 40 characters does not.
            if (errorText.contains("timed out")) {
                //probably failed because desktop was not launched, but we should have data
                if (cmdError.getStdInput().length() > 100) {
                    okToProceed = true;
                }
                else {
                    okToProceed = false;
                }
            }
            else {
                // the command ended by itself: its output is the status
                okToProceed = cmdError.isOK();
            }
        }
        else {
            //we had some std error, but could we have recovered from it
            if (cmdError.getErrorText().contains("timed out")) {
                //probably failed because desktop was not launched, but we should have data
                if (cmdError.getStdInput().length() > 100) {
                    okToProceed = true;
                }
                else {
                    okToProceed = false;
                }
            }
            else {
                // Standard error without a timeout always fails, whatever the standard output
                // holds.
                okToProceed = false;
            }
            
            // Only this branch marks a warning and logs; the failure text is put on stats so the
            // caller can show it.
            if (!okToProceed) {
                stats.getErrorInfo().makeWarning();
                stats.getErrorInfo().setErrorText(cmdError.getErrorText());
                logger.error("Failed to get systeminfo for Dashboard host. " + cmdError.getErrorText());
                logger.debug("StdError > " + cmdError.getStdError());
                logger.debug("StdInput > " + cmdError.getStdInput());
            }
        }
        
        // Reaching this point means the output is judged usable, either because the command
        // finished OK or because enough text came back before a timeout.
        if (okToProceed) {
            StringBuilder sb = new StringBuilder();
            Scanner scanner = null;
            int count = 0;
            try {
                // Re-reading the output line by line rewrites each line end as the platform
                // separator before parsing; a Scanner failure marks an error, but parsing still
                // runs on whatever was gathered up to then.
                scanner = new Scanner(cmdError.getStdInput());    
                while (scanner.hasNextLine()) {
                    sb.append(scanner.nextLine());
                    sb.append(System.lineSeparator());
                    count++;
                }
            } catch (Exception e1) {
                stats.getErrorInfo().makeError();
                stats.getErrorInfo().setErrorText("getSupervisorMetrics: Exception scanning systeminfo returned data. " + e1.getMessage());
                logger.warn(stats.getErrorInfo().getErrorText());

            }

            // A non-OK parse result is copied onto stats as an error message, on top of any error
            // info already set above.
            ErrorInfoIv errorinfo = updateStatsFromString(stats, sb.toString(), logger);
            if (!errorinfo.isOK()) {
                stats.getErrorInfo().makeErrorWithMessage(errorinfo.getErrorText());
            }
        }
        return stats;
    }

    // the string contains really is one metric per line, so updateStats is not what really is okay as a name
    private static ErrorInfoIv updateStatsFromString(MysqlPerformanceStats stats, String metricsStrings, Logger logger) {
        // Scans the text one line at a time and matches each line by prefix against twelve metric
        // names. The first matching name wins and the loop moves on to the next line. Lines naming
        // no tracked metric are skipped, and fields with no matching line keep whatever value
        // stats already held.
        ErrorInfoIv errorInfoIv = new ErrorInfoIv();
        StringBuilder sb = new StringBuilder();
        Scanner scanner = null;
        int count = 0;
        int linecount = 0;
        // Any exception, such as a number too large for its field, ends the scan at that line.
        // Fields set before it keep their new values, later lines are not read, and the failure is
        // written straight onto stats' error info.
        try {
            scanner = new Scanner(metricsStrings);
            while (scanner.hasNextLine()) {
                linecount++;

                //now update struct
                String line = scanner.nextLine();
                if (line.startsWith("Aborted_clients")) {
                    // Status rows arrive as name, tab, value; e.g. "Aborted_clients\t17" splits
                    // into two parts and yields 17.
                    String[] parts = line.split("\\t");
                    stats.Aborted_clients = getIntFromMetric(parts);
                    count++;
                    continue;
                }
                if (line.startsWith("Connections")) {
                    String[] parts = line.split("\\t");
                    stats.Connections = getIntFromMetric(parts);
                    count++;
                    continue;
                }
                if (line.startsWith("Innodb_buffer_pool_pages_free")) {
                    String[] parts = line.split("\\t");
                    stats.Innodb_buffer_pool_pages_free = getIntFromMetric(parts);
                    count++;
                    continue;
                }
                if (line.startsWith("Innodb_buffer_pool_pages_total")) {
                    String[] parts = line.split("\\t");
                    stats.Innodb_buffer_pool_pages_total = getIntFromMetric(parts);
                    count++;
                    continue;
                }
                if (line.startsWith("Innodb_page_size")) {
                    String[] parts = line.split("\\t");
                    stats.Innodb_page_size = getIntFromMetric(parts);
                    count++;
                    continue;
                }
                // Memory_used is the one metric read as a long, so values above 2,147,483,647 fit;
                // every other metric goes through getIntFromMetric.
                if (line.startsWith("Memory_used")) {
                    String[] parts = line.split("\\t");
                    stats.Memory_used = getLongFromMetric(parts);
                    count++;
                    continue;
                }
                if (line.startsWith("Open_files")) {
                    String[] parts = line.split("\\t");
                    stats.Open_files = getIntFromMetric(parts);
                    count++;
                    continue;
                }
                if (line.startsWith("Open_tables")) {
                    String[] parts = line.split("\\t");
                    stats.Open_tables = getIntFromMetric(parts);
                    count++;
                    continue;
                }
                if (line.startsWith("Threadpool_threads")) {
                    String[] parts = line.split("\\t");
                    stats.Threadpool_threads = getIntFromMetric(parts);
                    count++;
                    continue;
                }
                if (line.startsWith("Threads_connected")) {
                    String[] parts = line.split("\\t");
                    stats.Threads_connected = getIntFromMetric(parts);
                    count++;
                    continue;
                }
                if (line.startsWith("Threads_created")) {
                    String[] parts = line.split("\\t");
                    stats.Threads_created = getIntFromMetric(parts);
                    count++;
                    continue;
                }
                if (line.startsWith("Aborted_connects")) {
                    String[] parts = line.split("\\t");
                    stats.Aborted_connects = getIntFromMetric(parts);
                    count++;
                    continue;
                }

            }
        } catch (Exception e1) {
            stats.getErrorInfo().makeError();
            stats.getErrorInfo().setErrorText("getSupervisorMetrics: Exception scanning systeminfo returned data. " + e1.getMessage());
            logger.warn(stats.getErrorInfo().getErrorText());

        }
        return errorInfoIv;
    }

    /**
     * Linux counterpart of the Windows reader: runs the client named mysql directly with the
     * configured user, gets its password through execMysql, and reports failures in the returned
     * stats.
     */
    public static MysqlPerformanceStats getLinuxMysqlPerformanceStats(String mysqlCommand, String dateTime, Logger logger) {
        
        MysqlPerformanceStats stats = new MysqlPerformanceStats();
        StringBuilder errors = new StringBuilder(); // if no errors then it is empty
        StringBuilder sbError = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        stats.dateTime = dateTime;
        try {
            // db.user is read from the server properties at each call, so a change there takes
            // effect on the next poll.
            String[] command = {"mysql", "-u" + DashboardServer.getSvrProperties().getProperty("db.user"), "-e", "SHOW GLOBAL STATUS"};
            Process process = execMysql(command);
            // standard output first: a child whose output fills the pipe waits until it is read
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = "";
            int count = 0;
            sb = new StringBuilder();
            // Each line is copied with the platform separator so that updateStatsFromString can
            // scan it line by line; count only feeds the debug log.
            while ((line = reader.readLine()) != null) {
                try {
                    sb.append(line);
                    sb.append(System.lineSeparator());
                    count++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            reader.close();
            reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            while ((line = reader.readLine()) != null) {
                sbError.append(line);
            }
            // Any text on standard error, even a warning, is treated as failure, and the output is
            // then not parsed at all.
            if (sbError.length() > 0) {
                    logger.info("Error getting mysql global status  > " + sbError.toString());
                    errors.append("Error getting mysql global status > " + sbError.toString());
                    stats.getErrorInfo().makeErrorWithMessage(errors.toString());
            } else {
                logger.debug("getLinuxMysqlPerformanceStats:  updateStatsFromString # stats " + count);
                ErrorInfoIv errorinfo = updateStatsFromString(stats, sb.toString(), logger);
                if (!errorinfo.isOK()) {
                    stats.getErrorInfo().makeErrorWithMessage(errorinfo.getErrorText());
                }
                reader.close();
            }
        } catch (IOException e) {
            // The IOException handler covers a failed start of the process or a failed read of its
            // streams; any other exception, such as a NullPointerException from execMysql, falls
            // to the second handler with the same kind of message.
            stats.getErrorInfo().makeError();
            stats.getErrorInfo().setErrorText("getSupervisorMetrics: IOException scanning systeminfo returned data. " + e.getMessage());
            logger.warn(stats.getErrorInfo().getErrorText());
        } catch (Exception e) {
            stats.getErrorInfo().makeError();
            stats.getErrorInfo().setErrorText("getSupervisorMetrics: Exception scanning systeminfo returned data. " + e.getMessage());
            logger.warn(stats.getErrorInfo().getErrorText());
        }
        return stats;
    }

   /***********************************************************************
    * Fetches the number of output lines of the MySQL processlist.
    *
    * @param mysqlCommand The path to the MySQL binary.
    * @param logger The Logger instance for logging.
    * @return ErrorInfoIv containing the count of lines or an error message.
    */
    public static ErrorInfoIv getMysqlProcesslistCount(String mysqlCommand, Logger logger) {
        ErrorInfoIv errorInfoIv = new ErrorInfoIv();
        int count = 0;
        StringBuilder sb = new StringBuilder();
        StringBuilder sbError = new StringBuilder();
        StringBuilder errors = new StringBuilder();

        try {
            // Runs SHOW processlist against the database named in the command, with the configured
            // user and the password supplied by execMysql.
            String[] command = {mysqlCommand, "-u" + DashboardServer.getSvrProperties().getProperty("db.user"), "intravue", "-e", "SHOW processlist"};

            Process process = execMysql(command);
            // standard output first: a child whose output fills the pipe waits until it is read
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            sb = new StringBuilder();
            String line;
            // Counts every line the client prints, any column header line included, so e.g. a
            // header plus three rows gives 4; the text itself is discarded.
            while ((line = reader.readLine()) != null) {
                count++;
            }
            reader.close();
            reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            while ((line = reader.readLine()) != null) {
                sbError.append(line);
            }

            // Any standard error text turns the result into an error, and the count is then
            // dropped.
            if (sbError.length() > 0) {
                errorInfoIv.makeErrorWithMessage("getMysqlProcesslistCount getting mysql global status  > " + sbError.toString());
            } else {
                // On success the count travels back as decimal text in the error text field, e.g.
                // "4", and the object's status is left as constructed.
                errorInfoIv.setErrorText("" + count);
            }
        } catch (IOException e) {
                errorInfoIv.makeErrorWithMessage("getMysqlProcesslistCount: IOException scanning systeminfo returned data. " + e.getMessage());
                logger.warn(errorInfoIv.getErrorText());
        } catch (Exception e) {
            errorInfoIv.makeErrorWithMessage("getMysqlProcesslistCount: Exception scanning systeminfo returned data. " + e.getMessage());
            logger.warn(errorInfoIv.getErrorText());
         }
        return errorInfoIv;
    }

    // mysql with the account of dashboard.properties: the password goes in its environment, not on its command line
    private static Process execMysql(String[] command) throws IOException {
        // ProcessBuilder starts from a copy of this JVM's environment, so the child sees
        // everything the server has plus MYSQL_PWD, which the mysql client reads as its password.
        ProcessBuilder builder = new ProcessBuilder(command);
        // The environment map rejects null values, so a missing db.password property throws
        // NullPointerException here; each caller's generic catch block turns it into an error
        // result.
        builder.environment().put("MYSQL_PWD", DashboardServer.getSvrProperties().getProperty("db.password"));
        return builder.start();
    }

    /**
     * Expects exactly a name and a value; any other split count returns -1, e.g. a line with no
     * tab. Integer.decode also accepts a sign and the 0x, # and leading-zero octal forms, and
     * throws NumberFormatException for other text or for values beyond int range, which ends the
     * caller's scan.
     */
    private static int getIntFromMetric(String[] parts) {
        if (parts.length == 2) {
            String test  = parts[1].trim();
            return Integer.decode(test);
        }
        else return -1;
    }

    /**
     * Same rule as getIntFromMetric but with a long, so -1 again marks a line that did not split
     * into two parts.
     */
    private static long getLongFromMetric(String[] parts) {
        if (parts.length == 2) {
            String test  = parts[1].trim();
            return Long.decode(test);
        }
        else return -1;
    }

    /**
     * Restarts the database with the application service stopped around it; isLinux chooses
     * between service commands and net commands run through cmd. The outcome is returned as the
     * JSON form of an ErrorInfoIv rather than as the object itself.
     */
    public static String resetmysql(boolean isLinux, Logger logger) {
        ErrorInfoIv errorInfoIv = new ErrorInfoIv();
        if (isLinux) {
            Runtime rt = Runtime.getRuntime();
            StringBuilder sbError = new StringBuilder();
            StringBuilder sb = new StringBuilder();
            
            //first intravue
            String[] command = {"service", "intravue", "stop"};
            Process process = null;
            try {
                // Only standard error is read, until the child closes it; any text there counts as
                // failure and stops the sequence, so the services after that step are left as they
                // are.
                process = rt.exec(command);
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String line = "";
                while (( line = reader.readLine()) != null) {
                    sbError.append(line);
                }
                //if we have errors, stop
                if (sbError.length() > 0) {
                    errorInfoIv.makeErrorWithMessage("Error stopping intravue, results " + sbError.toString());
                    logger.info(errorInfoIv.getErrorText());
                }
                else {
                    //no errors, stop mysql and start it again and then start intravue
                    reader.close();
                    // sbError carries over between steps, but each step runs only while it is
                    // still empty, so an error message holds the output of one failing command.
                    command = new String[]{"service", "mysql", "stop"};
                    process = rt.exec(command);
                    reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    while (( line = reader.readLine()) != null) {
                        sbError.append(line);
                    }
                    //if we have errors, stop
                    if (sbError.length() > 0) {
                        errorInfoIv.makeErrorWithMessage("Error stopping mysql, results " + sbError.toString());
                        logger.info(errorInfoIv.getErrorText());
                    }
                    else {
                        //no error stopping mysql, start mysql
                        reader.close();
                        command = new String[]{"service", "mysql", "start"};
                        process = rt.exec(command);
                        reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                        while (( line = reader.readLine()) != null) {
                            sbError.append(line);
                        }
                        //if we have errors, stop
                        if (sbError.length() > 0) {
                            errorInfoIv.makeErrorWithMessage("Error starting mysql, results " + sbError.toString());
                            logger.info(errorInfoIv.getErrorText());
                        }
                        else {
                            //we were able to stop mysql and start it back up, start intraevue again
                            reader.close();
                            command = new String[]{"service", "intravue", "start"};
                            process = rt.exec(command);
                            reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                            while (( line = reader.readLine()) != null) {
                                sbError.append(line);
                            }
                            //if we have errors, stop
                            if (sbError.length() > 0) {
                                errorInfoIv.makeErrorWithMessage("Error starting intravue, results " + sbError.toString());
                                logger.info(errorInfoIv.getErrorText());
                            }
                            reader.close();
                        } //started intravue again
                    } //stopped and started mysql
                }  //stopped intravue
            }
            catch (IOException e) {
                // An IOException from starting or reading any step ends the sequence at that point
                // and records its message.
                errorInfoIv.makeErrorWithMessage("Error Exception > " + e.getMessage());
                logger.info(errorInfoIv.getErrorText());
            }            
            
        }
        else {
            // ms windows
                    String[] command = {"cmd", "/C", "net", "stop", "autoip i-server"};
                    // Each Windows step passes the value 10 to WbcUtilities and is judged the same
                    // way: an OK result passes, a timeout passes only with more than 100
                    // characters of output, and anything else records its own message and skips
                    // the remaining steps.
                    ErrorInfoCommand cmdError = WbcUtilities.executeCommandlineWithInfo(command, 10, false, false);
                    boolean okToProceed = true;
                    if (!cmdError.isOK()) {
                        if (cmdError.getErrorText().contains("timed out")) {
                            //probably failed because process was not launched, but we should have data
                            if (cmdError.getStdInput().length() > 100) {
                                okToProceed = true;
                            }
                            else {
                                okToProceed = false;
                                errorInfoIv.makeErrorWithMessage("timed out stopping autoip iserver");
                            }
                        }
                        else {

                            okToProceed = false;
                            errorInfoIv.makeErrorWithMessage("failed to stop autoip iserver");
                        }
                    }
                    // okToProceed gates each later step, so the first failure stops the chain;
                    // e.g. a failed "net start mysql" leaves both services stopped.
                    if (okToProceed) {
                        command = new String[]{"cmd", "/C", "net", "stop", "mysql"};
                        cmdError = WbcUtilities.executeCommandlineWithInfo(command, 10, false, false);
                        if (!cmdError.isOK()) {
                            if (cmdError.getErrorText().contains("timed out")) {
                                if (cmdError.getStdInput().length() > 100) {
                                    okToProceed = true;
                                }
                                else {
                                    okToProceed = false;
                                    errorInfoIv.makeErrorWithMessage("timed out stopping mysql");
                                }
                            }
                            else {

                                okToProceed = false;
                                errorInfoIv.makeErrorWithMessage("failed to stop mysql");
                            }
                        }
                    }
                    if (okToProceed) {
                        command = new String[]{"cmd", "/C", "net", "start", "mysql"};
                        cmdError = WbcUtilities.executeCommandlineWithInfo(command, 10, false, false);
                        if (!cmdError.isOK()) {
                            if (cmdError.getErrorText().contains("timed out")) {
                                if (cmdError.getStdInput().length() > 100) {
                                    okToProceed = true;
                                }
                                else {
                                    okToProceed = false;
                                    errorInfoIv.makeErrorWithMessage("timed out starting mysql");
                                }
                            }
                            else {

                                okToProceed = false;
                                errorInfoIv.makeErrorWithMessage("failed to start mysql");
                            }
                        }
                    }
                    if (okToProceed) {
                        command = new String[]{"cmd", "/C", "net", "start", "autoip i-server"};
                        cmdError = WbcUtilities.executeCommandlineWithInfo(command, 10, false, false);
                        if (!cmdError.isOK()) {
                            if (cmdError.getErrorText().contains("timed out")) {
                                if (cmdError.getStdInput().length() > 100) {
                                    okToProceed = true;
                                }
                                else {
                                    okToProceed = false;
                                    errorInfoIv.makeErrorWithMessage("timed out starting i-server");
                                }
                            }
                            else {

                                okToProceed = false;
                                errorInfoIv.makeErrorWithMessage("failed to start i-server");
                            }
                        }
                    }
                    
        }
        // Gson writes the object's fields out, so callers receive its status and message as text
        // on both platforms.
        Gson gson = new Gson();
        String jsonData = gson.toJson(errorInfoIv, ErrorInfoIv.class);
        return jsonData;
    }
    
    /**
     * Asks the server for its live connections grouped by user, and returns them as one
     * comma-terminated string in the error text field.
     */
    public static ErrorInfoIv getMysqlConnectionsPerUser(String mysqlCommand, Logger logger) {
        ErrorInfoIv errorInfoIv = new ErrorInfoIv();
        StringBuilder sbError = new StringBuilder();
        StringBuilder sbResult = new StringBuilder();

        try {
            String[] command = {mysqlCommand, "-u" + DashboardServer.getSvrProperties().getProperty("db.user"), "-e", "SELECT USER, COUNT(*) AS Connections " +
                                "FROM INFORMATION_SCHEMA.PROCESSLIST " +
                                "GROUP BY USER;"};

            Process process = execMysql(command);

            // Process the output to extract user and connection count, first: a full pipe would stop the child
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = inputReader.readLine()) != null) {
                // Skip the header line
                if (line.startsWith("USER")) continue;

                // Rows keep the tab between user and count, and each row ends with a comma, e.g.
                // "root\t3,app\t2,"; no rows give an empty string.
                sbResult.append(line);
                sbResult.append(",");
            }

            // Capture and log the error output
            BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            while ((line = errorReader.readLine()) != null) {
                sbError.append(line);
                sbError.append(",");
            }

            // Any standard error text, with its lines joined by commas, takes precedence over the
            // rows gathered, and the method returns at once.
            if (sbError.length() > 0) {
                errorInfoIv.makeErrorWithMessage("Error fetching connections per user: " + sbError.toString());
                logger.warn(errorInfoIv.getErrorText());
                return errorInfoIv;
            }

            // On success the rows ride in the error text field, with the object's status left as
            // constructed.
            errorInfoIv.setErrorText(sbResult.toString());
        } catch (IOException e) {
            errorInfoIv.makeErrorWithMessage("IOException occurred: " + e.getMessage());
            logger.warn(errorInfoIv.getErrorText());
        } catch (Exception e) {
            errorInfoIv.makeErrorWithMessage("Exception occurred: " + e.getMessage());
            logger.warn(errorInfoIv.getErrorText());
        }

        return errorInfoIv;
    }

}
