/*
 * Writes the connector's log lines. Every line goes to standard output as it is; once start() has
 * run, each line is also queued and this thread appends it, passed through LogEncryptor.encryptLog,
 * to connector.log in LogEncryptor's data directory. Lines logged while a line is being written
 * (LogEncryptor's own errors) go to standard output only, so they cannot feed the queue forever.
 */
package com.zallaren.impinjreader.logging;

import com.zallaren.impinjreader.utils.LogEncryptor;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.time.LocalDateTime;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AppLogger extends Thread {

    private static final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private static final ThreadLocal<Boolean> writing = ThreadLocal.withInitial(() -> false);
    private static volatile boolean started = false;

    public AppLogger() {
        setDaemon(true);
        setName("AppLogger");
    }

    @Override
    public synchronized void start() {
        started = true;
        Runtime.getRuntime().addShutdownHook(new Thread(AppLogger::flush));
        super.start();
    }

    @Override
    public void run() {
        try {
            while (true) {
                write(lines.take());
            }
        } catch (InterruptedException e) {
            flush();
        }
    }

    public static String getLogFile() {
        return LogEncryptor.getDataDirectory() + "connector.log";
    }

    public static void logInfo(String message) {
        log("INFO", message);
    }

    public static void logWarn(String message) {
        log("WARN", message);
    }

    public static void logError(String message) {
        log("ERROR", message);
    }

    public static void logError(Throwable error) {
        logError("", error);
    }

    public static void logError(String message, Throwable error) {
        StringWriter trace = new StringWriter();
        if (error != null) {
            error.printStackTrace(new PrintWriter(trace));
        }
        log("ERROR", message + " " + trace);
    }

    private static void log(String level, String message) {
        String line = LocalDateTime.now() + " " + level + " " + message;
        System.out.println(line);
        if (started && !writing.get()) {
            lines.add(line);
        }
    }

    private static synchronized void flush() {
        String line;
        while ((line = lines.poll()) != null) {
            write(line);
        }
    }

    private static synchronized void write(String line) {
        writing.set(true);
        try (Writer out = new FileWriter(getLogFile(), true)) {
            out.write(LogEncryptor.encryptLog(line) + System.lineSeparator());
        } catch (Exception e) {
            System.out.println("Cannot write the log file: " + e);
        } finally {
            writing.set(false);
        }
    }
}
