/*
 * Appends timestamped text lines and exception stack traces to one file on external storage,
 * through a lazily created shared instance. Every public entry point is static synchronized on the
 * class, so writes from different threads don't interleave. Each write opens the file, writes and
 * closes it, and log starts the file over once it has grown past the size cap.
 */
package com.evrinia.daydaytobusiness.log;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logger logs to a file, be careful that the file's size can't exceed the {@link #MAX_LENGTH}
 */
public class Logger {

    private static final String LOG_FILE  = Environment.getExternalStorageDirectory().getPath()+"/hlg_log.file";

    /**
     * 1 << 20 is 1,048,576 bytes; only log checks it, so logException can still grow the file
     * beyond it.
     */
    private static final long MAX_LENGTH = 1 << 20;

    /**
     * The trailing space separates the timestamp from the message; this one formatter is shared,
     * and every use of it sits inside a static synchronized method.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");

    private File   logFile;

    /**
     * True only once the file was found or created; log and logException call init again while it
     * stays false.
     */
    private boolean initialized;

    private static Logger sInstance;

    public static synchronized Logger getInstance() {
        if (sInstance == null) {
            sInstance = new Logger();
            sInstance.init();
        }
        return sInstance;
    }

    /**
     * log a Message includes the time stamp
     */
    public static synchronized void log(String log) {
        if (sInstance == null) {
            sInstance = new Logger();
        }
        if (!sInstance.initialized) {
            sInstance.init();
        }
        boolean append = true;
        // Checked before writing: at 1,048,577 bytes append becomes false and FileWriter
        // truncates, so the file restarts with just this line, while at exactly 1,048,576 it still
        // appends.
        if (sInstance.logFile.length() > MAX_LENGTH) {
            append = false;
        }
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(sInstance.logFile, append))) {
            bw.append(dateFormat.format(new Date()));
            bw.append(log);
            bw.newLine();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * log an Exception's Stack trace
     */
    public static synchronized void logException(Throwable e) {
        if (sInstance == null) {
            sInstance = new Logger();
        }
        if (!sInstance.initialized) {
            sInstance.init();
        }
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(sInstance.logFile, true))) {
            bw.append(dateFormat.format(new Date()));
            // PrintWriter wraps the same buffer so the stack trace follows the timestamp in one
            // stream.
            PrintWriter pw = new PrintWriter(bw);
            e.printStackTrace(pw);
            bw.newLine();
            bw.close();
            pw.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    private void init() {
        logFile = new File(LOG_FILE);
        if (!logFile.exists()) {
            try {
                initialized = logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            initialized = true;
        }
    }
}
