package com.zallaren.impinjreader.app;

import com.zallaren.impinjreader.config.AppSettings;
import com.zallaren.impinjreader.logging.AppLogger;
import com.zallaren.impinjreader.utils.ReaderApiUtils;

/**
 * Background thread that monitors and loads Impinj Reader credentials from application configuration.
 * <p>
 * This class runs periodically to re-load the settings and collect the configured reader
 * credentials. Only one watcher thread is started at a time.
 * </p>
 */
public class CredentialWatcher extends Thread {

    private static Thread instance;
    private static boolean keepRunning = false;

    /**
     * Starts the CredentialWatcher thread if it isn't already running.
     */
    public static synchronized void startReaderCredentialWatcher() {
        if (instance == null || !keepRunning) {
            instance = new CredentialWatcher();
            instance.setDaemon(true);
            keepRunning = true;
            instance.start();
        }
    }

    /**
     * Main thread loop that periodically loads and updates reader credentials.
     * <p>
     * This method runs every 30 seconds while keepRunning is true, loading settings
     * and collecting the credentials when they are valid.
     * </p>
     */
    @Override
    public synchronized void run() {
        try {

            while (keepRunning) {
                AppSettings.loadSettings();
                String creds = AppSettings.getCredentials();

                if (!ReaderApiUtils.isEmptyValue(creds) && ReaderApiUtils.isValidIpPasswordJson(creds)) {
                    ReaderApiUtils.collectPasswords(creds);
                }

                Thread.sleep(30000);
            }
        } catch (Exception e) {
            AppLogger.logError(e);
        }
        instance = null;
    }

   }
