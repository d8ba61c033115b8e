/*
 * Starts the reader connector and keeps it running. It sets up logging, storage and the system
 * service, loads the settings file, then checks the server path, the account ID and the gateway
 * password held in the device store. Once the gateway details validate, it loops every 30 seconds
 * over each local IP address: it scans that address's subnet for readers, reports dropped readers
 * as offline over MQTT, and hands each newly found reader to MqttConnector under its serial
 * number. The static hostNames map and the two storage accessors are shared with the rest of the
 * program.
 */
package com.zallaren.impinjreader.app;

import com.zallaren.impinjreader.config.AppSettings;
import com.zallaren.impinjreader.storage.DatabaseManagerImpl;
import com.zallaren.impinjreader.storage.PersistenceManagerImpl;
import com.zallaren.impinjreader.persistence.DatabaseManager;
import com.zallaren.impinjreader.persistence.PersistenceManager;
import com.zallaren.impinjreader.logging.AppLogger;
import com.zallaren.impinjreader.logging.LoggerConfigurator;
import com.zallaren.impinjreader.database.DeviceStore;
import com.zallaren.impinjreader.database.SqlDeviceStore;
import com.zallaren.impinjreader.model.ReaderInfo;
import com.zallaren.impinjreader.mqtt.MqttConnector;
import com.zallaren.impinjreader.utils.ReaderApiUtils;
import com.zallaren.impinjreader.utils.ReaderConnector;
import com.zallaren.impinjreader.utils.ReaderDiscovery;
import com.impinj.octane.ImpinjReader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Main application class for the Impinj RFID Reader Connector.
 */
public class Application {

    /**
     * The discovery loop in main runs while this stays true; it is set true only after the gateway
     * details validate, and the early-exit paths set it false.
     */
    public static boolean keepRunning = false;

    public static String brokerUrl;
    public static int brokerPort = 1883;
    public static boolean isBrokerTls = false;

    public static HashMap<String, ReaderInfo> readerThings = new HashMap<>();
    /**
     * Maps the combined ID built from a reader's serial number and the account ID to the host
     * address where the reader was found; a reader seen again replaces its earlier entry.
     */
    public static Map<String, String> hostNames = new ConcurrentHashMap<>();
    
    private static DatabaseManager dbManager;
    private static DeviceStore deviceRepository;

    private static PersistenceManager persistenceManager;

    /**
     * Both accessors return null until main has created the storage objects, so callers must run
     * after startup has reached that point.
     */
    public static PersistenceManager getPersistenceManager() {
        return persistenceManager;
    }

    public static DeviceStore getDeviceRepository() {
        return deviceRepository;
    }

    public static void main(String[] args) {
        try {
            LoggerConfigurator.configureLogger();
            AppLogger logger = new AppLogger();
            logger.start();
            persistenceManager = new PersistenceManagerImpl();
            dbManager = new DatabaseManagerImpl();
            deviceRepository = new SqlDeviceStore();
            // The database is initialised before the device store is first read for the gateway
            // password.
            dbManager.initializeDatabase();
            // Service setup runs before the settings check, so the systemd unit is installed even
            // when the config file is missing.
            ServiceInstaller.serviceSetup();

            // Without a settings file, main returns here and the program ends before the
            // credential watcher is started.
            if (!AppSettings.loadSettings()) {
                AppLogger.logError("Config file is not present");
                keepRunning = false;
                return;
            }

            // Readers answer on self-signed certificates: only reader connections skip the checks
            ReaderApiUtils.disableSslValidation();

            // Start Credential Watcher for Impinj Reader
            CredentialWatcher.startReaderCredentialWatcher();

            
            
            ReaderApiUtils.syncGatewayPassword();

            // The gateway password comes from the device store for the configured account, read
            // after the sync call, not from AppSettings.
            String gatewayPassword = getDeviceRepository()
                    .getGatewayPassword(AppSettings.getAccountId());

            // All three values must be non-empty; any empty one ends the program here.
            if (ReaderApiUtils.isEmptyValue(AppSettings.getServerPath()) ||
                ReaderApiUtils.isEmptyValue(AppSettings.getAccountId()) ||
                ReaderApiUtils.isEmptyValue(gatewayPassword)) {

                AppLogger.logError("Console Credentials are empty!");
                keepRunning = false;
                return;
            }
       
            // If validation fails, the loop never starts and main falls through to the final log
            // line.
            if (ReaderApiUtils.validateGatewayDetails(
                    AppSettings.getAccountId(), gatewayPassword, AppSettings.getServerPath())) {

                AppLogger.logInfo("validating gateways 5.2");

                keepRunning = true;

                while (keepRunning) {

                    List<String> ips = ReaderDiscovery.getLocalIpAddresses();

                    for (String hostIp : ips) {

                        // Keeps everything up to and including the last dot, so an address a.b.c.d
                        // gives the prefix a.b.c. that the subnet scan works from.
                        String subNet = hostIp.substring(0, hostIp.lastIndexOf(".") + 1);
                        // A fresh set for each local address holds only the readers discovered in
                        // this pass. It is backed by ConcurrentHashMap, so it tolerates additions
                        // from several threads.
                        Set<String> newHosts = ConcurrentHashMap.newKeySet();

                        ReaderDiscovery.discoverImpinjReaders(subNet, newHosts);

                        // The offline notification is sent only when at least one reader is
                        // reported disconnected.
                        List<String> disconnected = ReaderDiscovery.getDisconnectedReaders();
                        if (disconnected.size() > 0) {
                            MqttConnector.notifyThingsOffline(AppSettings.getAccountId(), disconnected);
                        }

                        for (String host : newHosts) {

                            AppLogger.logInfo("Host: " + host);
                            // The per-host try keeps one failing reader from stopping the sweep
                            // over the others. This includes a null interface type, which makes
                            // the comparison below throw.
                            try {

                            // The host is substituted for the placeholder in the interface
                            // endpoint URL and is also passed on its own.
                            String interfaceType = ReaderApiUtils.getInterfaceType(
                                    "https://*HOSTNAME*/api/v1/system/rfid/interface"
                                            .replace("*HOSTNAME*", host),
                                    host);

                        
                                    // Only "llrp" and "rest" are handled; any other answer leaves
                                    // the host unconnected in this pass.
                                    if (interfaceType.equals("llrp")) {

                                        ImpinjReader reader = ReaderConnector.connectReader(host);

                                        if (reader != null && reader.isConnected()) {

                                            try {
                                                // For LLRP readers, the serial number from the
                                                // reader's feature set becomes the thing ID.
                                                String thingId = reader.queryFeatureSet().getSerialNumber();
                                                hostNames.put(ReaderApiUtils.buildCombinedId(thingId, AppSettings.getAccountId()), host);

                                                MqttConnector.connect(
                                                        thingId,
                                                        AppSettings.getAccountId(),
                                                        gatewayPassword,
                                                        reader);

                                            } finally {
                                                // The finally block disconnects the reader once
                                                // MqttConnector.connect returns or throws, so each
                                                // LLRP connection opened here is closed again in the
                                                // same pass.
                                                reader.disconnect();
                                            }
                                        }
                                    } else if (interfaceType.equals("rest")) {

                                        // REST readers get no ImpinjReader object: an empty serial
                                        // skips the host, otherwise connect is called with a null
                                        // reader.
                                        String thingId = ReaderDiscovery.fetchSerialNumber(host, false);

                                        if (!ReaderApiUtils.isEmptyValue(thingId)) {
                                            hostNames.put(ReaderApiUtils.buildCombinedId(thingId, AppSettings.getAccountId()), host);
                                            MqttConnector.connect(
                                                    thingId,
                                                    AppSettings.getAccountId(),
                                                    gatewayPassword,
                                                    null);
                                        }
                                    
                                
                            }
                            } catch (Exception e) {
                                AppLogger.logError("Error connecting reader " + host, e);
                            }
                    }
                }
                // The loop pauses for 30 seconds after every sweep over all local addresses.
                Thread.sleep(30000);
            }
        }
        AppLogger.logInfo("Program ended");

    } catch (Exception ex) {
            // Any exception outside the per-host catch ends main after logging.
            AppLogger.logError("Exception in main method", ex);
    }
}
}
