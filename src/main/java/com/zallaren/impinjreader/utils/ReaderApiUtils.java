/*
 * The connector's shared logic: value checks, the combined thing/customer id, the Credentials JSON
 * (reader IP -> password) kept in the store, the gateway check against the console, the reader's
 * REST API (HTTPS, Basic auth as root with the password stored for its IP), the thing data
 * published to the console, and the list of deleted devices kept in the settings.
 */
package com.zallaren.impinjreader.utils;

import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.zallaren.impinjreader.app.Application;
import com.zallaren.impinjreader.config.AppSettings;
import com.zallaren.impinjreader.database.DeviceStore;
import com.zallaren.impinjreader.logging.AppLogger;
import com.zallaren.impinjreader.model.ReaderInfo;
import com.zallaren.impinjreader.mqtt.MqttConnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.zallaren.impinjreader.utils.ImpinjConnectorConstants.*;

public class ReaderApiUtils {

    private static final String IPV4_PATTERN = "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    public static boolean isEmptyValue(String value) {
        // Strings made only of whitespace count as empty, so "  " gives true, just like null.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static String buildCombinedId(String thingId, String customerId) {
        // Joins the two ids with FIELD_SEPARATOR; extractThingId takes them apart again.
        return thingId + FIELD_SEPARATOR + customerId;
    }

    public static String extractThingId(String combinedId) {
        // Keeps everything before the first FIELD_SEPARATOR. If the separator is absent, indexOf
        // gives -1 and substring throws StringIndexOutOfBoundsException. If thingId itself
        // contains the separator, the split happens inside it.
        return combinedId.substring(0, combinedId.indexOf(FIELD_SEPARATOR));
    }

    public static String base64Encode(String text) {
        // Encodes the UTF-8 bytes as standard Base64. send uses this to build the Basic auth value
        // "root:password".
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Hidden values are not decoded in this source; the value is handed back as it is. */
    public static String decode(String encoded) {
        return encoded;
    }

    /** Hidden values are not decoded in this source; the key is handed back as it is. */
    public static String transformKey(String key) {
        return key;
    }

    public static String normalizePropertyName(String name) {
        // Removes every run of whitespace, anywhere in the name: "Firmware Version" becomes
        // "FirmwareVersion".
        return name.replaceAll("\\s+", "");
    }

    public static String getDeviceTime() {
        // Formats the connector host's own clock, not the reader's. A new SimpleDateFormat is made
        // for each call because instances of that class cannot be shared between threads.
        return new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date());
    }

    /** A message is processed only when it is a JSON object. */
    public static boolean validateMessage(String message) {
        try {
            // The object is built only as a test. A JSON array, plain text or null throws, so the
            // method logs and gives false.
            new JSONObject(message);
            return true;
        } catch (Exception e) {
            AppLogger.logInfo("Message is not a JSON object: " + message);
            return false;
        }
    }

    // Credentials: a JSON object mapping each reader IP to its password

    public static boolean isValidIpPasswordJson(String json) {
        try {
            JSONObject credentials = new JSONObject(json);
            for (String ip : credentials.keySet()) {
                if (!ip.matches(IPV4_PATTERN) || !(credentials.get(ip) instanceof String)) {
                    return false;
                }
            }
            // An empty object {} is rejected even though no entry failed. Malformed JSON lands in
            // the catch and also gives false.
            return !credentials.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** Stores each IP's password and returns the map of them. */
    public static Map<String, String> collectPasswords(String json) {
        Map<String, String> passwords = new HashMap<>();
        // No validation is done here. Text that is not a JSON object throws from this constructor,
        // and a value that is not a string throws from getString, so callers check with
        // isValidIpPasswordJson first.
        JSONObject credentials = new JSONObject(json);
        DeviceStore store = Application.getDeviceRepository();
        for (String ip : credentials.keySet()) {
            String password = credentials.getString(ip);
            passwords.put(ip, password);
            // Each IP is inserted or updated, so repeating an IP replaces its stored password
            // rather than adding a second row.
            if (store.isDeviceCredentialExist(ip)) {
                store.updateDeviceCredentialPassword(ip, password);
            } else {
                store.addDeviceCredentials(ip, password);
            }
        }
        return passwords;
    }

    public static String passwordMapToJson(Map<String, String> passwords) {
        // Turns the map back into the same IP-to-password JSON shape that collectPasswords reads.
        return new JSONObject(passwords).toString();
    }

    // Gateway and console

    public static void syncGatewayPassword() {
        String customerId = AppSettings.getAccountId();
        String password = AppSettings.getGatewayPassword();
        DeviceStore store = Application.getDeviceRepository();
        // Inserts or updates the single row for the account id from the settings, with the gateway
        // password from the settings.
        if (store.isCustomerExist(customerId)) {
            store.updateGatewayPassword(customerId, password);
        } else {
            store.addCustomerDetails(customerId, password);
        }
    }

    /**
     * Asks the console at serverPath whether the gateway password is valid, then takes the MQTT
     * broker's address from it.
     */
    public static boolean validateGatewayDetails(String customerId, String gatewayPassword, String serverPath) {
        try {
            JSONObject request = new JSONObject().put(CUSTOMER_ID_KEY, customerId).put(GATEWAY_PASSWORD_KEY, gatewayPassword);
            String url = "https://" + serverPath + new URL(DEVICE_SERVICES_URL).getPath();
            // host is null, so this goes out on a plain connection with no reader credentials. A
            // non-2xx status or an I/O failure shows up here as null.
            String answer = send("POST", url, null, request.toString().getBytes(StandardCharsets.UTF_8));
            if (answer == null) {
                AppLogger.logError("Gateway validation: no answer from " + url);
                return false;
            }
            answer = answer.trim();
            // A refusal reaches this point as a 2xx answer whose trimmed body is one of these
            // three messages. Any other body counts as acceptance.
            if (answer.equals(INVALID_PASSWORD_MESSAGE) || answer.equals(GATEWAY_DISABLED_MESSAGE)
                    || answer.equals(INVALID_REQUEST_MESSAGE)) {
                AppLogger.logError("Gateway validation refused: " + answer);
                return false;
            }
            // The console's host replaces the *DOMAIN* placeholder, and the answer body is the
            // broker URL itself.
            String brokerUrl = send("GET", BROKER_URL_ENDPOINT.replace("*DOMAIN*", serverPath), null, null);
            if (isEmptyValue(brokerUrl)) {
                AppLogger.logError("Gateway validation: the console gave no broker URL");
                return false;
            }
            // The shared static is written only when both requests succeed. A failed validation
            // leaves the previous broker URL in place.
            Application.brokerUrl = brokerUrl.trim();
            AppLogger.logInfo("Gateway validated, broker " + Application.brokerUrl);
            return true;
        } catch (Exception e) {
            AppLogger.logError("Error in validateGatewayDetails ", e);
        }
        return false;
    }

    public static void publishThingData(String thingId, ReaderInfo model) {
        try {
            String customerId = model.getCustomerId();
            DeviceStore store = Application.getDeviceRepository();
            String deviceName = store.getDeviceName(thingId, customerId);
            // The name is chosen in this order: the name already in the store, then the model name
            // plus the thing id, then the thing id alone. For example, model "R700" and thing "X1"
            // give "R700 X1".
            if (isEmptyValue(deviceName)) {
                deviceName = isEmptyValue(model.getModelName()) ? thingId : model.getModelName() + " " + thingId;
            }
            model.setDeviceName(deviceName);

            JSONObject properties = new JSONObject();
            properties.put(SERIAL_NUMBER_KEY, thingId);
            properties.put(INTERFACE_TYPE_KEY, model.getInterfaceType());
            properties.put(FIRMWARE_VERSION_KEY, model.getFirmwareVersion());
            properties.put(HOSTNAME_KEY, model.getHostname());
            properties.put(IP_ADDRESS_KEY, model.getIpAddress());
            properties.put(MAC_ADDRESS_KEY, model.getMacAddress());
            properties.put(TEMPERATURE_CELSIUS_KEY, model.getTemperature());
            properties.put(GPI_COUNT_KEY, model.getGpiCount());
            properties.put(GPO_COUNT_KEY, model.getGpoCount());
            properties.put(ANTENNA_HUB_STATUS_KEY, model.getAntennaHubStatus());
            // This timestamp is the connector's clock when the data was built, not the reader's
            // own time.
            properties.put(DEVICE_DATE_TIME_KEY, getDeviceTime());

            JSONObject data = new JSONObject().put(THING_ID_KEY, thingId).put(CUSTOMER_ID_KEY, customerId)
                    .put(DEVICE_NAME_KEY, deviceName).put(PROPERTIES_KEY, properties);
            // The store write comes before the publish. If it throws, nothing is sent, and the
            // catch only logs the error.
            store.addDevice(thingId, customerId, deviceName, data.toString(), null);

            // The message carries UPDATE_TOPIC_KEY under SUB_TOPIC, with the full thing record
            // under DATA_KEY.
            JSONObject payload = new JSONObject().put(SUB_TOPIC, UPDATE_TOPIC_KEY).put(DATA_KEY, data);
            MqttConnector.publish(thingId, payload.toString(), customerId);
        } catch (Exception e) {
            AppLogger.logError("Error in publishThingData ", e);
        }
    }

    public static void removeThingFromCache(String combinedId) {
        Application.readerThings.remove(combinedId);
        Application.hostNames.remove(combinedId);
        // The client is taken out of the shared map first and then handed to disconnect. When no
        // client was registered under combinedId, disconnect receives null.
        Mqtt5Client client = MqttConnector.clients.remove(combinedId);
        MqttConnector.disconnect(combinedId, client);
    }

    // Deleted devices: a comma-separated list of thing ids in the DeletedDevices setting

    public static void markDeviceDeleted(String thingId) {
        // Adding an id twice leaves the list unchanged. Starting from "a,b", marking "c" gives
        // "a,b,c", marking "b" changes nothing, and an empty setting becomes just "c".
        if (!isDeviceMarkedForDeletion(thingId)) {
            String deleted = AppSettings.getDeletedDevices();
            AppSettings.setString("DeletedDevices", isEmptyValue(deleted) ? thingId : deleted + "," + thingId);
        }
    }

    public static boolean isDeviceMarkedForDeletion(String thingId) {
        // Splits on commas and any whitespace around them, then matches whole entries: "a , b"
        // holds a and b, and "ab" does not match "a".
        return Arrays.asList(AppSettings.getDeletedDevices().split("\\s*,\\s*")).contains(thingId);
    }

    // Reader REST API

    /** Readers answer on their own self-signed certificates; only connections to them skip the checks. */
    private static SSLContext readerContext;

    public static void disableSslValidation() {
        try {
            TrustManager[] trustAll = {new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }};
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustAll, new SecureRandom());
            // readerContext is set only after init succeeds. If setup throws, it stays null and
            // openReaderConnection leaves connections as they are.
            readerContext = context;
        } catch (Exception e) {
            AppLogger.logError("Error in disableSslValidation ", e);
        }
    }

    /** Opens a connection to a reader; once disableSslValidation has run, it skips the certificate and host checks. */
    public static HttpURLConnection openReaderConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The stored context is applied only to HTTPS connections. Plain HTTP connections are
        // returned exactly as opened.
        if (readerContext != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(readerContext.getSocketFactory());
            ((HttpsURLConnection) connection).setHostnameVerifier((hostname, session) -> true);
        }
        return connection;
    }

    /** Returns the reader's RFID interface ("llrp" or "rest"), or "" when it cannot be read. */
    public static String getInterfaceType(String url, String host) {
        JSONObject answer = getJson(url, host);
        // A failed request and a missing field both give "", which fetchReaderSystemDetails then
        // labels as not LLRP.
        return answer == null ? "" : answer.optString(RFID_INTERFACE_FIELD, "");
    }

    public static void fetchModelNumber(ReaderInfo model, String host) {
        JSONObject system = getJson(SYSTEM_ENDPOINT.replace("*HOSTNAME*", host), host);
        if (system != null) {
            String productModel = system.optString(PRODUCT_MODEL_FIELD);
            model.setModelName(productModel);
            // Only the digits of the product model are kept, so "R700" gives 700. A model with no
            // digits leaves the model number as it was.
            String digits = productModel.replaceAll("\\D", "");
            if (!digits.isEmpty()) {
                model.setModelNumber(Integer.parseInt(digits));
            }
        }
    }

    public static void fetchFirmwareVersion(ReaderInfo model, String url, String host) {
        JSONObject image = getJson(url, host);
        if (image != null) {
            model.setFirmwareVersion(image.optString(PRIMARY_FIRMWARE_FIELD));
        }
    }

    public static void fetchTemperature(ReaderInfo model, String url, String host) {
        JSONObject temperature = getJson(url, host);
        if (temperature != null) {
            // optInt gives 0 when the field is missing or not numeric, and the value is then
            // narrowed to a short.
            model.setTemperature((short) temperature.optInt(SYSTEM_TEMPERATURE_FIELD));
        }
    }

    public static void fetchGpoCount(ReaderInfo model, String url, String host) {
        JSONObject gpos = getJson(url, host);
        if (gpos != null) {
            // The count is the length of the configurations array, or 0 when the field is absent.
            // A failed request leaves the count unchanged.
            model.setGpoCount(gpos.optJSONArray(GPO_CONFIGURATIONS_FIELD, new JSONArray()).length());
        }
    }

    public static void fetchGpiCount(ReaderInfo model, String url, String host) {
        JSONObject gpis = getJson(url, host);
        if (gpis != null) {
            model.setGpiCount(gpis.optJSONArray(GPI_CONFIGURATIONS_FIELD, new JSONArray()).length());
        }
    }

    public static void fetchReaderSystemDetails(ReaderInfo model, String host) {
        JSONObject hostname = getJson(HOSTNAME_ENDPOINT.replace("*HOSTNAME*", host), host);
        if (hostname != null) {
            model.setHostname(hostname.optString(HOSTNAME_FIELD));
        }
        String interfaceType = getInterfaceType(RFID_INTERFACE_ENDPOINT.replace("*HOSTNAME*", host), host);
        // Any value other than LLRP_MODE, compared without regard to case, gets the IoT device
        // label. That includes the "" returned when the request fails.
        model.setInterfaceType(interfaceType.equalsIgnoreCase(LLRP_MODE) ? LLRP_INTERFACE_LABEL : IOT_DEVICE_INTERFACE_LABEL);
        JSONObject time = getJson(SYSTEM_TIME_ENDPOINT.replace("*HOSTNAME*", host), host);
        if (time != null) {
            model.setDeviceTime(time.optString(SYSTEM_TIME_FIELD));
            model.setDeviceUpTime(time.optString(UP_TIME_FIELD));
        }
        JSONObject power = getJson(POWER_ENDPOINT.replace("*HOSTNAME*", host), host);
        if (power != null) {
            model.setPowerSource(power.optString(POWER_SOURCE_FIELD));
            model.setPowerAllocated(power.optString(ALLOCATED_POWER_FIELD));
        }
        JSONObject hub = getJson(ANTENNA_HUB_STATUS_ENDPOINT.replace("*HOSTNAME*", host), host);
        if (hub != null) {
            // The flag is true only for "enabled" in any case. Any other status, or a missing one,
            // gives false; a failed request leaves the flag untouched.
            model.setAntennaHubStatus("enabled".equalsIgnoreCase(hub.optString(STATUS_FIELD)));
        }
        String interfaces = send("GET", NETWORK_INTERFACES_ENDPOINT.replace("*HOSTNAME*", host), host, null);
        if (!isEmptyValue(interfaces)) {
            // The answer must be a JSON array of objects. Anything else throws an exception that
            // is not caught here and reaches the caller.
            for (Object item : new JSONArray(interfaces)) {
                JSONObject networkInterface = (JSONObject) item;
                for (Object address : networkInterface.optJSONArray(NETWORK_ADDRESS_FIELD, new JSONArray())) {
                    JSONObject networkAddress = (JSONObject) address;
                    // The first address whose protocol equals IPV4_FIELD wins. Its address and the
                    // MAC of the interface holding it are stored, and the method returns. With no
                    // IPv4 address, both fields stay unchanged.
                    if (IPV4_FIELD.equals(networkAddress.optString(PROTOCOL_FIELD))) {
                        model.setIpAddress(networkAddress.optString(ADDRESS_FIELD));
                        model.setMacAddress(networkInterface.optString(HARDWARE_ADDRESS_FIELD));
                        return;
                    }
                }
            }
        }
    }

    public static boolean updateHostName(String hostname, String host) {
        JSONObject body = new JSONObject().put(HOSTNAME_FIELD, hostname);
        // Success means send returned a body, so any 2xx status counts. The answer's content is
        // not checked.
        return send("PUT", HOSTNAME_ENDPOINT.replace("*HOSTNAME*", host), host, body.toString().getBytes(StandardCharsets.UTF_8)) != null;
    }

    public static boolean updateAntennaHubStatus(Boolean enabled, String host) {
        // enabled is unboxed here, so passing null throws NullPointerException before any request
        // is sent.
        JSONObject body = new JSONObject().put(STATUS_FIELD, enabled ? "enabled" : "disabled");
        return send("PUT", ANTENNA_HUB_ENDPOINT.replace("*HOSTNAME*", host), host, body.toString().getBytes(StandardCharsets.UTF_8)) != null;
    }

    public static boolean rebootReader(String url, String host) {
        // The empty array is not null, so send still sets output mode and a Content-Type, and the
        // POST carries a zero-length body.
        return send("POST", url, host, new byte[0]) != null;
    }

    /** Downloads the certificate at fileUrl and posts it to the reader. */
    public static boolean uploadCertificate(String url, String fileUrl, String host) {
        byte[] file = download(fileUrl);
        // If the download fails, && stops here and the reader is never contacted.
        return file != null && send("POST", url, host, file, "application/octet-stream") != null;
    }

    /** Downloads the firmware image at fileUrl and posts it to the reader. */
    public static boolean uploadFirmware(String url, String fileUrl, String host) {
        byte[] file = download(fileUrl);
        return file != null && send("POST", url, host, file, "application/octet-stream") != null;
    }

    private static JSONObject getJson(String url, String host) {
        String answer = send("GET", url, host, null);
        try {
            // An empty or blank answer gives null without a log line, since send has already
            // logged any failure. A body that is not a JSON object logs its text.
            return isEmptyValue(answer) ? null : new JSONObject(answer);
        } catch (Exception e) {
            AppLogger.logError("Unexpected answer from " + url + ": " + answer);
            return null;
        }
    }

    private static byte[] download(String fileUrl) {
        try {
            // The file comes from a plain connection, with no reader credentials and no reader TLS
            // context. It uses the same 5 s connect and 60 s read limits as send.
            HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(60000);
            // Only exactly HTTP_OK is accepted here, while send accepts any 2xx status.
            if (connection.getResponseCode() == HTTP_OK) {
                try (InputStream in = connection.getInputStream()) {
                    return in.readAllBytes();
                }
            }
            AppLogger.logError("Download of " + fileUrl + " answered " + connection.getResponseCode());
        } catch (Exception e) {
            AppLogger.logError("Error downloading " + fileUrl, e);
        }
        return null;
    }

    /**
     * Sends one request and returns the answer's body, or null when it fails or is not a 2xx. When
     * host is given, the request goes to that reader: it carries Basic auth as root with the
     * password stored for host, through openReaderConnection.
     */
    private static String send(String method, String url, String host, byte[] body) {
        return send(method, url, host, body, "application/json");
    }

    private static String send(String method, String url, String host, byte[] body, String contentType) {
        try {
            // Whether host is given decides everything reader-specific: the connection set up
            // through openReaderConnection and the Authorization header.
            HttpURLConnection connection = host == null ? (HttpURLConnection) new URL(url).openConnection()
                    : openReaderConnection(new URL(url));
            connection.setRequestMethod(method);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(60000);
            if (host != null) {
                // The host string is the lookup key for the credentials table, so it must be the
                // same IP text under which collectPasswords stored the password.
                String password = Application.getDeviceRepository().getDevicePassword(host);
                connection.setRequestProperty("Authorization", "Basic " + base64Encode(ROOT_USER + ":" + password));
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the status class. 200 and 204 give 2 and pass; 301 gives
            // 3 and 404 gives 4, and those are rejected.
            if (code / 100 != 2) {
                AppLogger.logError(method + " " + url + " answered " + code);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                // The whole body is read into memory and decoded as UTF-8.
                in.transferTo(answer);
                return answer.toString(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any exception, including a connect or read timeout, is logged with its message only,
            // without a stack trace, and turns into null.
            AppLogger.logError(method + " " + url + " failed: " + e);
            return null;
        }
    }
}
