/*
 * Uses Application's DeviceStore directly, with each test on its own serials, customers or
 * addresses. Devices are keyed by serial and customer, a repeated add keeps the first row, and a
 * lookup of a missing row gives the empty string, not null, for device names, gateway passwords
 * and device passwords alike. Credentials JSON must be a non-empty object of valid IPv4 addresses
 * to string passwords, and collectPasswords both returns the pairs and writes them to the store,
 * replacing earlier passwords.
 */
package com.zallaren.impinjreader;

import static com.zallaren.impinjreader.ConnectorRig.startWithoutSettings;
import static org.junit.jupiter.api.Assertions.*;

import com.zallaren.impinjreader.app.Application;
import com.zallaren.impinjreader.database.DeviceStore;
import com.zallaren.impinjreader.utils.ReaderApiUtils;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The store's rules and the Credentials JSON that fills it. */
class StoreRulesTest {

    static DeviceStore store;

    @BeforeAll
    static void start() throws Exception {
        startWithoutSettings();
        store = Application.getDeviceRepository();
    }

    @Test
    void devicesAreKeptPerCustomerAndAddingTwiceKeepsTheFirst() {
        store.addDevice("S1", "c1", "first", "{}", "p1");
        // A second add for S1 under c1 is ignored, while S1 under c2 is a separate device.
        store.addDevice("S1", "c1", "second", "{}", "p2");
        store.addDevice("S1", "c2", "other", "{}", "p3");
        assertEquals("first", store.getDeviceName("S1", "c1"));
        assertTrue(store.updateDeviceName("S1", "c1", "renamed"));
        assertEquals("renamed", store.getDeviceName("S1", "c1"));
        assertTrue(store.deleteDevice("S1", "c1"));
        assertFalse(store.isDeviceExist("S1", "c1"));
        // A deleted device gives an empty name; updating a device that does not exist gives false.
        assertEquals("", store.getDeviceName("S1", "c1"));
        assertTrue(store.isDeviceExist("S1", "c2"));
        assertFalse(store.updateDevicePassword("S9", "c1", "x"));
    }

    @Test
    void gatewayPasswordIsAddedOnceThenUpdated() {
        store.addCustomerDetails("c7", "one");
        // The second add for c7 keeps "one"; only updateGatewayPassword replaces it.
        store.addCustomerDetails("c7", "two");
        assertEquals("one", store.getGatewayPassword("c7"));
        assertTrue(store.updateGatewayPassword("c7", "three"));
        assertEquals("three", store.getGatewayPassword("c7"));
        assertEquals("", store.getGatewayPassword("c8"));
    }

    @Test
    void credentialsJsonIsCheckedThenStoredPerIp() {
        // An empty password value is accepted; a hostname key, an octet of 300, a number value, an
        // empty object and plain text are not.
        assertTrue(ReaderApiUtils.isValidIpPasswordJson("{\"10.1.2.3\":\"a\",\"10.1.2.4\":\"\"}"));
        assertFalse(ReaderApiUtils.isValidIpPasswordJson("{\"reader-1\":\"a\"}"));
        assertFalse(ReaderApiUtils.isValidIpPasswordJson("{\"10.1.2.300\":\"a\"}"));
        assertFalse(ReaderApiUtils.isValidIpPasswordJson("{\"10.1.2.3\":5}"));
        assertFalse(ReaderApiUtils.isValidIpPasswordJson("{}"));
        assertFalse(ReaderApiUtils.isValidIpPasswordJson("10.1.2.3=a"));

        store.addDeviceCredentials("10.1.2.4", "old");
        Map<String, String> passwords = ReaderApiUtils.collectPasswords("{\"10.1.2.3\":\"a\",\"10.1.2.4\":\"b\"}");
        assertEquals(Map.of("10.1.2.3", "a", "10.1.2.4", "b"), passwords);
        assertEquals("a", store.getDevicePassword("10.1.2.3"));
        assertEquals("b", store.getDevicePassword("10.1.2.4"));
        assertTrue(store.deleteDeviceCredentials("10.1.2.3"));
        assertFalse(store.isDeviceCredentialExist("10.1.2.3"));
        assertEquals("", store.getDevicePassword("10.1.2.3"));
    }
}
