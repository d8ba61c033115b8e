/*
 * Finds RFID readers on the local IPv4 network and checks whether known readers still answer.
 * discoverImpinjReaders probes host numbers 1 to 254 under a prefix in parallel. fetchSerialNumber
 * asks each address for its serial over the HTTPS system endpoint, trying a stored password, no
 * credentials, a default password, then stored and configured passwords, and records in
 * authRequiredByIp whether each IP needed authentication. Each serial found is matched against
 * Application.hostNames: an unknown serial is reported as a new host, and a known serial at a new
 * IP gets its address updated. The HTTP helpers return a serial, null, or the marker
 * "RESPONSE_CODE_401", so callers must rule out the marker before treating a result as a serial.
 */
package com.zallaren.impinjreader.utils;

import com.zallaren.impinjreader.config.AppSettings;
import com.zallaren.impinjreader.app.Application;
import com.zallaren.impinjreader.logging.AppLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ReaderDiscovery {

    /**
     * Computed during class initialization from derivePackageKey, with every 'c' replaced by 't'
     * and the result passed to transformKey. Any exception here surfaces when ReaderDiscovery is
     * first used.
     */
    public static final String derivedKey = ReaderApiUtils.transformKey(ReaderConnector.derivePackageKey().replace("c", "t"));

    public static String getWifiNetworkAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();

                if (networkInterface.getName().startsWith("wlan") || networkInterface.getDisplayName().toLowerCase().contains("wi-fi")) {
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress inetAddress = addresses.nextElement();
                        if (inetAddress instanceof Inet4Address) {
                            int prefixLength = getSubnetPrefix(networkInterface);
                            return calculateNetworkAddress(inetAddress.getHostAddress(), prefixLength);
                        }
                    }
                }
            }
        } catch (SocketException e) {
            AppLogger.logError("Error in getWifiNetworkAddress ", e);
        }
        return null; 
    }

    /**
     * Returns the prefix length of the interface's first IPv4 address, or -1 when there is none or
     * reading the addresses fails.
     */
    private static int getSubnetPrefix(NetworkInterface networkInterface) {
        try {
            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                if (interfaceAddress.getAddress() instanceof Inet4Address) {
                    return interfaceAddress.getNetworkPrefixLength();
                }
            }
        } catch (Exception e) {
            AppLogger.logError("Error in getSubnetPrefix ", e);
        }
        return -1;
    }

    private static String calculateNetworkAddress(String ipAddress, int prefixLength) {
        try {
            if (ReaderApiUtils.isEmptyValue(ipAddress)) {
                AppLogger.logInfo("IP Address is empty");
                return null;
            }

            int ip = parseIpToInt(ipAddress);
            int subnetMask = 0xFFFFFFFF << (32 - prefixLength);
            int networkAddress = ip & subnetMask;

            return formatIpFromInt(networkAddress);
        } catch (Exception e) {
            AppLogger.logError("Error in calculateNetworkAddress ", e);
            return null;
        }
    }

    /**
     * Packs four dotted decimal octets into one int, most significant octet first. A first octet
     * above 127 makes the int negative, which does no harm because later code uses only bit
     * operations. Input without four numeric parts throws, and the caller catches it.
     */
    private static int parseIpToInt(String ipAddress) {
        String[] parts = ipAddress.split("\\.");
        return (Integer.parseInt(parts[0]) << 24) | (Integer.parseInt(parts[1]) << 16) |
                (Integer.parseInt(parts[2]) << 8) | Integer.parseInt(parts[3]);
    }

    /**
     * The >> shift carries the sign bit, but masking each part with 0xFF keeps every octet between
     * 0 and 255.
     */
    private static String formatIpFromInt(int ip) {
        return String.format("%d.%d.%d.%d", (ip >> 24) & 0xFF, (ip >> 16) & 0xFF,
                (ip >> 8) & 0xFF, ip & 0xFF);
    }

    public static void discoverImpinjReaders(String subnetIp, Set<String> newHosts) {
        // Create a thread pool with a fixed number of threads
        ExecutorService executor = Executors.newFixedThreadPool(AppSettings.getThreadPoolDiscovery());

        List<CompletableFuture<Void>> futures = new ArrayList<>();

        // Host numbers start at 1 and stop at 254, so the .0 and .255 addresses are never probed.
        for (int i = 1; i < 255; i++) {
            final String ip = subnetIp + i;
            CompletableFuture<Void> future = CompletableFuture
                    .supplyAsync(() -> fetchSerialNumber(ip, true), executor)
                    .thenAccept(serialNumber -> {
                        if (!ReaderApiUtils.isEmptyValue(serialNumber)) {
                            registerDiscoveredHost(ip, serialNumber, newHosts);
                        }
                    }).exceptionally(ex -> {
                        AppLogger.logError("Error retrieving serial number for IP: " + ip, ex);
                        return null;
                    });

            futures.add(future);
        }

        // Wait for all futures to complete
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        // Each call creates its own pool and shuts it down only after every probe has completed.
        executor.shutdown();
    }

    /**
     * Handles three cases using the configured account id. If the serial is unknown, the IP is
     * added to newHosts unless the device is marked for deletion. If the serial is known under a
     * different IP, hostNames is updated to the new address. If the serial is known under the same
     * IP, nothing changes.
     */
    private static void registerDiscoveredHost(String ip, String serialNumber, Set<String> newHosts) {
        try {
            String hostName = Application.hostNames.get(ReaderApiUtils.buildCombinedId(serialNumber, AppSettings.getAccountId()));
            if (ReaderApiUtils.isEmptyValue(hostName)) {
                AppLogger.logInfo("New Impinj RFID reader discovered with IP: " + ip);
                if(!ReaderApiUtils.isDeviceMarkedForDeletion(serialNumber)){
                    newHosts.add(ip);
                }else{
                    AppLogger.logInfo("Device marked for deletion: " + serialNumber);
                }
            } else if (!hostName.equals(ip)) {
                Application.hostNames.put(ReaderApiUtils.buildCombinedId(serialNumber, AppSettings.getAccountId()), ip);
            }
        } catch (Exception e) {
            AppLogger.logError("Error in discoverImpinjReaders ", e);
        }
    }

    /**
     * First waits up to 2000 ms for the address to be reachable. When isFirstRequest is false, it
     * tries the password stored for this IP before anything else. Next it tries an unauthenticated
     * request. A 401 leads to the default credentials and then to checkPasswordFromDbAndSettings.
     * I/O errors are logged and give null.
     */
    public static String fetchSerialNumber(String ip, boolean isFirstRequest) {
        try {
        InetAddress address = InetAddress.getByName(ip);

            // Check if the server is reachable within 2 seconds
            if (!address.isReachable(2000)) {
                return null; // Server is not reachable
            }

            String password;
            String serialNumber = "";
            if (!isFirstRequest) {
                // Retrieve the password from the device repository
                password = Application.getDeviceRepository().getDevicePassword(ip);

                // Attempt to fetch the serial number with retrieved credentials
                serialNumber = fetchSerialNumberWithAuth(ip, "root", password);
                if (!ReaderApiUtils.isEmptyValue(serialNumber) && !serialNumber.equals("RESPONSE_CODE_401")) {
                    return serialNumber;
                }
            }

            // Attempt to fetch serial number without credentials
            serialNumber = fetchSerialNumberUnauthenticated(ip, "root");
            // A null unauthenticated result means no reader answered or it gave no serial, and the
            // probe ends there. Only a 401 leads on to the authenticated attempts.
            if (ReaderApiUtils.isEmptyValue(serialNumber) || serialNumber.equals("RESPONSE_CODE_401")) {
                if (ReaderApiUtils.isEmptyValue(serialNumber)) {
                    return null;
                }
                // A 401 response indicates that authentication is needed
                authRequiredByIp.put(ip, true);

                // Attempt with known default credentials
                serialNumber = fetchSerialNumberWithAuth(ip, "root", "impinj");
                // Only if the default password is also refused with 401 are stored and configured
                // passwords tried. A null result here ends the probe.
                if (ReaderApiUtils.isEmptyValue(serialNumber) || serialNumber.equals("RESPONSE_CODE_401")) {
                    if (ReaderApiUtils.isEmptyValue(serialNumber)) {
                        return null;
                    }
                    // Check password from the database or settings if not found
                    serialNumber = checkPasswordFromDbAndSettings(ip);
                    if (ReaderApiUtils.isEmptyValue(serialNumber)) {
                        return null;
                    }
                    return serialNumber;
                }

                // Determine if a password is already stored for this IP
                if (Application.getDeviceRepository().isDeviceCredentialExist(ip)) {
                    Application.getDeviceRepository().updateDeviceCredentialPassword(ip, "impinj");
                } else {
                    Application.getDeviceRepository().addDeviceCredentials(ip, "impinj");
                }
                return serialNumber;
            } else if (!ReaderApiUtils.isEmptyValue(serialNumber) && !serialNumber.equals("RESPONSE_CODE_401")) {
                // Set this server to not require authentication for future requests
                authRequiredByIp.put(ip, false);
                return serialNumber;
            }
        } catch (IOException e) {
            AppLogger.logError("Error checking IP: " + ip + " - " + e.getMessage());
            return null;
        }
        return null;
    }

    // Function to check password from the database and settings
    private static String checkPasswordFromDbAndSettings(String ip) {
        try {
            // Check if there's already a password in the database
            if (Application.getDeviceRepository().isDeviceCredentialExist(ip)) {
                String dbPassword = Application.getDeviceRepository().getDevicePassword(ip);
                // Attempt to authenticate using the stored password
                String serialNumber = fetchSerialNumberWithAuth(ip, "root", dbPassword);
                if (!ReaderApiUtils.isEmptyValue(serialNumber) && !serialNumber.equals("RESPONSE_CODE_401")) {
                    if (Application.getDeviceRepository().isDeviceCredentialExist(ip)) {
                        Application.getDeviceRepository().updateDeviceCredentialPassword(ip, dbPassword);
                    } else {
                        Application.getDeviceRepository().addDeviceCredentials(ip, dbPassword);
                    }
                    return serialNumber;
                }
            }

            // Check the password from settings if not found in DB
            String settingsPassword = AppSettings.getCredentials();

            String serialNumber = "";
            Map<String, String> passwordMap = new HashMap<>();
            if (!ReaderApiUtils.isEmptyValue(settingsPassword) && ReaderApiUtils.isValidIpPasswordJson(settingsPassword)) {
                // Collect passwords from the provided JSON format
                passwordMap = ReaderApiUtils.collectPasswords(AppSettings.getCredentials());
            }

            String retrievedPassword = "";
            if (Application.getDeviceRepository().isDeviceCredentialExist(ip)) {
                retrievedPassword = Application.getDeviceRepository().getDevicePassword(ip);
            }

            if (!ReaderApiUtils.isEmptyValue(retrievedPassword)) {
                // Attempt to authenticate using the retrieved password
                serialNumber = fetchSerialNumberWithAuth(ip, "root", retrievedPassword);
                if (!ReaderApiUtils.isEmptyValue(serialNumber) && !serialNumber.equals("RESPONSE_CODE_401")) {
                    if (!ReaderApiUtils.isEmptyValue(settingsPassword) && ReaderApiUtils.isValidIpPasswordJson(settingsPassword)) {
                        passwordMap = ReaderApiUtils.collectPasswords(settingsPassword);
                    }
                    return serialNumber;
                }
            }

            // If authentication failed, store this IP with a placeholder password
            AppLogger.logWarn("Reader " + ip + " refused every known password; set its password in Credentials");
            passwordMap.put(ip, "<please enter your password>");
            AppSettings.setCredentials(ReaderApiUtils.passwordMapToJson(passwordMap));

        } catch (Exception e) {
            AppLogger.logError("Error in checkPasswordFromDbAndSettings : " + e.getMessage());
        }
        return null;
    }

    /**
     * Sends a GET to /api/v1/system with 5-second connect and read timeouts and no Authorization
     * header. It returns the serial on 200 with a non-empty serialNumber, and the 401 marker on
     * 401. Any other status, an empty body, a timeout or an I/O error returns null without
     * logging.
     */
    public static String fetchSerialNumberUnauthenticated(String ip, String username) {
        try {
            // Set up the URL and HTTP connection
            URL url = new URL("https://*HOSTNAME*/api/v1/system".replace("*HOSTNAME*", ip));
            HttpURLConnection connection = ReaderApiUtils.openReaderConnection(url);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            int responseCode = connection.getResponseCode();

            // If the response is 200, check for the serial number
            if (responseCode == ImpinjConnectorConstants.HTTP_OK) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }

                    if (!ReaderApiUtils.isEmptyValue(response.toString())) {
                        JSONObject systemDetails = new JSONObject(response.toString());
                        // optString returns an empty string when the key is absent, so a body
                        // without serialNumber ends in null.
                        String serialNumber = systemDetails.optString("serialNumber");

                        // Return the serial number if it's not empty
                        if (!ReaderApiUtils.isEmptyValue(serialNumber)) {
                            return serialNumber;
                        }
                    }
                }
            }else if (responseCode == 401) {
                // A 401 response indicates that authentication is needed
                return "RESPONSE_CODE_401";
            }
        } catch (SocketTimeoutException e) {
            // Ignore logging
        } catch (IOException e) {
            // Ignore logging
        }
        return null;
    }

    /**
     * Works like the unauthenticated request, but adds a Basic Authorization header built from
     * base64 of "username:password". It returns the same three kinds of result: a serial, the 401
     * marker, or null.
     */
    public static String fetchSerialNumberWithAuth(String ip, String username, String password) {
        try {
            // Set up the URL and HTTP connection
            URL url = new URL("https://*HOSTNAME*/api/v1/system".replace("*HOSTNAME*", ip));
            HttpURLConnection connection = ReaderApiUtils.openReaderConnection(url);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            // Set Basic Authentication headers
            String credentials = username + ":" + password;
            String encodedCredentials = ReaderApiUtils.base64Encode(credentials);
            connection.setRequestProperty("Authorization", "Basic " + encodedCredentials);

            // Get the response code and handle the response
            int responseCode = connection.getResponseCode();
            if (responseCode == ImpinjConnectorConstants.HTTP_OK) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }

                    if (!ReaderApiUtils.isEmptyValue(response.toString())) {
                        JSONObject systemDetails = new JSONObject(response.toString());
                        String serialNumber = systemDetails.optString("serialNumber");

                        // Return the serial number if it's not empty
                        if (!ReaderApiUtils.isEmptyValue(serialNumber)) {
                            return serialNumber;
                        }
                    }
                }
            }else if (responseCode == 401) {
                // A 401 response indicates that authentication is needed
                return "RESPONSE_CODE_401";
            }
        } catch (SocketTimeoutException e) {
            // Ignore logging
        } catch (IOException e) {
            // Ignore logging
        }
        return null;
    }


    // Function to get local IP address
    public static List<String> getLocalIpAddresses() {
        List<String> ipAddresses = new ArrayList<>();
        if (!ReaderApiUtils.isEmptyValue(AppSettings.getHostIp())) {
            ipAddresses.add(AppSettings.getHostIp());
            return ipAddresses;
        }

        try {
            // Iterate through network interfaces
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();

                // Filter out loopback and inactive interfaces
                if (!networkInterface.isLoopback() && networkInterface.isUp()) {
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();

                    // Iterate through the IP addresses associated with the interface
                    while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();

                        // Check if the address is an IPv4 address
                        if (address instanceof Inet4Address) {
                            ipAddresses.add(address.getHostAddress());
                        }
                    }
                }
            }
        } catch (SocketException e) {
            AppLogger.logError("Error in getIpAddress: ", e);
        }
        return ipAddresses;
    }

    /**
     * Probes each known host one after another with isFirstRequest false, so each one can take the
     * 2-second reachability wait plus the HTTP timeouts. It returns the combined-id keys whose
     * host gave no serial. Each probe can also change stored credentials, the credentials setting
     * and authRequiredByIp.
     */
    public static List<String> getDisconnectedReaders() {
        List<String> disconnectedReaders = new ArrayList<>();

        for (Map.Entry<String, String> entry : Application.hostNames.entrySet()) {
            String host = entry.getValue();
            String key = entry.getKey();
            String serialNumber = fetchSerialNumber(host, false);
            if(ReaderApiUtils.isEmptyValue(serialNumber)) {
                disconnectedReaders.add(key);
            }
        }

        return disconnectedReaders;
    }

    /**
     * Decoded once during class initialization. getSettingValue only returns this cached value.
     */
    private static final String decodedValue = ReaderApiUtils.decode(Constants.getSettingKey());

    public static String getSettingValue() {
        return decodedValue;
    }

    /**
     * fetchSerialNumber sets this to true after an unauthenticated 401 and to false after an
     * unauthenticated success. It is a concurrent map because discovery probes write to it from
     * pool threads.
     */
    public static Map<String,Boolean> authRequiredByIp = new ConcurrentHashMap<>();

    public static String hostKey;

}
