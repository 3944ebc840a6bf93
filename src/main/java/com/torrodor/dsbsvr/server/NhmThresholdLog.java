/*
 * Static line logger: each method stamps a line with the time and a level tag, writes it through
 * out(), and then closes the stream. Because every call reopens the file, the size check and
 * rotation happen line by line and no stream stays open between calls. setLogFile must be called
 * first; while logFile is unset, out() hits an exception and falls back to System.out.
 */
package com.torrodor.dsbsvr.server;

import com.torrodor.dsbsvr.utility.WbcUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

// Simple file logger; each call opens the log file, writes one line and closes it again.
// When the file reaches maxLogFileSize it is copied to a dated backup and truncated.
public class NhmThresholdLog  
{
    private static String logFile = null;
    private static String logFileDate=null;
    /**
     * Holds only the stream opened by the current call. closeLogStream closes it and sets it to
     * null, so the System.out fallback is never closed.
     */
    private static PrintStream logStream;

    /**
     * Size in bytes; a file at or above this size is rotated before the next write.
     */
    private static int maxLogFileSize=1000000;

    public static String debugVar="";

    /**
     * When false, out() sends every line to System.out and skips rotation.
     */
    private static boolean fixed = true;

    public static void log( String s ) {
        out().println( now() + " [     ] "+ s );
        closeLogStream();
    }

    public static void info( String s ) {
        out().println( now() + " [ INFO] "+ s );
        closeLogStream();
    }    

    public static void debug( String s ) {
        out().println( now() + " [DEBUG] "+ s );
        closeLogStream();
    }
    public static void warn( String s ) {
        out().println( now() + " [ WARN] "+ s );
        closeLogStream();
    }
    public static void error( String s ) {
        out().println( now() + " [ERROR] "+ s );
        closeLogStream();
    }
    public static void error( String s, Exception e) {
        out().println( now() + " [ERROR] "+ s);
        WbcUtilities.getExceptionStackLines(e, 15);
        closeLogStream();
    }
    public static void fatal( String s ) {
        out().println( now() + " [FATAL] "+ s );
        closeLogStream();
    }

    /**
     * Writes only when id appears in debugVar, so each character in debugVar turns on one channel.
     */
    public static void log( char id, String s ) {
        if ( debugVar.indexOf(id) >= 0 ) {
            out().println( now() + "("+id+") "+ s );
            closeLogStream();
        }
    }
    
    /**
     * log closes its stream after the header, so out() is called again to reopen the file for the
     * stack trace.
     */
    public void logTrace( Throwable t ) {
        log( "Unexpected Exception thrown - stacktrace follows:" );
        t.printStackTrace( out() );
        closeLogStream();
    }

    private static PrintStream out()
    {
        if(!fixed)
            return System.out;
        String dateNow = logfileNow();        
        boolean needNewLogFile = true;
		try
		{
            File file;
            FileOutputStream fostr;
            // A new log file is needed when the file is missing or has reached maxLogFileSize.
            if (new File(logFile).exists())
            {
                if (new File(logFile).length() < maxLogFileSize)
                {
                    needNewLogFile = false;
                }
            }
            if (needNewLogFile) 
            {
                logFileDate = dateNow.replace(' ', '_');
                try {
                    file = new File(logFile);
                    if (!file.exists()) {
                        file.createNewFile();

                        fostr = new FileOutputStream(file, true);
                        logStream = new PrintStream(fostr);

                        return logStream;
                    }

                    // file exists: back it up and start it over
                    int index = file.getAbsolutePath().indexOf(".log");
                    String fileName = file.getAbsolutePath().substring(0, index) + "_" + logFileDate + ".log";

                    File newBackupFile = new File(fileName);
                    // If the backup fails, this is reported, but the file is still cut to zero
                    // length.
                    try {
                        FileUtils.copyFile(file, newBackupFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                        System.out.println("NhmLog: exception creating backup "+e.getMessage());
                    }

                    // Opening without append cuts the file to zero length; it is then opened again
                    // in append mode for the write.
                    FileOutputStream oldStream = new FileOutputStream(logFile);
                    oldStream.close();

                    fostr = new FileOutputStream(file, true);
                    logStream = new PrintStream(fostr);

                    return logStream;
                }
                catch(Exception e)
                {
                    return System.out;
                }   
            } 
            else //need old log file
            {           
                fostr = new FileOutputStream(logFile, true);
                logStream = new PrintStream( fostr );           
                return logStream;
            }
		}
		catch(Exception e)
		{
			System.out.println("NhmLog had exeception "+e.getMessage());
			e.printStackTrace( System.out );
			return System.out;
		}
    }
    private static void closeLogStream()
    {
        if ( logStream != null ) {
            logStream.close();
            logStream = null;
        }
    }
    /**
     * Padded on the right to at least 17 characters, so the level tags line up when the
     * milliseconds have fewer digits.
     */
    private static String now() {
        DateFormat df = new SimpleDateFormat("MMdd_HH:mm:ss.S" );
        return String.format( "%-17s", df.format( new Date() ) );
    }
    private static String logfileNow() {
        DateFormat df = new SimpleDateFormat("yyMMdd_HHmm" );
        return df.format( new Date() );
    }
    public static void setLogFileRotationSize ( int size ) {
        maxLogFileSize = size;
    }

    public String getLogFile ()
	{
        return logFile;
	}

	public static void setLogFile
		(
			String logFile)
	{
		NhmThresholdLog.logFile = logFile;
	}

}
