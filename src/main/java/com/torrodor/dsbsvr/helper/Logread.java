package com.torrodor.dsbsvr.helper;

import com.torrodor.dsbsvr.server.DashboardServer;
import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletResponse;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class Logread {

    /**
     * Maps a case-insensitive log name to a file and writes its last 1000 lines to the response.
     * The writer is closed in every case.
     */
    public static void readServerLog(HttpServletResponse response, String log) {
        PrintWriter writer = null;
        try {
            writer = response.getWriter();
            boolean isLinux = false;
            String apacheLogDir;
            // A home path starting with "/" is taken as Linux, with the fixed tomcat8 log folder;
            // anything else uses the Windows folder under the home path.
            if (DashboardServer.getIntravueHome().startsWith("/")) {
                apacheLogDir = "/var/log/tomcat8/";
                isLinux = true;
            } else {
                apacheLogDir = DashboardServer.getIntravueHome() + "\\autoip\\tomcat8\\logs\\";
            }
            LocalDate currentDate = LocalDate.now();
            String date = currentDate.toString("yyyy-MM-dd");
            String filename = "";
            if (log.toLowerCase().equals("log")) {
                filename = DashboardServer.getIntravueHome() + "/" + "ivDashboard" + "/logs/" + "ivDashboard" + ".log";
            } else if (log.toLowerCase().equals("catalina")) {
                filename = apacheLogDir + "catalina.out";
            } else if (log.toLowerCase().equals("access")) {
                if (isLinux) {
                    filename = apacheLogDir + "access_log.log";
                } else {
                    // On Windows the access log name has no dot before today's date, unlike the
                    // stderr, stdout and localhost names.
                    LocalDateTime currentDateTime = LocalDateTime.now();
                    date = currentDateTime.toString("yyyy-MM-dd");
                    filename = apacheLogDir + "access_log" + date + ".log";
                }
            } else if (log.toLowerCase().equals("stderr")) {
                filename = apacheLogDir + "etomcat-stderr." + date + ".log";
            } else if (log.toLowerCase().equals("stdout")) {
                filename = apacheLogDir + "etomcat-stdout." + date + ".log";
            } else if (log.toLowerCase().equals("localhost")) {
                filename = apacheLogDir + "localhost." + date + ".log";
            } else if (log.toLowerCase().equals("threshold")) {
                filename = DashboardServer.getIntravueHome() + "/" + "ivDashboard" + "/logs/" + "threshold" + ".log";
            }
            // A name matching no branch leaves filename empty.
            Path path = Paths.get(filename);
            File logfile = path.toFile();
            if (logfile.exists()) {
                // Read the last 1000 lines of the log file
                List<String> tail = tailFileNewLine(path, 1000);
                tail.forEach(writer::println);
            } else {
                writer.println("File does not exist > " + filename);
            }
        } catch (IOException e) {
            writer.println("readServerLog Exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    // Returns the last 'limit' lines of the file, collected through a ring buffer
    public static final List<String> tailFile(Path source, int limit) {
        List<String> list = new ArrayList<>();
        // try-with-resources closes the file handle even when reading fails partway.
        try (Stream<String> stream = Files.lines(source)) {
            RingBuffer buffer = new RingBuffer(limit);
            stream.forEach(line -> buffer.collect(line));
            list = buffer.contents();
        } catch (NoSuchFileException e) {
            list.add("Source not available at this time. " + source.toAbsolutePath());
        } catch (Exception e) {
            list.add("tailFile: Exception " + e.getMessage());
        }
        return list;
    }

    /**
     * The last limit lines come back as a fixed-size view, so callers must not add or remove
     * entries. Errors come back as a single message line instead of an exception.
     */
    public static List<String> tailFileNewLine(Path filePath, int limit) {
        // List containing the output
        List<String> list = new ArrayList<>();
        /**
         * Function that reads the lines of a file using the method provided by
         * the Files class It saves the information in the StringBuilder
         * variable
         */
        // Creates a StringBuilder object
        StringBuilder builder = new StringBuilder();

        // The inner try/finally closes the stream even when forEach throws, and then lets the
        // exception reach the catches below.
        try {
            Stream<String> stream = Files.lines(filePath, StandardCharsets.UTF_8);
            try {
                // Iterate through stream
                stream.forEach(line -> builder.append(line).append('\n'));
            } catch (Throwable e) {
                throw e;
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }

            // Store on a string the result provided by the StringBuilder
            String content = builder.toString();

            /*
            At this point, we need to divide the string by its newline character.
            Line endings depend on the operating system, so "\r\n" and "\r"
            are normalized to "\n" before splitting
             */
            // Saves the result on an array of strings
            String[] lines = content.replace("\r\n", "\n")
                    .replace("\r", "\n")
                    .split("\n");

            // We need to know what was the initial line, depending on the limit
            int start = Math.max(0, lines.length - limit);

            // Finally, this returns the amount of records or rows we are after
            return Arrays.asList(lines).subList(start, lines.length);

        } catch (NoSuchFileException e) {
            list.add("Source not available at this time. " + filePath.toAbsolutePath());
        } catch (Exception e) {
            list.add("tailFile: Exception " + e.getMessage());
        }
        return list;
    }

    /**
     * Keeps only the most recent limit lines; counter counts every line seen.
     */
    private static final class RingBuffer {

        private final int limit;
        private final String[] data;
        private int counter = 0;

        public RingBuffer(int limit) {
            this.limit = limit;
            data = new String[limit];
        }

        public void collect(String line) {
            data[counter++ % limit] = line;
        }

        public List<String> contents() {
            return IntStream.range(counter < limit ? 0 : counter - limit, counter)
                    .mapToObj(index -> data[index % limit])
                    .collect(Collectors.toList());
        }
    }

    /**
     * Returns the name of the most recently modified regular file starting with "ivserver". logDir
     * must have no trailing separator, or nameStart cuts one character into each name.
     */
    public static ErrorInfoIv getLastScannerLogFilename(String logDir) {
        ErrorInfoIv errorInfoIv = new ErrorInfoIv();
        // start the name at the end of the log directory name
        int nameStart = logDir.length() + 1;
        try {
            // get a Path 
            Path parentFolder = Paths.get(logDir);
            // Give me the list of files, remove items that are not of type File, filter by name
            // substring removes the log directory prefix
            Optional<File> mostRecentFile = Arrays.stream(parentFolder.toFile().listFiles())
                    .filter(f -> f.isFile())
                    .filter(path -> path.toString().substring(nameStart).startsWith("ivserver"))
                    .max((f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
            File fileDir = new File(logDir);
            if (fileDir.exists() && mostRecentFile.isPresent()) {
                File mostRecent = mostRecentFile.get();
                errorInfoIv.setErrorText(mostRecent.getName());
            } else {
                errorInfoIv.makeError();
                errorInfoIv.setErrorText("no files or folder is empty!");
            }
        } catch (Exception e) {
            errorInfoIv.makeError();
            errorInfoIv.setErrorText("getLastScannerLogFilename Exception " + e.getMessage());
        }
        return errorInfoIv;
    }

}
