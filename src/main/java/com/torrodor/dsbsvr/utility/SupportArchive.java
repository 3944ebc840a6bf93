/*
 * Gathers support material from an installation tree into an archive folder: the newest timed
 * database dump, the three newest ivserver*.out logs and a fixed list of autoip files, each copied
 * into a matching subfolder. copyTimedBackupAndFiles drives the run and passes one ErrorInfoIv to
 * every copyFile call, so a failed copy marks that shared object and the run moves on to the next
 * file. A missing timed-backups folder stops the run before any folder is created. Any other
 * exception inside the try ends the remaining copies and is recorded on the same object.
 */
package com.torrodor.dsbsvr.utility;

import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

public class SupportArchive {
    /**
     * Used when the source is missing or is not a regular file, e.g. a directory.
     */
    private static final String ERR_INVALID_FILE =
            "Source file does not exist or is not a valid file.";
    /**
     * The exception message is appended after a space when a copy throws.
     */
    private static final String ERR_COPY_FAILURE =
            "Error while copying source file to backup folder:";

    /**
     * Paths are joined with "/" by concatenation, e.g. home "/opt/iv" gives
     * "/opt/iv/dbbackup/timedBackups".
     */
    public static ErrorInfoIv copyTimedBackupAndFiles(String intravueHome, String archiveDir, Logger logger) {
        ErrorInfoIv errorInfoIv = new ErrorInfoIv();
        // Fixed at true, so every successful copy is logged at info level.
        boolean debug = true;
        File timedFolder = new File(intravueHome + "/dbbackup/timedBackups");
        if (!timedFolder.exists()) {
            errorInfoIv.makeErrorWithMessage("SupportArchive: No timed backups folder found");
            return errorInfoIv;
        }

        File autoipFolder = new File(archiveDir + "/autoip");
        // mkdirs also creates archiveDir itself if needed; its result is not checked.
        autoipFolder.mkdirs();
        File backupFolder = new File(archiveDir + "/backup");
        backupFolder.mkdirs();
        File logFolder = new File(archiveDir + "/log");
        logFolder.mkdirs();
        try {
            // get the newest .dmp file in the backups directory
            File[] dmpFiles = timedFolder.listFiles((dir, name) -> name.endsWith(".dmp"));

            // Dumps are compared by lastModified; the strict ">" keeps the first file in listing
            // order when times tie.
            if (dmpFiles.length > 0) { // the folder may hold no dump yet
            File newestFile = dmpFiles[0];
            for (File file : dmpFiles) {
                if (file.lastModified() > newestFile.lastModified()) {
                    newestFile = file;
                }
            }
            // copyFile returns the same object it was given, so this assignment leaves errorInfoIv
            // unchanged.
            errorInfoIv = copyFile(newestFile, backupFolder, logger, errorInfoIv, debug);
            }

            // get three newest .out log files that start with ivserver
            File ivLogFolder = new File(intravueHome + "/log");
            File[] logFiles = ivLogFolder.listFiles((dir, name) -> (name.startsWith("ivserver") && name.endsWith(".out")));

            // Sorted newest first and capped at three; fewer files are copied when fewer match.
            List<File> recentLogFiles = Arrays.stream(logFiles)
                    .sorted((f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()))
                    .limit(3)
                    .collect(Collectors.toList());

            for (File file : recentLogFiles) {
                // The return value is ignored because failures are recorded on the shared
                // errorInfoIv.
                copyFile(file, logFolder, logger, errorInfoIv, debug);
            }

            // get files from autoip folder
            File file = new File(intravueHome + "/autoip/ipconfigall.out");
            copyFile(file, autoipFolder, logger, errorInfoIv, debug);

            file = new File(intravueHome + "/autoip/bootpdata.xml");
            copyFile(file, autoipFolder, logger, errorInfoIv, debug);

            file = new File(intravueHome + "/autoip/ivserver.err");
            // The .err and .out files are copied only when present; the other autoip files are
            // always attempted, so a missing one records ERR_INVALID_FILE.
            if (file.exists()) {
                copyFile(file, autoipFolder, logger, errorInfoIv, debug);
            }

            file = new File(intravueHome + "/autoip/ivserver.out");
            if (file.exists()) {
                copyFile(file, autoipFolder, logger, errorInfoIv, debug);
            }

            file = new File(intravueHome + "/autoip/ivserver.xml");
            copyFile(file, autoipFolder, logger, errorInfoIv, debug);

            file = new File(intravueHome + "/autoip/ivserver.properties");
            copyFile(file, autoipFolder, logger, errorInfoIv, debug);

            file = new File(intravueHome + "/autoip/pkkcreg.out");
            copyFile(file, autoipFolder, logger, errorInfoIv, debug);

            file = new File(intravueHome + "/autoip/predispose.txt");
            copyFile(file, autoipFolder, logger, errorInfoIv, debug);

            file = new File(intravueHome + "/autoip/rings.xml");
            copyFile(file, autoipFolder, logger, errorInfoIv, debug);

            file = new File(intravueHome + "/autoip/routing-table.out");
            copyFile(file, autoipFolder, logger, errorInfoIv, debug);

            file = new File(intravueHome + "/autoip/snmphive.json");
            copyFile(file, autoipFolder, logger, errorInfoIv, debug);

            file = new File(intravueHome + "/autoip/trapmailer.xml");
            copyFile(file, autoipFolder, logger, errorInfoIv, debug);

            file = new File(intravueHome + "/autoip/trunkingdefs.txt");
            copyFile(file, autoipFolder, logger, errorInfoIv, debug);

        } catch (Exception e) {
            String errorMsg = "Error while copying newest file to backup folder: " + e.getMessage();
            logger.error("SupportArchive: " + errorMsg, e);
            // This message is recorded on the same object that earlier copy failures marked.
            errorInfoIv.makeErrorWithMessage(errorMsg);
        }

        return errorInfoIv;
    }

    /**
     * Logs with the class prefix, marks the passed object as an error and returns that same
     * object.
     */
    private static ErrorInfoIv handleInvalidFile(Logger logger, ErrorInfoIv errorInfoIv, String errorMessage) {
        logger.error("SupportArchive: " + errorMessage);
        errorInfoIv.makeErrorWithMessage(errorMessage);
        return errorInfoIv;
    }

    private static ErrorInfoIv copyFile(File sourceFile, File destFolder, Logger logger, ErrorInfoIv errorInfoIv, boolean debug) {
        try {
            // Rejects missing paths and anything that is not a regular file, such as a directory.
            if (!sourceFile.exists() || !sourceFile.isFile()) {
                return handleInvalidFile(logger, errorInfoIv, ERR_INVALID_FILE);
            }

            File backupFile = new File(destFolder, sourceFile.getName());
            // Keeps the source file name, and REPLACE_EXISTING overwrites a copy left by an
            // earlier run instead of failing.
            Files.copy(sourceFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            if (debug) {
                logger.info("SupportArchive: Successfully copied " + sourceFile.getName() + " to " + destFolder.getAbsolutePath());
            }
        } catch (Exception e) {
            // Any failure during the copy is turned into an error on the shared object rather than
            // being rethrown.
            String errorMsg = ERR_COPY_FAILURE + " " + e.getMessage();
            return handleInvalidFile(logger, errorInfoIv, errorMsg);
        }
        return errorInfoIv;
    }
}
