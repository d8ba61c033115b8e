/*
 * Prepares logging before the first line is written: creates LogEncryptor's data directory, where
 * AppLogger keeps its log file.
 */
package com.zallaren.impinjreader.logging;

import com.zallaren.impinjreader.utils.LogEncryptor;

import java.io.File;

public class LoggerConfigurator {

    public static void configureLogger() {
        File dataDirectory = new File(LogEncryptor.getDataDirectory());
        if (!dataDirectory.isDirectory() && !dataDirectory.mkdirs()) {
            System.out.println("Cannot create the log directory " + dataDirectory.getAbsolutePath());
        }
    }
}
