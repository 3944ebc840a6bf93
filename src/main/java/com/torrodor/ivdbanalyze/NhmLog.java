/*
 * Writes timestamped, level-tagged lines to a log file through static methods. Each call opens the
 * file in append mode through out(), prints one line and closes it again through closeLogStream,
 * so no handle stays open between calls. out() also handles rotation: a missing file is created,
 * and a file that has reached maxLogFileSize bytes is copied to a backup stamped yyMMdd_HHmm and
 * then emptied. setLogFile must be called first; if no file is set, the error is caught and lines
 * go to standard output.
 */
package com.torrodor.ivdbanalyze;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class NhmLog {

    private static String logFile;
    private static String logFileDate;
    private static PrintStream logStream;
    /**
     * The size in bytes at which the file is rotated; the default is 1,000,000.
     */
    private static int maxLogFileSize=1000000;
    
    /**
     * Each character in this string enables log(char, String) calls with that id; an empty string
     * disables them all.
     */
    public static String debugVar="";
    /**
     * When false, out() returns System.out and no file is used.
     */
    private static boolean fixed=true;

    
    public static void log(String s) {
          out().println(now()+" [     ] " + s);
        closeLogStream();
    }

    public static void info(String s) {
          out().println(now()+" [ INFO] " + s);
        closeLogStream();
    }
    
    public static void debug(String s) {
          out().println(now()+" [DEBUG] " + s);
        closeLogStream();
    }
    
    public static void warn(String s) {
          out().println(now()+" [ WARN] " + s);
        closeLogStream();
    }
    
    public static void error(String s) {
          out().println(now()+" [ERROR] " + s);
        closeLogStream();
    }
    
    public static void error(String s,Exception e) {
          out().println(now()+" [ERROR] " + s);
        closeLogStream();
    }
    
    public static void fatal(String s) {
          out().println(now()+" [FATAL] " + s);
          closeLogStream();
    }
    
    
    //allow debugging
    public static void log(char id,String s) {
        // For example, with debugVar "ab" a line with id 'a' is written and one with id 'c' is
        // dropped.
        if (debugVar.indexOf(id) >= 0 ) {
            out().println(now()+"("+id+") " + s);
            closeLogStream();
        }
    }

    public static void logTrace(Throwable t) {
        log("Unexpected Exception thrown - stacktrace follows:");
        closeLogStream();
    }

    
    private static PrintStream out() {
        if(!fixed)
            return System.out;
        String dateNow=logfileNow();
        boolean needNewLogFile=true;
        try {


            // Only an existing file under the size limit is appended to directly; a missing file,
            // or one at or above the limit, takes the path below.
            if(new File(logFile).exists() && new File(logFile).length()<maxLogFileSize)
                needNewLogFile=false;


            if(!needNewLogFile) {
                logStream = new PrintStream(new FileOutputStream(logFile, true));
                return logStream;
            }
            logFileDate=dateNow.replace(' ', '_');

            // now we must copy the logfile to a backup named with the date
            // and start the log file over

            try {
                File file= new File(logFile);
            
                if (!file.exists()) {
                    file.createNewFile();
                    logStream = new PrintStream(new FileOutputStream(file, true));
                    return logStream;
                }
                // The stamp goes before the first ".log" in the path, so /x/nhm.log becomes
                // /x/nhm_<stamp>.log, and a name without .log gets _<stamp>.log appended. Two
                // rotations within the same minute produce the same backup name.
                int index=file.getAbsolutePath().indexOf(".log");
                if (index < 0) index=file.getAbsolutePath().length(); // a name without .log
                String backupName=file.getAbsolutePath().substring(0, index)+"_"+logFileDate+".log";
            
                File backupFile= new File(backupName);
                try {
                    FileUtils.copyFile(file, backupFile);
                } catch (IOException e) {
                    // A failed copy is only reported; the file is still emptied below, so its old
                    // contents are not kept.
                    System.out.println("NhmLog: exception creating backup "+  e.getMessage());
                }
            
                //easily erase the current contents when creating a prinstream
                FileOutputStream fos=new FileOutputStream(logFile);
                fos.close();
            
                logStream= new PrintStream(new FileOutputStream(file,true));
                return logStream;
            } catch (Exception e) {
                // Any failure while creating, copying or emptying the file sends this line to
                // standard output instead.
                return System.out;
            }
        } catch (Exception e) {
                System.out.println("NhmLog had exeception "+e.getMessage()); 
                return System.out;
            }
    }

    /**
     * logStream is nulled after closing so a later call never writes to a closed stream.
     * System.out is never stored in logStream, so it is never closed here.
     */
    private static void closeLogStream() {

        if(logStream != null) {
            logStream.close();
            logStream=null;
        }
    }

    /**
     * Month, day, time and milliseconds, padded on the right to 17 characters so the level tags
     * line up.
     */
    private static String now() {
        DateFormat df = new SimpleDateFormat("MMdd_HH:mm:ss.S");
        return String.format("%-17s",df.format(new Date()));
    }
    
    private static String logfileNow() {
        DateFormat df = new SimpleDateFormat("yyMMdd_HHmm");
        return df.format(new Date());
    }
    
    public static void setLogFileRotationSize(int size){
        maxLogFileSize=size;
    }

    public String getLogFile() {
        return logFile;
    }

    public static void setLogFile(String logFile) {
        NhmLog.logFile = logFile;
    }
    
}
