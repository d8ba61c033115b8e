package com.zallaren.impinjreader.config;

import com.zallaren.impinjreader.logging.AppLogger;
import com.zallaren.impinjreader.utils.ImpinjConnectorConstants;
import com.zallaren.impinjreader.utils.ReaderApiUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Utility class for managing application configuration settings.
 * <p>
 * This class provides a centralized way to load, retrieve, and modify
 * application configuration values stored in a configuration file.
 * </p>
 */
public class AppSettings {

    public static final Properties properties = new Properties();

    /**
     * Loads the application settings from the configuration file.
     *
     * @return true if settings were successfully loaded; false otherwise
     */
    public static boolean loadSettings() {
        // Load the application settings from a file
        File file = new File(ImpinjConnectorConstants.SETTINGS_FILE_PATH);
        AppLogger.logInfo("File absolute path : " + file.getAbsolutePath());
        AppLogger.logInfo("File path : " + file.getPath());

        try (InputStream input = new BufferedInputStream(
                new FileInputStream(ImpinjConnectorConstants.SETTINGS_FILE_PATH))) {
            properties.load(input);
            AppLogger.logInfo("Settings");
            for (Object key : properties.keySet()) {
                // The passwords stay out of the log
                boolean secret = key.equals("GatewayPassword") || key.equals("Credentials");
                AppLogger.logInfo(key.toString() + ":" + (secret ? "****" : properties.get(key)));
            }
            return true;
        } catch (Exception e) {
            AppLogger.logInfo("Exception at " + e.getStackTrace()[0].getMethodName());

            AppLogger.logError(e);
            return false;
        }
    }

    /**
     * Retrieves a string property value by its name from the loaded settings.
     *
     * @param propertyName The name of the property to retrieve.
     * @return The string value of the property, or the default value if not
     *         found.
     * @throws NullPointerException If the property name is null.
     */
    public static String getString(String propertyName, String defaultValue) {

        String value = properties.getProperty(propertyName, defaultValue);
        if (value != null)
            return value.trim();
        return defaultValue;
    }

    /**
     * Retrieves a boolean property value by its name from the loaded settings.
     *
     * @param propertyName The name of the property to retrieve.
     * @return The boolean value of the property, or the default value if not found.
     * @throws NullPointerException If the property name is null.
     */
    public static boolean getBoolean(String propertyName, boolean defaultValue) {

        return Boolean.parseBoolean(getString(propertyName, String.valueOf(defaultValue)));

    }

    /**
     * Retrieves an integer property value by its name from the loaded settings.
     *
     * @param propertyName The name of the property to retrieve.
     * @return The integer value of the property.
     * @throws NullPointerException If the property name is null.
     */
    public static int getInt(String propertyName, int defaultValue) {

        try {
            String strValue = getString(propertyName, String.valueOf(defaultValue));
            if (ReaderApiUtils.isEmptyValue(strValue))
                return defaultValue;
            return Integer.parseInt(strValue);
        } catch (Exception e) {
            AppLogger.logError(e);
        }

        return defaultValue;
    }

    /**
     * Sets a string property value in the loaded settings.
     *
     * @param propertyName The name of the property to set.
     * @param stringValue The value to set for the property.
     */
    public static void setString(String propertyName, String stringValue) {
        setValue(propertyName, stringValue, false);
    }

    /**
     * Sets a property value in the config file.
     *
     * @param propertyName The name of the property to set.
     * @param stringValue The value to set for the property.
     * @param skipLoadSettings whether to skip re-loading the config file after saving
     */
    public static void setValue(String propertyName, String stringValue, boolean skipLoadSettings) {
        synchronized (properties) {
            String oldValue = (String) properties.setProperty(propertyName, stringValue);
            if (!stringValue.equals(oldValue)) {
                final boolean saveSuccess = save();
                if (!saveSuccess) {
                    AppLogger.logInfo("Warning: Cannot save to Config file");
                }
                if (!skipLoadSettings) {
                    final boolean loadSuccess = loadSettings();
                    if (!loadSuccess) {
                        AppLogger.logInfo("Warning: Cannot re-load Config file");
                    }
                }
            }
        }
    }

    /**
     * Retrieves the server path from settings.
     *
     * @return the configured server path
     */
    public static String getServerPath() {
        return getString("ServerPath", "");
    }

    /**
     * Retrieves the thread poll setting.
     *
     * @return the configured thread poll value
     */
    public static int getThreadPoll() {
        return getInt("thread_poll", 50);
    }

    /**
     * Retrieves the compliance information interval.
     *
     * @return the interval for compliance information
     */
    public static int getComplianceInfoInterval() {
        return getInt("compliance_info_interval", 1);
    }

    /**
     * Retrieves the account ID.
     *
     * @return the account identifier
     */
    public static String getAccountId() {
        return getString("AccountID", "1");
    }

    /**
     * Retrieves the gateway password.
     *
     * @return the configured gateway password
     */
    public static String getGatewayPassword() {
        return getString("GatewayPassword", "test_password");
    }

    /**
     * Sets the gateway password.
     *
     * @param pass the password to set
     */
    public static void setGatewayPassword(String pass) {
        setString("GatewayPassword", pass);
    }

    /**
     * Retrieves the gateway credentials.
     *
     * @return the gateway credentials
     */
    public static String getCredentials() {
        return getString("Credentials", "");
    }

    /**
     * Sets the credentials.
     *
     * @param cred the credentials to set
     */
    public static void setCredentials(String cred) {
        setString("Credentials", cred);
    }

    /**
     * Retrieves the list of host names.
     *
     * @return the host names configuration
     */
    public static String getHostNames() {
        return getString("host_names", "");
    }

    /**
     * Retrieves the host IP address.
     *
     * @return the configured host IP address
     */
    public static String getHostIp() {
        return getString("host_ip", "");
    }

    public static int getThreadPoolDiscovery() {
        return getInt("thread_pool_discovery", 10);
    }

    /**
     * Retrieves the deleted devices
     *
     * @return the deleted devices
     */
    public static String getDeletedDevices() {
        return getString("DeletedDevices", "");
    }

    /**
     * Saves the current property set to the configuration file.
     *
     * @return true if the save operation was successful, false otherwise
     */
    public static boolean save() {
        synchronized (properties) {
            try (OutputStream output = new BufferedOutputStream(
                    new FileOutputStream(ImpinjConnectorConstants.SETTINGS_FILE_PATH))) {
                properties.store(output, "Reader Server Configuration");
                return true;
            } catch (Exception e) {
                AppLogger.logError(e);
            }
        }
        return false;
    }
}
