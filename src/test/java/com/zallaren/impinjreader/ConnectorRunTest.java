/*
 * Runs Application.main on a daemon thread against a local MQTT broker, a console object and three
 * reader objects, then checks the whole flow in a fixed order. The tests share every static field,
 * the console's list of messages received on DEVICETOCONNECTOR and Application's static maps, so
 * each test relies on what earlier ones left behind: the fourth drops the REST reader's host, the
 * fifth stops the LLRP reader, the sixth deletes the REST thing and the seventh edits the
 * console's settings. Commands go out through the console on CONNECTORTODEVICE/<thing>/1, and
 * replies are found by subTopic plus a piece of text unique to each reply.
 */
package com.zallaren.impinjreader;

import static com.zallaren.impinjreader.ConnectorRig.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zallaren.impinjreader.app.Application;
import com.zallaren.impinjreader.config.AppSettings;
import com.zallaren.impinjreader.database.DeviceStore;
import com.zallaren.impinjreader.mqtt.MqttConnector;
import com.zallaren.impinjreader.utils.ReaderApiUtils;
import com.zallaren.impinjreader.utils.ReaderDiscovery;
import standins.ConsoleStandIn;
import standins.ReaderStandIn;

import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The connector as a user runs it, with its settings: the console stand-in, a broker, and three
 * reader stand-ins (LLRP, REST, and one whose password in the settings is wrong).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectorRunTest {

    /**
     * Combined ids of serial and customer "1", the keys the tests look up in
     * Application.hostNames, Application.readerThings and MqttConnector.clients.
     */
    static final String LLRP_KEY = ReaderApiUtils.buildCombinedId("TEST21", "1");
    static final String REST_KEY = ReaderApiUtils.buildCombinedId("TEST22", "1");
    /**
     * Shared by all the ordered tests: set once in start and released in stop.
     */
    static Process broker;
    static Properties consoleSettings = new Properties();
    static ConsoleStandIn console;
    static ReaderStandIn llrpReader, restReader, lockedReader;
    static DeviceStore store;

    @BeforeAll
    static void start() throws Exception {
        startWithoutSettings();
        store = Application.getDeviceRepository();
        // Separate ports for the broker and for the console's HTTPS server.
        int brokerPort = freePort();
        int consolePort = freePort();
        broker = startBroker(brokerPort);
        // customerId "1" and gatewayPassword "gw-pass" must match AccountID and GatewayPassword in
        // the settings written below, or the console's validate answers INVALID REQUEST or INVALID
        // PASSWORD instead of VALID; brokerHost is the whole answer to /mqttgateway/brokerurl.
        consoleSettings.putAll(java.util.Map.of("address", "127.0.0.1", "port", "" + consolePort, "customerId", "1",
                "gatewayPassword", "gw-pass", "brokerHost", "127.0.0.1", "brokerPort", "" + brokerPort,
                "files", STUBS.resolve("files").toString()));
        // The console keeps this Properties object itself, not a copy, so the seventh test changes
        // the console's answers by editing consoleSettings.
        console = ConsoleStandIn.start(consoleSettings);
        llrpReader = ReaderStandIn.start("127.0.0.21", 443, "pw-21", "TEST21", "llrp");
        restReader = ReaderStandIn.start("127.0.0.22", 443, "pw-22", "TEST22", "rest");
        lockedReader = ReaderStandIn.start("127.0.0.23", 443, "pw-23", "TEST23", "rest");
        // host_ip is the one address the third test expects back as local; Credentials maps each
        // reader address to the password the connector is given for it.
        writeSettings("ServerPath=127.0.0.1:" + consolePort, "AccountID=1", "GatewayPassword=gw-pass",
                "host_ip=127.0.0.21", "thread_pool_discovery=32",
                "Credentials={\"127.0.0.21\":\"pw-21\",\"127.0.0.22\":\"pw-22\",\"127.0.0.23\":\"wrong\"}");
        // The console's broker answer carries only the host, so the port is set on Application
        // before main starts.
        Application.brokerPort = brokerPort;
        // Daemon, so the JVM can exit even if Application.main never returns; stop also clears
        // Application.keepRunning.
        Thread connector = new Thread(() -> Application.main(new String[0]));
        connector.setDaemon(true);
        connector.start();
        // Blocks until both reachable readers have reported an update, so the first three tests
        // can read results directly; nothing waits for TEST23 because it is expected to send none.
        awaitMessage("update", "TEST21");
        awaitMessage("update", "TEST22");
    }

    @AfterAll
    static void stop() throws Exception {
        // llrpReader is left out because the fifth test already stopped it.
        Application.keepRunning = false;
        restReader.stop();
        lockedReader.stop();
        console.stop();
        broker.destroy();
    }

    /**
     * Waits for a match, then searches again and returns the first matching message ever received,
     * not the newest one.
     */
    static JSONObject awaitMessage(String subTopic, String text) throws Exception {
        waitFor(subTopic + " " + text, () -> find(subTopic, text) != null);
        return find(subTopic, text);
    }

    /**
     * Every received payload is parsed as JSON and needs a string subTopic, or getString throws;
     * text is matched against the whole serialized message, so callers pass text found only in the
     * reply they want, such as "dock-door" against "\"Hostname\":\"\"" in the fourth test.
     */
    static JSONObject find(String subTopic, String text) {
        return console.getReceived().stream().map(JSONObject::new)
                .filter(m -> m.getString("subTopic").equals(subTopic) && m.toString().contains(text))
                .findFirst().orElse(null);
    }

    /**
     * data is pasted in as raw JSON text, not quoted, and the topic ends in customer "1"; with
     * answer null the command is only published and the caller must wait on its effect itself, as
     * the fourth test does for secretPassword and registrationFailed.
     */
    static JSONObject command(String thingId, String subTopic, String data, String answer, String text) throws Exception {
        console.publish("CONNECTORTODEVICE/" + thingId + "/1", "{\"subTopic\":\"" + subTopic + "\",\"data\":" + data + "}");
        return answer == null ? null : awaitMessage(answer, text).getJSONObject("data");
    }

    @Test
    @Order(1)
    void gatewayIsValidatedAndTheBrokerComesFromTheConsole() {
        assertEquals("127.0.0.1", Application.brokerUrl);
        assertEquals("gw-pass", store.getGatewayPassword("1"));
    }

    @Test
    @Order(2)
    void credentialWatcherStoresEachReaderPassword() throws Exception {
        // The password comes from the Credentials setting; the log check fails if any decrypted
        // log line contains it or the gateway password.
        assertEquals("pw-22", store.getDevicePassword("127.0.0.22"));
        assertTrue(decryptedLog().stream().noneMatch(line -> line.contains("gw-pass") || line.contains("pw-22")));
    }

    @Test
    @Order(3)
    void discoveryRegistersTheReadersItCanReachOnly() throws Exception {
        // Only host_ip is expected, although the readers listen on other loopback addresses too.
        assertEquals(List.of("127.0.0.21"), ReaderDiscovery.getLocalIpAddresses());
        JSONObject llrp = find("update", "TEST21").getJSONObject("data").getJSONObject("properties");
        assertEquals("LLRP Interface", llrp.getString("Interface Type"));
        // 41 is the LLRP reader's systemTemperature; the 3 GPOs below match the three entries in
        // the REST reader's gpoConfigurations.
        assertEquals(41, llrp.getInt("Temperature (celsius)"));
        JSONObject rest = find("update", "TEST22").getJSONObject("data").getJSONObject("properties");
        assertEquals("IoT Device Interface", rest.getString("Interface Type"));
        // reader-TEST22 is the reader's starting hostname, built from its serial.
        assertEquals("reader-TEST22", rest.getString("Hostname"));
        assertEquals(3, rest.getInt("GPO Count"));
        assertTrue(store.isDeviceExist("TEST22", "1"));

        // The reader with the wrong password must leave no update and no host entry, its
        // Credentials value must be replaced by the placeholder, and the reason must be logged.
        assertNull(find("update", "TEST23"));
        assertFalse(Application.hostNames.containsKey(ReaderApiUtils.buildCombinedId("TEST23", "1")));
        assertEquals("<please enter your password>", new JSONObject(AppSettings.getCredentials()).getString("127.0.0.23"));
        waitForLogLine("the reason in the log", line -> line.contains("Reader 127.0.0.23 refused every known password"));
        assertEquals("llrp", ReaderApiUtils.getInterfaceType("https://127.0.0.21/api/v1/system/rfid/interface", "127.0.0.21"));
        // Refused with 401, getInterfaceType gives the empty string, while the LLRP reader's
        // interface reads back as llrp.
        assertEquals("", ReaderApiUtils.getInterfaceType("https://127.0.0.23/api/v1/system/rfid/interface", "127.0.0.23"));
    }

    @Test
    @Order(4)
    void consoleCommandsChangeTheReadersAndTheStore() throws Exception {
        // The console serves files under this path from its files folder, matched by file name
        // only.
        String files = "https://127.0.0.1:" + consoleSettings.getProperty("port") + "/files/";
        // AntennaHubstatus "true" must reach the reader as antenna-hub status "enabled".
        assertTrue(command("TEST22", "propertyJob", "{\"propertyPayload\":{\"Hostname\":\"dock-door\",\"AntennaHubstatus\":\"true\"}}",
                "propertyJobResponse", "dock-door").getBoolean("isSuccess"));
        assertEquals("dock-door", restReader.get("/system/hostname").getString("hostname"));
        assertEquals("enabled", restReader.get("/system/antenna-hub").getString("status"));
        // An empty hostname must be refused and leave the hostname set just before.
        assertFalse(command("TEST22", "propertyJob", "{\"propertyPayload\":{\"Hostname\":\"\"}}",
                "propertyJobResponse", "\"Hostname\":\"\"").getBoolean("isSuccess"));
        assertEquals("dock-door", restReader.get("/system/hostname").getString("hostname"));

        assertTrue(command("TEST22", "actionJob", "{\"actionPayload\":{\"actionName\":\"Reboot\",\"inputs\":{}}}",
                "actionJobResponse", "Reboot").getBoolean("isSuccess"));
        // The reader counts reboots in its /status answer; an unknown action name must fail.
        assertEquals(1, restReader.get("/status").getInt("reboots"));
        assertFalse(command("TEST22", "actionJob", "{\"actionPayload\":{\"actionName\":\"Self Destruct\",\"inputs\":{}}}",
                "actionJobResponse", "Self Destruct").getBoolean("isSuccess"));
        // The certificate goes to the LLRP reader, which also serves the REST API; its certificate
        // list then holds one entry.
        assertTrue(command("TEST21", "actionJob", "{\"actionPayload\":{\"actionName\":\"InstallCertificate\",\"inputs\":{\"Url\":\""
                + files + "reader-ca.pem\"}}}", "actionJobResponse", "reader-ca").getBoolean("isSuccess"));
        assertEquals(1, llrpReader.getCertificates().length());
        // The reader takes the first line of the uploaded body as its new primary firmware, which
        // the update reply below must report as 8.1.0.
        assertTrue(command("TEST21", "actionJob", "{\"actionPayload\":{\"actionName\":\"FirmwareUpdate\",\"inputs\":{\"Url\":\""
                + files + "firmware-8.1.0.upgx\"}}}", "actionJobResponse", "firmware").getBoolean("isSuccess"));

        JSONObject update = command("TEST21", "update", "{\"jobDetails\":\"job-1\"}", "updateResponse", "job-1");
        assertTrue(update.getBoolean("isSuccess"));
        assertEquals("8.1.0", update.getJSONObject("properties").getString("Firmware Version"));
        // 4 is the antennaCount the LLRP reader always reports.
        assertEquals(4, update.getJSONObject("properties").getInt("Antenna Count"));

        // The name is sent with spaces around it and must be kept trimmed.
        command("TEST22", "nameChange", "{\"thingId\":\"TEST22\",\"nameChangeJobPayload\":{\"deviceName\":\" Dock door \"}}",
                "nameChangeResponse", "Dock door");
        assertEquals("Dock door", Application.readerThings.get(REST_KEY).getDeviceName());

        // secretPassword and registrationFailed send no reply, so the test waits on their effects:
        // the trimmed password in things_table, then the REST host leaving hostNames.
        command("TEST22", "secretPassword", "{\"thingId\":\"TEST22\",\"secretPassword\":\" s3cret \"}", null, null);
        waitFor("the secret password", () -> "s3cret".equals(secretPassword("TEST22")));

        command("TEST22", "registrationFailed", "{\"thingId\":\"TEST22\",\"reason\":\"licence count\"}", null, null);
        waitFor("the host to be dropped", () -> !Application.hostNames.containsKey(REST_KEY));
    }

    /**
     * Reads the stored secret password for the thing under customer "1"; a missing row or a failed
     * query gives null, so the waiting condition stays false.
     */
    static String secretPassword(String thingId) {
        try {
            ResultSet row = Application.getPersistenceManager().executeQuery(
                    "SELECT secretPassword FROM things_table WHERE thingID = ? AND customerId = ?", new Object[] {thingId, "1"});
            return row.next() ? row.getString(1) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    @Order(5)
    void aStoppedReaderIsAnnouncedOffline() throws Exception {
        // The REST reader keeps running and the fourth test already dropped its host; only
        // LLRP_KEY is expected back.
        llrpReader.stop();
        List<String> gone = ReaderDiscovery.getDisconnectedReaders();
        assertEquals(List.of(LLRP_KEY), gone);
        // The offline notice must carry the thingId and leave neither a host nor an MQTT client
        // entry for the reader.
        MqttConnector.notifyThingsOffline("1", gone);
        assertEquals("TEST21", awaitMessage("disconnected", "TEST21").getJSONObject("data").getString("thingId"));
        assertFalse(Application.hostNames.containsKey(LLRP_KEY));
        assertFalse(MqttConnector.clients.containsKey(LLRP_KEY));
    }

    @Test
    @Order(6)
    void deleteDeviceRemovesItAndDiscoverySkipsIt() throws Exception {
        command("TEST22", "DeleteDevice", "{\"thingId\":\"TEST22\"}", "DeleteDeviceResponse", "TEST22");
        waitFor("the deleted mark", () -> ReaderApiUtils.isDeviceMarkedForDeletion("TEST22"));
        assertFalse(store.isDeviceExist("TEST22", "1"));
        assertFalse(MqttConnector.clients.containsKey(REST_KEY));
        java.util.Set<String> found = new java.util.HashSet<>();
        ReaderDiscovery.discoverImpinjReaders("127.0.0.", found);
        assertFalse(found.contains("127.0.0.22"));
    }

    @Test
    @Order(7)
    void refusedGatewayAnswersReturnFalse() throws Exception {
        Properties unnamed = new Properties();
        unnamed.putAll(consoleSettings);
        unnamed.setProperty("address", "127.0.0.2");
        ConsoleStandIn otherConsole = ConsoleStandIn.start(unnamed);
        try {
            // its certificate names 127.0.0.1 only
            assertFalse(ReaderApiUtils.validateGatewayDetails("1", "gw-pass", "127.0.0.2:" + consoleSettings.getProperty("port")));
        } finally {
            otherConsole.stop();
        }
        // consoleSettings is the console's own Properties, so from here on it answers INVALID
        // PASSWORD for gw-pass.
        consoleSettings.setProperty("gatewayPassword", "changed");
        assertFalse(ReaderApiUtils.validateGatewayDetails("1", "gw-pass", AppSettings.getServerPath()));
        // gatewayDisabled is checked before the password, so even the new password "changed" gets
        // GATEWAY DISABLED.
        consoleSettings.setProperty("gatewayDisabled", "true");
        assertFalse(ReaderApiUtils.validateGatewayDetails("1", "changed", AppSettings.getServerPath()));
        // A server path on port 1 instead of the console's port must also give false.
        assertFalse(ReaderApiUtils.validateGatewayDetails("1", "changed", "127.0.0.1:1"));
        // None of the refused validations may change the broker address.
        assertEquals("127.0.0.1", Application.brokerUrl);
    }
}
