/*
 * Each test starts one reader on its own address and stops it in finally, so a failed assertion
 * cannot leave its ports bound. The first test expects a reader on the default password to be
 * found when fetchSerialNumber's second argument is true, that password to be stored, and no LLRP
 * connection for a reader whose interface is rest. The second test stores a password first and
 * expects discovery, an LLRP connection and a hostname change to work with it.
 */
package com.zallaren.impinjreader;

import static com.zallaren.impinjreader.ConnectorRig.startWithoutSettings;
import static org.junit.jupiter.api.Assertions.*;

import com.zallaren.impinjreader.app.Application;
import com.zallaren.impinjreader.utils.ReaderApiUtils;
import com.zallaren.impinjreader.utils.ReaderConnector;
import com.zallaren.impinjreader.utils.ReaderDiscovery;

import standins.ReaderStandIn;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Discovery's password branches and the LLRP connection's dependence on the reader's interface. */
class DiscoveryRulesTest {

    @BeforeAll
    static void start() throws Exception {
        startWithoutSettings();
        ReaderApiUtils.disableSslValidation();
    }

    @Test
    void aReaderOnItsDefaultPasswordIsFoundAndThatPasswordStored() throws Exception {
        ReaderStandIn reader = ReaderStandIn.start("127.0.0.31", 443, "impinj", "TEST31", "rest");
        try {
            assertEquals("TEST31", ReaderDiscovery.fetchSerialNumber("127.0.0.31", true));
            assertEquals("impinj", Application.getDeviceRepository().getDevicePassword("127.0.0.31"));
            // When the interface is not llrp the reader's LLRP socket sends only rfidInterface,
            // and connectReader must give null.
            assertNull(ReaderConnector.connectReader("127.0.0.31"));
        } finally {
            reader.stop();
        }
        // Called after the reader stopped and with false, so it must give null.
        assertNull(ReaderDiscovery.fetchSerialNumber("127.0.0.31", false));
    }

    @Test
    void aReaderWithAStoredPasswordIsFoundAndConnectsOverLlrp() throws Exception {
        ReaderStandIn reader = ReaderStandIn.start("127.0.0.32", 443, "pw-32", "TEST32", "llrp");
        try {
            Application.getDeviceRepository().addDeviceCredentials("127.0.0.32", "pw-32");
            assertEquals("TEST32", ReaderDiscovery.fetchSerialNumber("127.0.0.32", false));
            // This serial comes from the reader's LLRP answer, not from REST.
            assertEquals("TEST32", ReaderConnector.connectReader("127.0.0.32").queryFeatureSet().getSerialNumber());
            assertTrue(ReaderApiUtils.updateHostName("reader-b", "127.0.0.32"));
            assertEquals("reader-b", reader.get("/system/hostname").getString("hostname"));
        } finally {
            reader.stop();
        }
    }
}
