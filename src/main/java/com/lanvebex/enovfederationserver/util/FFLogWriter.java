package com.lanvebex.enovfederationserver.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;

/**
 * The federation server's log: without a file name it writes to standard error; otherwise each
 * line is appended to the file, opened and closed per line, so several writers on one file don't
 * clash.
 */
public class FFLogWriter implements Serializable {

    private String fileName;

    public FFLogWriter(String fileName) {
        this.fileName = fileName;
    }

    public void println(Object message) {
        String line = String.valueOf(message);
        // A null or empty file name sends the line to standard error.
        if (fileName == null || fileName.length() == 0) {
            System.err.println(line);
            return;
        }
        // The lock is on the class, so every writer in this JVM waits on every other, not only
        // writers on the same file; other processes are not covered by it.
        synchronized (FFLogWriter.class) {
            try {
                FileWriter out = new FileWriter(fileName, true);
                try {
                    out.write(line + System.getProperty("line.separator"));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // A line that cannot be written to the file is sent to standard error instead of
                // being dropped.
                System.err.println(line);
            }
        }
    }
}
