/*
 * Serves log downloads from a logs directory over HTTP. process reads the "log" and "group"
 * request parameters and strips them down to alphanumerics, dashes and underscores. It then picks
 * one of four outputs: environment info as plain text, one named .log file as plain text, a zip of
 * the files whose names start with the group, or a zip of every regular file plus a generated
 * environment.log. The environment map is written in the same banner layout in both places it
 * appears, and zip download names carry a colon-free timestamp from getTimestamp.
 */
package com.norlelio.core.v1.web;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogfileResponder {
    /**
     * Used only by writeLog, to record read failures that occur partway through a file.
     */
    private final static Logger logger = LogManager.getLogger(LogfileResponder.class);
    
    /**
     * Branches are tried in a fixed order: the literal "environment" log first, then any other
     * log, then group, and otherwise the full archive. So when both parameters are sent, group is
     * ignored.
     */
    public static void process(HttpServletRequest request,
            HttpServletResponse response, String logsDirectory,
            Map<String,Map<String,String>> environmentInfo)
            throws IOException {
        
        String log = request.getParameter("log");
        String group = request.getParameter("group");
        
        // Clean up any invalid characters from the input.
        if (log != null) {
            // The only characters allowed in a log name are alphanumerics,
            // dashes, and underscores.  Masking any others to prevent
            // file traversal.
            log = log.replaceAll("[^a-zA-Z0-9_\\-]", "");
        }
        // Example: a group of "web/../" is cleaned to "web". A value made only of disallowed
        // characters becomes the empty string, not null.
        if (group != null) {
            // The only characters allowed in a group name are alphanumerics,
            // dashes, and underscores.  Masking any others to prevent
            // file traversal.
            group = group.replaceAll("[^a-zA-Z0-9_\\-]", "");
        }
        
        // The check runs on the cleaned value, so "environ/ment" also selects the environment
        // output.
        if ("environment".equals(log)) {
            writeEnvironmentLog(response, environmentInfo);
        }
        else if (log != null) {
            // The first name is the file looked up in the logs directory; the second is only the
            // filename offered to the client. Example: log "app" reads app.log and is offered as
            // app-<timestamp>.log.
            writeLog(response, logsDirectory, log + ".log", log + "-" +
                getTimestamp() + ".log");
        }
        else if (group != null) {
            // The group acts as a plain filename prefix, so "app" matches both app.log and
            // application.log.
            writeLogsZip(response, logsDirectory, group);
        }
        else {
            // Return a zip of all log files and the environment information.
            writeAllLogs(response, logsDirectory, environmentInfo);
        }
    }
    
    private static void writeAllLogs(HttpServletResponse response, String logsDirectory,
            Map<String,Map<String,String>> environmentInfo
    ) throws IOException {
        response.setContentType("application/zip");
        response.setHeader("Content-Disposition", "attachment; filename=\"" +
            "kinetic-task-logs-" + getTimestamp() + ".zip\"");
        // Setup the zip stream.
        ZipOutputStream zipStream = new ZipOutputStream(response.getOutputStream());
        // The finally closes the zip stream, which writes the zip's closing records and also
        // closes the response output stream.
        try {
            // Grab all logs from the logs directory.
            File[] logFiles = new File(logsDirectory).listFiles(new RegularFileFilter());
            // Loop through each log adding it to the zip stream.
            for (File file : logFiles) {
                // Each file stream is closed in the finally even if the copy fails. The exception
                // still propagates, which ends the archive early.
                BufferedInputStream fileStream = null;
                try {
                    fileStream = new BufferedInputStream(new FileInputStream(file));
                    // Entries use the bare file name. The RegularFileFilter keeps subdirectories
                    // out of the archive.
                    zipStream.putNextEntry(new ZipEntry(file.getName()));
                    IOUtils.copy(fileStream, zipStream);
                    zipStream.closeEntry();
                }
                finally {
                    if (fileStream != null) { fileStream.close(); }
                }
            }
            // Add the environment.log file to the zip.
            zipStream.putNextEntry(new ZipEntry("environment.log"));
            // This PrintStream is never closed, because closing it would close zipStream and end
            // the archive before closeEntry. Its autoflush pushes each println into the open
            // entry.
            PrintStream printStream = new PrintStream(zipStream, true, "UTF-8");
            
            for (Map.Entry<String,Map<String,String>> groupEntry : environmentInfo.entrySet()) {
                printStream.println("================================================================================");
                printStream.println(groupEntry.getKey());
                printStream.println("================================================================================");
                for (Map.Entry<String,String> entry : groupEntry.getValue().entrySet()) {
                    // Each key is on its own line, with its value on the next line indented two
                    // spaces. Example: key "os" and value "linux" produce "os\r\n  linux".
                    printStream.println(entry.getKey() + "\r\n  " + entry.getValue());
                }
                printStream.println();
            }
            printStream.println();
            printStream.println("This file was generated at " + (new Date()) + ".");
            zipStream.closeEntry();
        } finally {
            zipStream.close();
        }
    }
    
    /**
     * Writes the same banner layout as the environment.log inside the full archive, but inline as
     * text/plain.
     */
    private static void writeEnvironmentLog(HttpServletResponse response,
            Map<String,Map<String,String>> environmentInfo)
            throws IOException {
        response.setContentType("text/plain");
        response.setHeader("Content-Disposition", "inline; filename=\"" +
            "environment.log\"");

        PrintStream printStream;
        try {
            printStream = new PrintStream(response.getOutputStream(), true, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this wrapper turns the
            // checked exception into an unchecked one.
            throw new RuntimeException("UTF-8 not supported.", e);
        }
        
        for (Map.Entry<String,Map<String,String>> groupEntry : environmentInfo.entrySet()) {
            printStream.println("================================================================================");
            printStream.println(groupEntry.getKey());
            printStream.println("================================================================================");
            for (Map.Entry<String,String> entry : groupEntry.getValue().entrySet()) {
                printStream.println(entry.getKey() + "\r\n  " + entry.getValue());
            }
            printStream.println();
        }
        printStream.println();
        printStream.println("This file was generated at " + (new Date()) + ".");
        // Closing the PrintStream also closes the response output stream.
        printStream.close();
    }
    
    @SuppressFBWarnings(value = "XSS_SERVLET", 
                        justification = "The Content-Type and Content-Disposition headers are explicity set. This is a false positive.")
    private static void writeLog(HttpServletResponse response, String logPath,
            String logFilename, String fileName) throws IOException {
        String curLine;
        // getFullPath keeps logPath only up to and including its last separator, so the directory
        // must end with one. "/var/logs/" stays as is, but "/var/logs" becomes "/var/". getName
        // drops any directory part from the file name.
        File logFile = new File(FilenameUtils.getFullPath(logPath), FilenameUtils.getName(logFilename));
        // The file is opened before any header is set. A missing file throws FileNotFoundException
        // out of process before anything is written.
        BufferedReader in = new BufferedReader(new FileReader(logFile));
        PrintWriter pw = response.getWriter();
        
        response.setContentType("text/plain");
        response.setHeader("Content-Disposition", "inline;filename=\"" + 
                fileName + "\"");
        
        // If a read fails partway, the error is logged and the lines already sent remain as the
        // response. Only the reader is closed in the finally.
        try {
            while ((curLine = in.readLine()) != null) {
                pw.println(curLine);
            }
        } catch (IOException e) {
            logger.error("Unable to read log file.", e);
        } finally {
            in.close();
        }
        pw.close();
    }
    
    private static void writeLogsZip(HttpServletResponse response, String logsDirectory,
            String prefix) throws IOException {
        response.setContentType("application/zip");
        response.setHeader("Content-Disposition", "attachment; filename=\"" +
            prefix + "-logs-" + getTimestamp() + ".zip\"");
        // Setup the zip stream.
        ZipOutputStream zipStream = new ZipOutputStream(response.getOutputStream());
        try {
            // Grab all logs from the logs directory that start with the prefix.
            File[] logFiles = new File(logsDirectory).listFiles(
                new FilenamePrefixFilter(prefix));
            // An empty match still produces a valid archive holding one EMPTY.txt entry. For
            // prefix "web", that entry reads "There are no web log files."
            if (logFiles.length == 0) {
                String message = "There are no " + prefix + " log files.";
                zipStream.putNextEntry(new ZipEntry("EMPTY.txt"));
                IOUtils.copy(new ByteArrayInputStream(message.getBytes("UTF-8")), zipStream);
                zipStream.closeEntry();
            } else {
                // Loop through each log adding it to the zip stream.
                for (File file : logFiles) {
                    BufferedInputStream fileStream = null;
					// The file is opened through its absolute, normalized path, while the zip
					// entry keeps the bare file name.
					Path filePath = file.toPath().toAbsolutePath().normalize();
                    try {
                        fileStream = new BufferedInputStream(new FileInputStream(filePath.toFile()));
                        zipStream.putNextEntry(new ZipEntry(file.getName()));
                        IOUtils.copy(fileStream, zipStream);
                        zipStream.closeEntry();
                    }
                    finally {
                        if (fileStream != null) { fileStream.close(); }
                    }
                }
            }
        } finally {
            zipStream.close();
        }
    }
    
    /**
     * Produces the date, a 'T', then hours, minutes and seconds run together, then the numeric
     * zone offset (such as -0500) in the default time zone. A fresh SimpleDateFormat is built on
     * each call, so no instance is shared between request threads.
     */
    private static String getTimestamp() {
        Calendar now = Calendar.getInstance();
        // This follows the ISO 8601 date format as much as possible, but
        // without colons so the result can be used in filenames.
        String ISO8601_FORMAT = "yyyy-MM-dd'T'HHmmssZ";
        SimpleDateFormat dateFormat = new SimpleDateFormat(ISO8601_FORMAT);
        return dateFormat.format(now.getTime());
    }
    
    /**
     * Accepts regular files only, so directories in the logs folder are skipped.
     */
    private static class RegularFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            return pathname.isFile();
        }
        
    }
    
    /**
     * The match is a case-sensitive startsWith on the file name. An empty prefix therefore accepts
     * every regular file.
     */
    private static class FilenamePrefixFilter implements FileFilter {
        private String prefix;
        public FilenamePrefixFilter(String prefix) { this.prefix = prefix; }
        @Override
        public boolean accept(File pathname) {
            return pathname.isFile() && pathname.getName().startsWith(this.prefix);
        }    
    }
    
}
